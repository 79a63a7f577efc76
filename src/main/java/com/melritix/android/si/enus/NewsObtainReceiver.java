package com.melritix.android.si.enus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
* Two operations are implemented in this class:
*
* 1. Set alarm notification, timing and send a broadcast
* 2. Check whether the alarm notification has been set,
* if it has been set, not set again, if it is not set, cancel before setting,
* and start the implementation in the next logic operation.
*/


public class NewsObtainReceiver extends BroadcastReceiver {

    private static final String TAG = "NewsObtainReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {// boot
            startAlarm(context);
        } else {
            context.sendBroadcast(new Intent("action_news_update"));
        }
    }

    public static void setAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NewsObtainReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                3 * 60 * 1000L, pi);
    }

    /**
     * to cancel the Alarm
     */
    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, NewsObtainReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * to check if the Alarm set
     */
    public static boolean checkIsSetAlarm(Context context) {
        boolean isAlarmUp = (PendingIntent.getBroadcast(context, 0,
                new Intent(context,NewsObtainReceiver.class),
                PendingIntent.FLAG_NO_CREATE) != null);
        return isAlarmUp;// return true if alarm set, or no
    }

    public static void startAlarm (Context context) {
        if (!checkIsSetAlarm(context)) {
            cancelAlarm(context);
            setAlarm(context);
        }
    }
}
