/*
 * Shared helpers for Robolectric tests of the app's screens: the application context, simulated
 * GPS fixes, a saved search location, the home screen's start intent with a fetched config,
 * starting screens, and waiting for results from other threads. Screens are started only after
 * Api.server() has been called, and every wait goes through Api.await with a polled condition.
 * details chains these steps: it saves a keyword, starts the results screen, waits for rows,
 * clicks the first, and starts the screen that the click asked for.
 */
package com.galvanor.localicious;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.galvanor.localicious.activity.Localicious;
import com.galvanor.localicious.activity.SearchResultDetails;
import com.galvanor.localicious.activity.SearchResultsView;
import com.galvanor.localicious.util.AppConfigUtil;
import com.galvanor.localicious.util.AppPreferenceUtil;
import com.galvanor.service.Api;
import com.galvanor.service.ConfigUtil;
import com.galvanor.service.data.Configuration;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support for the app's screens: the device's location, a saved search location, screens
 * started as the app starts them, and what they start.
 */
public class App
{
    public static Context context()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Gives the device a fresh location, as its GPS would. */
    public static void at(double latitude, double longitude)
    {
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(10);
        // A current time and an accuracy make the fix complete and new, as a real GPS fix would
        // be.
        here.setTime(System.currentTimeMillis());
        // GPS is enabled before the fix is simulated, so the fix comes from an enabled provider
        // even after a test has turned providers off.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(here);
    }

    /** Saves the place the app searches in, as the overlay or the neighborhood screen would. */
    public static void searchIn(String locationJson) throws Exception
    {
        // The full name keeps this data class apart from android.location.Location, which is
        // imported above.
        com.galvanor.service.data.Location place = new com.galvanor.service.data.Location();
        place.fromJSON(new JSONObject(locationJson));
        AppPreferenceUtil.getInstance(context()).setLastLocationEntry(place);
    }

    /**
     * Location JSON in the form that fromJSON reads, for searchIn: a city and one of its
     * neighborhoods.
     */
    public static final String RENTON = "{\"id\":\"city_100\",\"name\":\"Renton\",\"city\":\"Renton\",\"state\":\"WA\","
            + "\"location_type\":\"CITY\",\"geo_location\":{\"latitude\":47.4829,\"longitude\":-122.2171}}";

    public static final String DOWNTOWN_RENTON = "{\"id\":\"nbhd_32906\",\"name\":\"Downtown\",\"city\":\"Renton\",\"state\":\"WA\","
            + "\"location_type\":\"NEIGHBORHOOD\",\"geo_location\":{\"latitude\":47.478579,\"longitude\":-122.210671}}";

    /** The intent that starts the home screen, with the app's config as StartupView hands it on. */
    public static Intent home() throws Exception
    {
        // Calls Api.server() as start does, fetches the app config from the search config, and
        // waits for the answer; the first result goes on the intent under EXTRA_APP_CONFIG.
        Api.server();
        Api.Answer<Configuration> config = new Api.Answer<Configuration>();
        new ConfigUtil(AppConfigUtil.getSearchConfig(context())).getAppConfig(config);
        return new Intent().putExtra(Localicious.EXTRA_APP_CONFIG, config.await().results.get(0));
    }

    public static <T extends Activity> T start(Class<T> screen, Intent intent)
    {
        Api.server();
        // setup takes the activity through create, start, resume and visible, so it is on screen
        // when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static void until(Callable<Boolean> condition) throws Exception
    {
        // Every wait in these helpers goes through here, polling the condition through Api.await.
        Api.await(condition);
    }

    public static void untilShown(final Activity screen, final int viewId) throws Exception
    {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                View view = screen.findViewById(viewId);
                // A view counts as shown only if it exists and is VISIBLE; INVISIBLE or GONE keeps
                // the wait going.
                return view != null && view.getVisibility() == View.VISIBLE;
            }
        });
    }

    /** The details of the first result of a search, opened from its row. */
    public static SearchResultDetails details(String keyword) throws Exception
    {
        // The keyword is saved before the results screen starts, so the screen finds it when it
        // searches.
        AppPreferenceUtil.getInstance(context()).setLastSearchEntry(keyword);
        final SearchResultsView results = start(SearchResultsView.class, new Intent());
        until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return results.getListView().getAdapter() != null && results.getListView().getAdapter().getCount() > 0;
            }
        });
        // Clicks the first row; the screen then starts the details screen, whose intent next
        // collects for start to reuse.
        results.getListView().performItemClick(null, 0, 0);
        return start(SearchResultDetails.class, next(results));
    }

    /** Waits for the screen to start another one. */
    public static Intent next(final Activity screen) throws Exception
    {
        final Intent[] next = new Intent[1];
        until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                if (next[0] == null)
                {
                    // getNextStartedActivity removes the intent it returns, so the first one found
                    // is kept instead of being asked for again.
                    next[0] = shadowOf(screen).getNextStartedActivity();
                }
                return next[0] != null;
            }
        });
        return next[0];
    }
}
