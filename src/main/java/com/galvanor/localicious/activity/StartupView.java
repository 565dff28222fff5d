/*
 * Runs the launch screen, which gathers a device location, the nearest neighborhood, the remote
 * app configuration and an optional city splash image, then opens the home activity. Each pending
 * asynchronous job sets one bit in startupTasks and clears it when its callback returns. The
 * neighborhood, configuration and splash callbacks then call displayCitySplash, which moves on
 * once the mask is zero or the 10-second timer fires. That step swaps the timer for a 3-second one
 * that shows any downloaded splash image before goToHomeView opens Localicious with the
 * configuration. The splash request needs both the saved location and the configuration, so
 * whichever of the two arrives last starts it.
 */
package com.galvanor.localicious.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.galvanor.analytics.Analytics;
import com.galvanor.data.RecentResultsStore;
import com.galvanor.data.WPLocationAutoSuggest;
import com.galvanor.geoservices.WPLocationManager;
import com.galvanor.localicious.R;
import com.galvanor.localicious.util.AppConfig;
import com.galvanor.localicious.util.AppConfigUtil;
import com.galvanor.localicious.util.AppPreferenceUtil;
import com.galvanor.localicious.util.NeighborhoodFinder;
import com.galvanor.localicious.util.WPSplashScreen;
import com.galvanor.service.ConfigUtil;
import com.galvanor.service.SearchConfig;
import com.galvanor.service.SearchListener;
import com.galvanor.service.data.BusinessCategory;
import com.galvanor.service.data.BusinessListing;
import com.galvanor.service.data.Configuration;
import com.galvanor.service.data.GeoLocation;
import com.galvanor.service.data.Location;
import com.galvanor.service.data.Result;
import com.galvanor.service.v2.data.WPBusinessListing;
import com.galvanor.util.WPLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class StartupView extends Activity implements WPLocationManager.WPLocationListener {
    public static final String LOCALICIOUS_APP_NAME = "Localicious";
    private static final String TAG = "StartupView";
    /**
     * Time in milliseconds, as passed to Timer.schedule, that the splash image stays up before the
     * home view opens.
     */
    private static final int STARTUP_SPLASH_TIMEOUT = 3000;
    /**
     * Time in milliseconds after which displayCitySplash(true) runs even if tasks are still
     * pending.
     */
    private static final int STARTUP_TIMEOUT = 10000;
    private static final int INITIAL_LOCATION_THRESHOLD = 60;
    private static final int BACKUP_LOCATION_THRESHOLD = 1440;
    /**
     * Task flags are distinct bits, so several can be pending at once in startupTasks; for
     * example, location plus neighborhood is 0x1 | 0x2 = 3.
     */
    private static final int GET_LOCATION_TASK = 0x1;
    private static final int GET_NEAREST_NEIGHBORHOOD_TASK = 0x2;
    private static final int GET_SPLASH_SCREEN_TASK = 0x4;


    private WPLocationManager mWPLocationManager;
    private WPSplashScreen mSplashScreen;
    private Timer mStartupTimer;
    /**
     * Bit mask of pending startup jobs; zero means nothing is outstanding, and displayCitySplash
     * then proceeds without waiting for the timeout.
     */
    private int startupTasks;

    /**
     * Raw device fix used only to look up a neighborhood, while mAppLocation is the saved location
     * entry that the splash lookup uses.
     */
    private android.location.Location mCurrentLocation;
    private Location mAppLocation;

    /**
     * Set once a splash image has been decoded, so the image is not decoded or animated a second
     * time.
     */
    private boolean shownSplashView = false;
    private String mSplashScreenUri = null;
    private Configuration mAppConfig = null;

    private Analytics mAnalytics = null;

    private static Bitmap mBitmap;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.startup_view);

        mStartupTimer = new Timer();
        // The timeout is armed before any asynchronous work starts, so a job that never calls back
        // cannot hold the user on this screen.
        mStartupTimer.schedule(new StartupTimerTask(), STARTUP_TIMEOUT);

        convertHistoryDatabase();
        mWPLocationManager = new WPLocationManager(this.getApplicationContext());
        mWPLocationManager.addWPLocationListener(this);

        mAppLocation = AppPreferenceUtil.getInstance(this.getApplicationContext()).getLastLocationEntry();

        // A saved location entry skips the whole device-location and neighborhood path, leaving
        // only the configuration and splash jobs.
        if(mAppLocation == null) {
            // The flag is raised before asking the manager, so a later locationResult or
            // locationRequestFailed callback has a bit to clear.
            addTask(GET_LOCATION_TASK);

            // look for a recent last-known location, falling back to an older one
            mCurrentLocation = mWPLocationManager.getDeviceLocation(INITIAL_LOCATION_THRESHOLD);
            if(mCurrentLocation == null)
                mCurrentLocation = mWPLocationManager.getDeviceLocation(BACKUP_LOCATION_THRESHOLD);

            // determine nearest neighborhood to current location
            if(mCurrentLocation != null) {
                // A cached fix satisfies the location job at once, and the neighborhood lookup
                // takes over with its own flag.
                removeTask(GET_LOCATION_TASK);
                getNearestNeighborhood(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            }
        }

        // The request for the configuration starts on every launch, whether or not a location is
        // known.
        getAppConfig();

        AppConfig appConfig = AppConfig.getInstance(this);
        mAnalytics = new Analytics(appConfig.getGoogleAnalyticsId());
        mAnalytics.trackInstallOrUpgrade(this, appConfig.getClientID(), appConfig.getAppVersion(), StartupView.LOCALICIOUS_APP_NAME);

        AppPreferenceUtil.getInstance(this.getApplicationContext()).incrementBringToForegroundCount();

        //Set the default setting for cache terms if it is not already set.
        if (!AppPreferenceUtil.getInstance(this.getApplicationContext()).isCacheSearchTermsAvailable()) {
            AppPreferenceUtil.getInstance(this.getApplicationContext()).setCacheSearchTermsEnabled(true);
        }
    }

    protected void onDestroy() {
        mAnalytics.close();
        // The bitmap is static and recycled here, when the activity no longer shows it.
        if(mBitmap != null) {
            mBitmap.recycle();
        }
        super.onDestroy();
    }

    /**
     * Marks the neighborhood job as pending, then looks up the nearest neighborhood, or the city
     * if none is found, for the given coordinates.
     */
    private void getNearestNeighborhood(Double latitude, Double longitude) {
        addTask(GET_NEAREST_NEIGHBORHOOD_TASK);

        NeighborhoodFinder hoodFinder = new NeighborhoodFinder(StartupView.this, new NeighborhoodFinder.OnNeighborhoodFindListener() {

            @Override
            public void searchResult(WPLocationAutoSuggest location) {
                // The flag is cleared even when the lookup finds nothing, so a failed lookup does
                // not keep the screen waiting until the timeout.
                removeTask(GET_NEAREST_NEIGHBORHOOD_TASK);
                if (location != null) {
                    AppPreferenceUtil.getInstance(StartupView.this.getApplicationContext()).setLastLocationEntry(location);

                    // The entry is read back from preferences as a Location, the type
                    // retrieveSplashScreen takes; this is skipped if a splash request already
                    // exists.
                    if (mSplashScreen == null) {
                        mAppLocation = AppPreferenceUtil.getInstance(StartupView.this.getApplicationContext()).getLastLocationEntry();
                        retrieveSplashScreen(mAppLocation);
                    }
                }
                displayCitySplash(false);
            }
        });

        // location provider not necessary, so passing empty string
        android.location.Location loc = new android.location.Location("");

        // set the coordinates to look up
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        hoodFinder.startNeighborhoodLookupWithFallbackToCity(loc);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is registered again because onStop closes the location manager.
        mWPLocationManager.addWPLocationListener(this);
        // onStop cancels the startup timer, so a restart starts it again.
        if(mStartupTimer == null) {
            mStartupTimer = new Timer();
            mStartupTimer.schedule(new StartupTimerTask(), STARTUP_TIMEOUT);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing the manager and dropping the timer mean no timeout fires while the activity is
        // stopped.
        mWPLocationManager.close();
        if(mStartupTimer != null) {
            mStartupTimer.cancel();
            mStartupTimer = null;
        }
    }

    private void addTask(int taskID) {
        WPLog.d(TAG, "adding task = " + taskID);
        // Setting an already-set bit leaves the mask unchanged, so adding the same task twice
        // still needs only one removeTask.
        startupTasks |= taskID;
    }

    private void removeTask(int taskID) {
        WPLog.d(TAG, "removing task = " + taskID);
        // Clears only this bit; for example, a mask of 3 with taskID 0x1 becomes 3 & ~1 = 2, so
        // the neighborhood task still counts as pending.
        startupTasks &= ~taskID;
    }

    private boolean taskExists(int taskID) {
        WPLog.d(TAG, "task exists = " + taskID + "=" + ((startupTasks & taskID) != 0));
        return (startupTasks & taskID) != 0;
    }

    /**
     * Runs on the Timer's background thread after STARTUP_TIMEOUT and forces startup forward
     * whatever tasks remain.
     */
    private class StartupTimerTask extends TimerTask {

        @Override
        public void run() {
            displayCitySplash(true);
        }
    }

    /**
     * Display a custom city splash screen if one is available
     * @param fromTimeOut - whether this is being called due to a tasks timeout or not
     */
    private void displayCitySplash(boolean fromTimeOut) {
        WPLog.d(TAG, "goHome " + fromTimeOut + " " + startupTasks);
        // The timer thread and the async callbacks all enter here, so the lock keeps them from
        // changing mStartupTimer at the same time.
        synchronized(this) {
            // The method does nothing until it is called by the timeout or every task bit is
            // cleared, so early callbacks return without effect.
            if(fromTimeOut || startupTasks == 0) {
                // A non-null timer means startup is still waiting; it is replaced below by the
                // shorter splash timer, so the home view opens about 3 seconds after the last task
                // completes.
                if(mStartupTimer != null) {
                    mStartupTimer.cancel();
                    mStartupTimer = null;

                    if (mSplashScreenUri != null && !shownSplashView) {
                        shownSplashView = true;
                        File splashImage = new File(mSplashScreenUri);
                        try {
                            // Decoding a large image can exhaust memory; that case leaves mBitmap
                            // null, so no image is shown but the splash timer still leads to the
                            // home view.
                            mBitmap = BitmapFactory.decodeFile(mSplashScreenUri);
                        } catch(OutOfMemoryError oome) {
                            mBitmap = null;
                        }
                        if (splashImage != null && splashImage.canRead() && mBitmap != null) {
                            // This method may run on the Timer thread, so the view changes are
                            // posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The plain background fades out while the city image fades in
                                    // over it.
                                    Animation fade = AnimationUtils.loadAnimation(getBaseContext(), R.anim.flash_screen_fade_out);
                                    ImageView image = (ImageView) findViewById(R.id.splash_background);
                                    image.startAnimation(fade);

                                    image = (ImageView) findViewById(R.id.splash_city_splash_screen);
                                    image.setImageDrawable(new BitmapDrawable(mBitmap));
                                    fade = AnimationUtils.loadAnimation(getBaseContext(), R.anim.flash_screen_fade_in);
                                    image.startAnimation(fade);
                                    image.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }

                    mStartupTimer = new Timer();
                    mStartupTimer.schedule(new StartupTimerTaskCitySplash(), STARTUP_SPLASH_TIMEOUT);

                } else if (!isFinishing()) {
                    goToHomeView();
                }
            }
        }
    }

    /**
     * Second stage of the timeout chain; it fires STARTUP_SPLASH_TIMEOUT after the splash stage
     * begins and leaves this screen.
     */
    private class StartupTimerTaskCitySplash extends TimerTask {

        @Override
        public void run() {
            goToHomeView();
        }
    }

    /**
     * On first launch, copies listings marked as recently viewed from the older content provider
     * into RecentResultsStore.
     */
    private void convertHistoryDatabase() {

        // check to see if the history db has already been converted.
        if (AppPreferenceUtil.getInstance(this.getApplicationContext()).getHistoryDBUpgraded()) {
            WPLog.d(TAG, "History db already converted.");
            return;
        }
        // The flag is set before copying, so the migration runs at most once even if a listing
        // fails to convert.
        AppPreferenceUtil.getInstance(this.getApplicationContext()).setHistoryDBUpgraded(true);

        // Rows with recent_viewed above zero are selected, the selection text also groups by key,
        // and the newest views come first.
        Cursor cursor = getContentResolver().query(WPBusinessListing.Provider.CONTENT_URI, null, "recent_viewed > 0 ) GROUP BY (key", null, "recent_viewed DESC");
        int rowCount = cursor.getCount();
        WPLog.d(TAG, "Converting " + rowCount + " business listings in the history db.");
        if (rowCount <= 0) {
            cursor.close();
            return;
        }

        RecentResultsStore recentResultsList = RecentResultsStore.getInstance(this.getApplicationContext());

        // The loop is bounded by the count taken before it, and moveToNext guards each read; a
        // listing that fails JSON conversion is logged and skipped.
        for (int i = 0; i < rowCount; ++i) {
            if (cursor.moveToNext()) {
                WPBusinessListing oldListing = WPBusinessListing.Provider.fromCursor(this.getApplicationContext(), cursor);
                try {
                    JSONObject oldListingJson = oldListing.toJSON();
                    BusinessListing newListing = new BusinessListing();
                    newListing.fromJSON(oldListingJson);
                    recentResultsList.addRecentResult(newListing);
                } catch (JSONException e) {
                    WPLog.e(TAG, "Exception converting old listing to JSON (listing:" + oldListing.businessName + ")");
                }
            }
        }
        cursor.close();
    }

    private void goToHomeView() {
        if (mStartupTimer != null) {
            mStartupTimer.cancel();
            mStartupTimer = null;
        }
        // mAppConfig may still be null here if the timeout fired first or the configuration
        // request failed.
        Intent localicious = new Intent(this, Localicious.class);
        // Pass the configuration object to the home view.
        localicious.putExtra(Localicious.EXTRA_APP_CONFIG, mAppConfig);
        startActivity(localicious);
        // Finishing removes this screen from the back stack, so Back from the home view does not
        // return to it.
        finish();
    }

    private void getAppConfig() {
        SearchConfig searchConfig = AppConfigUtil.getSearchConfig(getApplicationContext());
        ConfigUtil configUtil = new ConfigUtil(searchConfig);
        configUtil.getAppConfig(new SearchListener<Configuration> () {

            @Override
            public void searchSucceeded(ArrayList<Configuration> configurationList) {
                // Only a result with exactly one configuration is accepted; otherwise mAppConfig
                // stays null and retrieveSplashScreen does nothing.
                if (configurationList != null && configurationList.size() == 1) {
                    mAppConfig = configurationList.get(0);
                    // set the categories for store locator
                    BusinessCategory popularCats = mAppConfig.popularCategories;
                    AppConfig.getInstance(searchConfig.context).setStoreLocatorCategories(popularCats.id);
                }
                // If the neighborhood already finished, this is the point where both location and
                // configuration exist, so the splash request can start.
                retrieveSplashScreen(mAppLocation);
                displayCitySplash(false);
            }

            @Override
            public void searchRequiresRefinement(ArrayList<Result> entities, int resultCountBeforeRefinement) {
                // Do nothing here.
            }

            @Override
            public void searchFailed(int failureCode, Exception ex) {
                displayCitySplash(false);
            }
        });
    }

    /**
     * Starts a splash download only when no request is pending and both a location and a
     * configuration exist; a null return from getSplashScreenLocation means no splash covers this
     * location.
     */
    public void retrieveSplashScreen(Location currentLocation) {
        if (!taskExists(GET_SPLASH_SCREEN_TASK) && currentLocation != null && mAppConfig != null) {
            GeoLocation wpGeoLocation = new GeoLocation(currentLocation.geoLocation.latitude, currentLocation.geoLocation.longitude);
            GeoLocation splashScreenLocation = WPSplashScreen.getSplashScreenLocation(wpGeoLocation,
                    mAppConfig.splashScreenLocations);
            if (splashScreenLocation != null) {
                addTask(GET_SPLASH_SCREEN_TASK);
                mSplashScreen = new WPSplashScreen(this, splashScreenLocation, new WPSplashScreen.SplashScreenListener() {
                    @Override
                    public void splashScreenResult(String url) {
                        WPLog.d(TAG, "Got splash screen... displaying.");
                        // The flag is cleared before the image path is stored, so the
                        // displayCitySplash call that follows sees no pending task and can show
                        // the image.
                        removeTask(GET_SPLASH_SCREEN_TASK);
                        // set the URL for the splash screen.
                        mSplashScreenUri = url;
                        displayCitySplash(false);
                    }

                    @Override
                    public void splashScreenRequestFailed() {
                        removeTask(GET_SPLASH_SCREEN_TASK);
                        displayCitySplash(false);
                    }
                });
                mSplashScreen.getSplashScreen();
            }
        }
    }

    @Override
    public void locationResult(android.location.Location location) {
        // The task is cleared even for a null location, and only the first fix starts a lookup
        // when onCreate found no cached location.
        removeTask(GET_LOCATION_TASK);
        if (mCurrentLocation == null && location != null) {
            mCurrentLocation = location;
            getNearestNeighborhood(location.getLatitude(), location.getLongitude());
        }

    }

    @Override
    public void locationRequestFailed(int error) {
        WPLog.w(TAG, "failure to retrieve location, error code: " + error);
        // Clearing the flag lets startup finish without a location, so no neighborhood lookup or
        // splash screen follows for this launch.
        removeTask(GET_LOCATION_TASK);
    }
}
