package com.melritix.android.si.enus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunSeedsTheListsThenRefreshesThemFromTheServer() throws Exception {
        // the preload assets carry version 1, the show's server version 2
        final MainActivity home = AppStart.home();
        assertEquals(2, CallDBSQLMethod.getListVersion(home, "version_product_list"));
        boolean refreshed = false;
        for (ExhibitorObject e : CallDBSQLMethod.getExhibitorListData(home)) {
            refreshed |= "E004".equals(e.getExhibitorId());
        }
        assertTrue(refreshed);
        assertTrue(CallDBSQLMethod.getExhibitorListData(home).size() > 0);
        assertTrue(CallDBSQLMethod.getProductListData(home).size() > 0);
        assertTrue(CallDBSQLMethod.getEventListData(home).size() > 0);
        assertTrue(CallDBSQLMethod.getSearchFilterList(home).size() > 0);
    }
}
