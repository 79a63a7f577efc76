package com.melritix.android.si.enus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

public class EventReminder extends BroadcastReceiver {
    private static final String TAG = "EventReminder";


    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms do not survive a reboot, so the boot broadcast only re-arms them; every other
        // broadcast is treated as an alarm firing.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            startAlarm(context);
        } else {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU awake only while the activity start is issued.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
            //Acquire the lock
            wl.acquire();
            Bundle data = intent.getBundleExtra("data");
            Intent alert = new Intent(context, EventReminderActivity.class);
            alert.putExtra("data", data);
            // NEW_TASK is required to start an activity from a receiver's context.
            alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(alert);
            Log.d(TAG, "alarmRunning");
            //Release the lock
            wl.release();
        }
    }

    public static void setAlarm(Context context, int alarmTime) {
        AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, EventReminder.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // alarmTime is in seconds, e.g. 60 becomes 60000 ms. The first alarm is due at once, and
        // later ones may drift because the repeat is inexact.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), alarmTime * 1000, pi);
    }

    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, EventReminder.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        // The PendingIntent itself is cancelled too, so checkIsSetAlarm reports no alarm.
        sender.cancel();
    }

    public static boolean checkIsSetAlarm(Context context) {
        Intent sender = new Intent(context,EventReminder.class);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only tests
        // whether one exists.
        return (PendingIntent.getBroadcast(context, 0, sender, PendingIntent.FLAG_NO_CREATE) != null);
    }

    public static void startAlarm(Context context){
        if(!checkIsSetAlarm(context)) {
            // Clears any remaining alarm before the new one is scheduled.
            cancelAlarm(context);
            // Repeats every 60 seconds.
            setAlarm(context, 60);
        }

    }
}
