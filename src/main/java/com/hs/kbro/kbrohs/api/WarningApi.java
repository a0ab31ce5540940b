/*
 * Pages the alert history into the WarningHistory fragment and marks every alert as read. MsgPost
 * appends up to 50 alerts per call to the shared Item list without clearing it, so the caller
 * resets the list before a new query. MsgPost also records the filter values on the fragment and,
 * on the UI thread, shows either the list or an empty notice before notifying the fragment's
 * adapter. Afterwards it asks CamApi for the alert count. CheckPost sends set_alert_readall and
 * disables the given view when the server replies OK. Both methods need a Context that is an
 * Activity and a KbroActivity, and both close the progress dialog in finally.
 */
package com.hs.kbro.kbrohs.api;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.fragment.WarningHistory;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarningApi extends Api {
    ArrayList<JSONObject> Item;
    String url = BuildConfig.GATEWAY + "/api_gw/hs_app.php";
    Context context;
    WarningHistory warningHistory;
    public int type = 0;

    public WarningApi(Context context, WarningHistory warningHistory, ArrayList<JSONObject> Item) {
        super(context);
        this.context = context;
        this.warningHistory = warningHistory;
        this.Item = Item;
    }

    public void MsgPost(int pageNum, String date1, String date2, String Read,String Human) {
        try {
            // Page 0 sends index 0, but any positive page is shifted by one: page 1 sends 2 and
            // page 3 sends 4.
            int index = pageNum;
            if (pageNum > 0) {
                index += 1;
            }
            String request = "func=get_alert_list"
                    + "&auth_key=" + Tool.SettingString(context, "USER", "auth_key")
                    + "&date1=" + date1
                    + "&date2=" + date2 + "&dipsid=&read=" + Read + "&index=" + index + "&amount=50&human="+Human;
            Log.d("HsuWarningApi", "Msg:" + request.replaceAll("auth_key=[^&]*", "auth_key=***"));
            JSONObject obj = post(url, request);

            if (obj != null) {
                String status = obj.getString("status");
                if (status.equals("OK")) {
                    JSONArray list = new JSONArray(obj.getString("list"));
                    Log.d("HsuWarnHistory", "MsgList : " + list.toString());
                    int len = list.length();
                    warningHistory.start_Time = date1;
                    warningHistory.end_Time = date2;
                    warningHistory.Read = Read;
                    // IndexNum advances only when the page returned rows, so an empty page leaves
                    // the previous page number in place.
                    if (len > 0) {
                        warningHistory.IndexNum=pageNum;
                    }

                    for (int i = 0; i < len; i++) {
                        Item.add(list.getJSONObject(i));
                    }
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Tests the accumulated list, not this page: after earlier pages
                            // loaded, an empty page keeps the list visible.
                            if (Item.size() == 0) {
                                warningHistory.List_WarningHistory.setVisibility(View.GONE);
                                warningHistory.error_Text.setText("查無告警訊息");
                            } else {
                                warningHistory.List_WarningHistory.setVisibility(View.VISIBLE);
                                warningHistory.error_Text.setText("");
                            }
                            warningHistory.WarningMsg_adapter.notifyDataSetChanged();
                        }
                    });
                    // Runs on the calling thread right after the UI update is queued, so it may
                    // start before that update has run.
                    new CamApi((Activity)context).AlertCountPost(null);

                } else {

                    toolOneChoose(obj.getString("msg"));
                }
            } else {

                toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
            }
        } catch (SocketTimeoutException e) {
            toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
        } catch (Exception e) {
            toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
            e.printStackTrace();
        } finally {

            ((KbroActivity) context).closeProgressDialog();
        }
    }

    /**
     * Disables buttom only when the server replies OK; any failure leaves it enabled and shows a
     * toolOneChoose message.
     */
    public void CheckPost(View buttom) {
        try {
            String request = "func=set_alert_readall"
                    + "&auth_key=" + Tool.SettingString(context, "USER", "auth_key");
            Log.d("HsuWarningApi", "Check:" + request.replaceAll("auth_key=[^&]*", "auth_key=***"));
            JSONObject obj = post(url, request);
            if (obj != null) {
                Log.d("HsuWarningApi", "CheckResult : " + obj.toString());
                String status = obj.getString("status");
                if (status.equals("OK")) {
                    buttom.setEnabled(false);
                } else {
                    toolOneChoose(obj.getString("msg"));
                }
            } else {

                toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
            }
        } catch (SocketTimeoutException e) {
            toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
        } catch (Exception e) {
            toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
            e.printStackTrace();
        } finally {

            ((KbroActivity) context).closeProgressDialog();
        }
    }
}
