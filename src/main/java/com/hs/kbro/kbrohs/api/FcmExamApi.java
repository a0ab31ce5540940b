/*
 * Checks an FCM token against the instance-id info endpoint, sending the authorization given to
 * the constructor, and records the result in Tool.GCM_REGISTER_ID. The field gets the token itself
 * when the reply has no error field and an empty string when it does. A null reply or any
 * exception leaves the stored id unchanged.
 */
package com.hs.kbro.kbrohs.api;

import android.content.Context;
import android.util.Log;

import com.hs.kbro.kbrohs.Tool;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class FcmExamApi extends Api {
    /**
     * Shadows the inherited url; the token is appended straight to this base path.
     */
    String url = "https://iid.googleapis.com/iid/info/";

    public FcmExamApi(Context context, String autho) {
        super(context);
        setAuthorization(autho);
    }


    public void examToken(String token) {
        try {
            JSONObject json = get(url+token,null);
            if(json != null){
                if(json.has("error")){
                    // fcm token 錯誤，需要初始化
                    Log.d("HsuFcmExam","Error : "+json);
                    Tool.GCM_REGISTER_ID = "";
                } else {
                    //fcm token 正確，並可使用
                    Log.d("HsuFcmExam","Result : "+json);
                    Tool.GCM_REGISTER_ID = token;
                }
            } else {
                Log.d("HsuFcmExam","Result : null");
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
