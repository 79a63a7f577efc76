/*
 * Opens map SQLite files under the app's external files directory, keyed by the access key from
 * PerfectMap. It runs read queries that return each row as a map from column name to string.
 * Passing no building id selects the shared db.sqlite; a building id selects that building's
 * PerfectMap.sqlite in its own subfolder. queryBuilding opens, queries and closes in one call. The
 * version and file lookups build on it, catching failures and returning a sentinel value.
 */
package tw.melmemex.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.melmemex.map.PerfectMap;

public class MapDatabase {

  public static SQLiteDatabase openDefaultDatabase(Context context) {
    return openDatabase(context, null);
  }

  /**
   * Returns null when the file does not exist or anything fails, including fetching the access
   * key. The file is never created here, because it is opened only after exists() passes.
   */
  public static SQLiteDatabase openDatabase(Context context, String buildingID) {
    SQLiteDatabase sqLiteDatabase = null;
    File db = null;
    try {
      final String accessKey = PerfectMap.getInstance(context).getAccessKey();
      if(Utils.isEmptyString(buildingID)) {
        db = new File(context.getExternalFilesDir(null) + "/PerfectMap/" + accessKey + "/db.sqlite");
      } else {
        db = new File(context.getExternalFilesDir(null) + "/PerfectMap/" + accessKey + "/" + buildingID + "/PerfectMap.sqlite");
      }
      if(db.exists()) {
        sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(db, null);
      }
    } catch (Exception ex){
      ex.printStackTrace();
    }
    return sqLiteDatabase;
  }

  //取得系統版本號
  public static float getSystemVersion(Context context) {
    // -2 stays the result when the database is missing, the system table is empty, or ver does not
    // parse.
    float sys_ver = -2f;
    try {
      String sql = "SELECT ver FROM system";
      List<Map<String, String>> results = queryDefault(context, sql);
      if(results != null && results.size() > 0) {
        sys_ver = Float.parseFloat(results.get(0).get("ver"));
      }
    } catch (Exception ex){
      ex.printStackTrace();
    }
    return sys_ver;
  }

  public static float getBuildingVersion(Context context, String buildingID) {
    // -1 on any failure. A missing database makes queryBuilding return null, and the resulting
    // exception is caught here.
    float ver = -1;
    try {
      String mapSql = "SELECT ver FROM system";
      List<Map<String, String>> verList = queryBuilding(context, buildingID, mapSql);
      ver = Float.parseFloat(verList.get(0).get("ver"));
    } catch (Exception ex){
      ex.printStackTrace();
    }
    return ver;
  }

  public static String getBuildingFile(Context context, String buildingID) {
    String fileName = null;
    try {
      // the id is parsed as a number so it cannot alter the statement
      String sql = "SELECT vchBuildingFile FROM tbl_building WHERE intBuildingID=" + Long.parseLong(buildingID);
      List<Map<String, String>> results = queryDefault(context, sql);
      if(results.size() > 0) {
        fileName = results.get(0).get("vchBuildingFile");
      }
      results.clear();
    } catch (Exception ex){
      ex.printStackTrace();
      // A non-numeric id throws in parseLong and lands here. So does a missing database, whose
      // null result list fails at size().
      fileName = null;
    }
    return fileName;
  }

  public static List<Map<String, String>> query(SQLiteDatabase dataBase, String sql) throws Exception{
    Cursor cursor = null;
    List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    try {
      // Blank SQL returns null rather than an empty list, so callers must handle both.
      if (Utils.isEmptyString(sql)) {
        return null;
      }
      cursor = dataBase.rawQuery(sql, null);
      while (cursor.moveToNext()) {
        Map<String, String> tempMap = new HashMap<String, String>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
          // Every column is read as a string, so numeric values arrive as text and callers parse
          // them, as the version lookups do.
          tempMap.put(cursor.getColumnName(i), cursor.getString(i));
        }
        dataList.add(tempMap);
      }
    }catch(Exception ex){
      ex.printStackTrace();
      // Wrapped and rethrown after logging, so the caller still sees the failure and the finally
      // block still closes the cursor.
      throw new Exception(ex);
    }finally{
      if(cursor != null) cursor.close();
    }
    return dataList;
  }

  public static List<Map<String, String>> queryDefault(Context context, String sql) throws Exception{
    return queryBuilding(context, null, sql);
  }

  public static List<Map<String, String>> queryBuilding(Context context, String buildingID, String sql) throws Exception {
    List<Map<String, String>> dataList = null;
    SQLiteDatabase sqLiteDatabase;
    if(Utils.isEmptyString(buildingID)) {
      sqLiteDatabase = MapDatabase.openDefaultDatabase(context);
    } else {
      sqLiteDatabase = MapDatabase.openDatabase(context, buildingID);
    }
    if(sqLiteDatabase != null) {
      // closed however the query ends
      try {
        dataList = MapDatabase.query(sqLiteDatabase, sql);
      } finally {
        sqLiteDatabase.close();
      }
    }
    // Null means the database file could not be opened; an empty list means the query matched no
    // rows.
    return dataList;
  }
}
