/*
 * Turns a Location or a place name into an Address with the platform Geocoder, running each lookup
 * as a task on a single-thread executor and passing the result to one listener. Each lookup makes
 * up to three attempts on IOException, and a set listener gets one call per lookup: the first
 * address found, or null.
 */
package com.galvanor.geoservices;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.galvanor.util.WPLog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Lookups run one at a time on a single worker thread, and the listener is called on that thread.
 * The thread ends after a minute without lookups.
 */
public class WPGeoCoder {

   private static final String TAG = "WPGeoCoder";
   private static final int MAX_RETRY = 3;
   private Geocoder geoCoder;
   private Context mContext;
   private ExecutorService pool;
   private WPGeoCoderListener mListener;

   public interface WPGeoCoderListener {
      public void geoCoderResult(Location location, Address address);
   }

   public WPGeoCoder(Context context, WPGeoCoderListener listener) {
      if (context != null) {
         mContext = context;
         mListener = listener;
         geoCoder = new Geocoder(mContext);
         // Core size 0 with an unbounded queue: requests wait behind each other for at most one
         // thread.
         pool = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
      }
   }

   public void getAddressFromLocation(final Location location) {
      pool.submit(new Runnable() {
         @Override
         public void run() {
            addressLookup(location, null);
         }
      });
   }

   public void getAddressFromName(final String locationName) {
      pool.submit(new Runnable() {
         @Override
         public void run() {
            addressLookup(null, locationName);
         }
      });
   }

   /**
    * The location is null for name lookups, so the listener's location argument is null then. Up
    * to two addresses are requested, but only the first is passed on; an empty or null answer is
    * reported at once as null without another attempt.
    */
   private void addressLookup(Location location, String locationName) {
      if (mListener != null) {
         for (int i = 0; i < MAX_RETRY; i++) {
            try {
               WPLog.d(TAG, "looking up address with retryCount" + (i + 1) + " for location = " + location);
               List<Address> addresses;
               if (locationName != null) {
                  addresses = geoCoder.getFromLocationName(locationName, 2);
               } else {
                  addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 2);
               }
               if (addresses != null && !addresses.isEmpty()) {
                  WPLog.d(TAG, "found address = " + addresses.get(0));
                  mListener.geoCoderResult(location, addresses.get(0));
                  break;
               } else {
                  WPLog.d(TAG, "address not found ");
                  mListener.geoCoderResult(location, null);
                  break;
               }
            } catch (IOException e) {
               // Earlier IOExceptions are swallowed and the loop tries again; only the third
               // failure reports null.
               if (i >= MAX_RETRY - 1) {
                  WPLog.d(TAG, "exception retry = " + (i + 1));
                  e.printStackTrace();
                  mListener.geoCoderResult(location, null);
               }
            }
         }
      }
   }
}
