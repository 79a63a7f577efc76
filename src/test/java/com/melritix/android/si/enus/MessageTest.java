/*
 * Exercises push messages, the message list and the news page. push hands a data message straight
 * to the app's messaging service, and stored counts what the database holds. deviceLauncher and
 * badge set up a badge-taking launcher so that badge broadcasts can be read back. Messages are
 * pushed with the home screen in front or paused, then storage, the notification, vibration, the
 * badge count and the opened screens are checked. The news tests check the web view content and
 * the repeating alarm; the last test checks the list's receiver registration across pause and
 * resume.
 */
package com.melritix.android.si.enus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /** Google's push service hands the app's messaging service a data message. */
    static void push(String action, int id, String title) {
        // Each call builds and creates a fresh service, so pushes share no service state.
        FireBaseMessageService service = Robolectric.buildService(FireBaseMessageService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("show@fcm.example")
                .addData("action", action).addData("id", String.valueOf(id)).addData("title", title)
                .addData("content", title + " in Hall 1").addData("date", "2017-05-20 10:0" + id).addData("text", title).build());
    }

    static int stored(Context ctx) {
        List<PushNotification> messages = CallDBSQLMethod.getPushNotificationList(ctx);
        // A null list from the database counts as zero messages.
        return messages == null ? 0 : messages.size();
    }

    /** The device's home screen, a launcher that takes badge counts. */
    static void deviceLauncher() {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        org.robolectric.shadows.ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A resolvable home activity makes this package the current launcher, and receivers for
        // both badge actions let the badge library broadcast counts to it.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        for (String action : new String[]{"android.intent.action.BADGE_COUNT_UPDATE", "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"}) {
            ResolveInfo badges = new ResolveInfo();
            badges.activityInfo = new ActivityInfo();
            badges.activityInfo.packageName = "com.example.launcher";
            badges.activityInfo.name = "com.example.launcher.BadgeReceiver";
            pm.addResolveInfoForIntent(new Intent(action), badges);
        }
    }

    /** The launcher badge count that ShortcutBadger last broadcast. */
    static int badge() {
        int count = 0;
        for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Scans every broadcast sent so far, and the last matching one wins. A missing extra
            // reads as -1, and no broadcast at all reads as 0.
            if (sent.getAction() != null && sent.getAction().endsWith("BADGE_COUNT_UPDATE")) {
                count = sent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    @Test
    public void aPushedMessageIsStoredOnceNotifiedAndShownOnHome() throws Exception {
        final MainActivity home = AppStart.home();
        deviceLauncher();
        push("MESSAGE_STATUS.SI2017", 7, "Free coffee");
        // Storing and the badge update can finish at different times, so the test waits for both.
        AppStart.idleUntil(() -> stored(home) == 1 && badge() == 1, 10000);
        assertEquals(1, stored(home));
        // Passes if the vibration is still running or was requested for 1000 ms.
        assertTrue(Shadows.shadowOf(home.getSystemService(android.os.Vibrator.class)).isVibrating()
                || Shadows.shadowOf(home.getSystemService(android.os.Vibrator.class)).getMilliseconds() == 1000);
        NotificationManager tray = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = Shadows.shadowOf(tray).getAllNotifications().get(0);
        // The notification's pending intent must open PushNotificationContent for message id 7.
        Intent opens = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(PushNotificationContent.class.getName(), opens.getComponent().getClassName());
        assertEquals(7, opens.getIntExtra("id", -1));
        assertEquals(1, badge());

        // the home screen in front shows it as a dialog
        AppStart.idleUntil(() -> Shadows.shadowOf(home).peekNextStartedActivity() != null, 5000);
        PushNotificationDisplayer dialog = AppStart.next(home, PushNotificationDisplayer.class);
        AppStart.idleUntil(() -> dialog.settingDialog != null, 5000);
        assertEquals("Free coffee", ((TextView) dialog.settingDialog.findViewById(R.id.title)).getText().toString());

        // The same id again, and a message with another action, must both be dropped, leaving one
        // stored.
        push("MESSAGE_STATUS.SI2017", 7, "Free coffee");
        push("MESSAGE_STATUS.OTHER", 8, "Not ours");
        AppStart.idleUntil(() -> false, 1000);
        assertEquals(1, stored(home));
    }

    @Test
    public void messageListNewestFirstAndOpeningOneMarksItRead() throws Exception {
        final MainActivity home = AppStart.home();
        deviceLauncher();
        // the visitor is on another screen
        AppStart.homeScreen.pause();
        push("MESSAGE_STATUS.SI2017", 1, "Opening soon");
        AppStart.idleUntil(() -> stored(home) == 1, 10000);
        push("MESSAGE_STATUS.SI2017", 2, "Awards tonight");
        // Two unread messages give a badge of two.
        AppStart.idleUntil(() -> stored(home) == 2 && badge() == 2, 10000);

        final PushNotificationActivity list = BrowseTest.open(home, R.string.drawer_msg_notify, PushNotificationActivity.class);
        final ListView rows = list.findViewById(R.id.messageListView);
        AppStart.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2, 10000);
        List<String> texts = AppStart.rowTexts(rows);
        // Newest first: message 2 must come before message 1; the row texts become the failure
        // message.
        assertTrue(texts.toString(), texts.indexOf("Awards tonight") < texts.indexOf("Opening soon"));
        // The news marker on row 0 shows the message is unread.
        assertEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.news).getVisibility());

        AppStart.clickRow(rows, "Awards tonight");
        // Opening a message marks it read, so the badge drops to one and row 0 hides its marker.
        AppStart.idleUntil(() -> badge() == 1, 10000);
        final PushNotificationContent content = AppStart.next(list, PushNotificationContent.class);
        AppStart.idleUntil(() -> ((TextView) content.findViewById(R.id.title)).getText().length() > 0, 10000);
        assertEquals("Awards tonight", ((TextView) content.findViewById(R.id.title)).getText().toString());
        assertEquals(1, badge());
        assertTrue(rows.getAdapter().getView(0, null, rows).findViewById(R.id.news).getVisibility() != View.VISIBLE);
    }

    @Test
    public void newsPageAndItsPeriodicUpdate() throws Exception {
        final MainActivity home = AppStart.home();
        AppStart.idleUntil(() -> home.newsHtml != null, 10000);
        final NewsActivity news = BrowseTest.open(home, R.string.drawer_news, NewsActivity.class);
        final android.webkit.WebView page = news.findViewById(R.id.webview);
        AppStart.idleUntil(() -> Shadows.shadowOf(page).getLastLoadDataWithBaseURL() != null, 5000);
        assertTrue(Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Show news"));

        // every three minutes the alarm's broadcast has the news fetched again
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        // The first scheduled alarm is the news alarm; its interval is three minutes in
        // milliseconds.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(3 * 60 * 1000L, alarm.interval);
        // Clearing newsHtml before firing the alarm makes the wait prove that the fetch ran again.
        home.newsHtml = null;
        alarm.operation.send();
        AppStart.idleUntil(() -> home.newsHtml != null, 10000);
        assertNotNull(home.newsHtml);
    }

    @Test
    public void newsWithoutAPageClosesAtOnce() throws Exception {
        MainActivity home = AppStart.home();
        // a screen that finishes in onCreate goes straight to onDestroy
        ActivityController<NewsActivity> news = Robolectric.buildActivity(NewsActivity.class, new Intent(home, NewsActivity.class)).create();
        // create alone is enough to see the screen finishing, and destroy must still work without
        // start or resume.
        assertTrue(news.get().isFinishing());
        news.destroy();
    }

    @Test
    public void messageListListensOnceAfterTheUserReturns() throws Exception {
        AppStart.home();
        final ActivityController<PushNotificationActivity> list = Robolectric.buildActivity(PushNotificationActivity.class).setup();
        // Two pause and resume cycles. The receiver must be registered exactly once, so each
        // resume's registration has to be undone by the pause.
        list.pause().resume().pause().resume();
        assertEquals(1, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("action_push_notification_update"))
                .stream().filter(r -> r == list.get().pushNotificationUpdateReceiver).count());
    }
}
