package com.galvanor.geoservices.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvanor.util.WPLog;

/**
 * Runs every time the scheduled alarm fires.
 */

public class ScheduledAlarmReceiver extends BroadcastReceiver
{
    private static final String TAG = "ScheduledAlarmReceiver";

    // Lock used while starting the service
    private static Object mAlarmLock = new Object();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        WPLog.i(TAG, "Receiving ScheduledAlarm, starting the service now");
        // Alarm broadcasts start the service one at a time. beginStartingService also holds its
        // own lock while acquiring the wake lock.
        synchronized (mAlarmLock)
        {
            // start the service for this intent.
            Intent serviceIntent = new Intent(context, DeferredCheckinService.class);
            SystemAlertManager.beginStartingService(context, serviceIntent);
        }

        return;
    }
}
