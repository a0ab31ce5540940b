/*
 * Posts one add_oper_log entry to the gateway over a raw HttpURLConnection. The form body carries
 * the stored auth_key, the ipsid value as dipsid, the operation type and the time. A 200 reply is
 * parsed, but its status does not change anything, and every failure is swallowed, so callers get
 * no signal either way.
 */
package com.hs.kbro.kbrohs.api;

import com.hs.kbro.kbrohs.BuildConfig;
import android.app.Activity;
import android.util.Log;

import com.hs.kbro.kbrohs.Tool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONObject;

public class OperPost{
    String ipsid;
    Activity act;
    public OperPost(Activity act ,String ipsid){
        this.act = act;
        this.ipsid = ipsid;
    }
    /**
     * Uses the ipsid given to the constructor.
     */
    public void operatePost(String opdate, String Oper){
        operatePost(opdate, Oper,ipsid);
    }
    public void operatePost(String opdate, String Oper, String ipsid){
        String url = BuildConfig.GATEWAY + "/api_gw/hs_app.php";
        HttpURLConnection conn = null;
        try {
            URL link = new URL(url);
            conn = (HttpURLConnection)link.openConnection();
            conn.setRequestMethod("POST");
            // With 30-second read and connect timeouts, a stalled server ends in the
            // SocketTimeoutException branch, where the timeout is dropped.
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setDoOutput(true);

            String data = "func=add_oper_log" +
                    "&auth_key=" + Tool.SettingString(act,"USER","auth_key")+
                    "&dipsid=" + ipsid+
                    "&type=" + Oper+
                    "&time=" + opdate;
            Log.d("HsuOP","data:"+data);
            OutputStream os = conn.getOutputStream();
            os.write(data.getBytes());
            os.flush();
            os.close();

            int status = conn.getResponseCode();
            JSONObject json = null;
            if(status == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));
                // Only the first line of the body is read, so the JSON reply must fit on one line.
                json = new JSONObject(new String(reader.readLine()));
                if(json.getString("status").equals("OK")) {
                }
            }
        } catch (SocketTimeoutException e) {
            // timeouts are ignored
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Disconnect runs on every path once conn is assigned, including a failed write or a
            // non-200 status.
            if(conn != null) {
                conn.disconnect();
            }
        }
    }
}
