/*
 * Sends one camera-settings request and routes the reply. A parsed reply goes to the HandlePost
 * callback on the UI thread: ok when status is "OK", fail otherwise. A null reply, a timeout or
 * any exception shows an error dialog instead. Because it blocks on the network, setting must run
 * off the main thread.
 */
package com.hs.kbro.kbrohs.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.Tool;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

// 攝影機設定 (格式化、重開機、還原、連續錄影、翻轉、韌體更新) 的送出
public class CameraSetApi extends Api {

    public CameraSetApi(Context context) {
        super(context);
    }

    public void setting(String data, final HandlePost handle) {
        try {
            Log.d("HsuCameraSetApi", "setting:" + data.replaceAll("auth_key=[^&]*", "auth_key=***"));
            final JSONObject json = post(url, data);
            if (json != null) {
                // A reply without a status key throws JSONException, which reaches the generic
                // catch and shows H101.
                final boolean ok = json.getString("status").equals("OK");
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            handle.ok(json);
                        } else {
                            handle.fail(json);
                        }
                    }
                });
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
