/*
 * Keeps the signed-in user's token and the user's chosen location in the library's preference
 * file, on top of PreferenceUtil. Unlike the base setters, these commit at once, and doing so also
 * writes any values staged earlier on this instance's editor. The location is stored as a name and
 * two floats, and whether a location exists depends on the name alone.
 */
package com.galvanor.util;

import android.content.Context;
import android.text.TextUtils;

import com.galvanor.service.data.GeoLocation;

/**
 * The library's preferences with the signed-in user's token and the user's own location. These
 * setters commit at once.
 */
public class WPLibPreferenceUtil extends PreferenceUtil
{
    private static final String AUTHENTICATION_TOKEN = "authentication_token";
    private static final String USER_LOCATION_NAME = "user_location_name";
    private static final String USER_LOCATION_LATITUDE = "user_location_latitude";
    private static final String USER_LOCATION_LONGITUDE = "user_location_longitude";

    protected WPLibPreferenceUtil(Context context)
    {
        super(context);
    }

    public static WPLibPreferenceUtil forContext(Context context)
    {
        return new WPLibPreferenceUtil(context);
    }

    /**
     * @return the token, or null when the user is not signed in
     */
    public String getAuthenticationToken()
    {
        String token = mPreferences.getString(AUTHENTICATION_TOKEN, null);
        // A stored empty string counts as signed out, so writing "" signs the user out without
        // removing the key.
        return TextUtils.isEmpty(token) ? null : token;
    }

    /**
     * An empty token signs the user out.
     */
    public void setAuthenticationToken(String token)
    {
        // Committing here also writes anything staged earlier through the base setters on this
        // instance.
        mEditor.putString(AUTHENTICATION_TOKEN, token).commit();
    }

    /**
     * @return the location the user stored, or null
     */
    public GeoLocation getUserLocationPreference()
    {
        String name = mPreferences.getString(USER_LOCATION_NAME, null);
        // The name decides whether a location exists; coordinates stored without a name are
        // ignored.
        if (name == null)
        {
            return null;
        }
        // The coordinates come back as floats with about seven significant digits, so a latitude
        // such as 47.478579 may differ in its last decimal place.
        GeoLocation location = new GeoLocation(mPreferences.getFloat(USER_LOCATION_LATITUDE, 0), mPreferences.getFloat(USER_LOCATION_LONGITUDE, 0));
        location.name = name;
        return location;
    }

    public void setUserLocationPreference(GeoLocation location)
    {
        // The doubles are narrowed to float when stored; a null name is stored as a removed key,
        // so the location then reads back as absent.
        mEditor.putString(USER_LOCATION_NAME, location.name).putFloat(USER_LOCATION_LATITUDE, (float) location.latitude)
                .putFloat(USER_LOCATION_LONGITUDE, (float) location.longitude).commit();
    }
}
