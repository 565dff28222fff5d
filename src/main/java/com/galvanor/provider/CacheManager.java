/*
 * Keeps server responses in the cache table through the content resolver, keyed by request type
 * and token. Callers first set a policy for a type with setCachingPolicy. After that,
 * getEntryFromCache and addEntryToCache act for that type, while the update and delete methods
 * change stored rows whether or not a policy exists. Policies live only in memory, so after the
 * process restarts a type's rows are not read until its policy is set again. Every public method
 * locks the single instance, so in this process a read never interleaves with the delete, insert
 * and trim of a write.
 */
package com.galvanor.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import com.galvanor.provider.RequestCacheEntry.Provider;

/**
 * Caches server responses by request type and URL token. Only a type with a caching policy is
 * cached: its entries are misses once older than its seconds, and it keeps at most its number of
 * entries, the newest. A limit of 0 means no limit.
 */
public class CacheManager
{
    private static CacheManager mInstance;

    private Context mContext;
    /**
     * Index 0 of each pair is the age limit in seconds and index 1 the entry limit; calling
     * setCachingPolicy again for a type replaces its pair.
     */
    private final SparseArray<int[]> mPolicies = new SparseArray<int[]>();

    /**
     * One cache for the process; it reaches its table through the latest caller's application.
     */
    public static synchronized CacheManager getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new CacheManager();
        }
        // The application context is kept instead of the caller's, so the singleton does not hold
        // on to a short-lived component such as an Activity.
        mInstance.mContext = context.getApplicationContext();
        return mInstance;
    }

    public synchronized void setCachingPolicy(int requestType, int maxSeconds, int maxEntries)
    {
        mPolicies.put(requestType, new int[] { maxSeconds, maxEntries });
    }

    private ContentResolver resolver()
    {
        return mContext.getContentResolver();
    }

    private Uri uri()
    {
        return Provider.getContentUri(mContext);
    }

    /**
     * @return the cached response, or null when the type has no policy, nothing is cached under
     *         the token or the entry is too old
     */
    public synchronized String getEntryFromCache(int requestType, String token)
    {
        int[] policy = mPolicies.get(requestType);
        // A null token is handled like an uncached type: a miss here, and a no-op in
        // addEntryToCache.
        if (policy == null || token == null)
        {
            return null;
        }
        String data = null;
        Cursor c = resolver().query(uri(), new String[] { Provider.DATA, Provider.TIME_STAMP },
                Provider.TYPE + "=? AND " + Provider.TOKEN + "=?", new String[] { String.valueOf(requestType), token }, null);
        if (c != null)
        {
            // Only the first matching row is read; addEntryToCache deletes the row with the same
            // token before inserting, so normally there is just one. The age is compared in long
            // milliseconds. With maxSeconds 60, a row stored 60,000 ms ago is a hit and one stored
            // 60,001 ms ago is a miss; maxSeconds 0 never expires.
            if (c.moveToFirst() && (policy[0] == 0 || System.currentTimeMillis() - c.getLong(1) <= policy[0] * 1000L))
            {
                data = c.getString(0);
            }
            c.close();
        }
        return data;
    }

    /**
     * Stores the response when the type has a policy, replacing an entry with the same token, then
     * drops the type's oldest entries past its limit.
     */
    public synchronized void addEntryToCache(int requestType, String token, String data)
    {
        int[] policy = mPolicies.get(requestType);
        if (policy == null || token == null)
        {
            return;
        }
        String type = String.valueOf(requestType);
        // Deleting first keeps one row per type and token, so the lookup's moveToFirst sees the
        // latest response.
        resolver().delete(uri(), Provider.TYPE + "=? AND " + Provider.TOKEN + "=?", new String[] { type, token });
        ContentValues values = new ContentValues();
        values.put(Provider.TYPE, requestType);
        values.put(Provider.TOKEN, token);
        values.put(Provider.DATA, data);
        values.put(Provider.TIME_STAMP, System.currentTimeMillis());
        resolver().insert(uri(), values);

        // A limit of 0 or below skips trimming.
        if (policy[1] > 0)
        {
            // Rows of the type are listed newest first, with _ID breaking ties between equal
            // timestamps, so position maxEntries is the first row past the limit.
            Cursor c = resolver().query(uri(), new String[] { Provider._ID }, Provider.TYPE + "=?", new String[] { type },
                    Provider.TIME_STAMP + " DESC, " + Provider._ID + " DESC");
            if (c != null)
            {
                // Example: maxEntries 3 with 5 rows deletes positions 3 and 4, the two oldest.
                // With 3 or fewer rows, moveToPosition fails and nothing is deleted.
                if (c.moveToPosition(policy[1]))
                {
                    do
                    {
                        resolver().delete(uri(), Provider._ID + "=?", new String[] { c.getString(0) });
                    }
                    while (c.moveToNext());
                }
                c.close();
            }
        }
    }

    /**
     * Replaces the response of every entry of the type whose token contains the given text.
     */
    public synchronized void updateCacheEntry(int requestType, String searchInToken, String data)
    {
        ContentValues values = new ContentValues();
        values.put(Provider.DATA, data);
        // The text is wrapped in % so it matches anywhere in the token, and any % or _ inside it
        // also acts as a LIKE wildcard. The timestamp is not touched, so an updated entry keeps
        // its original age and expires on the same schedule.
        resolver().update(uri(), values, Provider.TYPE + "=? AND " + Provider.TOKEN + " LIKE ?",
                new String[] { String.valueOf(requestType), "%" + searchInToken + "%" });
    }

    /**
     * Replaces the response of the entry of the type stored under exactly this token.
     */
    public synchronized void updateCacheEntryForToken(int requestType, String token, String data)
    {
        ContentValues values = new ContentValues();
        values.put(Provider.DATA, data);
        // Unlike updateCacheEntry this matches the token exactly; it also leaves the timestamp
        // alone and ignores the policy.
        resolver().update(uri(), values, Provider.TYPE + "=? AND " + Provider.TOKEN + "=?",
                new String[] { String.valueOf(requestType), token });
    }

    public synchronized void deleteAllForRequestType(int requestType)
    {
        // Removes every stored row of the type whether or not it has a policy; the policy itself
        // stays set.
        resolver().delete(uri(), Provider.TYPE + "=?", new String[] { String.valueOf(requestType) });
    }
}
