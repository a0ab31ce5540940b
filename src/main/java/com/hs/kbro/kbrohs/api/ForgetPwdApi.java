/*
 * Sends a forgot_passwd request for one user to the gateway and reports the outcome through
 * toolOneChoose. It shows a fixed success text, the server's msg field, or the stored error
 * strings H111 for a timeout and H101 for anything else. The finally block always closes the
 * progress dialog, so the context must be a KbroActivity.
 */
package com.hs.kbro.kbrohs.api;

import com.hs.kbro.kbrohs.BuildConfig;
import android.content.Context;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.Tool;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class ForgetPwdApi extends Api {
    public int type = 0;
    /**
     * Shadows the inherited url, so post is sent to this gateway script.
     */
    String url = BuildConfig.GATEWAY + "/api_gw/hs_app.php";

    Context context;

    public ForgetPwdApi(Context context) {
        super(context);
        this.context = context;
    }

    public void PwdPost(final String uuid) {
        try {
            String data = "func=forgot_passwd" + "&user=" + uuid;

            JSONObject json = post(url, data);

            // A null reply is treated like an unexpected error and gets the same H101 message.
            if (json != null) {
                if (json.getString("status").equals("OK")) {
                    toolOneChoose(("已成功發送"));
                } else {
                    toolOneChoose(json.getString("msg"));
                }
            } else {
                toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
            }
        } catch (SocketTimeoutException e) {
            toolOneChoose(Tool.SettingString(context, "ERROR", "H111"));
        } catch (Exception e) {
            toolOneChoose(Tool.SettingString(context, "ERROR", "H101"));
            e.printStackTrace();
        }finally {
            ((KbroActivity)context).closeProgressDialog();
        }
    }
}
