/*
 * Takes a broadcast whose "data" extra holds a JSON push message and stores each message id only
 * once in the local push notification table before alerting the user. onReceive parses and checks
 * the JSON on the calling thread. It then hands id, title, content and date to a single-thread
 * executor, which reads the stored list, skips ids already present, inserts the row, vibrates for
 * one second, posts a status bar notification, updates the badge count and broadcasts
 * "action_push_notification_update". Tasks queued on one receiver instance run one after another,
 * so the duplicate check and the insert for one message finish before the next message is checked.
 */
package com.melritix.android.si.enus;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FireBaseMessageReceiver extends BroadcastReceiver {

    /**
     * A single worker thread, so queued messages are checked and stored in arrival order.
     */
    ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            String jsonStr = intent.getStringExtra("data");
            if (Utils.isValidJSONObject(jsonStr)) {
                JSONObject json = new JSONObject(jsonStr);
                // "text" must be present though it is never read; "id" is not checked here, so a
                // missing id makes getInt throw, and the outer catch logs it.
                if (!json.isNull("text") && !json.isNull("title") && !json.isNull("content") && !json.isNull("date")) {
                    final int id = json.getInt("id");
                    final String title = json.getString("title");
                    final String content = json.getString("content");
                    final String date = json.getString("date");
                    // onReceive returns as soon as the task is queued; the database read and write
                    // happen on the executor thread.
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<PushNotification> notificationList = CallDBSQLMethod.getPushNotificationList(context);
                            boolean isRepeat = false;
                            // A null or empty list counts as no duplicate, so the first message
                            // always gets stored.
                            if (notificationList != null && notificationList.size() > 0) {
                                for (PushNotification pushNotification : notificationList) {
                                    // For example, if id 42 is already stored, a second message
                                    // with id 42 is neither stored nor notified.
                                    if (pushNotification.getId() == id) {
                                        isRepeat = true;
                                        break;
                                    }
                                }
                            }
                            if (!isRepeat) {
                                ContentValues cv = new ContentValues();
                                cv.put("id", id);
                                cv.put("title", title);
                                cv.put("content", content);
                                cv.put("date", date);
                                CallDBSQLMethod.InsertDataBaseData(context, "db_name_push_notification", cv);

                                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(1000);
                                startNotification(context, title, id);
                                // Runs after the insert, so the new row is already in the table
                                // when the badge count is updated.
                                PushNotificationBadger.updateAppNotificationCount(context);
                                context.sendBroadcast(new Intent("action_push_notification_update"));
                            }
                        }
                    });
                } else {
                    Log.d("ContentValues", "lack data for chat receive");
                }
            } else {
                Log.d("ContentValues", "no valid json for chat receive");
            }
        } catch (Exception e) {
            Log.d("ContentValues", "JSONException: " + e.getMessage());
        }
    }

    /**
     * Posts a notification with the app name as its title and the message as its text, and tapping
     * it opens PushNotificationContent with the message id; a null message posts nothing.
     */
    private void startNotification(Context context, String notificationMessage, int id) {
        if (notificationMessage != null) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setContentTitle(context.getString(R.string.app_name))
                    .setContentText(notificationMessage)
                    .setSmallIcon(R.drawable.icon_message);
            Intent mIntent = new Intent(context, PushNotificationContent.class);
            mIntent.putExtra("id", id);
            // If PushNotificationContent is already on top it is reused and gets the new intent;
            // otherwise any activities above an existing instance are cleared.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_CANCEL_CURRENT with request code 0 replaces the previous pending intent, so a
            // tap carries the newest message's id.
            PendingIntent resumeIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            mBuilder.setContentIntent(resumeIntent);
            Notification notifyDetails = mBuilder.build();
            // The LED blinks blue, one second on and one second off; auto-cancel removes the
            // notification when tapped.
            notifyDetails.ledOffMS = 1000;
            notifyDetails.ledOnMS = 1000;
            notifyDetails.ledARGB = Color.BLUE;
            notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL;
            notifyDetails.flags |= Notification.FLAG_SHOW_LIGHTS;
            // Fixed notification id 0, so each new message replaces the previous one in the status
            // bar.
            mNotificationManager.notify(0, notifyDetails);
        }
    }
}
