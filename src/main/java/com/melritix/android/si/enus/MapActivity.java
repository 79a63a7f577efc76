/*
 * Runs the indoor map screen. On creation it picks the data and map language from the device
 * locale and tries to turn a booth number passed in the intent into an exhibitor, floor and
 * building; if all three resolve, that floor opens at once, otherwise a list of buildings and
 * floors is shown. Each building's MapManager is prepared through PerfectMap the first time, with
 * a progress dialog, and then cached by building id in the static
 * StaticVarRestore.mapManagerHashMap, so later floors of that building open without a download.
 * When the MapFragment reports a ready map, beacon ranging starts, exhibitor search is wired and
 * taps are hit-tested against exhibitor shapes to place a marker and open an info dialog. Back and
 * up return to the list or finish the activity, depending on how many maps exist.
 */
package com.melritix.android.si.enus;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tw.melmemex.map.Data.Beacon;
import tw.melmemex.map.Data.Building;
import tw.melmemex.map.Data.Exhibitor;
import tw.melmemex.map.Data.Floor;
import tw.melmemex.map.Data.Language;
import tw.melmemex.map.Data.Position;
import tw.melmemex.map.DataManager;
import tw.melmemex.map.LocationManager;
import tw.melmemex.map.MapFragment;
import tw.melmemex.map.MapFragmentListenerAdapter;
import tw.melmemex.map.MapManager;
import tw.melmemex.map.Model.Marker;
import tw.melmemex.map.PerfectMap;
import tw.melmemex.map.Response;

/**
 * Receives ranged positions and heading updates from the LocationManager of whichever building's
 * MapManager was opened last.
 */
public class MapActivity extends ParentActivity implements LocationManager.OnRangingBeaconsUpdateListener, LocationManager.OnHeadingUpdateListener{
    private MapFragment myMap;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;

    private RelativeLayout coordinatorLayout;
    /**
     * Index 0 or 1 into the supported data and map language lists; both start at 0 and only the
     * "zh" locale moves them to 1.
     */
    private int dataLanguageIndex = 0;
    private int mapLanguageIndex = 0;
    /**
     * Replaced each time a floor opens, so onPause stops ranging only on the manager of the
     * current building.
     */
    private LocationManager locationManager;
    private Building selectBuilding;
    private Floor selectFloor;

    ListView mapList;

    View searchClose;
    EditText searchInput;
    ListView searchListView;

    /**
     * Stays null until a map setup first reports Ready; it then holds every exhibitor, not just
     * those on the current floor.
     */
    List<Exhibitor> exhibitorList;
    /**
     * Holds the marker currently drawn; showExhibitorMarker removes all of them before adding one,
     * so there is at most one.
     */
    ArrayList<Marker> markerList;
    /**
     * Kept so that a new tap dismisses the previous dialog before building another, leaving at
     * most one open.
     */
    MaterialDialog infoDialog;

    SearchAdapter mSearchAdapter;

    /**
     * Non-null only when the intent has from_map set to true and a non-empty boothNo.
     */
    private String targetBoothNo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);



        logShowEvents(null,null,"Map Page");

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The built-in toolbar title is emptied so the text shows only in the custom toolbar_title
        // view.
        mToolbar.setTitle("");

        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.drawer_map);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        coordinatorLayout = (RelativeLayout) findViewById(R.id.activity_main);

        myMap = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapList = (ListView) findViewById(R.id.mapList);

        // For example, "zh" sets both indexes to 1; a locale such as "fr" matches no case and
        // keeps the default 0.
        String locale = getLocale(MapActivity.this);
        switch (locale){
            case "en":
                dataLanguageIndex = 0;
                mapLanguageIndex = 0;
                break;
            case "zh":
                dataLanguageIndex = 1;
                mapLanguageIndex = 1;
                break;
        }

        // The same two extras are put on the intent that showExhibitorInfo sends to
        // ExhibitorActivity.
        if(getIntent() != null && getIntent().getBooleanExtra("from_map",false)){
            String boothNo = getIntent().getStringExtra("boothNo");
            if(boothNo != null && boothNo.length() > 0){
                targetBoothNo = boothNo;
            }
        }

        //Set data language
        List<Language> languageList = DataManager.getSupportedDataLanguageList(MapActivity.this);
        // The data language is set before the exhibitor, floor and building lookups that follow.
        DataManager.setDataLanguage(languageList.get(dataLanguageIndex));

        Building targetBuilding = null;
        Floor targetFloor = null;
        Exhibitor targetExhibitor = null;

        if(targetBoothNo != null) {
            // When several exhibitors share the booth number, only the first one is used.
            ArrayList<Exhibitor> mExhibitor = new ArrayList<Exhibitor>(DataManager.getExhibitorByBoothNo(MapActivity.this, targetBoothNo));

            if(mExhibitor != null && mExhibitor.size() > 0){

                targetExhibitor = mExhibitor.get(0);

                String floorId = targetExhibitor.getFloorId();
                Floor mFloor = DataManager.getFloor(MapActivity.this, floorId);

                if(mFloor != null){
                    targetFloor = mFloor;
                }

                String buildingId = targetExhibitor.getBuildingId();
                Building mBuilding = DataManager.getBuilding(MapActivity.this, buildingId);
                if(mBuilding != null){
                    targetBuilding = mBuilding;
                }
            }
        }

        // Falls back to the list when any lookup failed, for example a booth whose floor id has no
        // Floor.
        if(targetBuilding != null &&  targetFloor != null && targetExhibitor != null){
            setupMapByFloor(targetBuilding, targetFloor, targetExhibitor);
        }else{
            showMapList();
        }
    }

    /**
     * Returns true without inflating anything, so the options menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ranging is started again only when a setupMap callback reports Ready.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (locationManager != null) {
            locationManager.stopRangingBeacons();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // backAction may call finish or show the list before the default up handling runs.
        backAction();
        return super.onSupportNavigateUp();
    }

    /**
     * From the floor view of the list, or while a map is shown, back returns to the list when
     * there is more than one map; otherwise it closes the activity. When the list is visible in
     * the building view, back closes the activity.
     */
    private void backAction(){
        // currentView is set only by MapListAdapter's filter methods; until one of them runs it
        // keeps its default of 0, which is VIEW_LIST_BUILDING.
        if(mapList != null && mapList.getVisibility() == View.VISIBLE){
            if(currentView == VIEW_LIST_FLOOR){

                if(checkSingleMap() == false){
                    showMapList();
                }else{
                    finish();
                }
            }else{
                finish();
            }
        }else{
            if(checkSingleMap() == false){
                showMapList();
            }else{
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back leaves the activity only through the finish calls in
        // backAction.
        backAction();
    }

    @Override
    public void onRangingBeaconsUpdateListener(Position position, List<Beacon> filterBeaconList, Response response) {

        // A Ready status moves the user's position point; any other status shows its code in a
        // snackbar.
        if (response.status == Response.Status.Ready) {
            if(myMap != null){
                myMap.reloadPositionPoint(position);
            }
        } else {
            showResponseCode(response);
        }
    }

    /**
     * Heading updates are ignored; map rotation is switched off when a map loads.
     */
    @Override
    public void onHeadingUpdateListener(float heading, int heading_accuracy, Response response) {

    }

    /**
     * Counts the floors across all buildings and returns true only when the total is exactly 1.
     * For example, buildings with 1 and 2 floors give 3 and return false; a null building list
     * gives 0 and also returns false.
     */
    private boolean checkSingleMap(){

        boolean result = true;

        int mapAmount = 0;
        List<Building> buildingList = DataManager.getBuildingList(this);
        if(buildingList != null){
            for(Building building : buildingList) {
                List<Floor> floorListFilterByLang = DataManager.getFloorListByBuilding(this, building.getBuildingId());
                for(Floor floor : floorListFilterByLang) {
                    mapAmount ++;
                }
            }
        }

        if(mapAmount == 1){
            result = true;
        }else{
            result = false;
        }

        return result;

    }

    /**
     * The two values currentView can hold, telling backAction whether the list shows buildings or
     * floors.
     */
    final int VIEW_LIST_BUILDING = 0;
    final int VIEW_LIST_FLOOR = 1;

    /**
     * Created while the activity is constructed, so it posts to the main thread; it delays the
     * centering of the map after a zoom.
     */
    Handler handler = new Handler();

    int currentView;

    //If map list has only one map, return false and switch map immediately
    private boolean showMapList(){

        boolean result;

        // A null building list returns false without showing anything or changing the list's
        // visibility.
        List<Building> buildingList = DataManager.getBuildingList(this);
        if(buildingList != null){

            mToolbarTitle.setText(R.string.map_change);

            // Each building header cell is followed by that building's floor cells, e.g. [A, A/1F,
            // A/2F, B, B/1F].
            ArrayList<MapListCell> list = new ArrayList<>();

            int mapAmount = 0;
            Building autoBuilding = null;
            Floor autoFloor = null;

            for(Building building : buildingList) {

                list.add(new MapListCell(building, null));
                // These end up as the last building and the last floor seen; they are used only
                // when the total floor count is 1.
                autoBuilding = building;

                List<Floor> floorListFilterByLang = DataManager.getFloorListByBuilding(this, building.getBuildingId());

                for(Floor floor : floorListFilterByLang) {
                    list.add(new MapListCell(building, floor));
                    autoFloor = floor;
                    mapAmount ++;
                }
            }

            // With a single map the list is never shown and that floor opens directly.
            if(mapAmount == 1 && autoBuilding != null && autoFloor != null){

                setupMapByFloor(autoBuilding, autoFloor, null);

                result = false;

            }else{

                result = true;

                // The adapter keeps this same list object as its displayList, and its filters
                // clear and refill it in place. Indexing list by the clicked position
                // therefore stays in step with what the ListView shows.

                MapListAdapter adapter = new MapListAdapter(MapActivity.this, list);
                mapList.setAdapter(adapter);
                mapList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Building header rows are disabled by the adapter's isEnabled, and the
                        // isBuilding check below also ignores them.
                        MapListCell mapListCell = list.get(position);
                        final Building building = mapListCell.building;
                        final Floor floor = mapListCell.floor;

                        if(mapListCell.isBuilding == false){
                            // A cached MapManager for the building is reused, so no progress
                            // dialog or download is needed.
                            if(checkMapManagerCache(building, floor)){

                                selectBuilding = building;
                                selectFloor = floor;

                                mToolbarTitle.setText(selectFloor.getFloorName());

                                MapManager mapManager = StaticVarRestore.mapManagerHashMap.get(building.getBuildingId());
                                if (mapManager != null) {
                                    locationManager = mapManager.getLocationManager();
                                    setupMap(selectFloor, mapManager.getSupportedMapLanguageList().get(mapLanguageIndex), null);
                                }
                                mapList.setVisibility(View.GONE);

                            }else {

                                // This dialog can be cancelled; cancelling stops the building's
                                // preparation and shows the list again.
                                tw.melmemex.utils.Utils.mProgressDialog.showWithProgress(MapActivity.this, "Loading...", null, true, new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        PerfectMap.getInstance(MapActivity.this).cancelPrepareForMapManager(building);

                                        showMapList();
                                    }
                                });


                                // The callback arrives later; selectBuilding and selectFloor
                                // change only on Ready, so a failure keeps the previous selection.
                                PerfectMap.getInstance(MapActivity.this).startPrepareForMapManagerWithBuilding(building, new PerfectMap.PrepareForMapManagerCallback() {
                                    @Override
                                    public void callback(MapManager mapManager, Response response) {
                                        tw.melmemex.utils.Utils.mProgressDialog.dismiss();
                                        if (response.status == Response.Status.Ready) {

                                            selectBuilding = building;
                                            selectFloor = floor;

                                            mToolbarTitle.setText(selectFloor.getFloorName());

                                            // checkMapManagerCache also creates this map; the
                                            // guard covers the case where it is still null here.
                                            if (StaticVarRestore.mapManagerHashMap == null) {
                                                StaticVarRestore.mapManagerHashMap = new HashMap<String, MapManager>();
                                            }
                                            // Caching by building id lets other floors of the same
                                            // building skip the download, and the static field
                                            // keeps the entry after this activity ends.
                                            StaticVarRestore.mapManagerHashMap.put(building.getBuildingId(), mapManager);

                                            locationManager = mapManager.getLocationManager();

                                            setupMap(selectFloor, mapManager.getSupportedMapLanguageList().get(mapLanguageIndex), null);



                                        } else {

                                            showMapList();

                                            showResponseCode(response);
                                        }
                                    }

                                    @Override
                                    public void downloadProgress(long downloaded, long total) {
                                        // The long byte counts are cast to int for the dialog;
                                        // values above Integer.MAX_VALUE would wrap around.
                                        tw.melmemex.utils.Utils.mProgressDialog.setProgress((int) downloaded, (int) total);
                                    }
                                });

                                // The list is hidden as soon as loading starts; a failed callback
                                // brings it back through showMapList.
                                mapList.setVisibility(View.GONE);//From block mode to view mode
                            }
                        }

                    }
                });

                // Only reached when there are zero or several floors, so the list is shown for the
                // user to choose.
                mapList.setVisibility(View.VISIBLE);

            }

        }else{
            result = false;
        }

        return result;
    }

    /**
     * Creates the shared cache on first use and reports whether a MapManager is already stored
     * under the building's id.
     */
    private boolean checkMapManagerCache(Building building, Floor floor){
        if(StaticVarRestore.mapManagerHashMap == null){
            StaticVarRestore.mapManagerHashMap = new HashMap<String, MapManager>();
        }
        return StaticVarRestore.mapManagerHashMap.containsKey(building.getBuildingId());
    }

    /**
     * Opens the given floor, reusing or preparing the building's MapManager, and passes
     * targetExhibitor on so setupMap can zoom to it; null means no focus.
     */
    private void setupMapByFloor(final Building building, final Floor floor, final Exhibitor targetExhibitor){

        selectBuilding = building;

        // This floor list serves only as a null check; when it is null the method does nothing.
        List<Floor> floorListFilterByLang = DataManager.getFloorListByBuilding(this, selectBuilding.getBuildingId());

        if(floorListFilterByLang != null){
            if(checkMapManagerCache(building, floor)){

                selectBuilding = building;
                selectFloor = floor;

                mToolbarTitle.setText(selectFloor.getFloorName());

                MapManager mapManager = StaticVarRestore.mapManagerHashMap.get(building.getBuildingId());
                if (mapManager != null) {
                    locationManager = mapManager.getLocationManager();
                    setupMap(selectFloor, mapManager.getSupportedMapLanguageList().get(mapLanguageIndex), targetExhibitor);
                }

            }else{


                // Unlike the list's loader, this dialog cannot be cancelled and its cancel
                // listener is empty, so the user waits for the callback.
                tw.melmemex.utils.Utils.mProgressDialog.showWithProgress(MapActivity.this, "Loading...", null, false, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });


                // selectBuilding was set to building on entry, so this prepares the same building
                // the callback caches.
                PerfectMap.getInstance(MapActivity.this).startPrepareForMapManagerWithBuilding(selectBuilding, new PerfectMap.PrepareForMapManagerCallback() {
                    @Override
                    public void callback(MapManager mapManager, Response response) {

                        tw.melmemex.utils.Utils.mProgressDialog.dismiss();

                        if (response.status == Response.Status.Ready) {

                            selectFloor = floor;

                            mToolbarTitle.setText(selectFloor.getFloorName());

                            if (StaticVarRestore.mapManagerHashMap == null) {
                                StaticVarRestore.mapManagerHashMap = new HashMap<String, MapManager>();
                            }
                            StaticVarRestore.mapManagerHashMap.put(building.getBuildingId(), mapManager);

                            locationManager = mapManager.getLocationManager();

                            setupMap(selectFloor, mapManager.getSupportedMapLanguageList().get(mapLanguageIndex), targetExhibitor);

                        } else {


                            // On failure the user is sent back to the list, and the response code
                            // is shown over it.
                            showMapList();

                            showResponseCode(response);
                        }
                    }

                    @Override
                    public void downloadProgress(long downloaded, long total) {
                        tw.melmemex.utils.Utils.mProgressDialog.setProgress((int) downloaded, (int) total);
                    }
                });
            }
        }
    }

    /**
     * Passes the floor and map language to the MapFragment; everything after that happens in the
     * callbacks, once the map is ready.
     */
    private void setupMap(final Floor floor, Language language, final Exhibitor targetExhibitor){
        if(myMap != null){

            myMap.setupMap(MapActivity.this, floor, language, new MapFragmentListenerAdapter() {

                @Override
                public void setupMapCallBack(Response response) {
                    super.setupMapCallBack(response);
                    if (response.status == Response.Status.Ready) {


                        // Every caller assigns locationManager before calling setupMap, so ranging
                        // starts on the current building's manager.
                        myMap.setRotateEnable(false);
                        locationManager.startRangingBeacons(MapActivity.this);

                        // The full list is loaded rather than the floor's list; getExhibitor skips
                        // exhibitors on other floors.
                        exhibitorList = DataManager.getExhibitorList(MapActivity.this);

                        // Search is rebuilt on each successful load, with a new adapter over the
                        // newly loaded exhibitor list.
                        initialExhibitorSearch();
                        myMap.setFacility(DataManager.getFacilityListByFloor(MapActivity.this, floor.getFloorId()));

                        if(targetExhibitor != null){

                            showExhibitorMarker(targetExhibitor);

                            List<PointF> pointList = targetExhibitor.getPointList(MapActivity.this);

                            // The map is zoomed in fully at once, while centering on the booth's
                            // centroid is posted 500 ms later.
                            myMap.setScale(myMap.getMaxScale());

                            PointF markerPoint = Exhibitor.getCentroid(pointList);




                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    myMap.moveToCenter(markerPoint, 500);
                                }
                            },500);
                        }

                    } else {
                        showResponseCode(response);

                    }
                }

                @Override
                public void onMapClick(PointF mapCoordinate) {
                    super.onMapClick(mapCoordinate);


                    // Finds the exhibitor on this floor whose shape contains the tapped point; a
                    // tap outside every shape does nothing.
                    Exhibitor exhibitor = getExhibitor(MapActivity.this, floor.getFloorId(), mapCoordinate);

                    if(exhibitor != null){

                        showExhibitorMarker(exhibitor);
                        showExhibitorInfo(exhibitor);
                    }
                }

                @Override
                public void onMapLongPress(PointF mapCoordinate) {
                    super.onMapLongPress(mapCoordinate);
                }

            });


        }
    }

    private void initialExhibitorSearch(){

        searchClose = findViewById(R.id.search_close_btn);
        searchListView = (ListView) findViewById(R.id.searchListView);
        searchInput = (EditText) findViewById(R.id.search_bar);

        // The adapter gets its own copy, so its filter clears and refills that copy and leaves
        // exhibitorList untouched.
        mSearchAdapter = new SearchAdapter(MapActivity.this,new ArrayList<Exhibitor>(exhibitorList));
        searchListView.setAdapter(mSearchAdapter);
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                hideSoftKeyboard();

                // The item comes from the filtered list shown at the clicked position.
                Exhibitor exhibitor = mSearchAdapter.getItem(position);
                searchInput.setText(exhibitor.getExhibitorName());
                // setText fires afterTextChanged, which makes the list visible for non-empty text,
                // so the list has to be hidden after the text is set.
                searchListView.setVisibility(View.GONE);

                if (exhibitor != null) {


                    showExhibitorMarker(exhibitor);

                    List<PointF> pointList = exhibitor.getPointList(MapActivity.this);

                    PointF markerPoint = Exhibitor.getCentroid(pointList);

                    // As in setupMap, the zoom applies at once and centering on the booth's
                    // centroid follows after 500 ms.
                    myMap.setScale(myMap.getMaxScale());


                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            myMap.moveToCenter(markerPoint, 500);
                        }
                    },500);

                }
            }
        });


        searchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher, which hides the result list and resets the
                // filter to all exhibitors.
                searchInput.setText("");
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text shows the results and empty text hides them; the filter runs
                // either way, so the adapter always matches the text.
                if (s != null) {
                    String searchInputStr = s.toString();

                    if(searchInputStr != null && searchInputStr.length() > 0){
                        searchListView.setVisibility(View.VISIBLE);
                    }else{
                        searchListView.setVisibility(View.GONE);
                    }
                    if (mSearchAdapter != null) {
                        mSearchAdapter.filter(searchInputStr);
                    }
                } else {
                    searchListView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns the first exhibitor on the floor whose shape contains the point, or null. A
     * two-point list is read as a rectangle from the smaller corner to the larger one with strict
     * bounds: for (10,10) and (50,30), the point (20,20) matches but (10,20) on the edge does not.
     * Lists of any other non-zero size go to the polygon test.
     */
    private Exhibitor getExhibitor(Context context, String floorID, PointF mapCoordinates){

        Exhibitor foundExhibitor = null;

        // Once a map has loaded, the full exhibitor list set in setupMap is searched, skipping
        // the other floors' exhibitors. The per-floor query is used only before that.
        List<Exhibitor> exhibitorList = this.exhibitorList;
        if(exhibitorList == null){
            exhibitorList = DataManager.getExhibitorListByFloor(context, floorID);
        }

        if(exhibitorList != null){
            for (int i = 0; i < exhibitorList.size(); i++) {

                Exhibitor exhibitor = exhibitorList.get(i);
                // The floor is checked for each exhibitor because the full list usually holds
                // every floor's exhibitors.
                if (!floorID.equals(exhibitor.getFloorId())) continue;

                List<PointF> pointList = exhibitor.getPointList(context);

                if(pointList != null && pointList.size() > 0){
                    if(pointList.size() == 2) {
                        PointF point1 = pointList.get(0);
                        PointF point2 = pointList.get(1);

                        if (mapCoordinates.x > point1.x && mapCoordinates.x < point2.x) {
                            if (mapCoordinates.y > point1.y && mapCoordinates.y < point2.y) {
                                foundExhibitor = exhibitor;
                                break;
                            }
                        }
                    }else{
                        if (positionMatch(mapCoordinates, pointList)) {
                            foundExhibitor = exhibitor;
                            break;
                        }
                    }
                }
            }
        }

        return foundExhibitor;
    }


    // Bounding-box test followed by a ray-casting point-in-polygon test
    private boolean positionMatch(PointF pointF, List<PointF> pointList){
        // The first point is read without a size check; getExhibitor passes only non-empty lists.
        boolean match = false;
        if (pointF != null && pointList != null) {


            boolean inside = false;

            float minX = pointList.get(0).x;
            float maxX = pointList.get(0).x;
            float minY = pointList.get(0).y;
            float maxY = pointList.get(0).y;
            for(int i = 1; i < pointList.size(); i++){
                PointF point = pointList.get(i);
                minX = Math.min(point.x, minX);
                maxX = Math.max(point.x, maxX);
                minY = Math.min(point.y, minY);
                maxY = Math.max(point.y, maxY);
            }

            // A point outside the bounding box leaves match false and skips the polygon test.
            if(pointF.x < minX || pointF.x > maxX || pointF.y < minY || pointF.y > maxY) {

            }else{

                // j is the previous vertex and wraps to the last one when i is 0, so each edge,
                // including the closing one, is tested once.
                for(int i = 0; i < pointList.size(); i++){
                    int j;
                    if(i == 0){
                        j = pointList.size() - 1;
                    }else{
                        j = i - 1;
                    }

                    // An edge counts when it straddles the horizontal line through the point and
                    // crosses it to the right of the point; each such edge flips inside. The
                    // straddle test guarantees the two y values differ, so the division is never
                    // by zero. For the square (0,0),(10,0),(10,10),(0,10) and the point (5,5),
                    // only the edge at x=10 counts, giving one flip and a match.
                    if (((pointList.get(i).y > pointF.y) != (pointList.get(j).y > pointF.y)) && (pointF.x < (pointList.get(j).x - pointList.get(i).x) * (pointF.y - pointList.get(i).y) / (pointList.get(j).y - pointList.get(i).y) + pointList.get(i).x)) {
                        if(!inside) {
                            inside = true;
                        } else {
                            inside = false;
                        }
                    }
                }

                match = inside;
            }
        }

        return match;
    }

    /**
     * Removes every existing marker, then adds a single marker at the exhibitor's centroid.
     */
    private void showExhibitorMarker(Exhibitor exhibitor){

        if(markerList != null){
            for(Marker marker : markerList){
                myMap.removeMarker(marker);
            }
        }

        markerList = new ArrayList<>();

        // Sizes are given in dp and converted to pixels, so the marker's on-screen size stays the
        // same across screen densities.
        int width = (int) BitmapUtils.convertDpToPixel(MapActivity.this, 20);
        int height = (int) BitmapUtils.convertDpToPixel(MapActivity.this, 30);

        List<PointF> pointList = exhibitor.getPointList(MapActivity.this);

        ImageView marker = new ImageView(MapActivity.this);
        marker.setAlpha(0.8f);

        marker.setImageBitmap(GetRecyclableBitmap.img_catch(this,R.drawable.image_spot_off));
        marker.setScaleType(ImageView.ScaleType.FIT_XY);

        PointF markerPoint = Exhibitor.getCentroid(pointList);

        // The marker is sized 20 by 30 dp and given the offsets -0.5 and -1.0 relative to the
        // centroid point.
        Marker myMarker = new Marker(marker, new Marker.MarkerParams(markerPoint, width, height, -0.5f, -1.0f));
        myMap.addMarker(myMarker);
        markerList.add(myMarker);

    }

    /**
     * Shows the exhibitor's name with its booth number in brackets; the positive button opens
     * ExhibitorActivity with from_map and boothNo, the extras this activity reads in onCreate.
     */
    private void showExhibitorInfo(final Exhibitor exhibitor){
        if(infoDialog != null){
            infoDialog.dismiss();
        }

        infoDialog = new MaterialDialog.Builder(this)
                .cancelable(true)
                .title(R.string.exhibitor_info)
                .content(exhibitor.getExhibitorName() + "(" + exhibitor.getBoothNo() + ")")
                .positiveText(R.string.exhibitor_detail)
                .positiveColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent content = new Intent(MapActivity.this, ExhibitorActivity.class);
                        content.putExtra("from_map", true);
                        content.putExtra("boothNo", exhibitor.getBoothNo());
                        startActivity(content);
                    }
                })
                .negativeText(R.string.close)
                .negativeColor(ContextCompat.getColor(this, R.color.gray12))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.cancel();
                    }
                }).build();

        infoDialog.show();
    }

    private void showResponseCode(Response response){
        // Snackbars for any non-Ready response are attached to the activity's root layout.
        Snackbar.make(coordinatorLayout, "Response code: "+response.responseCode, Snackbar.LENGTH_LONG).show();
    }

    /**
     * displayList is the same list object passed to the constructor, while originalList is a
     * snapshot taken at construction that the filter rebuilds it from.
     */
    class SearchAdapter extends BaseAdapter {

        Context mContext;
        LayoutInflater inflater;
        private List<Exhibitor> displayList;
        private ArrayList<Exhibitor> originalList;

        SearchAdapter(Context mContext, List<Exhibitor> itemList) {
            this.mContext = mContext;
            inflater = LayoutInflater.from(this.mContext);
            displayList = itemList;
            originalList = new ArrayList<Exhibitor>();
            originalList.addAll(itemList);
        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public Exhibitor getItem(int location) {
            return displayList.get(location);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.view_search_filter_list, null);
                mHolder.itemTitle = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.itemTitle.setText(displayList.get(position).getExhibitorName());
            convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.home_bg));
            return convertView;
        }

        /**
         * Matches case-insensitively, using the default locale on both sides, against the
         * exhibitor name first and then the booth number. For example, "a1" matches name "Alpha1"
         * or booth "A12". Null or empty text restores every exhibitor.
         */
        public void filter(String charText) {
            if(charText == null){
                displayList.clear();
                displayList.addAll(originalList);
                notifyDataSetChanged();
            }else {
                charText = charText.toLowerCase(Locale.getDefault());
                displayList.clear();
                if (charText.length() == 0) {
                    displayList.addAll(originalList);
                } else {
                    for (Exhibitor item : originalList) {
                        boolean match = false;
                        if(item.getExhibitorName() != null){
                            if (item.getExhibitorName().toLowerCase(Locale.getDefault()).contains(charText)) {
                                match = true;
                            }
                        }

                        if(!match){
                            if(item.getBoothNo() != null){
                                if (item.getBoothNo().toLowerCase(Locale.getDefault()).contains(charText)) {
                                    match = true;
                                }
                            }
                        }
                        if (match) {
                            displayList.add(item);
                        }
                    }
                }
                notifyDataSetChanged();
            }
        }

        public class ViewHolder {
            TextView itemTitle;
        }

    }

    /**
     * A null floor marks the cell as a building header; getName then returns the building's name,
     * otherwise the floor's name.
     */
    class MapListCell{
        boolean isBuilding = false;
        Building building;
        Floor floor;
        public MapListCell(Building building, Floor floor){
            this.building = building;
            this.floor = floor;
            if(floor == null){
                this.isBuilding = true;
            }
        }

        public String getName(){
            String name;
            if(isBuilding){
                name = building.getBuildingName();
            }else{
                name = floor.getFloorName();
            }

            return name;
        }
    }

    /**
     * displayList is the very list passed to the constructor, so filtering changes it in place;
     * originalList is a snapshot of all cells.
     */
    class MapListAdapter extends BaseAdapter{

        private Context mContext;
        private LayoutInflater inflator;
        List<MapListCell> displayList;
        ArrayList<MapListCell> originalList;

        MapListAdapter(Context context, List<MapListCell> itemList) {
            mContext = context;
            inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            displayList = itemList;
            originalList = new ArrayList<MapListCell>();
            originalList.addAll(itemList);
        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public MapListCell getItem(int position) {
            return displayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Building header rows are disabled, so the ListView does not deliver clicks on them.
         */
        @Override
        public boolean isEnabled(int position){
            if(displayList.get(position).isBuilding){
                return false;
            }else{
                return true;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){

            MainListHolder mHolder;

            if(convertView == null){
                mHolder = new MainListHolder();
                convertView = inflator.inflate(R.layout.view_map_list, null);
                mHolder.name = (TextView) convertView.findViewById(R.id.name);
                mHolder.titleName = (TextView) convertView.findViewById(R.id.titleName);
                mHolder.frame = (View) convertView.findViewById(R.id.frame);
                mHolder.titleFrame = (View) convertView.findViewById(R.id.titleFrame);
                convertView.setTag(mHolder);
            }
            else{
                mHolder = (MainListHolder) convertView.getTag();
            }

            // Both frames are hidden first because a recycled view may still show the other row
            // type.
            mHolder.frame.setVisibility(View.GONE);
            mHolder.titleFrame.setVisibility(View.GONE);

            if(displayList.get(position).isBuilding){
                mHolder.titleName.setText(displayList.get(position).getName());
                mHolder.titleFrame.setVisibility(View.VISIBLE);
            }else{
                mHolder.name.setText(displayList.get(position).getName());
                mHolder.frame.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        class MainListHolder{
            private TextView name;
            private TextView titleName;
            private View frame;
            private View titleFrame;
        }

        /**
         * Keeps only building header cells and records VIEW_LIST_BUILDING for backAction.
         */
        public void filterBuildingList(){
            displayList.clear();

            for(MapListCell item : originalList){
                if(item.isBuilding){
                    displayList.add(item);
                }
            }
            notifyDataSetChanged();
            currentView = VIEW_LIST_BUILDING;
        }

        /**
         * Keeps the floor cells whose building id equals buildingId and records VIEW_LIST_FLOOR
         * for backAction.
         */
        public void filterFloorList(String buildingId) {
            displayList.clear();

            for(MapListCell item : originalList){
                if(item.isBuilding == false){
                    if(item.building.getBuildingId().equals(buildingId)){
                        displayList.add(item);
                    }
                }
            }
            notifyDataSetChanged();
            currentView = VIEW_LIST_FLOOR;
        }
    }
}
