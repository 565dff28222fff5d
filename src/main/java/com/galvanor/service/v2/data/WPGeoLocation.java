/*
 * Stores a latitude and longitude with a 60-bit geohash computed from them, and converts the point
 * to JSON, a Parcel and provider column values. The two-argument constructor, fromJSON and the
 * Parcel read each recompute the hash. Code that assigns latitude or longitude directly must call
 * recalculateGeoHash itself, and toString and toGeoHashPrefixString need the hash to be set.
 * Distances are returned in miles.
 */
package com.galvanor.service.v2.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import ch.hsr.geohash.GeoHash;

import org.json.JSONException;
import org.json.JSONObject;

public class WPGeoLocation extends WPDataObject implements Parcelable {
	public double latitude;
	public double longitude;
	public GeoHash geoHash;
	public String name;

    /**
     * Four base32 characters carry 20 of the hash's bits, a coarse cell returned by
     * toGeoHashPrefixString. The full 60-bit hash has 12 characters, so that substring stays in
     * range.
     */
    public static final int GEOHASH_SEARCH_PREFIX_CHARS = 4;
    public static final int GEOHASH_BIT_PRECISION = 60; // 30 lat bits, 30 lng bits

    /**
     * Multiplier from meters to miles: 1609.344 m times it is about 1.0 mile.
     */
    private final static float METER_TO_MILES = 0.0006213712f;

    public WPGeoLocation() {
    }

    public WPGeoLocation(double lat, double lng) {
        this.latitude = lat;
        this.longitude = lng;
        recalculateGeoHash();
    }

    public WPGeoLocation(Parcel parcel) {
        readFromParcel(parcel);
    }

    public void recalculateGeoHash() {
        this.geoHash = GeoHash.withBitPrecision(this.latitude, this.longitude,
                GEOHASH_BIT_PRECISION);
    }

    @Override
    public void fromJSON(JSONObject rootObject) {
        if (rootObject != null) {
            // optDouble yields NaN for a missing or non-numeric value, which toJSON later detects
            // and leaves out.
            this.latitude = rootObject.optDouble("latitude");
            this.longitude = rootObject.optDouble("longitude");
            this.recalculateGeoHash();
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();
        if (!Double.isNaN(this.latitude)) {
            // Coordinates are written as strings, not JSON numbers.
            result.putOpt("latitude", Double.toString(this.latitude));
        }
        if (!Double.isNaN(this.longitude)) {
            result.putOpt("longitude", Double.toString(this.longitude));
        }
        if (this.geoHash != null) {
            result.putOpt("geo_hash", this.geoHash.toString());
        }
        result.putOpt("name", this.name);
        return result;

    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("latitude: " + this.latitude + "\n");
        result.append("longitude: " + this.longitude + "\n");
        result.append("geo_hash: " + this.geoHash.toString() + "\n");

        return result.toString();
    }

    public Float distanceToPoint(double pLat, double pLong) {
        float[] results = new float[5];
        // results[0] receives the distance in meters, which is converted to miles below.
        Location.distanceBetween(pLat, pLong, this.latitude, this.longitude,
                results);
        return new Float((results[0] * METER_TO_MILES));
    }

    public Float distanceToLocation(Location loc) {
        return distanceToPoint(loc.getLatitude(), loc.getLongitude());
    }

    public Float distanceToAddress(double latitude, double longitude) {
        return distanceToPoint(latitude, longitude);
    }

    public String toGeoHashPrefixString() {
        return this.geoHash.toBase32().substring(0, GEOHASH_SEARCH_PREFIX_CHARS);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match readFromParcel; the geohash is not written and is
        // recomputed on read.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(name);
    }

    private void readFromParcel(Parcel src) {
        latitude = src.readDouble();
        longitude = src.readDouble();
        name = src.readString();
        recalculateGeoHash();
    }

    public static final Parcelable.Creator<WPGeoLocation> CREATOR = new Parcelable.Creator<WPGeoLocation>() {
        @Override
        public WPGeoLocation createFromParcel(Parcel source) {
            return new WPGeoLocation(source);
        }

        @Override
        public WPGeoLocation[] newArray(int size) {
            return new WPGeoLocation[size];
        }
    };

    interface IDataBaseColumns {
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
    }

    public static final class Provider implements IDataBaseColumns {
        public static ContentValues getContentValues(WPGeoLocation geoLocation) {
            ContentValues result = new ContentValues();
            // Only the coordinates go to the provider; the name and the hash are not stored.
            result.put(LATITUDE, geoLocation.latitude);
            result.put(LONGITUDE, geoLocation.longitude);
            return result;
        }

        /**
         * Returns null unless both coordinate columns exist and hold non-null values, so callers
         * get no geolocation rather than a point at 0,0.
         */
        public static WPGeoLocation fromCursor(Cursor cr) {
            int columnLatitude = cr.getColumnIndex(LATITUDE);
            int columnLongitude = cr.getColumnIndex(LONGITUDE);
            if (columnLatitude != -1 && !cr.isNull(columnLatitude)
                    && columnLongitude != -1 && !cr.isNull(columnLongitude)) {
                return new WPGeoLocation(cr.getDouble(columnLatitude),
                        cr.getDouble(columnLongitude));
            } else {
                return null;
            }
        }
    }
}
