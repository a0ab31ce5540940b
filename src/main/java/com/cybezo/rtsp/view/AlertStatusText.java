/*
 * A TextView that reports whether AI image alerts are on. Each instance registers itself in the
 * static StatusText when constructed, so AlertRadioGroup and ScheduleTimer update the most recent
 * instance. lockStatus(false, ...) writes a red warning and blocks later setStatusText calls until
 * lockStatus(true, ...). readStatus summarizes a whole camera array and ignores the block.
 */
package com.cybezo.rtsp.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertStatusText extends TextView {
    public static AlertStatusText StatusText;
    public AlertStatusText(Context context, AttributeSet attrs) {
        super(context, attrs);


        StatusText = this;
    }




    boolean statusLocked = false;
    public void lockStatus(boolean lock,String input){
        // The flag is inverted: lock true unlocks updates, and lock false locks them and shows the
        // warning.
        statusLocked = !lock;
        if(!lock)setText(Html.fromHtml("<br><font color=\"#FF0000\">請先開啟鏡頭的影像告警功能</font>"));
    }


    /**
     * Any entry with chMotion 1 or 2 makes the text read as on. It returns whether any entry has
     * human_detect "1". An entry missing a key is skipped by the catch, but flags already set from
     * that entry stay set. For example, a single entry with human_detect "0" and chMotion 2 shows
     * the on text and returns false.
     */
    public boolean readStatus(JSONArray mJSONArrayIPCAM){
        boolean is_human_detect = false;boolean is_detect = false,is_schedule=false;
        for(int i=0; i<mJSONArrayIPCAM.length();i++){
            try {
                JSONObject js = mJSONArrayIPCAM.getJSONObject(i);

                if(js.getString("human_detect").equals("1")) is_human_detect = true;

                if( js.getInt("chMotion") == 1) is_detect = true;
                else if(js.getInt("chMotion") == 2) {
                    is_detect = true;
                    is_schedule = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if(is_detect)
            if(is_schedule) setText("\r\nAI影像告警開啟中");
            else setText("\r\nAI影像告警開啟中");
        else setText("\r\nAI影像告警關閉中");

        return is_human_detect;

    }



    /**
     * Ignored while statusLocked is set, so the warning written by lockStatus stays visible.
     */
    public void setStatusText(boolean ON){
        if(statusLocked) return;




        if(ON) setText("AI影像告警開啟中");
        else setText("AI影像告警關閉中");
    }
}
