/*
 * Robolectric tests for copying collected events into the visitor's Google Calendar.
 * collectionWithEvents logs in, collects three events, registers a Google account on the shadow
 * AccountManager, grants the account and calendar permissions, and opens the events tab of My
 * Collection. sync presses the sync button, answers the account chooser and returns the final
 * toast. eventsInCalendar then counts the events through the Calendar API over HTTP, sending the
 * account name as the bearer token.
 */
package com.melritix.android.si.enus;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /** The events in the account's primary calendar, as Google's Calendar API answers. */
    static int eventsInCalendar(String account) throws Exception {
        // maxResults=2500 lets a single page hold every event these tests create, up to 253, so
        // only the items array of the first page is counted.
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.googleapis.com/calendar/v3/calendars/primary/events?maxResults=2500").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + account);
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("items").length();
        }
    }

    /** My collection, events tab, with the events collected; the device has a Google account and grants the permissions. */
    static CollectionActivity collectionWithEvents(String account) throws Exception {
        MainActivity home = BrowseTest.loggedInHome();
        for (String id : new String[]{"EV01", "EV02", "EV03"}) {
            BrowseTest.collect(home, "db_name_schedule_list", id);
        }
        // The account type com.google makes the account count as a Google account. The permissions
        // must be granted before the sync button is pressed.
        Shadows.shadowOf(AccountManager.get(home)).addAccount(new Account(account, "com.google"));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_CALENDAR);
        final CollectionActivity mine = BrowseTest.open(home, R.string.my_collection, CollectionActivity.class);
        mine.findViewById(R.id.filterSchedule).performClick();
        final ListView rows = mine.findViewById(R.id.collectionListView);
        AppStart.idleUntil(() -> AppStart.rowTexts(rows).contains("Robotics awards"), 10000);
        return mine;
    }

    /** Presses sync and picks the account in the account chooser; answers the toast shown at the end. */
    static String sync(final CollectionActivity mine, String account) throws Exception {
        ShadowToast.reset();
        mine.findViewById(R.id.collectBtn).performClick();
        // The sync button starts an account chooser for a result. Feeding back RESULT_OK with
        // KEY_ACCOUNT_NAME does what choosing that account on the device would do.
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(mine).getNextStartedActivityForResult();
        Shadows.shadowOf(mine).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        // The wait is twice as long as elsewhere because the sync makes network calls before
        // showing its toast.
        AppStart.idleUntil(() -> ShadowToast.getLatestToast() != null, 20000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void collectedEventsAreInsertedOnceThenCountedAsDuplicates() throws Exception {
        // A new address per test gives an empty calendar, so the counts below start from zero.
        String account = AppStart.newEmail().replace("@test.example", "@gmail.example");
        CollectionActivity mine = collectionWithEvents(account);
        assertEquals(mine.getString(R.string.sync_hint), sync(mine, account));
        assertEquals(3, eventsInCalendar(account));
        // A second sync of the same three events must show the same hint and add nothing, so the
        // count stays at 3.
        assertEquals(mine.getString(R.string.sync_hint), sync(mine, account));
        assertEquals(3, eventsInCalendar(account));
    }

    @Test
    public void eventsOnALaterPageOfTheCalendarAreFoundToo() throws Exception {
        String account = AppStart.newEmail().replace("@test.example", "@gmail.example");
        // Posts 250 unrelated events first, so a calendar listing that stops at its first page of
        // results would miss the synced events. The total of 253 shows the three collected events
        // were inserted once and recognised as already there on the second sync.
        for (int i = 0; i < 250; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL("https://www.googleapis.com/calendar/v3/calendars/primary/events").openConnection();
            c.setRequestProperty("Authorization", "Bearer " + account);
            c.setDoOutput(true);
            c.getOutputStream().write(new JSONObject().put("summary", "meeting " + i).toString().getBytes("UTF-8"));
            c.getInputStream().close();
        }
        CollectionActivity mine = collectionWithEvents(account);
        sync(mine, account);
        assertEquals(mine.getString(R.string.sync_hint), sync(mine, account));
        assertEquals(253, eventsInCalendar(account));
    }

    @Test
    public void offlineDeviceIsTold() throws Exception {
        String account = AppStart.newEmail().replace("@test.example", "@gmail.example");
        CollectionActivity mine = collectionWithEvents(account);
        // A null active network makes the device look offline. The sync must then report the
        // network error and write no events.
        Shadows.shadowOf((ConnectivityManager) mine.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(mine.getString(R.string.network_error_message), sync(mine, account));
        assertEquals(0, eventsInCalendar(account));
    }
}
