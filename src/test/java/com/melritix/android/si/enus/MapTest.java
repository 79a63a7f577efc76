/*
 * Drives the map module end to end under Robolectric. homeWithMapData waits until venue data is on
 * the device; the tests then open the map screen from the drawer or start it at a booth, pick
 * floors from the list, tap booths, search, and feed raw touch events built by touch to the map
 * view. Downloads and layout finish asynchronously, so each check follows an AppStart.idleUntil
 * wait, with a timeout, for the state it reads. homeWithMapData and mapOf are also used by
 * HomeTest and PositionTest.
 */
package com.melritix.android.si.enus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import tw.melmemex.map.Data.Building;
import tw.melmemex.map.Data.Floor;
import tw.melmemex.map.Data.Language;
import tw.melmemex.map.DataManager;
import tw.melmemex.map.MapFragment;
import tw.melmemex.map.PerfectMap;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /** The home screen once the map module has its venue data. */
    static MainActivity homeWithMapData() throws Exception {
        // Waits up to 20 s for two things: the database file under the app's external files
        // directory, and a non-null language list. Callers can then query DataManager at once.
        final MainActivity home = AppStart.home();
        final java.io.File db = new java.io.File(home.getExternalFilesDir(null), "PerfectMap/" + MainActivity.MAP_ACCESS_KEY + "/db.sqlite");
        AppStart.idleUntil(() -> db.exists() && DataManager.getSupportedDataLanguageList(home) != null, 20000);
        return home;
    }

    @Test
    public void venueDataComesDownAndAnswers() throws Exception {
        MainActivity home = homeWithMapData();
        // The counts below pin the venue fixture: languages en then zh, one building with two
        // floors, booth A101, four exhibitors and two facilities on floor 101. English is set as
        // the data language before the listing queries.
        List<Language> languages = DataManager.getSupportedDataLanguageList(home);
        assertEquals("en", languages.get(0).getLanguageCode());
        assertEquals("zh", languages.get(1).getLanguageCode());
        DataManager.setDataLanguage(languages.get(0));
        List<Building> buildings = DataManager.getBuildingList(home);
        assertEquals(1, buildings.size());
        List<Floor> floors = DataManager.getFloorListByBuilding(home, buildings.get(0).getBuildingId());
        assertEquals(2, floors.size());
        assertEquals("A101", DataManager.getExhibitorByBoothNo(home, "A101").get(0).getBoothNo());
        assertEquals(4, DataManager.getExhibitorList(home).size());
        assertEquals(2, DataManager.getFacilityListByFloor(home, "101").size());
    }

    static MapFragment mapOf(MapActivity screen) {
        // Returns the fragment hosted in R.id.map, or null if there is none; callers use it only
        // after setup.
        return (MapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    @Test
    public void mapScreenDownloadsTheHallAndDrawsAFloorThenABoothOpensItsExhibitor() throws Exception {
        MainActivity home = homeWithMapData();
        final MapActivity screen = BrowseTest.open(home, R.string.drawer_map, MapActivity.class);
        ListView floors = screen.findViewById(R.id.mapList);
        assertEquals(View.VISIBLE, floors.getVisibility());
        // distinct() drops repeated texts but keeps first-appearance order, so the building row
        // followed by its two floors is what gets compared.
        assertEquals(List.of("Nangang Hall 1", "1F", "2F"), AppStart.rowTexts(floors).stream().distinct().toList());

        AppStart.clickRow(floors, "1F");
        final MapFragment map = mapOf(screen);
        // A non-empty facility list marks the picked floor as drawn; 30 s allows for the hall
        // download.
        AppStart.idleUntil(() -> map.getFacility() != null && !map.getFacility().isEmpty(), 30000);
        assertEquals(2, map.getFacility().size());
        // 2000 is the width of the 1F map, and the toolbar shows the picked floor's name.
        assertEquals(2000, map.getMapWidth());
        assertEquals("1F", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());

        // a tap on booth A101 marks it and offers its exhibitor
        map.onMapClick(new PointF(400, 350));
        // The marker appears only after layout, so the test waits for exactly one before reading
        // its point.
        AppStart.idleUntil(() -> map.getMarkerList().size() == 1, 5000);
        assertEquals(new PointF(400, 350), map.getMarkerList().get(0).getParams().pointF);
        MaterialDialog info = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.getContentView().getText().toString().contains("Acme Machinery(A101)"));
        // Confirming the booth dialog starts ExhibitorActivity, whose name field is filled
        // asynchronously.
        info.getActionButton(DialogAction.POSITIVE).performClick();
        final ExhibitorActivity exhibitor = AppStart.next(screen, ExhibitorActivity.class);
        AppStart.idleUntil(() -> ((TextView) exhibitor.findViewById(R.id.name)).getText().length() > 0, 10000);
        assertEquals("Acme Machinery", ((TextView) exhibitor.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void mapOpensAtABoothAndSearchFindsOne() throws Exception {
        MainActivity home = homeWithMapData();
        // from_map together with boothNo opens the map straight at booth B202, skipping the list.
        // Its floor 2F must be chosen and a marker placed at (1000, 350).
        Intent atBooth = new Intent(home, MapActivity.class).putExtra("from_map", true).putExtra("boothNo", "B202");
        final MapActivity screen = Robolectric.buildActivity(MapActivity.class, atBooth).setup().get();
        final MapFragment map = mapOf(screen);
        AppStart.idleUntil(() -> map.getMarkerList() != null && map.getMarkerList().size() == 1, 30000);
        assertEquals("2F", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(new PointF(1000, 350), map.getMarkerList().get(0).getParams().pointF);

        ((EditText) screen.findViewById(R.id.search_bar)).setText("crane");
        ListView found = screen.findViewById(R.id.searchListView);
        assertEquals(View.VISIBLE, found.getVisibility());
        AppStart.clickRow(found, "Crane Optics");
        // The wait checks x == 400 because one marker, at B202, already exists before the search
        // pick.
        AppStart.idleUntil(() -> map.getMarkerList().size() == 1 && map.getMarkerList().get(0).getParams().pointF.x == 400, 5000);
        assertEquals(new PointF(400, 350), map.getMarkerList().get(0).getParams().pointF);
    }

    @Test
    public void aTapBesideTheBoothsMarksNothingAndBackSwitchesFloors() throws Exception {
        MainActivity home = homeWithMapData();
        final MapActivity screen = BrowseTest.open(home, R.string.drawer_map, MapActivity.class);
        final ListView floors = screen.findViewById(R.id.mapList);
        AppStart.clickRow(floors, "1F");
        final MapFragment map = mapOf(screen);
        AppStart.idleUntil(() -> map.getFacility() != null && !map.getFacility().isEmpty(), 30000);
        // (700, 350) and (600, 350) lie beside the booths, so neither tap may leave a marker.
        map.onMapClick(new PointF(700, 350));
        map.onMapClick(new PointF(600, 350));
        // A condition that is never true just runs the looper for the full 300 ms.
        AppStart.idleUntil(() -> false, 300);
        assertTrue(map.getMarkerList().isEmpty());
        // a second booth tapped before the first one's marker is laid out takes its place
        map.onMapClick(new PointF(400, 350));
        map.onMapClick(new PointF(1000, 350));
        AppStart.idleUntil(() -> false, 300);
        assertEquals(1, map.getMarkerList().size());
        assertEquals(new PointF(1000, 350), map.getMarkerList().get(0).getParams().pointF);

        // Back while a floor is showing brings the floor list back.
        screen.onBackPressed();
        assertEquals(View.VISIBLE, floors.getVisibility());
        AppStart.clickRow(floors, "2F");
        // All three conditions are needed, because 1F also has two facilities and the wait must
        // not end on them.
        AppStart.idleUntil(() -> "2F".contentEquals(((TextView) screen.findViewById(R.id.toolbar_title)).getText())
                && map.getFacility() != null && map.getFacility().size() == 2
                && map.getFacility().get(0).getFloorID().equals("102"), 30000);
        assertEquals("102", map.getFacility().get(0).getFloorID());
        // Once a floor is drawn, the floor list is hidden.
        assertEquals(View.GONE, floors.getVisibility());
        // 2F's booth B201 lies where 1F's A101 does
        map.onMapClick(new PointF(400, 350));
        AppStart.idleUntil(() -> map.getMarkerList().size() == 1, 5000);
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().contains("Crane Optics(B201)"));
        // back from the map shows the list, back from the list leaves the screen
        screen.onBackPressed();
        assertEquals(View.VISIBLE, floors.getVisibility());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void venueDataOfTheSameVersionIsNotFetchedAgain() throws Exception {
        MainActivity home = homeWithMapData();
        // A one-element array lets the lambda store the response.
        final tw.melmemex.map.Response[] second = new tw.melmemex.map.Response[1];
        PerfectMap.getInstance(home).startPrepareForDataManager(response -> second[0] = response);
        AppStart.idleUntil(() -> second[0] != null, 20000);
        // A second prepare, after the data is already in place, must answer IsOfflineState.
        assertEquals(tw.melmemex.map.Response.IsOfflineState, second[0].responseCode);
    }

    /**
     * Builds an event with one pointer per x, y pair in xy, with ids 0 to n-1 and both times set
     * to now. An odd trailing value is ignored. For pointer down and up, the caller must put the
     * pointer index into the action.
     */
    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = android.os.SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aDragPansAndAPinchZoomsTheFloor() throws Exception {
        MainActivity home = homeWithMapData();
        final MapActivity screen = BrowseTest.open(home, R.string.drawer_map, MapActivity.class);
        AppStart.clickRow((ListView) screen.findViewById(R.id.mapList), "1F");
        final MapFragment map = mapOf(screen);
        AppStart.idleUntil(() -> map.getFacility() != null && !map.getFacility().isEmpty(), 30000);
        // The MapView is the first child of the fragment's root view; the x of its map parent
        // gives the pan offset.
        tw.melmemex.mapview.MapView view = (tw.melmemex.mapview.MapView) ((android.view.ViewGroup) map.getView()).getChildAt(0);

        float x = view.getMapParent().getX();
        float scale = map.getScale();
        // a tap, then a drag begun at once: the next tap is a tap again, not the second of a double tap that zooms
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 300));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300, 300));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 300));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 260, 300));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 300));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 300));
        assertEquals(x - 100, view.getMapParent().getX(), 1f);
        // After this pause, the tap at 200 must leave the scale unchanged a second later, showing
        // it was not taken as the second tap of a double tap.
        AppStart.idleUntil(() -> false, 300);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 300));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200, 300));
        AppStart.idleUntil(() -> false, 1000);
        assertEquals(scale, map.getScale(), 0.01f);

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 300));
        // Pointer 1 joins at 300 while pointer 0 is at 200, 100 px apart. The move spreads them to
        // 150 and 350, 200 px apart, so the scale must double.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 300, 300, 300));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 300, 350, 300));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 300, 350, 300));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 300));
        assertEquals(2 * scale, map.getScale(), 0.01f);
    }
}
