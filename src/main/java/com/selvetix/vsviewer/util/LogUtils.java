/*
 * Thin wrappers over android.util.Log. d() concatenates its parts through StringBuilder, so a null
 * part prints as "null" and no separators are added.
 */
package com.selvetix.vsviewer.util;

import android.util.Log;

// 記錄訊息; d() 將各段接成一行
public class LogUtils {
    public static void d(String tag, Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) sb.append(part);
        Log.d(tag, sb.toString());
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
