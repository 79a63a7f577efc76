/*
 * Creates and upgrades the app's local SQLite database of nine tables. getInstance builds one
 * shared helper on the application context, and the framework then calls onCreate on first open
 * and onUpgrade when the stored version is below VERSION. Every table is made with CREATE TABLE IF
 * NOT EXISTS, so onCreate can run again to add missing tables without touching existing ones, and
 * the upgrade path relies on that. GetColumns and join are static helpers for reading a table's
 * column names and joining strings.
 */
package com.melritix.android.si.enus;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SQLiteDBHelper extends SQLiteOpenHelper {
	/**
	 * Schema version handed to SQLiteOpenHelper; raising it makes the framework call onUpgrade
	 * with the stored version as oldVersion on the next open.
	 */
	private static final int VERSION = 4;
	static final String db_name = "popworld_taitra_database.db";
	private static SQLiteDBHelper mInstance = null;
	Context mContext;

	public SQLiteDBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Builds the helper on the first call only; later calls return the same instance whatever
	 * context they pass, and the application context keeps it from holding an activity.
	 */
	public static SQLiteDBHelper getInstance(Context ctx) {

		if (mInstance == null) {
			mInstance = new SQLiteDBHelper(ctx.getApplicationContext(), db_name);
		}
		return mInstance;
	}

	private SQLiteDBHelper(Context context, String name) {
		this(context, name, null, VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createVersionListDataDB(db);
		createExhibitorListDataDB(db);
		createScheduleListDataDB(db);
		createProductListDataDB(db);
		createSearchIndexDataDB(db);
		createVisitorDataDB(db);
		createPushNotificationDataDB(db);
		createCollectionRecordDataDB(db);
		createCardCollectionDataDB(db);
	}

	/**
	 * Column names come from the cursor's result metadata, so an empty table still yields its full
	 * list. Any failure, such as an unknown table, is logged and returns null, so callers must
	 * check for it.
	 */
	public static List<String> GetColumns(SQLiteDatabase db, String tableName) {
		List<String> ar = null;
		Cursor c = null;
		try {
			c = db.rawQuery("select * from " + tableName + " limit 1", null);
			if (c != null) {
				ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
			}
		} catch (Exception e) {
			Log.v(tableName, e.getMessage(), e);
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return ar;
	}

	/**
	 * Puts delim between items but at neither end: ["a","b","c"] with "," gives "a,b,c", and an
	 * empty list gives an empty string.
	 */
	public static String join(List<String> list, String delim) {
		StringBuilder buf = new StringBuilder();
		int num = list.size();
		for (int i = 0; i < num; i++) {
			if (i != 0)
				buf.append(delim);
			buf.append(list.get(i));
		}
		return buf.toString();
	}

	/**
	 * For stored versions 0 to 3 this only re-runs onCreate, so missing tables are added while
	 * existing tables keep their old columns; going from 3 to 4 adds only tables absent at 3. Any
	 * other older version drops all nine tables first, and their rows are lost.
	 * setTransactionSuccessful before endTransaction commits the changes; without it they would be
	 * rolled back.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion > oldVersion) {
			db.beginTransaction();
			boolean success = false;
			switch (oldVersion) {
			case 0:
				onCreate(db);
				success = true;
				break;
			case 1:
				onCreate(db);
				success = true;
				break;
			case 2:
				onCreate(db);
				success = true;
				break;
			case 3:
				onCreate(db);
				success = true;
				break;
			default:
				this.dropAllDbTable(db, true);
				onCreate(db);
				success = true;
				break;
			}
			if (success) {
				db.setTransactionSuccessful();
			}
			db.endTransaction();
		} else {
			// When the new version is not above the stored one, only missing tables are created
			// and nothing is dropped.
			onCreate(db);
		}
	}

	/**
	 * Drops the same nine tables onCreate makes; IF EXISTS lets it run when some were never
	 * created.
	 */
	private void dropAllDbTable(SQLiteDatabase db, boolean dropUsers) {
		db.execSQL("DROP TABLE IF EXISTS db_name_version_list");
		db.execSQL("DROP TABLE IF EXISTS db_name_exhibitor_list");
		db.execSQL("DROP TABLE IF EXISTS db_name_schedule_list");
		db.execSQL("DROP TABLE IF EXISTS db_name_product_list");
		db.execSQL("DROP TABLE IF EXISTS db_name_search_index");
		db.execSQL("DROP TABLE IF EXISTS db_name_visitor");
		db.execSQL("DROP TABLE IF EXISTS db_name_push_notification");
		db.execSQL("DROP TABLE IF EXISTS db_name_collection_record");
		db.execSQL("DROP TABLE IF EXISTS db_name_card_collection");

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public synchronized void close() {
		super.close();
	}

	// Create DataBase
	// Version_List
	private void createVersionListDataDB(SQLiteDatabase db) {
		// Each version column defaults to -1 when an insert leaves it out.
		final String DATABASE_CREATE_VERSION_LIST_DATA = "CREATE TABLE IF NOT EXISTS db_name_version_list (version_exhibitor_list int default -1 ,version_event_list int default -1 ,version_product_list int default -1 )";
		db.execSQL(DATABASE_CREATE_VERSION_LIST_DATA);
	}

	// Exhibitor List
	private void createExhibitorListDataDB(SQLiteDatabase db) {
		// filterType defaults to -1 and status to 0 when an insert leaves them out.
		final String DATABASE_CREATE_EXHIBITOR_LIST_DATA = "CREATE TABLE IF NOT EXISTS db_name_exhibitor_list (filterType int default -1 ,filterIndex int ,filter_name_id int ,filter_country_id int ,filter_area_id int ,id text ,name text ,showArea text ,mainProduct text ,brandName text ,boothNo text ,webSite text ,salesContact text ,comTel text ,comFax text ,comAddress text ,showVenues text ,logo text ,status int default 0 )";
		db.execSQL(DATABASE_CREATE_EXHIBITOR_LIST_DATA);
	}

	// ScheduleList
	private void createScheduleListDataDB(SQLiteDatabase db) {
		final String DATABASE_CREATE_SCHEDULE_LIST_DATA = "CREATE TABLE IF NOT EXISTS db_name_schedule_list (id text ,name text ,location text ,startDate text ,endDate text ,introduction text ,organizer text ,webUrl text ,contact text ,filter_date text ,event_reminder_index int default -1 ,status int default 0 )";
		db.execSQL(DATABASE_CREATE_SCHEDULE_LIST_DATA);
	}

	// ProductList
	private void createProductListDataDB(SQLiteDatabase db) {
		final String DATABASE_CREATE_PRODUCT_LIST_DATA = "CREATE TABLE IF NOT EXISTS db_name_product_list (id text ,source_index_id int ,name text ,exhibitorID text ,exhibitorName text ,showBoots text ,description text ,specification text ,image text ,filter_category_id int default -1 ,status int default 0 )";
		db.execSQL(DATABASE_CREATE_PRODUCT_LIST_DATA);
	}

	// Search Index
	private void createSearchIndexDataDB(SQLiteDatabase db) {
		final String DATABASE_CREATE_SEARCH_INDEX_DATA = "CREATE TABLE IF NOT EXISTS db_name_search_index (source_id text ,name text ,content text ,type text )";
		db.execSQL(DATABASE_CREATE_SEARCH_INDEX_DATA);
	}

	// Visitor_data
	private void createVisitorDataDB(SQLiteDatabase db) {
		final String DATABASE_CREATE_VISITOR_DATA = "CREATE TABLE IF NOT EXISTS db_name_visitor (id int ,name text ,comName text ,comCountry text ,comTitle text ,email text ,comAddress text ,comTel text ,comMobile text ,comWebsite text ,qrCode text ,visitor_update int DEFAULT 0 )";
		db.execSQL(DATABASE_CREATE_VISITOR_DATA);
	}

	// push_notification
	private void createPushNotificationDataDB(SQLiteDatabase db) {
		final String DATABASE_CREATE_PUSH_NOTIFICATION_DATA = "CREATE TABLE IF NOT EXISTS db_name_push_notification (id int ,title text ,content text ,news int default 0 ,date text )";
		db.execSQL(DATABASE_CREATE_PUSH_NOTIFICATION_DATA);
	}

	// Collection_Record
	private void createCollectionRecordDataDB(SQLiteDatabase db) {
		// status is NOT NULL with no default, so every insert into this table must supply it.
		final String DATABASE_CREATE_COLLECTION_RECORD_DATA = "CREATE TABLE IF NOT EXISTS db_name_collection_record (user_id text ,target_id text ,target_name text ,target_type text ,time text ,status int NOT NULL )";
		db.execSQL(DATABASE_CREATE_COLLECTION_RECORD_DATA);
	}

	// Card_Collection
	private void createCardCollectionDataDB(SQLiteDatabase db) {
		// status defaults to 0 when left out; ScannerActivity stores 1 for a scanned card.
		final String DATABASE_CREATE_CARD_COLLECTION_DATA = "CREATE TABLE IF NOT EXISTS db_name_card_collection (target_id text ,user_id text ,Name text ,Company_Name text ,Email text ,Country_Code text ,note text ,status int default 0 )";
		db.execSQL(DATABASE_CREATE_CARD_COLLECTION_DATA);
	}
}
