/*
 * Tests the home screen and what it leads to under Robolectric against the local API server. This
 * covers startup through the city splash, the store locator list and map, the trending gallery,
 * the search fields, the options menu, first-run tips with their dialogs, and the About and
 * Settings screens. Most tests get a screen from home(), which fixes location and search area,
 * turns first-run tips off and waits until the store list has rows. Outcomes are read from views,
 * from intents the shadow recorded as started, and from app preferences and stores, using
 * App.until and App.untilShown where loading is asynchronous.
 */
package com.galvanor.localicious.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvanor.analytics.UsageMonitor;
import com.galvanor.data.LocaliciousContentProvider;
import com.galvanor.data.WPAutoSuggestContentProvider;
import com.galvanor.data.WPBusinessAutoSuggest;
import com.galvanor.data.RecentResultsStore;
import com.galvanor.data.WPProviderOperationsBatch;
import com.galvanor.localicious.App;
import com.galvanor.localicious.R;
import com.galvanor.localicious.listings.ListingsItemizedOverlay;
import com.galvanor.localicious.util.AppPreferenceUtil;
import com.galvanor.localicious.widget.TrendingGallery;
import com.galvanor.service.Api;
import com.galvanor.service.data.BusinessListing;
import com.galvanor.service.data.Configuration;
import com.galvanor.service.v2.data.WPBusinessListing;
import com.google.android.maps.MapView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
    private static Localicious home() throws Exception
    {
        App.at(47.4795, -122.2085);
        App.searchIn(App.DOWNTOWN_RENTON);
        // With first-run tips off, home starts no FirstRunExperience, so the next started activity
        // a test reads is the one its own action launched.
        AppPreferenceUtil.getInstance(App.context()).setFirstRunExperienceEnabled(false);
        final Localicious home = App.start(Localicious.class, App.home());
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return home.getListView().getCount() > 0;
            }
        });
        return home;
    }

    @Test
    public void startFindsTheNeighborhoodShowsTheCitySplashAndGoesHome() throws Exception
    {
        App.at(47.4795, -122.2085);
        // Stores Golden Dragon as a recently viewed listing through the content provider before
        // startup, which must leave it first in recent results.
        WPBusinessListing old = new WPBusinessListing();
        old.fromJSON(new JSONObject("{\"uid\":\"b105\",\"business_name\":\"Golden Dragon\"}"));
        old.recentViewed = 1;
        WPProviderOperationsBatch batch = new WPProviderOperationsBatch();
        old.insertData(batch);
        batch.execute(App.context(), LocaliciousContentProvider.AUTHORITY);

        Api.server();
        // Built through a controller rather than App.start, so the test can drive its lifecycle.
        ActivityController<StartupView> shown = Robolectric.buildActivity(StartupView.class).setup();
        StartupView startup = shown.get();
        App.untilShown(startup, R.id.splash_city_splash_screen);
        // A full pause-to-resume cycle after the splash has been shown; the splash bitmap must not
        // be recycled by it.
        shown.pause().stop().restart().start().resume();
        ImageView city = (ImageView) startup.findViewById(R.id.splash_city_splash_screen);
        assertFalse(((BitmapDrawable) city.getDrawable()).getBitmap().isRecycled());
        Intent home = App.next(startup);
        // The home intent carries the fetched configuration, whose first picker category is Pizza.
        // Startup must also record Downtown as the last location and the app version in the
        // analytics preferences.
        assertEquals(Localicious.class.getName(), home.getComponent().getClassName());
        assertEquals("Pizza", ((Configuration) home.getParcelableExtra(Localicious.EXTRA_APP_CONFIG)).pickerCategories[0].name);
        assertEquals("Downtown", AppPreferenceUtil.getInstance(App.context()).getLastLocationEntry().name);
        assertEquals("Golden Dragon", RecentResultsStore.getInstance(App.context()).getRecentResults().get(0).displayName);
        assertEquals("1", App.context().getSharedPreferences("analytics", 0).getString("last_app_version", null));
    }

    @Test
    public void storeLocatorListsNearbyStoresOnAListAndAMap() throws Exception
    {
        Localicious home = home();
        ListView list = home.getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Cascade Savings Bank", ((TextView) row.findViewById(R.id.store_locator_chain_name)).getText().toString());
        // The nearest store is the bank, 0.1 mi away; tapping its row starts details for b107.
        assertEquals("0.1 mi", ((TextView) row.findViewById(R.id.store_locator_chain_distance)).getText().toString());

        list.performItemClick(row, 0, 0);
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals("b107", ((BusinessListing) details.getParcelableExtra(SearchResultDetails.BUSINESS_LISTING_KEY)).uid);

        // The view-type button swaps to the map, whose first overlay holds the pins; onTap(0)
        // opens the balloon for the bank.
        home.findViewById(R.id.view_type_button).performClick();
        MapView map = home.getMapView();
        assertEquals(View.VISIBLE, map.getVisibility());
        ListingsItemizedOverlay pins = (ListingsItemizedOverlay) map.getOverlays().get(0);
        pins.onTap(0);
        TextView balloonTitle = (TextView) map.findViewById(R.id.title);
        assertEquals("Cascade Savings Bank", balloonTitle.getText().toString());

        // Each pair is an event time in ms and an action: a drag from 0 to 300 ms, then a press
        // held 150 ms from 1000 to 1150.
        int[][] dragThenHeldTap = { { 0, MotionEvent.ACTION_DOWN }, { 100, MotionEvent.ACTION_MOVE }, { 200, MotionEvent.ACTION_MOVE },
                { 300, MotionEvent.ACTION_UP }, { 1000, MotionEvent.ACTION_DOWN }, { 1150, MotionEvent.ACTION_UP } };
        for (int[] touch : dragThenHeldTap)
        {
            // All events share down time 0 and sit at x = time / 10 and y = 0, so the drag runs
            // from x 0 to 30 and the press from x 100 to 115. The balloon stays up through every
            // event before 1150 and goes only with the final up.
            pins.onTouchEvent(MotionEvent.obtain(0, touch[0], touch[1], touch[0] / 10, 0, 0), map);
            assertEquals("only the tap hides the balloon", touch[0] < 1150, balloonTitle.isShown());
        }
    }

    @Test
    public void storeLocatorSaysWhenAPlaceHasNothingOrIsUnknown() throws Exception
    {
        final Localicious home = home();
        // Selecting item 6 directly, with no parent view, must lead to the no_neighborhood_results
        // label.
        home.onItemSelected(null, null, 6, 0);
        App.untilShown(home, R.id.home_store_locator_no_data);
        assertEquals(home.getString(R.string.no_neighborhood_results),
                ((TextView) home.findViewById(R.id.home_store_locator_no_data)).getText().toString());

        // An unknown neighborhood is set as the search area and home is told the location changed,
        // after which the same label must read invalid_location.
        App.searchIn("{\"id\":\"nbhd_999\",\"name\":\"Atlantis\",\"location_type\":\"NEIGHBORHOOD\"}");
        home.onWPActionEditLocationChanged();
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return home.getString(R.string.invalid_location).equals(
                        ((TextView) home.findViewById(R.id.home_store_locator_no_data)).getText().toString());
            }
        });
    }

    @Test
    public void trendingGalleryShowsHotSpotsAndTipsScrollsByItselfAndHides() throws Exception
    {
        final Localicious home = home();
        App.untilShown(home, R.id.trending_gallery);
        TrendingGallery gallery = (TrendingGallery) home.findViewById(R.id.trending_gallery);
        View hotSpot = gallery.getAdapter().getView(0, null, gallery);
        assertEquals("Tony's Pizza", ((TextView) hotSpot.findViewById(R.id.hot_spot_business)).getText().toString());
        View tip = gallery.getAdapter().getView(1, null, gallery);
        assertEquals("\"Try the garlic crust.\"", ((TextView) tip.findViewById(R.id.tip_quote)).getText().toString());

        // Six seconds of main-looper time must move the gallery from item 0 to item 1 by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, gallery.getSelectedItemPosition());

        gallery.performItemClick(tip, 1, 1);
        assertEquals(SearchResultDetails.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // A tip click opens details; the tip's close button hides the whole gallery.
        tip.findViewById(R.id.tip_close_button).performClick();
        assertEquals(View.GONE, gallery.getVisibility());
    }

    @Test
    public void fieldsOpenTheOverlayAutoLocateAndTheLogoOpensResults() throws Exception
    {
        // Started from a search intent for tacos at a Ballard location rather than through home().
        // The location field must fill itself in as Seattle, WA, with Ballard in its pill.
        App.at(47.6640, -122.3800);
        final Localicious home = App.start(Localicious.class, new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.QUERY, "tacos"));
        final TextView location = (TextView) home.findViewById(R.id.home_location_edit_search).findViewById(R.id.actionEditTextView);
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return "Seattle, WA".equals(location.getText().toString()) && home.getListView().getCount() > 0;
            }
        });
        assertEquals("Ballard", ((TextView) home.findViewById(R.id.home_location_edit_search).findViewById(R.id.actionEditRightPillView))
                .getText().toString());
        ListView list = home.getListView();
        assertEquals("Evergreen Pharmacy", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.store_locator_chain_name)).getText().toString());
        App.untilShown(home, R.id.trending_gallery);
        TrendingGallery gallery = (TrendingGallery) home.findViewById(R.id.trending_gallery);
        View sliceHouse = gallery.getAdapter().getView(2, null, gallery);
        assertEquals("Slice House", ((TextView) sliceHouse.findViewById(R.id.hot_spot_business)).getText().toString());
        // Gallery item 2 is a hot spot whose check-in line reads one_person_here_now.
        assertEquals(home.getString(R.string.one_person_here_now), ((TextView) sliceHouse.findViewById(R.id.hot_spot_checkins)).getText().toString());

        home.findViewById(R.id.home_store_edit_search).findViewById(R.id.actionEditTextView).performClick();
        assertEquals(SearchInputOverlay.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        ((com.galvanor.localicious.widget.WPActionEditView) home.findViewById(R.id.home_store_edit_search)).setSearchText("pizza");
        // The store field opens SearchInputOverlay for a result; with pizza set as the search
        // text, the title opens SearchResultsView.
        home.findViewById(R.id.home_title).performClick();
        assertEquals(SearchResultsView.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensRecentResultsAboutAndSettings() throws Exception
    {
        Localicious home = home();
        shadowOf(home).clickMenuItem(R.id.menu_recent_results_item);
        // Each menu item's activity is read back from the shadow; the neighborhood picker is the
        // one started for a result.
        assertTrue(shadowOf(home).getNextStartedActivity().getBooleanExtra("showRecentResutls", false));
        shadowOf(home).clickMenuItem(R.id.menu_about_item);
        assertEquals(About.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.menu_settings_item);
        assertEquals(Preferences.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.menu_neighbor_picker);
        assertEquals(NeighborhoodActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void firstRunTipsSdCardWarningAndRatePromptShowByTheirRules() throws Exception
    {
        // Marks the app as installed on external storage and raises the foreground count to 3
        // before home starts, with first-run tips left on.
        shadowOf(App.context().getPackageManager()).getInternalMutablePackageInfo(App.context().getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        for (int i = 0; i < 3; i++)
        {
            AppPreferenceUtil.getInstance(App.context()).incrementBringToForegroundCount();
        }
        App.searchIn(App.DOWNTOWN_RENTON);
        Localicious home = App.start(Localicious.class, App.home());
        Intent tips = shadowOf(home).getNextStartedActivity();
        // Home then starts the tips screen and shows the SD card warning as its latest alert, with
        // at least two dialogs shown in all.
        assertEquals(FirstRunExperience.class.getName(), tips.getComponent().getClassName());
        assertEquals(home.getString(R.string.sd_warning_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(home.getWindow().getDecorView());
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().size() >= 2);

        FirstRunExperience firstRun = App.start(FirstRunExperience.class, tips);
        // Next moves the header to the second help text; the show checkbox then turns first-run
        // tips off in preferences.
        firstRun.findViewById(R.id.first_run_next_btn).performClick();
        assertEquals(home.getResources().getStringArray(R.array.first_run_help_text)[1],
                ((TextView) firstRun.findViewById(R.id.first_run_header_text)).getText().toString());
        firstRun.findViewById(R.id.first_run_show_check).performClick();
        assertTrue(!AppPreferenceUtil.getInstance(App.context()).firstRunExperienceEnabled());
    }

    @Test
    public void aboutLinksOutAndSettingsChangeWhatHomeShows() throws Exception
    {
        About about = App.start(About.class, new Intent());
        about.findViewById(R.id.localicious_twitter_link).performClick();
        assertEquals(about.getString(R.string.localicious_twitter), shadowOf(about).getNextStartedActivity().getDataString());
        android.text.Spanned copyright = (android.text.Spanned) ((TextView) about.findViewById(R.id.about_copyright)).getText();
        android.text.style.URLSpan[] links = copyright.getSpans(0, copyright.length(), android.text.style.URLSpan.class);
        assertEquals(about.getString(R.string.wp_terms_of_use_url), links[0].getURL());
        assertEquals(about.getString(R.string.wp_privacy_statement_url), links[1].getURL());

        Preferences settings = App.start(Preferences.class, new Intent());
        android.preference.CheckBoxPreference storeLocator = (android.preference.CheckBoxPreference) settings.getPreferenceScreen()
                .findPreference(AppPreferenceUtil.PREFS_STORE_LOCATOR_ENABLED);
        // Calls the store locator setting's change listener with false directly; the home started
        // at the end must then hide store_locator_wrapper.
        storeLocator.getOnPreferenceChangeListener().onPreferenceChange(storeLocator, false);
        // The suggestion database must exist before any term is cached in it.
        new WPAutoSuggestContentProvider.DatabaseHelper(App.context()).createDataBase();
        AppPreferenceUtil.getInstance(App.context()).setCacheSearchTermsEnabled(false);
        ActivityController<Preferences> shown = Robolectric.buildActivity(Preferences.class).setup();
        android.preference.CheckBoxPreference cache = (android.preference.CheckBoxPreference) shown.get().getPreferenceScreen()
                .findPreference("pref_cache_search_terms_key");
        // Caching is turned on through the listener and sushi is added. Turning it off again must
        // remove the typed term, which is checked after the pause.
        cache.getOnPreferenceChangeListener().onPreferenceChange(cache, true);
        shown.pause().resume();
        WPBusinessAutoSuggest.addBusinessSuggestion(shown.get(), "sushi");
        cache.getOnPreferenceChangeListener().onPreferenceChange(cache, false);
        shown.pause();
        assertFalse("typed terms go when caching is turned off", WPBusinessAutoSuggest.isSuggestionAvailable(shown.get(), "sushi"));
        Localicious home = App.start(Localicious.class, App.home());
        assertEquals(View.GONE, home.findViewById(R.id.store_locator_wrapper).getVisibility());
        UsageMonitor.resetUsage(App.context());
    }
}
