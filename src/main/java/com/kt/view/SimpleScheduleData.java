/*
 * Adapts either an Ipcam or one JSON camera entry to the ScheduleData interface. Each getter asks
 * cam first, then js. When neither exists it returns "" or 0, so a null camera or an out-of-range
 * index gives an all-default record instead of an error.
 */
package com.kt.view;

import com.cybezo.rtsp.view.ScheduleData;
import com.hs.kbro.kbrohs.data.Ipcam;

import org.json.JSONArray;
import org.json.JSONObject;

//ScheduleTimer用的排程資料，來源為Ipcam(可為null)或攝影機JSON列表的其中一筆
public class SimpleScheduleData implements ScheduleData {
    Ipcam cam;
    JSONObject js;

    public SimpleScheduleData(Ipcam cam){
        this.cam = cam;
    }

    public SimpleScheduleData(JSONArray ipcams, int index){
        this.js = ipcams.optJSONObject(index);
    }

    @Override
    public String schedule() {
        String s = null;
        if(cam != null)
            s = cam.schedule();
        else if(js != null)
            s = js.optString("schedule");
        // A null schedule from the Ipcam also becomes "", so callers never get null.
        return s == null ? "" : s;
    }

    @Override
    public String name() {
        if(cam != null)
            return cam.name();
        return js != null ? js.optString("name") : "";
    }

    @Override
    public int chMotion() {
        if(cam != null)
            return cam.chMotion();
        // A missing or non-numeric JSON value reads as 0 through optInt.
        return js != null ? js.optInt("chMotion") : 0;
    }

    @Override
    public int schedule_func() {
        if(cam != null)
            return cam.schedule_func();
        return js != null ? js.optInt("schedule_func") : 0;
    }

    @Override
    public int human_detect() {
        if(cam != null)
            return cam.human_detect();
        return js != null ? js.optInt("human_detect") : 0;
    }

    @Override
    public int motion_func() {
        if(cam != null)
            return cam.motion_func();
        return js != null ? js.optInt("motion_func") : 0;
    }
}
