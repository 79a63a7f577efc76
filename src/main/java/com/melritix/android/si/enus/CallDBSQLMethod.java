/*
 * Static data-access layer over the app's SQLite database: each public method gets the shared
 * helper through getDBHelperInstance, stores it and a database handle in the static fields, then
 * runs one statement or query. Read methods walk a cursor row by row into model objects or JSON
 * arrays, close the cursor, and return null when the query has no rows or any exception is caught.
 * Write methods wrap delete, insert and update and report success as a boolean. The batch insert
 * overload depends on the static db field keeping the handle opened by the call that began the
 * transaction, so the calls of one batch must run in order without another batch in between.
 */
package com.melritix.android.si.enus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members, so callers never create an instance; the static fields act as shared
 * state for every caller in the process.
 */
public class CallDBSQLMethod {

	/**
	 * Log tag used by every read method when it swallows an exception and returns null or a
	 * default.
	 */
	private static final String TAG = "CallDBSQLMethod";

	/**
	 * Cached helper, reassigned at the start of every method from getDBHelperInstance; once set,
	 * the same object is handed back on every later call, even after clearAllTableData has closed
	 * it.
	 */
	static SQLiteDBHelper mDbHelper;

	/**
	 * Last database handle obtained by any method; the batch insert and the update overload use it
	 * as left by an earlier call when their beginTransaction flag is false.
	 */
	static SQLiteDatabase db;

	// db name
	public static String db_name = "popworld_taitra_database.db";


	/**
	 * Returns the cached helper if one is set, otherwise asks SQLiteDBHelper.getInstance; it
	 * doesn't store the result itself, so each caller assigns it to mDbHelper. The method is
	 * synchronized on the class, which covers only this lookup and not the later database work.
	 */
	public static synchronized SQLiteDBHelper getDBHelperInstance(Context con) {
		return mDbHelper == null ? SQLiteDBHelper.getInstance(con) : mDbHelper;
	}

	// Delete DataBase
	public static void DeleteDataBase(Context con) {
		// Removes the database file named by db_name, with its journal files, from the app's
		// private storage; the boolean result of deleteDatabase is dropped, so a missing file
		// passes silently.
		con.deleteDatabase(db_name);
	}

	// Delete DataBase Table
	public static void DeleteDataBaseTable(Context con, String TableName) {

		// The writable handle is needed because DROP TABLE changes the schema.
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();
		// IF EXISTS makes a missing table a no-op instead of an error; TableName is joined into
		// the SQL text as is, so it must be a bare table identifier.
		db.execSQL("DROP TABLE IF EXISTS " + TableName);
	}

	// clear DataBase
	public static void clearTableData(Context con, String TableName) {

		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();

		// Deletes every row but keeps the table and its schema, unlike DeleteDataBaseTable.
		db.execSQL("delete from " + TableName);
		// VACUUM rebuilds the file to release the freed pages; SQLite refuses VACUUM inside an
		// open transaction, so this must not run in the middle of a batch insert.
		db.execSQL("VACUUM");
	}

	// clear DataBase by condition
	public static boolean clearTableData(Context con, String TableName,
			String Check) {

		boolean result = false;
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();

		// Check is a raw WHERE clause with no bound arguments, and a null Check deletes every row;
		// delete returns the row count, so a clause that matches nothing (count 0) still gives
		// true.
		result = (db.delete(TableName, Check, null) != -1);

		return result;

	}

	// Create Table
	public static void CreateTable(Context con, String TableName) {

		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();

		// Runs the helper's onCreate against the handle just opened, so whichever tables that
		// method defines are created through this connection.
		mDbHelper.onCreate(db);
	}

	// clear all DataBase
	public static void clearAllTableData(Context con) {

		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();

		// Table names here are fixed literals, so any table not listed keeps its rows until the
		// file itself is deleted below.
		db.execSQL("delete from db_name_version_list");
		db.execSQL("delete from db_name_schedule_list");
		db.execSQL("delete from db_name_exhibitor_list");
		db.execSQL("delete from db_name_product_list");
		db.execSQL("delete from db_name_search_index");
		db.execSQL("delete from db_name_visitor");
		db.execSQL("delete from db_name_push_notification");
		db.execSQL("delete from db_name_collection_record");
		db.execSQL("delete from db_name_card_collection");
		// VACUUM runs after all nine deletes, in autocommit mode, since SQLite rejects it inside a
		// transaction.
		db.execSQL("VACUUM");

		// Closes the helper's handle and removes the whole database file, so the next helper
		// access has to create it again.
		mDbHelper.close();
		// After this, mDbHelper still refers to the closed helper, and getDBHelperInstance keeps
		// returning it because the field is not null.
		CallDBSQLMethod.DeleteDataBase(con);

	}

	// Insert Data
	public static boolean InsertDataBaseData(Context con, String TableName,
			ContentValues cv) {

		boolean result = false;
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();

		// insert returns the new row id or -1 when SQLite rejects the row, so only -1 counts as
		// failure.
		result = (db.insert(TableName, "", cv) != -1);

		return result;
	}

	// Insert Data
	public static boolean InsertDataBaseData(Context con, String TableName,
			ContentValues cv, boolean beginTransaction, boolean end) {

		// Starts true so that an insert that succeeds but neither begins nor ends the transaction
		// still reports success.
		boolean result = true;

		// Only the first call of a batch opens the handle and begins the transaction; later calls
		// use the static db as that call left it, so db must already be set when beginTransaction
		// is false.
		if (beginTransaction) {

			mDbHelper = getDBHelperInstance(con);
			db = mDbHelper.getWritableDatabase();
			// The transaction groups every insert of the batch until a call with end true commits
			// it; e.g. flags (true,false), (false,false), (false,true) over three rows give one
			// commit after the third row.
			db.beginTransaction();

		}

		// Once an insert of the batch has failed its transaction is over, so the later rows are
		// skipped and report false.
		if (!db.inTransaction()) return false;

		// A rejected row ends the batch at once: endTransaction without setTransactionSuccessful
		// rolls back every row inserted since beginTransaction.
		if (db.insert(TableName, "", cv) == -1) {

			result = false;

			// Ending here means inTransaction is false on the next call, which is what makes the
			// later rows of this batch return false.
			db.endTransaction();

		} else {

			// With end false the row stays uncommitted inside the open transaction; a batch of one
			// row passes true for both flags and begins and commits in the same call.
			if (end) {

				// Marking success before endTransaction turns the end into a commit instead of a
				// rollback.
				db.setTransactionSuccessful();
				db.endTransaction();

			}

		}

		return result;
	}

	/**
	 * Seeds the single version row so that getListVersion finds a row to read; each list starts at
	 * -1, which differs from the -2 that getListVersion returns when there is no row.
	 */
	public static boolean createVersionList(Context con) {

		ContentValues cv = new ContentValues();
		// Column names here are the ListName values getListVersion expects, e.g.
		// "version_product_list".
		cv.put("version_exhibitor_list", -1);
		cv.put("version_event_list", -1);
		cv.put("version_product_list", -1);
		return CallDBSQLMethod.InsertDataBaseData(con,
				"db_name_version_list", cv);

	}

	// update data
	public static boolean UpdateDataBaseData(Context con, ContentValues cv,
			String TableName, String Check) {

		boolean result = false;
		mDbHelper = getDBHelperInstance(con);
		db = mDbHelper.getWritableDatabase();

		// update returns the number of changed rows, so a Check that matches nothing (0 rows)
		// still gives true; a null Check updates every row.
		result = (db.update(TableName, cv, Check, null) != -1);

		return result;
	}

	// update data
	public static boolean UpdateDataBaseData(Context con, ContentValues cv,
			String TableName, String Check, boolean beginTransaction,
			boolean end) {

		// Unlike the insert overload, this neither begins nor ends a transaction; the update runs
		// in whatever transaction db is already in, such as one left open by a batch insert.
		boolean result = true;

		// Only refreshes the handle when beginTransaction is true; otherwise db must already be
		// set by an earlier call.
		if (beginTransaction) {
			mDbHelper = getDBHelperInstance(con);
			db = mDbHelper.getWritableDatabase();
		}

		// Same rule as the plain overload: zero matched rows still counts as success.
		result = (db.update(TableName, cv, Check, null) != -1);

		return result;
	}

	// Get Schedule collection data
	public static ArrayList<ScheduleObject> getEventCollectionData(
			Context context) {
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();
		// Keeps only rows whose status column equals the text '1'; the getters for exhibitors,
		// products and cards use the same marker.
		Cursor cursor = db.rawQuery(
				"select * from db_name_schedule_list where status = '1'", null);
		ArrayList<ScheduleObject> mScheduleList = new ArrayList<ScheduleObject>();
		// An empty result returns null rather than an empty list, so callers must test for null;
		// the same holds in every list getter below.
		if (cursor.getCount() != 0) {
			try {
				ScheduleObject mSchedule;
				cursor.moveToFirst();
				// Iterates exactly getCount rows, advancing with moveToNext at the end of each
				// pass, so the cursor never moves past the last row.
				for (int i = 0; i < cursor.getCount(); i++) {
					String id = cursor.getString(cursor
							.getColumnIndex("id"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String location = cursor.getString(cursor
							.getColumnIndex("location"));
					String startDate = cursor.getString(cursor
							.getColumnIndex("startDate"));
					String endDate = cursor.getString(cursor
							.getColumnIndex("endDate"));
					String content = cursor.getString(cursor
							.getColumnIndex("introduction"));
					String organizer = cursor.getString(cursor
							.getColumnIndex("organizer"));
					String webUrl = cursor.getString(cursor
							.getColumnIndex("webUrl"));
					String contact = cursor.getString(cursor
							.getColumnIndex("contact"));
					String dateId = cursor.getString(cursor
							.getColumnIndex("filter_date"));
					// Only this schedule query reads the reminder index; getEventListData and
					// getEventData leave it as the ScheduleObject constructor sets it.
					int reminderIndex = cursor.getInt(cursor
							.getColumnIndex("event_reminder_index"));
					mSchedule = new ScheduleObject(id, name, startDate,
							endDate, location, content, dateId, organizer,
							webUrl, contact);
					mSchedule.setReminderIndex(reminderIndex);
					mScheduleList.add(mSchedule);
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				cursor.close();
				mScheduleList = null;
			}
		} else {
			cursor.close();
			// The cursor is closed on all three paths (success, exception, empty), so no path
			// leaves it open.
			mScheduleList = null;
		}
		return mScheduleList;
	}

	// Get Schedule list data
	public static ArrayList<ScheduleObject> getEventListData(Context context) {
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();
		// Reads every schedule row, with or without the status marker.
		Cursor cursor = db.rawQuery("select * from db_name_schedule_list", null);
		ArrayList<ScheduleObject> mScheduleList = new ArrayList<ScheduleObject>();
		if (cursor.getCount() != 0) {
			try {
				ScheduleObject mSchedule;
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					String id = cursor.getString(cursor
							.getColumnIndex("id"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String location = cursor.getString(cursor
							.getColumnIndex("location"));
					String startDate = cursor.getString(cursor
							.getColumnIndex("startDate"));
					String endDate = cursor.getString(cursor
							.getColumnIndex("endDate"));
					String content = cursor.getString(cursor
							.getColumnIndex("introduction"));
					String organizer = cursor.getString(cursor
							.getColumnIndex("organizer"));
					String webUrl = cursor.getString(cursor
							.getColumnIndex("webUrl"));
					String contact = cursor.getString(cursor
							.getColumnIndex("contact"));
					String dateId = cursor.getString(cursor
							.getColumnIndex("filter_date"));
					mSchedule = new ScheduleObject(id, name, startDate,
							endDate, location, content, dateId, organizer,
							webUrl, contact);
					mScheduleList.add(mSchedule);
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				cursor.close();
				mScheduleList = null;
			}
		} else {
			cursor.close();
			mScheduleList = null;
		}
		return mScheduleList;
	}

	// Get Schedule data
	public static ScheduleObject getEventData(Context context, String eventId) {
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();
		// String.valueOf on a null eventId yields the text "null", which is then bound as the id,
		// so a null id matches no row unless an id holds that text.
		Cursor cursor = db.rawQuery(
				"select * from db_name_schedule_list where id = ?",
				new String[] { String.valueOf(eventId) });
		ScheduleObject mSchedule = null;
		if (cursor.getCount() != 0) {
			try {
				cursor.moveToFirst();
				// Each pass overwrites mSchedule, so when several rows share the id the last one
				// in cursor order is returned.
				for (int i = 0; i < cursor.getCount(); i++) {
					String id = cursor.getString(cursor
							.getColumnIndex("id"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String location = cursor.getString(cursor
							.getColumnIndex("location"));
					String startDate = cursor.getString(cursor
							.getColumnIndex("startDate"));
					String endDate = cursor.getString(cursor
							.getColumnIndex("endDate"));
					String content = cursor.getString(cursor
							.getColumnIndex("introduction"));
					String organizer = cursor.getString(cursor
							.getColumnIndex("organizer"));
					String webUrl = cursor.getString(cursor
							.getColumnIndex("webUrl"));
					String contact = cursor.getString(cursor
							.getColumnIndex("contact"));
					String dateId = cursor.getString(cursor
							.getColumnIndex("filter_date"));
					mSchedule = new ScheduleObject(id, name, startDate,
							endDate, location, content, dateId, organizer,
							webUrl, contact);
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				cursor.close();
				mSchedule = null;
			}
		} else {
			cursor.close();
			mSchedule = null;
		}
		return mSchedule;
	}

	// Get exhibitor collection data
	public static ArrayList<ExhibitorObject> getExhibitorCollectionData(
			Context context) {
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();
		// Builds exhibitors with the thirteen-argument constructor, so the filter ids read by the
		// other exhibitor getters are not filled in here.
		Cursor cursor = db.rawQuery(
				"select * from db_name_exhibitor_list where status = '1'", null);
		ArrayList<ExhibitorObject> mExhibitorList = new ArrayList<ExhibitorObject>();
		if (cursor.getCount() != 0) {
			try {
				ExhibitorObject mExhibitor;
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					String id = cursor.getString(cursor
							.getColumnIndex("id"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String showArea = cursor
							.getString(cursor
									.getColumnIndex("showArea"));
					String mainProduct = cursor.getString(cursor
							.getColumnIndex("mainProduct"));
					String brandName = cursor.getString(cursor
							.getColumnIndex("brandName"));
					String boothNo = cursor.getString(cursor
							.getColumnIndex("boothNo"));
					String showVenues = cursor.getString(cursor
							.getColumnIndex("showVenues"));
					String webSite = cursor.getString(cursor
							.getColumnIndex("webSite"));
					String salesContact = cursor
							.getString(cursor
									.getColumnIndex("salesContact"));
					String tel = cursor.getString(cursor
							.getColumnIndex("comTel"));
					String fax = cursor.getString(cursor
							.getColumnIndex("comFax"));
					String address = cursor
							.getString(cursor
									.getColumnIndex("comAddress"));
					String logo = cursor.getString(cursor
							.getColumnIndex("logo"));
					// Argument order differs from the column read order: boothNo comes third and
					// showArea last, so a new column must be placed by constructor position, not
					// by read order.
					mExhibitor = new ExhibitorObject(id, name, boothNo,
							showVenues, webSite, tel, fax, address, salesContact,
							brandName, mainProduct, logo, showArea);
					mExhibitorList.add(mExhibitor);
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				cursor.close();
				mExhibitorList = null;
			}
		} else {
			cursor.close();
			mExhibitorList = null;
		}
		return mExhibitorList;
	}

	// Get exhibitor list data
	public static ArrayList<ExhibitorObject> getExhibitorListData(
			Context context) {
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();
		// Returns the whole table, including header rows, in cursor order.
		Cursor cursor = db.rawQuery("select * from db_name_exhibitor_list", null);
		ArrayList<ExhibitorObject> mExhibitorList = new ArrayList<ExhibitorObject>();
		if (cursor.getCount() != 0) {
			try {
				ExhibitorObject mExhibitor;
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {

					// All columns are read for every row before the type is checked, so header
					// rows also need every column present or the whole list fails and comes back
					// null.
					int type = cursor
							.getInt(cursor
									.getColumnIndex("filterType"));
					int index = cursor
							.getInt(cursor
									.getColumnIndex("filterIndex"));
					int nameId = cursor
							.getInt(cursor
									.getColumnIndex("filter_name_id"));
					int countryId = cursor
							.getInt(cursor
									.getColumnIndex("filter_country_id"));
					int areaId = cursor
							.getInt(cursor
									.getColumnIndex("filter_area_id"));

					String id = cursor.getString(cursor
							.getColumnIndex("id"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String showArea = cursor
							.getString(cursor
									.getColumnIndex("showArea"));
					String mainProduct = cursor.getString(cursor
							.getColumnIndex("mainProduct"));
					String brandName = cursor.getString(cursor
							.getColumnIndex("brandName"));
					String boothNo = cursor.getString(cursor
							.getColumnIndex("boothNo"));
					String showVenues = cursor.getString(cursor
							.getColumnIndex("showVenues"));
					String webSite = cursor.getString(cursor
							.getColumnIndex("webSite"));
					String salesContact = cursor
							.getString(cursor
									.getColumnIndex("salesContact"));
					String tel = cursor.getString(cursor
							.getColumnIndex("comTel"));
					String fax = cursor.getString(cursor
							.getColumnIndex("comFax"));
					String address = cursor
							.getString(cursor
									.getColumnIndex("comAddress"));
					String logo = cursor.getString(cursor
							.getColumnIndex("logo"));

					// filter types 0, 1 and 2 are index header rows
					if (type == 0) {
						// The three header branches each pass their own type value with the row's
						// index and name; none of the other columns read above are used for these
						// rows.
						mExhibitor = new ExhibitorObject(
								0, index, name);
					} else if (type == 1) {
						mExhibitor = new ExhibitorObject(
								1, index, name);
					} else if (type == 2) {
						mExhibitor = new ExhibitorObject(
								2, index, name);
					} else {
						// Any filterType other than 0, 1 or 2 gives a full exhibitor carrying the
						// name, country and area filter ids.
						mExhibitor = new ExhibitorObject(id, name, boothNo,
								showVenues, webSite, tel, fax, address,
								salesContact, brandName, mainProduct, logo,
								showArea, nameId, countryId, areaId);
					}
					mExhibitorList.add(mExhibitor);
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				cursor.close();
				mExhibitorList = null;
			}
		} else {
			cursor.close();
			mExhibitorList = null;
		}
		return mExhibitorList;
	}

	// Get product list data
	public static ArrayList<ProductObject> getProductListData(Context context) {
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();
		// Returns every product row, header rows included, in cursor order.
		Cursor cursor = db.rawQuery("select * from db_name_product_list", null);
		ArrayList<ProductObject> mProductList = new ArrayList<ProductObject>();
		if (cursor.getCount() != 0) {
			try {
				ProductObject mProduct;
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {

					int indexId = cursor
							.getInt(cursor
									.getColumnIndex("source_index_id"));
					// Decides the row kind below: e.g. a filter_category_id of 3 makes a header
					// for category 3, while -1 makes a full product.
					int filterId = cursor
							.getInt(cursor
									.getColumnIndex("filter_category_id"));

					String id = cursor.getString(cursor
							.getColumnIndex("id"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String exhibitorID = cursor.getString(cursor
							.getColumnIndex("exhibitorID"));
					String exhibitorName = cursor
							.getString(cursor
									.getColumnIndex("exhibitorName"));
					String showBooths = cursor.getString(cursor
							.getColumnIndex("showBoots"));
					String description = cursor
							.getString(cursor
									.getColumnIndex("description"));
					String specification = cursor
							.getString(cursor
									.getColumnIndex("specification"));
					String image = cursor.getString(cursor
							.getColumnIndex("image"));

					// a category id marks a category header row
					if (filterId > -1)
						mProduct = new ProductObject(filterId, indexId, name);
					else
						mProduct = new ProductObject(id, indexId, name,
								exhibitorID, exhibitorName, showBooths,
								description, specification, image);
					// Headers and products go into one list in cursor order, so their relative
					// positions come from the row order the query returns.
					mProductList.add(mProduct);
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				cursor.close();
				mProductList = null;
			}
		} else {
			cursor.close();
			mProductList = null;
		}
		return mProductList;
	}

	// Get product collection data
	public static ArrayList<ProductObject> getProductCollectionData(Context context) {
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();
		// Only marked rows are read, and every one is built as a full product without the category
		// check of getProductListData.
		Cursor cursor = db.rawQuery(
				"select * from db_name_product_list where status = '1'", null);
		ArrayList<ProductObject> mProductList = new ArrayList<ProductObject>();
		if (cursor.getCount() != 0) {
			try {
				ProductObject mProduct;
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {

					int indexId = cursor
							.getInt(cursor
									.getColumnIndex("source_index_id"));
					
					String id = cursor.getString(cursor
							.getColumnIndex("id"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String exhibitorID = cursor.getString(cursor
							.getColumnIndex("exhibitorID"));
					String exhibitorName = cursor
							.getString(cursor
									.getColumnIndex("exhibitorName"));
					String showBooths = cursor.getString(cursor
							.getColumnIndex("showBoots"));
					String description = cursor
							.getString(cursor
									.getColumnIndex("description"));
					String specification = cursor
							.getString(cursor
									.getColumnIndex("specification"));
					String image = cursor.getString(cursor
							.getColumnIndex("image"));

					// source_index_id is passed through even though these rows are never treated
					// as headers.
					mProduct = new ProductObject(id, indexId, name, exhibitorID,
							exhibitorName, showBooths, description,
							specification, image);
					mProductList.add(mProduct);
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				cursor.close();
				mProductList = null;
			}
		} else {
			cursor.close();
			mProductList = null;
		}
		return mProductList;
	}

	// Get exhibitor product list data
	public static ArrayList<ProductObject> getExhibitorProductData(
			Context context, String exhibitorId) {
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();
		// Returns all products whose exhibitorID column equals the given id; a null id is bound as
		// the text "null".
		Cursor cursor = db.rawQuery(
				"select * from db_name_product_list where exhibitorID = ?",
				new String[] { String.valueOf(exhibitorId) });
		ArrayList<ProductObject> mProductList = new ArrayList<ProductObject>();
		if (cursor.getCount() != 0) {
			try {
				ProductObject mProduct;
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					int indexId = cursor
							.getInt(cursor
									.getColumnIndex("source_index_id"));
					String id = cursor.getString(cursor
							.getColumnIndex("id"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String exhibitorID = cursor.getString(cursor
							.getColumnIndex("exhibitorID"));
					String exhibitorName = cursor
							.getString(cursor
									.getColumnIndex("exhibitorName"));
					String showBooths = cursor.getString(cursor
							.getColumnIndex("showBoots"));
					String description = cursor
							.getString(cursor
									.getColumnIndex("description"));
					String specification = cursor
							.getString(cursor
									.getColumnIndex("specification"));
					String image = cursor.getString(cursor
							.getColumnIndex("image"));

					mProduct = new ProductObject(id, indexId, name, exhibitorID,
							exhibitorName, showBooths, description,
							specification, image);
					mProductList.add(mProduct);
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				cursor.close();
				mProductList = null;
			}
		} else {
			cursor.close();
			mProductList = null;
		}
		return mProductList;
	}

	// Get Product data
	public static ProductObject getProductData(Context context, String productId) {
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();
		// Lookup by id; if several rows share it the last one read is returned.
		Cursor cursor = db.rawQuery(
				"select * from db_name_product_list where id = ?",
				new String[] { String.valueOf(productId) });
		ProductObject mProduct = null;
		if (cursor.getCount() != 0) {
			try {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					int indexId = cursor
							.getInt(cursor
									.getColumnIndex("source_index_id"));
					String id = cursor.getString(cursor
							.getColumnIndex("id"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String exhibitorID = cursor.getString(cursor
							.getColumnIndex("exhibitorID"));
					String exhibitorName = cursor
							.getString(cursor
									.getColumnIndex("exhibitorName"));
					String showBooths = cursor.getString(cursor
							.getColumnIndex("showBoots"));
					String description = cursor
							.getString(cursor
									.getColumnIndex("description"));
					String specification = cursor
							.getString(cursor
									.getColumnIndex("specification"));
					String image = cursor.getString(cursor
							.getColumnIndex("image"));
					mProduct = new ProductObject(id, indexId, name, exhibitorID,
							exhibitorName, showBooths, description,
							specification, image);
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				cursor.close();
				mProduct = null;
			}
		} else {
			cursor.close();
			mProduct = null;
		}

		return mProduct;
	}

	// Get Exhibitor data by Id
	public static ExhibitorObject getExhibitorDataById(Context context,
			String exhibitorId) {
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();
		// Returns the full sixteen-argument exhibitor with its filter ids, unlike
		// getExhibitorCollectionData.
		Cursor cursor = db.rawQuery(
				"select * from db_name_exhibitor_list where id = ?",
				new String[] { String.valueOf(exhibitorId) });
		ExhibitorObject mExhibitor = null;
		if (cursor.getCount() != 0) {
			try {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					int nameId = cursor
							.getInt(cursor
									.getColumnIndex("filter_name_id"));
					int countryId = cursor
							.getInt(cursor
									.getColumnIndex("filter_country_id"));
					int areaId = cursor
							.getInt(cursor
									.getColumnIndex("filter_area_id"));
					String id = cursor.getString(cursor
							.getColumnIndex("id"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String showArea = cursor
							.getString(cursor
									.getColumnIndex("showArea"));
					String mainProduct = cursor.getString(cursor
							.getColumnIndex("mainProduct"));
					String brandName = cursor.getString(cursor
							.getColumnIndex("brandName"));
					String boothNo = cursor.getString(cursor
							.getColumnIndex("boothNo"));
					String showVenues = cursor.getString(cursor
							.getColumnIndex("showVenues"));
					String webSite = cursor.getString(cursor
							.getColumnIndex("webSite"));
					String salesContact = cursor
							.getString(cursor
									.getColumnIndex("salesContact"));
					String tel = cursor.getString(cursor
							.getColumnIndex("comTel"));
					String fax = cursor.getString(cursor
							.getColumnIndex("comFax"));
					String address = cursor
							.getString(cursor
									.getColumnIndex("comAddress"));
					String logo = cursor.getString(cursor
							.getColumnIndex("logo"));
					mExhibitor = new ExhibitorObject(id, name, boothNo,
							showVenues, webSite, tel, fax, address, salesContact,
							brandName, mainProduct, logo, showArea, nameId,
							countryId, areaId);
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				cursor.close();
				mExhibitor = null;
			}
		} else {
			cursor.close();
			mExhibitor = null;
		}
		return mExhibitor;
	}

	// Get Exhibitor data by booth no
	public static ExhibitorObject getExhibitorDataByBoothNo(Context context,
			String mBoothNo) {
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();

		// A booth number can match several rows; each pass overwrites mExhibitor, so the last
		// matching row in cursor order wins.
		Cursor cursor = db.rawQuery(
				"select * from db_name_exhibitor_list where boothNo = ?",
				new String[] { String.valueOf(mBoothNo) });

		ExhibitorObject mExhibitor = null;
		if (cursor.getCount() != 0) {
			try {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					int nameId = cursor
							.getInt(cursor
									.getColumnIndex("filter_name_id"));
					int countryId = cursor
							.getInt(cursor
									.getColumnIndex("filter_country_id"));
					int areaId = cursor
							.getInt(cursor
									.getColumnIndex("filter_area_id"));
					String id = cursor.getString(cursor
							.getColumnIndex("id"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String showArea = cursor
							.getString(cursor
									.getColumnIndex("showArea"));
					String mainProduct = cursor.getString(cursor
							.getColumnIndex("mainProduct"));
					String brandName = cursor.getString(cursor
							.getColumnIndex("brandName"));
					String boothNo = cursor.getString(cursor
							.getColumnIndex("boothNo"));
					String showVenues = cursor.getString(cursor
							.getColumnIndex("showVenues"));
					String webSite = cursor.getString(cursor
							.getColumnIndex("webSite"));
					String salesContact = cursor
							.getString(cursor
									.getColumnIndex("salesContact"));
					String tel = cursor.getString(cursor
							.getColumnIndex("comTel"));
					String fax = cursor.getString(cursor
							.getColumnIndex("comFax"));
					String address = cursor
							.getString(cursor
									.getColumnIndex("comAddress"));
					String logo = cursor.getString(cursor
							.getColumnIndex("logo"));
					mExhibitor = new ExhibitorObject(id, name, boothNo,
							showVenues, webSite, tel, fax, address, salesContact,
							brandName, mainProduct, logo, showArea, nameId,
							countryId, areaId);
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				cursor.close();
				mExhibitor = null;
			}
		} else {
			cursor.close();
			mExhibitor = null;
		}
		return mExhibitor;
	}

	// Get list data Version
	public static int getListVersion(Context context, String ListName) {
		// -2 is returned when the table is empty or the read fails before any value is taken,
		// which keeps it apart from the -1 seed set by createVersionList.
		int verison = -2;
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from db_name_version_list", null);
		if (cursor.getCount() != 0) {
			try {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					// ListName is used as a column name, e.g. "version_event_list"; if it names no
					// column getColumnIndex gives -1, getInt throws, and the caught exception
					// leaves the -2 default.
					verison = cursor.getInt(cursor.getColumnIndex(ListName));
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				// Unlike the list getters, a failure here does not reset the result, so a value
				// read from an earlier row survives.
				Log.e(TAG, e.toString());
				cursor.close();
			}
		} else {
			cursor.close();
		}
		return verison;
	}

	public static VisitorObject getVisitorData(Context context) {
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();
		// Reads the whole visitor table; with several rows the last one read is returned.
		Cursor cursor = db.rawQuery("select * from db_name_visitor", null);
		VisitorObject mVisitor = null;
		if (cursor.getCount() != 0) {
			try {
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					int id = cursor.getInt(cursor
							.getColumnIndex("id"));
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String comName = cursor.getString(cursor
							.getColumnIndex("comName"));
					String comCountry = cursor.getString(cursor
							.getColumnIndex("comCountry"));
					String comTitle = cursor.getString(cursor
							.getColumnIndex("comTitle"));
					String email = cursor.getString(cursor
							.getColumnIndex("email"));
					String comAddress = cursor
							.getString(cursor
									.getColumnIndex("comAddress"));
					String comTel = cursor.getString(cursor
							.getColumnIndex("comTel"));
					String comMobile = cursor
							.getString(cursor
									.getColumnIndex("comMobile"));
					String comWebsite = cursor
							.getString(cursor
									.getColumnIndex("comWebsite"));
					String qrCode = cursor.getString(cursor
							.getColumnIndex("qrCode"));
					int update = cursor.getInt(cursor
							.getColumnIndex("visitor_update"));
					// On an exception in a later row, a visitor built from an earlier row is kept
					// and returned, because the catch does not reset mVisitor.
					mVisitor = new VisitorObject(id, name, comName,
							comCountry, comTitle, email, comAddress, comTel,
							comMobile, comWebsite, qrCode, update);
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				// The result is left unchanged here, so a failure on the first row returns the
				// initial null.
				Log.e(TAG, e.toString());
				cursor.close();
			}
		} else {
			cursor.close();
		}
		return mVisitor;
	}

	// get Search Filter list Data
	public static ArrayList<SearchableFilterItem> getSearchFilterList(
			Context context) {
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();
		// Reads the full search index as type, source id, name and content strings per row.
		Cursor cursor = db.rawQuery("select * from db_name_search_index", null);
		ArrayList<SearchableFilterItem> list = new ArrayList<SearchableFilterItem>();
		if (cursor.getCount() != 0) {
			try {
				SearchableFilterItem mFilter;
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					String searchType = cursor.getString(cursor
							.getColumnIndex("type"));
					String searchSourceId = cursor.getString(cursor
							.getColumnIndex("source_id"));
					String searchName = cursor.getString(cursor
							.getColumnIndex("name"));
					String content = cursor.getString(cursor
							.getColumnIndex("content"));
					// Column values are passed as read; a NULL column arrives as whatever
					// getString returns for it.
					mFilter = new SearchableFilterItem(searchType,
							searchSourceId, searchName, content);
					list.add(mFilter);
					cursor.moveToNext();
				}
				cursor.close();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				cursor.close();
				list = null;
			}
		} else {
			cursor.close();
			list = null;
		}
		return list;
	}

	public static PushNotification getPushNotification(Context context, int id) {

		mDbHelper = getDBHelperInstance(context);

		db = mDbHelper.getReadableDatabase();

		// The int id is joined into the SQL text inside quotes; since it is an int, the text can
		// hold only digits and an optional minus sign.
		Cursor cursor = db.rawQuery(
				"select * from db_name_push_notification where id = '" + id
						+ "'", null);

		PushNotification pushNotification = null;

		if (cursor.getCount() != 0) {

			try {

				cursor.moveToFirst();

				for (int i = 0; i < cursor.getCount(); i++) {

					// Each pass overwrites pushNotification, so with duplicate ids the last row
					// read is returned.
					int pid = cursor.getInt(cursor
							.getColumnIndex("id"));
					String title = cursor.getString(cursor
							.getColumnIndex("title"));
					String content = cursor.getString(cursor
							.getColumnIndex("content"));
					String date = cursor.getString(cursor
							.getColumnIndex("date"));
					int news = cursor.getInt(cursor
							.getColumnIndex("news"));

					pushNotification = new PushNotification(pid, title, content,
							date, news);

					cursor.moveToNext();

				}

				cursor.close();

			} catch (Exception e) {

				Log.e(TAG, e.toString());
				cursor.close();
				pushNotification = null;

			}

		} else {

			cursor.close();
			pushNotification = null;

		}

		return pushNotification;
	}

	public static ArrayList<PushNotification> getPushNotificationList(
			Context context) {

		mDbHelper = getDBHelperInstance(context);

		db = mDbHelper.getReadableDatabase();

		// Returns every stored notification in cursor order; an empty table gives null rather than
		// an empty list.
		Cursor cursor = db.rawQuery("select * from db_name_push_notification",
				null);

		ArrayList<PushNotification> pushNotifyList = new ArrayList<PushNotification>();

		if (cursor.getCount() != 0) {

			try {

				PushNotification pushNotification;

				cursor.moveToFirst();

				for (int i = 0; i < cursor.getCount(); i++) {

					int id = cursor.getInt(cursor
							.getColumnIndex("id"));
					String title = cursor.getString(cursor
							.getColumnIndex("title"));
					String content = cursor.getString(cursor
							.getColumnIndex("content"));
					String date = cursor.getString(cursor
							.getColumnIndex("date"));
					int news = cursor.getInt(cursor
							.getColumnIndex("news"));

					pushNotification = new PushNotification(id, title, content,
							date, news);

					pushNotifyList.add(pushNotification);

					cursor.moveToNext();

				}

				cursor.close();

			} catch (Exception e) {

				Log.e(TAG, e.toString());
				cursor.close();
				pushNotifyList = null;

			}

		} else {

			cursor.close();
			pushNotifyList = null;

		}

		return pushNotifyList;
	}

	public static JSONArray getCollectionRecordList(Context context) {
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();
		// Converts every stored record into JSON, whatever its status value.
		Cursor cursor = db.rawQuery
				("select * from db_name_collection_record", null);

		JSONArray mRecords = null;
		
		if (cursor.getCount() != 0) {
			
			try {

				JSONObject mRecord;
				// The array is created only once rows exist, so an empty table returns null
				// instead of an empty array.
				mRecords = new JSONArray();

				cursor.moveToFirst();

				for (int i = 0; i < cursor.getCount(); i++) {

					String userId = cursor.getString(cursor
							.getColumnIndex("user_id"));
					String targetId = cursor.getString(cursor
							.getColumnIndex("target_id"));
					String targetName = cursor.getString(cursor
							.getColumnIndex("target_name"));
					String targetType = cursor.getString(cursor
							.getColumnIndex("target_type"));
					String time = cursor.getString(cursor
							.getColumnIndex("time"));
					int status = cursor.getInt(cursor
							.getColumnIndex("status"));

					mRecord = new JSONObject();
					// With org.json, putting a null value removes the key, so a NULL column makes
					// that key absent from the record instead of holding null.
					mRecord.put("user_id", userId);
					mRecord.put("target_id", targetId);
					mRecord.put("target_name", targetName);
					mRecord.put("target_type", targetType);
					mRecord.put("time", time);
					mRecord.put("status", status);
					// Every record gets the same fixed showIDYear text, whatever the row holds.
					mRecord.put("showIDYear", "SI2017");
					
					mRecords.put(mRecord);

					cursor.moveToNext();
					
				}

				cursor.close();
				
			} catch (Exception e) {
				
				Log.e(TAG, e.toString());
				cursor.close();
				mRecords = null;
				
			}
			
		} else {
			
			cursor.close();
			mRecords = null;
			
		}
		
		return mRecords;
	}
	
	public static CardObject getCardData(Context context, String mId) {
		
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();
		// Cards are looked up by target_id; if several rows share it the last one read is
		// returned.
		Cursor cursor = db.rawQuery(
				"select * from db_name_card_collection where target_id = ?",
				new String[] { String.valueOf(mId) });

		CardObject mCard = null;
		if (cursor.getCount() != 0) {

			try {

				cursor.moveToFirst();

				for (int i = 0; i < cursor.getCount(); i++) {

					String id = cursor.getString(cursor
							.getColumnIndex("target_id"));
					String name = cursor.getString(cursor
							.getColumnIndex("Name"));
					String company = cursor.getString(cursor
							.getColumnIndex("Company_Name"));
					String email = cursor.getString(cursor
							.getColumnIndex("Email"));
					String country = cursor.getString(cursor
							.getColumnIndex("Country_Code"));
					String note = cursor.getString(cursor
							.getColumnIndex("note"));
					// Card columns use capitalised names such as Name and Company_Name, unlike the
					// other tables read here.
					mCard = new CardObject(context, id, name, company, email, country, note, true);
					cursor.moveToNext();
					
				}

				cursor.close();

			} catch (Exception e) {

				Log.e(TAG, e.toString());
				cursor.close();
				mCard = null;

			}

		} else {

			cursor.close();
			mCard = null;

		}

		return mCard;
	}
	
	public static ArrayList<CardObject> getCardListData(Context context) {
		
		mDbHelper = getDBHelperInstance(context);
		db = mDbHelper.getReadableDatabase();
		// Reads every stored card, marked or not, in cursor order.
		Cursor cursor = db.rawQuery("select * from db_name_card_collection",
				null);

		ArrayList<CardObject> mCardList = new ArrayList<CardObject>();

		if (cursor.getCount() != 0) {

			try {

				cursor.moveToFirst();

				for (int i = 0; i < cursor.getCount(); i++) {

					String id = cursor.getString(cursor
							.getColumnIndex("target_id"));
					String name = cursor.getString(cursor
							.getColumnIndex("Name"));
					String company = cursor.getString(cursor
							.getColumnIndex("Company_Name"));
					String email = cursor.getString(cursor
							.getColumnIndex("Email"));
					String country = cursor.getString(cursor
							.getColumnIndex("Country_Code"));
					String note = cursor.getString(cursor
							.getColumnIndex("note"));
					
					CardObject card = new CardObject(context, id, name, company, email, country, note, true);
					mCardList.add(card);
					cursor.moveToNext();
					
				}

				cursor.close();

			} catch (Exception e) {

				Log.e(TAG, e.toString());
				cursor.close();
				mCardList = null;

			}

		} else {

			cursor.close();
			mCardList = null;

		}

		return mCardList;
	}

	public static JSONArray getCardListUpdateData(Context context) {
		
		mDbHelper = getDBHelperInstance(context);

		db = mDbHelper.getReadableDatabase();
		// Only marked rows go into the upload array, and each object carries only target_id,
		// user_id, note and the fixed tag.
		Cursor cursor = db.rawQuery(
				"select * from db_name_card_collection where status = '1'", null);

		JSONArray mRecords = null;

		if (cursor.getCount() != 0) {

			try {

				JSONObject mObject;
				mRecords = new JSONArray();

				cursor.moveToFirst();

				for (int i = 0; i < cursor.getCount(); i++) {

					String targetId = cursor.getString(cursor.getColumnIndex("target_id"));
					String id = cursor.getString(cursor.getColumnIndex("user_id"));
					String note = cursor.getString(cursor.getColumnIndex("note"));
					
					// A NULL note becomes an empty string because org.json drops a key whose value
					// is null, so every object still carries a note key.
					if (note == null) {
						note = "";
					}
					
					mObject = new JSONObject();
					mObject.put("target_id", targetId);
					mObject.put("user_id", id);
					mObject.put("note", note);
					// Same fixed showIDYear text as in getCollectionRecordList, added to every
					// object.
					mObject.put("showIDYear", "SI2017");
					mRecords.put(mObject);
					
					cursor.moveToNext();
					
				}

				cursor.close();

			} catch (Exception e) {

				Log.e(TAG, e.toString());
				cursor.close();
				mRecords = null;

			}

		} else {

			cursor.close();
			mRecords = null;

		}

		return mRecords;
	}
	
}
