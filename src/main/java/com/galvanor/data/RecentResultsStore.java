/*
 * Keeps a history of business listings in its own SQLite database, one row per listing UID holding
 * the listing's JSON and a timestamp. A single process-wide instance, created by getInstance,
 * holds an open writable database, and every public method is synchronized on that instance so
 * reads and writes do not interleave. Adding a listing that is already stored only refreshes its
 * timestamp. Reads return listings newer than a cutoff, newest first, and the expire methods
 * delete rows older than a cutoff.
 */
package com.galvanor.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galvanor.service.data.BusinessListing;
import com.galvanor.util.WPLog;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentResultsStore
{

	private static final String TAG = "RecentResultsStore";

	/**
	 * Default maximum age in milliseconds: 15552000000 / 86400000 = 180 days.
	 */
	private static final long RESULT_EXPIRATION_DURATION = 15552000000L;

	private SQLiteDatabase db;
	/**
	 * volatile lets the unsynchronized first check in getInstance see a fully built instance,
	 * while sync guards its creation.
	 */
	private static volatile RecentResultsStore instance = null;
	private static Object sync = new Object();

	private static final String DATABASE_NAME = "localicious_recent_results";
	private static final int DATABASE_VERSION = 1;

	private static final String RESULTS_TABLE_NAME = "recent_results";

	private class RecentResultsOpenHelper extends SQLiteOpenHelper
	{
		public RecentResultsOpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database)
		{
			WPLog.i(TAG, "Creating database: " + DATABASE_NAME + " (v" + DATABASE_VERSION + " - table: " + RESULTS_TABLE_NAME);
			String sqlTableCreation = "CREATE TABLE IF NOT EXISTS " + RESULTS_TABLE_NAME + " (UID TEXT NOT NULL, CREATE_TIMESTAMP LONG NOT NULL, " + "RESULT BLOB NOT NULL);";
			database.execSQL(sqlTableCreation);
			String timestampIndex = "CREATE INDEX IF NOT EXISTS timestampIndex ON " + RESULTS_TABLE_NAME + " (CREATE_TIMESTAMP);";
			database.execSQL(timestampIndex);
			String uidIndex = "CREATE INDEX IF NOT EXISTS uidIndex ON " + RESULTS_TABLE_NAME + " (UID)";
			database.execSQL(uidIndex);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}

	}

	/**
	 * Opens the database right away, creating it on first run; this connection serves every later
	 * call on the singleton.
	 */
	private RecentResultsStore(Context ctx)
	{
		RecentResultsOpenHelper helper = new RecentResultsOpenHelper(ctx);
		this.db = helper.getWritableDatabase();
	}

	/**
	 * Only the context from the first call is used; later calls return the same store whatever
	 * context they pass.
	 */
	public static RecentResultsStore getInstance(Context ctx)
	{
		if (instance == null)
		{
			synchronized (sync)
			{
				if (instance == null)
				{
					instance = new RecentResultsStore(ctx);
				}
			}
		}
		return instance;
	}

	public synchronized long addRecentResult(BusinessListing result)
	{
		long now = new Date().getTime();
		return addRecentResult(result, now);
	}

	/**
	 * If the UID is already stored, only CREATE_TIMESTAMP changes and the stored JSON stays as it
	 * was. The timestamp is returned even when serialization fails and nothing is written.
	 */
	public synchronized long addRecentResult(BusinessListing result, long timestamp)
	{
		if (!resultExists(result))
		{
			try
			{
				ContentValues v = new ContentValues();
				v.put("UID", result.uid);
				v.put("CREATE_TIMESTAMP", timestamp);
				v.put("RESULT", result.toJSON().toString());
				db.insert(RecentResultsStore.RESULTS_TABLE_NAME, "", v);

			}
			catch (JSONException e)
			{
				WPLog.e(TAG, "Serialization error", e);
			}
		}
		else
		// Update the data time
		{
			updateTimeForResult(result, timestamp);
		}
		return timestamp;
	}

	public synchronized boolean resultExists(BusinessListing result)
	{
		String whereClause = "UID = ?";
		Cursor c = db.query(RESULTS_TABLE_NAME, null, whereClause, new String[] { String.valueOf(result.uid) }, null, null, null);
		boolean dataExists = c.moveToNext();
		c.close();
		return dataExists;
	}

	public synchronized int updateTimeForResult(BusinessListing result, long timestamp)
	{
		ContentValues cv = new ContentValues();
		cv.put("CREATE_TIMESTAMP", timestamp);
		return db.update(RESULTS_TABLE_NAME, cv, "UID = ?", new String[] { String.valueOf(result.uid) });
	}

	/**
	 * Finds the row by oldUid and overwrites its UID, JSON and timestamp, so a listing whose uid
	 * changed keeps a single row. Returns 0 when no row has oldUid or when serialization fails.
	 */
	public synchronized int updateResultStore(BusinessListing result, String oldUid)
	{
		int updateCount = 0;
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("CREATE_TIMESTAMP", new Date().getTime());
			cv.put("RESULT", result.toJSON().toString());
			cv.put("UID", result.uid);
			updateCount += db.update(RESULTS_TABLE_NAME, cv, "UID = ?", new String[] { String.valueOf(oldUid) });
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return updateCount;
	}

	public synchronized ArrayList<BusinessListing> getRecentResults()
	{
		return getRecentResults(RESULT_EXPIRATION_DURATION);
	}

	/**
	 * The cutoff is now minus maxAgeInMillis. For example, at now = 1,000,000 with a max age of
	 * 400,000, only rows stamped at 600,000 or later come back. Rows whose JSON fails to parse are
	 * logged and skipped.
	 */
	public synchronized ArrayList<BusinessListing> getRecentResults(long maxAgeInMillis)
	{
		ArrayList<BusinessListing> results = new ArrayList<BusinessListing>();

		long resultTime = new Date().getTime() - maxAgeInMillis;

		Cursor c = db.query(RESULTS_TABLE_NAME, null, "CREATE_TIMESTAMP >= " + resultTime, null, null, null, "CREATE_TIMESTAMP DESC");

		while (c.moveToNext())
		{
			String data = null;

			int colIndex = c.getColumnIndexOrThrow("RESULT");
			data = c.getString(colIndex);

			BusinessListing lb = new BusinessListing();

			try
			{
				lb.fromJSON(new JSONObject(data));
				results.add(lb);
			}
			catch (JSONException e)
			{
				WPLog.e(TAG, "Serialization error", e);
			}
		}
		c.close();
		return results;
	}

	public synchronized void expireResults()
	{
		expireRecentResults();
	}

	public synchronized void expireRecentResults()
	{
		expireRecentResults(RESULT_EXPIRATION_DURATION);
	}

	public synchronized void expireRecentResults(long maxAgeInMillis)
	{
		long resultTime = new Date().getTime() - maxAgeInMillis;
		expireRecentResultsOlderThanTimestamp(resultTime);
	}

	/**
	 * Uses a strict less-than, so a row stamped exactly at the cutoff survives, consistent with
	 * the >= used when reading.
	 */
	public synchronized void expireRecentResultsOlderThanTimestamp(long explicitTimestamp)
	{
		db.execSQL("DELETE FROM " + RESULTS_TABLE_NAME + " WHERE CREATE_TIMESTAMP < " + explicitTimestamp);
	}

	/**
	 * A max age of 0 puts the cutoff at the current time, which removes every row stamped before
	 * now; a row stamped in the future through the timestamp overload of addRecentResult is kept.
	 */
	public synchronized void clearRecentResults()
	{
		expireRecentResults(0L);
	}

}
