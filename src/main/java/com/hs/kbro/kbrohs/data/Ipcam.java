/*
 * Holds one camera's connection, identity, recording and detection settings as public fields. It
 * exposes some of them to ScheduleData under other names: name() returns location, chMotion()
 * returns md_status and schedule() returns md_schedule. Both schedule_func() and motion_func()
 * return motion_detect.
 */
package com.hs.kbro.kbrohs.data;

import com.cybezo.rtsp.view.ScheduleData;

import org.json.JSONArray;

public class Ipcam implements ScheduleData {
    public static int loadedCount = 0;

    public String location,
            account, dipsid,
            ip, stream1, stream2, bill, num,
            passwd, uid, brand, audio_codec, skyid, skykey, user_id;
    public int alarm, port, port2;

    public int ffw_day, si = 0;
    public int RingCode = 0;

    /**
     * Package-private, so IpcamArray reads it directly. A value of 0 files the camera in the main
     * list; any other value files it in the sidekick list.
     */
    int care = 0;
    public int care() {return care;}
    public void care(int care) {
        this.care = care;
    }

    public int md_status, sd_status;
    public String md_schedule;
    @Override public String schedule() {return md_schedule;}
    public int motion_detect;
    @Override public int chMotion() {return md_status;}
    @Override public int schedule_func() {return motion_detect;}
    @Override public int motion_func() {return motion_detect;}
    public int continuous_rec, event_rec, continuous_rec_day, upgrade;
    public int p2p = 0;

    public int ptz, human_detect, twoway_audio;
    @Override public int human_detect() {return human_detect;}
    public JSONArray schedule;

    @Override public String name() {return location;}
    public boolean isUID = false;
}
