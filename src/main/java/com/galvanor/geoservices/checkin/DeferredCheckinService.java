/*
 * Android service that sets up the shared checkin manager and, on each start request, posts a
 * check for pending location-based checkins to its handler. Both onCreate and onStartCommand call
 * DeferredCheckinManager.initialize, which builds the manager and its location and time handlers
 * only when they are missing, so repeated starts reuse them. onDestroy closes the manager and then
 * the system alerts.
 */
package com.galvanor.geoservices.checkin;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.galvanor.util.WPLog;

/** The service class used to handle checkin requests.
 *
 */
public class DeferredCheckinService extends Service
{
    ////////////   Constant/Enum definitions /////////////////
    /** Class name used in logging. */
    public static String TAG = "DeferredCheckinService";

    /**
     * Bound to the looper of the thread that creates the service, so the posted location check
     * runs on that thread after onStartCommand returns.
     */
    Handler mHandler = new Handler();

    //////////// Function/Procedure  definitions ////////////
    @Override
    public void onCreate()
    {
        WPLog.d(TAG, "Executing onCreate");
        super.onCreate();
        helpInitialize();
    }

    @Override
    public void onDestroy()
    {
        WPLog.d(TAG, "Executing onDestroy");
        super.onDestroy();
        // Closes the data store and both handlers held by the manager.
        DeferredCheckinManager.getDCManager().close();
        
        SystemAlertManager.close(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        WPLog.d(TAG, "Executing onStartCommand");
        // Ensures the location handler exists before the posted runnable reads it.
        helpInitialize();
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                WPLog.d(TAG, "Executing onStartCommand - checking location changes");
                IDeferredCheckinLocationHandler locationHandler = DeferredCheckinManager.getLocationHandler();
                locationHandler.checkLocation();
            }
        });
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    /* 
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    protected void helpInitialize()
    {
        WPLog.d(TAG, "Initilaize DeferredCheckinManager");
        DeferredCheckinManager.initialize(getApplicationContext());
    }
}
