/*
 * Names the columns of the cache table and builds the SQL and content URI used for it. The create
 * statements set up the table and its index, and getContentUri points the content resolver at the
 * table under the authority SDKConfig supplies.
 */
package com.galvanor.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galvanor.util.SDKConfig;

/**
 * A cached server response: its request type, the token of its URL, the response and when it was
 * stored. The rows live in the "cache" table of GalvaNorContentProvider.
 */
public class RequestCacheEntry
{
    public static final class Provider implements BaseColumns
    {
        public static final String TABLE_NAME = "cache";
        public static final String TYPE = "type";
        public static final String TOKEN = "token";
        public static final String DATA = "data";
        public static final String TIME_STAMP = "timestamp";

        public static String getSQLCreateTableStatement()
        {
            return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY, " + TYPE + " INTEGER, "
                    + TOKEN + " TEXT, " + DATA + " TEXT, " + TIME_STAMP + " INTEGER);";
        }

        public static String[] getCreateIndexStatements()
        {
            // The (type, token) index serves lookups by type and token and, because type is its
            // leading column, the per-type trimming query.
            return new String[] { "CREATE INDEX IF NOT EXISTS cache_type_token ON " + TABLE_NAME + " (" + TYPE + ", " + TOKEN + ");" };
        }

        public static Uri getContentUri(Context ctx)
        {
            return Uri.parse("content://" + SDKConfig.getInstance(ctx).getDataProviderAuthority() + "/" + TABLE_NAME);
        }
    }
}
