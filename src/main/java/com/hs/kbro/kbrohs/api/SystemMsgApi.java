/*
 * Downloads the server's system message table with get_sysmsg, which sends no auth key, and writes
 * each code/content pair into the ErrorSetting SharedPreferences given by the caller. A non-OK
 * status, a missing response or an exception is reported through the inherited toolOneChoose.
 * Whatever the outcome, the KbroActivity progress dialog is closed in finally.
 */
package com.hs.kbro.kbrohs.api;

import com.hs.kbro.kbrohs.BuildConfig;
import android.content.Context;
import android.content.SharedPreferences;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.Tool;

import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemMsgApi extends Api {
    String url = BuildConfig.GATEWAY + "/api_gw/hs_app.php";
    Context context;
    public int type = 0;
    public SharedPreferences ErrorSetting;

    public SystemMsgApi(Context context, SharedPreferences ErrorSetting) {
        super(context);
        this.context = context;
        this.ErrorSetting = ErrorSetting;
    }

    public void MsgPost() {
        try {
            String request = "func=get_sysmsg";
            JSONObject obj = post(url, request);
            if (obj != null) {
                String status = obj.getString("status");
                if (status.equals("OK")) {
                    JSONArray list = new JSONArray(obj.getString("list"));
                    int len = list.length();
                    for (int i = 0; i < len; i++) {
                        String key = list.getJSONObject(i).getString("code");
                        String msg = list.getJSONObject(i).getString("content");
                        // Each pair is committed synchronously as it is read. A code that appears
                        // twice keeps the later content, and stored codes absent from the list
                        // stay unchanged.
                        ErrorSetting.edit().putString(key, msg).commit();
                    }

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
