/*
 * Exposes a set of SQLite tables through one content authority. A static UriMatcher maps each path
 * to an integer code, and every insert, query, update, delete and type lookup switches on that
 * code to pick the table, throwing IllegalArgumentException for any URI it does not know. The
 * nested helper creates the schema and rebuilds it when the version changes. onCreate stores that
 * helper in mOpenHelper, which query reads from directly, while the insert, update and delete
 * hooks write through the mDb field inherited from WPSQLiteContentProvider. Only location and
 * businesscategory have single-row paths, and only query and getType accept them; the write
 * methods reject them as unknown.
 */
package com.galvanor.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.galvanor.util.WPLog;

public class LocaliciousContentProvider extends WPSQLiteContentProvider
{
	private static final String TAG = "LocaliciousContentProvider";
	public static final String AUTHORITY = "com.galvanor.data.localicious.provider";

	/**
	 * Match codes returned by URI_MATCHER; each switch below keys on these, so a new table needs a
	 * code here, a path in the static block and a case in every method meant to reach it.
	 */
	private static final int LOCATION = 1;
	private static final int BUSINESS_CATEGORY = 2;
	private static final int BUSINESS_CHAIN = 3;
	private static final int BUSINESS_LISTING = 4;
	private static final int BUSINESS_REVIEW = 5;
	private static final int LBS_DATA_OBJECT = 6;
	private static final int LOCATION_ITEM = 7;
	private static final int BUSINESS_CATEGORY_ITEM = 8;
	private static final int REPORT_DATA = 9;
	private static final int SCREEN_GEODATA = 10;

	/**
	 * With NO_MATCH, match() returns -1 for any unregistered path, which lands in the default
	 * branch of every switch below.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		WPLog.d(TAG, "adding uris");
		URI_MATCHER.addURI(AUTHORITY, "location", LOCATION);
		URI_MATCHER.addURI(AUTHORITY, "location" + "/#", LOCATION_ITEM);
		URI_MATCHER.addURI(AUTHORITY, "businesscategory", BUSINESS_CATEGORY);
		URI_MATCHER.addURI(AUTHORITY, "businesscategory" + "/#", BUSINESS_CATEGORY_ITEM);
		URI_MATCHER.addURI(AUTHORITY, "businesschain", BUSINESS_CHAIN);
		URI_MATCHER.addURI(AUTHORITY, "businesslisting", BUSINESS_LISTING);
		URI_MATCHER.addURI(AUTHORITY, "businessreview", BUSINESS_REVIEW);
		URI_MATCHER.addURI(AUTHORITY, "locationservicedata", LBS_DATA_OBJECT);
		URI_MATCHER.addURI(AUTHORITY, "reportdata", REPORT_DATA);
		URI_MATCHER.addURI(AUTHORITY, "splashscreengeodata/", SCREEN_GEODATA);
	}

	private static final String DATABASE_NAME = "localicious.db";
	/**
	 * Raising this number makes DatabaseHelper.onUpgrade run on the next open, which drops and
	 * recreates tables and discards their rows.
	 */
	private static final int DATABASE_VERSION = 3;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Every statement uses IF NOT EXISTS, so onUpgrade can call this after dropping only some
		 * tables, and any table left in place keeps its rows and columns.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			String sql;
			WPLog.d(TAG, "Creating location Table");
			sql = "CREATE TABLE IF NOT EXISTS location (_id INTEGER PRIMARY KEY,business_key TEXT, key TEXT, name TEXT, type TEXT, latitude REAL, longitude REAL);";
			db.execSQL(sql);

			WPLog.d(TAG, "Creating businessCategory Table");
			sql = "CREATE TABLE IF NOT EXISTS businessCategory (_id INTEGER PRIMARY KEY,category_id TEXT, business_key TEXT, name TEXT, tagline TEXT);";
			db.execSQL(sql);

			WPLog.d(TAG, "Creating businessChain Table");
			sql = "CREATE TABLE IF NOT EXISTS businessChain (_id INTEGER PRIMARY KEY,key TEXT, nearest_listing_distance REAL, neighborhood_id TEXT, neighborhood_name TEXT, name TEXT, category_id TEXT, pin_url TEXT, logo_url TEXT, latitude REAL, longitude REAL, count INTEGER);";
			db.execSQL(sql);

			WPLog.d(TAG, "Creating businessListing Table");
			// event_provider is already part of this definition; the ALTER in
			// alterBusinessListingTable only matters for a businessListing table kept from version
			// 1.
			sql = "CREATE TABLE IF NOT EXISTS businessListing (_id INTEGER PRIMARY KEY,key TEXT, name TEXT, address TEXT, city TEXT, state TEXT, zip TEXT, tagline TEXT, attribution TEXT, distance REAL, latitude REAL, longitude REAL, chain_id TEXT, description TEXT, event_types TEXT, event_package TEXT, event_provider TEXT, hours TEXT, payment_types TEXT, phones TEXT, websites TEXT, neighborhood_ids TEXT, editorial TEXT, photos TEXT, statistics TEXT, provider TEXT, search_id TEXT, is_premium INTEGER, has_review INTEGER, average_rating REAL, review_url TEXT, review_count INTEGER, recent_viewed INTEGER, time_stamp INTEGER,category_id TEXT);";
			db.execSQL(sql);

			WPLog.d(TAG, "Creating businessReview Table");
			sql = "CREATE TABLE IF NOT EXISTS businessReview (_id INTEGER PRIMARY KEY,business_key TEXT, title TEXT, excerpt TEXT, rating INTEGER);";
			db.execSQL(sql);

			WPLog.d(TAG, "Creating reportData Table");
			sql = "CREATE TABLE IF NOT EXISTS reportData (_id INTEGER PRIMARY KEY,event_type TEXT, event_package TEXT, status TEXT, timestamp INTEGER);";
			db.execSQL(sql);

			WPLog.d(TAG, "Creating locationServiceData Table");
			sql = "CREATE TABLE IF NOT EXISTS locationServiceData (_id INTEGER PRIMARY KEY,business_key TEXT, provider TEXT, created_at REAL, name TEXT, image_url TEXT, text TEXT);";
			db.execSQL(sql);

			WPLog.d(TAG, "Creating splashScreenGeodata Table");
			sql = "CREATE TABLE IF NOT EXISTS splashScreenGeodata (_id INTEGER PRIMARY KEY,latitude DOUBLE, longitude DOUBLE, name TEXT);";
			db.execSQL(sql);

		}

		private void alterBusinessListingTable(SQLiteDatabase db)
		{
			String sql;
			WPLog.d(TAG, "Altering businessListing Table");
			sql = "ALTER TABLE businessListing ADD event_provider TEXT; ";
			db.execSQL(sql);
		}

		/**
		 * Drops every table except businessListing unconditionally, decides the fate of
		 * businessListing from the version pair, and then lets onCreate rebuild whatever is
		 * missing.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS location");
			db.execSQL("DROP TABLE IF EXISTS businessCategory");
			db.execSQL("DROP TABLE IF EXISTS businessChain");
			db.execSQL("DROP TABLE IF EXISTS businessReview");
			db.execSQL("DROP TABLE IF EXISTS locationServiceData");
			db.execSQL("DROP TABLE IF EXISTS reportData");
			db.execSQL("DROP TABLE IF EXISTS splashScreenGeodata");

			// Only an exact step from 1 to 2 keeps the businessListing rows and adds the
			// event_provider column; any other pair, for example 2 to 3 or 1 to 3, drops that
			// table too, so all stored data is lost.
			if (oldVersion == 1 && newVersion == 2)
				alterBusinessListingTable(db);
			else
				db.execSQL("DROP TABLE IF EXISTS businessListing");

			onCreate(db);
		}
	}

	/**
	 * Only builds the helper; SQLiteOpenHelper opens, creates or upgrades the database file on the
	 * first getReadableDatabase or getWritableDatabase call.
	 */
	@Override
	public boolean onCreate()
	{
		Context context = getContext();
		mOpenHelper = new DatabaseHelper(context);
		return true;
	}

	/**
	 * Returns the single helper built in onCreate and ignores the context passed in.
	 */
	@Override
	protected SQLiteOpenHelper getDatabaseHelper(Context context)
	{
		return mOpenHelper;
	}

	/**
	 * Writes into the table chosen by the URI and returns that URI with the new row id appended,
	 * so .../location with row 5 gives .../location/5. SQLiteDatabase.insert returns -1 on
	 * failure, and in that case null is returned.
	 */
	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues initialValues)
	{
		Uri inserted = null;
		long rowId;

		SQLiteDatabase db = mDb;
		switch (URI_MATCHER.match(uri))
		{
		case LOCATION:
			rowId = db.insert("location", null, initialValues);
			break;
		case BUSINESS_CATEGORY:
			rowId = db.insert("businessCategory", null, initialValues);
			break;
		case BUSINESS_CHAIN:
			rowId = db.insert("businessChain", null, initialValues);
			break;
		case BUSINESS_LISTING:
			rowId = db.insert("businessListing", null, initialValues);
			break;
		case BUSINESS_REVIEW:
			rowId = db.insert("businessReview", null, initialValues);
			break;
		case LBS_DATA_OBJECT:
			rowId = db.insert("locationServiceData", null, initialValues);
			break;
		case REPORT_DATA:
			rowId = db.insert("reportData", null, initialValues);
			break;
		case SCREEN_GEODATA:
			rowId = db.insert("splashScreenGeodata", null, initialValues);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (rowId >= 0)
		{
			inserted = ContentUris.withAppendedId(uri, rowId);
		}
		return inserted;
	}

	/**
	 * Reads from a readable database taken from the helper. Item URIs ignore the caller's
	 * selection and select by the id segment instead.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor c = null;
		String finalSelection = selection;
		String[] finalSelectionArgs = selectionArgs;

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (URI_MATCHER.match(uri))
		{
		case LOCATION:
			qb.setTables("location");
			break;
		case BUSINESS_CATEGORY:
			qb.setTables("businessCategory");
			break;
		case BUSINESS_CHAIN:
			qb.setTables("businessChain");
			break;
		case BUSINESS_LISTING:
			qb.setTables("businessListing");
			break;
		case BUSINESS_REVIEW:
			qb.setTables("businessReview");
			break;
		case LBS_DATA_OBJECT:
			qb.setTables("locationServiceData");
			break;
		case LOCATION_ITEM:
		{
			qb.setTables("location");
			String id = uri.getPathSegments().get(1);
			finalSelection = "_id=?";
			finalSelectionArgs = new String[1];
			finalSelectionArgs[0] = Uri.decode(id);
			break;
		}
		case BUSINESS_CATEGORY_ITEM:
		{
			qb.setTables("businessCategory");
			String id = uri.getPathSegments().get(1);
			finalSelection = "_id=?";
			finalSelectionArgs = new String[1];
			finalSelectionArgs[0] = Uri.decode(id);
			break;
		}
		case REPORT_DATA:
			qb.setTables("reportData");
			break;
		case SCREEN_GEODATA:
			qb.setTables("splashScreenGeodata");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Get the database and run the query
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		try
		{
			// Null groupBy, having and limit return every matching row, ordered by sortOrder.
			c = qb.query(db, projection, finalSelection, finalSelectionArgs, null, null, sortOrder, null);

			// Tell the cursor what uri to watch, so it knows when its source
			// data changes
			c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://"+AUTHORITY));
		}
		catch (Exception ex)
		{
			// Any failure while building or running the query is logged and a null cursor is
			// returned, so callers must check for null.
			ex.printStackTrace();
			WPLog.e(TAG, ex.toString());
		}
		return c;
	}

	/**
	 * Applies the caller's selection unchanged to the whole table. There is no item-URI case, so
	 * an id must go in the selection, and a null selection updates every row. Returns the number
	 * of rows changed.
	 */
	@Override
	protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = mDb;
		int count;
		switch (URI_MATCHER.match(uri))
		{
		case LOCATION:
			count = db.update("location", values, selection, selectionArgs);
			break;
		case BUSINESS_CATEGORY:
			count = db.update("businessCategory", values, selection, selectionArgs);
			break;
		case BUSINESS_CHAIN:
			count = db.update("businessChain", values, selection, selectionArgs);
			break;
		case BUSINESS_LISTING:
			count = db.update("businessListing", values, selection, selectionArgs);
			break;
		case BUSINESS_REVIEW:
			count = db.update("businessReview", values, selection, selectionArgs);
			break;
		case LBS_DATA_OBJECT:
			count = db.update("locationServiceData", values, selection, selectionArgs);
			break;
		case REPORT_DATA:
			count = db.update("reportData", values, selection, selectionArgs);
			break;
		case SCREEN_GEODATA:
			count = db.update("splashScreenGeodata", values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return count;
	}

	/**
	 * Routes the same way as update; a null where deletes every row in the chosen table.
	 */
	@Override
	protected int deleteInTransaction(Uri uri, String where, String[] whereArgs)
	{
		SQLiteDatabase db = mDb;
		int count;
		switch (URI_MATCHER.match(uri))
		{
		case LOCATION:
			count = db.delete("location", where, whereArgs);
			break;
		case BUSINESS_CATEGORY:
			count = db.delete("businessCategory", where, whereArgs);
			break;
		case BUSINESS_CHAIN:
			count = db.delete("businessChain", where, whereArgs);
			break;
		case BUSINESS_LISTING:
			count = db.delete("businessListing", where, whereArgs);
			break;
		case BUSINESS_REVIEW:
			count = db.delete("businessReview", where, whereArgs);
			break;
		case LBS_DATA_OBJECT:
			count = db.delete("locationServiceData", where, whereArgs);
			break;
		case REPORT_DATA:
			count = db.delete("reportData", where, whereArgs);
			break;
		case SCREEN_GEODATA:
			count = db.delete("splashScreenGeodata", where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	/**
	 * The body is empty, so calls to this method notify no observer, including cursors that query
	 * registered on the authority URI.
	 */
	@Override
	protected void notifyChange(Uri uri)
	{
	}

	/**
	 * Collection paths map to vnd.android.cursor.dir types and the two id paths to
	 * vnd.android.cursor.item types, following the Android content MIME convention.
	 */
	@Override
	public String getType(Uri uri)
	{
		switch (URI_MATCHER.match(uri))
		{
		case LOCATION:
			return "vnd.android.cursor.dir/com.galvanor.location";
		case BUSINESS_CATEGORY:
			return "vnd.android.cursor.dir/com.galvanor.businesscategory";
		case BUSINESS_CHAIN:
			return "vnd.android.cursor.dir/com.galvanor.businesschain";
		case BUSINESS_LISTING:
			return "vnd.android.cursor.dir/com.galvanor.businesslisting";
		case BUSINESS_REVIEW:
			return "vnd.android.cursor.dir/com.galvanor.businessreview";
		case LBS_DATA_OBJECT:
			return "vnd.android.cursor.dir/com.galvanor.locationservicedata";
		case LOCATION_ITEM:
			return "vnd.android.cursor.item/com.galvanor.location";
		case BUSINESS_CATEGORY_ITEM:
			return "vnd.android.cursor.item/com.galvanor.businesscategory";
		case REPORT_DATA:
			return "vnd.android.cursor.dir/com.galvanor.reportdata";
		case SCREEN_GEODATA:
			return "vnd.android.cursor.dir/com.galvanor.splashscreengeodata";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

}
