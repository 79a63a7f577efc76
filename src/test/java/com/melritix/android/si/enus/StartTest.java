package com.melritix.android.si.enus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunSeedsTheListsAndOpensHome() throws Exception {
        MainActivity home = AppStart.home();
        assertEquals(1, CallDBSQLMethod.getListVersion(home, "version_exhibitor_list"));
        assertEquals(1, CallDBSQLMethod.getListVersion(home, "version_product_list"));
        assertTrue(CallDBSQLMethod.getExhibitorListData(home).size() > 0);
        assertTrue(CallDBSQLMethod.getProductListData(home).size() > 0);
        assertTrue(CallDBSQLMethod.getEventListData(home).size() > 0);
        assertTrue(CallDBSQLMethod.getSearchFilterList(home).size() > 0);
    }
}
