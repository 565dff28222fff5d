/*
 * Runs a timed, multi-provider search for a device fix and also keeps a place name typed by the
 * user in the library preferences. requestLatestLocation registers the internal listener on every
 * enabled non-passive provider and schedules a timeout. Each fix is kept per provider, and the
 * search ends when every provider has reported or one fix is within 60 metres; the most accurate
 * stored fix is reported and updates are removed. A timeout with no fix sends a failure and starts
 * a 60 second task that reports a later fix or a second failure. Unlike LocationHelper, no interim
 * results are sent and fixes are not checked for age.
 */
package com.galvanor.geoservices;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.galvanor.service.data.GeoLocation;
import com.galvanor.util.WPLibPreferenceUtil;
import com.galvanor.util.WPLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * WPLocationManager provides a central location to direct all location related operations Location updates are retrieved and set via internal listener These updates are filtered so that interested listeners do not over saturate user GUI with location updates.
 * This manager also interfaces with libprefs to store and retrieve location preferences
 * This class expects to be closed (close()) when it is no longer used to cleanup other threads that might be running
 */
public class WPLocationManager {
   public static final int ERROR_CODE_NO_PROVIDERS_AVAILABLE = 0;
   public static final int ERROR_CODE_REQUEST_TIMED_OUT = 1;
   public static final int ERROR_CODE_NO_LOCATIONS_AVAILABLE = 2;

   private static final int DEFAULT_TIMEOUT_MILLIS = 5000;
   private static final int DEFAULT_BACKGROUND_TIMEOUT_MILLIS = 60000;
   private static final long MINS_IN_MILI = 60000;
   /**
    * Metres; a fix within this radius ends the search at once.
    */
   private static final int ACCEPTABLE_ACCURACY = 60;
   private static final String PASSIVE_PROVIDER = "passive";
   private static final String TAG = "WPLocationManager";
   private CopyOnWriteArrayList<WPLocationListener> mListeners;
   private LocationManager mLocationManager;
   private InternalLocationListener mLocationListener;
   private WPLibPreferenceUtil prefs;
   private int timeoutMillis;
   private CancelTimerTask mCancelTimerTask;
   private Timer cancelTimer;
   /**
    * Best fix per registered provider, null until that provider reports; recreated by each search.
    */
   private HashMap<String, Location> mLocationResponses;
   private Timer mCancelBackgroundTimer;
   private CancelBackgroundTimerTask mCancelBackgroundTimerTask;

   /**
    * The listener list, preferences and timers are only created when the system returns a
    * LocationManager.
    */
   public WPLocationManager(Context context) {
      mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      mLocationListener = new InternalLocationListener();
      if (mLocationManager != null) {
         timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
         mListeners = new CopyOnWriteArrayList<WPLocationListener>();
         prefs = WPLibPreferenceUtil.forContext(context);
         cancelTimer = new Timer();
         mCancelBackgroundTimer = new Timer();
      }
   }


   /**
    * The given value replaces the 5000 ms timeout; zero or less schedules no timeout.
    */
   public WPLocationManager(Context context, int getLocationTimeoutMillis) {
      this(context);
      timeoutMillis = getLocationTimeoutMillis;
   }

   /**
    * These listeners must be closed/removed when done being used otherwise this instance holds a reference to them and they may leak
    */
   public void close() {
      mLocationManager.removeUpdates(mLocationListener);
      // Only the pending tasks are cancelled: a closed manager may search again, and then
      // schedules on the same timers.
      if (mCancelTimerTask != null) {
         mCancelTimerTask.cancel();
      }
      if (mCancelBackgroundTimerTask != null) {
         mCancelBackgroundTimerTask.cancel();
      }
      for (WPLocationListener listener : new ArrayList<WPLocationListener>(mListeners)) {
         removeWPLocationListener(listener);
      }
   }


   public void addWPLocationListener(WPLocationListener listener) {
      // Null and duplicate listeners are ignored.
      if (listener != null && !mListeners.contains(listener)) {
         mListeners.add(listener);
      }
   }


   public void removeWPLocationListener(WPLocationListener listener) {
      if (listener != null && mListeners.contains(listener)) {
         mListeners.remove(listener);
      }
   }

   /**
    * Returns whatever GeoLocation the preferences hold.
    */
   public GeoLocation getUserStoredLocation() {
      return prefs.getUserLocationPreference();
   }

   public void storeUserEnteredLocation(String location) {
      // Only the name is set on the stored GeoLocation; its other fields stay as the constructor
      // leaves them.
      GeoLocation wpLocation = new GeoLocation();
      wpLocation.name = location;
      prefs.setUserLocationPreference(wpLocation);
   }

   /**
    * Starts a search whose outcome arrives through the listeners, and returns the newest cached
    * fix within thresholdMins, or null.
    */
   public Location getDeviceLocation(int thresholdMins) {
      requestLatestLocation(timeoutMillis);
      return getLastKnownLocation(thresholdMins);
   }

   /**
    * provides last known location across all providers
    */
   public Location getLastKnownLocation(int thresholdMins) {
      // Newest cached fix over enabled and all providers; enabled ones are looked up twice.
      // Example: with thresholdMins 10, fixes 3 and 12 minutes old give the 3 minute one.
      Location location = null;
      List<String> allProviders = mLocationManager.getProviders(true);
      allProviders.addAll(mLocationManager.getProviders(false));
      if (allProviders != null) {
         for (String provider : allProviders) {
            Location currentLocation = mLocationManager.getLastKnownLocation(provider);
            if (currentLocation != null && timeWithInThreshold(currentLocation.getTime(), thresholdMins)) {
               if (location == null || (currentLocation.getTime() > location.getTime())) {
                  location = currentLocation;
               }
            }
         }
      }
      return location;
   }

   private boolean timeWithInThreshold(long time, int thresholdMins) {
      // Example: thresholdMins 2 adds 120000 ms, so a fix from 90 seconds ago passes.
      return time + (MINS_IN_MILI * thresholdMins) > System.currentTimeMillis();
   }

   private void fireLocationChangedCallback() {
      // Once a fix exists, this ends the search by removing updates; the fix sent is the best
      // stored one, not necessarily the one just received.
      Location location = getMostAccurateLocation();
      if (location == null) {
         fireLocationFailedCallback(ERROR_CODE_NO_LOCATIONS_AVAILABLE);
         return;
      }
      WPLog.d(TAG, "callback occured for locationChanged location=(" + location.getLatitude() + "," + location.getLongitude() + ")");
      if (mLocationManager != null) {
         mLocationManager.removeUpdates(mLocationListener);
      }
      if (mListeners != null && !mListeners.isEmpty()) {
         // a copy, as listeners remove themselves when called
         for (WPLocationListener l : new ArrayList<WPLocationListener>(mListeners)) {
            l.locationResult(location);
         }
      }
   }

   private void fireLocationFailedCallback(int errorCode) {
      WPLog.d(TAG, "failure occured for locationChanged, error code: " + errorCode);
      if (mListeners != null && !mListeners.isEmpty()) {
         for (WPLocationListener l : new ArrayList<WPLocationListener>(mListeners)) {
            l.locationRequestFailed(errorCode);
         }
      }
   }

   /**
    * Stores the given location for its provider if none is stored yet or it is more accurate than the stored one
    */
   private void updateProvider(Location location) {
      // A fix replaces a stored one only if both have an accuracy and the new radius is smaller.
      // Example: stored 30 m, new 20 m replaces it; a new fix without accuracy never does.
      Location storedLocation = mLocationResponses.get(location.getProvider());
      if (storedLocation == null || (location.hasAccuracy() && storedLocation.hasAccuracy() && location.getAccuracy() < storedLocation.getAccuracy())) {
         mLocationResponses.put(location.getProvider(), location);
      }
   }

   /**
    * Checks if all providers returned locations
    */
   private boolean didAllProvidersReturn() {
      // Every registered provider must hold a fix; an empty map counts as all returned.
      boolean result = true;
      for (String key : mLocationResponses.keySet()) {
         Location loc = mLocationResponses.get(key);
         if (loc == null) {
            result = false;
            break;
         }
      }
      return result;
   }

   /**
    * Takes the first non-null fix met in the map and switches only to a fix with a strictly
    * smaller radius when both have one, so among fixes without accuracy the HashMap's iteration
    * order decides.
    */
   private Location getMostAccurateLocation() {
      Location result = null;
      if (mLocationResponses == null) {
         result = null;
      } else {
         for (Location loc : mLocationResponses.values()) {
            if (loc != null) {
               if (result == null) {
                  result = loc;
               } else if (loc.hasAccuracy() && result.hasAccuracy()
                     && loc.getAccuracy() < result.getAccuracy()) {
                  result = loc;
               }
            }
         }
      }
      return result;
   }

   /**
    * Starts the location thread to look for the latest location Also, if timeout is > 0 then it starts a canceltimer too to cancel the location search after given timeout
    */
   private void requestLatestLocation(int timeoutMillis) {
      // A list holding only the passive provider is treated as having no providers.
      List<String> allProviders = mLocationManager.getProviders(true);
      if(allProviders.size() == 0) {
         fireLocationFailedCallback(ERROR_CODE_NO_PROVIDERS_AVAILABLE);
      } else if (allProviders.size() == 1 && allProviders.get(0).equals(PASSIVE_PROVIDER)) {
         fireLocationFailedCallback(ERROR_CODE_NO_PROVIDERS_AVAILABLE);
      } else {
         // Fresh map per search; the null placeholder per provider lets didAllProvidersReturn wait
         // for each one.
         mLocationResponses = new HashMap<String, Location>();
         for (String provider : allProviders) {
            if (!provider.equals(PASSIVE_PROVIDER)) {
               WPLog.d(TAG, "registering location listener with provider = " + provider);
               mLocationResponses.put(provider, null);
               if (mLocationManager != null) {
                  // Zero time and zero distance ask for every update.
                  mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
               }
            }
         }
         if (timeoutMillis > 0) {
            mCancelTimerTask = new CancelTimerTask();
            cancelTimer.schedule(mCancelTimerTask, timeoutMillis);
         }
      }
   }

   private class CancelTimerTask extends TimerTask {
      @Override
      public void run() {
         // First timeout: any stored fix is reported and ends updates. Otherwise a timeout failure
         // goes out while updates keep running and a 60 second task is scheduled, so listeners may
         // get a failure and later a result.
         if (getMostAccurateLocation() != null) {
            fireLocationChangedCallback();
         } else {
            fireLocationFailedCallback(ERROR_CODE_REQUEST_TIMED_OUT);
            mCancelBackgroundTimerTask = new CancelBackgroundTimerTask();
            mCancelBackgroundTimer.schedule(mCancelBackgroundTimerTask, DEFAULT_BACKGROUND_TIMEOUT_MILLIS);
         }
      }
   }

   private class CancelBackgroundTimerTask extends TimerTask {
      @Override
      public void run() {
         // Final check: reports a stored fix or a second failure, then removes updates either way.
         if (getMostAccurateLocation() != null) {
            fireLocationChangedCallback();
         } else {
            fireLocationFailedCallback(ERROR_CODE_REQUEST_TIMED_OUT);
         }
         if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
         }
      }
   }

   private class InternalLocationListener implements LocationListener {
      @Override
      public void onLocationChanged(Location location) {
         updateProvider(location);
         // Example with two providers: a 100 m fix from one is stored but waits, since the other
         // hasn't reported and 100 exceeds 60; a 45 m fix, or any fix from the second provider,
         // ends the search. getAccuracy gives 0.0 for a fix without accuracy, which also ends it.
         if (didAllProvidersReturn() || location.getAccuracy() <= ACCEPTABLE_ACCURACY) {
            // Pending timeout tasks are cancelled so they can't report again after this result.
            if (mCancelTimerTask != null) {
               mCancelTimerTask.cancel();
            }
            if (mCancelBackgroundTimerTask != null) {
               mCancelBackgroundTimerTask.cancel();
            }
            fireLocationChangedCallback();
         }
      }

      @Override
      public void onProviderDisabled(String provider) {
         // ignore
      }

      @Override
      public void onProviderEnabled(String provider) {
         // ignore
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {
         //  ignore
      }
   }

   /**
    * Error codes are the ERROR_CODE constants; callbacks can come from timer threads as well as
    * the location update thread.
    */
   public interface WPLocationListener {
      void locationResult(Location location);

      void locationRequestFailed(int errorCode);
   }


}
