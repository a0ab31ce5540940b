/*
 * Sends bundle and unbundle requests to the inherited url, each as a form-encoded POST that
 * carries the stored auth_key. testBundle first fetches a code and passes it to bundle. From
 * bundle's ok callback it then reports the device details together with that same code. Either
 * callback finishes the hosting Activity, so the context must be an Activity. Exceptions are
 * printed and otherwise swallowed, so callers learn of success only through the callbacks and the
 * finished Activity.
 */
package com.hs.kbro.kbrohs.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.data.Uuid;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class DstbApi extends Api {

    public DstbApi(Context context) {
        super(context);
    }

    /**
     * Chains three POSTs: dstb_get_bundle_code, then send_bundle_code through bundle, then
     * dstb_send_bundle_code. A non-OK first reply shows its mesg text and stops the chain there.
     */
    public void testBundle(){
        String data =  "func=dstb_get_bundle_code" +
                "&auth_key=" + Tool.SettingString(context,"USER","auth_key");
        try {
            JSONObject json = post(url, data);
            if(json.getString("status").equals("OK")){
                // Final so the anonymous callback can send the same code in the follow-up request.
                final String code = json.getString("code");
                Log.d("HsuBundle","getCode OK ["+code+"]");
                bundle(code, new HandlePost() {
                    @Override
                    public void ok(JSONObject json) {
                        Log.d("HsuBundle","Test OK ["+json.toString()+"]");
                        // Device fields come from android.os.Build at call time, and mac comes
                        // from Uuid.GetID with a null second argument.
                        String str = "func=dstb_send_bundle_code" +
                                "&brand=" + android.os.Build.BRAND +
                                "&model=" + android.os.Build.MODEL +
                                "&osver=" + android.os.Build.VERSION.RELEASE +
                                "&appver=" + Tool.getAppVersionName(context) +
                                "&mac=" + Uuid.GetID(context, null) +
                                "&code=" + code;
                        Log.d("HsuBundle","dtsb_send : "+str);
                        // Every exception is caught inside this try, so the Activity below is
                        // finished whatever the send outcome.
                        try {
                            JSONObject result = post(url, str);
                            if(result.getString("status").equals("OK")) {
                                Log.d("HsuBundle", "dstb send bundle ok");
                            } else {
                                Log.d("HsuBundle", "dstb send bundle Fail");
                            }
                        } catch (IOException e) {
                            Log.d("HsuBundle", "dstb send bundle Fail 1");
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            Log.d("HsuBundle", "dstb send bundle Fail 2");
                            e.printStackTrace();
                        } catch (Exception e) {
                            Log.d("HsuBundle", "dstb send bundle Fail 3");
                            e.printStackTrace();
                        }
                        ((Activity)context).finish();
                    }

                    @Override
                    public void fail(JSONObject json) {
                        Log.d("HsuBundle","Test Fail ["+json.toString()+"]");
                        ((Activity)context).finish();
                    }
                });
            }else{
                // The error text is read from the mesg key here, unlike the msg key that
                // ForgetPwdApi and RelateAddApi read.
                toolOneChoose(json.getString("mesg"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends one unbundle POST per hard-coded code, in order. Each reply, OK or not, calls finish,
     * but that does not stop the loop, and caught exceptions do not either, so all four codes are
     * attempted.
     */
    public void testUnBundle(){
        String[] unbundles = {"ShlxUt","RUMQiF","ZFwrqO","Bmx5HZ"};
        for(int i=0;i<unbundles.length;i++){
            String unbundle = unbundles[i];
            String data =  "func=unbundle" +
                    "&auth_key=" + Tool.SettingString(context,"USER","auth_key") +
                    "&code=" + unbundle;
            try {
                JSONObject json = post(url, data);
                if(json.getString("status").equals("OK")){
                    Log.d("HsuBundle","UnbundleCode ["+unbundle+"] OK ...["+json.toString()+"]");
                    ((Activity)context).finish();
                }else{
                    toolOneChoose(json.getString("mesg"));
                    ((Activity)context).finish();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Calls handle.ok or handle.fail only when a reply is parsed. If post throws, returns null, or
     * the reply lacks a status field, the exception is caught and neither callback runs.
     */
    public void bundle(String code, final HandlePost handle){
        String data=   "func=send_bundle_code" +
                "&auth_key="+ Tool.SettingString(context,"USER","auth_key")+
                "&code="+code;
        try {
            JSONObject json = post(url, data);
            if (json.getString("status").equals("OK")) {
                Log.d("HsuBundle", "bundle ok");
                handle.ok(json);
            } else {
                Log.d("HsuBundle", "bundle fail ["+json.getString("mesg")+"]");
                handle.fail(json);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
