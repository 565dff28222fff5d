package com.galvanor.service.v2;

import android.text.TextUtils;

import com.galvanor.util.WPLog;

import java.util.HashMap;

/** An encapsulation of creating the URLs necessary to use v2 of the data retriever */
public class BusinessSearchAPI {
    
    /** TAG for logging */
    private static final String TAG = "BusinessSearchAPI";
    
    // API URL path components
    private static final String API_LOCATION_BY_PROVIDER = "location_services/location_by_provider/";
    private static final String API_BUSINESS_LISTINGS = "business/listings/";
    private static final String API_BUSINESS_CHAINS = "business/chains/";    
    private static final String API_STORE_LOCATOR_CATEGORIES = "business/categories/store_locator/";
    private static final String API_STORE_LOCATOR_CHAINS = "business/chains/store_locator/";
    private static final String API_NEIGHBORHOODS = "neighborhoods/";
    private static final String API_REPORT_EVENT = "events/new/";
    private static final String API_TRENDING_DATA = "location_services/all/trending/";
    private static final String API_LOCATION_CHECKIN = "location_services/checkin/";
    /**
     * %1$s is replaced with the client id, e.g. client id "abc" gives "clients/abc/config/".
     */
    private static final String API_APP_CONFIG = "clients/%1$s/config/";

    /**
     * Single-letter values sent as the "sort" parameter, one for each SORT_BY_* constant.
     */
    private static final String SORT_BY_DISTANCE_STRING = "d";
    private static final String SORT_BY_NAME_STRING = "n";
    private static final String SORT_BY_RELEVANCE_STRING = "r";

    /** The default distance from the lat/long coordinates used for business searches */
    public static final String DEFAULT_DISTANCE = "25.0";
    
    /** Leave results in the server's default order. */
    public static final int SORT_NONE = 0;
    
    /** Sort results to be in order of distance from the query location. */
    public static final int SORT_BY_DISTANCE = 1;
    
    /** Sort results to be in order of name. */
    public static final int SORT_BY_NAME = 2;
    
    /** Sort results to be in order of relevance to the query. */
    public static final int SORT_BY_RELEVANCE = 3;
    

    /**
     * Creates the URL for getting the business listings for a specified subset.
     *
     * @param searchID  Fetch listings associated with a given saved search.
     * @param searchKey  A search term string, e.g. "Sports Bars" or "Wells Fargo".
     * @param where  A location term string, e.g. "San Francisco, CA".
     * @param latitude  The latitude defining the location to alternatively gather results around.
     * @param longitude The longitude defining the location to alternatively gather results around.
     * @param distance  The distance search parameter in miles for queries involving latitude and
     *            longitude
     *            e.g. searchKey = "sushi"
     *                 lat        = 37.748591
     *                 lon        = -122.388
     *                 dist       = 2
     *            would query for "sushi" which is within 2 miles from +/- the specified latitude and
     *            longitude coordinates.
     * @param sortType  The sort order for the results
     * @param pageNum  The page number for paging operations.
     * @param chainId  the chain id to filter by
     * @param categoryID  the category id to filter by
     * @param locationID The ID for the where location
     * @param neighborhoodID  A Neighborhood ID.
     * @param pageSize  The maximum number of listings to return with a single API request.
     * @return A String URL to be used for retrieving business listings.
     * @throws IllegalArgumentException
     */
    public static String createBusinessListingsURL(String searchID, String searchKey,
            String where, Double latitude, Double longitude, String distance, int sortType,
            int pageNum, String chainId, String categoryID, String locationID, String neighborhoodID, int pageSize )
            throws IllegalArgumentException {

        // Validation rule: a search_id alone is enough. Without one, the query needs a content
        // parameter (key, chain_id or category_id) and a location (neighborhood, location id,
        // where, or lat/lon).
        boolean latLongAllowed = false, searchIDPresent = false, contentParamPresent = false, locationPresent = false;

        WPLog.d(TAG, "createBusinessListingsURL()");
        HashMap<String, String> params = new HashMap<String, String>(8);
        // Throws before any other parameter is checked if the client or device id is unset. It
        // also adds five entries, so the initial capacity is only a hint.
        params = addCommonParams(params);

        // check for a search ID
        if (!TextUtils.isEmpty(searchID)) {
            params.put(WPAPIVersion2.KEY_SEARCH_ID, searchID);
            searchIDPresent = true;
        }

        // check for a search key
        if (!TextUtils.isEmpty(searchKey)) {
            params.put(WPAPIVersion2.KEY_SEARCH_KEY, searchKey);
            contentParamPresent = true;
        }
        
        // check for neighborhood ID + where params
        if (!TextUtils.isEmpty(neighborhoodID)) {
            params.put(WPAPIVersion2.KEY_NEIGHBORHOOD_ID, neighborhoodID);
            locationPresent = true;
            latLongAllowed = true;
        } else if (!TextUtils.isEmpty(locationID)) {
            params.put(WPAPIVersion2.KEY_LOCATION_ID, locationID);
            locationPresent = true;
            latLongAllowed = true;
        } else if (!TextUtils.isEmpty(where)) {
            params.put(WPAPIVersion2.KEY_WHERE, where);
            locationPresent = true;
        } else {
            latLongAllowed = true;
        }
        
        // check for location params
        if ((latitude != null) && (longitude != null) && latLongAllowed) {
            params.put(WPAPIVersion2.KEY_LATITUDE, String.valueOf(latitude));
            params.put(WPAPIVersion2.KEY_LONGITUDE, String.valueOf(longitude));
            
            // set distance if null or blank
            if (!TextUtils.isEmpty(distance)) {
                params.put(WPAPIVersion2.KEY_DISTANCE, distance);
            } else {
                params.put(WPAPIVersion2.KEY_DISTANCE, DEFAULT_DISTANCE);
            }
            locationPresent = true;
        }
                
        // sort type
        if (sortType != SORT_NONE) {
            if(sortType == SORT_BY_DISTANCE) {
                params.put(WPAPIVersion2.KEY_SORT, SORT_BY_DISTANCE_STRING);
            } else if(sortType == SORT_BY_NAME) {
                params.put(WPAPIVersion2.KEY_SORT, SORT_BY_NAME_STRING);
            } else if(sortType == SORT_BY_RELEVANCE) {
                params.put(WPAPIVersion2.KEY_SORT, SORT_BY_RELEVANCE_STRING);
            }
        }
        
        // page number
        if (pageNum > 0) {
            params.put(WPAPIVersion2.KEY_PAGE, Integer.toString(pageNum));
        }

        if (!TextUtils.isEmpty(chainId)) {
            params.put(WPAPIVersion2.KEY_CHAIN_ID, chainId);
            contentParamPresent = true;
        }

        if (!TextUtils.isEmpty(categoryID)) {
            params.put(WPAPIVersion2.KEY_CATEGORY_ID, categoryID);
            contentParamPresent = true;
        }

        // set page size if present.
        if (pageSize > 0) {
            params.put(WPAPIVersion2.KEY_PAGE_SIZE, Integer.toString(pageSize));
        }

        // error check
        if (!searchIDPresent) {
            if (!contentParamPresent) {
                throw new IllegalArgumentException("No content parameters specified. Must include a "
                + "search term, chain id or category id.");
            }
            if (!locationPresent) {
                throw new IllegalArgumentException("No location parameters specified. Must include a "
                + "where, lat/long or neighborhood id.");
            }
        }
        return WPAPIVersion2.getInstance().createUrl(API_BUSINESS_LISTINGS, params);
    }


    /**
     * Creates the URL for getting the business listings for a specified subset.
     *
     * @param businessListingParams  The search parameters for the business listings.
     * @return A String URL to be used for retrieving business listings.
     * @throws IllegalArgumentException
     */
    public static String createBusinessListingsURL(WPDataRetriever.BusinessListingParams businessListingParams) {
        // A null businessListingParams throws NullPointerException, not IllegalArgumentException.
        return createBusinessListingsURL(businessListingParams.searchID, businessListingParams.searchKey,
                businessListingParams.where, businessListingParams.latitude, businessListingParams.longitude,
                businessListingParams.distance, businessListingParams.sortType, businessListingParams.pageNum,
                businessListingParams.chainID, businessListingParams.categoryID, businessListingParams.locationID,
                businessListingParams.neighborhoodID, businessListingParams.pageSize);
    }

    /**
     * Creates the URL for getting the business details for a listing item.
     *
     * @param listingID  the listing ID of the listing item.
     * @param authToken  the authentication token
     * @return A String URL to be used for retrieving business listings.
     * @throws IllegalArgumentException
     */
    public static String createBusinessListingDetailsURL(String listingID, String authToken)
                throws IllegalArgumentException {
        WPLog.d(TAG, "createBusinessListingDetailsURL()");
        if (TextUtils.isEmpty(listingID)) {
            throw new IllegalArgumentException("Listing id required.");
        }
        HashMap<String, String> params = new HashMap<String, String>(8);
        params = addCommonParams(params);
        if (!TextUtils.isEmpty(authToken)) params.put(WPAPIVersion2.KEY_AUTH_TOKEN, authToken);
        // The listing id becomes a path segment with a trailing slash, e.g. id 123 gives
        // "business/listings/123/".
        return WPAPIVersion2.getInstance().createUrl(BusinessSearchAPI.API_BUSINESS_LISTINGS + listingID + "/", params);
    }


    /**
     * Creates the URL for getting the business details for a listing item.
     *
     * @param listingID  the listing ID
     * @param provider  the location provider string
     * @return A String URL to be used for retrieving business listings.
     * @throws IllegalArgumentException
     */
    public static String createLocationByProviderDetailsURL(String listingID, String provider)
                throws IllegalArgumentException {
        WPLog.d(TAG, "createLocationByProviderDetailsURL()");
        if (TextUtils.isEmpty(listingID)) {
            throw new IllegalArgumentException("Listing id required.");
        }
        if (TextUtils.isEmpty(provider)) {
            throw new IllegalArgumentException("Provider required.");
        }
        HashMap<String, String> params = new HashMap<String, String>(8);
        params = addCommonParams(params);
        // The path is provider then listing id, each followed by a slash.
        return WPAPIVersion2.getInstance().createUrl(BusinessSearchAPI.API_LOCATION_BY_PROVIDER +
                provider + "/" + listingID + "/", params);
    }

    /**
     *
     * @param where
     * Search term string with location information, e.g. "San Francisco".
     * Used only when no neighborhood ID or location ID is given.
     * @param neighborhoodID
     * Neighborhood ID to use as the search region.
     * @param locationID
     * Location ID to use as the search center.
     * @param chainId
     * The chain id to filter by.
     * @param categoryID    An additional category ID.
     * @param radius
     * Search radius in miles.
     * @param latitude
     * WGS84 Latitude. Omitted if latitude and/or longitude are null.
     * @param longitude
     * WGS84 Longitude. Omitted if latitude and/or longitude are null. Ignored
     * when a where string is used instead of a neighborhood or location ID.
     *
     * @return a url
     */
    public static String createBusinessChainsURL(Double latitude, Double longitude, String radius,
            String where, String neighborhoodID, String locationID, String chainId, String categoryID)
                    throws IllegalArgumentException {

        WPLog.d(TAG, "createBusinessChainsURL()");


        // Here content means a chain id or a category id; no search key parameter is accepted.
        boolean latLongAllowed = false, chainIDPresent = false,
                    categoryIDPresent = false, locationPresent = false;

        HashMap<String, String> params = new HashMap<String, String>(8);
        params = addCommonParams(params);

        // need to specify the location params if the search is to be valid
        if (!TextUtils.isEmpty(neighborhoodID)) {
            params.put(WPAPIVersion2.KEY_NEIGHBORHOOD_ID, neighborhoodID);
            locationPresent = true;
            latLongAllowed = true;
        } else if (!TextUtils.isEmpty(locationID)) {
            params.put(WPAPIVersion2.KEY_LOCATION_ID, locationID);
            locationPresent = true;
            latLongAllowed = true;
        } else if (!TextUtils.isEmpty(where)) {
            params.put(WPAPIVersion2.KEY_WHERE, where);
            locationPresent = true;
        } else {
            latLongAllowed = true;
        }

        // check for location params
        if ((latitude != null) && (longitude != null) && latLongAllowed) {
            params.put(WPAPIVersion2.KEY_LATITUDE, String.valueOf(latitude));
            params.put(WPAPIVersion2.KEY_LONGITUDE, String.valueOf(longitude));
            // set distance
            if (!TextUtils.isEmpty(radius)) {
                params.put(WPAPIVersion2.KEY_DISTANCE, radius);
            } else {
                params.put(WPAPIVersion2.KEY_DISTANCE, DEFAULT_DISTANCE);
            }

            locationPresent = true;
        }

        if (!TextUtils.isEmpty(chainId)) {
            params.put(WPAPIVersion2.KEY_CHAIN_ID, chainId);
            chainIDPresent = true;
        }
        if (!TextUtils.isEmpty(categoryID)) {
            params.put(WPAPIVersion2.KEY_CATEGORY_ID, categoryID);
            categoryIDPresent = true;
        }

        // Location is checked before content, so a call missing both gets the location message.
        if (!locationPresent) {
            throw new IllegalArgumentException("No location parameters specified. Must include a "
                    + "where, neighborhood id, location id or lat/long combination.");
        }
        if (!chainIDPresent && !categoryIDPresent) {
            throw new IllegalArgumentException("No content parameters specified. "
                    + "Must include a "
                    + "search term, chain id or category id.");
        }

        return WPAPIVersion2.getInstance().createUrl(API_BUSINESS_CHAINS, params);
    }


    /**
     * Get a list of store locator categories.
     *
     * @return a url
     */
    public static String createStoreLocatorCategoriesURL()
                throws IllegalArgumentException {
        WPLog.d(TAG, "createBusinessListingDetailsURL()");
        HashMap<String, String> params = new HashMap<String, String>(8);
        params = addCommonParams(params);
        return WPAPIVersion2.getInstance().createUrl(BusinessSearchAPI.API_STORE_LOCATOR_CATEGORIES, params);
    }


    /**
     * Get a list of chains for the store locator ui.
     *
     * @param latitude    latitude
     * @param longitude   longitude
     * @param radius      the radius distance to filter by
     * @return a url
     */
    public static String createStoreLocatorChainsURL(Double latitude, Double longitude, String radius)
                throws IllegalArgumentException {

        WPLog.d(TAG, "createStoreLocatorChainsURL()");
        HashMap<String, String> params = new HashMap<String, String>(8);
        params = addCommonParams(params);
        boolean locationPresent = false;
        // check for location params
        if ((latitude != null) && (longitude != null)) {
            params.put(WPAPIVersion2.KEY_LATITUDE, String.valueOf(latitude));
            params.put(WPAPIVersion2.KEY_LONGITUDE, String.valueOf(longitude));
            locationPresent = true;
        }
        // set distance
        if (!TextUtils.isEmpty(radius)) {
            params.put(WPAPIVersion2.KEY_DISTANCE, radius);
        }
        if (!locationPresent)  {
            throw new IllegalArgumentException("Latitude and longitude required for store locator chains.");
        }
        return WPAPIVersion2.getInstance().createUrl(BusinessSearchAPI.API_STORE_LOCATOR_CHAINS, params);
    }

    /**
     * Geo-information at the neighborhood level for a given search term.
     *
     * @param where     Location term string for neighborhood query
     * @return a url
     */
    public static String createNeighborhoodsURL(String where) throws IllegalArgumentException {
        WPLog.d(TAG, "createGetNeighborhoodsURL()");
        HashMap<String, String> params = new HashMap<String, String>(8);
        params = addCommonParams(params);
        // The client and device id checks run first, so they take precedence over a missing where.
        if (TextUtils.isEmpty(where)) {
            throw new IllegalArgumentException("No location (where) string provided.");
        }
        params.put(WPAPIVersion2.KEY_WHERE, where);
        return WPAPIVersion2.getInstance().createUrl(BusinessSearchAPI.API_NEIGHBORHOODS, params);
    }

    /**
     * Geo-information for the nearest named neighborhoods to a give latitude/longitude
     *
     * @param latitude    latitude for the nearby neighborhoods
     * @param longitude   longitude for the nearby neighborhoods
     * @return a url
     */
    public static String createNearestNeighborhoodsURL(Double latitude, Double longitude) throws IllegalArgumentException {
        WPLog.d(TAG, "createNearestNeighborhoodsURL()");
        HashMap<String, String> params = new HashMap<String, String>(8);
        params = addCommonParams(params);

        if ((latitude == null) || (longitude == null)) {
            throw new IllegalArgumentException("Latitude and longitude required for nearest neighborhood data.");
        }
        params.put(WPAPIVersion2.KEY_LATITUDE, String.valueOf(latitude));
        params.put(WPAPIVersion2.KEY_LONGITUDE, String.valueOf(longitude));

        // Shares its path with createNeighborhoodsURL; lat/lon instead of where selects the
        // nearest neighborhoods.
        return WPAPIVersion2.getInstance().createUrl(BusinessSearchAPI.API_NEIGHBORHOODS, params);
    }

    /**
     * Report an Event action
     *
     * @param eventType   required. The event type of the report.
     * @param eventData   optional. The event data to report.
     * @return a url
     */
    public static String createReportEventURL(String eventType, String eventData) throws IllegalArgumentException {
        WPLog.d(TAG, "createReportEventURL()");
        HashMap<String, String> params = new HashMap<String, String>(8);
        params = addCommonParams(params);
        if (TextUtils.isEmpty(eventType)) {
            throw new IllegalArgumentException("No event type string provided.");
        }
        params.put(WPAPIVersion2.KEY_EVENT_TYPE, eventType);
        // event_data is optional. EventReporter passes null and sends the data as a POST parameter
        // instead.
        if (!TextUtils.isEmpty(eventData)) params.put(WPAPIVersion2.KEY_EVENT_DATA, eventData);
        return WPAPIVersion2.getInstance().createUrl(BusinessSearchAPI.API_REPORT_EVENT, params);
    }

    /**
     * Get Trending Data
     * Returns trending data for a specified area.
     * @param lat   The latitude of the center of the trending radius.
     * @param lon   The longitude of the center of the trending radius.
     * @param rad   The radius in miles of the trending radius area.
     * @param authToken  optional. The authentication token.
     * @return A String URL to be used for retrieving trending data.
     * @throws IllegalArgumentException
     */
    public static String createTrendingDataURL(Double lat, Double lon, String rad, String authToken) throws IllegalArgumentException {
        WPLog.d(TAG, "createTrendingDataURL()");
        HashMap<String, String> params = new HashMap<String, String>(10);
        params = addCommonParams(params);
        // Radius is required here and is sent as "radius", not "dist"; there is no default
        // distance.
        if ((lat == null) || (lon == null) || TextUtils.isEmpty(rad)) {
            throw new IllegalArgumentException("Latitude, longitude and radius required for trending data.");
        }
        if (!TextUtils.isEmpty(authToken)) params.put(WPAPIVersion2.KEY_AUTH_TOKEN, authToken);
        params.put(WPAPIVersion2.KEY_LATITUDE, String.valueOf(lat));
        params.put(WPAPIVersion2.KEY_LONGITUDE, String.valueOf(lon));
        params.put(WPAPIVersion2.KEY_RADIUS, rad);
        return WPAPIVersion2.getInstance().createUrl(BusinessSearchAPI.API_TRENDING_DATA, params);
    }

    /**
     * Location CheckIn State
     * Check in at a location
     * @param listingID   The Id of the Listing item.
     * @param authToken  the authentication token
     * @param lat   The latitude of the center of the checkin area.
     * @param lon   The longitude of the center of the checkin area.
     * @return A String URL to be used for the checkin operation.
     * @throws IllegalArgumentException
     */
    public static String createLocationCheckinURL(String listingID, String authToken, Double lat, Double lon) throws IllegalArgumentException {
        WPLog.d(TAG, "createLocationCheckinURL()");
        HashMap<String, String> params = new HashMap<String, String>(9);
        params = addCommonParams(params);
        if ((lat == null) || (lon == null) || TextUtils.isEmpty(listingID) ||
         TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("Latitude, longitude listing id and authToken required for checkin.");
        }
        params.put(WPAPIVersion2.KEY_ID, listingID);
        params.put(WPAPIVersion2.KEY_AUTH_TOKEN, authToken);
        params.put(WPAPIVersion2.KEY_LATITUDE, String.valueOf(lat));
        params.put(WPAPIVersion2.KEY_LONGITUDE, String.valueOf(lon));

        return WPAPIVersion2.getInstance().createUrl(BusinessSearchAPI.API_LOCATION_CHECKIN, params);
    }

    /**
     * Creates the URL for getting the app's current configuration.
     *
     * @return A String URL to be used for retrieving the apps configuration.
     * @throws IllegalArgumentException
     */
    public static String createAppConfigURL()
                throws IllegalArgumentException {
        WPLog.d(TAG, "createLocationCheckinURL()");
        HashMap<String, String> params = new HashMap<String, String>(5);
        params = addCommonParams(params);
        // client_id is read back from the map, so it has already passed the non-empty check.
        return WPAPIVersion2.getInstance().createUrl(String.format(API_APP_CONFIG, params.get(WPAPIVersion2.KEY_CLIENT_ID)), params);
    }


    /**
     * Fills the caller's map and returns that same map. Throws if the client or device id is
     * empty, before anything is added.
     */
    private static HashMap<String, String> addCommonParams(HashMap<String, String> params)
    throws IllegalArgumentException{
        // add client id
        String clientID = WPAPIVersion2.getInstance().getClientID();
        if (TextUtils.isEmpty(clientID)) {
            throw new IllegalArgumentException("Client ID not set.");
        }

        // add deviceID
        String deviceID = WPAPIVersion2.getInstance().getDeviceID();
        if (TextUtils.isEmpty(deviceID)) {
            throw new IllegalArgumentException("Device ID not set.");
        }
        params.put(WPAPIVersion2.KEY_CLIENT_ID, clientID);
        params.put(WPAPIVersion2.KEY_API_VERSION, WPAPIVersion2.API_VERSION);
        params.put(WPAPIVersion2.KEY_DEVICE_ID, deviceID);
        // The nonce is the current time in milliseconds, so URLs built within the same millisecond
        // carry the same nonce.
        params.put(WPAPIVersion2.KEY_NONCE, Long.toString(System.currentTimeMillis()));
        params.put(WPAPIVersion2.KEY_FORMAT, WPAPIVersion2.RESULT_FORMAT);

        return params;
    }
}
