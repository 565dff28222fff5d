/*
 * Drives the search screens end to end under Robolectric: the input overlay, the results list and
 * map, the location, category and neighborhood pickers, recent and nearby results, and the system
 * search provider. Every test starts from one fixed device position and search area, so the
 * listing names, counts and neighborhood ids it asserts stay the same from run to run. Screens are
 * started through the App helpers, and App.until is given a condition on the views that must hold
 * before the test moves on. Pickers are started from the intent the calling screen launched, and
 * their result is handed back to that screen by hand.
 */
package com.galvanor.localicious.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontialListView;
import com.galvanor.localicious.App;
import com.galvanor.localicious.R;
import com.galvanor.localicious.listings.ListingsItemizedOverlay;
import com.galvanor.localicious.neighborhood.NeighborhoodViewIntent;
import com.galvanor.localicious.provider.LocaliciousSearchProvider;
import com.galvanor.localicious.util.AppPreferenceUtil;
import com.galvanor.data.RecentResultsStore;
import com.galvanor.data.WPAutoSuggestContentProvider;
import com.galvanor.service.Api;
import com.galvanor.service.data.BusinessListing;
import com.galvanor.service.data.Location;
import com.google.android.maps.MapView;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
    @Before
    public void device() throws Exception
    {
        // The position and search area set here are the ones the expected names such as "Downtown,
        // Renton" and "nbhd_32906" depend on.
        App.at(47.4795, -122.2085);
        App.searchIn(App.RENTON);
        // Builds the auto-suggest database before any test runs, so the overlay's business
        // suggestions have rows to read.
        new WPAutoSuggestContentProvider.DatabaseHelper(App.context()).createDataBase();
    }

    /**
     * The keyword is stored as the last search entry before the results activity starts, the same
     * order every test here uses. The method then waits for the count text to fill, so the caller
     * gets a screen whose first search has finished.
     */
    private static SearchResultsView results(String keyword, Intent intent) throws Exception
    {
        AppPreferenceUtil.getInstance(App.context()).setLastSearchEntry(keyword);
        final SearchResultsView results = App.start(SearchResultsView.class, intent);
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                // The count text stays empty until a search completes; the cancel test below
                // relies on it still being "" after a cancelled search.
                return ((TextView) results.findViewById(R.id.list_count_text)).getText().length() > 0;
            }
        });
        return results;
    }

    private static String name(ListView list, int position)
    {
        // Adapter items are cast straight to BusinessListing, so the position must point at a
        // listing and not at a footer row.
        return ((BusinessListing) list.getAdapter().getItem(position)).displayName;
    }

    @Test
    public void overlaySuggestsFromTheDatabaseAndHistoryAndReturnsTheSearch() throws Exception
    {
        // An empty initial keyword opens the overlay with a blank business field; the detect test
        // passes null instead.
        final SearchInputOverlay overlay = App.start(SearchInputOverlay.class, SearchInputOverlay.getSearchInputOverlayIntent(App.context(), ""));
        EditText business = (EditText) overlay.findViewById(R.id.overlay_top_field_edit);
        // Focus goes on the business field before the text is set, so the typing is taken as
        // business input and the top suggestion list fills.
        shadowOf(overlay).setCurrentFocus(business);
        business.setText("gold");
        final HorizontialListView suggestions = (HorizontialListView) overlay.findViewById(R.id.overlay_top_auto_suggest_list);
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return suggestions.getChildCount() > 0;
            }
        });
        // Choosing the first suggestion replaces the typed "gold" with the full business name.
        suggestions.getChildAt(0).performClick();
        assertEquals("Golden Dragon", business.getText().toString());

        // With the location cleared, pressing the button only raises the enter-location toast and
        // does not finish the overlay.
        overlay.findViewById(R.id.overlay_bottom_edit_clear).performClick();
        overlay.findViewById(R.id.overlay_bottom_field_button).performClick();
        assertEquals(overlay.getString(R.string.enter_location), ShadowToast.getTextOfLatestToast());

        EditText location = (EditText) overlay.findViewById(R.id.overlay_bottom_field_edit);
        // The quoted place text still resolves to a neighborhood, saved as "nbhd_32901".
        location.setText("\"Kennydale, Renton\"");
        overlay.findViewById(R.id.overlay_bottom_field_button).performClick();
        // RESULT_FIRST_USER is the result code the overlay returns when a keyword and a location
        // are both set.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(overlay).getResultCode());
        assertEquals("Golden Dragon", SearchInputOverlay.getStoreName(shadowOf(overlay).getResultIntent()));
        Location saved = AppPreferenceUtil.getInstance(App.context()).getLastLocationEntry();
        assertEquals("nbhd_32901", saved.id);
        assertEquals(Location.LocationType.NEIGHBORHOOD, saved.locationType);
    }

    @Test
    public void overlayDetectsTheLocationAndSetsIt() throws Exception
    {
        final SearchInputOverlay overlay = App.start(SearchInputOverlay.class, SearchInputOverlay.getSearchInputOverlayIntent(App.context(), null));
        final EditText location = (EditText) overlay.findViewById(R.id.overlay_bottom_field_edit);
        // Auto-detect works from the position set in device(), which should resolve to "Downtown,
        // Renton".
        overlay.findViewById(R.id.overlay_bottom_auto_detect).performClick();
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return "Downtown, Renton".equals(location.getText().toString());
            }
        });
        // With no keyword the button reads "set", and the result is marked as location-only.
        assertEquals(overlay.getString(R.string.set), ((TextView) overlay.findViewById(R.id.overlay_bottom_field_button)).getText().toString());
        overlay.findViewById(R.id.overlay_bottom_field_button).performClick();
        assertTrue(SearchInputOverlay.wasLocationOnly(shadowOf(overlay).getResultIntent()));
        assertEquals("nbhd_32906", AppPreferenceUtil.getInstance(App.context()).getLastLocationEntry().id);

        // This position matches no neighborhood, so detection fails; the test waits for the detect
        // button to show again and then checks that the spinner is hidden.
        App.at(45.0, -100.0);
        final SearchInputOverlay nowhere = App.start(SearchInputOverlay.class, SearchInputOverlay.getSearchInputOverlayIntent(App.context(), null));
        nowhere.findViewById(R.id.overlay_bottom_auto_detect).performClick();
        App.untilShown(nowhere, R.id.overlay_bottom_auto_detect);
        assertEquals(View.GONE, nowhere.findViewById(R.id.overlay_bottom_auto_detect_progress).getVisibility());
    }

    @Test
    public void resultsListPremiumFirstPageAsTheListScrollsAndSort() throws Exception
    {
        // "e" matches all nine listings, and the premium "Tony's Pizza" is sorted to the top.
        SearchResultsView results = results("e", new Intent());
        ListView list = results.getListView();
        assertEquals("Tony's Pizza", name(list, 0));
        assertTrue(((BusinessListing) list.getAdapter().getItem(0)).isPremium);
        assertEquals(String.format(Locale.US, results.getString(R.string.num_results), 9),
                ((TextView) results.findViewById(R.id.list_count_text)).getText().toString());
        final ListView shown = list;
        // Footer rows are taken off the count, so 7 is the number of listings on the first page.
        int firstPage = list.getAdapter().getCount() - list.getFooterViewsCount();
        assertEquals(7, firstPage);
        // Reading the last item of the first page makes the list fetch the next page; the count
        // then grows from 7 to the full 9.
        list.getAdapter().getItem(firstPage - 1);
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return shown.getAdapter().getCount() - shown.getFooterViewsCount() == 9;
            }
        });

        ((android.widget.Spinner) results.findViewById(R.id.list_sort_spinner)).setSelection(2);
        // Sort index 2 reorders the listings; the count check keeps name() from reading past the
        // end while the reload is still running.
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return shown.getAdapter().getCount() > 3 && "Cascade Savings Bank".equals(name(shown, 2)) && "Evergreen Pharmacy".equals(name(shown, 3));
            }
        });
    }

    @Test
    public void resultsShowOnAMapCallAndSayWhenThereAreNone() throws Exception
    {
        SearchResultsView results = results("bank", new Intent());
        ListView list = results.getListView();
        // The row is built from the adapter, so its call button can be clicked without laying out
        // the list.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.search_result_call_button).performClick();
        Intent dial = shadowOf(results).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone number goes into the tel: URI as digits only.
        assertEquals("tel:4255550171", dial.getDataString());

        // The view-type button switches to the map, whose first overlay holds the listings;
        // tapping item 0 shows that listing's title.
        results.findViewById(R.id.view_type_button).performClick();
        MapView map = results.getMapView();
        assertEquals(View.VISIBLE, map.getVisibility());
        ((ListingsItemizedOverlay) map.getOverlays().get(0)).onTap(0);
        assertEquals("Cascade Savings Bank", ((TextView) map.findViewById(R.id.title)).getText().toString());

        // A keyword that matches nothing shows the no-results text instead of a list.
        SearchResultsView none = results("zzzz", new Intent());
        assertEquals(none.getString(R.string.no_results), ((TextView) none.findViewById(R.id.search_results_no_results)).getText().toString());
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheSearch() throws Exception
    {
        AppPreferenceUtil.getInstance(App.context()).setLastSearchEntry("pizza");
        SearchResultsView results;
        // Holding Api.server()'s monitor while the activity starts and its dialog is cancelled
        // means any server work that locks the same object cannot finish before the cancel.
        synchronized (Api.server())
        {
            results = App.start(SearchResultsView.class, new Intent());
            ShadowProgressDialog.getLatestDialog().cancel();
        }
        // Once the lock is released, the pause lets background work run; idling the main looper
        // then delivers anything it posted. An empty count text shows that no result was applied.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) results.findViewById(R.id.list_count_text)).getText().toString());
    }

    @Test
    public void anAmbiguousPlaceIsPickedAndRelatedCategoriesAndNeighborhoodsRefineTheSearch() throws Exception
    {
        // A CITY location named only "Downtown" is ambiguous, so the results screen starts the
        // location picker first.
        App.searchIn("{\"name\":\"Downtown\",\"location_type\":\"CITY\"}");
        AppPreferenceUtil.getInstance(App.context()).setLastSearchEntry("pizza");
        SearchResultsView results = App.start(SearchResultsView.class, new Intent());
        Intent pick = App.next(results);
        LocationPicker picker = App.start(LocationPicker.class, pick);
        // The picker offers two places; the second is chosen, and its result is handed back to the
        // results screen, which searches there with "Bellevue Pie Co" first.
        assertEquals(2, picker.getListView().getAdapter().getCount());
        picker.getListView().performItemClick(null, 1, 0);
        shadowOf(results).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        final ListView list = results.getListView();
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0 && "Bellevue Pie Co".equals(name(list, 0));
            }
        });

        // Removes the picker's start-for-result from the queue, so the next call returns the one
        // the keyword field opens.
        shadowOf(results).getNextStartedActivityForResult(); // the location picker's
        // The keyword field's right-hand image opens the category picker; its first row returns
        // the category name "Pizza".
        results.findViewById(R.id.search_results_keyword_edit).findViewById(R.id.actionEditRightImageView).performClick();
        Intent related = shadowOf(results).getNextStartedActivityForResult().intent;
        CategoryPicker categories = App.start(CategoryPicker.class, related);
        categories.getListView().performItemClick(null, 0, 0);
        assertEquals("Pizza", shadowOf(categories).getResultIntent().getStringExtra(CategoryPicker.EXTRA_CATEGORY_NAME));

        Address renton = new Address(Locale.US);
        renton.setAddressLine(0, "Renton, WA");
        renton.setLatitude(47.4829);
        renton.setLongitude(-122.2171);
        // The address is stored as the current neighborhood beforehand, so the neighborhood screen
        // does not need to geocode "Renton, WA" itself.
        AppPreferenceUtil.getInstance(App.context()).setCurrentNeighborhoodKeyPreference(renton); // geocoded before
        final NeighborhoodActivity hoods = App.start(NeighborhoodActivity.class,
                NeighborhoodViewIntent.CreateNeighborhoodViewIntent(App.context(), "Renton, WA"));
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                ListView rows = (ListView) hoods.findViewById(R.id.listview);
                // Six rows are expected for this area before a row is picked.
                return rows.getAdapter() != null && rows.getAdapter().getCount() == 6;
            }
        });
        ListView rows = (ListView) hoods.findViewById(R.id.listview);
        // Picking row 2 finishes with result code 1 and a location of NEIGHBORHOOD type.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 0);
        assertEquals(1, shadowOf(hoods).getResultCode());
        assertEquals(Location.LocationType.NEIGHBORHOOD, NeighborhoodViewIntent.GetSelectedNeighborhood(shadowOf(hoods).getResultIntent()).locationType);
    }

    @Test
    public void recentResultsAreListedAndClearedAndNearbyModeSearchesAroundAListing() throws Exception
    {
        BusinessListing listing = new BusinessListing();
        // A listing with only a uid and a name is enough to be stored and shown as a recent
        // result.
        listing.fromJSON(new JSONObject("{\"uid\":\"b105\",\"business_name\":\"Golden Dragon\"}"));
        // Clears the store first, so the recent list holds only this listing and row 0 is it.
        RecentResultsStore.getInstance(App.context()).clearRecentResults();
        RecentResultsStore.getInstance(App.context()).addRecentResult(listing);
        SearchResultsView recent = App.start(SearchResultsView.class, new Intent().putExtra(SearchResultsView.SHOW_RECENT_RESUTLS, true));
        assertEquals("Golden Dragon", name(recent.getListView(), 0));
        // The clear-recent menu item empties the list and shows the no-recent-results text.
        shadowOf(recent).clickMenuItem(R.id.menu_clear_recent_results_item);
        assertEquals(recent.getString(R.string.no_recent_results), ((TextView) recent.findViewById(R.id.search_results_no_results)).getText().toString());

        // Nearby mode searches around the given coordinates and neighborhood id rather than the
        // stored search area.
        final SearchResultsView nearby = App.start(SearchResultsView.class, new Intent().putExtra(SearchResultsView.NEARBY_SEARCH, true)
                .putExtra(SearchResultsView.NEARBY_LATITUDE, 47.4805).putExtra(SearchResultsView.NEARBY_LONGITUDE, -122.2078)
                .putExtra(SearchResultsView.NEARBY_NEIGHBORHOOD, "nbhd_32906"));
        App.until(new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                ListView list = nearby.getListView();
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        assertEquals("Cascade Savings Bank", name(nearby.getListView(), 0));
    }

    @Test
    public void systemSearchSuggestsBusinessesAndNumbersAndStartsTheSearch() throws Exception
    {
        // Appending the typed text to the provider's search URI asks for suggestions; row 0 holds
        // the best business match.
        Cursor byName = App.context().getContentResolver().query(
                LocaliciousSearchProvider.getSearchUri().buildUpon().appendPath("gold").build(), null, null, null, null);
        byName.moveToFirst();
        assertEquals("Golden Dragon", byName.getString(byName.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // A leading quote in the typed text still matches the same business.
        Cursor quoted = App.context().getContentResolver().query(
                LocaliciousSearchProvider.getSearchUri().buildUpon().appendPath("\"gold").build(), null, null, null, null);
        quoted.moveToFirst();
        assertEquals("Golden Dragon", quoted.getString(quoted.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // Text that looks like a phone number gives a row offering to search for it; column 1
        // holds that offer text.
        Cursor byNumber = App.context().getContentResolver().query(
                LocaliciousSearchProvider.getSearchUri().buildUpon().appendPath("425-555-0101").build(), null, null, null, null);
        byNumber.moveToFirst();
        assertEquals("Search Localicious for 425-555-0101", byNumber.getString(1));

        App.searchIn(App.DOWNTOWN_RENTON);
        // An ACTION_SEARCH intent sent to the home screen starts SearchResultsView and stores the
        // query as the last search entry.
        Localicious home = App.start(Localicious.class, App.home().setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pizza"));
        Intent search = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchResultsView.class.getName(), search.getComponent().getClassName());
        assertFalse(AppPreferenceUtil.getInstance(App.context()).getLastSearchEntry().isEmpty());
    }
}
