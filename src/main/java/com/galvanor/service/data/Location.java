/*
 * Maps a neighborhood or city to and from JSON: id, name, city and state as strings, an optional
 * nested GeoLocation and a LocationType. The type is written as the constant's name and read back
 * by a case-insensitive match against every constant, so toJSON's output parses into the same
 * type.
 */
package com.galvanor.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvanor.util.WPLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place the API knows: a neighborhood or a city.
 */
public class Location extends Result
{
    /**
     * Stored by its ordinal, so the order of the constants stays.
     */
    public static enum LocationType
    {
        UNKNOWN, NEIGHBORHOOD, CITY;

        /**
         * Any index out of range, -1 included, gives UNKNOWN.
         */
        public static LocationType valueOf(int index)
        {
            LocationType[] values = LocationType.values();
            // For example, 2 gives CITY and 3 gives UNKNOWN.
            return index >= 0 && index < values.length ? values[index] : UNKNOWN;
        }
    }

    public String id;
    public String name;
    public String city;
    public String state;
    public GeoLocation geoLocation;
    public LocationType locationType;

    public Location()
    {
    }

    public Location(Parcel in) throws JSONException
    {
        super(in);
    }

    @Override
    public void fromJSON(JSONObject obj) throws JSONException
    {
        // With a null default a missing key stays null, and toJSON's putOpt then leaves it out
        // again.
        id = obj.optString("id", null);
        name = obj.optString("name", null);
        city = obj.optString("city", null);
        state = obj.optString("state", null);
        JSONObject geo = obj.optJSONObject("geo_location");
        if (geo != null)
        {
            geoLocation = new GeoLocation();
            geoLocation.fromJSON(geo);
        }
        // Starts as UNKNOWN, so it stays UNKNOWN when "location_type" is missing (read as "") or
        // matches no constant.
        locationType = LocationType.UNKNOWN;
        String type = obj.optString("location_type");
        for (LocationType value : LocationType.values())
        {
            // Case is ignored: "city" and "CITY" both give CITY.
            if (value.name().equalsIgnoreCase(type))
            {
                locationType = value;
            }
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        JSONObject obj = new JSONObject();
        obj.putOpt("id", id);
        obj.putOpt("name", name);
        obj.putOpt("city", city);
        obj.putOpt("state", state);
        if (geoLocation != null)
        {
            obj.put("geo_location", geoLocation.toJSON());
        }
        // Null only when fromJSON was never called on this object, and then no "location_type" key
        // is written.
        if (locationType != null)
        {
            obj.put("location_type", locationType.name());
        }
        return obj;
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {

        @Override
        public Location createFromParcel(Parcel source) {
            Location location = null;
            try
            {
                location = new Location(source);
            }
            catch (JSONException e)
            {
                WPLog.e("PARCELABLE", "error constructing from Parcel", e);
            }
            return location;
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}
