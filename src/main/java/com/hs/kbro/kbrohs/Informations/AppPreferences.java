/*
 * Keeps app settings in the default SharedPreferences behind one lazily created shared instance.
 * Each stored value has a getter and a setter: download ID, push registration ID, selected date,
 * hour, time and index, user ID, country, display name, image and token. Setters write
 * synchronously with commit(), and setters with a return type hand back their argument. Getters
 * fall back to an empty string or 0 when the key is absent. The auto-login flag is the exception:
 * it lives only in a field of the instance and is never written to preferences.
 */
package com.hs.kbro.kbrohs.Informations;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class AppPreferences {

    private SharedPreferences mSP = null;
    /**
     * Created on the first getInstance call, so the first caller's Context decides which
     * preferences are read; later calls ignore their argument.
     */
    private static AppPreferences mAppSetting = null;
    /**
     * Held in memory only, so it is true again whenever a new instance is built, for example after
     * the process restarts.
     */
    boolean isAutoLogin = true;

    private AppPreferences(Context context) {
        mSP = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static AppPreferences getInstance(Context context) {
        if (mAppSetting == null) {
            mAppSetting = new AppPreferences(context);
        }
        return mAppSetting;
    }

    //**** 下載的ID ****//
    public String getDownloadFile_ID() {
        // Returns an empty string when no download ID has been stored or after
        // remove_DownloadFile_ID.
        return mSP.getString("DownloadFile_ID","");
    }
    public String setDownloadFile_ID(String DownloadFile_ID) {
        // commit() finishes the write before returning, so a getter called right afterwards
        // already sees the new value.
        mSP.edit().putString("DownloadFile_ID",(DownloadFile_ID == "null"?"":DownloadFile_ID)).commit();
        return DownloadFile_ID;
    }
    public String remove_DownloadFile_ID(String DownloadFile_ID) {
        // Deletes the key so the getter falls back to its empty default; the argument is only
        // passed back as the return value.
        mSP.edit().remove("DownloadFile_ID").commit();
        return DownloadFile_ID;
    }

    //**** GCM推播註冊碼 ****//
    public String getGCM_REGISTER_ID() {
        return mSP.getString("GCM_REGISTER_ID","");
    }
    public String setGCM_REGISTER_ID(String GCM_REGISTER_ID) {
        Log.d("AppDebug","SetGCM:"+GCM_REGISTER_ID);
        mSP.edit().putString("GCM_REGISTER_ID",(GCM_REGISTER_ID == "null"?"":GCM_REGISTER_ID)).commit();
        return GCM_REGISTER_ID;
    }


    //**** 快速登入 ****//
    public boolean getAutologin() {
        return isAutoLogin;
    }
    public boolean setAutologin(boolean Autologin) {
        isAutoLogin = Autologin;
        return Autologin;
    }

    // 選擇時間
    public String getselectDate() {
        return mSP.getString("DATE", "");
    }
    public String setselectDate(String date) {
        mSP.edit().putString("DATE",(date == "null"?"":date)).commit();
        return date;
    }
    
    // 選擇時間(小時)
    public String getselectHour() {
        return mSP.getString("HOUR", "");
    }
    public String setselectHour(String hour) {
        mSP.edit().putString("HOUR",(hour == "null"?"":hour)).commit();
        return hour;
    }

    // 觀看時間
    public int getselectTime() {
        // Returns 0 when no viewing time has been stored, so 0 cannot be told apart from an unset
        // value.
        return mSP.getInt("TIME", 0);
    }
    public int setselectTime(int Time) {
            mSP.edit().putInt("TIME",(Time==0?0:Time)).commit();
        return Time;
    }

    // 時間索引
    public int getselectTimeindex() {
        // Returns 0 when no index has been stored, which callers get as the first entry.
        return mSP.getInt("INDEX", 0);
    }
    public int setselectTimeindex(int Index) {
        mSP.edit().putInt("INDEX",(Index==0?0:Index)).commit();
        return Index;
    }

    public String getUserId() {
        return mSP.getString("USER_ID","");
    }
    public void setUserId(String user_id) {
        mSP.edit().putString("USER_ID",(user_id == "null"?"":user_id)).commit();
    }

    public String getCountry() {
        return mSP.getString("COUNTRY","");
    }
    public void setCountry(String country) {
        mSP.edit().putString("COUNTRY",(country == "null"?"":country)).commit();
    }

    public String getDisplayName() {
        return mSP.getString("DISPLAY_NAME","");
    }
    public void setDisplayName(String displayname) {
        mSP.edit().putString("DISPLAY_NAME",(displayname == "null"?"":displayname)).commit();
    }

    public String getUserImage() {
        return mSP.getString("USER_IMAGE","");
    }
    public void setUserImage(String userimage) {
        // The value is stored exactly as given, with no substitution applied to it.
        mSP.edit().putString("USER_IMAGE",userimage).commit();
    }

    public void setToken(String token) {
        mSP.edit().putString("TOKEN", token).commit();
    }

    public String getToken() {
        // Returns an empty string until setToken has been called.
        return mSP.getString("TOKEN", "");
    }
}
