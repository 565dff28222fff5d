/*
 * Supplies a location-specific splash image file, read from local storage when present, otherwise
 * downloaded and saved there. Files are named from the location name and screen orientation, for
 * example "x_portrait.jpg" for a location named x, inside an AppConfig directory under the system
 * data directory. getSplashScreen works on a new thread, so both listener callbacks run off the
 * calling thread, and the caller must switch threads before touching views.
 */
package com.galvanor.localicious.util;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Environment;

import com.galvanor.service.data.GeoLocation;
import com.galvanor.util.WPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class WPSplashScreen {
    public interface SplashScreenListener {
        public void splashScreenResult(String fileName);
        public void splashScreenRequestFailed();
    }

    private static final String TAG = "WPSplashScreen";
    private static final int DISPLAY_RADIUS_IN_MILES = 25;
    /**
     * The distance test compares against this meter value.
     */
    private static final int DISPLAY_RADIUS_IN_METERS = 40250;
    private static final String LANDSCAPE = "landscape";
    private static final String PORTRAIT = "portrait";

    private SplashScreenListener mListener;
    private GeoLocation mSplashScreenLocation;
    private String mImageUrl;
    private Context mContext;
    private String mOrientation;
    private String mDeviceDir;

    /**
     * Returns the first entry in array order that lies within the display radius of
     * currentLocation, or null if none does. When several are in range, the array order decides.
     */
    public static GeoLocation getSplashScreenLocation(GeoLocation currentLocation,
            GeoLocation[] geoLocations) {
        for (GeoLocation location : geoLocations) {
            if (isLocationWithinThreshold(currentLocation, location)) {
                return location;
            }
        }
        return null;
    }

    public WPSplashScreen(Context context, GeoLocation location, SplashScreenListener listener) {
        mContext = context;
        mSplashScreenLocation = location;
        mListener = listener;
        // This is plain string concatenation, so the configured directory must begin with a
        // separator to form a path inside the data directory.
        mDeviceDir = Environment.getDataDirectory() + AppConfig
                .getInstance(context)
                .getSplashScreenDeviceDir();
        mImageUrl = AppConfig
                .getInstance(context)
                .getSplashScreenURL();
        // Orientation is read only once, here; after a rotation the file name still uses the
        // orientation chosen now.
        getOrientation();
    }

    /**
     * Each call starts a new thread. On a cache hit the listener gets the stored path; on a miss,
     * downloadSplashScreen reports success or failure.
     */
    public void getSplashScreen() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WPLog.d(TAG, "getSplashScreen");
                if (splashScreenFileExists()) {
                    WPLog.d(TAG, "splash file exists");
                    File splashFile = new File(mDeviceDir, mSplashScreenLocation.name + "_"
                            + mOrientation + ".jpg");
                    String localFile = splashFile.getAbsolutePath();
                    if (mListener != null) {
                        mListener.splashScreenResult(localFile);
                    }
                } else {
                    WPLog.d(TAG, "splash file does not exist. Downloading...");
                    downloadSplashScreen();
                }
            }
        }).start();
    }

    private static boolean isLocationWithinThreshold(GeoLocation firstLoc, GeoLocation secondLoc) {
        float[] results = new float[1];
        // distanceBetween writes the distance in meters into results[0].
        Location.distanceBetween(firstLoc.latitude, firstLoc.longitude, secondLoc.latitude,
                secondLoc.longitude, results);
        return (results != null) && (results[0] < DISPLAY_RADIUS_IN_METERS);
    }

    private void getOrientation() {
        int currentOrientation = mContext.getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mOrientation = PORTRAIT;
        } else {
            mOrientation = LANDSCAPE;
        }
    }

    private Boolean splashScreenFileExists() {
        File file = new File(mDeviceDir, mSplashScreenLocation.name + "_" + mOrientation + ".jpg");
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    private void downloadSplashScreen() {
        String fileLocation = null;
        try {
            // mImageUrl is used as a prefix with no separator added, so it must end exactly where
            // the file name begins.
            URL url = new URL(mImageUrl + mSplashScreenLocation.name + "_" + mOrientation + ".jpg");
            InputStream inputStream = url.openStream();
            if (inputStream != null) {
                File splashFile = new File(mDeviceDir, mSplashScreenLocation.name + "_" + mOrientation
                        + ".jpg");
                OutputStream os = new FileOutputStream(splashFile);
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                byte[] data = new byte[4096];
                int len = 0;
                while ((len = inputStream.read(data)) != -1) {
                    os.write(data, 0, len);
                }
                inputStream.close();
                os.close();
                // Set only after both streams close, so a failure anywhere above leaves it null
                // and the failure callback fires instead.
                fileLocation = splashFile.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A download cut short leaves no file to be taken as the image next time.
            new File(mDeviceDir, mSplashScreenLocation.name + "_" + mOrientation + ".jpg").delete();
        }

        if (mListener != null) {
            if (fileLocation != null) {
                mListener.splashScreenResult(fileLocation);
            } else {
                mListener.splashScreenRequestFailed();
            }
        }
    }
}
