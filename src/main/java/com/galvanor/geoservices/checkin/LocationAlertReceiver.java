package com.galvanor.geoservices.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvanor.util.WPLog;

/** The broadcast receiver for asynchronous location alert, this will activate
 * the DeferredCheckin service that registers the listener to get new location 
 * for the service action when any registered proximity triggered.
 *
 */
public class LocationAlertReceiver extends BroadcastReceiver
{
    ////////////   Constant/Enum definitions /////////////////
    /** Class name used in logging. */
    private static final String TAG = "LocationAlertReceiver";
    private static Object mLocationReceiverLock = new Object();

    //////////// Function/Procedure  definitions ////////////

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The lock is static, so onReceive calls are serialized across all receiver instances.
        synchronized (mLocationReceiverLock)
        {
            WPLog.i(TAG,
                    "Receiving location alert, starting the checkin service now");
            Intent serviceIntent =
                    new Intent(context, DeferredCheckinService.class);

            // Each proximity alert starts the service, or redelivers to it, and its onStartCommand
            // then posts a location check.
            SystemAlertManager.beginStartingService(context, serviceIntent);
        }
    }

}
