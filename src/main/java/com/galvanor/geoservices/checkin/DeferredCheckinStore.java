/*
 * Persists deferred check-ins in one SQLite table through a single shared helper, with every
 * public method synchronized on that instance. Rows are keyed in practice by listing ID: create
 * replaces, update and delete match on it, and the UNIQUE column enforces it. The lookups read
 * pending rows ordered by target time. They then narrow the rows in memory by distance from a
 * location and, in the four-argument form, by whether the target time has come.
 */
package com.galvanor.geoservices.checkin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.Date;

/**
 * The check-ins not done yet, kept in a database so they outlive the app's process. A listing has
 * at most one.
 */
public class DeferredCheckinStore extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "deferred_checkins.db";
    private static final String TABLE = "deferred_checkin";

    private static DeferredCheckinStore mStore;

    private DeferredCheckinStore(Context context)
    {
        super(context, DATABASE_NAME, null, 1);
    }

    public static synchronized DeferredCheckinStore getDeferredCheckinStore(Context context)
    {
        if (mStore == null)
        {
            // The application context is held instead of the caller's, so the shared helper does
            // not keep an activity alive.
            mStore = new DeferredCheckinStore(context.getApplicationContext());
        }
        return mStore;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The UNIQUE listing column is what makes replace() drop an earlier row for the same
        // listing, which enforces one check-in per listing.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, " + DeferredCheckin.AUTH_TOKEN + " TEXT, "
                + DeferredCheckin.LATITUDE + " REAL, " + DeferredCheckin.LONGITUDE + " REAL, " + DeferredCheckin.LISTING_ID
                + " TEXT UNIQUE, " + DeferredCheckin.LISTING_NAME + " TEXT, " + DeferredCheckin.TARGET_TIME + " INTEGER, "
                + DeferredCheckin.STATE + " TEXT, " + DeferredCheckin.EVENT_PACKAGE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /** Keeps the check-in, replacing an earlier one at the same listing. */
    public synchronized void create(DeferredCheckin dc)
    {
        // This is SQLite INSERT OR REPLACE: a row with the same listing ID is deleted and the new
        // one inserted with a fresh _id.
        getWritableDatabase().replace(TABLE, null, dc.toContentValues());
    }

    public synchronized void update(DeferredCheckin dc)
    {
        // Matches on listing ID, so when no row exists for the listing nothing is written.
        getWritableDatabase().update(TABLE, dc.toContentValues(), DeferredCheckin.LISTING_ID + "=?", new String[] { dc.getListingId() });
    }

    public synchronized void delete(DeferredCheckin dc)
    {
        getWritableDatabase().delete(TABLE, DeferredCheckin.LISTING_ID + "=?", new String[] { dc.getListingId() });
    }

    private ArrayList<DeferredCheckin> query(String selection, String... args)
    {
        ArrayList<DeferredCheckin> list = new ArrayList<DeferredCheckin>();
        // All columns are read, ordered by target time ascending, so dated check-ins come first
        // and undated ones (Long.MAX_VALUE) last. This helper is not synchronized itself and is
        // only reached from synchronized methods.
        Cursor c = getReadableDatabase().query(TABLE, null, selection, args, null, null, DeferredCheckin.TARGET_TIME);
        while (c.moveToNext())
        {
            list.add(new DeferredCheckin(c));
        }
        c.close();
        return list;
    }

    public synchronized ArrayList<DeferredCheckin> getAllPendingCheckinList()
    {
        return query(DeferredCheckin.STATE + "=?", DeferredCheckin.CheckinState.PENDING.name());
    }

    public synchronized ArrayList<DeferredCheckin> getAllPendingCheckinListForListingID(String listingId)
    {
        return query(DeferredCheckin.STATE + "=? AND " + DeferredCheckin.LISTING_ID + "=?", DeferredCheckin.CheckinState.PENDING.name(),
                listingId);
    }

    /**
     * @param radius in meters; null for the check-in radius of CheckinTimeUtil
     * @return the pending check-ins whose place is within the radius of the location
     */
    public synchronized ArrayList<DeferredCheckin> getCheckinListByLocationAndTime(double latitude, double longitude, Float radius)
    {
        // A null radius means 200 meters.
        float limit = radius == null ? CheckinTimeUtil.getCheckinRadius() : radius;
        ArrayList<DeferredCheckin> near = new ArrayList<DeferredCheckin>();
        for (DeferredCheckin dc : getAllPendingCheckinList())
        {
            float[] distance = new float[1];
            Location place = dc.getLocation();
            Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), distance);
            // The limit is inclusive. Example: with the default radius, a place 200 m away is kept
            // and one 250 m away is not.
            if (distance[0] <= limit)
            {
                near.add(dc);
            }
        }
        return near;
    }

    /**
     * @return the pending check-ins near the location whose target time has come by the given time
     */
    public synchronized ArrayList<DeferredCheckin> getCheckinListByLocationAndTime(double latitude, double longitude, Float radius, Date time)
    {
        ArrayList<DeferredCheckin> due = new ArrayList<DeferredCheckin>();
        for (DeferredCheckin dc : getCheckinListByLocationAndTime(latitude, longitude, radius))
        {
            // Keeps target times at or before the given time. A check-in with no target time
            // (Long.MAX_VALUE) is never due here.
            if (!dc.getTargetTime().after(time))
            {
                due.add(dc);
            }
        }
        return due;
    }
}
