/*
 * Checks v2 client pieces that need no server: how a request URL is signed, how a cache token is
 * cut from a URL, and how data objects read JSON, cross a Parcel, format phones and store into the
 * content provider. Robolectric supplies the Android classes; each test builds its objects
 * directly and asserts on the output.
 */
package com.galvanor.service.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Parcel;

import com.galvanor.data.LocaliciousContentProvider;
import com.galvanor.data.WPProviderOperationsBatch;
import com.galvanor.service.v2.data.WPBusinessListing;

import com.galvanor.service.v2.data.WPConfiguration;
import com.galvanor.service.v2.data.WPLocation;
import com.galvanor.service.v2.data.WPPhone;
import com.galvanor.service.v2.data.WPReviewSummary;
import com.galvanor.util.CommonUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.LinkedHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class V2ApiTest
{
    @Test
    public void urlCarriesTheSignatureOfItsSortedKeysAndSecret() throws Exception
    {
        // WPAPIVersion2 is a shared instance, so the base URL, secret and security flag set here
        // stay set for tests that run later.
        WPAPIVersion2 api = WPAPIVersion2.getInstance();
        api.setBaseURL("http://localhost/api/v2/");
        api.setClientSecret("s3cret");
        api.enableAPISecurity(true);
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("where", "Renton, WA");
        params.put("client_id", "abc");
        params.put("dist", "5");
        String url = api.createUrl("business/listings/", params);

        // Only client_id and where are signed: joined as key=value with no separator, in
        // alphabetical order rather than the order put, with dist left out and the secret
        // appended. The value is the raw Renton, WA, not its encoded form.
        String signed = "client_id=abcwhere=Renton, WAs3cret";
        // %032x restores leading zeros, which BigInteger drops when the digest starts with a zero
        // byte.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes())));
        // The query keeps the map's order with encoded values (comma as %2C, space as +) and puts
        // the signature in secret last; anything after it goes unchecked.
        assertTrue(url, url.startsWith("http://localhost/api/v2/business/listings/?where=Renton%2C+WA&client_id=abc&dist=5&secret=" + md5));
    }

    @Test
    public void cacheTokenIgnoresNonceAndSecret()
    {
        // The two URLs differ only in nonce and secret, which the token drops; it keeps the path
        // and joins the other pairs in order, without the question mark.
        String a = CommonUtils.getTokenFromUrl("http://h/api/listings/?key=pizza&nonce=1&secret=aa&page=2");
        String b = CommonUtils.getTokenFromUrl("http://h/api/listings/?key=pizza&nonce=7&secret=bb&page=2");
        assertEquals("/api/listings/key=pizza&page=2", a);
        assertEquals(a, b);
    }

    @Test
    public void locationParsesFromTheServerAndCrossesAParcel() throws Exception
    {
        JSONObject neighborhoods = new JSONObject(WPMockData.DUMMY_NEIGHBORHOOD_DATA);
        WPLocation location = new WPLocation();
        location.fromJSON(neighborhoods.getJSONArray("locations").getJSONObject(2));
        // Set by hand before writing, so the round trip also checks that the type crosses the
        // Parcel.
        location.locationType = WPLocation.LocationType.NEIGHBORHOOD;

        Parcel parcel = Parcel.obtain();
        location.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written field.
        parcel.setDataPosition(0);
        WPLocation copy = WPLocation.CREATOR.createFromParcel(parcel);
        assertEquals("Downtown", copy.name);
        assertEquals("nbhd_32906", copy.id);
        assertEquals(WPLocation.LocationType.NEIGHBORHOOD, copy.locationType);
        assertEquals(47.478579, copy.geoLocation.latitude, 1e-9);
        assertEquals(location.geoLocation.toGeoHashPrefixString(), copy.geoLocation.toGeoHashPrefixString());
        // Downtown to Kennydale, about 2.5 miles apart
        assertEquals(2.5, copy.geoLocation.distanceToPoint(47.513459, -122.193674), 0.1);
    }

    @Test
    public void reviewSummaryRoundTripsThroughJson() throws Exception
    {
        // Only the second review carries user_url, so losing that optional field in fromJSON or
        // toJSON fails the last assert.
        String json = "{\"avg_rating\":4.5,\"review_count\":2,\"url\":{\"href\":\"http://r/1\",\"name\":\"all\"},"
                + "\"reviews\":[{\"date\":\"2012-01-02\",\"rating\":5,\"title\":\"Great\",\"text_excerpt\":\"Hot pizza\",\"user_name\":\"ann\"},"
                + "{\"date\":\"2012-02-03\",\"rating\":4,\"title\":\"Good\",\"text_excerpt\":\"Fast\",\"user_name\":\"bob\","
                + "\"user_url\":{\"href\":\"http://u/bob\",\"name\":\"bob\"}}]}";
        WPReviewSummary summary = new WPReviewSummary();
        summary.fromJSON(new JSONObject(json));
        WPReviewSummary again = new WPReviewSummary();
        again.fromJSON(summary.toJSON());
        // Both strings come from parsed copies, so this shows a second round trip changes nothing,
        // not that the input was fully read.
        assertEquals(summary.toJSON().toString(), again.toJSON().toString());
        assertEquals("http://u/bob", again.toJSON().getJSONArray("reviews").getJSONObject(1).getJSONObject("user_url").getString("href"));
    }

    @Test
    public void configurationJoinsStoreLocatorCategoriesAndReadsPickerAndSplash() throws Exception
    {
        WPConfiguration config = new WPConfiguration();
        // The config is wrapped in a response object, as the server's config route sends it.
        config.fromJSON(new JSONObject("{\"response\":{\"store_locator_categories\":[{\"id\":\"12\",\"name\":\"Pizza\"},{\"id\":\"40\",\"name\":\"Banks\"}],"
                + "\"picker_categories\":[{\"id\":\"7\",\"name\":\"Bars\"}],"
                + "\"splash_screen_geodata\":[{\"name\":\"seattle\",\"lat\":47.6,\"lon\":-122.3}]}}"));
        // The store locator ids 12 and 40 show up in toString with a comma after each.
        assertTrue(config.toString(), config.toString().contains("12,40,"));
        assertEquals("Bars", config.pickerCategories[0].name);
        assertEquals("seattle", config.locationGeodatas[0].name);
    }

    @Test
    public void phoneFormatsTenDigitsAndKeepsItsStoredForm()
    {
        WPPhone phone = WPPhone.Provider.getWPPhoneFromString("2065551234;home");
        assertEquals("(206) 555-1234", phone.formatPhoneNumberForDisplay());
        assertEquals("2065551234;home", WPPhone.Provider.getContentString(phone));
        // With nothing after the semicolon the type is the empty string, not null.
        WPPhone untyped = WPPhone.Provider.getWPPhoneFromString("2065551234;");
        assertEquals("2065551234", untyped.phoneNumber);
        assertEquals("", untyped.phoneType);
    }

    @Test
    public void aStoredListingReadsBackItsCheckins() throws Exception
    {
        WPBusinessListing listing = new WPBusinessListing();
        listing.fromJSON(new JSONObject("{\"uid\":\"b100\",\"business_name\":\"Tony's Pizza\",\"checkins\":[{\"provider\":\"galvanor\",\"user\":{\"name\":\"ann\"}}]}"));
        listing.searchID = "s9";
        WPProviderOperationsBatch batch = new WPProviderOperationsBatch();
        listing.insertData(batch);
        // Applies the queued inserts to the provider's authority; the query then reads back the
        // b100 row with every column, since the projection is null.
        batch.execute(RuntimeEnvironment.getApplication(), LocaliciousContentProvider.AUTHORITY);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(WPBusinessListing.Provider.CONTENT_URI, null, "key = ?",
                new String[] { "b100" }, null);
        c.moveToFirst();
        // The one check-in given in the JSON must come back when fromCursor rebuilds the listing
        // from that row.
        assertEquals(1, WPBusinessListing.Provider.fromCursor(RuntimeEnvironment.getApplication(), c).checkins.length);
        c.close();
    }
}
