/*
 * Loads and saves emergency contacts through the gateway. UrgentPost fetches either the contact
 * list or the list of accounts to choose from. It fills in missing keys on each row and adds one
 * tail row. Then, on the UI thread, it swaps the result into the shared Item list and notifies the
 * adapter. UrgentAssign saves the chosen ids and closes the screen on success. Both block on the
 * network, show errors in dialogs, and close the progress dialog in finally.
 */
package com.hs.kbro.kbrohs.api;

import android.app.Activity;
import android.content.Context;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.menuui.adapter.Urgent_listAdapter;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// 緊急聯絡人: 取得列表 / 選擇帳號設為緊急聯絡人
public class ContactApi extends Api {
    /**
     * Adapter and list shared with the screen; this class changes Item only on the UI thread.
     */
    Urgent_listAdapter adapter;
    ArrayList<JSONObject> Item;

    public ContactApi(Context context, Urgent_listAdapter adapter, ArrayList<JSONObject> Item) {
        super(context);
        this.adapter = adapter;
        this.Item = Item;
    }

    // getAccount: true 為選擇模式, 列出可設為緊急聯絡人的帳號 (emergency 1/0)
    public void UrgentPost(boolean getAccount) {
        try {
            String request = (getAccount ? "func=get_account_list" : "func=get_contact_list")
                    + "&auth_key=" + Tool.SettingString(context, "USER", "auth_key");
            JSONObject obj = post(url, request);
            if (obj != null) {
                if (obj.getString("status").equals("OK")) {
                    // list is read as a string and then parsed, which works whether the server
                    // sends a JSON array or text holding one.
                    JSONArray list = new JSONArray(obj.getString("list"));
                    final ArrayList<JSONObject> got = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject row = list.getJSONObject(i);
                        // Rows without user_name copy it from user. In choose mode, rows without
                        // emergency get 0. This way every row the adapter sees has these keys.
                        if (!row.has("user_name"))
                            row.put("user_name", row.optString("user"));
                        if (getAccount && !row.has("emergency"))
                            row.put("emergency", 0);
                        got.add(row);
                    }
                    // 尾巴設定: 新增/儲存按鈕, 無資料時為提示文字
                    JSONObject tail = new JSONObject();
                    tail.put("user_id", "");
                    // The tail row's user_name is empty when real rows exist. Otherwise it is a
                    // hint that depends on the mode; for example, no accounts in choose mode gives
                    // the no-accounts hint.
                    tail.put("user_name", got.size() != 0 ? "" : getAccount ? "尚無可選擇的帳號" : "尚未設定緊急聯絡人");
                    tail.put("email", "");
                    tail.put("phone", "");
                    got.add(tail);
                    // 子帳號不可新增, 以提示文字取代新增按鈕
                    adapter.setShowNotify(!"".equals(MyApplication.LoginMember.sub_acc_id));
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing and refilling the existing list keeps the adapter's
                            // reference to it valid.
                            Item.clear();
                            Item.addAll(got);
                            adapter.notifyDataSetChanged();
                        }
                    });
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

    // user_id: 勾選的帳號, 以逗號分隔 (最多5人)
    public void UrgentAssign(String user_id) {
        try {
            // The ids are appended as given; for example, 3,8 becomes user_id=3,8.
            String request = "func=set_contact_list"
                    + "&auth_key=" + Tool.SettingString(context, "USER", "auth_key")
                    + "&user_id=" + user_id;
            JSONObject obj = post(url, request);
            if (obj != null) {
                // On success a toast shows and the Activity finishes; otherwise the server's msg
                // appears in a dialog.
                if (obj.getString("status").equals("OK")) {
                    ((KbroActivity) context).showToast(context.getString(R.string.UrgentNewOK));
                    ((Activity) context).finish();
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
