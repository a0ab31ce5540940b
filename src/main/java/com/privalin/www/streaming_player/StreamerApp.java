/*
 * Stores the application context rather than the caller's context. getAppContext returns null
 * until setAppContext has run.
 */
package com.privalin.www.streaming_player;

import android.content.Context;

// 串流元件取得 App 的 Context
public class StreamerApp {
    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
