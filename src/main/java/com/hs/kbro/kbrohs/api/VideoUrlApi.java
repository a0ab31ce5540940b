/*
 * Asks the gateway, via get_continuous_fileurl, for the playback URL of a continuous recording at
 * a given time. The request includes the care value of the camera currently held by
 * LiveCamService. The response, with the requested time added as a time field, goes to the
 * subclass's handle whatever its status.
 */
package com.hs.kbro.kbrohs.api;

import com.hs.kbro.kbrohs.BuildConfig;
import android.content.Context;
import android.util.Log;

import com.hs.kbro.kbrohs.LiveCamService;
import com.hs.kbro.kbrohs.Tool;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VideoUrlApi extends Api {
    String videodipsid;

    public VideoUrlApi(Context context) {
        super(context);
    }

    public void VideoUrlPost(String videodipsid, String time) {
        this.videodipsid = videodipsid;
        try {

            String request = "func=get_continuous_fileurl"
                    + "&auth_key=" + Tool.SettingString(context, "USER", "auth_key")
                    + "&dipsid=" + videodipsid
                    + "&time=" + time+"&care="+ LiveCamService.Service().getIpcam().care();
                 Log.d("HsuVideoApi", "get_continuous_fileurl data : " + request.replaceAll("auth_key=[^&]*", "auth_key=***"));
            JSONObject obj = post(BuildConfig.GATEWAY + "/api_gw/hs_app.php", request);
            // handle is called even when obj is null, so implementations must accept null as well
            // as non-OK responses.
            if (obj != null) obj.put("time", time);
            handle(obj);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public abstract void handle(JSONObject obj);

}
