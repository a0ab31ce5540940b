package com.selvetix.vsviewer.activity;

import android.app.Application;
import android.content.SharedPreferences;

import com.hs.kbro.kbrohs.CrashHandler;
import com.hs.kbro.kbrohs.core.Member;
import com.hs.kbro.kbrohs.data.Ipcam;
import com.hs.kbro.kbrohs.data.IpcamArray;
import com.hs.kbro.kbrohs.ui.Login;
import com.privalin.www.streaming_player.StreamerApp;

import java.util.ArrayList;

// 各畫面共用的登入狀態與攝影機清單
public class MyApplication extends Application {
    public static Member LoginMember;      // 登入的帳號
    public static Member Operater;         // 目前操作的帳號
    public static SharedPreferences MemberSetting;
    public static SharedPreferences FirstSetting;
    public static SharedPreferences UserSetting;
    public static SharedPreferences ErrorSetting;
    public static int WarningNum = 0;      // 未讀告警數
    /**
     * These statics live only as long as the process and are not restored after it is killed.
     */
    public static Class<?> ParentActivity = Login.class;
    public static String Push_Type = "";
    public static Ipcam IpCam;             // 目前選擇的攝影機
    public static ArrayList<Ipcam> IpcamAll;
    public static String Ipcamonline;
    public static ArrayList<Ipcam> mainIpcamList = new ArrayList<>();
    public static ArrayList<Ipcam> sidekickIpcamList = new ArrayList<>();
    /**
     * Declared as ArrayList but holds an IpcamArray; assigning a plain ArrayList here changes
     * that.
     */
    public static ArrayList<Ipcam> IpcamList = new IpcamArray();

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any screen, so StreamerApp has its context before
        // anything uses it.
        StreamerApp.setAppContext(this);
        CrashHandler.getInstance().initCrashHandler(this);
    }
}
