package com.galvanor.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Location;
import android.net.Uri;

import com.galvanor.util.WPLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

/**
 * A customized ContentProvider designed for the access of the auto suggest
 * tables. Extends the {@link WPSQLiteContentProvider} to implement an
 * underlying SQLite database.
 */
public class WPAutoSuggestContentProvider extends WPSQLiteContentProvider {

    private static final String        TAG                   = "WPAutoSuggestContentProvider";
    private static final String        DATABASE_NAME         = "wpAutoSuggest.db";
    private static final int           DATABASE_VERSION      = 2;

    public static final String         AUTHORITY             = "com.galvanor.data.autosuggest.provider";

    private static final int           LOCATION_AUTO_SUGGEST = 1;
    private static final int           NEAREST_NEIGHBORHOOD  = 2;

    private static final int           BUSINESS_AUTO_SUGGEST = 3;

    private static final UriMatcher    URI_MATCHER           = new UriMatcher(UriMatcher.NO_MATCH);

    private WPAutoSuggestContentProvider.DatabaseHelper mOpenHelper;
    static {
        WPLog.d(TAG, "adding uris");
        URI_MATCHER.addURI(AUTHORITY, "locationautosuggest", LOCATION_AUTO_SUGGEST);
        URI_MATCHER.addURI(AUTHORITY, "locationautosuggest/nearest_neighborhood", NEAREST_NEIGHBORHOOD);
        URI_MATCHER.addURI(AUTHORITY, "businessautosuggest", BUSINESS_AUTO_SUGGEST);
    }

    /**
     * onCreate is called when the provider is started. Provider will start only
     * if asked by client application using ContentResolver
     * 
     * @return true if the provider was successfully loaded
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        mOpenHelper = new WPAutoSuggestContentProvider.DatabaseHelper(context);
        return true;
    }

    /**
     * Get the nearest neighborhood to a certain point.
     * 
     * @return the closest neighborhood, or null if none was found
     */
    public static WPLocationAutoSuggest getNearestNeighborhood(Context ctx, double lat, double lng) {
        // Two arguments are passed so that query() accepts the nearest-neighborhood URI.
        String[] selectionArgs = new String[] { Double.toString(lat), Double.toString(lng) };

        Cursor c = ctx.getContentResolver().query(WPLocationAutoSuggest.Provider.getNearestNeighborhoodUri(),
                new String[] {}, "", selectionArgs, null);
        WPLocationAutoSuggest candidate = null;
        float candidateDistance = Float.MAX_VALUE;
        // Keeps the row nearest to (lat, lng). Float.MAX_VALUE makes the first row the initial
        // candidate, an equal distance keeps the earlier row, and an empty cursor returns null.
        while (c.moveToNext()) {
            WPLocationAutoSuggest testLoc = WPLocationAutoSuggest.Provider.fromCursor(c);
            float[] results = new float[3];
            // Location.distanceBetween puts the distance in meters into results[0].
            Location.distanceBetween(lat, lng, testLoc.geoLocation.latitude, testLoc.geoLocation.longitude,
                    results);
            if (results != null) {
                if (results.length > 0) {
                    if (results[0] < candidateDistance) {
                        candidateDistance = results[0];
                        candidate = testLoc;
                    }
                }
            }
        }

        c.close();
        return candidate;
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(Context context) {
        return mOpenHelper;
    }

    /**
     * Lets code that constructs the provider directly, without the framework calling onCreate,
     * attach a helper before use.
     */
    protected DatabaseHelper setDatabaseHelper(Context ctx) {
        mOpenHelper = new WPAutoSuggestContentProvider.DatabaseHelper(ctx);
        return mOpenHelper;
    }

    @Override
    public Uri insertInTransaction(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // The catch below also takes the IllegalArgumentException for an unknown URI, so insert
        // never throws. It returns the given uri when a row was added, and null when none was.
        try {
            long newId = 0;

            switch (URI_MATCHER.match(uri)) {
                case LOCATION_AUTO_SUGGEST:
                    newId = db.insertOrThrow("locationAutoSuggest", null, values);
                    break;
                // Inserting through the nearest-neighborhood URI writes nothing and logs row 0.
                case NEAREST_NEIGHBORHOOD:
                    break;
                case BUSINESS_AUTO_SUGGEST:
                    newId = db.insertOrThrow(WPBusinessAutoSuggest.Provider.TABLE_NAME, null, values);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

            WPLog.i(TAG, "Insert succeed: " + uri.toString() + " Values: " + values.toString() + " Row: " + Long.toString(newId));
        } catch (Exception ex) {
            WPLog.e(TAG, "Insert failed: " + ex.toString());
            ex.printStackTrace();
            return null;
        }

        return uri;
    }

    /**
     * Perform a SQL query for auto suggest data.
     * 
     * @param uri -
     *            The URI of query.
     * @param projection -
     *            List of columns to put into the cursor, or null all columns
     *            are included.
     * @param selection -
     *            Filter of the rows to return.
     * @param selectionArgs -
     *            Filter arguments to the rows to return.
     * @param sortOrder -
     *            The sort func and order.
     * @return A cursor that contains query result
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        WPLog.d(TAG, "query running on thread = " + Thread.currentThread().getId());

        // This switch sits outside the try, so an unknown URI throws to the caller, unlike insert
        // and delete.
        switch (URI_MATCHER.match(uri)) {
            case LOCATION_AUTO_SUGGEST:
                qb.setTables("locationAutoSuggest");
                break;
            case NEAREST_NEIGHBORHOOD:
                // The nearest-neighborhood query needs the latitude and longitude as its first two
                // arguments.
                if (selectionArgs.length < 2) {
                    throw new IllegalArgumentException(
                            "When making a nearest neighborhood query you must specify the lat and long as selection arguments");
                }
                // The caller measures the distances itself, so the lat and long are not bound.
                selectionArgs = Arrays.copyOfRange(selectionArgs, 2, selectionArgs.length);
                qb.setTables("locationAutoSuggest");
                break;
            case BUSINESS_AUTO_SUGGEST:
                qb.setTables(WPBusinessAutoSuggest.Provider.TABLE_NAME);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        Cursor c = null;
        try {
            WPLog.i(TAG, qb.buildQuery(projection, selection, selectionArgs, null, null, sortOrder, null));
            c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);

            // Tell the cursor what uri to watch, so it knows when its source
            // data changes
            if (getContext() != null) {
                // The notification URI is the authority root, so a change notified anywhere under
                // this authority refreshes the cursor. It is skipped when the provider has no
                // context, such as when it is constructed directly.
                c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + AUTHORITY));
            }
        } catch (Exception ex) {
            WPLog.e(TAG, ex.toString());
            ex.printStackTrace();
        }
        // Null when the query threw, so callers must check before use.
        return c;
    }

    @Override
    public int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates change nothing and always report zero rows.
        return 0;
    }

    /**
     * Delete business suggestions entry from the underlying database.
     * 
     * @param uri -
     *            The URI of query. check out BusinessAutoSuggest.java for type
     *            of suggestion.
     * @param selection -
     *            Filter of the rows to delete.
     * @param selectionArgs -
     *            Filter arguments to the rows to delete.
     * @return An int of number of records deleted in underlying database
     */
    public int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int numDeleted = 0;
        // An unknown URI is caught below like any failure, so delete then returns 0 instead of
        // throwing.
        try {
            switch (URI_MATCHER.match(uri)) {
                case LOCATION_AUTO_SUGGEST:
                    numDeleted = db.delete("locationAutoSuggest", selection, selectionArgs);
                    break;
                case NEAREST_NEIGHBORHOOD:
                    break;
                case BUSINESS_AUTO_SUGGEST:
                    numDeleted = db.delete(WPBusinessAutoSuggest.Provider.TABLE_NAME, selection, selectionArgs);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

            WPLog.i(TAG, "Delete succeed: " + uri.toString() + " Selection: " + selection + " selectionArgs: "
                    + selectionArgs[0].toString() + " Row removed: " + Integer.toString(numDeleted));
        } catch (Exception ex) {
            WPLog.e(TAG, "Delete failed: " + ex.toString());
            ex.printStackTrace();
        }
        return numDeleted;
    }

    protected void notifyChange(Uri uri) {
    }

    public String getType(Uri uri) {
        // Both location URIs report the same directory type.
        switch (URI_MATCHER.match(uri)) {
            case LOCATION_AUTO_SUGGEST:
            case NEAREST_NEIGHBORHOOD:
                return "vnd.android.cursor.dir/com.galvanor.locationautosuggest";
            case BUSINESS_AUTO_SUGGEST:
                return WPBusinessAutoSuggest.Provider.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Schema and rows come from the copied asset file, not from SQL run here, so onCreate does
     * nothing.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context mContext;
        /**
         * Format pattern for the numbered asset parts; i = 2 gives "wpAutoSuggestPart2.db.wp".
         */
        private static String DB_ASSET_FILE = "wpAutoSuggestPart%d.db.wp";

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        /**
         * Creates a empty database on the system and rewrites it with your own
         * database.
         * */
        public void createDataBase() throws IOException {
            boolean dbExist = checkDataBase();
            if (!dbExist) {
                // Opening through the helper creates the database file at its path, which
                // copyDataBase then overwrites with the asset bytes.
                this.getReadableDatabase();
                try {
                    copyDataBase();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new Error("Error copying database");
                }
            }
        }

        /**
         * Check if the database already exist to avoid re-copying the file each
         * time you open the application.
         * 
         * @return true if it exists, false if it doesn't
         */
        private boolean checkDataBase() {
            SQLiteDatabase checkDB = null;
            try {
                String myPath = mContext.getDatabasePath(DATABASE_NAME).getPath();
                checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                if (checkDB != null) {
                    // The version is written into this file before reporting it missing, and the
                    // asset copy then replaces the whole file.
                    if (checkDB.getVersion() != DATABASE_VERSION) {
                        // outdated version: treat as missing so it gets copied again
                        checkDB.setVersion(DATABASE_VERSION);
                        checkDB.close();
                        checkDB = null;
                    }

                }
            } catch (SQLiteException e) {
                // database doesn't exist yet.
            }
            if (checkDB != null) {
                checkDB.close();
            }
            // True only when the file opened and its stored version equaled DATABASE_VERSION. An
            // open failure reports false.
            return checkDB != null ? true : false;
        }

        /**
         * Copies your database from your local assets-folder to the just
         * created empty database in the system folder, from where it can be
         * accessed and handled. This is done by transfering bytestream.
         * */
        private void copyDataBase() throws IOException {
            String outFileName = mContext.getDatabasePath(DATABASE_NAME).getPath();

            AssetManager am = mContext.getAssets();

            // Open the empty db as the output stream
            OutputStream myOutput = new FileOutputStream(outFileName);

            // transfer bytes from the gzipped asset parts to the outputfile
            byte[] buffer = new byte[1024];
            int length;

            String[] allAssetFiles = am.list("");
            // Arrays.binarySearch below gives correct results only on a sorted array.
            Arrays.sort(allAssetFiles);
            // Asset parts are read from number 1 upward and written back to back into a single
            // file. The loop stops at the first missing number and never reads more than nine
            // parts. With Part1 to Part3 present, the file is gunzip(Part1) followed by
            // gunzip(Part2) and gunzip(Part3); if Part2 were missing, only Part1 would be copied.
            for (int i = 1; i < 10; i++) {
                String filename = String.format(DB_ASSET_FILE, i);
                if (Arrays.binarySearch(allAssetFiles, filename) < 0) {
                    break;
                }
                InputStream myInput = am.open(filename);
                GZIPInputStream gzip = new GZIPInputStream(myInput);
                while ((length = gzip.read(buffer)) != -1) {
                    myOutput.write(buffer, 0, length);
                }

                // Close the streams
                gzip.close();
                myInput.close();
            }

            // Close the streams
            myOutput.close();
        }

        /**
         * onCreate creates nothing, so after this upgrade both tables are absent until the asset
         * copy runs again.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS locationAutoSuggest");
            db.execSQL("DROP TABLE IF EXISTS " + WPBusinessAutoSuggest.Provider.TABLE_NAME);
            onCreate(db);
        }
    }
}
