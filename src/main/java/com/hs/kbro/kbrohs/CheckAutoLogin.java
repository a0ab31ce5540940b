/*
 * Runs the given UI callback only after the logged-in member and member settings can be read, and
 * sends the activity to the login screen on any NullPointerException from those reads or from the
 * callback.
 */
package com.hs.kbro.kbrohs;

import android.app.Activity;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.ui.Login;

public class CheckAutoLogin {
    public static void Check(Activity act, Runnable uiRunnable) {
        try {
            int ipCamNum = MyApplication.LoginMember.AI_ipcam_num;
            boolean SavePWD = MyApplication.MemberSetting.getBoolean("Cb_Password", false);
            // Reaching this line means both reads above succeeded, so LoginMember and
            // MemberSetting were non-null.
            if (uiRunnable != null) uiRunnable.run();
        } catch (NullPointerException ex) {
            ((KbroActivity) act).startKbroActivity(Login.class, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
