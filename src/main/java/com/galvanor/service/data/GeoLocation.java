/*
 * Makes WPGeoLocation's position Parcelable as its own type: each constructor passes straight to
 * WPGeoLocation, and CREATOR rebuilds a GeoLocation, not a WPGeoLocation, from the Parcel.
 */
package com.galvanor.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvanor.service.v2.data.WPGeoLocation;

/**
 * A position, as WPGeoLocation holds it, that comes back from a Parcel as a GeoLocation.
 */
public class GeoLocation extends WPGeoLocation
{
    public GeoLocation()
    {
    }

    public GeoLocation(double lat, double lng)
    {
        super(lat, lng);
    }

    public GeoLocation(Parcel parcel)
    {
        super(parcel);
    }

    public static final Parcelable.Creator<GeoLocation> CREATOR = new Parcelable.Creator<GeoLocation>() {

        @Override
        public GeoLocation createFromParcel(Parcel source) {
            // The Parcel is read by WPGeoLocation's own Parcel constructor.
            return new GeoLocation(source);
        }

        @Override
        public GeoLocation[] newArray(int size) {
            return new GeoLocation[size];
        }
    };
}
