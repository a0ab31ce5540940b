/*
 * Handles Firebase Cloud Messaging events. A new token is stored in Tool and AppPreferences when
 * push is enabled, and the "alert" text of each data message becomes a notification that opens
 * Login. Keywords sort that text into a "new" or "warning" type, which is recorded both as an
 * intent extra and in MyApplication.Push_Type. The tap intent is built with TaskStackBuilder and
 * the parent stack of MyApplication.ParentActivity.
 */
package com.hs.kbro.kbrohs;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.app.TaskStackBuilder;

import com.selvetix.vsviewer.activity.MyApplication;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.hs.kbro.kbrohs.Informations.AppPreferences;
import com.hs.kbro.kbrohs.download.NotificationUtils;
import com.hs.kbro.kbrohs.ui.Login;

import java.util.Map;

public class GcmBroadcastReceiver extends FirebaseMessagingService {

    private static final String TAG = "GcmBroadcastReceiver";

    public static final int NOTIFICATION_ID = 20181026;

    @Override
    public void onNewToken(String GCM_REGISTER_ID) {
        super.onNewToken(GCM_REGISTER_ID);
        SharedPreferences sharedPreferences = MyApplication.FirstSetting;
        //判斷是否開啟通知推播，若有開啟，則記錄裝置token
        if (sharedPreferences == null || sharedPreferences.getString("msg_status", "YES").equals("YES")) {
            Log.d("HsuFcm", "NewToken : " + GCM_REGISTER_ID);
            Tool.GCM_REGISTER_ID = GCM_REGISTER_ID;
            AppPreferences.getInstance(this).setGCM_REGISTER_ID(GCM_REGISTER_ID);
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("HsuGcm", "onReceive");
        Map<String, String> data = message.getData();
        // Messages without a data payload are ignored here.
        if (data == null || data.size() == 0) {
            return; //no data to process.
        }
        sendNotification(data.get("alert"));

    }

    private void sendNotification(String msg) {
        Log.d("Hsu", "GCM SendNotification : " + msg);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, Login.class);
        Log.d("Rainboygg", "msg:" + msg);
        // NEW_TASK is required to start an activity from a service, and CLEAR_TASK makes Login
        // replace the app's existing task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Announcement keywords are checked first, so a text containing both 公告 and 告警 is classed
        // "new"; every other text, including the 告警 and 移動偵測 cases, is classed "warning".
        if (msg.contains("親愛的用戶") || msg.contains("客服中心") || msg.contains("版本更新") || msg.contains("公告") || msg.contains("更版") || msg.contains("優惠") || msg.contains("敬祝") || msg.contains("快樂")) {
            notificationIntent.putExtra("Notification_act", "new");
            MyApplication.Push_Type = "new";
        } else if (msg.contains("告警")) {
            notificationIntent.putExtra("Notification_act", "warning");
            MyApplication.Push_Type = "warning";
        } else if (msg.contains("移動偵測")) {
            notificationIntent.putExtra("Notification_act", "warning");
            MyApplication.Push_Type = "warning";
        } else{
            notificationIntent.putExtra("Notification_act", "warning");
            MyApplication.Push_Type = "warning";
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(notificationIntent);
        // Adds the parent activities declared in the manifest for MyApplication.ParentActivity to
        // the pending intent's back stack; ParentActivity must be non-null, since the next line
        // also reads its name.
        stackBuilder.addParentStack(MyApplication.ParentActivity);
        Log.d("HsuFcm", "ParentStack : " + MyApplication.ParentActivity.getName());
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification updates the extras
        // of the earlier pending intent, so older notifications open with the newest
        // Notification_act.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        new NotificationUtils(GcmBroadcastReceiver.this).sendFcmNotification("居家防護", msg, contentIntent);
    }


}
