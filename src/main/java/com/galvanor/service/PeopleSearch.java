/*
 * Sends people searches, reverse phone and address lookups, nearby-people searches, premium
 * reverse phone checks and purchases, and listing detail requests, then turns the server's JSON
 * replies into listener callbacks. Each public request method checks its arguments, stores its
 * listener in a shared field, builds a parameter map on top of addCommonParams, and passes a URL
 * from createUrl to makeRequest or makePOSTRequest along with a request type id. The overridden
 * processResults receives the reply with that id, reads result.type and result.code, and chooses a
 * parser or a failure code. Every request sets one of only two listener fields, so a reply goes to
 * whichever listener of that kind was set last. Cache policies are registered once per request
 * type at construction, and the premium check leaves a token that a later "no listings" reply uses
 * to edit the cached reverse phone result.
 */
package com.galvanor.service;

import android.text.TextUtils;

import com.galvanor.analytics.UsageMonitor;
import com.galvanor.provider.CacheManager;
import com.galvanor.service.data.Listing;
import com.galvanor.service.data.Location;
import com.galvanor.service.data.Result;
import com.galvanor.service.data.SearchResult;
import com.galvanor.util.CommonUtils;
import com.galvanor.util.PreferenceUtil;
import com.galvanor.util.WPLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Used to perform people searches, reverse phone and address lookups, nearby people searches and
 * listing detail requests.  The results are returned to the given SearchListener.
 * The service performs any necessary JSON parsing, verification, and result processing
 */
public class PeopleSearch extends ServiceBase
{
    private static final String TAG = "PeopleSearch";

    /**
     * Request type ids sent with each request and returned as requestType to processResults and
     * notifyFailure. Each id plus PEOPLE_SEARCH_CACHE_BASE is also its cache type, e.g. reverse
     * phone 2 gives 202. registerSearchCachePolicies loops over 1 up to TYPE_END - 1, so the ids
     * must stay consecutive from 1 and below TYPE_END.
     */
    private static final int TYPE_PEOPLE_SEARCH = 1;
    private static final int TYPE_REVERSE_PHONE = 2;
    private static final int TYPE_LISTING_DETAILS = 3;
    private static final int TYPE_REVERSE_PHONE_PREMIUM_CHECK = 4;
    private static final int TYPE_REVERSE_PHONE_PREMIUM_PURCHASE = 5;
    private static final int TYPE_REVERSE_ADDRESS = 6;
    private static final int TYPE_NEARBY_PEOPLE = 7;
    private static final int TYPE_END = 8;   // end marker for iterating over the request types

    /**
     * Endpoint paths for createUrl. Four of them are the same "listings/" path and differ only in
     * their parameters (lastname or name, phone, street). Listing details append the listing id,
     * and the premium purchase appends its token.
     */
    private static final String API_PEOPLE_SEARCH = "listings/";
    private static final String API_REVERSE_PHONE = "listings/";
    private static final String API_LISTING_DETAILS = "listings/";
    private static final String API_REVERSE_PHONE_PREMIUM_CHECK = "listings/premium/check/";
    private static final String API_REVERSE_PHONE_PREMIUM_PURCHASE = "listings/premium/purchase/";
    private static final String API_REVERSE_ADDRESS = "listings/";
    private static final String API_NEARBY_PEOPLE = "listings/nearby/";

    /**
     * Query parameter names. Apart from KEY_FIRST_NAME and KEY_NAME, each is also listed in
     * addSecurityKeys.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_FIRST_NAME = "firstname";
    private static final String KEY_LAST_NAME = "lastname";
    private static final String KEY_STREET = "street";
    private static final String KEY_PHONE = "phone";

    /**
     * Prefixes compared with startsWith against result.code in processResults, so a code that only
     * begins with one of these text values still matches it.
     */
    private static final String ERROR_AMBIGUOUS_LOCATION = "ambiguous location";
    private static final String ERROR_UNKNOWN_LOCATION = "unknown location";
    private static final String ERROR_MISSING_LAST_NAME = "missing lastname";
    private static final String ERROR_INVALID_PHONE = "invalid phone";
    private static final String ERROR_CODE_MISSING_INPUT = "Missing Input";
    private static final String ERROR_CODE_NO_LISTINGS = "no listings";
    private static final String ERROR_NAME_TOO_SHORT = "name too short";

    /**
     * Regular expression used by updateCacheListingProvider. Each dot matches any character,
     * including the quotes, so the text "provider":"standard" matches and is replaced by the
     * literal PROVIDER_NO_PREMIUM_DATA text, "provider":"noPremiumData".
     */
    private static final String PROVIDER_STANDARD_EXPRESSION = ".provider.:.standard.";
    private static final String PROVIDER_NO_PREMIUM_DATA = "\"provider\":\"noPremiumData\"";

    /**
     * Maps request type to the fragment used in the cache-policy preference keys.
     * TYPE_REVERSE_PHONE_PREMIUM_PURCHASE has no entry, so getPrefsNameForType returns "" for it
     * and its keys become "max_seconds_" and "max_entries_". The map is wrapped unmodifiable in
     * the static block.
     */
    public static Map<Integer, String> searchTypePrefKeyMap;

    /**
     * Base for this service's cache type numbers, handed to setCacheBase and added to each request
     * type when talking to CacheManager.
     */
    private static final int PEOPLE_SEARCH_CACHE_BASE = 200;

    public static final int DEFAULT_PEOPLE_SEARCH_PAGE_SIZE = 20;

    /**
     * Sent as page_size by every paginated request. A change through setPageSize affects only
     * requests built afterwards.
     */
    private int mPageSize = DEFAULT_PEOPLE_SEARCH_PAGE_SIZE;

    /**
     * Set by every people-style request and read by the result parsers and notifyFailure. A newer
     * request replaces the listener of one still pending.
     */
    private SearchListener<SearchResult> mPeopleSearchListener;
    /**
     * Used only for listing details replies and failures.
     */
    private SearchListener<Listing> mDetailsListener;
    /**
     * Cache key of the plain reverse phone result for the last number checked with
     * premiumReversePhoneAvailabilityCheck. updateCacheListingProvider reads it.
     */
    private String mReversePhoneCacheToken;

    static {
        Map<Integer, String> aMap = new HashMap<Integer, String>();

        aMap.put(TYPE_PEOPLE_SEARCH, "ppl_search");
        aMap.put(TYPE_REVERSE_PHONE, "ppl_reverse");
        aMap.put(TYPE_LISTING_DETAILS, "ppl_details");
        aMap.put(TYPE_REVERSE_PHONE_PREMIUM_CHECK, "ppl_premium_check");
        aMap.put(TYPE_REVERSE_ADDRESS, "ppl_rev_addr");
        aMap.put(TYPE_NEARBY_PEOPLE, "ppl_nearby");

        searchTypePrefKeyMap = Collections.unmodifiableMap(aMap);
    }


    /**
     * Constructor
     */
    public PeopleSearch(SearchConfig config)
    {
        // registerSearchCachePolicies reads getSearchConfig().context, so it has to run after
        // super(config).
        super(config);

        addSecurityKeys();
        registerSearchCachePolicies();

        setCacheBase(PEOPLE_SEARCH_CACHE_BASE);
    }

    public void setPageSize(int pageSize)
    {
        // Not validated: the value goes into page_size unchanged, including zero or negative
        // numbers.
        mPageSize = pageSize;
    }

    /**
     * lastname is required, while firstname and where are added only when non-empty, and page and
     * page_size are always added. For example, first "" with last "Smith", where "Boston" and page
     * 1 sends lastname=Smith, where=Boston, page=1 and page_size=20 along with the common params.
     */
    public void peopleSearch(SearchListener<SearchResult> listener, String firstName, String lastName,
                             String where, int pageNumber) throws IllegalArgumentException
    {
        WPLog.d(TAG, "peopleSearch(first, last, where)");

        if (listener == null)
            throw new IllegalArgumentException("SearchListener<PeopleSearchResult> required.");

        // The listener is stored before the last-name check, so an IllegalArgumentException still
        // leaves it as the current people listener.
        mPeopleSearchListener = listener;

        HashMap<String, String> allParams = new HashMap<String, String>(8);
        // addCommonParams returns the map to use, so its result replaces the local reference.
        allParams = addCommonParams(allParams);

        if (TextUtils.isEmpty(lastName))
            throw new IllegalArgumentException("Last name required for people search.");

        allParams.put(KEY_LAST_NAME, lastName);

        if (!TextUtils.isEmpty(firstName))
            allParams.put(KEY_FIRST_NAME, firstName);

        if (!TextUtils.isEmpty(where))
            allParams.put("where", where);
        allParams.put("page", "" + pageNumber);
        allParams.put("page_size", "" + mPageSize);
        String apiUrl = createUrl(API_PEOPLE_SEARCH, allParams);

        WPLog.d(TAG, "peopleSearch(" + apiUrl + ")");
        makeRequest(apiUrl, TYPE_PEOPLE_SEARCH);
    }

    /**
     * Single-field variant: sends the whole name under "name" instead of separate first and last
     * names, on the same endpoint and request type.
     */
    public void peopleSearch(SearchListener<SearchResult> listener, String name, String where, int pageNumber)
    throws IllegalArgumentException
    {
        WPLog.d(TAG, "peopleSearch(name, where)");

        if (listener == null)
            throw new IllegalArgumentException("SearchListener<PeopleSearchResult> required.");

        mPeopleSearchListener = listener;

        HashMap<String, String> allParams = new HashMap<String, String>(8);
        allParams = addCommonParams(allParams);

        if (TextUtils.isEmpty(name))
            throw new IllegalArgumentException("Name required for people search.");

        allParams.put(KEY_NAME, name);

        if (!TextUtils.isEmpty(where))
            allParams.put("where", where);

        allParams.put("page", "" + pageNumber);
        allParams.put("page_size", "" + mPageSize);
        String apiUrl = createUrl(API_PEOPLE_SEARCH, allParams);

        WPLog.d(TAG, "peopleSearch(" + apiUrl + ")");
        makeRequest(apiUrl, TYPE_PEOPLE_SEARCH);
    }

    public void reversePhoneLookup(SearchListener<SearchResult> listener, String phoneNumber, int pageNumber)
    {
        // Makes a normal request, with onlyCacheLookup set to false.
        reversePhoneLookup(listener, phoneNumber, pageNumber, false);
    }

    /**
     * Submits a request for a reverse phone lookup
     *
     * @param listener SearchListener<PeopleSearchResult> to handle callback events from the request
     */
    public void reversePhoneLookup(SearchListener<SearchResult> listener, String phoneNumber, int pageNumber,
                                   boolean onlyCacheLookup)
    {
        WPLog.d(TAG, "reversePhoneLookup()");

        if (listener == null)
            throw new IllegalArgumentException("SearchListener<PeopleSearchResult> required.");

        mPeopleSearchListener = listener;

        // Throws IllegalArgumentException for an empty phone number, after the listener has
        // already been stored.
        HashMap<String, String> allParams = getReversePhoneParams(phoneNumber, pageNumber);
        String apiUrl = createUrl(API_REVERSE_PHONE, allParams);

        WPLog.d(TAG, "reversePhoneLookup(" + apiUrl + ")");
        // onlyCacheLookup is passed unchanged to the base class's makeRequest.
        makeRequest(apiUrl, TYPE_REVERSE_PHONE, onlyCacheLookup);
    }

    /**
     * Unlike peopleSearch, both street and where are required here, and either one empty throws.
     */
    public void reverseAddress(SearchListener<SearchResult> listener, String street, String where,
                               int pageNumber) throws IllegalArgumentException
    {
        WPLog.d(TAG, "reverseAddress(name, where)");

        if (listener == null)
            throw new IllegalArgumentException("SearchListener<PeopleSearchResult> required.");

        mPeopleSearchListener = listener;

        HashMap<String, String> allParams = new HashMap<String, String>(8);
        allParams = addCommonParams(allParams);

        if (TextUtils.isEmpty(street))
            throw new IllegalArgumentException("street required for reverseAddress search.");

        allParams.put(KEY_STREET, street);

        if (TextUtils.isEmpty(where))
            throw new IllegalArgumentException("where required for reverseAddress search.");

        allParams.put("where", where);
        allParams.put("page", "" + pageNumber);
        allParams.put("page_size", "" + mPageSize);
        String apiUrl = createUrl(API_REVERSE_ADDRESS, allParams);

        WPLog.d(TAG, "reverseAddress(" + apiUrl + ")");
        makeRequest(apiUrl, TYPE_REVERSE_ADDRESS);
    }

    public void findNearbyPeople(SearchListener<SearchResult> listener, Double latitude, Double longitude,
                                 Double radius, int pageNumber) throws IllegalArgumentException
    {
        if (listener == null)
            throw new IllegalArgumentException("SearchListener<PeopleSearchResult> required");

        mPeopleSearchListener = listener;

        HashMap<String, String> allParams = new HashMap<String, String>(8);
        allParams = addCommonParams(allParams);

        // A null coordinate or radius, or a negative radius, throws. Zero is allowed.
        if (latitude == null || longitude == null ||
            radius == null || radius < 0.0)
        {
            throw new IllegalArgumentException("lat-long and positive radius required for findNearbyPeople search");
        }
        allParams.put("lat", String.valueOf(latitude));
        allParams.put("lon", String.valueOf(longitude));
        // Radius 0.0 sends no radius parameter, while 1.5 sends "1.5". NaN passes the check above
        // and also fails this test, so it is omitted too.
        if (radius > 0.0)
            allParams.put("radius", String.valueOf(radius));
        allParams.put("page", "" + pageNumber);
        allParams.put("page_size", "" + mPageSize);
        String apiUrl = createUrl(API_NEARBY_PEOPLE, allParams);

        WPLog.d(TAG, "findNearbyPeople(" + apiUrl + ")");
        makeRequest(apiUrl, TYPE_NEARBY_PEOPLE);
    }

    public void premiumReversePhoneAvailabilityCheck(SearchListener<SearchResult> listener, String phoneNumber,
                                                     int pageNumber)
    {
        WPLog.d(TAG, "premiumReversePhoneAvailibilityCheck()");

        if (listener == null)
            throw new IllegalArgumentException("SearchListener<PeopleSearchResult> required.");

        mPeopleSearchListener = listener;

        // Uses the same parameter builder as reversePhoneLookup, so the token below comes from the
        // URL the plain lookup would build for the same number and page.
        HashMap<String, String> allParams = getReversePhoneParams(phoneNumber, pageNumber);
        String apiUrl = createUrl(API_REVERSE_PHONE_PREMIUM_CHECK, allParams);
        // Saved for updateCacheListingProvider, which uses it as the key into cache type 202 when
        // this check returns "no listings".
        mReversePhoneCacheToken = CommonUtils.getTokenFromUrl(createUrl(API_REVERSE_PHONE, allParams));

        WPLog.d(TAG, "premiumReversePhoneAvailabilityCheck(" + apiUrl + ")");
        makeRequest(apiUrl, TYPE_REVERSE_PHONE_PREMIUM_CHECK);
    }

    public void reversePhoneLookupWithPremiumToken(SearchListener<SearchResult> listener,
                                                   String token, String androidSignedData, String androidSignature)
    {
        WPLog.d(TAG, "reversePhoneLookupWithPermiumToken()");

        if (listener == null)
            throw new IllegalArgumentException("SearchListener<PeopleSearchResult> required.");
        if (androidSignedData == null)
            throw new IllegalArgumentException("androidSignedData required.");
        if (androidSignature == null)
            throw new IllegalArgumentException("androidSignature required.");

        mPeopleSearchListener = listener;

        HashMap<String, String> allParams = new HashMap<String, String>(8);
        allParams = addCommonParams(allParams);

        // The purchase token becomes a path segment, giving listings/premium/purchase/<token>/.
        String apiUrl = createUrl((API_REVERSE_PHONE_PREMIUM_PURCHASE + token + "/"), allParams);

        // The signed purchase data and signature go in the POST body as form pairs, not in the
        // URL.
        List<NameValuePair> androidMarketData = new ArrayList<NameValuePair>(2);
        androidMarketData.add(new BasicNameValuePair("android_market_signature", androidSignature));
        androidMarketData.add(new BasicNameValuePair("android_market_data", androidSignedData));

        // On success the reply is parsed by processPeopleSearchResults, which for this type also
        // writes the result into the reverse phone cache.
        makePOSTRequest(apiUrl, TYPE_REVERSE_PHONE_PREMIUM_PURCHASE, androidMarketData);
    }

    /**
     * Submits a request for details of a listing ID
     *
     * @param listener SearchListener<Listing> to handle callback events from the request
     * @param listingID Listing ID for which we're requesting details
     */
    public void getListingDetails(SearchListener<Listing> listener, String listingID) throws IllegalArgumentException
    {
        WPLog.d(TAG, "getPersonListingDetails()");

        if (listener == null)
            throw new IllegalArgumentException("SearchListener<Listing> required.");

        // Stored before the id check, so a rejected empty id still replaces the details listener.
        mDetailsListener = listener;

        if (TextUtils.isEmpty(listingID))
            throw new IllegalArgumentException("Listing id required.");

        HashMap<String, String> params = new HashMap<String, String>(8);
        params = addCommonParams(params);

        // The id becomes a path segment, e.g. "abc" gives listings/abc/.
        String apiUrl = createUrl(API_LISTING_DETAILS + listingID + "/", params);
        WPLog.d(TAG, "getBusinessDetails(" + apiUrl + ")");
        makeRequest(apiUrl, TYPE_LISTING_DETAILS);
    }

    /**
     * Adds the security keys for this service
     */
    private void addSecurityKeys()
    {
        // Names of the parameters handed to setSecurityKeys. page_size is not among them.
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("client_id");
        keys.add("device_id");
        keys.add(KEY_FIRST_NAME);
        keys.add(KEY_LAST_NAME);
        keys.add("lat");
        keys.add("lon");
        keys.add(KEY_NAME);
        keys.add("nonce");
        keys.add("page");
        keys.add(KEY_PHONE);
        keys.add(KEY_STREET);
        keys.add("version");
        keys.add("where");
        setSecurityKeys(keys);
    }

    /**
     * For each type from 1 to 7, reads the preferences "max_seconds_<name>" and
     * "max_entries_<name>", using the defaults below when unset, and registers policy 200 + type
     * only when at least one of the two values is nonzero. For reverse phone this gives
     * max_seconds_ppl_reverse = 15552000 (180 days) and 100 entries on type 202. The premium
     * purchase defaults to 0 and 0, so it gets no policy unless preferences supply one.
     */
    private void registerSearchCachePolicies()
    {
        PreferenceUtil prefs = PreferenceUtil.forContext(getSearchConfig().context);

        for (int i = 1; i < TYPE_END; i++)
        {
            int maxSeconds = prefs.getIntForKey("max_seconds_" + getPrefsNameForType(i), getDefaultSecondsForType(i));
            int maxEntries = prefs.getIntForKey("max_entries_" + getPrefsNameForType(i), getDefaultMaxEntriesForType(i));

            if (maxSeconds != 0 || maxEntries != 0)
                CacheManager.getInstance(getSearchConfig().context).
                        setCachingPolicy(PEOPLE_SEARCH_CACHE_BASE + i, maxSeconds, maxEntries);
        }
    }

    private int getDefaultSecondsForType(int type)
    {
        // Effective defaults: reverse phone 180 * 86400 = 15552000 seconds, people search, details
        // and premium check 600 seconds, and premium purchase, reverse address and nearby 0.
        int i = 10 * 60; // default 10 minutes

        if (type == TYPE_REVERSE_PHONE)
            i = 180 * 24 * 60 * 60; // 180 days
        else if (type == TYPE_PEOPLE_SEARCH ||
                 type == TYPE_LISTING_DETAILS ||
                 type == TYPE_REVERSE_PHONE_PREMIUM_CHECK)
            i = 10 * 60; // 10 minutes
        else
            i = 0;

        return i;
    }

    private int getDefaultMaxEntriesForType(int type)
    {
        // Effective defaults: reverse phone 100, and people search, details, reverse address and
        // nearby 1. Both premium types get 0, so the premium check is still registered (600 s, 0
        // entries) while the purchase is not.
        int i = 1; // default max 1 entry

        if (type == TYPE_REVERSE_PHONE)
            i = 100; // up to 100 entries
        else if (type == TYPE_PEOPLE_SEARCH ||
                 type == TYPE_LISTING_DETAILS ||
                 type == TYPE_REVERSE_ADDRESS ||
                 type == TYPE_NEARBY_PEOPLE)
        {
            i = 1; // up to 1 entries
        }
        else
            i = 0;

        return i;
    }

    /**
     * Returns "" for any type missing from searchTypePrefKeyMap, never null.
     */
    private String getPrefsNameForType(int type)
    {
        String str = "";
        if (searchTypePrefKeyMap.containsKey(type))
            str = searchTypePrefKeyMap.get(type);
        return str;
    }

    /**
     * Shared by reversePhoneLookup and the premium check so both build identical parameter sets.
     * Throws when the phone number is empty.
     */
    private HashMap<String, String> getReversePhoneParams(String phoneNumber, int pageNumber)
    {
        HashMap<String, String> allParams = new HashMap<String, String>(8);
        allParams = addCommonParams(allParams);

        if (TextUtils.isEmpty(phoneNumber))
            throw new IllegalArgumentException("Phone number required for reverse phone search.");

        allParams.put(KEY_PHONE, phoneNumber);
        allParams.put("page", "" + pageNumber);
        allParams.put("page_size", "" + mPageSize);

        return allParams;
    }

    /**
     * Parses data from a peopleSearch or reversePhone response
     *
     * @param object JSON Object containing parsed response from the server
     * @param requestType Type of request that originated the response
     * @throws JSONException if parsing the response fails for any reason
     */
    private void processPeopleSearchResults(JSONObject object, int requestType)
    throws JSONException
    {
        // The listener receives a one-element list holding the whole parsed result.
        SearchResult searchResult = new SearchResult();
        searchResult.fromJSON(object);

        ArrayList<SearchResult> results = new ArrayList<SearchResult>();
        results.add(searchResult);

        if (requestType == TYPE_REVERSE_PHONE_PREMIUM_PURCHASE)
        {
            // After a premium purchase, the raw reply JSON is stored in cache type 202, keyed by
            // the first phone number of the first listing. If that listing has no phones, indexing
            // fails, and processResults catches it and reports failure code 2.
            if (searchResult != null && searchResult.listings != null && searchResult.listings.length > 0)
            {
                String searchInToken = searchResult.listings[0].phones[0].number;
                CacheManager.getInstance(getSearchConfig().context).
                             updateCacheEntry(getReversePhoneCacheType(), searchInToken, object.toString());
            }
        }

        mPeopleSearchListener.searchSucceeded(results);
    }

    /**
     * Parses data from an ambiguous location response
     *
     * @param object JSON Object containing parsed response from the server
     * @param requestType Type of request that originated the response
     * @throws JSONException if parsing the response fails for any reason
     */
    private void processAmbiguousLocations(JSONObject object, int requestType)
            throws JSONException
    {
        // Throws JSONException when location_suggestions is missing, and processResults turns that
        // into failure code 2.
        JSONArray locations = object.getJSONArray("location_suggestions");

        WPLog.d(TAG, "processing " + locations.length() + " location suggestions");

        ArrayList<Result> results = new ArrayList<Result>();

        for (int i = 0; i < locations.length(); i++)
        {
            JSONObject location = locations.getJSONObject(i);
            Location loc = new Location();
            loc.fromJSON(location);
            results.add(loc);
        }

        // Only people search and reverse address forward the suggestions. For other request types
        // the locations are parsed and no listener is called.
        if (requestType == TYPE_PEOPLE_SEARCH || requestType == TYPE_REVERSE_ADDRESS)
        {
            mPeopleSearchListener.searchRequiresRefinement(results, 0);

        }
    }

    /**
     * Parses data from a listing details request
     *
     * @param object JSON Object containing parsed response from the server
     * @throws JSONException if parsing the response fails for any reason
     */
    private void processListingDetails(JSONObject object)
    throws JSONException
    {
        WPLog.d(TAG, "processing listing details");

        ArrayList<Listing> results = new ArrayList<Listing>();
        SearchResult searchResult = new SearchResult();
        searchResult.fromJSON(object);
        // Exactly one listing gives a one-element list. Zero or several listings give an empty
        // list, which is still passed to searchSucceeded.
        if (searchResult.listings != null && searchResult.listings.length == 1)
            results.add(searchResult.listings[0]);

        mDetailsListener.searchSucceeded(results);
    }

    /**
     * Cache type of reverse phone results: 200 + 2 = 202.
     */
    public static int getReversePhoneCacheType()
    {
        return (PEOPLE_SEARCH_CACHE_BASE + TYPE_REVERSE_PHONE);
    }

    /**
     * Process received results from the server
     * <p/>
     * Inherited implementation from base class, which calls this function upon receipt of
     * a response from the server.  Based on the request type, calls the appropriate parsing
     * method(s) for handling of the result.
     *
     * @param jsonResults The results from the server, in JSONString format
     * @param requestType The type of request that originated the response
     * @return boolean True if results were processed without errors, false if errors were detected
     */
    @Override
    public boolean processResults(String jsonResults, int requestType, boolean cacheHit)
    {
        boolean success = false;

        try
        {
            // If the top-level JSON value is not an object, the cast throws, and the catch below
            // reports failure code 2.
            JSONObject object = (JSONObject) (new JSONTokener(jsonResults)).nextValue();
            JSONObject result = object.getJSONObject("result");

            String type = result.getString("type");

            if (type.equals("success"))
            {
                // Set before dispatch, and the catch resets it to false if a parser throws.
                success = true;
                switch (requestType)
                {
                    case TYPE_PEOPLE_SEARCH:
                    case TYPE_REVERSE_PHONE_PREMIUM_CHECK:
                    case TYPE_REVERSE_PHONE_PREMIUM_PURCHASE:
                    case TYPE_REVERSE_ADDRESS:
                    case TYPE_NEARBY_PEOPLE:
                        processPeopleSearchResults(object, requestType);
                        break;

                    case TYPE_REVERSE_PHONE:
                        processPeopleSearchResults(object, requestType);
                        // Reverse phone shares the parser with the other list types, and
                        // additionally logs a usage event when the reply came from the cache.
                        if (cacheHit)
                        {
                            // usage event for a reverse phone result served from the cache
                            UsageMonitor.registerUsage(getSearchConfig().context, 76);
                        }
                        break;

                    case TYPE_LISTING_DETAILS:
                        processListingDetails(object);
                        break;
                }
            }
            else
            {
                // A missing code throws into the catch, giving failure code 2. The checks below
                // map prefixes to codes: unknown location 4, name too short 8, missing lastname 9,
                // invalid phone 11, missing input 3 with the server's message text, and everything
                // else 2.
                String code = result.getString("code");

                if (code.startsWith(ERROR_AMBIGUOUS_LOCATION))
                    processAmbiguousLocations(object, requestType);
                else if(code.startsWith(ERROR_UNKNOWN_LOCATION))
                    notifyFailure(requestType, 4, new Exception(code));
                else if(code.startsWith(ERROR_NAME_TOO_SHORT))
                    notifyFailure(requestType, 8, new Exception(code));
                else if(code.startsWith(ERROR_MISSING_LAST_NAME))
                    notifyFailure(requestType, 9, new Exception(code));
                else if(code.startsWith(ERROR_INVALID_PHONE))
                    notifyFailure(requestType, 11, new Exception(code));
                else if (code.startsWith(ERROR_CODE_MISSING_INPUT))
                    notifyFailure(requestType, 3,
                                new Exception(result.getString("message")));
                else if (code.startsWith(ERROR_CODE_NO_LISTINGS) &&
                         requestType == TYPE_REVERSE_PHONE_PREMIUM_CHECK)
                {
                    // Only for the premium check: the cached reverse phone entry is marked as
                    // having no premium data before the failure is reported. A "no listings" code
                    // on any other type falls through to "Unknown Error".
                    updateCacheListingProvider();
                    notifyFailure(requestType, 2, new Exception(code));
                }
                else
                    notifyFailure(requestType, 2,
                                new Exception("Unknown Error"));
            }
        }
        catch (Exception e)
        {
            // Any exception thrown while parsing or dispatching ends here and is reported as code
            // 2.
            WPLog.d(TAG, "Processing results failed: " + e.toString());
            e.printStackTrace();

            // the response could not be parsed
            notifyFailure(requestType, 2, e);
            success = false;
        }

        return success;
    }

    private void updateCacheListingProvider()
    {
        // Does nothing when no premium check has stored a token, or when the cache has no entry
        // for it.
        if (!TextUtils.isEmpty(mReversePhoneCacheToken))
        {
            CacheManager cacheManager = CacheManager.getInstance(getSearchConfig().context);
            String reversePhoneResult = cacheManager.getEntryFromCache(getReversePhoneCacheType(),
                                                                       mReversePhoneCacheToken);
            if (!TextUtils.isEmpty(reversePhoneResult))
            {
                // For example, a cached "provider":"standard" becomes "provider":"noPremiumData",
                // and the edited JSON is written back under the same key.
                reversePhoneResult = reversePhoneResult.replaceAll(PROVIDER_STANDARD_EXPRESSION,
                                                                   PROVIDER_NO_PREMIUM_DATA);

                cacheManager.updateCacheEntryForToken(getReversePhoneCacheType(), mReversePhoneCacheToken,
                                                      reversePhoneResult);
            }
        }
    }

    /**
     * A listing details failure goes to mDetailsListener, every other failure to
     * mPeopleSearchListener.
     */
    @Override
    protected void notifyFailure(int requestType, int errorCode, Exception exception)
    {
        // Details failures need mDetailsListener, which getListingDetails sets. Any other type
        // uses mPeopleSearchListener.
        if (requestType == TYPE_LISTING_DETAILS)
            mDetailsListener.searchFailed(errorCode, exception);
        else
            mPeopleSearchListener.searchFailed(errorCode, exception);
    }
}
