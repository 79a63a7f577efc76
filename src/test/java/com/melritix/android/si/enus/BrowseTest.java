package com.melritix.android.si.enus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    static <T extends android.app.Activity> T open(MainActivity home, int entryName, Class<T> screen) {
        ListView list = home.findViewById(R.id.homeList);
        for (int i = 0; i < home.entryNames.length; i++) {
            if (home.entryNames[i] == entryName) {
                list.performItemClick(null, i, i);
            }
        }
        return AppStart.next(home, screen);
    }

    /** The home screen of a visitor who has logged in: collecting needs the visitor. */
    static MainActivity loggedInHome() throws Exception {
        MainActivity home = AppStart.home();
        String email = AppStart.newEmail();
        AppStart.signUpOnServer(home, email, "secret1");
        AppStart.logIn(email, "secret1");
        return home;
    }

    @Test
    public void exhibitorListByNameCountryAndAreaThenDetailCollect() throws Exception {
        final MainActivity home = loggedInHome();
        final ExhibitorListActivity list = open(home, R.string.drawer_exhibitor_list, ExhibitorListActivity.class);
        final ListView rows = list.findViewById(R.id.exhibitorListView);
        AppStart.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0, 10000);
        List<String> byName = AppStart.rowTexts(rows);
        assertTrue(byName.toString(), byName.contains("A (1)") && byName.contains("Acme Machinery"));

        list.findViewById(R.id.filterCountry).performClick();
        AppStart.rowTexts(rows);
        AppStart.clickRow(rows, "Japan");
        assertEquals("Japan", ((TextView) list.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(List.of("Bolt Robotics", "A102"), AppStart.rowTexts(rows));

        list.findViewById(R.id.filterArea).performClick();
        AppStart.clickRow(rows, "Hall 2");
        AppStart.clickRow(rows, "Crane Optics");
        final ExhibitorActivity detail = AppStart.next(list, ExhibitorActivity.class);
        assertEquals("Crane Optics", ((TextView) detail.findViewById(R.id.name)).getText().toString());

        final ImageView star = detail.findViewById(R.id.collectBtn);
        AppStart.idleUntil(() -> star.getVisibility() == View.VISIBLE, 10000);
        star.performClick();
        AppStart.idleUntil(() -> CallDBSQLMethod.getExhibitorCollectionData(detail) != null, 10000);
        assertEquals("E003", CallDBSQLMethod.getExhibitorCollectionData(detail).get(0).getExhibitorId());
        AppStart.idleUntil(() -> star.isEnabled(), 10000);
        assertEquals(1, CallDBSQLMethod.getCollectionRecordList(detail).getJSONObject(0).getInt("status"));
        star.performClick();
        AppStart.idleUntil(() -> CallDBSQLMethod.getExhibitorCollectionData(detail) == null, 10000);
        assertEquals(0, CallDBSQLMethod.getCollectionRecordList(detail).getJSONObject(1).getInt("status"));

        detail.findViewById(R.id.place).performClick();
        AppStart.next(detail, MapImageActivity.class);
        detail.findViewById(R.id.website).performClick();
        Intent web = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().contains("crane.example"));
    }
}
