/*
 * Runs a SQLite-backed content provider for two tables, "cache" and "events", under an authority
 * read from SDKConfig. Each request URI goes through a UriMatcher to a table code, and any other
 * URI throws IllegalArgumentException. Reads go through SQLiteQueryBuilder on the helper's
 * readable database. Inserts, updates and deletes come through the base class's *InTransaction
 * hooks and use the inherited mDb. The matcher must exist before any request, so it is built in
 * attachInfo or onCreate, whichever runs first.
 */
package com.galvanor.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.galvanor.util.SDKConfig;
import com.galvanor.util.WPLog;

public class GalvaNorContentProvider extends SQLiteContentProviderBase {
    private static final String TAG = "GalvaNorContentProvider";
    private static final String DATABASE_NAME = "galvanor.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Built only once; it maps <authority>/cache to REQUEST_CACHE and <authority>/events to
     * EVENTS, and anything else matches NO_MATCH.
     */
    private UriMatcher mMatcher;
    private static final int REQUEST_CACHE = 1;
    private static final int EVENTS = 2;
    /**
     * Set only in onCreate; getType and query build strings from it.
     */
    private String mAuthority;
    
    /**
     * Opens galvanor.db at version 1 and takes its schema from RequestCacheEntry.Provider and
     * ReportData.Provider.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
		public void onCreate(SQLiteDatabase db) {
            WPLog.d(TAG, "Creating cache Table");
            db.execSQL(RequestCacheEntry.Provider.getSQLCreateTableStatement());
            String[] indexList = RequestCacheEntry.Provider.getCreateIndexStatements();
            // A null index list leaves the cache table without extra indexes.
            if ( indexList != null ) {
                for ( String sIdx : indexList ) {
                    WPLog.d(TAG, "creating index " + sIdx);
                    db.execSQL(sIdx);
                }
            }
            db.execSQL(ReportData.Provider.getSQLCreateTableStatement());
        }

        @Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops both tables and rebuilds them, so stored cache rows and
            // events do not survive an upgrade.
            db.execSQL("DROP TABLE IF EXISTS cache");
            db.execSQL("DROP TABLE IF EXISTS events");
            onCreate(db);
        }
    }

    @Override
    public String getType(Uri uri) {
        String type;
        // For authority "a.b", the cache URI gives "vnd.android.cursor.dir/a.b.cache" and the
        // events URI gives "vnd.android.cursor.dir/a.b.events".
        switch (mMatcher.match(uri)) {
        case REQUEST_CACHE:
            type = "vnd.android.cursor.dir/" + mAuthority + ".cache";
            break;
        case EVENTS:
            type = ReportData.Provider.CONTENT_TYPE_BASE + mAuthority + ReportData.Provider.CONTENT_TYPE_EXT;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return type;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        WPLog.d(TAG, "attachInfo()");
        // The platform calls attachInfo before onCreate, so the matcher is normally built here
        // with the static getAuthority, and the null check stops onCreate from building it again.
        if (mMatcher == null) {
            WPLog.d(TAG, "adding uris to matcher");
            mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            mMatcher.addURI(getAuthority(context), "cache", REQUEST_CACHE);
            mMatcher.addURI(getAuthority(context), ReportData.Provider.TABLE_NAME, EVENTS);
        }
        // super.attachInfo is what triggers onCreate, so the matcher has to be ready first.
        super.attachInfo(context, info);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
    	mAuthority = SDKConfig.getInstance(context).getDataProviderAuthority();
        if (mMatcher == null) {
            mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            mMatcher.addURI(mAuthority, "cache", REQUEST_CACHE);
            mMatcher.addURI(mAuthority, ReportData.Provider.TABLE_NAME, EVENTS);
        }
        // SQLiteOpenHelper opens the file lazily, so the database is only created or upgraded on
        // the first getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // An unknown URI throws before the database is opened.
        switch (mMatcher.match(uri)) {
        case REQUEST_CACHE:
            qb.setTables("cache");
            break;
        case EVENTS:
            qb.setTables(ReportData.Provider.TABLE_NAME);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = null ;
        // Any exception during the query is logged and the method returns null, so callers get
        // null rather than a cursor on failure.
        try {
        	c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);        
        	c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + mAuthority));
        } catch (Exception ex) {
        	ex.printStackTrace();
            WPLog.e(TAG, ex.toString());
        }
        return c;
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(Context context) {
        return mOpenHelper;
    }

    @Override
    protected void notifyChange(Uri uri) {
    	// Intentionally a no-op.
    }

    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        Uri result = null;

        // Uses the inherited mDb rather than asking the helper for a database again.
        final SQLiteDatabase db = mDb;
        long rowId;
        switch (mMatcher.match(uri)) {
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);

        case REQUEST_CACHE:
            rowId = db.insert("cache", null, values);
            break;
        case EVENTS:
            rowId = db.insert(ReportData.Provider.TABLE_NAME, null, values);
            break;
        }
        if (rowId >= 0) {
            result = ContentUris.withAppendedId(uri, rowId);
        }

        return result;
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count = 0;

        final SQLiteDatabase db = mDb;
        switch (mMatcher.match(uri)) {
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);

        case REQUEST_CACHE:
            count = db.update("cache", values, selection, selectionArgs);
            break;
        case EVENTS:
            count = db.update(ReportData.Provider.TABLE_NAME, values, selection, selectionArgs);
            break;
        }

        return count;
    }

    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        // The count stays 0 unless a table matched; a null selection deletes every row of that
        // table.
        int count = 0;

        final SQLiteDatabase db = mDb;
        switch (mMatcher.match(uri)) {
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);

        case REQUEST_CACHE:
            count = db.delete("cache", selection, selectionArgs);
            break;
        case EVENTS:
            count = db.delete(ReportData.Provider.TABLE_NAME, selection, selectionArgs);
            break;
        }

        return count;
    }

	/**
	 * Static, so attachInfo can use it before onCreate has set mAuthority.
	 */
	public static String getAuthority(Context ctx) {
		return SDKConfig.getInstance(ctx).getDataProviderAuthority();
	}
}
