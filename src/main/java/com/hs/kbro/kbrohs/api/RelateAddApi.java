/*
 * Adds a user to a group in two steps. SendCodePost asks the gateway to send a code for that user,
 * and CheckCodePost submits the code that was entered. Both POST form data with the stored
 * auth_key and show a toast on status OK. Otherwise they show an ApiErrorPresent dialog with the
 * server's msg or a stored error string. Both close the progress dialog in finally, so the context
 * must be a KbroActivity.
 */
package com.hs.kbro.kbrohs.api;

import com.hs.kbro.kbrohs.BuildConfig;
import android.content.Context;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.hs.kbro.kbrohs.R;
import com.hs.kbro.kbrohs.Tool;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class RelateAddApi extends Api {
    /**
     * Shadows the inherited url, so both requests go to this gateway script.
     */
    String url = BuildConfig.GATEWAY + "/api_gw/hs_app.php";

    public RelateAddApi(Context context) {
        super(context);
    }
    public void SendCodePost(final String uuid) {
        try {
            String data = "func=sendcode_group_user_2021" +
                    "&auth_key=" + Tool.SettingString(context,"USER","auth_key")+
                    "&user=" + uuid;

            JSONObject json = post(url, data);

            if (json != null) {

                if(json.getString("status").equals("OK")) {
                    ((KbroActivity)context).showToast(context.getString(R.string.AuthenticateSendOK));
                } else {
                    new ApiErrorPresent(context, json.getString("msg")).present();
                }
            } else {
                new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H101")).present();
            }
        } catch (SocketTimeoutException e) {
            new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H111")).present();
        } catch (Exception e) {
            new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H101")).present();
            e.printStackTrace();
        } finally {
            ((KbroActivity)context).closeProgressDialog();
        }
    }
    public void CheckCodePost(final String uuid, String addCode) {
        try {
            String data = "func=add_group_user_2021" +
                "&auth_key=" + Tool.SettingString(context,"USER","auth_key")+
                "&user=" + uuid+
                "&code=" + addCode;

            JSONObject json = post(url, data);

            if (json != null) {

                if(json.getString("status").equals("OK")) {
                    ((KbroActivity)context).showToast(context.getString(R.string.AuthenticateOK));
                    // After the success toast, finish is called from a new background thread
                    // rather than being posted to the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ((KbroActivity)context).finish();
                        }
                    }).start();
                } else {
                    new ApiErrorPresent(context, json.getString("msg")).present();
                }
            } else {
                new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H101")).present();
            }
        } catch (SocketTimeoutException e) {
            new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H111")).present();
        } catch (Exception e) {
            new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H101")).present();
            e.printStackTrace();
        } finally {
            ((KbroActivity)context).closeProgressDialog();
        }
    }
}
