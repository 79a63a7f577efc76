/*
 * Checks start-up data loading and the database's batch insert. The first test relies on the home
 * screen's start to fill the exhibitor, product, event and search lists, and on the refresh that
 * follows. The second inserts rows in three calls and expects a failed row to undo the rows stored
 * before it in the same run.
 */
package com.melritix.android.si.enus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunSeedsTheListsThenRefreshesThemFromTheServer() throws Exception {
        // the preload assets carry version 1, the show's server version 2
        final MainActivity home = AppStart.home();
        // A list version of 2 can only come from the server.
        assertEquals(2, CallDBSQLMethod.getListVersion(home, "version_product_list"));
        boolean refreshed = false;
        for (ExhibitorObject e : CallDBSQLMethod.getExhibitorListData(home)) {
            // Using |= means any exhibitor with id E004 sets the flag, and later rows never clear
            // it.
            refreshed |= "E004".equals(e.getExhibitorId());
        }
        assertTrue(refreshed);
        assertTrue(CallDBSQLMethod.getExhibitorListData(home).size() > 0);
        assertTrue(CallDBSQLMethod.getProductListData(home).size() > 0);
        assertTrue(CallDBSQLMethod.getEventListData(home).size() > 0);
        assertTrue(CallDBSQLMethod.getSearchFilterList(home).size() > 0);
    }

    @Test
    public void aBatchWithAFailedRowStoresNoneOfIt() throws Exception {
        final MainActivity home = AppStart.home();
        int before = CallDBSQLMethod.getSearchFilterList(home).size();
        ContentValues row = new ContentValues();
        row.put("source_id", "E001");
        row.put("name", "Acme");
        ContentValues bad = new ContentValues(row);
        // The bad row copies row and adds a column the table lacks, so its insert must fail.
        bad.put("no_such_column", 1);
        assertTrue(CallDBSQLMethod.InsertDataBaseData(home, "db_name_search_index", row, true, false));
        assertFalse(CallDBSQLMethod.InsertDataBaseData(home, "db_name_search_index", bad, false, false));
        // The third call, with the last flag set, must also report failure once an earlier row has
        // failed.
        assertFalse(CallDBSQLMethod.InsertDataBaseData(home, "db_name_search_index", row, false, true));
        // After the three calls the search list's size must equal the count taken before them, so
        // the row stored by the first call is gone too.
        assertEquals(before, CallDBSQLMethod.getSearchFilterList(home).size());
    }
}
