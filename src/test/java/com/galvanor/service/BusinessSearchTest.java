/*
 * Runs BusinessSearch end to end against the ApiServer, using each test's config and Answer
 * listeners. The tests cover keyword and category searches with paging and sorting, details,
 * trending, neighbourhoods, chains, store locator and check-in. They also cover the error codes
 * for busy, ambiguous, unknown, refused and offline requests. Each assertion pins the data the
 * server holds, so changing that data changes these expected names, counts and distances.
 */
package com.galvanor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.galvanor.service.BusinessSearch.BusinessChainParams;
import com.galvanor.service.BusinessSearch.BusinessSearchParams;
import com.galvanor.service.data.BusinessCategory;
import com.galvanor.service.data.BusinessChain;
import com.galvanor.service.data.BusinessListing;
import com.galvanor.service.data.BusinessSearchResult;
import com.galvanor.service.data.Checkin;
import com.galvanor.service.data.Location;
import com.galvanor.service.data.StoreLocator;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusinessSearchTest
{
    @Test
    public void searchFindsListingsNearTheLocationWithPremiumFirstAndPages() throws Exception
    {
        BusinessSearch search = new BusinessSearch(Api.config());
        BusinessSearchParams params = new BusinessSearchParams();
        params.searchKey = "pizza";
        params.setSearchLocation(47.4829, -122.2171, null);
        // With a page size of 1, page one carries a single regular listing, while premium listings
        // come separately in premiumListings.
        params.pageSize = 1;
        Api.Answer<BusinessSearchResult> first = new Api.Answer<BusinessSearchResult>();
        search.businessSearch(first, params);
        BusinessSearchResult page1 = first.await().results.get(0);
        assertEquals("Tony's Pizza", page1.premiumListings[0].displayName);
        assertTrue(page1.premiumListings[0].isPremium);
        assertEquals(1, page1.listings.length);
        assertEquals("Bellevue Pie Co", page1.listings[0].displayName);
        // The total counts every matching regular listing (3), not only the one on this page.
        assertEquals(3, page1.totalNumberOfResults);
        // The distance is measured from the coordinates given above, with a tolerance of 0.5.
        assertEquals(8.9, page1.listings[0].distance, 0.5);

        Api.Answer<BusinessSearchResult> second = new Api.Answer<BusinessSearchResult>();
        // The next page is fetched by the searchID from page one plus a page number of 2, with no
        // parameters resent, on the same BusinessSearch.
        search.getMoreBusinessSearchResults(second, page1.searchID, 2);
        BusinessSearchResult page2 = second.await().results.get(0);
        assertEquals("Slice House", page2.listings[0].displayName);
        assertEquals(0, page2.premiumListings.length);
        assertNull(second.error);
    }

    /**
     * Locates the search by place name instead of by coordinates. key may be null, as in the
     * category-only search below.
     */
    private static BusinessSearchParams inRenton(String key)
    {
        BusinessSearchParams params = new BusinessSearchParams();
        params.searchKey = key;
        params.setSearchLocation("Renton, WA");
        return params;
    }

    @Test
    public void searchSortsByNameAndFiltersByCategoryInAPlace() throws Exception
    {
        BusinessSearchParams params = inRenton(null);
        // Category IDs are a comma-separated list that ends with a comma; this pair matches a bank
        // and a tap house.
        params.categoryID = "35000000,138000000,";
        params.setSortType(BusinessSearch.SORT_BY_NAME);
        Api.Answer<BusinessSearchResult> answer = new Api.Answer<BusinessSearchResult>();
        new BusinessSearch(Api.config()).businessSearch(answer, params);
        BusinessListing[] listings = answer.await().results.get(0).listings;
        assertEquals(2, listings.length);
        assertEquals("Cascade Savings Bank", listings[0].displayName);
        assertEquals("Landing Tap House", listings[1].displayName);
        assertEquals("Renton", listings[0].address.city);


        // measured from Renton's centre
        params.categoryID = "35000000,21000000,";
        // The same params object is reused with a new category list and the sort switched to
        // distance, which orders results nearest first.
        params.setSortType(BusinessSearch.SORT_BY_DISTANCE);
        Api.Answer<BusinessSearchResult> nearest = new Api.Answer<BusinessSearchResult>();
        new BusinessSearch(Api.config()).businessSearch(nearest, params);
        listings = nearest.await().results.get(0).listings;
        assertEquals("Lakeview Inn", listings[0].displayName);
        assertEquals(0.3, listings[0].distance, 0.01);
        assertEquals("Cascade Savings Bank", listings[1].displayName);
        assertEquals(0.46, listings[1].distance, 0.01);
    }

    @Test
    public void detailsComeByIdAndByProvider() throws Exception
    {
        Api.Answer<BusinessListing> byId = new Api.Answer<BusinessListing>();
        // Details are looked up by listing ID alone; the provider argument is null.
        new BusinessSearch(Api.config()).getBusinessDetails(byId, "b105", null, null);
        BusinessListing listing = byId.await().results.get(0);
        assertEquals("Golden Dragon", listing.displayName);
        assertEquals("Dim sum every day", listing.tagline);
        assertEquals("Kennydale", listing.neighborhoods[0].name);

        Api.Answer<BusinessListing> byProvider = new Api.Answer<BusinessListing>();
        // The same lookup with a provider string also resolves the listing.
        new BusinessSearch(Api.config()).getBusinessDetails(byProvider, "b112", "galvanor", null);
        assertEquals("The Rusty Anchor", byProvider.await().results.get(0).displayName);
    }

    @Test
    public void trendingAlternatesHotSpotsAndTipsNearby() throws Exception
    {
        Api.Answer<BusinessListing> answer = new Api.Answer<BusinessListing>();
        // Trending data near a position, with the radius given as the string "5".
        new BusinessSearch(Api.config()).getTrendingData(answer, 47.4829, -122.2171, "5", null);
        answer.await();
        assertEquals("Tony's Pizza", answer.results.get(0).displayName);
        // Results alternate: entry 0 is a hot spot, and entry 1 carries a tip in its comments.
        assertEquals("Try the garlic crust.", answer.results.get(1).comments[0].text);
        // Every entry, hot spot or tip, must lie in WA and within the radius of 5.
        for (BusinessListing listing : answer.results)
        {
            assertEquals("WA", listing.address.state);
            assertTrue(listing.distance <= 5);
        }
    }

    @Test
    public void neighborhoodsComeByPlaceAndNearestFirstByPosition() throws Exception
    {
        Api.Answer<Location> byPlace = new Api.Answer<Location>();
        new BusinessSearch(Api.config()).getNeighborhoodsNearLocation(byPlace, "Seattle, WA");
        assertEquals(4, byPlace.await().results.size());
        // The first neighbourhood found by place name is typed NEIGHBORHOOD, parsed from the
        // server's location type.
        assertEquals(Location.LocationType.NEIGHBORHOOD, byPlace.results.get(0).locationType);

        Api.Answer<Location> byPosition = new Api.Answer<Location>();
        new BusinessSearch(Api.config()).getNeighborhoodsNearLatLong(byPosition, 47.514, -122.19);
        // Found by position, the nearest neighbourhood comes first.
        assertEquals("nbhd_32901", byPosition.await().results.get(0).id);
    }

    @Test
    public void chainsAndTheStoreLocatorGroupTheNearestStores() throws Exception
    {
        Api.Answer<BusinessChain> chains = new Api.Answer<BusinessChain>();
        new BusinessSearch(Api.config()).getBusinessChains(chains,
                new BusinessChainParams(47.47, -122.21, "25", null, null, null, null, "26000000"));
        BusinessChain pharmacy = chains.await().results.get(0);
        assertEquals("300 SW 7th St", pharmacy.nearestListing.address.street);

        Api.Answer<StoreLocator> locator = new Api.Answer<StoreLocator>();
        new BusinessSearch(Api.config()).getStoreLocatorChains(locator, 47.47, -122.21, "3");
        StoreLocator stores = locator.await().results.get(0);
        assertEquals("Downtown", stores.nearestNeighborhood.name);
        assertEquals("Pharmacies", stores.categories[0].category.name);
        // The store locator groups nearby stores under three categories, the first being
        // Pharmacies.
        assertEquals(3, stores.categories.length);

        Api.Answer<BusinessCategory> categories = new Api.Answer<BusinessCategory>();
        new BusinessSearch(Api.config()).getStoreLocatorCategories(categories);
        assertEquals(4, categories.await().results.size());
    }

    @Test
    public void checkinNeedsATokenTheServerHandedOut() throws Exception
    {
        Api.Answer<Checkin> refused = new Api.Answer<Checkin>();
        new BusinessSearch(Api.config()).checkinToLocation(refused, "b100", "0123456789abcdef0123456789abcdef", 47.48, -122.21);
        // A token the server never handed out is refused with ERROR_UNAUTHORIZED_ACCESS.
        assertEquals(SearchListener.ERROR_UNAUTHORIZED_ACCESS, (int) refused.await().error);

        // Registering the token on the server makes the same check-in succeed.
        Api.server().tokens.add("fedcba9876543210fedcba9876543210");
        Api.Answer<Checkin> accepted = new Api.Answer<Checkin>();
        new BusinessSearch(Api.config()).checkinToLocation(accepted, "b100", "fedcba9876543210fedcba9876543210", 47.48, -122.21);
        assertEquals("galvanor", accepted.await().results.get(0).provider);
    }

    @Test
    public void aSecondRequestWaitsForTheFirstAndACancelledOneAnswersNothing() throws Exception
    {
        // Both searches share one BusinessSearch, and it allows only one request at a time.
        BusinessSearch search = new BusinessSearch(Api.config());
        Api.Answer<BusinessSearchResult> first = new Api.Answer<BusinessSearchResult>();
        Api.Answer<BusinessSearchResult> second = new Api.Answer<BusinessSearchResult>();
        search.businessSearch(first, inRenton("inn"));
        search.businessSearch(second, inRenton("bank"));
        // No await is needed: the second request is refused at once, while the first is still
        // running.
        assertEquals(SearchListener.ERROR_REQUEST_IN_PROGRESS, (int) second.error);
        search.cancelCurrentRequest();
        // Real time passes so any reply to the cancelled request could arrive, and the idle then
        // delivers anything that was posted.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A cancelled request never calls its listener, and the search no longer reports an active
        // request.
        assertTrue(!first.done() && !search.requestActive());
    }

    @Test
    public void placesTheServerCannotResolveAskForRefinementOrFail() throws Exception
    {
        Api.Answer<BusinessSearchResult> ambiguous = new Api.Answer<BusinessSearchResult>();
        BusinessSearchParams params = inRenton("pizza");
        // where names a place that matches more than one location, so the server asks for a choice
        // instead of searching.
        params.where = "Downtown";
        new BusinessSearch(Api.config()).businessSearch(ambiguous, params);
        assertEquals(2, ambiguous.await().refinements.size());
        // Refinements arrive as Result, so they are cast to Location to read the city; the second
        // choice is Bellevue.
        assertEquals("Bellevue", ((Location) ambiguous.refinements.get(1)).city);

        Api.Answer<BusinessSearchResult> unknown = new Api.Answer<BusinessSearchResult>();
        params.where = "Atlantis";
        new BusinessSearch(Api.config()).businessSearch(unknown, params);
        // A place the server cannot find at all fails with ERROR_UNKNOWN_LOCATION.
        assertEquals(SearchListener.ERROR_UNKNOWN_LOCATION, (int) unknown.await().error);

        Api.Answer<BusinessSearchResult> insufficient = new Api.Answer<BusinessSearchResult>();
        // Paging with a searchID the server never issued fails with ERROR_INSUFFICIENT_PARAMETERS.
        new BusinessSearch(Api.config()).getMoreBusinessSearchResults(insufficient, "no-such-search", 2);
        assertEquals(SearchListener.ERROR_INSUFFICIENT_PARAMETERS, (int) insufficient.await().error);
    }

    @Test
    public void aRefusedRequestIsServiceUnavailableOnlineAndNetworkUnavailableOffline() throws Exception
    {
        // A wrong secret makes the server refuse every request from this config.
        SearchConfig wrongSecret = new SearchConfig(RuntimeEnvironment.getApplication(), Api.CLIENT_ID, "wrong", "1.0");
        Api.Answer<BusinessSearchResult> online = new Api.Answer<BusinessSearchResult>();
        new BusinessSearch(wrongSecret).businessSearch(online, inRenton("pizza"));
        // While a network is available, a refusal is reported as ERROR_SERVICE_UNAVAILABLE.
        assertEquals(SearchListener.ERROR_SERVICE_UNAVAILABLE, (int) online.await().error);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the device look offline, so the same refused request
        // now fails with ERROR_NETWORK_UNAVAIALABLE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Api.Answer<BusinessSearchResult> offline = new Api.Answer<BusinessSearchResult>();
        new BusinessSearch(wrongSecret).businessSearch(offline, inRenton("pizza"));
        assertEquals(SearchListener.ERROR_NETWORK_UNAVAIALABLE, (int) offline.await().error);
    }
}
