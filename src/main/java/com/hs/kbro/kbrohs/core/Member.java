/*
 * Holds one signed-in account's identifiers, AI camera counts and flags, RTSP retry, timeout and
 * log settings, and version and notice strings, all as public fields. The static Account_change
 * flag is shared by every instance.
 */
package com.hs.kbro.kbrohs.core;

public class Member {
	public String user;
	public String acc_id;
	public String sub_acc_id = "";
    public String group;
    public String subsid;

    //for AI ipCam
    public int AI_ipcam_num = 0;
    public int AI_ipcam_num2 = -1;

    public int AI_trial_flag = 0;
    public int AI_func = 0;
    public int AI_func2 = 0;
    public String AI_trial_date;

    public boolean AI_func_read = false;

    public String sky_key;
	public String rtsp_retry, rtsp_timeout, rtsp_log;

	public String auth_key;
	public String force_appver;
	public String pkg;
	public String so;
	public String notify_appver;
	public String notify_appurl;
	public String notify_ipcamver;
	public String notify_continuous_rec;
	public String notify_pwd;
	public String hc;
	public String service_tel;
	/**
	 * Static, so there is one flag for the whole process rather than one per Member.
	 */
	public static boolean Account_change = false;
}
