/*
 * Robolectric tests that drive the browsing screens: the exhibitor list with its country and area
 * filters, the product category drill-down, toolbar search, collecting items with the star button,
 * the My Collection tabs and floor-plan zoom. Each test builds its own home screen and reaches the
 * other screens through open, which clicks a home-list entry and takes the activity that click
 * started. Tests that collect first log in a fresh visitor through loggedInHome. collect and
 * copyUnderLongerId write straight to the local database tables to set up state without going
 * through the screens. The assertions rely on fixture rows such as exhibitor E003 and product
 * P002.
 */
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

    /**
     * Clicks every home-list row whose entry name resource equals entryName, passing the position
     * as both position and id, then lets AppStart.next hand back the screen of the given class.
     * The match is on int resource ids, so == is exact. With no matching entry nothing is clicked.
     */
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
        final MainActivity home = AppStart.home();
        String email = AppStart.newEmail();
        // Uses a freshly generated email with a fixed password for both sign-up and log-in, so
        // each test gets its own visitor and starts with no collection of its own.
        AppStart.signUpOnServer(home, email, "secret1");
        AppStart.logIn(email, "secret1");
        return home;
    }

    /**
     * Builds each row's view fresh from the adapter and checks only the first row whose name text
     * equals name. That row counts as starred when its collect image holds a BitmapDrawable with a
     * non-null bitmap. If no row has the name, the answer is false, so a missing row reads the
     * same as an unstarred one.
     */
    static boolean starred(ListView rows, String name) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // contentEquals compares the TextView's CharSequence directly, so no toString call is
            // needed on the row text.
            if (name.contentEquals(((TextView) row.findViewById(R.id.name)).getText())) {
                android.graphics.drawable.Drawable star = ((ImageView) row.findViewById(R.id.collect)).getDrawable();
                return star instanceof android.graphics.drawable.BitmapDrawable
                        && ((android.graphics.drawable.BitmapDrawable) star).getBitmap() != null;
            }
        }
        return false;
    }

    @Test
    public void exhibitorListByNameCountryAndAreaThenDetailCollect() throws Exception {
        final MainActivity home = loggedInHome();
        final ExhibitorListActivity list = open(home, R.string.drawer_exhibitor_list, ExhibitorListActivity.class);
        final ListView rows = list.findViewById(R.id.exhibitorListView);
        // The list fills asynchronously, so rows are read only once the adapter exists and has at
        // least one row.
        AppStart.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0, 10000);
        List<String> byName = AppStart.rowTexts(rows);
        // When sorted by name, the rows mix letter headers carrying a count, such as A (1), with
        // exhibitor names. Both kinds are checked.
        assertTrue(byName.toString(), byName.contains("A (1)") && byName.contains("Acme Machinery"));

        // The country filter turns the rows into a country list. Picking one sets the toolbar
        // title to the country and leaves that country's exhibitors, each shown as a name row
        // followed by its booth row.
        list.findViewById(R.id.filterCountry).performClick();
        AppStart.rowTexts(rows);
        AppStart.clickRow(rows, "Japan");
        assertEquals("Japan", ((TextView) list.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(List.of("Bolt Robotics", "A102"), AppStart.rowTexts(rows));

        // The area filter works the same way: picking an area row lists its exhibitors, and
        // picking an exhibitor starts its detail screen.
        list.findViewById(R.id.filterArea).performClick();
        AppStart.clickRow(rows, "Hall 2");
        AppStart.clickRow(rows, "Crane Optics");
        final ExhibitorActivity detail = AppStart.next(list, ExhibitorActivity.class);
        assertEquals("Crane Optics", ((TextView) detail.findViewById(R.id.name)).getText().toString());

        final ImageView star = detail.findViewById(R.id.collectBtn);
        // The star is hidden until the detail has loaded, so clicking it earlier would do nothing.
        AppStart.idleUntil(() -> star.getVisibility() == View.VISIBLE, 10000);
        star.performClick();
        // After the click, the collected exhibitors table is read back until it is non-null; its
        // first entry must be this exhibitor.
        AppStart.idleUntil(() -> CallDBSQLMethod.getExhibitorCollectionData(detail) != null, 10000);
        assertEquals("E003", CallDBSQLMethod.getExhibitorCollectionData(detail).get(0).getExhibitorId());
        // The star is disabled while the collection record is written. Once it is enabled again,
        // the first record carries status 1 for adding.
        AppStart.idleUntil(() -> star.isEnabled(), 10000);
        assertEquals(1, CallDBSQLMethod.getCollectionRecordList(detail).getJSONObject(0).getInt("status"));
        // the list stars the collected exhibitor
        final ExhibitorListActivity again = open(home, R.string.drawer_exhibitor_list, ExhibitorListActivity.class);
        final ListView againRows = again.findViewById(R.id.exhibitorListView);
        AppStart.idleUntil(() -> againRows.getAdapter() != null && starred(againRows, "Crane Optics"), 10000);
        assertTrue(starred(againRows, "Crane Optics"));
        assertFalse(starred(againRows, "Acme Machinery"));
        // A second tap uncollects. The collection query answers null once nothing is collected,
        // and a second record with status 0 is appended at index 1 rather than replacing the
        // first.
        star.performClick();
        AppStart.idleUntil(() -> CallDBSQLMethod.getExhibitorCollectionData(detail) == null, 10000);
        assertEquals(0, CallDBSQLMethod.getCollectionRecordList(detail).getJSONObject(1).getInt("status"));

        // The place link opens the floor plan. The website link fires an ACTION_VIEW intent whose
        // data is the exhibitor's site.
        detail.findViewById(R.id.place).performClick();
        AppStart.next(detail, MapImageActivity.class);
        detail.findViewById(R.id.website).performClick();
        Intent web = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().contains("crane.example"));
    }

    /**
     * Drills from the single top category through a subcategory to one product, then checks the
     * detail's star, image pager, floor plan and exhibitor links.
     */
    @Test
    public void productListByCategoryThenDetailLinks() throws Exception {
        final MainActivity home = loggedInHome();
        final ProductListActivity list = open(home, R.string.drawer_product_list, ProductListActivity.class);
        final ListView rows = list.findViewById(R.id.productListView);
        AppStart.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0, 10000);
        assertEquals(List.of("Machinery"), AppStart.rowTexts(rows));
        AppStart.clickRow(rows, "Machinery");
        assertEquals(List.of("Lathes", "Robot arms"), AppStart.rowTexts(rows));
        AppStart.clickRow(rows, "Robot arms");
        assertTrue(AppStart.rowTexts(rows).contains("Robot Arm R2"));
        AppStart.clickRow(rows, "Robot Arm R2");

        final ProductActivity detail = AppStart.next(list, ProductActivity.class);
        assertEquals("Robot Arm R2", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        final ImageView star = detail.findViewById(R.id.collectBtn);
        AppStart.idleUntil(() -> star.getVisibility() == View.VISIBLE, 10000);
        star.performClick();
        AppStart.idleUntil(() -> CallDBSQLMethod.getProductCollectionData(detail) != null, 10000);
        assertEquals("P002", CallDBSQLMethod.getProductCollectionData(detail).get(0).getProductId());

        final ImageView image = detail.findViewById(R.id.image);
        // The image loads asynchronously; a width of 200 shows the product image has replaced
        // whatever the view held first.
        AppStart.idleUntil(() -> bitmap(image).getWidth() == 200, 10000);
        image.performClick();
        ImagePagerActivity pager = AppStart.next(detail, ImagePagerActivity.class);
        // The pager receives the image paths in the img extra, and the first path names this
        // product's image file.
        assertTrue(pager.getIntent().getStringArrayExtra("img")[0].endsWith("product_P002_image.png"));
        android.graphics.Bitmap shown = bitmap((ImageView) pager.pager.getChildAt(0));
        assertEquals(200, shown.getWidth());
        // Comparing the centre pixel of the detail image and the pager's first page shows both
        // display the same picture.
        assertEquals(bitmap(image).getPixel(100, 100), shown.getPixel(100, 100));
        detail.findViewById(R.id.place).performClick();
        // The floor plan is told which booth to mark through the boothNo extra.
        assertEquals("A102", AppStart.next(detail, MapImageActivity.class).getIntent().getStringExtra("boothNo"));
        // The tap happens inside the condition, so it is repeated on each check until some
        // activity has started. peekNextStartedActivity leaves that intent in place for
        // AppStart.next to take.
        AppStart.idleUntil(() -> { detail.findViewById(R.id.exhibitor).performClick();
            return Shadows.shadowOf(detail).peekNextStartedActivity() != null; }, 10000);
        ExhibitorActivity maker = AppStart.next(detail, ExhibitorActivity.class);
        assertEquals("Bolt Robotics", ((TextView) maker.findViewById(R.id.name)).getText().toString());
    }

    /**
     * Assumes the view holds a BitmapDrawable; any other drawable fails the cast, and an empty
     * view fails on the null drawable.
     */
    static android.graphics.Bitmap bitmap(ImageView view) {
        return ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Types the query into the screen's toolbar search and answers the result rows. */
    static List<String> search(final ParentActivity screen, String query) throws Exception {
        // searchView is set only after the toolbar menu exists, so the helper waits for it before
        // expanding the view. The query is not submitted, so the result list has to react to the
        // text change alone; it must already be visible when the rows are read.
        AppStart.idleUntil(() -> screen.searchView != null, 10000);
        screen.searchView.setIconified(false);
        screen.searchView.setQuery(query, false);
        assertEquals(View.VISIBLE, screen.searchListView.getVisibility());
        return AppStart.rowTexts(screen.searchListView);
    }

    @Test
    public void toolbarSearchKeepsTheScreensTypeAndOpensTheResult() throws Exception {
        MainActivity home = AppStart.home();
        ExhibitorListActivity exhibitors = open(home, R.string.drawer_exhibitor_list, ExhibitorListActivity.class);
        // "robot" matches an exhibitor, a product and an event: the exhibitor screen shows only the exhibitor
        assertEquals(List.of(home.getString(R.string.exhibitor), "Bolt Robotics"), search(exhibitors, "robot"));
        AppStart.clickRow(exhibitors.searchListView, "Bolt Robotics");
        final ExhibitorActivity bolt = AppStart.next(exhibitors, ExhibitorActivity.class);
        AppStart.idleUntil(() -> ((TextView) bolt.findViewById(R.id.name)).getText().length() > 0, 10000);
        assertEquals("Bolt Robotics", ((TextView) bolt.findViewById(R.id.name)).getText().toString());

        ProductListActivity products = open(home, R.string.drawer_product_list, ProductListActivity.class);
        assertEquals(List.of(home.getString(R.string.product), "Robot Arm R2"), search(products, "robot"));
        AppStart.clickRow(products.searchListView, "Robot Arm R2");
        // A product result opens the product screen with the product id in the id extra.
        assertEquals("P002", AppStart.next(products, ProductActivity.class).getIntent().getStringExtra("id"));

        ScheduleActivity schedule = open(home, R.string.schedule, ScheduleActivity.class);
        assertEquals(List.of(home.getString(R.string.event), "Robotics awards"), search(schedule, "robot"));
        AppStart.clickRow(schedule.searchListView, "Robotics awards");
        final ScheduleContentActivity event = AppStart.next(schedule, ScheduleContentActivity.class);
        AppStart.idleUntil(() -> ((TextView) event.findViewById(R.id.name)).getText().length() > 0, 10000);
        assertEquals("Robotics awards", ((TextView) event.findViewById(R.id.name)).getText().toString());
    }

    /**
     * Marks one item collected by setting status to 1 on its row in the given local table,
     * skipping the star button and the server.
     */
    static void collect(android.content.Context ctx, String table, String id) {
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("status", 1);
        CallDBSQLMethod.UpdateDataBaseData(ctx, cv, table, " id = '" + id + "'");
    }

    /** Copies the item's rows under a longer id that holds its own (E001 -> E0011), the name ending in " 2". */
    static void copyUnderLongerId(android.content.Context ctx, String table, String id) {
        // The temporary table holds only the copied row, so the UPDATE and INSERT touch nothing
        // else. The table is dropped at the end so the next call can create it under the same name
        // again. Example: E001 becomes E0011, and its name gets " 2" appended.
        android.database.sqlite.SQLiteDatabase db = CallDBSQLMethod.getDBHelperInstance(ctx).getWritableDatabase();
        db.execSQL("CREATE TEMP TABLE copy AS SELECT * FROM " + table + " WHERE id = ?", new Object[]{id});
        db.execSQL("UPDATE copy SET id = id || '1', name = name || ' 2'");
        db.execSQL("INSERT INTO " + table + " SELECT * FROM copy");
        db.execSQL("DROP TABLE copy");
    }

    /** Opens an item's detail screen as a search result does, by its id extra. */
    static <T extends android.app.Activity> T detail(MainActivity home, Class<T> screen, String idExtra, String id) {
        // setup runs the activity through create, start and resume, so the screen loads its item
        // just as if a search result had been picked.
        return Robolectric.buildActivity(screen, new Intent(home, screen).putExtra("from_search", true).putExtra(idExtra, id)).setup().get();
    }

    /**
     * The toast record is cleared before the tap, so the toast read afterwards comes from this
     * tap. The add message means the screen treated the item as not yet collected.
     */
    static void tapStarToAdd(android.app.Activity detail) throws Exception {
        final ImageView star = detail.findViewById(R.id.collectBtn);
        AppStart.idleUntil(() -> star.getVisibility() == View.VISIBLE, 10000);
        org.robolectric.shadows.ShadowToast.reset();
        star.performClick();
        AppStart.idleUntil(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null, 10000);
        assertEquals(detail.getString(R.string.add_to_collection), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anItemIsNotTakenForAnotherWhoseIdHoldsItsId() throws Exception {
        MainActivity home = loggedInHome();
        // Each entry pairs a local table name with an item id in it; the schedule screen takes its
        // id under the event_id extra rather than id.
        String[][] items = {{"db_name_exhibitor_list", "E001"}, {"db_name_product_list", "P001"}, {"db_name_schedule_list", "EV01"}};
        for (String[] item : items) {
            // After this step, each original has a copy whose id starts with the original's id,
            // and that copy is collected while the original is not.
            copyUnderLongerId(home, item[0], item[1]);
            collect(home, item[0], item[1] + "1");
        }
        tapStarToAdd(detail(home, ExhibitorActivity.class, "id", "E001"));
        tapStarToAdd(detail(home, ProductActivity.class, "id", "P001"));
        tapStarToAdd(detail(home, ScheduleContentActivity.class, "event_id", "EV01"));

        // the originals stay collected, the copies not: only the originals' rows are starred
        android.content.ContentValues uncollected = new android.content.ContentValues();
        uncollected.put("status", 0);
        for (String[] item : items) {
            // Uncollects the copies, whose ids are the originals' ids plus "1", such as E0011. Any
            // star that remains on a copy's row would then be a wrong match.
            CallDBSQLMethod.UpdateDataBaseData(home, uncollected, item[0], " id = '" + item[1] + "1'");
        }
        ExhibitorListActivity exhibitors = open(home, R.string.drawer_exhibitor_list, ExhibitorListActivity.class);
        final ListView exhibitorRows = exhibitors.findViewById(R.id.exhibitorListView);
        AppStart.idleUntil(() -> exhibitorRows.getAdapter() != null && starred(exhibitorRows, "Acme Machinery"), 10000);
        assertFalse(starred(exhibitorRows, "Acme Machinery 2"));
        // The exhibitor's detail screen lists its products with stars, so the same check is
        // repeated there.
        ExhibitorActivity acme = detail(home, ExhibitorActivity.class, "id", "E001");
        final ListView acmeProducts = acme.findViewById(R.id.productListView);
        AppStart.idleUntil(() -> acmeProducts.getAdapter() != null && starred(acmeProducts, "CNC Lathe X1"), 10000);
        assertFalse(starred(acmeProducts, "CNC Lathe X1 2"));
        ProductListActivity products = open(home, R.string.drawer_product_list, ProductListActivity.class);
        final ListView productRows = products.findViewById(R.id.productListView);
        AppStart.idleUntil(() -> productRows.getAdapter() != null && productRows.getAdapter().getCount() > 0, 10000);
        // Products are shown only at the bottom of the category tree, so the test drills down
        // before checking the stars.
        AppStart.clickRow(productRows, "Machinery");
        AppStart.clickRow(productRows, "Lathes");
        AppStart.idleUntil(() -> starred(productRows, "CNC Lathe X1"), 10000);
        assertFalse(starred(productRows, "CNC Lathe X1 2"));
    }

    /**
     * Even when the collect fails, the star must be enabled again and the progress dialog closed,
     * or the screen would stay blocked.
     */
    static void tapStarThatFails(ParentActivity detail) throws Exception {
        final ImageView star = detail.findViewById(R.id.collectBtn);
        AppStart.idleUntil(() -> star.getVisibility() == View.VISIBLE, 10000);
        star.performClick();
        AppStart.idleUntil(() -> star.isEnabled(), 10000);
        assertTrue(star.isEnabled());
        assertFalse(detail.progressDialog.isShowing());
    }

    @Test
    public void aCollectThatFailsLeavesTheStarUsable() throws Exception {
        // no visitor has logged in, so the collection record can't be written
        MainActivity home = AppStart.home();
        tapStarThatFails(detail(home, ExhibitorActivity.class, "id", "E001"));
        tapStarThatFails(detail(home, ProductActivity.class, "id", "P001"));
        tapStarThatFails(detail(home, ScheduleContentActivity.class, "event_id", "EV01"));
    }

    /**
     * Collects one exhibitor, one product and one event directly, then checks each tab of My
     * Collection and where its rows lead.
     */
    @Test
    public void myCollectionTabsWithAddMoreRows() throws Exception {
        MainActivity home = loggedInHome();
        collect(home, "db_name_exhibitor_list", "E001");
        collect(home, "db_name_product_list", "P003");
        collect(home, "db_name_schedule_list", "EV02");
        final CollectionActivity mine = open(home, R.string.my_collection, CollectionActivity.class);
        final ListView rows = mine.findViewById(R.id.collectionListView);
        AppStart.idleUntil(() -> rows.getAdapter() != null && AppStart.rowTexts(rows).contains("Acme Machinery"), 10000);
        // The exhibitor tab is shown first: the name row, the booth row and a closing + row. The +
        // row opens the exhibitor list.
        assertEquals(List.of("Acme Machinery", "A101", "+"), AppStart.rowTexts(rows));
        AppStart.clickRow(rows, "+");
        AppStart.next(mine, ExhibitorListActivity.class);

        mine.findViewById(R.id.filterProduct).performClick();
        AppStart.idleUntil(() -> AppStart.rowTexts(rows).contains("Vision Sensor V3"), 10000);
        AppStart.clickRow(rows, "Vision Sensor V3");
        // A collected product opens its detail with the id inside a bundle under the data extra,
        // not as a top-level extra.
        assertEquals("P003", AppStart.next(mine, ProductActivity.class).getIntent().getBundleExtra("data").getString("id"));

        mine.findViewById(R.id.filterSchedule).performClick();
        AppStart.idleUntil(() -> AppStart.rowTexts(rows).contains("Smart factory forum"), 10000);
        AppStart.clickRow(rows, "Smart factory forum");
        AppStart.next(mine, ScheduleContentActivity.class);
        // rows now shows the schedule tab, so its + row opens the schedule screen instead of the
        // exhibitor list.
        AppStart.clickRow(rows, "+");
        AppStart.next(mine, ScheduleActivity.class);
    }

    @Test
    public void floorPlanImageZooms() throws Exception {
        MainActivity home = AppStart.home();
        MapImageActivity plan = org.robolectric.Robolectric.buildActivity(MapImageActivity.class).setup().get();
        TouchImageView image = plan.findViewById(R.id.mapImageView);
        assertNotNull(image.getDrawable());
        // Zooming by 2 from the start gives a scale of 2. A further zoom past the limit is held at
        // TouchImageView.MAX_SCALE.
        image.zoom(2f, 0, 0);
        assertEquals(2f, image.scale, 0f);
        image.zoom(10f, 0, 0);
        assertEquals(TouchImageView.MAX_SCALE, image.scale, 0f);
    }
}
