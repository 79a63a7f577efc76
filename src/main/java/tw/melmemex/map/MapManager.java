/*
 * Holds the helpers for one building's map: a location manager, a route manager, the chosen
 * display language and a lazily loaded list of moving facilities such as escalators, elevators and
 * entrances. Languages and moving facilities are read by SQL through MapDatabase from the
 * building's own data, keyed by the building ID. The constructor creates both managers and picks a
 * default language. release tears down the route manager and reloads the location manager's beacon
 * list. Query failures are caught and come back as null results rather than exceptions.
 */
package tw.melmemex.map;

import android.content.Context;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tw.melmemex.map.Data.Building;
import tw.melmemex.map.Data.Language;
import tw.melmemex.map.Data.MovingFacility;
import tw.melmemex.utils.MapDatabase;

public class MapManager {

    private Context context;
    private Building building;
    private LocationManager locationManager;
    private RouteManager routeManager;
    private List<MovingFacility> movingFacilityList;
    private Language mapLanguage = null;

    /**
     * Each manager is built in its own try block, so a failure leaves only that field null while
     * the other is still created. Callers of the getters must therefore allow for null.
     */
    MapManager(Context context, Building building, String UUID) {

        this.context = context;
        this.building = building;


        try {
            this.locationManager = new LocationManager(context, building, UUID);
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        try {
            this.routeManager = new RouteManager(context, building);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The default is the first language in intIndex order. It stays null when the query fails
        // or returns no rows.
        if (mapLanguage == null) {
            List<Language> languageList = getSupportedMapLanguageList();
            if (languageList != null && languageList.size() > 0) {
                mapLanguage = languageList.get(0);
            }
        }
    }


    /**
     * Each step is skipped if the matching manager failed to construct.
     */
    void release() {

        if (routeManager != null) {
            routeManager.release();
        }

        if (locationManager != null) {
            locationManager.reloadBeaconList();
        }
    }


    public Building getBuilding() {
        return building;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public RouteManager getRouteManager() {
        return routeManager;
    }




    // Language
    public void setMapLanguage(Language language) {

        // A null argument is ignored, so this setter cannot clear the current language.
        if (language != null) {
            this.mapLanguage = language;
        }
    }

    public Language getMapLanguage() {
        return mapLanguage;
    }

    /**
     * Builds a new list on each call, in ascending intIndex order. It returns an empty list when
     * there are no rows and null if the query or a row read throws.
     */
    public List<Language> getSupportedMapLanguageList() {

        List<Language> languageList = new ArrayList<>();

        try {
            String sql = "SELECT vchLangCode, vchLangName FROM tbl_language ORDER BY intIndex ASC";
            List<Map<String, String>> languageData = MapDatabase.queryBuilding(context, building.getBuildingId(), sql);

            for (Map<String, String> map : languageData) {

                String vchLangCode = map.get("vchLangCode");
                String vchLangName = map.get("vchLangName");

                Language language = new Language(vchLangCode, vchLangName);
                languageList.add(language);
            }

            languageData.clear();
        }
        catch (Exception e) {
            e.printStackTrace();
            languageList = null;
        }

        return languageList;
    }


    /** Get moving facility list */
    public List<MovingFacility> getMovingFacilityList() {

        // The list is loaded once and cached. A failure resets the cache to null, so the next call
        // runs the query again.
        if (movingFacilityList == null) {
            try {
                movingFacilityList = new ArrayList<>();

                String sql = "SELECT a.intTrafficType, b.TopX, b.TopY, b.BottomX, b.BottomY, b.HallID " +
                        "FROM tbl_road_traffic a " +
                        "LEFT JOIN tbl_road b ON a._id=b._id";

                List<Map<String, String>> data = MapDatabase.queryBuilding(context, building.getBuildingId(), sql);

                for (Map<String, String> map : data) {

                    String floorID = map.get("HallID");
                    // A missing or non-numeric column makes a parse throw, which throws away the
                    // whole list rather than skipping one row.
                    int intTrafficType = Integer.parseInt(map.get("intTrafficType"));
                    float TopX = Float.parseFloat(map.get("TopX"));
                    float TopY = Float.parseFloat(map.get("TopY"));
                    float BottomX = Float.parseFloat(map.get("BottomX"));
                    float BottomY = Float.parseFloat(map.get("BottomY"));


                    MovingFacility.Type type = null;

                    // Only traffic codes 1 to 4, 8, 11 and 12 map to a type. Any other code leaves
                    // type null, and the check below skips that row.
                    switch (intTrafficType) {
                        case 1: type = MovingFacility.Type.Escalator_Up_In;
                            break;

                        case 2: type = MovingFacility.Type.Escalator_Up_Out;
                            break;

                        case 3: type = MovingFacility.Type.Escalator_Down_In;
                            break;

                        case 4: type = MovingFacility.Type.Escalator_Down_Out;
                            break;

                        case 8: type = MovingFacility.Type.Elevator;
                            break;

                        case 11: type = MovingFacility.Type.Entrance_In;
                            break;

                        case 12: type = MovingFacility.Type.Entrance_Out;
                            break;
                    }


                    if (type != null) {
                        // The position is the centre of the road rectangle: for example, top (10,
                        // 40) and bottom (30, 60) give (20, 50).
                        MovingFacility movingFacility = new MovingFacility(building.getBuildingId(), floorID, new PointF((TopX + BottomX) / 2, (TopY + BottomY) / 2), type);
                        movingFacilityList.add(movingFacility);
                    }

                }
            }
            catch (Exception e) {
                e.printStackTrace();
                movingFacilityList = null;
            }
        }

        // Returns a new list holding the cached facilities, so callers can add or remove items
        // without changing the cache.
        return movingFacilityList == null ? null : new ArrayList<MovingFacility>(movingFacilityList);
    }


    /** Get moving facility list according to the specific floor ID */
    public List<MovingFacility> getMovingFacilityListByFloor(String FloorID) {

        // Goes through getMovingFacilityList, so the first call here also triggers the database
        // load.
        List<MovingFacility> movingFacilities = getMovingFacilityList();
        List<MovingFacility> output = null;

        // Returns null when loading failed, but an empty list when no facility's floor ID equals
        // FloorID.
        if (movingFacilities != null) {

            output = new ArrayList<>();

            for (MovingFacility movingFacility : movingFacilities) {

                if (movingFacility.getFloorID().equals(FloorID)) {
                    output.add(movingFacility);
                }
            }
        }

        return output;
    }
}
