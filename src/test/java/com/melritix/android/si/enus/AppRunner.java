/*
 * Runs the app headlessly under Robolectric. It resolves and starts the launcher activity, then,
 * for a fixed wall-clock time, advances the main looper and follows each activity the current one
 * starts, printing every screen's title and visible texts. At the end it prints the last screen,
 * plus row counts and list versions read from the local database.
 */
package com.melritix.android.si.enus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): launches the manifest's launcher activity as a device would,
 * lets it run, and prints every screen it reaches. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    /**
     * Run length in milliseconds, taken from the app.runMs system property, or 8000 when it is
     * unset.
     */
    static final long RUN_MS = Long.getLong("app.runMs", 8000);

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // When the manifest resolves several launcher activities, the first is used.
        launch.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);

        Activity current = start(launch);
        long end = System.currentTimeMillis() + RUN_MS;
        while (System.currentTimeMillis() < end) {
            // the device's clock moves on with the real one
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Each started intent is popped once, so a screen is followed only once; intents
            // without a component are skipped.
            Intent next = Shadows.shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                // After a jump only the newest screen is watched; earlier ones stay created but
                // are no longer checked.
                current = start(next);
            }
            Thread.sleep(50);
        }
        print(current, "after " + RUN_MS + " ms");
        // The counts and versions show how far the start's downloads got within the run.
        System.out.println("== local lists: " + CallDBSQLMethod.getExhibitorListData(current).size() + " exhibitor rows, "
                + CallDBSQLMethod.getProductListData(current).size() + " product rows, "
                + CallDBSQLMethod.getEventListData(current).size() + " events, "
                + CallDBSQLMethod.getSearchFilterList(current).size() + " search entries; versions exhibitor "
                + CallDBSQLMethod.getListVersion(current, "version_exhibitor_list") + ", product "
                + CallDBSQLMethod.getListVersion(current, "version_product_list") + ", event "
                + CallDBSQLMethod.getListVersion(current, "version_event_list"));
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component, and setup drives the activity through
        // create, start and resume with that intent.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs what the new screen posted, so the printed texts include its first UI updates.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        print(activity, "opened");
        return activity;
    }

    static void print(Activity activity, String when) {
        // Screens without a toolbar_title view print no title.
        TextView title = activity.findViewById(R.id.toolbar_title);
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("== screen " + activity.getClass().getSimpleName() + " (" + when + ")"
                + (title != null ? ", title \"" + title.getText() + "\"" : ""));
        System.out.println("   texts: " + texts);
    }

    static void collectTexts(View view, List<String> texts) {
        // An invisible view hides its whole subtree, so GONE or INVISIBLE children are never
        // listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are gathered depth-first in child order. Empty texts are skipped, and buttons and
        // edit fields count because they are TextViews.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
