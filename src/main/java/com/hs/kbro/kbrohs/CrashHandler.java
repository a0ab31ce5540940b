/*
 * Installs a process-wide uncaught-exception handler, shared as one instance through getInstance,
 * that logs each crash and then either reopens the Login screen or just finishes the current
 * activity. Each initCrashHandler overload records the context that recovery uses and chains the
 * previously installed default handler, so a later call, for example from a new activity, only
 * swaps the context and the returnLogin flag. The handler acts on whichever context was set last,
 * and must be initialised before a crash because the returnLogin path dereferences mAppContext.
 */
package com.hs.kbro.kbrohs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.selvetix.vsviewer.activity.KbroActivity;
import com.selvetix.vsviewer.activity.MyApplication;
import com.hs.kbro.kbrohs.ui.Login;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    public static CrashHandler mAppCrashHandler;

    /**
     * The handler that was installed before this one; it receives main-thread crashes and any null
     * throwable.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    boolean returnLogin = false;
    private Context mAppContext;

    /**
     * Unlike the other overloads, this one leaves returnLogin at whatever an earlier call set,
     * which is false at first.
     */
    public void initCrashHandler(MyApplication application) {
        this.mAppContext = application;
        // Skipping this when the handler is already installed keeps mDefaultHandler on the
        // original handler rather than on itself, which would make the chained call recurse.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) // 再次設定時保留系統原本的處理者
            this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void initCrashHandler(KbroActivity activity, boolean goLoginPage) {
        this.mAppContext = activity;
        this.returnLogin = goLoginPage;
        if (Thread.getDefaultUncaughtExceptionHandler() != this)
            this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void initCrashHandler(Service service, boolean goLoginPage) {
        this.mAppContext = service;
        this.returnLogin = goLoginPage;
        if (Thread.getDefaultUncaughtExceptionHandler() != this)
            this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Creates the shared instance lazily on first call and returns that same instance afterwards.
     */
    public static CrashHandler getInstance() {
        if (mAppCrashHandler == null) {
            mAppCrashHandler = new CrashHandler();
        }
        return mAppCrashHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.d("HsuCrash","ex " + ex.getMessage());
        Log.d("HsuCrash","ex.class: " + ex.getClass().toString());
        for(StackTraceElement st:  ex.getStackTrace()){
            Log.d("HsuCrash","st: " + st.toString());
        }
        ex.printStackTrace();

        new Thread(new Runnable() {
            @Override
            public void run() {
            }
        }).start();
        // handleException is true for any non-null throwable, so a null ex is the only case handed
        // straight to the previous handler here; otherwise control falls through to recovery.
        if (!handleException(ex)) {
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);
                return;
            }
        }

        if (returnLogin) // 返回登入頁
        {
            AlarmManager mgr = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(mAppContext, Login.class);
            intent.putExtra("crash",true);
            // An activity starts Login itself and then finishes, while a service has no activity
            // task of its own.
            if(mAppContext instanceof Activity) {
                ((Activity) mAppContext).startActivity(intent);
                ((Activity) mAppContext).finish();
            }
            else if(mAppContext instanceof Service){
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((Service) mAppContext).startActivity(intent);
                ((Service) mAppContext).stopSelf();
            }
            else{
                // For an application context, Login is scheduled through AlarmManager 50 ms ahead
                // and the process is killed, so the alarm relaunches the app in a fresh process
                // with the crash extra set.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent restartIntent = PendingIntent.getActivity(mAppContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 50, restartIntent); // 重啟App

                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                System.gc();
            }
        } else {
            if (mAppContext instanceof Activity) {
                ((Activity) mAppContext).finish();
            }
        }
        // A crash on any other thread ends here after recovery and leaves the process running.
        if (thread == Looper.getMainLooper().getThread() && mDefaultHandler != null) // 主執行緒已停止: 交給系統結束程式
            mDefaultHandler.uncaughtException(thread, ex);
    }


    private boolean handleException(Throwable ex) {
        return ex != null;
    }
}
