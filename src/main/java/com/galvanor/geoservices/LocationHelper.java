/*
 * Runs a timed search for a device fix across every enabled provider except the passive one, keeps
 * the best fix per provider in a map, and reports the best of them to registered listeners.
 * requestLatestLocation registers the internal listener and schedules a first timeout. Each
 * incoming fix goes through updateProvider and is reported at once if it is within 90 metres, or
 * as an interim result if it beats the last one reported. If the first timeout passes with no fix,
 * listeners get a timeout failure, and a second, 60 second task gives late fixes one more chance
 * before updates are removed. Timer tasks run on the Timer threads, so listeners can be called
 * from there as well as from the thread delivering location updates.
 */
package com.galvanor.geoservices;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.galvanor.util.WPLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * LocationHelper provides a central location to direct location requests. Location updates are retrieved via an internal listener and the most accurate one is reported to registered listeners.
 * This class expects to be closed (close()) when it is no longer used to cleanup other threads that might be running
 */
public class LocationHelper {
   public static final int LOCATION_ERROR_NO_PROVIDERS_AVAILABLE = 0;
   public static final int LOCATION_ERROR_REQUEST_TIMED_OUT = 1;
   public static final int LOCATION_ERROR_NO_LOCATIONS_AVAILABLE = 2;

   private static final int DEFAULT_TIMEOUT_MILLIS = 5000;
   private static final int DEFAULT_BACKGROUND_TIMEOUT_MILLIS = 60000;
   private static final long MINS_IN_MILI = 60000;
   /**
    * Radius in metres, as returned by Location.getAccuracy; a fix this close or closer ends the
    * search at once.
    */
   private static final int ACCEPTABLE_ACCURACY = 90;
   /**
    * 600000 ms: fixes older than ten minutes are never stored or chosen as best.
    */
   private static final long NEW_LOCATION_VALID_TIME_LIMIT = 10 * MINS_IN_MILI;
   private static final String PASSIVE_PROVIDER = "passive";
   private static final String TAG = "WPLocationManager";
   /**
    * Iteration works on a snapshot, so a listener may add or remove listeners while it is being
    * called.
    */
   private CopyOnWriteArrayList<LocationHelperListener> mListeners;
   private CancelTimerTask mCancelTimerTask;
   private Timer mCancelTimer;
   private LocationManager mLocationManager;
   private InternalLocationListener mLocationListener;
   private int mTimeoutMillis;
   /**
    * Best fix per provider for the current search; a provider key with a null value has been
    * registered but has not reported yet.
    */
   private HashMap<String, Location> mLocationResponses;
   private Timer mCancelBackgroundTimer;
   /**
    * Last fix handed to listeners in this search; later fixes below the accuracy limit are
    * reported only if better than it.
    */
   private Location mLastReportedLocation;
   private CancelBackgroundTimerTask mCancelBackgroundTimerTask;

   /**
    * The listener list and both timers are only created when the system returns a LocationManager.
    */
   public LocationHelper(Context context) {
      mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      mLocationListener = new InternalLocationListener();
      if (mLocationManager != null) {
         mTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;
         mListeners = new CopyOnWriteArrayList<LocationHelperListener>();
         mCancelTimer = new Timer();
         mCancelBackgroundTimer = new Timer();
      }
   }


   /**
    * Same as the one-argument constructor, but the given value replaces the 5000 ms timeout used
    * by getDeviceLocation; zero or less schedules no timeout task.
    */
   public LocationHelper(Context context, int getLocationTimeoutMillis) {
      this(context);
      mTimeoutMillis = getLocationTimeoutMillis;
   }

   /**
    * These listeners must be closed/removed when done being used otherwise this instance holds a reference to them and they may leak
    */
   public void close() {
      // Cancelling the Timers ends their threads; scheduling on them afterwards throws
      // IllegalStateException, so a closed helper can't run another timed search.
      mLocationManager.removeUpdates(mLocationListener);
      cancelTimerTasks();
      mCancelTimer.cancel();
      mCancelBackgroundTimer.cancel();
      for (LocationHelperListener listener : new ArrayList<LocationHelperListener>(mListeners)) {
         removeLocationHelperListener(listener);
      }
   }


   public void addLocationHelperListener(LocationHelperListener listener) {
      // Null and already registered listeners are ignored, so each listener gets one call per
      // event.
      if (listener != null && !mListeners.contains(listener)) {
         mListeners.add(listener);
      }
   }


   public void removeLocationHelperListener(LocationHelperListener listener) {
      if (listener != null && mListeners.contains(listener)) {
         WPLog.d(TAG, "removing listeners");
         mListeners.remove(listener);
      }
   }


   /**
    * Starts a fresh search, whose outcome arrives later through the listeners, and meanwhile
    * returns the newest cached fix no older than thresholdMins, or null if there is none.
    */
   public Location getDeviceLocation(int thresholdMins) {
      requestLatestLocation(mTimeoutMillis);
      return getLastKnownLocation(thresholdMins);
   }

   /**
    * provides last known location across all providers
    */
   public Location getLastKnownLocation(int thresholdMins) {
      // Picks the newest cached fix among enabled and all providers; an enabled provider appears
      // twice in the list, which only repeats its lookup. Example: with a threshold of 5 minutes,
      // fixes 2 and 7 minutes old give the 2 minute one, and fixes 7 and 9 minutes old give null.
      Location location = null;
      List<String> allProviders = mLocationManager.getProviders(true);
      allProviders.addAll(mLocationManager.getProviders(false));
      if (allProviders != null) {
         for (String provider : allProviders) {
            Location currentLocation = mLocationManager.getLastKnownLocation(provider);
            if (currentLocation != null && timeWithInThreshold(currentLocation.getTime(), thresholdMins)) {
               // Strictly greater, so on equal times the provider listed first is kept.
               if (location == null || (currentLocation.getTime() > location.getTime())) {
                  location = currentLocation;
               }
            }
         }
      }
      return location;
   }

   private boolean timeWithInThreshold(long time, int thresholdMins) {
      // Example: thresholdMins 5 adds 300000 ms; a fix taken 4 minutes ago passes, one taken
      // exactly 5 minutes ago does not.
      return time + (MINS_IN_MILI * thresholdMins) > System.currentTimeMillis();
   }

   /**
    * Final report: it also stops location updates.
    */
   private void fireLocationChangedCallback() {
      fireLocationChangedCallback(true);
   }

   /**
    * Reports the best stored fix rather than the fix just received; passing false keeps updates
    * running so a better fix can still follow. With no stored fix it sends a no-locations failure
    * instead.
    */
   private void fireLocationChangedCallback(boolean cancelLocationUpdates) {
      Location location = getMostAccurateLocation();
      if (location == null) {
         fireLocationFailedCallback(LOCATION_ERROR_NO_LOCATIONS_AVAILABLE);
      } else {
         WPLog.d(TAG, "callback occured for locationChanged location=(" + location.getLatitude() + "," + location.getLongitude() + ")");
         if (cancelLocationUpdates && mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
         }
         if (mListeners != null && !mListeners.isEmpty()) {
            WPLog.d(TAG, "sending location to listeners found");
            // Recorded only when someone is listening, so with no listeners every later fix still
            // counts as new.
            mLastReportedLocation = location;
            for (LocationHelperListener l : mListeners) {
               l.locationResult(location);
            }
         } else {
            WPLog.d(TAG, "no listeners found ");
         }
      }
   }

   private void fireLocationFailedCallback(int errorCode) {
      WPLog.d(TAG, "failure occured for locationChanged, error code: " + errorCode);
      if (mListeners != null && !mListeners.isEmpty()) {
         for (LocationHelperListener l : mListeners) {
            l.locationRequestFailed(errorCode);
         }
      }
   }

   /**
    * Stores the given location for its provider if it is better than the one stored so far
    */
   private void updateProvider(Location location) {
      // Keeps the best fix per provider; a fix that isNewLocationBetter rejects, for being stale,
      // lacking accuracy or being less accurate, leaves the stored one in place.
      Location storedLocation = mLocationResponses.get(location.getProvider());
      WPLog.d(TAG, "found location from provider = " + location.getProvider() + " with accuracy = " + location.getAccuracy() + " with time = " + location.getTime());
      if (isNewLocationBetter(location, storedLocation)) {
         mLocationResponses.put(location.getProvider(), location);
      }
   }

   /**
    * The new fix must have an accuracy and be at most ten minutes old; then it wins over a null
    * stored fix, one without accuracy, or one with a larger radius. Example: new 25 m against
    * stored 40 m gives true; equal radii give false, so the stored fix stays.
    */
   private boolean isNewLocationBetter(Location newLocation, Location storedLocation) {
      boolean result = false;
      if (newLocation != null && newLocation.hasAccuracy() && System.currentTimeMillis() - newLocation.getTime() <= NEW_LOCATION_VALID_TIME_LIMIT) {
         if (storedLocation == null) {
            result = true;
         } else if (newLocation.hasAccuracy() && !storedLocation.hasAccuracy()) {
            result = true;
         } else if (newLocation.getAccuracy() < storedLocation.getAccuracy()) {
            result = true;
         }
      }
      return result;
   }

   /**
    * Checks if any of the providers returned a location
    */
   private boolean didAnyProvidersReturn() {
      // True as soon as one provider holds a fix; it reads the map a search has created.
      boolean result = false;
      for (String key : mLocationResponses.keySet()) {
         Location loc = mLocationResponses.get(key);
         if (loc != null) {
            result = true;
            break;
         }
      }
      return result;
   }

   /**
    * Runs every stored fix through isNewLocationBetter against the best so far, so fixes that have
    * aged past ten minutes since being stored are skipped; the result is null if none qualifies.
    */
   private Location getMostAccurateLocation() {
      Location result = null;
      if (mLocationResponses == null) {
         result = null;
      } else {
         for (Location loc : mLocationResponses.values()) {
            if (loc != null) {
               if (isNewLocationBetter(loc, result)) {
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
      // A list holding just the passive provider is treated like an empty one.
      List<String> allProviders = mLocationManager.getProviders(true);
      if (allProviders.size() == 0) {
         fireLocationFailedCallback(LOCATION_ERROR_NO_PROVIDERS_AVAILABLE);
      } else if (allProviders.size() == 1 && allProviders.get(0).equals(PASSIVE_PROVIDER)) {
         fireLocationFailedCallback(LOCATION_ERROR_NO_PROVIDERS_AVAILABLE);
      } else {
         // Each search starts with a fresh map and no reported fix, so results of an earlier
         // search can't be reported again.
         mLocationResponses = new HashMap<String, Location>();
         mLastReportedLocation = null;
         for (String provider : allProviders) {
            if (!provider.equals(PASSIVE_PROVIDER)) {
               WPLog.d(TAG, "registering location listener with provider = " + provider);
               // The null placeholder marks the provider as awaited.
               mLocationResponses.put(provider, null);
               if (mLocationManager != null) {
                  // Zero time and zero distance ask for every update the provider produces.
                  mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener);
               }
            }
         }
         // Cancels timeout tasks of an earlier search so they can't report on this one.
         cancelTimerTasks();
         if (timeoutMillis > 0) {
            mCancelTimerTask = new CancelTimerTask();
            mCancelTimer.schedule(mCancelTimerTask, timeoutMillis);
         }
      }
   }

   /**
    * cancel returning false only means the task already ran or was cancelled; it is logged and
    * otherwise ignored.
    */
   private void cancelTimerTasks() {
      if (mCancelTimerTask != null) {
         if (!mCancelTimerTask.cancel()) {
            WPLog.d(TAG, "mCancelTimerTask didnt get canceled");
         }
      }
      if (mCancelBackgroundTimerTask != null) {
         if (!mCancelBackgroundTimerTask.cancel()) {
            WPLog.d(TAG, "mCancelBackgroundTimerTask didnt get canceled");
         }
      }
   }

   private class CancelTimerTask extends TimerTask {
      /**
       * First timeout: a stored fix is reported and ends updates. Without one, listeners get a
       * timeout failure but updates keep running, and a 60 second task is scheduled, so listeners
       * can receive a failure followed by a result.
       */
      @Override
      public void run() {
         WPLog.d(TAG, "timer fired ");
         if (didAnyProvidersReturn()) {
            fireLocationChangedCallback();
         } else {
            fireLocationFailedCallback(LOCATION_ERROR_REQUEST_TIMED_OUT);
            mCancelBackgroundTimerTask = new CancelBackgroundTimerTask();
            mCancelBackgroundTimer.schedule(mCancelBackgroundTimerTask, DEFAULT_BACKGROUND_TIMEOUT_MILLIS);
         }
      }
   }

   private class CancelBackgroundTimerTask extends TimerTask {
      /**
       * Last chance after the first timeout: reports whatever was stored or a second timeout
       * failure, then always removes updates.
       */
      @Override
      public void run() {
         if (didAnyProvidersReturn()) {
            fireLocationChangedCallback();
         } else {
            fireLocationFailedCallback(LOCATION_ERROR_REQUEST_TIMED_OUT);
         }
         if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
         }
      }
   }

   private class InternalLocationListener implements LocationListener {
      /**
       * Example: fixes of 200 m, 150 m and 80 m arrive in turn. The first two are interim reports
       * with updates left on, since each beats the last one reported; the 80 m fix is within 90 m,
       * so timers are cancelled and the search ends.
       */
      @Override
      public void onLocationChanged(Location location) {
         updateProvider(location);
         if (location.hasAccuracy() && location.getAccuracy() <= ACCEPTABLE_ACCURACY) {
            cancelTimerTasks();
            fireLocationChangedCallback();
         } else if (isNewLocationBetter(location, mLastReportedLocation)) {
            fireLocationChangedCallback(false);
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
    * Callbacks may come more than once per search, on timer threads or the location update thread;
    * error codes are the LOCATION_ERROR constants.
    */
   public interface LocationHelperListener {
      void locationResult(Location location);

      void locationRequestFailed(int errorCode);
   }


}
