package com.galvanor.geoservices.checkin;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.galvanor.util.WPLog;

/** This class listens to location changes to determine if
 * the checkin alert needs to be triggered.
 * 
 *
 */
public abstract class LocationChangeHandler extends LocationTimeBase implements LocationListener
{
    ////////////   Constant/Enum definitions /////////////////
    /** Class name used in logging. */
    public static final String TAG = "LocationChangeReceiver";

    //////////// Function/Procedure  definitions ////////////
    @Override
    public void onLocationChanged(Location loc)
    {
        // Whether a checkin matched this location is passed on to updateApproach.
        WPLog.d(TAG, "Executing onLocationChanged");
        boolean bFoundCheckin = handleLocationChange(loc);
        updateApproach(bFoundCheckin, loc);
    }

    
    /**
     * The provider callbacks only log. Enabling or disabling a provider changes no checkin state.
     */
    @Override
    public void onProviderDisabled(String provider)
    {
        
        WPLog.d(TAG, "Executing onProviderDisabled");
        
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        WPLog.d(TAG, "Executing onProviderEnabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        WPLog.d(TAG, "Executing onStatusChanged");
    }
    //////////// Constructor/destructor definitions /////////////

    public LocationChangeHandler(Context ctx)
    {
        // The context argument is not used.
        setUpApproach();
    }

}
