/*
 * Builds the business-directory requests of this service layer (listing search, paging, listing
 * details, chains, store-locator chains and categories, neighborhoods, trending data and
 * check-ins) and turns their JSON replies into data objects for the caller's listeners. Each
 * public request method checks its arguments and stores the caller's listener in the field for its
 * request family. It then fills a parameter map starting from addCommonParams, builds a URL with
 * createUrl and hands it to makeRequest or makePOSTRequest, tagged with a TYPE_ constant.
 * processResults receives a response with that tag, checks the result envelope, and sends it
 * either to the matching process method or, on a server error, to notifyFailure. Both of those
 * pick the listener by tag, so the listener field must be set before the request goes out.
 * Construction also registers the security key names and a cache policy per request type, whose
 * cache ids are the type plus 100.
 */
package com.galvanor.service;

import android.text.TextUtils;

import com.galvanor.provider.CacheManager;
import com.galvanor.service.data.BusinessCategory;
import com.galvanor.service.data.BusinessChain;
import com.galvanor.service.data.BusinessListing;
import com.galvanor.service.data.BusinessSearchResult;
import com.galvanor.service.data.Checkin;
import com.galvanor.service.data.Comment;
import com.galvanor.service.data.Location;
import com.galvanor.service.data.Result;
import com.galvanor.service.data.StoreLocator;
import com.galvanor.util.PreferenceUtil;
import com.galvanor.util.WPLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Helpers such as addCommonParams, createUrl, makeRequest, makePOSTRequest, setSecurityKeys and
 * setCacheBase, and the KEY_ names not declared here, come from ServiceBase. Each request family
 * keeps a single listener field, so starting a second request of the same family replaces the
 * listener, and a reply still in flight for the first request is delivered to the newer listener.
 */
public class BusinessSearch extends ServiceBase {

        private static final String TAG = "BusinessSearch";
        /**
         * Relative endpoint paths passed to createUrl; each ends with a slash so
         * getBusinessDetails can append an id segment and another slash to this listings path.
         */
        private static final String API_BUSINESS_LISTINGS = "business/listings/";
        /**
         * Prefix for provider-specific details; getBusinessDetails appends the provider name, a
         * slash, the listing id and a closing slash.
         */
        private static final String API_BUSINESS_LISTING_DETAILS_BY_PROVIDER="location_services/location_by_provider/";

        private static final String API_BUSINESS_CHAINS = "business/chains/";
        private static final String API_NEIGHBORHOODS = "neighborhoods/";
        /**
         * The store-locator chain and category endpoints sit under the same chains and categories
         * trees as the plain requests but return different shapes, parsed by
         * processStoreLocatorChains and processCategories.
         */
        private static final String API_STORE_LOCATOR_CHAINS = "business/chains/store_locator/";
        private static final String API_STORE_LOCATOR_CATEGORIES = "business/categories/store_locator/";
        private static final String API_TRENDING_DATA="location_services/all/trending/";
        private static final String API_LOCATION_CHECKIN="location_services/checkin/";

        /**
         * Query parameter names put into the request maps; KEY_CATEGORY_ID, KEY_SEARCH_KEY,
         * KEY_LOCATION_ID and KEY_SORT are also listed in addSecurityKeys.
         */
        private static final String KEY_SEARCH_KEY = "key";
        private static final String KEY_LOCATION_ID = "location_id";
        private static final String KEY_NEIGHBORHOOD_ID = "neighborhood_id";
        private static final String KEY_CHAIN_ID = "chain_id";
        private static final String KEY_AUTH_TOKEN = "authentication_token";
        private static final String KEY_ID = "id";
        /**
         * Sent as the dist parameter by getBusinessChains and businessSearch when a
         * latitude/longitude pair is used but no distance was given; getStoreLocatorChains sends
         * no distance in that case.
         */
        private static final String DEFAULT_DISTANCE = "25.0";
        private static final String KEY_DISTANCE = "dist";
        private static final String KEY_SORT = "sort";
        private static final String KEY_CATEGORY_ID = "category_id";
        private static final String KEY_SEARCH_ID = "search_id";

        // error codes associated with these kind of requests..
        private static final String ERROR_AMBIGUOUS_LOCATION = "ambiguous location";
        /**
         * processResults compares the server's code with these texts using startsWith, so a code
         * that begins with one of them, for example "unknown location" followed by more detail,
         * still selects that failure branch.
         */
        private static final String ERROR_UNKNOWN_LOCATION = "unknown location";
        private static final String ERROR_INSUFFICIENT_PARAMETERS = "insufficient parameters";
        /**
         * Checked only for TYPE_CHECKIN replies; any other check-in error code becomes
         * SearchListener.ERROR_CHECKIN.
         */
        private static final String ERROR_UNAUTHORIZED_ACCESS_RETURN_CODE = "Unauthorized Access";



        /**
         * Values sent as the sort parameter; businessSearch maps SORT_BY_DISTANCE to "d",
         * SORT_BY_NAME to "n" and SORT_BY_RELEVANCE to "r".
         */
        private static final String SORT_BY_DISTANCE_STRING = "d";
        private static final String SORT_BY_NAME_STRING = "n";
        private static final String SORT_BY_RELEVANCE_STRING = "r";

        /**
         * Sort choices for BusinessSearchParams.sortType. SORT_BY_RATING, like any value outside 0
         * to 2, has no mapping in businessSearch, so no sort parameter is added for it.
         */
        public static final int SORT_BY_DISTANCE = 0;
        public static final int SORT_BY_NAME = 1;
        public static final int SORT_BY_RELEVANCE = 2;
        public static final int SORT_BY_RATING = 3;


        /**
         * Request tags handed to makeRequest and used again by processResults and notifyFailure to
         * choose the parser and the listener. They run 1 to 10 without gaps because
         * registerBusinessSearchCachePolicies loops over that range, so a new type must be added
         * below TYPE_END and given a case in getPrefsNameForType.
         */
        private static final int TYPE_NEIGHBORHOODS = 1;
        private static final int TYPE_CATEGORIES = 2;
        private static final int TYPE_BUSINESS_CHAINS = 3;
        private static final int TYPE_BUSINESS_LISTINGS = 4;
        private static final int TYPE_BUSINESS_LISTING_DETAILS = 5;
        private static final int TYPE_BUSINESS_LISTING_DETAILS_BY_PROVIDER = 6;
        private static final int TYPE_STORE_LOCATOR_CHAINS = 7;
        private static final int TYPE_TRENDING_DATA = 8;
        private static final int TYPE_CHECKIN = 9;
        private static final int TYPE_NEAREST_NEIGHBORHOOD = 10;
        /**
         * Exclusive upper bound of the cache-policy loop, not a request type; raise it when adding
         * a type.
         */
        private static final int TYPE_END = 11;

        /**
         * Added to each type to form its cache id, for example TYPE_BUSINESS_LISTINGS 4 gives
         * cache id 104, both in the policy loop and through setCacheBase.
         */
        private static final int BUSINESS_SEARCH_CACHE_BASE = 100;

        /**
         * Per-type names appended to ConfigUtil.MAX_SECONDS_PREFIX and
         * ConfigUtil.MAX_ENTRIES_PREFIX to look up overriding cache limits in preferences.
         */
        private static final String PREF_CATEGORIES = "biz_category";
        private static final String PREF_BUSINESS_CHAINS = "biz_chains";
        private static final String PREF_BUSINESS_LISTINGS = "biz_search";
        private static final String PREF_BUSINESS_LISTING_DETAILS = "biz_details";
        private static final String PREF_BUSINESS_LISTING_DETAILS_BY_PROVIDER = "biz_details_provider";
        private static final String PREF_STORE_LOCATOR_CHAINS = "biz_sl_chains";
        private static final String PREF_NEIGHBORHOODS = "biz_neighborhoods";
        private static final String PREF_TRENDING_DATA="biz_trending";
        private static final String PREF_CHECKIN = "biz_checkin";
        private static final String PREF_NEAREST_NEIGHBORHOOD = "biz_nearest_hood";


        /**
         * Listener per request family, set by the public request methods and read when results or
         * failures arrive. mBusinessSearchListener is shared by businessSearch and
         * getMoreBusinessSearchResults.
         */
        private SearchListener<BusinessSearchResult> mBusinessSearchListener;
        private SearchListener<BusinessCategory> mBusinessCategoryListener;
        private SearchListener<BusinessChain> mBusinessChainsListener;
        /**
         * Shared by both detail types, TYPE_BUSINESS_LISTING_DETAILS and
         * TYPE_BUSINESS_LISTING_DETAILS_BY_PROVIDER.
         */
        private SearchListener<BusinessListing> mBusinessDetailsListener;
        private SearchListener<StoreLocator> mStoreLocatorChainsListener;
        /**
         * Shared by getNeighborhoodsNearLocation and getNeighborhoodsNearLatLong, whose results
         * are parsed the same way.
         */
        private SearchListener<Location> mNeighborhoodListener;
        private SearchListener<BusinessListing> mTrendingDataListener;
        private SearchListener<Checkin> mCheckinListener;


        /**
         * super(config) must run first because registerBusinessSearchCachePolicies reads
         * getSearchConfig().context. The policy ids already include BUSINESS_SEARCH_CACHE_BASE, so
         * they do not depend on setCacheBase having been called.
         */
        public BusinessSearch(SearchConfig config) {
                super(config);
                addSecurityKeys();
                registerBusinessSearchCachePolicies();
                setCacheBase(BUSINESS_SEARCH_CACHE_BASE);
        }

        /**
         * Mutable input for businessSearch. At least one of searchKey, chainId or categoryID, and
         * at least one of where, locationID, neighborhoodID or a latitude/longitude pair, must be
         * set, or businessSearch throws IllegalArgumentException.
         */
        public static class BusinessSearchParams {
                /**
                 * Also used by getMoreBusinessSearchResults, which always requests pages of this
                 * size regardless of the pageSize of the first search.
                 */
                private static final int DEFAULT_BUSINESS_SEARCH_PAGE_SIZE = 20;

                public String searchKey;
                public String chainId;
                public String categoryID;
                public String where;
                public Double latitude;
                public Double longitude;
                public String distance;
                public String neighborhoodID;
                public String locationID;
                /**
                 * Sent as the page size only when greater than zero; zero or a negative value
                 * leaves the server default.
                 */
                public int pageSize = DEFAULT_BUSINESS_SEARCH_PAGE_SIZE;
                /**
                 * Defaults to distance order, so a caller who never calls setSortType gets sort
                 * "d".
                 */
                public int sortType = SORT_BY_DISTANCE;

                /** Sets the search terms. At least one must be specified.
                 *
                 * @param searchKey
                 *                  Search key.  Required if chainID or categoryID not set.
                 * @param chainID
                 *                  ID of chain to match.  Required if searchKey or categoryID not set.
                 * @param categoryID
                 *                  ID of category to match.  Required if chainID or searchKey not set.
                 */
                public void setSearchTerms(String searchKey, String chainID,
                                                                   String categoryID) {
                        this.searchKey = searchKey;
                        this.chainId = chainID;
                        this.categoryID = categoryID;
                }

                /** Sets the search location. At least one must be specified.
                 *
                 * @param where
                 *                  Location string, such as "Brooklyn, NY"
                 */
                public void setSearchLocation(String where) {
                        this.where = where;
                }

                /** Sets the search location. At least one must be specified.
                 *
                 * @param latitude
                 *                  Latitude
                 * @param longitude
                 *                  Longitude
                 * @param distance
                 *                  Search distance.  Defaults to 25.0 if empty.
                 */
                public void setSearchLocation(Double latitude, Double longitude, String distance) {
                        this.latitude = latitude;
                        this.longitude = longitude;
                        // An empty or null distance is replaced by DEFAULT_DISTANCE in
                        // businessSearch, and only when both coordinates are non-null.
                        this.distance = distance;
                }

                /** Sets the search location. At least one must be specified.
                 *
                 * @param locationID
                 *                  ID of the parent location to search by location.
                 * @param neighborhoodID
                 *                  ID of the parent neighborhood to search by location.
                 */
                public void setSearchLocation(String locationID, String neighborhoodID) {
                        this.locationID = locationID;
                        this.neighborhoodID = neighborhoodID;
                }

                /**
                 * No range check here; a value outside SORT_BY_DISTANCE to SORT_BY_RELEVANCE
                 * simply results in no sort parameter.
                 */
                public void setSortType(int sort) {
                        this.sortType = sort;
                }
        }

        /**
         * Input for getBusinessChains, which requires a location (neighborhood id, location id,
         * where, or latitude/longitude) and a chain id or category id. pageSize stays 0 unless
         * set, and 0 means no page size parameter is sent.
         */
        public static class BusinessChainParams {
                public Double latitude;
                public Double longitude;
                public String distance;
                public String where;
                public String neighborhoodID;
                public String locationID;
                public int pageSize;
                public String chainId;
                public String categoryID;

                /**
                 * Takes the location fields and terms together; pageSize is not a parameter and
                 * stays 0.
                 */
                public BusinessChainParams(Double latitude, Double longitude,
                                                             String distance, String where, String neighborHoodId,
                                                             String locationId, String chainId, String categoryId) {
                        super();
                        this.latitude = latitude;
                        this.longitude = longitude;
                        this.distance = distance;
                        this.where = where;
                        this.neighborhoodID = neighborHoodId;
                        this.locationID = locationId;
                        this.chainId = chainId;
                        this.categoryID = categoryId;
                }

                public BusinessChainParams() {
                }

                public void setLocation(Double latitude, Double longitude,
                                                                String distance) {
                        this.latitude = latitude;
                        this.longitude = longitude;
                        this.distance = distance;
                }

                public void setLocation(String where) {
                        this.where = where;
                }

                public void setLocation(String locationID, String neighborhoodID) {
                        this.locationID = locationID;
                        this.neighborhoodID = neighborhoodID;
                }
        }

        /**
         * Names of the request parameters passed to setSecurityKeys. KEY_CHAIN_ID,
         * KEY_NEIGHBORHOOD_ID, KEY_DISTANCE, KEY_AUTH_TOKEN, KEY_ID, KEY_SEARCH_ID and
         * KEY_PAGE_SIZE are not in this list.
         */
        private void addSecurityKeys() {
                ArrayList<String> securityKeys = new ArrayList<String>();

                securityKeys.add(KEY_CATEGORY_ID);
                securityKeys.add(KEY_CLIENT_ID);
                securityKeys.add(KEY_DEVICE_ID);
                securityKeys.add(KEY_SEARCH_KEY);
                securityKeys.add(KEY_LATITUDE);
                securityKeys.add(KEY_LOCATION_ID);
                securityKeys.add(KEY_LONGITUDE);
                securityKeys.add(KEY_NONCE);
                securityKeys.add(KEY_PAGE);
                securityKeys.add(KEY_SORT);
                securityKeys.add(KEY_API_VERSION);
                securityKeys.add(KEY_WHERE);
                setSecurityKeys(securityKeys);
        }

        /**
         * Sets a cache policy for every type from TYPE_NEIGHBORHOODS up to TYPE_END minus one.
         * Values stored in preferences override the defaults from getDefaultSecondsForType and
         * getDefaultMaxEntriesForType.
         */
        private void registerBusinessSearchCachePolicies() {
                PreferenceUtil preferences = PreferenceUtil
                                .forContext(getSearchConfig().context);

                // loop over all types and set appropriate cache policy

                for (int i = TYPE_NEIGHBORHOODS; i < TYPE_END; i++) {
                        // The preference key is the prefix plus the type's name, so for
                        // TYPE_BUSINESS_LISTINGS the seconds key ends in "biz_search" and defaults
                        // to 600 when absent.
                        int policy_seconds = preferences.getIntForKey(ConfigUtil.MAX_SECONDS_PREFIX + getPrefsNameForType(i), getDefaultSecondsForType(i));
                        int policy_entries = preferences.getIntForKey(ConfigUtil.MAX_ENTRIES_PREFIX + getPrefsNameForType(i), getDefaultMaxEntriesForType(i));

                        // A type whose seconds and entries both resolve to 0 gets no
                        // setCachingPolicy call at all; with the defaults that applies to every
                        // type except listings, listing details and chains. Example:
                        // TYPE_BUSINESS_LISTINGS gets 600 seconds and 10 entries on cache id 104.
                        if ((policy_seconds != 0) || (policy_entries != 0)) {
                                CacheManager.getInstance(getSearchConfig().context)
                                                        .setCachingPolicy(i + BUSINESS_SEARCH_CACHE_BASE,
                                                                                          policy_seconds, policy_entries);
                        }
                }
        }

        /**
         * Default cache lifetime: 600 seconds for listings, listing details and chains, and 0 for
         * every other type.
         */
        private int getDefaultSecondsForType(int type) {
                if ((type == TYPE_BUSINESS_LISTINGS)
                    || type == TYPE_BUSINESS_LISTING_DETAILS
                    || (type == TYPE_BUSINESS_CHAINS)) {
                        return 600;
                }
                return 0;
        }

        /**
         * Default entry limit: 10 for listings, 1 for listing details and chains, and 0 for every
         * other type.
         */
        private int getDefaultMaxEntriesForType(int type) {
                int entries = 0;
                if (type == TYPE_BUSINESS_LISTINGS) {
                        entries = 10;
                } else if (type == TYPE_BUSINESS_LISTING_DETAILS
                           || type == TYPE_BUSINESS_CHAINS) {
                        entries = 1;
                }
                return entries;
        }

        /**
         * Maps a type to its preference name suffix. The default branch returns an empty string,
         * which would make the lookup use the bare prefix.
         */
        private String getPrefsNameForType(int type) {
                String prefTypeName = "";
                switch (type) {
                        case TYPE_NEIGHBORHOODS:
                                prefTypeName = PREF_NEIGHBORHOODS;
                                break;
                        case TYPE_CATEGORIES:
                                prefTypeName = PREF_CATEGORIES;
                                break;
                        case TYPE_BUSINESS_CHAINS:
                                prefTypeName = PREF_BUSINESS_CHAINS;
                                break;
                        case TYPE_BUSINESS_LISTINGS:
                                prefTypeName = PREF_BUSINESS_LISTINGS;
                                break;
                        case TYPE_BUSINESS_LISTING_DETAILS:
                                prefTypeName = PREF_BUSINESS_LISTING_DETAILS;
                                break;
                        case TYPE_BUSINESS_LISTING_DETAILS_BY_PROVIDER:
                                prefTypeName = PREF_BUSINESS_LISTING_DETAILS_BY_PROVIDER;
                                break;
                        case TYPE_STORE_LOCATOR_CHAINS:
                                prefTypeName = PREF_STORE_LOCATOR_CHAINS;
                                break;
                        case TYPE_TRENDING_DATA:
                                prefTypeName = PREF_TRENDING_DATA;
                                break;
                        case TYPE_CHECKIN:
                                prefTypeName = PREF_CHECKIN;
                                break;
                        case TYPE_NEAREST_NEIGHBORHOOD:
                                prefTypeName = PREF_NEAREST_NEIGHBORHOOD;
                                break;
                        default:
                                prefTypeName = "";
                                break;
                }
                return prefTypeName;
        }

        /**
         * Takes no search input beyond the common parameters. The reply is tagged TYPE_CATEGORIES,
         * so it is parsed by processCategories and cached under id 102, which has no default
         * policy.
         */
        public void getStoreLocatorCategories(
                SearchListener<BusinessCategory> listener)
        throws IllegalArgumentException {
                WPLog.d(TAG, "getStoreLocatorCategories()");

                // check that the callback is valid..
                if (listener == null) {
                        throw new IllegalArgumentException(
                                "SearchListener<BusinessCategory> required.");
                } else
                        mBusinessCategoryListener = listener;

                HashMap<String, String> requestParams = new HashMap<String, String>(8);

                requestParams = addCommonParams(requestParams);

                String apiQueryURL = createUrl(API_STORE_LOCATOR_CATEGORIES, requestParams);

                WPLog.d(TAG, "getStoreLocatorCategories(" + apiQueryURL + ")");

                makeRequest(apiQueryURL, TYPE_CATEGORIES);

        }


        /**
         * The radius argument is sent under KEY_RADIUS, not KEY_DISTANCE, and the auth token is
         * optional. The reply is parsed by processTrendingData into one combined list.
         */
        public void getTrendingData(SearchListener<BusinessListing> listener,
                                    Double latitude, Double longitude, String radius, String authToken) throws IllegalArgumentException {

                WPLog.d(TAG, "createTrendingDataURL()");
                // check that the callback is valid..
                if (listener == null)
                        throw new IllegalArgumentException("SearchListener<BusinessListing> required.");
                else
                        mTrendingDataListener = listener;

                HashMap<String, String> requestParams = new HashMap<String, String>(10);

                requestParams = addCommonParams(requestParams);

                // This check runs after the listener field has been replaced, so a call that
                // throws here has still changed mTrendingDataListener.
                if (latitude == null || longitude == null || TextUtils.isEmpty(radius))
                        throw new IllegalArgumentException("Latitude, longitude and radius required for trending data.");


                // An empty token is left out rather than sent blank.
                if (!TextUtils.isEmpty(authToken)) {
                        requestParams.put(KEY_AUTH_TOKEN, authToken);
                }

                // String.valueOf on a Double yields Java's decimal form, for example 40.7 becomes
                // "40.7".
                requestParams.put(KEY_LATITUDE, String.valueOf(latitude));
                requestParams.put(KEY_LONGITUDE, String.valueOf(longitude));
                requestParams.put(KEY_RADIUS, radius);


                String apiQueryURL = createUrl(API_TRENDING_DATA, requestParams);

                // the full URL may carry the auth token, so only the endpoint is logged
                WPLog.d(TAG, "getTrendingData(" + API_TRENDING_DATA + ")");

                makeRequest(apiQueryURL, TYPE_TRENDING_DATA);
        }

        /**
         * Sends the listing id, token and position as a POST, tagged TYPE_CHECKIN. Server errors
         * for this type map to SearchListener.ERROR_UNAUTHORIZED_ACCESS or ERROR_CHECKIN instead
         * of the location error codes.
         */
        public void checkinToLocation(SearchListener<Checkin> listener,
                                      String listingID, String authToken, Double latitude, Double longitude) throws IllegalArgumentException {

                WPLog.d(TAG, "checkinToLocation()");
                // check that the callback is valid..
                if (listener == null)
                        throw new IllegalArgumentException("SearchListener<Checkin> required.");
                else
                        mCheckinListener = listener;

                HashMap<String, String> requestParams = new HashMap<String, String>(9);

                requestParams = addCommonParams(requestParams);

                // All four values are mandatory, unlike getTrendingData where the token may be
                // empty. As there, the listener field is already updated when this throws.
                if (latitude == null || longitude == null || TextUtils.isEmpty(listingID) || TextUtils.isEmpty(authToken))
                        throw new IllegalArgumentException("Latitude, longitude listing id and authToken required for checkin.");

                requestParams.put(KEY_ID, listingID);
                requestParams.put(KEY_AUTH_TOKEN, authToken);
                requestParams.put(KEY_LATITUDE, String.valueOf(latitude));
                requestParams.put(KEY_LONGITUDE, String.valueOf(longitude));


                String apiQueryURL = createUrl(API_LOCATION_CHECKIN, requestParams);

                // the full URL carries the auth token, so only the endpoint is logged
                WPLog.d(TAG, "checkinToLocation(" + API_LOCATION_CHECKIN + ")");

                // The third argument is passed as null; makePOSTRequest's handling of it is
                // defined in ServiceBase.
                makePOSTRequest(apiQueryURL, TYPE_CHECKIN, null);
        }

        /**
         * Needs both coordinates; distance is optional and, unlike getBusinessChains, gets no
         * default when empty.
         */
        public void getStoreLocatorChains(SearchListener<StoreLocator> listener,
                                          Double latitude, Double longitude, String distance)
        throws IllegalArgumentException {
                WPLog.d(TAG, "getStoreLocatorChains()");

                // check that the callback is valid..
                if (listener == null) {
                        throw new IllegalArgumentException(
                                "SearchListener<StoreLocator> required.");
                } else {
                        mStoreLocatorChainsListener = listener;
                }
                boolean locationSet = false;

                HashMap<String, String> requestParams = new HashMap<String, String>(8);

                requestParams = addCommonParams(requestParams);


                // If either coordinate is null, neither is added and locationSet stays false,
                // leading to the exception below.
                if (latitude != null && longitude != null) {
                        requestParams.put(KEY_LATITUDE, String.valueOf(latitude));
                        requestParams.put(KEY_LONGITUDE, String.valueOf(longitude));
                        locationSet = true;
                }

                if (!TextUtils.isEmpty(distance)) {
                        requestParams.put(KEY_DISTANCE, distance);
                }

                // The coordinate check is made only after the parameter map is filled, so a
                // missing location throws without any request being sent.
                if (locationSet) {
                        String apiQueryURL = createUrl(API_STORE_LOCATOR_CHAINS, requestParams);

                        WPLog.d(TAG, "getStoreLocatorChains(" + apiQueryURL + ")");

                        makeRequest(apiQueryURL, TYPE_STORE_LOCATOR_CHAINS);
                } else {
                        throw new IllegalArgumentException("Latitude and longitude required for store locator chains.");
                }
        }

        /**
         * Looks up neighborhoods for a free-text location. It shares mNeighborhoodListener and the
         * endpoint with getNeighborhoodsNearLatLong but is tagged TYPE_NEIGHBORHOODS, the only
         * neighborhood type that gets an ambiguous-location refinement callback.
         */
        public void getNeighborhoodsNearLocation(SearchListener<Location> listener, String searchLocation)
        throws IllegalArgumentException {

                WPLog.d(TAG, "getNeighborhoodsNearLocation()");

                // check that the callback is valid..
                if (listener == null) {
                        throw new IllegalArgumentException(
                                "SearchListener<Location> required.");
                } else {
                        mNeighborhoodListener = listener;
                }

                HashMap<String, String> requestParams = new HashMap<String, String>(8);

                requestParams = addCommonParams(requestParams);

                // Both null and "" count as missing, because TextUtils.isEmpty is true for either.
                if (TextUtils.isEmpty(searchLocation)) {
                        throw new IllegalArgumentException(
                                "No location (where) string provided.");

                } else {
                        requestParams.put(KEY_WHERE, searchLocation);
                }

                String apiQueryURL = createUrl(API_NEIGHBORHOODS, requestParams);

                WPLog.d(TAG, "getNeighborhoodsNearLocation(" + apiQueryURL + ")");

                makeRequest(apiQueryURL, TYPE_NEIGHBORHOODS);
        }

        /**
         * Same endpoint as getNeighborhoodsNearLocation, but queried by coordinates and tagged
         * TYPE_NEAREST_NEIGHBORHOOD, so it has its own cache id, 110, while the reply is parsed
         * the same way.
         */
        public void getNeighborhoodsNearLatLong(SearchListener<Location> listener, Double latitude, Double longitude)
        throws IllegalArgumentException {
                WPLog.d(TAG, "getNeighborhoodsNearLatLong()");

                // check that the callback is valid..
                if (listener == null) {
                        throw new IllegalArgumentException(
                                "SearchListener<Location> required.");
                } else {
                        mNeighborhoodListener = listener;
                }

                HashMap<String, String> requestParams = new HashMap<String, String>(8);

                requestParams = addCommonParams(requestParams);

                if (latitude != null && longitude != null) {
                        requestParams.put(KEY_LATITUDE, String.valueOf(latitude));
                        requestParams.put(KEY_LONGITUDE, String.valueOf(longitude));

                } else {
                        throw new IllegalArgumentException("Latitude and longitude required for nearest neighborhood data.");
                }

                String apiQueryURL = createUrl(API_NEIGHBORHOODS, requestParams);

                WPLog.d(TAG, "getNeighborhoodsNearLatLong(" + apiQueryURL + ")");

                // The distinct tag keeps coordinate lookups apart from text lookups in
                // processResults, notifyFailure and the cache.
                makeRequest(apiQueryURL, TYPE_NEAREST_NEIGHBORHOOD);
        }

        /**
         * Builds a chains query from chainParams. The location is chosen in the order neighborhood
         * id, location id, where, and coordinates are added only when the chosen location is not a
         * where string. Both a location and a chain or category id are required.
         */
        public void getBusinessChains(SearchListener<BusinessChain> listener,
                                      BusinessChainParams chainParams) throws IllegalArgumentException {

                WPLog.d(TAG, "getBusinessChains()");

                // check that the callback is valid..
                if (listener == null) {
                        throw new IllegalArgumentException(
                                "SearchListener<BusinessChain> required.");
                } else {
                        mBusinessChainsListener = listener;
                }

                // latLongPermitted records whether coordinates may be sent with the chosen
                // location: it is set for neighborhood id, location id, or no location at all, and
                // left false for where.
                boolean locationSet = false;
                boolean termsSet = false;
                boolean latLongPermitted = false;

                HashMap<String, String> requestParams = new HashMap<String, String>(8);

                requestParams = addCommonParams(requestParams);

                // Only the first non-empty of neighborhoodID, locationID and where is sent; for
                // example with both a neighborhood id and a where string, only the neighborhood id
                // goes out.
                if (!TextUtils.isEmpty(chainParams.neighborhoodID)) {
                        requestParams.put(KEY_NEIGHBORHOOD_ID, chainParams.neighborhoodID);
                        locationSet = true;
                        latLongPermitted = true;
                } else if (!TextUtils.isEmpty(chainParams.locationID)) {
                        requestParams.put(KEY_LOCATION_ID, chainParams.locationID);
                        locationSet = true;
                        latLongPermitted = true;
                } else if (!TextUtils.isEmpty(chainParams.where)) {
                        requestParams.put(KEY_WHERE, chainParams.where);
                        locationSet = true;
                } else {
                        // With no named location, coordinates become the only possible location,
                        // so they are allowed.
                        latLongPermitted = true;
                }

                // Example: where "Brooklyn, NY" together with coordinates sends only where,
                // because latLongPermitted is false, while a location id with coordinates sends
                // both plus a distance.
                if (chainParams.latitude != null && chainParams.longitude != null && latLongPermitted) {
                        requestParams.put(KEY_LATITUDE, String.valueOf(chainParams.latitude));
                        requestParams.put(KEY_LONGITUDE, String.valueOf(chainParams.longitude));
                        // An empty distance becomes DEFAULT_DISTANCE, "25.0", so a coordinate
                        // query always carries a dist value.
                        if (!TextUtils.isEmpty(chainParams.distance)) {
                                requestParams.put(KEY_DISTANCE, chainParams.distance);
                        } else {
                                requestParams.put(KEY_DISTANCE, DEFAULT_DISTANCE);
                        }
                        locationSet = true;
                }

                // chainId and categoryID may both be sent; either one satisfies the terms
                // requirement.
                if (!TextUtils.isEmpty(chainParams.chainId)) {
                        requestParams.put(KEY_CHAIN_ID, chainParams.chainId);
                        termsSet = true;
                }

                if (!TextUtils.isEmpty(chainParams.categoryID)) {
                        requestParams.put(KEY_CATEGORY_ID, chainParams.categoryID);
                        termsSet = true;
                }

                // Location is checked before terms here, the reverse of businessSearch, so input
                // missing both reports the location error.
                if (!locationSet) {
                        throw new IllegalArgumentException(
                                "No location parameters specified. Must include a where, neighborhood id, location id or lat/long combination.");
                }

                if (!termsSet) {
                        throw new IllegalArgumentException(
                                "No content parameters specified. Must include a search term, chain id or category id.");
                }

                // BusinessChainParams.pageSize defaults to 0, so the page size is sent only when a
                // caller sets a positive value.
                if (chainParams.pageSize > 0) {
                        requestParams.put(KEY_PAGE_SIZE, Integer.toString(chainParams.pageSize));
                }

                String apiQueryURL = createUrl(API_BUSINESS_CHAINS, requestParams);

                WPLog.d(TAG, "getBusinessChains(" + apiQueryURL + ")");

                makeRequest(apiQueryURL, TYPE_BUSINESS_CHAINS);

        }

        /**
         * Builds a listing search from searchParams. The reply, tagged TYPE_BUSINESS_LISTINGS,
         * goes through processBusinessListings, which also sends impression events, and an
         * ambiguous-location reply yields a refinement callback on this listener.
         */
        public void businessSearch(
                SearchListener<BusinessSearchResult> listener,
                BusinessSearchParams searchParams) throws IllegalArgumentException {

                // check that the callback is valid..
                if (listener == null) {
                        throw new IllegalArgumentException(
                                "SearchListener<BusinessSearchResult> required.");
                } else {
                        mBusinessSearchListener = listener;
                }

                WPLog.d(TAG, "businessSearch()");

                HashMap<String, String> requestParams = new HashMap<String, String>(8);

                requestParams = addCommonParams(requestParams);

                boolean termsSet = false;
                boolean locationSet = false;
                // latLongPermitted is never cleared in this method, so coordinates are sent
                // alongside whichever of neighborhood id, location id or where was chosen.
                boolean latLongPermitted = true;

                if (!TextUtils.isEmpty(searchParams.searchKey)) {
                        requestParams.put(KEY_SEARCH_KEY, searchParams.searchKey);
                        termsSet = true;
                }
                // Only the first non-empty of neighborhoodID, locationID and where is sent, in
                // that order of preference.
                if (!TextUtils.isEmpty(searchParams.neighborhoodID)) {
                        requestParams.put(KEY_NEIGHBORHOOD_ID, searchParams.neighborhoodID);
                        locationSet = true;
                } else if (!TextUtils.isEmpty(searchParams.locationID)) {
                        requestParams.put(KEY_LOCATION_ID, searchParams.locationID);
                        locationSet = true;
                } else if (!TextUtils.isEmpty(searchParams.where)) {
                        requestParams.put(KEY_WHERE, searchParams.where);
                        locationSet = true;
                }

                // Example: coordinates 40.7 and -74.0 with an empty distance add lat 40.7, long
                // -74.0 and dist "25.0", and on their own satisfy the location requirement.
                if (searchParams.latitude != null && searchParams.longitude != null && latLongPermitted) {
                        requestParams.put(KEY_LATITUDE, String.valueOf(searchParams.latitude));
                        requestParams.put(KEY_LONGITUDE, String.valueOf(searchParams.longitude));

                        if (!TextUtils.isEmpty(searchParams.distance)) {
                                requestParams.put(KEY_DISTANCE, searchParams.distance);
                        } else {
                                requestParams.put(KEY_DISTANCE, DEFAULT_DISTANCE);
                        }
                        locationSet = true;
                }

                // SORT_BY_RATING and unknown values fall through every branch and add no sort
                // parameter.
                if (searchParams.sortType == SORT_BY_DISTANCE) {
                        requestParams.put(KEY_SORT, SORT_BY_DISTANCE_STRING);
                } else if (searchParams.sortType == SORT_BY_NAME) {
                        requestParams.put(KEY_SORT, SORT_BY_NAME_STRING);
                } else if (searchParams.sortType == SORT_BY_RELEVANCE) {
                        requestParams.put(KEY_SORT, SORT_BY_RELEVANCE_STRING);
                }

                if (!TextUtils.isEmpty(searchParams.chainId)) {
                        requestParams.put(KEY_CHAIN_ID, searchParams.chainId);
                        termsSet = true;
                }

                if (!TextUtils.isEmpty(searchParams.categoryID)) {
                        requestParams.put(KEY_CATEGORY_ID, searchParams.categoryID);
                        termsSet = true;
                }

                // With the default BusinessSearchParams this sends "20".
                if (searchParams.pageSize > 0) {
                        requestParams.put(KEY_PAGE_SIZE, Integer.toString(searchParams.pageSize));
                }

                // Terms are validated before location, so input missing both reports the content
                // error.
                if (!termsSet) {
                        throw new IllegalArgumentException(
                                "No content parameters specified. Must include a search term, chain id or category id.");
                }

                if (!locationSet) {
                        throw new IllegalArgumentException(
                                "No location parameters specified. Must include a where, lat/long or neighborhood id.");
                }
                String apiQueryURL = createUrl(API_BUSINESS_LISTINGS, requestParams);

                WPLog.d(TAG, "businessSearch(" + apiQueryURL + ")");

                makeRequest(apiQueryURL, TYPE_BUSINESS_LISTINGS);

        }

        /**
         * Fetches one listing. When serviceProvider is non-empty it uses the provider path and the
         * TYPE_BUSINESS_LISTING_DETAILS_BY_PROVIDER parser; otherwise it uses the listings path
         * and TYPE_BUSINESS_LISTING_DETAILS. Both deliver to mBusinessDetailsListener.
         */
        public void getBusinessDetails(SearchListener<BusinessListing> listener,
                                       String listingID, String serviceProvider, String authToken) throws IllegalArgumentException {

                WPLog.d(TAG, "getBusinessDetails()");
                // check that the callback is valid..
                if (listener == null)
                        throw new IllegalArgumentException("SearchListener<BusinessListing> required.");
                else
                        mBusinessDetailsListener = listener;

                // The id is checked after the listener is stored and before any parameter is
                // built, because it becomes part of the path.
                if (TextUtils.isEmpty(listingID)) {
                        throw new IllegalArgumentException("Listing id required.");
                }

                HashMap<String, String> requestParams = new HashMap<String, String>(8);

                requestParams = addCommonParams(requestParams);

                // The token is optional and is sent only when non-empty.
                if (!TextUtils.isEmpty(authToken)) {
                        requestParams.put(KEY_AUTH_TOKEN, authToken);
                }

                // the full URL may carry the auth token, so only the path is logged
                if (!TextUtils.isEmpty(serviceProvider)) {
                        // Example: provider "p" and listing "42" give the path
                        // "location_services/location_by_provider/p/42/".
                        String apiPath = API_BUSINESS_LISTING_DETAILS_BY_PROVIDER + serviceProvider + "/" + listingID + "/";
                        String apiQueryURL = createUrl(apiPath, requestParams);

                        WPLog.d(TAG, "getBusinessDetails(" + apiPath + ")");
                        makeRequest(apiQueryURL, TYPE_BUSINESS_LISTING_DETAILS_BY_PROVIDER);


                } else {
                        // Example: listing "42" gives "business/listings/42/", which is parsed as
                        // a search result holding one listing.
                        String apiPath = API_BUSINESS_LISTINGS + listingID + "/";
                        String apiQueryURL = createUrl(apiPath, requestParams);

                        WPLog.d(TAG, "getBusinessDetails(" + apiPath + ")");
                        makeRequest(apiQueryURL, TYPE_BUSINESS_LISTING_DETAILS);

                }
        }

        /**
         * Requests another page of an earlier listing search using the search id the server
         * returned. It reuses the listings endpoint and tag, so results arrive as a
         * BusinessSearchResult on mBusinessSearchListener and trigger impression reports like a
         * first search.
         */
        public void getMoreBusinessSearchResults(
                SearchListener<BusinessSearchResult> listener, String searchID,
                int page) {

                // check that the callback is valid..
                if (listener == null) {
                        throw new IllegalArgumentException(
                                "SearchListener<BusinessSearchResult> required.");
                } else {
                        mBusinessSearchListener = listener;
                }

                WPLog.d(TAG, "getMoreBusinessSearchResults()");

                HashMap<String, String> requestParams = new HashMap<String, String>(8);

                requestParams = addCommonParams(requestParams);

                // Nothing here is required: an empty search id or a page of 0 or less is simply
                // omitted, leaving the server to decide.
                if (!TextUtils.isEmpty(searchID)) {
                        requestParams.put(KEY_SEARCH_ID, searchID);
                }

                if (page > 0) {
                        requestParams.put(KEY_PAGE, Integer.toString(page));
                }

                // The page size is fixed to 20 and does not follow any pageSize used in the
                // original businessSearch call.
                requestParams.put(KEY_PAGE_SIZE, Integer.toString(BusinessSearchParams.DEFAULT_BUSINESS_SEARCH_PAGE_SIZE));

                String apiQueryURL = createUrl(API_BUSINESS_LISTINGS, requestParams);
                WPLog.d(TAG, "businessSearch(" + apiQueryURL + ")");

                makeRequest(apiQueryURL, TYPE_BUSINESS_LISTINGS);
        }

        /**
         * Parses a response, dispatches it by type, and returns true only when the envelope says
         * success and the type's parser finishes without an exception. inCache is not consulted,
         * so cached replies are delivered and reported the same way as fresh ones.
         */
        @Override
        public boolean processResults(String results, int type, boolean inCache) {
                WPLog.d(TAG, "processResults(" + type + ")");

                JSONObject json;
                boolean success = false;
                try {
                        // The cast assumes the top-level value is an object; a JSON array or bare
                        // value throws ClassCastException, which the catch below turns into
                        // ERROR_INVALID_DATA_RECEIVED.
                        json = (JSONObject) new JSONTokener(results).nextValue();

                        JSONObject result = json.getJSONObject("result");

                        // The envelope must contain result.type; "success" is compared exactly and
                        // case-sensitively, and anything else is treated as an error carrying
                        // result.code.
                        if (result.getString("type").equals("success")) {
                                // success is set before parsing, but a parser exception reaches
                                // the catch, which resets it to false.
                                success = true;
                                switch (type) {
                                        case TYPE_BUSINESS_LISTINGS:
                                                processBusinessListings(json);
                                                break;
                                        case TYPE_BUSINESS_LISTING_DETAILS:
                                                processBusinessListingDetails(json);
                                                break;
                                        case TYPE_BUSINESS_LISTING_DETAILS_BY_PROVIDER:
                                                processBusinessListingDetailsByProvider(json);
                                                break;
                                        case TYPE_STORE_LOCATOR_CHAINS:
                                                processStoreLocatorChains(json);
                                                break;
                                        case TYPE_NEIGHBORHOODS:
                                                processNeighborhoods(json);
                                                break;
                                        case TYPE_NEAREST_NEIGHBORHOOD:
                                                processNearestNeighborhood(json);
                                                break;
                                        case TYPE_CATEGORIES:
                                                processCategories(json);
                                                break;
                                        case TYPE_BUSINESS_CHAINS:
                                                processBusinessChains(json);
                                                break;
                                        case TYPE_TRENDING_DATA:
                                                processTrendingData(json);
                                                break;
                                        case TYPE_CHECKIN:
                                                processCheckin(json);
                                                break;
                                        // An unknown tag is only logged; no listener is called,
                                        // yet the method still returns true.
                                        default:
                                                WPLog.d(TAG, "unknown request type passed: " + type);
                                                break;
                                }
                        } else {
                                // map the server's error code to a failure code

                                String code = result.getString("code");

                                // Check-in errors are handled apart from the others because the
                                // location codes do not apply to them; only the unauthorized
                                // prefix gets its own failure code.
                                if (type == TYPE_CHECKIN) {
                                        if (code.startsWith(ERROR_UNAUTHORIZED_ACCESS_RETURN_CODE)) {
                                                notifyFailure(type, SearchListener.ERROR_UNAUTHORIZED_ACCESS,
                                                              new Exception(code));
                                        } else {
                                                notifyFailure(type, SearchListener.ERROR_CHECKIN,
                                                              new Exception(code));
                                        }

                                } else {
                                        // An ambiguous location is not reported as a failure; the
                                        // server's suggestions are passed to
                                        // processAmbiguousLocations for a refinement callback, and
                                        // the method still returns false.
                                        if (code.startsWith(ERROR_AMBIGUOUS_LOCATION)) {
                                                processAmbiguousLocations(json, type);
                                        } else if (code.startsWith(ERROR_UNKNOWN_LOCATION)) {
                                                notifyFailure(type,
                                                              SearchListener.ERROR_UNKNOWN_LOCATION,
                                                              new Exception(code));
                                        } else if (code.startsWith(ERROR_INSUFFICIENT_PARAMETERS)) {
                                                notifyFailure(type,
                                                              SearchListener.ERROR_INSUFFICIENT_PARAMETERS,
                                                              new Exception(code));

                                        } else {
                                                // Any unrecognized code is wrapped with a "Server
                                                // result: " prefix so the listener still sees the
                                                // raw code.
                                                notifyFailure(type, SearchListener.ERROR_UNKNOWN_SERVER_ERROR, new Exception(
                                                                              "Server result: " + code));
                                        }
                                }
                        }
                } catch (Exception ex) {
                        WPLog.d(TAG, "Processing results failed: " + ex.toString());
                        ex.printStackTrace();
                        // Missing keys, type mismatches and parser exceptions all reach the
                        // listener as ERROR_INVALID_DATA_RECEIVED with the original exception.
                        notifyFailure(type, SearchListener.ERROR_INVALID_DATA_RECEIVED, ex);
                        success = false;
                }
                return success;
        }

        /**
         * Turns location_suggestions into Location objects and asks the listener to refine. Only
         * listings, text neighborhood lookups and chains are routed; for any other type the list
         * is built but no listener is called.
         */
        private void processAmbiguousLocations(JSONObject json, int type)
        throws JSONException {
                // getJSONArray throws when the key is absent, which processResults reports as
                // invalid data instead of a refinement.
                JSONArray locationsArray = json.getJSONArray("location_suggestions");
                WPLog.d(TAG, "processing " + locationsArray.length() + " location suggestions");
                ArrayList<Result> results = new ArrayList<Result>();
                for (int i = 0; i < locationsArray.length(); i++) {
                        JSONObject location = locationsArray.getJSONObject(i);
                        Location loc = new Location();
                        loc.fromJSON(location);
                        results.add(loc);
                }

                if (type == TYPE_BUSINESS_LISTINGS) {
                        mBusinessSearchListener.searchRequiresRefinement(results, SearchListener.REFINEMENT_AMBIGUOUS_LOCATION);
                } else if (type == TYPE_NEIGHBORHOODS) {
                        mNeighborhoodListener.searchRequiresRefinement(results, SearchListener.REFINEMENT_AMBIGUOUS_LOCATION);
                } else if (type == TYPE_BUSINESS_CHAINS) {
                        mBusinessChainsListener.searchRequiresRefinement(results, SearchListener.REFINEMENT_AMBIGUOUS_LOCATION);
                }
        }

        /**
         * Reads the locations array into Location objects in server order. An empty array still
         * calls searchSucceeded, with an empty list.
         */
        private void processNeighborhoods(JSONObject json) throws JSONException {
                JSONArray locationsArray = json.getJSONArray("locations");

                WPLog.d(TAG, "processing " + locationsArray.length() + " neighborhoods");

                ArrayList<Location> locations = new ArrayList<Location>();
                for (int i = 0; i < locationsArray.length(); i++) {
                        JSONObject location = locationsArray.getJSONObject(i);
                        Location loc = new Location();
                        loc.fromJSON(location);
                        locations.add(loc);
                }

                mNeighborhoodListener.searchSucceeded(locations);
        }


        /**
         * Same parsing as processNeighborhoods, kept under its own tag so
         * TYPE_NEAREST_NEIGHBORHOOD can be dispatched separately; both deliver to
         * mNeighborhoodListener.
         */
        private void processNearestNeighborhood(JSONObject json) throws JSONException {
                JSONArray locationsArray = json.getJSONArray("locations");

                WPLog.d(TAG, "processing " + locationsArray.length() + " NearestNeighborhood");

                ArrayList<Location> locations = new ArrayList<Location>();
                for (int i = 0; i < locationsArray.length(); i++) {
                        JSONObject location = locationsArray.getJSONObject(i);
                        Location loc = new Location();
                        loc.fromJSON(location);
                        locations.add(loc);
                }

                mNeighborhoodListener.searchSucceeded(locations);
        }

        /**
         * Builds BusinessCategory objects from the categories array in server order; a missing
         * array throws and becomes ERROR_INVALID_DATA_RECEIVED.
         */
        private void processCategories(JSONObject json) throws JSONException {
                JSONArray categoriesArray = json.getJSONArray("categories");

                WPLog.d(TAG, "processing " + categoriesArray.length() + " categories");

                ArrayList<BusinessCategory> categories = new ArrayList<BusinessCategory>();
                for (int i = 0; i < categoriesArray.length(); i++) {
                        JSONObject category = categoriesArray.getJSONObject(i);
                        BusinessCategory cat = new BusinessCategory();
                        cat.fromJSON(category);
                        categories.add(cat);
                }

                mBusinessCategoryListener.searchSucceeded(categories);
        }

        /**
         * Builds BusinessChain objects from the chains array in server order for
         * mBusinessChainsListener.
         */
        private void processBusinessChains(JSONObject json) throws JSONException {
                JSONArray chainsArray = json.getJSONArray("chains");

                WPLog.d(TAG, "processing " + chainsArray.length() + " business chains");

                ArrayList<BusinessChain> chains = new ArrayList<BusinessChain>();
                for (int i = 0; i < chainsArray.length(); i++) {
                        JSONObject chainObject = chainsArray.getJSONObject(i);
                        BusinessChain chain = new BusinessChain();
                        chain.fromJSON(chainObject);
                        chains.add(chain);
                }

                mBusinessChainsListener.searchSucceeded(chains);
        }

        /**
         * Merges response.locations and response.comments into one list of BusinessListing
         * objects; each comment entry becomes a listing carrying that single comment. Both arrays
         * must be present, even if empty.
         */
        private void processTrendingData(JSONObject json) throws JSONException {

                JSONObject response = json.getJSONObject("response");
                JSONArray locationsArray = response.getJSONArray("locations");
                JSONArray commentsArray = response.getJSONArray("comments");

                WPLog.d(TAG, "processing " + locationsArray.length() + " locations and " + commentsArray.length() + " comments");

                ArrayList<BusinessListing> listings = new ArrayList<BusinessListing>();
                // add them one at a time up to the length of whichever is longer

                int locationsIndex = 0;
                int commentsIndex = 0;

                // Items are interleaved one location then one comment per pass until both arrays
                // are used up. Example: 3 locations and 1 comment give location 0, comment 0,
                // location 1, location 2.
                while (commentsIndex < commentsArray.length() || locationsIndex < locationsArray.length()) {

                        if (locationsIndex < locationsArray.length()) {
                                JSONObject location = locationsArray.getJSONObject(locationsIndex++);
                                BusinessListing listing = new BusinessListing();
                                listing.fromJSON(location);
                                listings.add(listing);
                        }


                        if (commentsIndex < commentsArray.length()) {
                                JSONObject comment_location = commentsArray.getJSONObject(commentsIndex++);
                                // optJSONObject returns null when the key is missing, and that
                                // null is passed on to fromJSON.
                                JSONObject location = comment_location.optJSONObject("location");

                                BusinessListing listing = new BusinessListing();
                                listing.fromJSON(location);

                                JSONObject comment = comment_location.optJSONObject("comment");
                                Comment cmnt = new Comment();
                                cmnt.fromJSON(comment);
                                // Each comment-derived listing gets a fresh one-element comments
                                // array holding only its own comment.
                                listing.comments = new Comment[1];
                                listing.comments[0] = cmnt;

                                listings.add(listing);
                        }
                }

                mTrendingDataListener.searchSucceeded(listings);
        }


        /**
         * The whole response object, envelope included, is parsed into one Checkin, which is
         * delivered as a single-element list.
         */
        private void processCheckin(JSONObject json) throws JSONException {
                ArrayList<Checkin> checkins = new ArrayList<Checkin>();

                Checkin checkin = new Checkin();
                checkin.fromJSON(json);
                checkins.add(checkin);

                mCheckinListener.searchSucceeded(checkins);
        }


        /**
         * The whole response is parsed into one BusinessSearchResult, delivered as a
         * single-element list. Impressions are reported before the listener runs, so an exception
         * in reporting prevents the success callback.
         */
        private void processBusinessListings(JSONObject json) throws JSONException {
                WPLog.d(TAG, "processing business listings");

                ArrayList<BusinessSearchResult> finalResults = new ArrayList<BusinessSearchResult>();
                BusinessSearchResult sr = new BusinessSearchResult();
                sr.fromJSON(json);
                finalResults.add(sr);

                sendImpressionReports(sr);

                mBusinessSearchListener.searchSucceeded(finalResults);
        }

        /**
         * Detail replies share the search-result format; the listing is taken only when the
         * listings array has exactly one entry, otherwise the listener receives an empty list.
         */
        private void processBusinessListingDetails(JSONObject json) throws JSONException {
                WPLog.d(TAG, "processing business listing details");

                ArrayList<BusinessListing> finalResults = new ArrayList<BusinessListing>();
                BusinessSearchResult sr = new BusinessSearchResult();
                sr.fromJSON(json);
                //stick the listing data into the listings structure..

                if (sr.listings != null && sr.listings.length == 1) {
                        finalResults.add(sr.listings[0]);
                }
                mBusinessDetailsListener.searchSucceeded(finalResults);

        }

        /**
         * Provider replies are parsed directly as one BusinessListing from the whole response,
         * with no listings wrapper.
         */
        private void processBusinessListingDetailsByProvider(JSONObject json) throws JSONException {
                WPLog.d(TAG, "processBusinessListingDetailsByProvider()");

                ArrayList<BusinessListing> finalResults = new ArrayList<BusinessListing>();
                BusinessListing bl = new BusinessListing();
                bl.fromJSON(json);
                finalResults.add(bl);

                mBusinessDetailsListener.searchSucceeded(finalResults);

        }

        /**
         * The whole response becomes one StoreLocator, delivered as a single-element list.
         */
        private void processStoreLocatorChains(JSONObject json) throws JSONException {

                WPLog.d(TAG, "processing store locator chains");

                ArrayList<StoreLocator> finalResults = new ArrayList<StoreLocator>();
                StoreLocator sl = new StoreLocator();
                sl.fromJSON(json);
                finalResults.add(sl);

                mStoreLocatorChainsListener.searchSucceeded(finalResults);
        }

        // sends a single impression event covering every listing of an initial
        // business search that supports impressions.
        private void sendImpressionReports(BusinessSearchResult sr) {
                // Nothing is reported when listings is null, even if premium listings exist.
                if (sr.listings != null) {
                        // Builds a comma-separated list of eventPackage values. Example: premium
                        // P1 supported, regular A unsupported, regular B supported gives "P1,B".
                        StringBuffer impressionEvent = new StringBuffer();

                        // premium listings come first, then the regular listings
                        if (sr.premiumListings != null) {
                                for (BusinessListing bl : sr.premiumListings) {
                                        if (bl.eventSupported(EventReporter.EVENT_TYPE_IMPRESSION)) {
                                                // A comma is added only when something is already
                                                // present, so there is no leading or doubled
                                                // separator.
                                                if (impressionEvent.length() > 0) {
                                                        impressionEvent.append(",");
                                                }
                                                impressionEvent.append(bl.eventPackage);
                                        }
                                }
                        }

                        for (BusinessListing bl : sr.listings) {
                                if (bl.eventSupported(EventReporter.EVENT_TYPE_IMPRESSION)) {
                                        if (impressionEvent.length() > 0) {
                                                impressionEvent.append(",");
                                        }
                                        impressionEvent.append(bl.eventPackage);
                                }
                        }

                        // reportEvent is called at most once per response, and not at all when no
                        // listing supports impressions.
                        if (impressionEvent.length() > 0) {
                                EventReporter.getInstance(getSearchConfig()).reportEvent(EventReporter.EVENT_TYPE_IMPRESSION, impressionEvent.toString());
                        }
                }
        }


        /**
         * Routes a failure to the listener of the request family for type. Both neighborhood tags
         * share one listener and both detail tags share another; a type with no case, such as an
         * unknown tag, is ignored.
         */
        @Override
        public void notifyFailure(int type, int failureCode, Exception exception) {
                switch (type) {
                        case TYPE_NEIGHBORHOODS:
                        case TYPE_NEAREST_NEIGHBORHOOD:
                                mNeighborhoodListener.searchFailed(failureCode, exception);
                                break;
                        case TYPE_CATEGORIES:
                                mBusinessCategoryListener.searchFailed(failureCode, exception);
                                break;
                        case TYPE_BUSINESS_CHAINS:
                                mBusinessChainsListener.searchFailed(failureCode, exception);
                                break;
                        case TYPE_BUSINESS_LISTINGS:
                                mBusinessSearchListener.searchFailed(failureCode, exception);
                                break;
                        case TYPE_BUSINESS_LISTING_DETAILS:
                        case TYPE_BUSINESS_LISTING_DETAILS_BY_PROVIDER:
                                mBusinessDetailsListener.searchFailed(failureCode, exception);
                                break;
                        case TYPE_STORE_LOCATOR_CHAINS:
                                mStoreLocatorChainsListener.searchFailed(failureCode, exception);
                                break;
                        case TYPE_TRENDING_DATA:
                                mTrendingDataListener.searchFailed(failureCode, exception);
                                break;
                        case TYPE_CHECKIN:
                                mCheckinListener.searchFailed(failureCode, exception);
                                break;
                }
        }

}
