/*
 * Accessors for one camera's alert settings and schedule JSON, read by ScheduleTimer on every
 * check.
 */
package com.cybezo.rtsp.view;

public interface ScheduleData {

    public String schedule();
    public String name();
    public int chMotion();
    public int schedule_func();
    public int human_detect();
    public int motion_func();
}
