/*
 * Stores a context and a message when constructed. present casts the context to Activity, so
 * callers must pass an Activity, and it can be called from worker threads such as the news fetch.
 */
package com.hs.kbro.kbrohs.api;

import android.app.Activity;
import android.content.Context;

import com.hs.kbro.kbrohs.Tool;

// 在畫面執行緒以訊息視窗顯示結果或錯誤
public class ApiErrorPresent {
    private final Context context;
    private final String msg;

    public ApiErrorPresent(Context context, String msg) {
        this.context = context;
        this.msg = msg;
    }

    public void present() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tool.OneChose(context, msg);
            }
        });
    }
}
