/*
 * Checks the data model classes: parsing JSON into them, writing them to JSON, reading them from
 * older v2 JSON, and carrying them through an Intent by Parcel. It also checks the store of recent
 * results. LISTING fills nearly every business listing field, so one round trip through
 * throughIntent shows that parcel writing and reading agree. Derived getters, such as address text
 * and phone formatting, are checked on the copy, not on the original.
 */
package com.galvanor.service.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvanor.data.RecentResultsStore;
import com.galvanor.service.v2.data.WPBusinessListing;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataModelTest
{
    /**
     * The nested objects and arrays are flattened by fromJSON into fields such as photos,
     * checkinCount and eventSupported.
     */
    static final String LISTING = "{\"uid\":\"b1\",\"business_name\":\"Tony's Pizza\",\"address\":\"12 Main St\",\"city\":\"Renton\","
            + "\"state\":\"WA\",\"zip\":\"98055\",\"phones\":[{\"phone_type\":\"PRIMARY\",\"phone_number\":\"4255550101\"}],"
            + "\"category\":{\"id\":\"12\",\"name\":\"Pizza\"},\"geo_location\":{\"latitude\":47.48,\"longitude\":-122.21},"
            + "\"tagline\":\"Hot slices\",\"website_url\":[{\"href\":\"http://tonys.example\",\"name\":\"web\"}],\"distance\":0.4,"
            + "\"hours\":[\"Mon 11:00am-9:00pm\"],\"review_summary\":{\"avg_rating\":4,\"review_count\":1,"
            + "\"reviews\":[{\"rating\":4,\"title\":\"Good\",\"user_name\":\"ann\"}]},\"event_package\":{\"listing_id\":\"b1\"},"
            + "\"event_types\":[\"imp\",\"click\"],\"neighborhoods\":[{\"id\":\"n1\",\"name\":\"Downtown\",\"location_type\":\"NEIGHBORHOOD\"}],"
            + "\"photos\":[{\"thumbnail_image\":{\"href\":\"http://img/1.jpg\"}}],\"menus\":[{\"type\":\"menu\",\"href\":\"http://m/1\"}],"
            + "\"statistics\":{\"checkin_count\":3},\"comments\":[{\"text\":\"Great crust\",\"user\":{\"name\":\"bob\"}}]}";

    /**
     * The cast is unchecked because the Bundle returns a plain Parcelable for the key.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T throughIntent(T value)
    {
        Intent intent = new Intent().putExtra("value", value);
        Parcel parcel = Parcel.obtain();
        // Writing the extras Bundle to a Parcel and reading it back means a new object is built by
        // the class's Parcelable code, instead of handing back the same instance.
        intent.getExtras().writeToParcel(parcel, 0);
        // Rewinding is needed, because reading would otherwise start after the data just written.
        parcel.setDataPosition(0);
        // The value's own class loader lets the Bundle find the listing's Parcelable class when
        // reading.
        Bundle bundle = parcel.readBundle(value.getClass().getClassLoader());
        return (T) bundle.getParcelable("value");
    }

    @Test
    public void listingComesBackWholeThroughAnIntent() throws Exception
    {
        BusinessListing listing = new BusinessListing();
        listing.fromJSON(new JSONObject(LISTING));
        // isPremium is set after parsing and is not in the JSON, so the parcel must carry it on
        // its own.
        listing.isPremium = true;

        BusinessListing copy = throughIntent(listing);
        // Equal JSON output means every field that toJSON writes survives the parcel round trip.
        assertEquals(listing.toJSON().toString(), copy.toJSON().toString());
        assertTrue(copy.isPremium);
        assertEquals("Tony's Pizza", copy.displayName);
        // The address is shown as street, a newline, then "city, state zip".
        assertEquals("12 Main St\nRenton, WA 98055", copy.getDisplayableAddress());
        // A ten-digit number is shown as "(area) prefix-line", for example 4255550101 as "(425)
        // 555-0101".
        assertEquals("(425) 555-0101", copy.phones[0].formatPhoneNumberForDisplay());
        assertEquals("Downtown", copy.neighborhoods[0].name);
        // Each photo keeps only its thumbnail image href.
        assertEquals("http://img/1.jpg", copy.photos[0]);
        assertEquals("bob", copy.comments[0].user.name);
        assertEquals(4, copy.reviewSummary.reviews[0].rating);
        // checkinCount comes from statistics.checkin_count.
        assertEquals(3, copy.checkinCount);
        assertEquals(0.4, copy.distance, 1e-9);
        assertTrue(copy.eventSupported("click"));
        // Only the names listed under event_types are supported, so "call" is not.
        assertFalse(copy.eventSupported("call"));
    }

    @Test
    public void listingReadsTheJsonOfOldHistory() throws Exception
    {
        // StartupView's conversion: the v2 listing's JSON read by the v1 listing
        WPBusinessListing old = new WPBusinessListing();
        old.fromJSON(new JSONObject(LISTING));
        BusinessListing listing = new BusinessListing();
        // The v2 listing's JSON output must contain the fields the v1 parser reads, including uid,
        // address, phones, category and geo data.
        listing.fromJSON(old.toJSON());
        assertEquals("b1", listing.uid);
        assertEquals("12 Main St\nRenton, WA 98055", listing.getDisplayableAddress());
        assertEquals("4255550101", listing.phones[0].number);
        assertEquals("Pizza", listing.category.name);
        assertEquals(47.48, listing.geoData.latitude, 1e-9);
    }

    @Test
    public void searchResultFlagsPremiumListingsAndLeavesNoArrayNull() throws Exception
    {
        BusinessSearchResult result = new BusinessSearchResult();
        result.fromJSON(new JSONObject("{\"search_id\":\"s9\",\"response\":{\"premium\":[" + LISTING + "],"
                + "\"primary\":{\"total_num_results\":1,\"listings\":[{\"uid\":\"b2\",\"business_name\":\"Sal's\"}]}}}"));
        assertEquals("s9", result.searchID);
        // isPremium is set by which array a listing came from, premium or primary, not by the
        // listing's JSON.
        assertTrue(result.premiumListings[0].isPremium);
        assertFalse(result.listings[0].isPremium);
        // distance is boxed and stays null when the JSON has none.
        assertNull(result.listings[0].distance);
        // relatedCategories is absent from the JSON, yet it becomes an empty array, not null.
        assertEquals(0, result.relatedCategories.length);

        // Parsing again on the same object with no listing arrays resets them to empty, so the
        // earlier listings are dropped.
        result.fromJSON(new JSONObject("{\"response\":{\"primary\":{\"total_num_results\":0}}}"));
        assertEquals(0, result.premiumListings.length);
        assertEquals(0, result.listings.length);
    }

    @Test
    public void placesCategoriesAndConfigurationComeBackThroughAnIntent() throws Exception
    {
        Location location = new Location();
        location.fromJSON(new JSONObject("{\"id\":\"c1\",\"name\":\"Renton\",\"state\":\"WA\",\"location_type\":\"CITY\","
                + "\"geo_location\":{\"latitude\":47.48,\"longitude\":-122.2}}"));
        Location place = throughIntent(location);
        // The "CITY" string is mapped to the LocationType enum, and the enum survives the parcel.
        assertEquals(Location.LocationType.CITY, place.locationType);
        assertEquals(-122.2, place.geoLocation.longitude, 1e-9);

        BusinessCategory category = new BusinessCategory();
        category.fromJSON(new JSONObject("{\"id\":\"7\",\"name\":\"Bars\",\"tagline\":\"t\"}"));
        assertEquals("Bars", throughIntent(category).name);

        Configuration config = new Configuration();
        config.fromJSON(new JSONObject("{\"response\":{\"store_locator_categories\":[{\"id\":\"12\"},{\"id\":\"40\"}],"
                + "\"picker_categories\":[{\"id\":\"7\",\"name\":\"Bars\"}],\"splash_screen_geodata\":[{\"name\":\"seattle\",\"lat\":47.6,\"lon\":-122.3}]}}"));
        Configuration copy = throughIntent(config);
        // The store locator category IDs are joined into popularCategories.id with a trailing
        // comma: "12" and "40" give "12,40,".
        assertEquals("12,40,", copy.popularCategories.id);
        assertEquals("Bars", copy.pickerCategories[0].name);
        assertEquals("seattle", copy.splashScreenLocations[0].name);
    }

    @Test
    public void peopleListingKeepsItsPeopleAndAddress() throws Exception
    {
        SearchResult result = new SearchResult();
        result.fromJSON(new JSONObject("{\"listings\":[{\"uid\":\"p1\",\"displayname\":\"Ann Lee\",\"street\":\"1 Elm St\","
                + "\"city\":\"Renton\",\"people\":[{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"rank\":\"primary\"},"
                + "{\"first_name\":\"Bo\",\"last_name\":\"Lee\",\"rank\":\"secondary\"}],\"phones\":[{\"phone_number\":\"4255550100\",\"phone_rank\":\"primary\"}]}]}"));
        Listing listing = throughIntent(result.listings[0]);
        // The primary person is picked by rank "primary", not by position.
        assertEquals("Ann", listing.getPrimaryPerson().firstName);
        // The household string names only the people other than the primary, here "Bo Lee".
        assertEquals("Bo Lee", listing.getHouseholdMemberString());
        assertEquals("1 Elm St", listing.address.street);
        // The primary phone is picked by phone_rank.
        assertEquals("4255550100", listing.getPrimaryPhone().number);
    }

    @Test
    public void recentResultsAreAddedListedNewestFirstAndCleared() throws Exception
    {
        RecentResultsStore store = RecentResultsStore.getInstance(RuntimeEnvironment.getApplication());
        BusinessListing first = new BusinessListing();
        first.fromJSON(new JSONObject(LISTING));
        BusinessListing second = new BusinessListing();
        second.fromJSON(new JSONObject("{\"uid\":\"b2\",\"business_name\":\"Sal's\"}"));
        // The store is a shared instance, so it is cleared before adding, to keep earlier contents
        // out of the counts.
        store.clearRecentResults();
        long now = System.currentTimeMillis();
        store.addRecentResult(first, now - 1000);
        store.addRecentResult(second, now - 500);
        // Adding the same listing again with a later time does not create a second entry; it moves
        // that listing to the newest position.
        store.addRecentResult(first, now);

        ArrayList<BusinessListing> recent = store.getRecentResults();
        // Two entries remain for three adds, and b1 is first because its latest time is the
        // newest.
        assertEquals(2, recent.size());
        assertEquals("b1", recent.get(0).uid);
        assertEquals("Tony's Pizza", recent.get(0).displayName);

        store.clearRecentResults();
        assertEquals(0, store.getRecentResults().size());
    }
}
