/*
 * Abstract base that fetches a page of recording file names for one camera, identified by the
 * dipsid given at construction, for a single date and hour. VideoFfwPost asks for type ffw and
 * VideoContinuPost asks for type continuous; both request up to 100 entries starting at index 0.
 * Before the request, each method stores its arguments and the formatted date and hour in public
 * fields so that the subclass's handle can read them. The subclass's handle receives the response
 * object only when status is OK. VideoContinuPost also reports every failure through fail with a
 * code, whereas VideoFfwPost only shows an error or prints the exception.
 */
package com.hs.kbro.kbrohs.api;

import com.hs.kbro.kbrohs.BuildConfig;
import android.content.Context;
import android.util.Log;

import com.hs.kbro.kbrohs.Tool;
import com.hs.kbro.kbrohs.data.CamVideoFile;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VideoFileApi extends Api {
    String videodipsid;
    CamVideoFile title = null;
    public String date;
    public String hour;
    public boolean first = false;
    public int check = 0;
    public String ink;
    /**
     * Sent as care only by neither request; VideoContinuPost updates it only when personal is
     * non-null, so a null keeps the previous value.
     */
    public String care = "0";
    public  Calendar calendar;

    public VideoFileApi(Context context, String videodipsid) {
        super(context);
        this.videodipsid = videodipsid;
    }

    /**
     * Does not touch check, so handle sees whatever value the last VideoContinuPost call stored.
     */
    public void VideoFfwPost(Calendar calendar, boolean first, String personal, String ink) {
        this.calendar = calendar;
        this.first = first;
        this.ink = ink;

        // Both formatters use the default time zone, so a calendar at 14:05 local time gives hour
        // "14" and date in yyyy-MM-dd form.
        Date d = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat format2 = new SimpleDateFormat("HH");
        date = format.format(d);
        hour = format2.format(d);

        try {

            // index and amount are fixed, so each call covers at most one hour and never requests
            // beyond the first 100 entries.
            String request = "func=get_recording_filelist"
                    + "&auth_key=" + Tool.SettingString(context, "USER", "auth_key")
                    + "&dipsid=" + videodipsid
                    + "&type=ffw"
                    + "&index=" + 0
                    + "&amount=" + 100
                    + "&date=" + date
                    + "&hour=" + hour
                    + "&care=" + personal;
            Log.d("HsuVideoFileApi", "VideoFfwPost[" + ink + "]:" + request.replaceAll("auth_key=[^&]*", "auth_key=***"));
            JSONObject obj = post(BuildConfig.GATEWAY + "/api_gw/hs_app.php", request);
            if (obj != null) {
                // getString throws if msg is absent, so even an OK response without msg skips
                // handle and ends in the generic catch, where it is only printed.
                String msg=obj.getString("msg");
                String status = obj.getString("status");
                if (status.equals("OK")) {
                    // Parsing list here for the count means a response without list throws before
                    // handle is reached.
                    Log.d("HsuVideoFileApi", "ffw request Video -- " + new JSONArray(obj.getString("list")).length() + "  [ " + ink + " ] first:[ " + first + "] check:[ " + check + " ]");
                    handle(obj);
                } else {
                    new ApiErrorPresent(context, msg).present();
                }
            } else {
                new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H101")).present();
            }
        } catch (SocketTimeoutException e) {
            new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H111")).present();
        } catch (Exception e) {
            // Errors other than timeouts produce no message and no callback in this variant.
            e.printStackTrace();
        }

    }

    /**
     * Same request as VideoFfwPost with type continuous, but it also stores check. Every failure
     * path calls fail after any message: HM for a non-OK status, H101 for no response, H111 for a
     * timeout, and ??? for any other exception.
     */
    public void VideoContinuPost(Calendar calendar, boolean first, int check, String personal, String ink) {

        if (personal != null) {
            care = personal;
        }
        this.calendar = calendar;
        this.first = first;
        this.check = check;
        this.ink = ink;

        Date d = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat format2 = new SimpleDateFormat("HH");
        date = format.format(d);
        hour = format2.format(d);

        try {


            String request = "func=get_recording_filelist"
                    + "&auth_key=" + Tool.SettingString(context, "USER", "auth_key")
                    + "&dipsid=" + videodipsid
                    + "&type=continuous"
                    + "&index=" + 0
                    + "&amount=" + 100
                    + "&date=" + date
                    + "&hour=" + hour
                    + "&care=" + personal;
            Log.d("HsuVideoFileApi", "VideoPost[" + ink + "]:" + request.replaceAll("auth_key=[^&]*", "auth_key=***"));
            JSONObject obj = post(BuildConfig.GATEWAY + "/api_gw/hs_app.php", request);
            if (obj != null) {
                String msg=obj.getString("msg");
                String status = obj.getString("status");
                if (status.equals("OK")) {
                    Log.d("HsuVideoFileApi", "continu request Video -- " + new JSONArray(obj.getString("list")).length() + "  [ " + ink + " ] first:[ " + first + "] check:[ " + check + " ]");
                    handle(obj);
                } else {
                    new ApiErrorPresent(context, msg).present();
                    fail("HM");
                }
            } else {
                new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H101")).present();
                fail("H101");
            }
        } catch (SocketTimeoutException e) {
            new ApiErrorPresent(context, Tool.SettingString(context, "ERROR", "H111")).present();
            fail("H111");
        } catch (Exception e) {
            e.printStackTrace();
            fail("???");
        }

    }

    /**
     * Called only after a status of OK, with the full response object including list.
     */
    public abstract void handle(JSONObject obj);

    /**
     * Receives one of HM, H101, H111 or ??? from VideoContinuPost only.
     */
    public abstract void fail(String Code);


}
