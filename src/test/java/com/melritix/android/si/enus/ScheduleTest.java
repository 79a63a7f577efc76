/*
 * Exercises the event schedule, event reminders and the boot receiver under Robolectric.
 * showOpensOn rewrites the schedule table's dates in place, and collectWithReminder walks from a
 * list row to the event screen, taps the collect star and confirms the reminder dialog. reminders
 * then filters the shadow AlarmManager's alarms by the reminder action, and at turns a
 * yyyyMMddHHmm string into epoch milliseconds for comparing trigger times. The main test moves the
 * show to tomorrow and the day after, so both reminders fall in the future.
 * aReminderAfterTheStartIsRefused keeps the stored dates and expects the event-over toast instead.
 */
package com.melritix.android.si.enus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    static long at(String yyyyMMddHHmm) throws Exception {
        // The string is parsed in the JVM's default time zone. One that doesn't match yyyyMMddHHmm
        // throws ParseException.
        return new SimpleDateFormat("yyyyMMddHHmm").parse(yyyyMMddHHmm).getTime();
    }

    /** Moves the show's first day to the given day (yyyyMMdd) and its second day to the next. */
    static void showOpensOn(Context ctx, String day, String nextDay) {
        // SQLite's substr is 1-based, so substr(startDate, 9) keeps everything after the 8-digit
        // day. For example, OLDDAY + "1000" becomes NEWDAY + "1000", and endDate gets the same new
        // day. Only rows whose startDate begins with the old day change. The two moves run in
        // order, so if day equalled the second old day, the second UPDATE would move those rows
        // again.
        for (String[] move : new String[][]{{"20170520", day}, {"20170521", nextDay}}) {
            CallDBSQLMethod.getDBHelperInstance(ctx).getWritableDatabase().execSQL(
                    "UPDATE db_name_schedule_list SET startDate = ? || substr(startDate, 9), endDate = ? || substr(endDate, 9) WHERE startDate LIKE ?",
                    new Object[]{move[1], move[1], move[0] + "%"});
        }
    }

    /** Collects the event shown in the list row and sets its reminder, minutes before the start (choice index). */
    static ScheduleContentActivity collectWithReminder(ScheduleActivity schedule, String title) throws Exception {
        // clickRow finds the list row showing this title and clicks it. AppStart.next then yields
        // the activity that click started.
        AppStart.clickRow((ListView) schedule.findViewById(R.id.scheduleListView), title);
        final ScheduleContentActivity event = AppStart.next(schedule, ScheduleContentActivity.class);
        final ImageView star = event.findViewById(R.id.collectBtn);
        // The star is waited for until it is visible before it is clicked.
        AppStart.idleUntil(() -> star.getVisibility() == View.VISIBLE, 10000);
        star.performClick();
        // Clicking the star opens settingDialog. The positive button accepts whatever reminder
        // choice the dialog starts on.
        AppStart.idleUntil(() -> event.settingDialog != null && event.settingDialog.isShowing(), 10000);
        event.settingDialog.findViewById(R.id.positive).performClick();
        // Waiting for the dialog to close lets the caller see the alarm or toast that the
        // confirmation produces.
        AppStart.idleUntil(() -> !event.settingDialog.isShowing(), 10000);
        return event;
    }

    /** The alarms set for event reminders (the home screen also keeps the news alarm). */
    static List<ShadowAlarmManager.ScheduledAlarm> reminders(Context ctx) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new java.util.ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // equals is called on the constant, so an alarm whose intent has no action is skipped
            // rather than throwing.
            if ("com.popworld.taitra.EVENT_REMINDER".equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found.add(alarm);
            }
        }
        return found;
    }

    @Test
    public void eventsInDateTabsThenCollectWithRemindersThatFire() throws Exception {
        final MainActivity home = BrowseTest.loggedInHome();
        // Tomorrow is now plus 86400000 ms, that is 24 hours, formatted as yyyyMMdd. The day after
        // adds twice that.
        String tomorrow = new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis() + 86400000L);
        showOpensOn(home, tomorrow, new SimpleDateFormat("yyyyMMdd").format(System.currentTimeMillis() + 2 * 86400000L));
        // This checks that the date move reached event EV01 before any screen reads the table.
        assertTrue(CallDBSQLMethod.getEventData(home, "EV01").getStartTime().startsWith(tomorrow));
        final ScheduleActivity schedule = BrowseTest.open(home, R.string.schedule, ScheduleActivity.class);
        final LinearLayout tabs = schedule.findViewById(R.id.dateTab);
        AppStart.idleUntil(() -> tabs.getChildCount() > 0, 10000);
        // There is one tab per show day. The positive width shows the tabs were laid out.
        assertEquals(2, tabs.getChildCount());
        assertTrue(tabs.getChildAt(0).getLayoutParams().width > 0);
        ListView rows = schedule.findViewById(R.id.scheduleListView);
        List<String> firstDay = AppStart.rowTexts(rows);
        assertTrue(firstDay.contains("Opening ceremony") && firstDay.contains("Smart factory forum"));
        assertTrue(!firstDay.contains("Robotics awards"));
        // The second day's event appears only on the second tab. Clicking the first tab again
        // restores the list that collectWithReminder searches.
        tabs.getChildAt(1).performClick();
        assertTrue(AppStart.rowTexts(rows).contains("Robotics awards"));
        tabs.getChildAt(0).performClick();

        final ScheduleContentActivity opening = collectWithReminder(schedule, "Opening ceremony");
        final android.webkit.WebView intro = opening.findViewById(R.id.webview);
        // The event's intro reaches the WebView through loadDataWithBaseURL, so the test waits
        // until the shadow has recorded such a call.
        AppStart.idleUntil(() -> Shadows.shadowOf(intro).getLastLoadDataWithBaseURL() != null, 5000);
        assertTrue(Shadows.shadowOf(intro).getLastLoadDataWithBaseURL().data.contains("Welcome to the show"));
        ScheduleContentActivity forum = collectWithReminder(schedule, "Smart factory forum");
        AppStart.idleUntil(() -> CallDBSQLMethod.getEventCollectionData(home).size() == 2, 10000);

        List<ShadowAlarmManager.ScheduledAlarm> set = reminders(home);
        // The latest toast text becomes the failure message, which explains a missing alarm.
        // String.valueOf turns an absent toast into "null".
        assertEquals(String.valueOf(ShadowToast.getTextOfLatestToast()), 2, set.size());
        // 10 minutes before each start, each event with its own alarm
        assertEquals(at(tomorrow + "0950"), set.get(0).triggerAtTime);
        // A 13:50 trigger puts the forum's start at 14:00, just as 09:50 matches the 10:00 start
        // asserted below.
        assertEquals(at(tomorrow + "1350"), set.get(1).triggerAtTime);
        // The two collected events must have stored different reminder choice indexes.
        int[] indexes = CallDBSQLMethod.getEventCollectionData(home).stream().mapToInt(ScheduleObject::getReminderIndex).toArray();
        assertNotEquals(indexes[0], indexes[1]);

        // the alarm fires: EventReminder opens the reminder screen with the event
        set.get(0).operation.send();
        AppStart.idleUntil(() -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
        Intent alert = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EventReminderActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("Opening ceremony", alert.getBundleExtra("data").getString("event_title"));
        assertEquals("10:00", alert.getBundleExtra("data").getString("event_start_time"));
        Robolectric.buildActivity(EventReminderActivity.class, alert).setup();
        // The condition never holds, so this waits out the full 1500 ms for the reminder dialog to
        // appear.
        AppStart.idleUntil(() -> false, 1500);
        TextView time = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.time);
        assertEquals("The event starts at 10:00.", time.getText().toString());

        // a link in the event's text that no app on the device opens
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The WebViewClient is called directly with a link that no activity opens. The event
        // screen must then still not be finishing.
        Shadows.shadowOf(intro).getWebViewClient().shouldOverrideUrlLoading(intro, "mailto:info@show.example");
        assertFalse(opening.isFinishing());
    }

    @Test
    public void aReminderLeftAtOnceNeitherShowsNorVibrates() throws Exception {
        MainActivity home = AppStart.home();
        // The bundle carries only the title, with no start time.
        Bundle data = new Bundle();
        data.putString("event_title", "Opening ceremony");
        org.robolectric.android.controller.ActivityController<EventReminderActivity> reminder = Robolectric.buildActivity(
                EventReminderActivity.class, new Intent(home, EventReminderActivity.class).putExtra("data", data)).setup();
        // Pressing back right after setup and then destroying the screen must leave the vibrator
        // idle after a 1500 ms wait.
        reminder.get().onBackPressed();
        reminder.pause().stop().destroy();
        AppStart.idleUntil(() -> false, 1500);
        assertFalse(Shadows.shadowOf((Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void aReminderAfterTheStartIsRefused() throws Exception {
        MainActivity home = BrowseTest.loggedInHome();
        ScheduleActivity schedule = BrowseTest.open(home, R.string.schedule, ScheduleActivity.class);
        AppStart.idleUntil(() -> ((LinearLayout) schedule.findViewById(R.id.dateTab)).getChildCount() > 0, 10000);
        collectWithReminder(schedule, "Opening ceremony");
        // Without showOpensOn, collecting the event must show the event_over text. No reminder
        // alarm may be set.
        assertEquals(home.getString(R.string.event_over), ShadowToast.getTextOfLatestToast());
        assertTrue(reminders(home).isEmpty());
    }

    @Test
    public void bootSetsTheReminderAlarmAgain() throws Exception {
        MainActivity home = AppStart.home();
        // No reminder alarm exists before the boot broadcast. setPackage limits delivery to this
        // app's receivers.
        assertTrue(!EventReminder.checkIsSetAlarm(home));
        home.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(home.getPackageName()));
        AppStart.idleUntil(() -> EventReminder.checkIsSetAlarm(home), 5000);
        assertTrue(EventReminder.checkIsSetAlarm(home));
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Only the alarm whose intent targets EventReminder is checked. It must repeat every
            // 60000 ms, one minute.
            if (EventReminder.class.getName().equals(Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                assertEquals(60000, alarm.interval);
            }
        }
    }
}
