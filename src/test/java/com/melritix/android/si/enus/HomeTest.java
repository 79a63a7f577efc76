/*
 * Opens the home screen with venue data loaded, waits for the news page and checks that the screen
 * metrics are set. It then clicks every entry of the home list in turn. Each click must start the
 * screen class at the same index of entryScreens, and that screen must build from the started
 * intent.
 */
package com.melritix.android.si.enus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void everyEntryOpensItsScreen() throws Exception {
        final MainActivity home = MapTest.homeWithMapData();
        AppStart.idleUntil(() -> home.newsHtml != null, 10000);
        assertTrue(StaticVarRestore.screenWidth > 0);
        assertTrue(StaticVarRestore.actionBarHeight > 0);

        ListView list = home.findViewById(R.id.homeList);
        ShadowActivity shadow = Shadows.shadowOf(home);
        // Row i must map to entryScreens[i]; the click passes i as both position and id.
        for (int i = 0; i < home.entryScreens.length; i++) {
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            // Idling the main looper runs the click handler before the started intent is read.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(home.entryScreens[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) home.entryScreens[i];
            Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, opened.getClass());
        }
    }
}
