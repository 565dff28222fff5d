/*
 * Runs PeopleSearch and LicenseUtil against the ApiServer. It covers name and reverse lookups, the
 * local cache of reverse phone lookups, nearby people, listing details, the premium-data check and
 * purchase, and licence calls. Each test uses one PeopleSearch for all its calls, so a phone
 * lookup can be answered from the cache that an earlier call filled. Numeric error codes are
 * compared as Integer because Answer.error is boxed.
 */
package com.galvanor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvanor.service.data.LicenseResult;
import com.galvanor.service.data.Listing;
import com.galvanor.service.data.Location;
import com.galvanor.service.data.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeopleSearchTest
{
    /**
     * Collects the display names of the first result's listings in order, so an expected order can
     * be compared as one joined string.
     */
    private static String[] names(Api.Answer<SearchResult> answer)
    {
        Listing[] listings = answer.results.get(0).listings;
        String[] names = new String[listings.length];
        for (int i = 0; i < listings.length; i++)
        {
            names[i] = listings[i].displayName;
        }
        return names;
    }

    @Test
    public void peopleAreFoundByNameOrByLastAndFirstNameAndATooShortNameIsRefused() throws Exception
    {
        PeopleSearch search = new PeopleSearch(Api.config());
        Api.Answer<SearchResult> kims = new Api.Answer<SearchResult>();
        search.peopleSearch(kims, "Kim", "Renton, WA", 1);
        // The people found by a name in a place come back in the order Ann, then Bo.
        assertEquals("Ann Kim,Bo Kim", String.join(",", names(kims.await())));

        Api.Answer<SearchResult> eli = new Api.Answer<SearchResult>();
        // The overload that takes first and last name separately, with no place, matches "Eli"
        // from the first-name prefix "El".
        search.peopleSearch(eli, "El", "Morris", null, 1);
        Listing found = eli.await().results.get(0).listings[0];
        assertEquals("Eli Morris", found.displayName);
        assertEquals("Bellevue", found.address.city);
        assertEquals("4255550305", found.phones[0].number);

        Api.Answer<SearchResult> tooShort = new Api.Answer<SearchResult>();
        search.peopleSearch(tooShort, "K", null, 1);
        // A one-letter name is refused with error code 8.
        assertEquals(Integer.valueOf(8), tooShort.await().error);
    }

    @Test
    public void aReversePhoneLookupIsKeptAndAnsweredFromTheCacheAlone() throws Exception
    {
        PeopleSearch search = new PeopleSearch(Api.config());
        Api.Answer<SearchResult> unseen = new Api.Answer<SearchResult>();
        // The fourth argument asks for the cache alone. The number has not been looked up yet, so
        // ERROR_CACHE_MISS is reported during the call, with no await.
        search.reversePhoneLookup(unseen, "425-555-0301", 1, true);
        assertEquals(Integer.valueOf(SearchListener.ERROR_CACHE_MISS), unseen.error);

        Api.Answer<SearchResult> ann = new Api.Answer<SearchResult>();
        search.reversePhoneLookup(ann, "425-555-0301", 1);
        assertEquals("Ann Kim", names(ann.await())[0]);
        Api.Answer<SearchResult> cached = new Api.Answer<SearchResult>();
        // After the network lookup above stored it, the cache-only call answers at once; there is
        // no await before reading the names.
        search.reversePhoneLookup(cached, "425-555-0301", 1, true);
        assertEquals("Ann Kim", names(cached)[0]);

        Api.Answer<SearchResult> invalid = new Api.Answer<SearchResult>();
        search.reversePhoneLookup(invalid, "555-01", 1);
        // A number too short to be valid fails with error code 11.
        assertEquals(Integer.valueOf(11), invalid.await().error);
    }

    @Test
    public void anAmbiguousPlaceOfAReverseAddressIsRefinedAndNearbyPeopleComeNearestFirst() throws Exception
    {
        PeopleSearch search = new PeopleSearch(Api.config());
        Api.Answer<SearchResult> ambiguous = new Api.Answer<SearchResult>();
        search.reverseAddress(ambiguous, "Main", "Downtown", 1);
        // An ambiguous place in a reverse address search yields two choices to refine with.
        assertEquals(2, ambiguous.await().refinements.size());
        Location renton = (Location) ambiguous.refinements.get(0);
        Api.Answer<SearchResult> main = new Api.Answer<SearchResult>();
        // The refined place is built as "name, city" from the first choice, which selects Renton.
        search.reverseAddress(main, "Main", renton.name + ", " + renton.city, 1);
        assertEquals("Ann Kim,Carl Morris", String.join(",", names(main.await())));

        Api.Answer<SearchResult> nearby = new Api.Answer<SearchResult>();
        search.findNearbyPeople(nearby, 47.4758, -122.2081, 1.0, 1);
        // The nearby search is sorted by distance from the position, so Carl comes before Ann, the
        // reverse of the address search order.
        assertEquals("Carl Morris,Ann Kim", String.join(",", names(nearby.await())));

        Api.Answer<Listing> details = new Api.Answer<Listing>();
        search.getListingDetails(details, "p203");
        assertEquals("600 N 36th St", details.await().results.get(0).address.street);
        Api.Answer<Listing> unknown = new Api.Answer<Listing>();
        search.getListingDetails(unknown, "p999");
        // A listing ID the server does not know fails with error code 2.
        assertEquals(Integer.valueOf(2), unknown.await().error);
    }

    @Test
    public void premiumDataIsCheckedAndItsPurchaseRefused() throws Exception
    {
        PeopleSearch search = new PeopleSearch(Api.config());
        Api.Answer<SearchResult> dana = new Api.Answer<SearchResult>();
        search.reversePhoneLookup(dana, "2065550304", 1);
        assertEquals("standard", dana.await().results.get(0).listings[0].provider);
        Api.Answer<SearchResult> none = new Api.Answer<SearchResult>();
        search.premiumReversePhoneAvailabilityCheck(none, "2065550304", 1);
        // The premium check finds no premium data for this number and fails with code 2.
        assertEquals(Integer.valueOf(2), none.await().error);
        Api.Answer<SearchResult> marked = new Api.Answer<SearchResult>();
        search.reversePhoneLookup(marked, "2065550304", 1, true);
        // The failed check marks the cached listing, so a cache-only lookup now reports the
        // provider "noPremiumData" instead of "standard".
        assertEquals("noPremiumData", marked.results.get(0).listings[0].provider);

        Api.Answer<SearchResult> premium = new Api.Answer<SearchResult>();
        search.premiumReversePhoneAvailabilityCheck(premium, "2065550399", 1);
        Listing teaser = premium.await().results.get(0).listings[0];
        assertEquals("premium", teaser.provider);
        // For a number with premium data, the check returns a teaser listing whose provider is
        // "premium" and whose people are left null.
        assertNull(teaser.people);

        Api.Answer<SearchResult> bought = new Api.Answer<SearchResult>();
        search.reversePhoneLookupWithPremiumToken(bought, "order-1", "signed data", "signature");
        // Buying with a premium token is refused with error code 2.
        assertEquals(Integer.valueOf(2), bought.await().error);
    }

    @Test
    public void theLicenceServerRefusesStatusAddAndDelete() throws Exception
    {
        LicenseUtil licences = new LicenseUtil(Api.config());
        Api.Answer<LicenseResult> status = new Api.Answer<LicenseResult>();
        licences.getLicenseStatus(status);
        // Each licence call (status, add, delete all) fails with code 2, and its exception message
        // contains "license refused".
        assertEquals(Integer.valueOf(2), status.await().error);
        assertTrue(status.exception.getMessage().contains("license refused"));
        Api.Answer<LicenseResult> added = new Api.Answer<LicenseResult>();
        licences.addLicense(added, "lic-1", "signed data", "signature");
        assertTrue(added.await().exception.getMessage().contains("license refused"));
        Api.Answer<LicenseResult> deleted = new Api.Answer<LicenseResult>();
        licences.deleteAllLicenses(deleted);
        assertTrue(deleted.await().exception.getMessage().contains("license refused"));
    }
}
