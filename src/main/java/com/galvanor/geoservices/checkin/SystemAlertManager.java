/*
 * Registers and removes the platform hooks that drive deferred check-ins: a proximity alert around
 * a location that broadcasts to LocationAlertReceiver, and a repeating wake-up alarm that
 * broadcasts to ScheduledAlarmReceiver. Starting the check-in service goes through one shared
 * partial wake lock, which ReleasePowerLock later lets go. All state is static, and close undoes
 * the alarm, the proximity alert and the wake lock together.
 */
package com.galvanor.geoservices.checkin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;

import com.galvanor.util.WPLog;

public class SystemAlertManager {

	public final static String TAG = "SystemAlertManager";

	public static void addLocationProximityAlert(Context c, Location loc){
		LocationManager lm = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
		// The radius comes from CheckinTimeUtil, and an expiration of -1 keeps the alert
		// registered until it is removed.
		lm.addProximityAlert(loc.getLatitude(), loc.getLongitude(), CheckinTimeUtil.getCheckinRadius(), -1,
				getPendingIntentForLocationProximityAlertReceiver(c, PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	public static void removeLocationProximityAlert(Context c){
		LocationManager lm = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
		// Removal finds the alert because this builds a PendingIntent with the same receiver class
		// and request code 0 as the one passed when the alert was added.
		lm.removeProximityAlert(getPendingIntentForLocationProximityAlertReceiver(c, PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	protected static PendingIntent getPendingIntentForLocationProximityAlertReceiver(Context c, int nFlag){
		Intent intent = new Intent(c, LocationAlertReceiver.class);
		return PendingIntent.getBroadcast(c, 0, intent, nFlag);
	}

	
	public static void registerScheduledAlarmReceiver(Context c){
		WPLog.d(TAG, "Executing registerScheduledAlarmReceiver .. ");
		// Once the alarm is set, later calls do nothing, so a changed time interval in
		// CheckinTimeUtil does not reach the running alarm.
		if(!mAlarmStarted){
			PendingIntent alarmIntent = getPendingIntentForScheduledAlarmReceiver(c);
			AlarmManager alarmManager = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
			long interval = CheckinTimeUtil.getTimeInterval();
			// The first alarm is due at once, and RTC_WAKEUP wakes the device for each one.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, alarmIntent);
			mAlarmStarted =  true;
		}
	}
	
	protected static PendingIntent getPendingIntentForScheduledAlarmReceiver(Context c){
		Intent intent = new Intent(c, ScheduledAlarmReceiver.class);
		// FLAG_CANCEL_CURRENT cancels any matching PendingIntent still pending and hands back a
		// new one.
		return PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	protected static boolean mAlarmStarted = false;
	
	public static void close(Context c){
		WPLog.d(TAG, "Executing close");
		AlarmManager alarmManager = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
		PendingIntent alarmIntent = getPendingIntentForScheduledAlarmReceiver(c);
		alarmManager.cancel(alarmIntent);
		removeLocationProximityAlert(c);
		ReleasePowerLock(c);
	}

	// Lock used while the check-in service is being started
	protected static PowerManager.WakeLock mSystemAlertServicePowerLock;
	protected static final Object mSystemAlartStartingServiceSync = new Object();
	protected static String CheckinServicePowerLock = "CheckinServicePowerLock";
	public static void beginStartingService(Context context, Intent serviceIntent)
	{
		synchronized(mSystemAlartStartingServiceSync)
		{
			WPLog.i(TAG, "beginStartingService ...");
			// The wake lock is created once and then reused by every later call.
			if(mSystemAlertServicePowerLock == null)
			{
				WPLog.i(TAG, "BEGIN beginStartingService - acquiring power lock");
				PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				mSystemAlertServicePowerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CheckinServicePowerLock);
			}
	
			// Wake locks count references by default, so each acquire here needs its own matching
			// release.
			mSystemAlertServicePowerLock.acquire();
			context.startService(serviceIntent);
		}
	}
	
	public static void ReleasePowerLock(Context c){
		synchronized(mSystemAlartStartingServiceSync){
			// A lock is created here if none exists yet, so isHeld can be checked; a new lock is
			// not held, so only the log line below runs.
			if(mSystemAlertServicePowerLock == null){
				WPLog.i(TAG, "FINISHED service for alarm - releasing power lock");
				PowerManager pm = (PowerManager)c.getSystemService(Context.POWER_SERVICE);
				mSystemAlertServicePowerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CheckinServicePowerLock);
			}
			
	        if (mSystemAlertServicePowerLock.isHeld())
            {
                WPLog.i(TAG, "ReleasePowerLock - releasing power lock");
                try
                {
                	// An exception from release is caught and logged, so close still finishes.
                	mSystemAlertServicePowerLock.release();
                }
                catch (Exception e)
                {
                    WPLog.w(TAG, "Exception thrown when attempting to release the power lock: " + e.getLocalizedMessage());
                }
            }
            else
            {
                WPLog.i(TAG, "ReleasePowerLock - power lock not held so release was not called");
            }
		}
	}

}
