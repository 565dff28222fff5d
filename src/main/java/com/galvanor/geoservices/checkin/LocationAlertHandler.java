/*
 * Gets one device location fix when deferred checkins are pending and passes it to the shared
 * location logic. checkLocation asks the store for pending checkins, and then either releases the
 * power lock at once or registers a one-shot listener, requests a location and runs a looper it
 * prepared. The listener records the fix as the current location, which doCheckin later reads,
 * then handles it, unregisters itself and releases the lock. A failed request falls back to the
 * last known location. The DeferredCheckinManager must exist before construction, because the
 * constructor reads its context.
 */
package com.galvanor.geoservices.checkin;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.galvanor.geoservices.WPLocationManager;
import com.galvanor.util.WPLog;

import java.util.ArrayList;

/** This class requests the device location in order to trigger
 * Alert-based deferred checkin.
 * 
 *
 */
public class LocationAlertHandler extends LocationTimeBase
{
    ////////////   Constant/Enum definitions /////////////////
    /** Class name used in logging. */
    public static final String TAG = "ScheduledLocationHandler";

    ///////////   Data element definitions  //////////////////
    protected static int mnTotalLocationCall = 0;
    /**
     * Owned by this handler and closed in close().
     */
    protected WPLocationManager mWPLocMgr = null;
    //////////// Constructor/destructor definitions /////////////

    public LocationAlertHandler()
    {
        // initialize creates the manager before this handler, so getDCManager is not null here.
        Context context = DeferredCheckinManager.getDCManager().getContext();
        mWPLocMgr = new WPLocationManager(context);
    }

    //////////// Function/Procedure  definitions ////////////
    @Override
    public void close()
    {
        mWPLocMgr.removeWPLocationListener(onLocationChange); 
        mWPLocMgr.close();
        quitLooper();
    }

    /** The callback of getting new location.
     * 
     */
    WPLocationManager.WPLocationListener onLocationChange =
            new WPLocationManager.WPLocationListener()
            {
                @Override
                public void locationResult(Location newLoc)
                {
                    if (newLoc != null)
                    {
                        WPLog.d(TAG,
                                "Executing ScheduledLocationHandler.onLocationChange.locationResult where location = "
                                        + newLoc.toString());
                        // Stored so that LocationTimeBase.getCurrentLocation, used by doCheckin,
                        // has a position to return.
                        LocationTimeBase.setCurrentLocation(newLoc);
                        
                        handleLocationChange(newLoc);
                    }
                    // Runs whether or not the fix was null, so every result ends the request and
                    // frees the lock.
                    mWPLocMgr.removeWPLocationListener(onLocationChange);
                    SystemAlertManager.ReleasePowerLock(DeferredCheckinManager
                            .getDCManager().getContext());
                }

                @Override
                public void locationRequestFailed(int errorCode)
                {
                    WPLog.d(TAG,
                            "Executing ScheduledLocationHandler.onLocationChange.locationRequestFailed where errorCode = "
                                    + errorCode);
                    
                    // Fall back to the last known location
                    Location newLoc = 
                            mWPLocMgr.getLastKnownLocation((int)CheckinTimeUtil
                                    .getTimeInterval() / 2);
                    // Half the checkin interval is passed to the lookup; for example, an interval
                    // of 600000 passes 300000.
                    if (newLoc != null)
                    {
                        // Goes through the success path, which stores and handles the location,
                        // removes the listener and releases the lock.
                        locationResult(newLoc);
                    }
                    else
                    {
                        // With no fix of any kind, the lock is still released so that it is not
                        // left held.
                        SystemAlertManager.ReleasePowerLock(DeferredCheckinManager
                                .getDCManager().getContext());
                    }
                    mWPLocMgr.removeWPLocationListener(onLocationChange);
                }
            };

    @Override
    public void checkLocation()
    {
        WPLog.d(TAG, "Executing ScheduledLocationHandler.checkLocation");
        // Should prepare in thread for looper
        boolean bPreparedLooper = Looper.myLooper() == null;
        if (bPreparedLooper)
        {
            Looper.prepare();
        }
        
        // First see if there is any checkin needed
        ArrayList<DeferredCheckin> dcList =
                DeferredCheckinManager.getDCManager().getDataStore()
                        .getAllPendingCheckinList();
        // With no pending checkins no location is requested and the lock is released immediately.
        if (dcList.size() == 0)
        {
            WPLog.d(TAG,
                    "Executing ScheduledLocationHandler.checkLocation - "
                            + "NO pending checkins - Skip");
            SystemAlertManager.ReleasePowerLock(DeferredCheckinManager
                    .getDCManager().getContext());
        }
        else
        {
            WPLog.d(TAG,
                    "Executing ScheduledLocationHandler.checkLocation - "
                            + "requesting location update");
            
            mWPLocMgr.addWPLocationListener(onLocationChange);
            mWPLocMgr.getDeviceLocation(0);
            // Static, so it counts requests across all instances; it is only logged.
            ++mnTotalLocationCall;
            WPLog.d(TAG, "NOTICE - total Location calls=" + mnTotalLocationCall);
            // A looper prepared here runs after the request, to deliver its location updates.
            if (bPreparedLooper)
            {
                Looper.loop();
            }
        }
    }

    protected void quitLooper()
    {
        try
        {
            // Quits the looper of the calling thread. On the main thread Android refuses with a
            // RuntimeException, which is logged here instead of being thrown.
            if (Looper.myLooper() != null)
            {
                Looper.myLooper().quit();
            }
        }
        catch (RuntimeException re)
        {
            WPLog.w(TAG, "quitLooper - getting run-time exception: "
                    + re.getStackTrace().toString());
        }
    }

}
