/*
 * Handles an alarm broadcast by raising the shared Informations.repeatTime flag and cancelling the
 * alarm that matches the received intent.
 */
package com.hs.kbro.kbrohs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.hs.kbro.kbrohs.Informations.Informations;

public class processTimerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Rainboygg","Do something every 30 seconds");
        Informations.repeatTime=true;
        // Rebuilt from the received intent with request code 0, so AlarmManager.cancel can match
        // an alarm set with an equal intent.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(broadcast);
    }
}
