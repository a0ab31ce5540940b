/*
 * Builds and posts status-bar notifications. On API 26 and up it uses the platform builder; below
 * that it uses the AndroidX compat builder. sendNotification handles download alerts and
 * sendFcmNotification handles push-style alerts. Each send first registers the shared
 * high-importance channel when the device needs channels, then builds through one of the builder
 * getters and posts under notification id 1. Both notification managers are fetched lazily and
 * cached on the instance, so one object can send repeatedly.
 */
package com.hs.kbro.kbrohs.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.hs.kbro.kbrohs.R;

public class NotificationUtils extends ContextWrapper {
    /**
     * Channel id shared by every builder below; on API 26 and up, notifications built with it show
     * only after createNotificationChannel has registered it.
     */
    public static final String id = "channel_1";
    public static final String name = "channel_name_1";
    private NotificationManager notificationManager;
    NotificationManagerCompat compatManager;
    Context cxt;

    public NotificationUtils(Context base) {
        super(base);
        cxt = base;
    }

    /**
     * Uses the API 26 NotificationChannel class, so it must only run on Oreo or later; both send
     * methods check the SDK level first. Registering an id that already exists does not create a
     * second channel, so this can run on every send.
     */
    public void createNotificationChannel()
    {
        NotificationChannel channel = new NotificationChannel(id,name, NotificationManager.IMPORTANCE_HIGH);
        getManager().createNotificationChannel(channel);
    }

    /**
     * Created lazily from the constructor's context and reused afterwards; only the pre-Oreo path
     * of sendNotification uses it.
     */
    NotificationManagerCompat getCompatManager(){
        if (compatManager == null) {
            compatManager = NotificationManagerCompat.from(cxt);
        }
        return compatManager;
    }

    private NotificationManager getManager()
    {
        if (notificationManager == null)
        {
            notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * The pending intent is attached as a full-screen intent rather than as a plain content
     * intent, and auto-cancel removes the notification once the user taps it.
     */
    public Notification.Builder getChannelNotification(String title, String content, PendingIntent contentIntent)
    {
        return new Notification.Builder(getApplicationContext(), id)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                .setFullScreenIntent(contentIntent, true)
                .setAutoCancel(true);
    }

    /**
     * Compat builder for devices below API 26; it carries no intent, so sendNotification adds the
     * content intent before building.
     */
    public NotificationCompat.Builder getNotification_25(String title, String content)
    {
        return new NotificationCompat.Builder(cxt, id)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setAutoCancel(true);
    }

    /**
     * Big-text style shows the whole content when expanded, while setContentText gives the
     * collapsed one-line view. The priority applies only below API 26; on newer devices the
     * channel importance governs.
     */
    public NotificationCompat.Builder getFcmNotification(String title, String content, PendingIntent contentIntent) {
        return new NotificationCompat.Builder(getApplicationContext(), id)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setContentText(content)
                .setLargeIcon(BitmapFactory.decodeResource(cxt.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.pushicon_48)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(0xffffffff)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
    }

    public void sendNotification(String title, String content, PendingIntent intent)
    {
        Notification n;
        Log.d("Hsu","sendNotification " + Build.VERSION.SDK_INT);
        // Both branches post under id 1, so each call replaces the previous download notification
        // instead of stacking. The compat branch adds the tag download, so its key differs from
        // the untagged id 1 used on Oreo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("Hsu","sendNotification 1");
            createNotificationChannel();

            Notification.Builder b = getChannelNotification(title, content, intent);
            n = b.build();
            getManager().notify(1, n);
        }
        else {
            Log.d("Hsu","sendNotification 2 " + title + " | " + content);
            NotificationCompat.Builder b2 = getNotification_25(title, content);
            n = b2.setContentIntent(intent).build();
            getCompatManager().notify("download", 1, n);
        }
    }

    public void sendFcmNotification(String title, String content, PendingIntent intent) {
        Notification n;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        // The compat builder is used at every SDK level here, but it is posted through the
        // platform manager with untagged id 1. That is the same key as the Oreo download
        // notification, so one replaces the other.
        NotificationCompat.Builder b2 = getFcmNotification(title, content, intent);
        n = b2.build();
        getManager().notify(1, n);
    }
}
