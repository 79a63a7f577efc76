/*
 * Reads map data (languages, buildings, floors, exhibitor categories, exhibitors, facilities and
 * beacons) from the default map database through MapDatabase SQL queries, and turns each result
 * row into a model object. Most queries filter by the shared static current language, which
 * loadDefaultLanguage lazily sets to the first supported language unless setDataLanguage chose one
 * first. Public lookups delegate to private query helpers that swap a FILTER_PARAMETER placeholder
 * for one filter clause, with string arguments quoted through sqlLiteral. Failures are caught and
 * usually turn into a null result rather than an empty list. getExhibitorByPoint adds hit-testing
 * of map coordinates against exhibitor outlines.
 */
package tw.melmemex.map;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.melmemex.map.Data.Beacon;
import tw.melmemex.map.Data.Building;
import tw.melmemex.map.Data.Exhibitor;
import tw.melmemex.map.Data.ExhibitorCategory;
import tw.melmemex.map.Data.Facility;
import tw.melmemex.map.Data.Floor;
import tw.melmemex.map.Data.Language;
import tw.melmemex.utils.MapDatabase;
import tw.melmemex.utils.Utils;

/**
 * All members are static, so the chosen language and the exhibitor cache are shared by every
 * caller in the process.
 */
public class DataManager {
	
	/**
	 * Language whose code is put into every language-filtered query; while it is null, those
	 * queries throw inside their try blocks and return null.
	 */
	private static Language currentLanguage = null;
	
	/**
	 * Maps a floor ID to its exhibitor list; getExhibitorByPoint reads it before falling back to a
	 * database query, and clearCache empties it.
	 */
	private static Map<String, List<Exhibitor>> exhibitorCache = new HashMap<>();
	
	/**
	 * Only acts while no language is set, so a language given to setDataLanguage is never
	 * overwritten; it takes the lowest-intIndex language, and leaves the field null when the list
	 * is null or empty.
	 */
	private static void loadDefaultLanguage(Context context) {
		
		if(currentLanguage == null) {
			List<Language> languageList = getSupportedDataLanguageList(context);
			
			if(languageList != null && languageList.size() > 0) {
				currentLanguage = languageList.get(0);
			}
		}
	}
	
	/**
	 * Hands back whatever MapDatabase opens; a caller that keeps the database must close it, as
	 * getExhibitorBySearch does in its finally block.
	 */
	public static SQLiteDatabase getDatabase(Context context) {
		return MapDatabase.openDefaultDatabase(context);
	}
	
	/**
	 * A null argument is ignored, so the current language cannot be cleared here; the change
	 * applies from the next query and does not empty exhibitorCache.
	 */
	public static void setDataLanguage(Language lang) {
		
		if(lang != null) {
			currentLanguage = lang;
		}
	}
	
	public static Language getDataLanguage() {
		return currentLanguage;
	}
	
	/**
	 * The intIndex order makes the first entry the default used by loadDefaultLanguage; the result
	 * is empty when the table has no rows and null when the query fails.
	 */
	public static List<Language> getSupportedDataLanguageList(Context context) {
		
		List<Language> languageList = new ArrayList<Language>();
		
		try {
			String sql = "SELECT vchLangCode, vchLangName FROM tbl_language ORDER BY intIndex ASC";
			
			List<Map<String, String>> languageData = MapDatabase.queryDefault(context, sql);
			
			Map<String,String> map;
			for(int index=0; index<languageData.size(); index++) {
				map = languageData.get(index);
				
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
	
	/**
	 * Only the first row is used; a missing row in the current language gives null, as does an
	 * unparseable dblVersion or intTrafficFlow, which lands in the catch block.
	 */
	public static Building getBuilding(Context context, String buildingID) {
		
		Building building = null;
		
		try {
			loadDefaultLanguage(context);
			
			String sql = "SELECT a.intBuildingID, a.dblVersion, a.intTrafficFlow, b.vchName " +
					"FROM tbl_building a " +
					"JOIN tbl_building_lang b ON a.intBuildingID=b.intBuildingID " +
					"WHERE a.intBuildingID="+sqlLiteral(buildingID)+" AND b.vchLangCode='"+currentLanguage.getLanguageCode()+"'";
	
			List<Map<String, String>> buildingData = MapDatabase.queryDefault(context, sql);
			
			if(buildingData.size()>0) {
				String intBuildingID = buildingData.get(0).get("intBuildingID");
				float dblVersion = Float.parseFloat(buildingData.get(0).get("dblVersion"));
				int intTrafficFlow = Integer.parseInt(buildingData.get(0).get("intTrafficFlow"));
				String vchName = buildingData.get(0).get("vchName");
				
				building = new Building(intBuildingID, dblVersion, intTrafficFlow, vchName);
			}
			buildingData.clear();
		}
		catch (Exception e) {
			e.printStackTrace();
			building = null;
		}
	
		return building;
	}
	
	public static List<Building> getBuildingList(Context context) {
		return queryBuildings(context, null, null);
	}
	
	public static List<Building> getBuildingListByExhibitor(Context context, String exhibitorID) {
		return queryBuildings(context, exhibitorID, null);
	}
	
	public static List<Building> getBuildingListByFacility(Context context, String facilityID) {
		return queryBuildings(context, null, facilityID);
	}
	
	/**
	 * One Building is made per joined row, ordered by intAscending; any query or parse failure
	 * makes the whole result null rather than a partial list.
	 */
	private static List<Building> queryBuildings(Context context, String exhibitorID, String facilityID) {
		
		List<Building> buildingList = new ArrayList<Building>();
		
		try {
			loadDefaultLanguage(context);
			
			String sql;
			// An exhibitor ID takes precedence; the facility ID is only used when no exhibitor ID
			// is given, and with neither all buildings in the current language are returned.
			if(!Utils.isEmptyString(exhibitorID)) {
				// Walks exhibitor → floor (its intHallID) → building, so the result is the
				// building holding that exhibitor's hall.
				sql = "SELECT a.intBuildingID, a.dblVersion, a.intTrafficFlow, b.vchName " +
					  "FROM tbl_building a " +
					  "JOIN tbl_building_lang b ON a.intBuildingID=b.intBuildingID "+
					  "JOIN tbl_floor c ON a.intBuildingID=c.intBuildingID " +
					  "JOIN tbl_exhibitors d ON c.intFloorID=d.intHallID " +
					  "WHERE b.vchLangCode='"+currentLanguage.getLanguageCode()+"' " +
					  "AND d.vchExhibitorID="+sqlLiteral(exhibitorID)+" " +
					  "ORDER BY a.intAscending ASC";
			}
			else if(!Utils.isEmptyString(facilityID)) {
				// Same walk as the exhibitor case but through tbl_facility_position, so each floor
				// holding a position of the facility leads to its building.
				sql = "SELECT a.intBuildingID, a.dblVersion, a.intTrafficFlow, b.vchName " +
					  "FROM tbl_building a " +
					  "JOIN tbl_building_lang b ON a.intBuildingID=b.intBuildingID "+
					  "JOIN tbl_floor c ON a.intBuildingID=c.intBuildingID " +
					  "JOIN tbl_facility_position d ON c.intFloorID=d.intHallID " +
					  "WHERE b.vchLangCode='"+currentLanguage.getLanguageCode()+"' " +
					  "AND d.intFacilityID="+sqlLiteral(facilityID)+" " +
					  "ORDER BY a.intAscending ASC";
			}
			else {
				sql = "SELECT a.intBuildingID, a.dblVersion, a.intTrafficFlow, b.vchName " +
					  "FROM tbl_building a " +
					  "JOIN tbl_building_lang b ON a.intBuildingID=b.intBuildingID " +
					  "WHERE b.vchLangCode='"+currentLanguage.getLanguageCode()+"' " +
					  "ORDER BY a.intAscending ASC";
			}
			
			List<Map<String, String>> buildingData = MapDatabase.queryDefault(context, sql);
			Map<String,String> map;
			for(int index=0; index<buildingData.size(); index++) {
				map = buildingData.get(index);
				
				String intBuildingID = map.get("intBuildingID");
				float dblVersion = Float.parseFloat(map.get("dblVersion"));
				int intTrafficFlow = Integer.parseInt(map.get("intTrafficFlow"));
				String vchName = map.get("vchName");
				
				Building building = new Building(intBuildingID, dblVersion, intTrafficFlow, vchName);
				buildingList.add(building);
			}
			buildingData.clear();
		}
		catch (Exception e) {
			e.printStackTrace();
			buildingList = null;
		}
		
		return buildingList;
	}
	
	/**
	 * The ID filter picks a single floor, so only the first row is read and the ORDER BY only
	 * matters when several language rows match.
	 */
	public static Floor getFloor(Context context, String floorID) {
		
		Floor floor = null;
		
		try {
			loadDefaultLanguage(context);
			
			String sql = "SELECT a.intFloorID, a.intMap1000Width, a.intMap1000Height, a.dblNorth, a.intBuildingID, b.vchName " +
						 "FROM tbl_floor a " +
						 "JOIN tbl_floor_lang b ON a.intFloorID=b.intFloorID " +
						 "WHERE a.intFloorID="+ sqlLiteral(floorID) +" AND b.vchLangCode='"+currentLanguage.getLanguageCode()+"' " +
						 "ORDER BY intAscending ASC";
			
			List<Map<String, String>> floorData = MapDatabase.queryDefault(context, sql);
			
			if(floorData.size()>0) {
				String intFloorID = floorData.get(0).get("intFloorID");
				int intMap1000Width = Integer.parseInt(floorData.get(0).get("intMap1000Width"));
				int intMap1000Height = Integer.parseInt(floorData.get(0).get("intMap1000Height"));
				float dblNorth = Float.parseFloat(floorData.get(0).get("dblNorth"));
				String intBuildingID = floorData.get(0).get("intBuildingID");
				String vchName = floorData.get(0).get("vchName");
				
				floor = new Floor(intFloorID, vchName, intMap1000Width, intMap1000Height, dblNorth, intBuildingID);
			}
			floorData.clear();
		}
		catch (Exception e) {
			e.printStackTrace();
			floor = null;
		}
	
		return floor;
	}
	
	public static List<Floor> getFloorList(Context context) {
		return getFloorListByBuilding(context, null);
	}
	
	/**
	 * With an empty buildingID all floors are returned, grouped by building and then in
	 * intAscending order; compareFloor depends on that order within one building.
	 */
	public static List<Floor> getFloorListByBuilding(Context context, String buildingID) {
		
		List<Floor> floorList = new ArrayList<Floor>();
		
		try {
			loadDefaultLanguage(context);
			
			String sql;
			if(Utils.isEmptyString(buildingID)) {
				sql = "SELECT a.intFloorID, a.intMap1000Width, a.intMap1000Height, a.dblNorth, a.intBuildingID, b.vchName " +
					  "FROM tbl_floor a " +
					  "JOIN tbl_Floor_lang b ON a.intFloorID=b.intFloorID " +
					  "WHERE b.vchLangCode='" + currentLanguage.getLanguageCode() + "' " +
					  "ORDER BY a.intBuildingID, a.intAscending ASC";
			}
			else {
				sql = "SELECT a.intFloorID, a.intMap1000Width, a.intMap1000Height, a.dblNorth, a.intBuildingID, b.vchName " +
					  "FROM tbl_floor a " +
					  "JOIN tbl_Floor_lang b ON a.intFloorID=b.intFloorID " +
					  "WHERE a.intBuildingID="+ sqlLiteral(buildingID) +" AND b.vchLangCode='"+currentLanguage.getLanguageCode()+"' " +
					  "ORDER BY a.intBuildingID, a.intAscending ASC";
			}
			
			List<Map<String, String>> floorData = MapDatabase.queryDefault(context, sql);
			Map<String,String> map;
			for(int index=0; index<floorData.size(); index++) {
				map = floorData.get(index);
					
				String intFloorID = map.get("intFloorID");
				int intMap1000Width = Integer.parseInt(map.get("intMap1000Width"));
				int intMap1000Height = Integer.parseInt(map.get("intMap1000Height"));
				float dblNorth = Float.parseFloat(map.get("dblNorth"));
				String intBuildingID = map.get("intBuildingID");
				String vchName = map.get("vchName");
					
				Floor floor = new Floor(intFloorID, vchName, intMap1000Width, intMap1000Height, dblNorth, intBuildingID);
				floorList.add(floor);
			}
			floorData.clear();
		}
		catch (Exception e) {
			e.printStackTrace();
			floorList = null;
		}
			
		return floorList;
	}
	
	public static List<ExhibitorCategory> getExhibitorCategoryList(Context context) {
		return queryExhibitorCategories(context, null, null);
	}
	
	public static List<ExhibitorCategory> getExhibitorCategoryListByFloor(Context context, String floorID) {
		return queryExhibitorCategories(context, null, floorID);
	}
	
	public static List<ExhibitorCategory> getExhibitorCategoryListByBuilding(Context context, String buildingID) {
		return queryExhibitorCategories(context, buildingID, null);
	}
	
	/**
	 * A floor ID takes precedence over a building ID; with neither, the whole placeholder and its
	 * trailing AND are removed so the WHERE clause starts with the language test.
	 */
	private static List<ExhibitorCategory> queryExhibitorCategories(Context context, String buildingID, String floorID) {
		
		List<ExhibitorCategory> resultList = new ArrayList<ExhibitorCategory>();
		
		try {
			loadDefaultLanguage(context);
			
			// Each exhibitor is joined to its own category's row; GROUP BY keeps one row per
			// category.
			String sql = "SELECT a.intHallID, a.vchCategoryID, b.intBuildingID, c.vchCategoryName " +
					     "FROM tbl_exhibitors a " +
					     "JOIN tbl_floor b ON a.intHallID=b.intFloorID " +
					     "JOIN tbl_exhibitors_category c ON a.vchCategoryID=c.vchCategoryID " +
					     "WHERE FILTER_PARAMETER AND c.vchLangCode='"+currentLanguage.getLanguageCode()+"' " +
					     "GROUP BY a.vchCategoryID";
			
			if(!Utils.isEmptyString(floorID)) {
				// The exhibitor's intHallID is its floor ID, so filtering by floor needs no floor
				// join.
				sql = sql.replace("FILTER_PARAMETER", "a.intHallID="+sqlLiteral(floorID));
			}
			else {
				if(!Utils.isEmptyString(buildingID)) {
					sql = sql.replace("FILTER_PARAMETER", "b.intBuildingID="+sqlLiteral(buildingID));
				}
				else {
					// For example, the clause becomes "WHERE c.vchLangCode='xx' GROUP BY
					// a.vchCategoryID" when no filter is given.
					sql = sql.replace("FILTER_PARAMETER AND ", "");
				}
			}
			
			List<Map<String, String>> data = MapDatabase.queryDefault(context, sql);
			Map<String,String> map;
			for(int index=0; index<data.size(); index++) {
				map = data.get(index);
					
				String categoryId = map.get("vchCategoryID");
				String categoryName = map.get("vchCategoryName");
					
				ExhibitorCategory category = new ExhibitorCategory(categoryId, categoryName);
				resultList.add(category);
			}
			data.clear();
		}
		catch (Exception e) {
			e.printStackTrace();
			resultList = null;
		}
			
		return resultList;	
	}
	
	/**
	 * If several rows match, each builds a new Exhibitor and the last one is returned; an ID with
	 * no row in the current language yields null.
	 */
	public static Exhibitor getExhibitorByID(Context context, String exhibitorID) {
		
		Exhibitor exhibitor = null;
		
		try {
			loadDefaultLanguage(context);
			
			String sql = "SELECT a.vchExhibitorID, " +
						 "a.vchCategoryID, " +
						 "a.intHallID, " +
						 "a.vchLinkID, " +
						 "a.vchBoothNo, " +
						 "b.vchName ," +
						 "c.intBuildingID " +
						 "FROM tbl_exhibitors a " +
						 "JOIN tbl_exhibitors_lang b ON a.vchExhibitorID=b.vchExhibitorID " +
						 "JOIN tbl_floor c ON a.intHallID=c.intFloorID " +
						 "WHERE a.vchExhibitorID="+sqlLiteral(exhibitorID)+" AND b.vchLangCode='"+currentLanguage.getLanguageCode()+"'";
			
			List<Map<String, String>> data = MapDatabase.queryDefault(context, sql);
			Map<String,String> map;
			for(int index=0; index<data.size(); index++) {
				map = data.get(index);
				
				String buildingId = map.get("intBuildingID");
				String floorId = map.get("intHallID");
				String exhibitorId = map.get("vchExhibitorID");
				String publicExhibitorId = map.get("vchLinkID");
				String exhibitorCategoryId = map.get("vchCategoryID");
				String exhibitorName = map.get("vchName");
				String boothNo = map.get("vchBoothNo");
				
				exhibitor = new Exhibitor(buildingId, floorId, exhibitorId,	publicExhibitorId, exhibitorCategoryId,	exhibitorName, boothNo, null);
				// The returned point list is not kept here; the call runs with the context before
				// the exhibitor is handed back.
				exhibitor.getPointList(context);
			}
			data.clear();
		}
		catch (Exception e) {
			e.printStackTrace();
			exhibitor = null;
		}
		
		return exhibitor;
	}
	
	/**
	 * The result is aligned with the input array: one entry per ID in the same order, null where
	 * no row matched. A null array or any failure makes the whole result null.
	 */
	public static List<Exhibitor> getExhibitorByID(Context context, String[] exhibitorsID) {
		
		List<Exhibitor> resultList = new ArrayList<Exhibitor>();
		
		try {
			loadDefaultLanguage(context);
			
			SQLiteDatabase database = getDatabase(context);
			// A null database is turned into an exception so the catch block returns null. The
			// database opened here is never used by the queries, so it is closed at once.
			if(database == null)
				throw new Exception();
			database.close();
			
			Exhibitor exhibitor;
			String sql;
			List<Map<String, String>> data;
			Map<String,String> map;
			for(String id : exhibitorsID) {
				// Reset per ID so an unmatched ID adds null instead of repeating the previous
				// exhibitor.
				exhibitor = null;
				
				sql = "SELECT a.vchExhibitorID, a.vchCategoryID, a.intHallID, a.vchLinkID, a.vchBoothNo, b.vchName ,c.intBuildingID "+
					  "FROM tbl_exhibitors a " +
					  "JOIN tbl_exhibitors_lang b ON a.vchExhibitorID=b.vchExhibitorID " +
					  "JOIN tbl_floor c ON a.intHallID=c.intFloorID " +
					  "WHERE FILTER_PARAMETER AND b.vchLangCode='"+currentLanguage.getLanguageCode()+"' " +
					  "ORDER BY a.intAscending, b.vchName ASC";
				sql = sql.replace("FILTER_PARAMETER", "a.vchExhibitorID="+ sqlLiteral(id));
				
				data = MapDatabase.queryDefault(context, sql);
				for(int index=0; index<data.size(); index++) {
					map = data.get(index);
					
					String buildingId = map.get("intBuildingID");
					String floorId = map.get("intHallID");
					String exhibitorId = map.get("vchExhibitorID");
					String publicExhibitorId = map.get("vchLinkID");
					String exhibitorCategoryId = map.get("vchCategoryID");
					String exhibitorName = map.get("vchName");
					String boothNo = map.get("vchBoothNo");
					
					exhibitor = new Exhibitor(buildingId, floorId, exhibitorId,	publicExhibitorId, exhibitorCategoryId,	exhibitorName, boothNo, null);
					exhibitor.getPointList(context);
				}
				// For IDs {"A", "X", "B"} where X has no row, the list becomes [A, null, B].
				resultList.add(exhibitor);
				data.clear();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			resultList = null;
		}

		return resultList;
	}
	
	public static List<Exhibitor> getExhibitorByPublicID(Context context, String publicID) {
		return queryExhibitors(context, null, null, null, publicID, null);
	}
	
	public static List<Exhibitor> getExhibitorByBoothNo(Context context, String boothNo) {
		return queryExhibitors(context, null, null, null, null, boothNo);
	}
	
	public static List<Exhibitor> getExhibitorList(Context context) {
		return queryExhibitors(context, null, null, null, null, null);
	}
	
	public static List<Exhibitor> getExhibitorListByBuilding(Context context, String buildingID) {
		return queryExhibitors(context, buildingID, null, null, null, null);
	}
	
	public static List<Exhibitor> getExhibitorListByFloor(Context context, String floorID) {
		return queryExhibitors(context, null, floorID, null, null, null);
	}
	
	public static List<Exhibitor> getExhibitorListByCategory(Context context, String exhibitorCategoryID) {
		return queryExhibitors(context, null, null, exhibitorCategoryID, null, null);
	}
	
	/**
	 * Only one filter is applied, chosen by precedence: floor, then building, then category, then
	 * public ID, then booth number; with none, every exhibitor in the current language is
	 * returned.
	 */
	private static List<Exhibitor> queryExhibitors(Context context, String buildingID, String floorID, String exhibitorCategoryID, String publicID, String boothNo) {
		
		List<Exhibitor> resultList = new ArrayList<Exhibitor>();
		
		try {
			loadDefaultLanguage(context);

			String sql = "SELECT a.vchExhibitorID, a.vchCategoryID, a.intHallID, a.vchLinkID, a.vchBoothNo, b.vchName ,c.intBuildingID "+
					     "FROM tbl_exhibitors a " +
					     "JOIN tbl_exhibitors_lang b ON a.vchExhibitorID=b.vchExhibitorID " +
					     "JOIN tbl_floor c ON a.intHallID=c.intFloorID " +
					     "WHERE FILTER_PARAMETER AND b.vchLangCode='"+currentLanguage.getLanguageCode()+"' " +
					     "ORDER BY a.intAscending, b.vchName ASC";
			
			// For example, passing both a floor ID and a booth number filters by floor alone,
			// because the first non-empty argument in the chain wins.
			if(!Utils.isEmptyString(floorID)) {
				sql = sql.replace("FILTER_PARAMETER", "a.intHallID="+sqlLiteral(floorID));
			}
			else if(!Utils.isEmptyString(buildingID)) {
					sql = sql.replace("FILTER_PARAMETER", "c.intBuildingID="+sqlLiteral(buildingID));
				 }
				 else if(!Utils.isEmptyString(exhibitorCategoryID)) {
				 		sql = sql.replace("FILTER_PARAMETER", "a.vchCategoryID="+sqlLiteral(exhibitorCategoryID));
				 	  }
				 	  else if(!Utils.isEmptyString(publicID)) {
				 	  		// The public ID is matched against vchLinkID.
				 	  		sql = sql.replace("FILTER_PARAMETER", "a.vchLinkID="+sqlLiteral(publicID));
				 	  	   }
				 	  	   else if(!Utils.isEmptyString(boothNo)) {
				 	  	   		sql = sql.replace("FILTER_PARAMETER", "a.vchBoothNo="+sqlLiteral(boothNo));
				 	  	   		}
				 	  			 else {
				 	  			 		sql = sql.replace("FILTER_PARAMETER AND ", "");
				 	  			 	  }
			
			List<Map<String, String>> data = MapDatabase.queryDefault(context, sql);
			Map<String,String> map;
			for(int index=0; index<data.size(); index++) {
				map = data.get(index);
					
				String buildingId = map.get("intBuildingID");
				String floorId = map.get("intHallID");
				String exhibitorId = map.get("vchExhibitorID");
				String publicExhibitorId = map.get("vchLinkID");
				String exhibitorCategoryId = map.get("vchCategoryID");
				String exhibitorName = map.get("vchName");
				String exhibitorBoothNo = map.get("vchBoothNo");
					
				Exhibitor exhibitor = new Exhibitor(buildingId, floorId, exhibitorId,	publicExhibitorId, exhibitorCategoryId,	exhibitorName, exhibitorBoothNo, null);
				// Point lists are requested as each exhibitor is built, before it joins the result
				// list.
				exhibitor.getPointList(context);
				resultList.add(exhibitor);
			}
			data.clear();
		}
		catch (Exception e) {
			e.printStackTrace();
			resultList = null;
		}
		
		return resultList;
	}
	
	public static List<Facility> getFacilityList(Context context) {
		return queryFacilities(context, null, null);
	}
	
	public static List<Facility> getFacilityListByBuilding(Context context, String buildingID) {
		return queryFacilities(context, buildingID, null);
	}
	
	public static List<Facility> getFacilityListByFloor(Context context, String floorID) {
		return queryFacilities(context, null, floorID);
	}
	
	/**
	 * A floor ID takes precedence over a building ID; the filter sits at the end of the WHERE
	 * clause, so the removal string carries the leading " AND " instead of the trailing one.
	 */
	private static List<Facility> queryFacilities(Context context, String buildingID, String floorID) {
		
		List<Facility> facilityList = new ArrayList<Facility>();
		
		try {
			loadDefaultLanguage(context);
			
			String sql = "SELECT a.intFacilityID, a.intCategory, a.vchIcon, b.intHallID, b.fltX, b.fltY, b.fltScaleX, b.fltScaleY, b.fltWeight, b.fltHeight, c.vchName, d.intBuildingID "+
						 "FROM tbl_facility a " +
						 "JOIN tbl_facility_position b ON a.intFacilityID= b.intFacilityID "+
						 "JOIN tbl_facility_lang c on a.intFacilityID=c.intFacilityID " +
						 "JOIN tbl_floor d on b.intHallID=d.intFloorID " +
						 "WHERE c.vchLangCode='"+currentLanguage.getLanguageCode()+"' AND FILTER_PARAMETER";
			
			if(!Utils.isEmptyString(floorID)) {
				sql = sql.replace("FILTER_PARAMETER", "b.intHallID="+sqlLiteral(floorID));
			}
			else {
				if(!Utils.isEmptyString(buildingID)) {
					sql = sql.replace("FILTER_PARAMETER", "d.intBuildingID="+sqlLiteral(buildingID));
				}
				else {
					sql = sql.replace(" AND FILTER_PARAMETER", "");
				}
			}
			
			List<Map<String, String>> facilityData = MapDatabase.queryDefault(context, sql);
			Map<String,String> map;
			context.getResources().getDisplayMetrics();
			for(int i=0; i<facilityData.size(); i++) {
				    
				map = facilityData.get(i);
				
				String facilityID = map.get("intFacilityID");
				// parsed only to reject rows with an invalid category
				Integer.parseInt(map.get("intCategory"));
				String nameString = map.get("vchName");
				String floorId = map.get("intHallID");
				String buildingId = map.get("intBuildingID");
				// The cast truncates toward zero, so "12.7" becomes 12 and "-3.5" becomes -3; one
				// unparseable value in any row makes the whole result null.
				int o_x = (int) Float.parseFloat(map.get("fltX"));
				int o_y = (int) Float.parseFloat(map.get("fltY"));
				// The width comes from the fltWeight column and the height from fltHeight.
				int o_width= (int) Float.parseFloat(map.get("fltWeight"));
				int o_height= (int) Float.parseFloat(map.get("fltHeight"));
				String iconName = map.get("vchIcon");
				    
				// Position, size and icon name are passed to Facility together with the context.
				Facility facility = new Facility(context, facilityID, buildingId, floorId, new PointF(o_x, o_y), iconName, o_width, o_height, nameString);
				    
				facilityList.add(facility);
			}
			facilityData.clear();
		}
		catch (Exception e) {
			e.printStackTrace();
			facilityList = null;
		}
		
		return facilityList;
	}
	
	public static Beacon getBeaconByMajorMinor(Context context, int major, int minor) {
		
		Beacon beacon = null;
		
		try {
			loadDefaultLanguage(context);
			
			// The LEFT JOIN keeps beacons without a group, leaving intGroupID null, while the
			// inner JOIN drops beacons whose floor has no row in tbl_floor.
			String sql = "SELECT a.*, b.intGroupID, c.intBuildingID FROM tbl_beacon a "+
					 	 "LEFT JOIN tbl_beacon_group b ON a.intBeaconID=b.intBeaconID " +
					 	 "JOIN tbl_floor c ON a.intFloorID=c.intFloorID "+
					 	 "WHERE intMajorID=%major% AND intMinorID=%minor% "+ 
					 	 "ORDER BY intMajorID ASC, intMinorID ASC";
					
			// The ints are substituted directly without quoting; major 3 and minor 15 give
			// "intMajorID=3 AND intMinorID=15".
			sql = sql.replace("%major%", ""+major);
			sql = sql.replace("%minor%", ""+minor);
			
			List<Map<String, String>> data = MapDatabase.queryDefault(context, sql);
			Map<String,String> map;
			// If several rows match, the last one builds the returned beacon; no match gives null.
			for(int index=0; index<data.size(); index++) {
				map = data.get(index);
					
				int beaconID = Integer.parseInt(map.get("intBeaconID"));
				int majorID = Integer.parseInt(map.get("intMajorID"));
				int minorID = Integer.parseInt(map.get("intMinorID"));
				// Coordinates stored in int columns are parsed as floats, so "7" becomes 7.0f.
				float x = Float.parseFloat(map.get("intX"));
				float y = Float.parseFloat(map.get("intY"));
				float z = Float.parseFloat(map.get("intZ"));
				int status = Integer.parseInt(map.get("intStatus"));
				int sx = Integer.parseInt(map.get("intSx"));
				int sy = Integer.parseInt(map.get("intSy"));
				String floorID = map.get("intFloorID");
				String uuid = map.get("vchUUID");
				String groupID = map.get("intGroupID");
				String buildingID = map.get("intBuildingID");
					
				beacon = new Beacon(beaconID, majorID, minorID, x, y, z, status, sx, sy, floorID, uuid, groupID, buildingID);
			}
			data.clear();
		}
		catch (Exception e) {
			e.printStackTrace();
			beacon = null;
		}
		
		return beacon;
	}
	
	public static List<Beacon> getBeaconList(Context context) {
		return getBeaconListByBuilding(context, null);
	}
	
	/**
	 * The query uses no language code, so this method does not call loadDefaultLanguage; the
	 * placeholder becomes a full WHERE clause or is removed together with its trailing space.
	 */
	public static List<Beacon> getBeaconListByBuilding(Context context, String buildingID) {
		
		List<Beacon> beaconData = new ArrayList<Beacon>();
				
		try {
			String sql = "SELECT a.*, b.intGroupID, c.intBuildingID FROM tbl_beacon a "+
						 "LEFT JOIN tbl_beacon_group b ON a.intBeaconID=b.intBeaconID " +
						 "JOIN tbl_floor c ON a.intFloorID=c.intFloorID "+
						 "FILTER_PARAMETER "+ 
						 "ORDER BY intMajorID ASC, intMinorID ASC";
				
			if(Utils.isEmptyString(buildingID)) {
				sql = sql.replace("FILTER_PARAMETER ", "");
			}
			else {
				sql = sql.replace("FILTER_PARAMETER", "WHERE c.intBuildingID="+sqlLiteral(buildingID));
			}
			
			List<Map<String, String>> data = MapDatabase.queryDefault(context, sql);
			Map<String,String> map;
			for(int index=0; index<data.size(); index++) {
				map = data.get(index);
					
				int beaconID = Integer.parseInt(map.get("intBeaconID"));
				int majorID = Integer.parseInt(map.get("intMajorID"));
				int minorID = Integer.parseInt(map.get("intMinorID"));
				float x = Float.parseFloat(map.get("intX"));
				float y = Float.parseFloat(map.get("intY"));
				float z = Float.parseFloat(map.get("intZ"));
				int status = Integer.parseInt(map.get("intStatus"));
				int sx = Integer.parseInt(map.get("intSx"));
				int sy = Integer.parseInt(map.get("intSy"));
				String floorID = map.get("intFloorID");
				String uuid = map.get("vchUUID");
				String groupID = map.get("intGroupID");
				String buildingId = map.get("intBuildingID");
					
				Beacon beacon = new Beacon(beaconID, majorID, minorID, x, y, z, status, sx, sy, floorID, uuid, groupID, buildingId);
				beaconData.add(beacon);
			}
			data.clear();
		}
		catch (Exception e) {
			e.printStackTrace();
			beaconData = null;
		}
		return beaconData;
	}
	
	/**
	 * The first exhibitor in list order whose outline contains the point wins; null is returned
	 * when nothing matches or when the floor's list cannot be loaded.
	 */
	public static Exhibitor getExhibitorByPoint(Context context, String floorID, PointF mapCoordinates) {
		
		Exhibitor target = null;
		
		List<Exhibitor> exhibitorList = exhibitorCache.get(floorID);
		if(exhibitorList == null) {
			// A cache miss queries the floor, and the result is not stored back into
			// exhibitorCache.
			exhibitorList = getExhibitorListByFloor(context, floorID);
		}
		if(exhibitorList != null) {
			int i;
			Exhibitor exhibitor;
			List<PointF> pointList;
			for(i=0; i < exhibitorList.size(); i++) {
				exhibitor = exhibitorList.get(i);
				pointList = exhibitor.getPointList(context);
				
				if(pointList != null && pointList.size()>0) {
					// Two points are treated as opposite corners of an axis-aligned rectangle in
					// either order: p1=(10,40), p2=(30,20) gives lx=10, rx=30, by=20, ty=40, so
					// (15,25) hits.
					if(pointList.size() == 2) {
						PointF p1 = pointList.get(0);
				    	PointF p2 = pointList.get(1);
				    	
				    	float rx, lx, ty, by ;
					    if(p1.x > p2.x) {
					    	rx = p1.x;
					    	lx = p2.x;
					    	
					    }
					    else {
					    	rx = p2.x;
					    	lx = p1.x;
					    }
					    
					    if(p1.y > p2.y) {
					    	ty = p1.y; 
					    	by = p2.y; 
					    }
					    else {
					    	ty = p2.y;
					    	by = p1.y;
					    }
						
						// The comparisons are strict, so a point exactly on the rectangle's edge
						// does not hit.
						if( (mapCoordinates.x > lx && mapCoordinates.x < rx) && (mapCoordinates.y > by && mapCoordinates.y < ty) ) {
							target = exhibitor;
							break;
						}
					}
					else {
						// Lists of one or of three or more points go to the polygon test; a single
						// point can never contain anything there.
						if(isPointInPolygon(mapCoordinates, pointList)) {
							target = exhibitor;
							break;
						}
					}
				}
			}
		}
		return target;
	}
	
	/**
	 * searchFields must be non-null, since the loop runs before any try block; an empty array adds
	 * no clause, and every exhibitor in the current language is returned.
	 */
	public static List<Exhibitor> getExhibitorBySearch(Context context, String keyword, Exhibitor.SearchField[] searchFields) {
		
		// quotes are doubled so the keyword stays inside the SQL string literal
		String escapedKeyword = keyword != null ? keyword.replace("'", "''") : null;
		String searchField = "";
		for(Exhibitor.SearchField field : searchFields) {
			
			if(searchField.length() == 0) {
				searchField += " AND (";
			}
			
			// Each field's value is inserted unquoted as a column expression, with only the
			// keyword placed inside the quoted LIKE pattern.
			searchField += field.getValue()+" LIKE '%"+escapedKeyword+"%' OR ";
		}
		
		if(searchField.length() != 0) {
			// The trailing " OR " is four characters; fields X and Y with keyword "ab" give " AND
			// (X LIKE '%ab%' OR Y LIKE '%ab%')".
			searchField = searchField.substring(0, searchField.length()-4);
			searchField = searchField + ")";
		}
		
		List<Exhibitor> resultList = new ArrayList<Exhibitor>();
		// This method opens its own database and closes it in the finally block. Like the other
		// queries, it loads the default language first.
		loadDefaultLanguage(context);
		SQLiteDatabase database = getDatabase(context);
		// Unlike the other queries, a missing database gives an empty list, not null.
		if(database == null)
			return resultList;
		
		try {		
			String sql = "SELECT a.vchExhibitorID, a.vchCategoryID, a.intHallID, a.vchLinkID, a.vchBoothNo, b.vchName ,c.intBuildingID " +
					 	 "FROM tbl_exhibitors a " +
					 	 "JOIN tbl_exhibitors_lang b ON a.vchExhibitorID=b.vchExhibitorID " +
					 	 "JOIN tbl_floor c ON a.intHallID=c.intFloorID " +
					  	 "WHERE b.vchLangCode='"+currentLanguage.getLanguageCode()+"'" + searchField + " " +
					 	 "ORDER BY c.intAscending";
			
			// The query runs on the database opened above rather than through queryDefault; on
			// failure the list keeps the rows built before the error, and it is never null.
			List<Map<String, String>> data = MapDatabase.query(database, sql);
			Map<String,String> map;
			for(int index=0; index<data.size(); index++) {
				map = data.get(index);
					
				String buildingId = map.get("intBuildingID");
				String floorId = map.get("intHallID");
				String exhibitorId = map.get("vchExhibitorID");
				String publicExhibitorId = map.get("vchLinkID");
				String exhibitorCategoryId = map.get("vchCategoryID");
				String exhibitorName = map.get("vchName");
				String exhibitorBoothNo = map.get("vchBoothNo");
					
				Exhibitor exhibitor = new Exhibitor(buildingId, floorId, exhibitorId,	publicExhibitorId, exhibitorCategoryId,	exhibitorName, exhibitorBoothNo, null);
				exhibitor.getPointList(context);
				resultList.add(exhibitor);
			}
			data.clear();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			database.close();
		}
		
		return resultList;
	}
	
	/**
	 * Compares the positions of two floors in the floor order of the first floor's building.
	 * 
	 * @param context
	 * @param floorID_1 , The 1st floor id
	 * @param floorID_2, The 2nd floor id
	 * @return
	 * 1, The 1st floor comes before the 2nd floor in the building's floor order
	 * 0, These two floor id are same
	 * -1, The 1st floor comes after the 2nd floor in the building's floor order
	 * -2, One of the floors is not found in the 1st floor's building
	 */
	public static int compareFloor(Context context, String floorID_1, String floorID_2) {
		
		// floorID_1 must resolve to a floor: if getFloor returns null, or the floor list is null,
		// the NullPointerException escapes this method, because nothing here catches it.
		if(context == null || floorID_1 == null || floorID_1 == null)
			throw new NullPointerException("Have null parameters");
		
		// The -1 default is the answer when the first floor's index is greater than the second's,
		// since no branch below assigns it.
		int result = -1;
		int floorIndex_1 = -1;
		int floorIndex_2 = -1;
		
		// Only the first floor's building is searched, so a second floor in another building
		// leaves floorIndex_2 at -1 and the result is -2.
		List<Floor> floors = getFloorListByBuilding(context, getFloor(context,floorID_1).getBuildingId());
		for(int index=0; index<floors.size(); index++) {
			
			Floor floor = floors.get(index);
			
			// Both IDs are checked on every floor, so equal IDs set both indices to the same value
			// and give 0.
			if(floor.getFloorId().equals(floorID_1)) {
				floorIndex_1 = index;
			}
			
			if(floor.getFloorId().equals(floorID_2)) {
				floorIndex_2 = index;
			}
		}
		
		// With floors ordered [B1, 1F, 2F], comparing 1F to 2F gives indices 1 and 2 and returns
		// 1, while 2F to 1F gives 2 and 1 and keeps -1.
		if(floorIndex_1 != -1 && floorIndex_2 != -1) {
			if(floorIndex_1 == floorIndex_2) {
				result = 0;
			}
			else if(floorIndex_1 < floorIndex_2){
				result = 1;
			}
		}
		else {
			result = -2;
		}
		
		return result;
	}
	
	/**
	 * Only the exhibitor cache is emptied; the current language stays as it is.
	 */
	public static void clearCache() {
		exhibitorCache.clear();
	}
	
	/**
	 * Wraps the value in single quotes and doubles any inner quote, so O'Neil becomes 'O''Neil';
	 * String.valueOf turns a null argument into the text 'null' instead of throwing.
	 */
	private static String sqlLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	/**
	 * A null point or list gives false; an empty list throws IndexOutOfBoundsException at get(0),
	 * so callers pass non-empty lists.
	 */
	private static boolean isPointInPolygon(PointF pointF, List<PointF> pointList) {
		
		boolean result = false;
		boolean isInside = false;
		
		if(pointF != null && pointList != null) {
			
			float min_x = pointList.get(0).x;
			float max_x = pointList.get(0).x;
			float min_y = pointList.get(0).y;
			float max_y = pointList.get(0).y;
			
			for(int i=1; i<pointList.size(); i++) {
				PointF point = pointList.get(i);
				min_x = Math.min(point.x, min_x);
				max_x = Math.max(point.x, max_x);
				min_y = Math.min(point.y, min_y);
				max_y = Math.max(point.y, max_y);
			}
			
			// The bounding-box check rejects points outside the polygon's extent before the
			// per-edge work; points on the box's boundary still go on to the edge test.
			if(pointF.x < min_x || pointF.x > max_x || pointF.y < min_y || pointF.y > max_y)
				return result;
			
			// ray casting: toggle for each polygon edge crossed by a horizontal ray from the point
			for(int        i=0,        j= i==0?(pointList.size()-1):i-1; i<pointList.size(); j = i++) {
				
				// The first condition ensures the edge's two y values differ, so the division
				// never divides by zero. For square (0,0),(10,0),(10,10),(0,10) and point (5,5),
				// only edge (10,0)-(10,10) has an intersection x (10) greater than 5, so the point
				// counts as inside.
				if( (pointList.get(i).y > pointF.y) != (pointList.get(j).y > pointF.y) && 
					(pointF.x < (pointList.get(j).x-pointList.get(i).x) * (pointF.y-pointList.get(i).y) / (pointList.get(j).y-pointList.get(i).y) + pointList.get(i).x) ) {
					
					// Each crossing flips the flag, so an odd number of crossings leaves the point
					// inside.
					if(isInside == false) {
						isInside = true;
					}
					else {
						isInside = false;
					}
			    }
			}
		}
		result = isInside;
		
		return result;
	}
}
