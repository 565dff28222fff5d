/*
 * Holds one requested check-in as the listing's coordinates, the sign-in token, a target time and
 * a state. It maps to and from a row of DeferredCheckinStore, whose column names are the
 * package-private constants here. toContentValues writes a row and the Cursor constructor reads
 * one back, so both must keep the same columns and encodings.
 */
package com.galvanor.geoservices.checkin;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import java.util.Date;

/**
 * A check-in the user asked for at a listing: who (the sign-in token), where (the listing's
 * place), when (its target time) and how far it got.
 */
public class DeferredCheckin
{
    public static enum CheckinState
    {
        PENDING, IN_PROGRESS
    }

    /**
     * These names are shared with DeferredCheckinStore's table definition and queries; renaming
     * one changes the schema.
     */
    static final String AUTH_TOKEN = "auth_token";
    static final String LATITUDE = "latitude";
    static final String LONGITUDE = "longitude";
    static final String LISTING_ID = "listing_id";
    static final String LISTING_NAME = "listing_name";
    static final String TARGET_TIME = "target_time";
    static final String STATE = "state";
    static final String EVENT_PACKAGE = "event_package";

    private final String mAuthenticationToken;
    private final double mLatitude;
    private final double mLongitude;
    private final String mListingId;
    private final String mListingName;
    /** No target time: the check-in waits for the user to arrive. */
    private Date mTargetTime = new Date(Long.MAX_VALUE);
    private CheckinState mState = CheckinState.PENDING;
    public String eventPackage;

    public DeferredCheckin(String authenticationToken, double latitude, double longitude, String listingId, String listingName)
    {
        mAuthenticationToken = authenticationToken;
        mLatitude = latitude;
        mLongitude = longitude;
        mListingId = listingId;
        mListingName = listingName;
    }

    /** Reads the check-in of the cursor's row, as DeferredCheckinStore keeps it. */
    DeferredCheckin(Cursor c)
    {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from the
        // cursor's projection.
        this(c.getString(c.getColumnIndexOrThrow(AUTH_TOKEN)), c.getDouble(c.getColumnIndexOrThrow(LATITUDE)),
                c.getDouble(c.getColumnIndexOrThrow(LONGITUDE)), c.getString(c.getColumnIndexOrThrow(LISTING_ID)),
                c.getString(c.getColumnIndexOrThrow(LISTING_NAME)));
        mTargetTime = new Date(c.getLong(c.getColumnIndexOrThrow(TARGET_TIME)));
        // The state is stored by enum name. A row holding any other text makes valueOf throw
        // IllegalArgumentException.
        mState = CheckinState.valueOf(c.getString(c.getColumnIndexOrThrow(STATE)));
        eventPackage = c.getString(c.getColumnIndexOrThrow(EVENT_PACKAGE));
    }

    public String getAuthenticationToken()
    {
        return mAuthenticationToken;
    }

    public String getListingId()
    {
        return mListingId;
    }

    public String getListingName()
    {
        return mListingName;
    }

    /** The listing's place. */
    public Location getLocation()
    {
        // A new Location is built on every call, so a caller can change it without affecting this
        // check-in.
        Location location = new Location("checkin");
        location.setLatitude(mLatitude);
        location.setLongitude(mLongitude);
        return location;
    }

    public Date getTargetTime()
    {
        return mTargetTime;
    }

    public void setTargetTime(Date targetTime)
    {
        mTargetTime = targetTime;
    }

    public CheckinState getState()
    {
        return mState;
    }

    public void setState(CheckinState state)
    {
        mState = state;
    }

    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put(AUTH_TOKEN, mAuthenticationToken);
        values.put(LATITUDE, mLatitude);
        values.put(LONGITUDE, mLongitude);
        values.put(LISTING_ID, mListingId);
        values.put(LISTING_NAME, mListingName);
        // The time is stored as epoch milliseconds. A check-in with no target time keeps
        // Long.MAX_VALUE, so it sorts after every dated one.
        values.put(TARGET_TIME, mTargetTime.getTime());
        values.put(STATE, mState.name());
        values.put(EVENT_PACKAGE, eventPackage);
        return values;
    }
}
