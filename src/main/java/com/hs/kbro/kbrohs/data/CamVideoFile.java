/*
 * Describes one camera video file, built either from a date and a time or from a full string plus
 * year, month, day and title. Fields that are not set default to empty strings, and care defaults
 * to "0". hasMp4Url hands the stored MP4 URL to a VideoPanelFragment on a new thread after a 100
 * ms sleep. A static field can hold the file currently playing as a realtime recording.
 */
package com.hs.kbro.kbrohs.data;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.hs.kbro.kbrohs.fragment.VideoPanelFragment;

public class CamVideoFile {
    public String
            date = "",
            time = "",
            size = "",
            all = "",
            year = "",
            month = "",
            day = "",
            title = "",
            care = "0";
    public VideoFilePlaying itemView;
    public static CamVideoFile RealtimeRecordPlaying;

    public CamVideoFile(String d, String t){
        date = d;
        time = t;
        // Logging is gated by the static LogInfo flag, which defaults to false.
        if (LogInfo) Log.d("HsuCamVF", "set2 : " + date + " " + time);
    }
    public CamVideoFile(String a, String y, String m, String d, String t){
        all = a; year = y; month = m; day = d; title = t;
        if (LogInfo) Log.d("HsuCamVF", "set5 : " + all + " " + y + " " + m + " " + d + " " + t);
    }
    String mp4_url = "";
    public void setMp4Url(String mp4_url) {
        this.mp4_url = mp4_url;
    }
    public String getMp4Url() {
        return mp4_url;
    }
    public void setCare(String care) {
        this.care = care;
    }
    public static boolean LogInfo;

    /**
     * fragment must be a VideoPanelFragment; otherwise the cast throws ClassCastException, which
     * the catch prints and then drops. playVideoFileUrl runs on the new background thread, not on
     * the UI thread.
     */
    public void hasMp4Url(final Fragment fragment) {
        Log.d("HsuCamVideoFile", "hasMp4Url [" + mp4_url + "]");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    ((VideoPanelFragment)fragment).playVideoFileUrl(mp4_url, "0001");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
