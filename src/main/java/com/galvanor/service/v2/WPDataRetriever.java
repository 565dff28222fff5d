/*
 * Runs one server request at a time and turns its JSON reply into WPDataObject arrays for a
 * listener. Each public get method logs and calls makeRequest with a type code; WPRequest later
 * calls requestDone or requestFailed. requestDone hands the reply to processResults, which checks
 * the "result" envelope and sends the whole object to a type-specific parser. Several parsers
 * queue provider deletes and inserts in the shared wpProviderOps batch through cacheResults before
 * reporting. notifySuccess and notifyFailure clear mRequest and then call the listener, so the
 * next request can be made only after that point.
 */
package com.galvanor.service.v2;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.galvanor.connection.WPRequest;
import com.galvanor.data.LocaliciousContentProvider;
import com.galvanor.data.WPCacheManager;
import com.galvanor.data.WPProviderOperationsBatch;
import com.galvanor.service.v2.data.WPBusinessCategory;
import com.galvanor.service.v2.data.WPBusinessChain;
import com.galvanor.service.v2.data.WPBusinessListing;
import com.galvanor.service.v2.data.WPBusinessSearchResult;
import com.galvanor.service.v2.data.WPCheckin;
import com.galvanor.service.v2.data.WPComment;
import com.galvanor.service.v2.data.WPConfiguration;
import com.galvanor.service.v2.data.WPDataObject;
import com.galvanor.service.v2.data.WPLocation;
import com.galvanor.service.v2.data.WPSplashScreenLocation;
import com.galvanor.service.v2.data.WPStoreLocator;
import com.galvanor.util.WPLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * <p>
 * WPDataRetriever is a class designed for retrieving the data needed by the
 * business directory application.<br>
 * <br>
 * To use it, you must:
 * <ul>
 * <li>Create a WPDataRetrieverListener. This will be called when your request
 * has completed, providing the results returned by the server</li>
 * <li>Construct a WPDataRetriever with the listener</li>
 * <li>Create a URL for the data you wish to request which provides the
 * parameters desired</li>
 * <li>Make a call through the WPDataRetriever to the service required, passing
 * in the URL you created</li>
 * <li>Retrieve your data in your WPDataRetrieverListener
 * retrieveDone method</li>
 * </ul>
 *
 */
public class WPDataRetriever implements WPRequest.WPRequestListener {
    private static final String TAG = "WPDataRetriever";

    /**
     * Prefixes matched with startsWith against the server's "code" field, so any extra text after
     * them still selects the suggestions or unknown-location path.
     */
    private static final String   AMBIGUOUS_LOCATION     = "ambiguous location";
    private static final String   UNKNOWN_LOCATION       = "unknown location";

    /**
     * Compared for an exact match, and only for checkin replies, to decide whether the
     * authentication listener is called instead of retrieveFailed.
     */
    private static final String UNAUTHORIZED_ACCESS_RETURN_CODE     = "Unauthorized Access";

    // error types returned to WPDataRetrieverListener
    public static final int ERROR_NETWORK_UNAVAIALABLE = 0;
    /**
     * Origins of the codes: 0 and 1 come from requestFailed depending on isOnline; 2 from a
     * non-success reply whose code matches no prefix; 3 from any exception while processing; 4 and
     * 5 from the location prefixes; 6 from a failed checkin.
     */
    public static final int ERROR_SERVICE_UNAVAILABLE = 1;
    public static final int ERROR_UNKNOWN_SERVER_ERROR = 2;
    public static final int ERROR_INVALID_DATA_RECEIVED = 3;
    public static final int ERROR_AMBIGUOUS_LOCATION    = 4;
    public static final int ERROR_UNKNOWN_LOCATION      = 5;
    public static final int ERROR_CHECKIN               = 6;


    /**
     * Stored on the WPRequest and read back in requestDone to pick the parser.
     * TYPE_AMBIGUOUS_LOCATIONS is never passed to makeRequest here; it only selects the cache
     * cleanup for location suggestions.
     */
    private static final int TYPE_NEIGHBORHOODS = 1;
    private static final int TYPE_CATEGORIES = 2;
    private static final int TYPE_BUSINESS_CHAINS = 3;
    private static final int TYPE_BUSINESS_LISTINGS = 4;
    private static final int TYPE_BUSINESS_LISTING_DETAILS = 5;
    private static final int TYPE_STORE_LOCATOR_CHAINS = 6;
    private static final int TYPE_TRENDING_DATA = 7;
    private static final int TYPE_CHECKIN = 8;
    private static final int TYPE_AMBIGUOUS_LOCATIONS = 9;
    private static final int TYPE_CONFIG = 10;
    private static final int TYPE_NEAREST_NEIGHBORHOOD = 11;
    private static final int TYPE_LOCATION_BY_PROVIDER = 12;

    /**
     * Needed to run the provider batch, to let listing details update existing rows, for cache
     * cleanup and for the online check in requestFailed.
     */
    private Context mContext;

    // listener for receiving results of request
    private WPDataRetrieverListener mListener = null;

    /**
     * The in-flight request. While it is non-null, makeRequest refuses new work;
     * cancelCurrentRequest, the notify methods and the checkin authentication path reset it.
     */
    private WPRequest mRequest;
    /**
     * Handed back unchanged in every listener callback. This is separate from the WPRequest's own
     * user data, which only the checkin path uses.
     */
    private Object mUserData;

    /**
     * One batch for the life of this retriever. doPreCacheOperation queues deletes into it, data
     * objects queue their inserts or updates, and cacheResults applies it.
     */
    final WPProviderOperationsBatch wpProviderOps;

    /**
     * retrieveDone gets the parsed array; retrieveFailed gets one of the ERROR_ codes. In both,
     * userData is whatever setUserData stored, not the request's user data.
     */
    public interface WPDataRetrieverListener {
        public void retrieveDone(WPDataObject[] results, Object userData);
        public void retrieveFailed(int errorType, Exception e, Object userData);
    }

    /**
     * Used only by checkin, when a checkin reply carries the unauthorized access code.
     */
    public interface IAuthenticationFailureListener {
        public void onAuthenticationFailure();
    }

    /**
     * Construct a WPDataRetriever with the provided listener
     *
     * @param listener
     */
    public WPDataRetriever(WPDataRetrieverListener listener, Context context) {
        mListener = listener;
        mContext = context;
        // Created once here and reused for every request this instance makes.
        wpProviderOps = new WPProviderOperationsBatch();
    }

    /**
     * Cancels the currently running request, if any
     */
    public void cancelCurrentRequest() {
        // Besides stopping the request, resetting the field lets makeRequest accept a new request
        // at once.
        if (mRequest != null) {
            mRequest.cancelRequest();
            mRequest = null;
        }
    }

    /**
     * Only one request may be active. A second call while mRequest is set logs a warning and is
     * dropped without any listener callback.
     */
    private void makeRequest(String url, int requestType) {
        if ( mRequest == null) {
            mRequest = new WPRequest(this, url);
            mRequest.setRequestType(new Integer(requestType));
            mRequest.process();
        }
        else {
            WPLog.w(TAG, "Attempting to make a request when there is already one active.");
        }
    }

    /**
     * <p>
     * Collects a list of neighborhoods into a list. They will also be
     * stored in the SQLite database.
     * </p>
     *
     * @param url
     *            the URL to collect
     */
    public void getNeighborhoods(String url) {

        // Neighborhood replies replace the cached neighborhood rows before the listener is called.
        WPLog.d(TAG, "getNeighborhoods(" + url + ")");
        makeRequest(url, TYPE_NEIGHBORHOODS);
    }

    /**
     * <p>
     * Collects the user's nearest neighborhood.
     * </p>
     *
     * @param url
     *            the URL to collect
     */
    public void getNearestNeighborhood(String url) {

        // The reply is parsed like neighborhoods but is neither tagged nor cached.
        WPLog.d(TAG, "getNearestNeighborhood(" + url + ")");
        makeRequest(url, TYPE_NEAREST_NEIGHBORHOOD);
    }

    /**
     * <p>
     * Collects categories of the business directory used in the directory
     * listings.
     *
     * @param url
     *            the URL to collect
     */
    public void getStoreLocatorCategories(String url) {

        // Categories go through cacheResults, which first deletes both the category and
        // splash-screen location tables.
        WPLog.d(TAG, "getStoreLocatorCategories(" + url + ")");
        makeRequest(url, TYPE_CATEGORIES);
    }

    /**
     * <p>
     * Collects the application configuration
     *
     * @param url
     *            the URL to collect
     */
    public void getAppConfiguration(String url) {

        // Shares its pre-cache deletes with categories: both the category and splash-screen
        // location tables are cleared before the configuration inserts its data.
        WPLog.d(TAG, "getAppConfiguration(" + url + ")");
        makeRequest(url, TYPE_CONFIG);
    }

    /**
     * <p>
     * Collects store locator chains from the business directory.
     *
     * @param url
     *            the URL to collect
     */
    public void getStoreLocatorChains(String url) {

        // Store locator replies are parsed into a single WPStoreLocator and are not cached.
        WPLog.d(TAG, "getStoreLocatorChains(" + url + ")");
        makeRequest(url, TYPE_STORE_LOCATOR_CHAINS);
    }


    /**
     * <p>
     * Collects business chains from the business directory.
     *
     * @param url
     *            the URL to collect
     */
    public void getBusinessChains(String url) {

        // Chains replace the provider's chain table and also call WPBusinessChain.clearData before
        // the new rows are inserted.
        WPLog.d(TAG, "getBusinessChains(" + url + ")");
        makeRequest(url, TYPE_BUSINESS_CHAINS);
    }

    /**
     * <p>
     * Collects business listings for the given directory URL.
     * </p>
     *
     * @param url
     *            the URL to collect
     */
    public void getBusinessListings(String url) {

        // After the listing result is inserted, cacheResults also runs
        // WPCacheManager.cleanupBusinessData.
        WPLog.d(TAG, "getBusinessListings("+url+")");
        makeRequest(url, TYPE_BUSINESS_LISTINGS);
    }

    /**
     * Plain holder of search inputs. How each field becomes a query parameter is decided by
     * BusinessSearchAPI.createBusinessListingsURL.
     */
    public static class BusinessListingParams {
        public String locationID;
        public Double latitude;
        public Double longitude;
        public String neighborhoodID;
        public String categoryID;
        public String chainID;
        public String searchKey;
        public String where;
        public String distance;
        public int sortType;
        public int pageSize;
        public int pageNum;
        public String searchID;
    }

    /**
     * <p>
     * Collects business listings with the given parameters.
     * </p>
     *
     * @param params
     *            the parameters object
     */
    public void getBusinessListings(BusinessListingParams params) {

        WPLog.d(TAG, "getBusinessListings(params)");

        // Delegating to the URL overload means the reply is parsed and cached as
        // TYPE_BUSINESS_LISTINGS.
        String apiURL = BusinessSearchAPI.createBusinessListingsURL(params);
        getBusinessListings(apiURL);
    }


    /**
     * <p>
     * Collects business listing details for the given directory URL.
     * </p>
     *
     * @param url
     *            the URL to collect
     */
    public void getBusinessListingDetails(String url) {

        // Details share the listing parser, but cacheResults calls updateData on the results
        // instead of insertData.
        WPLog.d(TAG, "getBusinessListingDetails(" + url + ")");
        makeRequest(url, TYPE_BUSINESS_LISTING_DETAILS);
    }

    /**
     * <p>
     * Collects trending locations data for the given URL.
     * </p>
     *
     * @param url
     *            the URL to collect
     */
    public void getTrendingData(String url) {

        // The reply interleaves plain and commented listings and is not cached.
        WPLog.d(TAG, "getTrendingData(" + url + ")");
        makeRequest(url, TYPE_TRENDING_DATA);
    }


    /**
     * <p>
     * Collects location data of a given business.
     * </p>
     */
    public void getLocationByProvider(String url) {

        WPLog.d(TAG, "getLocationByProvider(" + url + ")");
        // The whole reply is read as one listing and wrapped in a one-entry search result; nothing
        // is cached.
        makeRequest(url, TYPE_LOCATION_BY_PROVIDER);
    }

    /**
     * <p>
     * Checks in the user to the given directory URL.
     * </p>
     *
     * @param url
     *            the URL to collect
     */
    public void checkin(String url, IAuthenticationFailureListener authFailListener) {

        WPLog.d(TAG, "checkin(" + url + ")");
        // Unlike makeRequest, this assigns mRequest without checking for an active request, and
        // uses POST. The authentication listener travels as the request's user data and returns
        // through requestDone to processCheckinError.
        mRequest = new WPRequest(this, url, WPRequest.HttpRequestMethod.POST, null);
        mRequest.setRequestType(TYPE_CHECKIN);
        mRequest.setUserData(authFailListener);
        mRequest.process();

    }

    /**
     * Stored here and returned by getUserData in every retrieveDone or retrieveFailed call.
     */
    public void setUserData(Object data) {
        mUserData = data;
    }

    public Object getUserData() {
        return mUserData;
    }


    /**
     * Every reply must be a JSON object with a "result" object holding "type". For example,
     * {"result":{"type":"success"},"locations":[...]} for a neighborhood request goes to
     * processNeighborhoods. The catch covers the whole dispatch, so an exception from caching or
     * from a listener callback also ends in ERROR_INVALID_DATA_RECEIVED.
     */
    private void processResults(String results, int requestType, Object userData) {
        try {
            // A reply whose top-level value is not an object fails this cast; the catch below
            // reports that as invalid data.
            JSONObject result = (JSONObject) new JSONTokener(results).nextValue();

            JSONObject jsonResult = result.getJSONObject("result");
            String strResult = jsonResult.getString("type");
            // first check the result type

            if(strResult.equals("success")) {
                // Parsers receive the top-level object, not jsonResult, so their keys sit beside
                // "result".
                switch (requestType) {
                    case TYPE_NEIGHBORHOODS:
                        processNeighborhoods(result, userData);
                        break;

                    case TYPE_NEAREST_NEIGHBORHOOD:
                        processNearestNeighborhood(result, userData);
                        break;

                    case TYPE_CATEGORIES:
                        processCategories(result, userData);
                        break;

                    case TYPE_CONFIG:
                        processConfig(result, userData);
                        break;

                    case TYPE_BUSINESS_CHAINS:
                        processBusinessChains(result, userData);
                        break;

                    // Both types share one parser; requestType is passed on so cacheResults can
                    // choose update or insert.
                    case TYPE_BUSINESS_LISTINGS:
                    case TYPE_BUSINESS_LISTING_DETAILS:
                        processBusinessListings(result, requestType, userData);
                        break;

                    case TYPE_STORE_LOCATOR_CHAINS:
                        processStoreLocatorChains(result, userData);
                        break;

                    case TYPE_TRENDING_DATA:
                        processTrendingData(result, userData);
                        break;

                    case TYPE_CHECKIN:
                        processCheckin(result, userData);
                        break;

                    case TYPE_LOCATION_BY_PROVIDER:
                        processLocationByProvider(result, userData);
                        break;

                    // Also reached with -1 when the request carried no type. No listener method is
                    // called in this case.
                    default:
                        WPLog.d(TAG, "unknown request type passed: " + requestType);
                }
            }
            else {
                // A non-success reply must carry "code"; if it is missing, the JSONException
                // becomes ERROR_INVALID_DATA_RECEIVED.
                String strCode = jsonResult.getString("code");
                // Checked first, so a failed checkin never goes through the location prefixes.
                if (requestType == TYPE_CHECKIN) {
                    processCheckinError(strResult, strCode, userData);
                }
                else if (strCode.startsWith(AMBIGUOUS_LOCATION)){
                    processAmbiguousLocations(result, userData);
                }
                else if (strCode.startsWith(UNKNOWN_LOCATION)){
                    notifyFailure(ERROR_UNKNOWN_LOCATION, new Exception(strCode));
                }
                else {
                    // The exception message carries the result type, not the code.
                    notifyFailure(ERROR_UNKNOWN_SERVER_ERROR, new Exception("Server result: " + strResult));
                }

            }
        } catch (Exception e) {
            WPLog.d(TAG, "Processing results failed: " + e.toString());
            e.printStackTrace();

            notifyFailure(ERROR_INVALID_DATA_RECEIVED, e);
        }
    }

    /**
     * Suggestions are tagged, cached in place of earlier suggestions, and then reported as
     * ERROR_AMBIGUOUS_LOCATION. Because retrieveFailed carries no array, the suggestions reach the
     * caller only through the cache.
     */
    private void processAmbiguousLocations(JSONObject result, Object userData) throws JSONException {

        JSONArray jsonArray = result.getJSONArray("location_suggestions");

        WPLog.d(TAG, "processing " + jsonArray.length() + " location suggestions");

        WPDataObject[] results = new WPDataObject[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject neighborhood = jsonArray.getJSONObject(i);

            WPLocation hood = new WPLocation();
            hood.fromJSON(neighborhood);
            // Set after fromJSON, so this tag replaces whatever key parsing produced.
            hood.businessKey = WPLocation.AMBIGUOUS_LOCATION_KEY;
            results[i] = hood;
        }

        cacheResults(results, TYPE_AMBIGUOUS_LOCATIONS);
        notifyFailure(ERROR_AMBIGUOUS_LOCATION, new Exception(AMBIGUOUS_LOCATION));
    }


    /**
     * Each location is tagged NEIGHBORHOOD_KEY so the pre-cache cleanup deletes only rows with
     * that key.
     */
    private void processNeighborhoods(JSONObject result, Object userData) throws JSONException {

        JSONArray jsonArray = result.getJSONArray("locations");

        WPLog.d(TAG, "processing " + jsonArray.length() + " neighborhoods");

        WPDataObject[] results = new WPDataObject[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject neighborhood = jsonArray.getJSONObject(i);

            WPLocation hood = new WPLocation();
            hood.fromJSON(neighborhood);
            hood.businessKey = WPLocation.NEIGHBORHOOD_KEY;
            results[i] = hood;
        }

        cacheResults(results, TYPE_NEIGHBORHOODS);
        notifySuccess(results);
    }


    /**
     * Same parsing as processNeighborhoods, but without the key tag or caching, so the stored
     * neighborhoods stay untouched.
     */
    private void processNearestNeighborhood(JSONObject result, Object userData) throws JSONException {

        JSONArray jsonArray = result.getJSONArray("locations");

        WPLog.d(TAG, "processing " + jsonArray.length() + " NearestNeighborhood");

        WPDataObject[] results = new WPDataObject[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject neighborhood = jsonArray.getJSONObject(i);

            WPLocation hood = new WPLocation();
            hood.fromJSON(neighborhood);
            results[i] = hood;
        }

        notifySuccess(results);
    }

    /**
     * An empty "categories" array still clears both tables in doPreCacheOperation and reports a
     * zero-length array.
     */
    private void processCategories(JSONObject categories, Object userData) throws JSONException {

        JSONArray jsonArray = categories.getJSONArray("categories");

        WPLog.d(TAG, "processing " + jsonArray.length() + " categories");

        WPDataObject[] results = new WPDataObject[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject category = jsonArray.getJSONObject(i);

            WPBusinessCategory bcat = new WPBusinessCategory();
            bcat.fromJSON(category);
            results[i] = bcat;
        }

        cacheResults(results, TYPE_CATEGORIES);
        notifySuccess(results);
    }

    /**
     * The whole reply is parsed as a single configuration; the array always has length one.
     */
    private void processConfig(JSONObject result, Object userData) throws JSONException {

        WPDataObject[] results = new WPDataObject[1];
        WPConfiguration configResult = new WPConfiguration();
        configResult.fromJSON(result);

        results[0] = configResult;

        cacheResults(results, TYPE_CONFIG);
        notifySuccess(results);

    }

    /**
     * Each array element becomes one WPBusinessChain in reply order.
     */
    private void processBusinessChains(JSONObject result, Object userData) throws JSONException {

        JSONArray jsonArray = result.getJSONArray("chains");

        WPLog.d(TAG, "processing " + jsonArray.length() + " business chains");

        WPDataObject[] results =  new WPDataObject[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject chainObject = jsonArray.getJSONObject(i);

            WPBusinessChain chain = new WPBusinessChain();
            chain.fromJSON(chainObject);
            results[i] = chain;
        }

        cacheResults(results, TYPE_BUSINESS_CHAINS);
        notifySuccess(results);
    }

    /**
     * Output alternates one plain listing and one commented listing until both arrays are used up.
     * For example, 3 locations and 1 comment give L0, C0, L1, L2: the first pass takes one of
     * each, and the next two passes take only locations. The array is sized to the sum, so every
     * slot is filled.
     */
    private void processTrendingData(JSONObject result, Object userData) throws JSONException {

        JSONObject jsonObj = result.getJSONObject("response");
        JSONArray locations = jsonObj.getJSONArray("locations");
        JSONArray comments = jsonObj.getJSONArray("comments");

        WPLog.d(TAG, "processing " + locations.length() + " locations and " + comments.length() + " comments");

        WPDataObject[] results =  new WPDataObject[locations.length() + comments.length()];

        // interleave plain locations and commented locations
        int locationsIndex = 0, commentsIndex = 0, resultIndex = 0;
        while ((commentsIndex < comments.length()) || (locationsIndex < locations.length())) {
            if (locationsIndex < locations.length()) {
                JSONObject location = locations.getJSONObject(locationsIndex++);
                WPBusinessListing listing = new WPBusinessListing();
                listing.fromJSON(location);
                results[resultIndex++] = listing;
            }
            if (commentsIndex < comments.length()) {
                JSONObject comment_location = comments.getJSONObject(commentsIndex++);
                JSONObject location = comment_location.optJSONObject("location");
                WPBusinessListing listing = new WPBusinessListing();
                listing.fromJSON(location);
                JSONObject comment = comment_location.optJSONObject("comment");
                WPComment cmnt = new WPComment();
                cmnt.fromJSON(comment);
                // Each commented entry gets a one-element comments array holding just that
                // comment.
                listing.comments = new WPComment[1];
                listing.comments[0] = cmnt;
                results[resultIndex++] = listing;
            }
        }

        notifySuccess(results);
    }

    /**
     * The whole reply is one checkin object; it is not cached.
     */
    private void processCheckin(JSONObject result, Object userData) throws JSONException {


        WPCheckin checkin = new WPCheckin();
        checkin.fromJSON(result);

        WPDataObject[] results = new WPDataObject[1];
        results[0] = checkin;

        notifySuccess(results);
    }


    /**
     * On an authorization failure with an auth listener, retrieveFailed is not called; the request
     * is over all the same.
     */
    private void processCheckinError(String strResult, String strError, Object userData) {

        // The listener path needs a non-null user data that implements the interface and an exact
        // match on the code. Any other checkin failure becomes ERROR_CHECKIN, with the result type
        // in the message.
        if (userData != null && IAuthenticationFailureListener.class
                .isInstance(userData) && UNAUTHORIZED_ACCESS_RETURN_CODE.equals(strError)) {
            IAuthenticationFailureListener listener =
                    IAuthenticationFailureListener.class.cast(userData);
            // No notify method runs on this path, so the request must be cleared here, or
            // makeRequest would refuse later calls.
            mRequest = null;
            listener.onAuthenticationFailure();
        }
        else {

            notifyFailure(ERROR_CHECKIN, new Exception("Server result: " + strResult));
        }
    }

    // cache the results
    private void cacheResults(WPDataObject[] results, int requestType) {
        // clear out the old value before the insert
        doPreCacheOperation(requestType);

        // doPreCacheOperation has already queued its deletes, so they come before the new rows in
        // the same batch.
        for (WPDataObject object : results) {
            if ( requestType == TYPE_BUSINESS_LISTING_DETAILS) {
                // Details update rows that already exist; every other type inserts.
                object.updateData(mContext, wpProviderOps);
            }
            else {
                object.insertData(wpProviderOps);
            }
        }

        // Applies the queued deletes and writes against the content provider authority in one
        // call.
        wpProviderOps.execute(mContext, LocaliciousContentProvider.AUTHORITY);

        // Only plain listing results trigger this cleanup. It runs after the batch and takes the
        // context, not the batch.
        if (requestType == TYPE_BUSINESS_LISTINGS)
        {
            WPCacheManager.cleanupBusinessData(mContext);

        }
    }

    /**
     * Queues deletes into the shared batch ahead of the inserts. Types without a case, including
     * listings and listing details, queue nothing. It is protected, so a subclass can change the
     * cleanup.
     */
    protected void doPreCacheOperation(int requestType) {
        switch (requestType) {
            case TYPE_NEIGHBORHOODS:
                WPCacheManager.cleanupLocationData(wpProviderOps, WPLocation.NEIGHBORHOOD_KEY);
                break;

            case TYPE_AMBIGUOUS_LOCATIONS:
                WPCacheManager.cleanupLocationData(wpProviderOps, WPLocation.AMBIGUOUS_LOCATION_KEY);
                break;

            case TYPE_CATEGORIES:
            case TYPE_CONFIG:
                wpProviderOps.add(ContentProviderOperation.newDelete(
                        WPBusinessCategory.Provider.CONTENT_URI).build());
                wpProviderOps.add(ContentProviderOperation.newDelete(
                        WPSplashScreenLocation.Provider.CONTENT_URI).build());
                break;

            case TYPE_BUSINESS_CHAINS:
                wpProviderOps.add(ContentProviderOperation.newDelete(
                        WPBusinessChain.Provider.CONTENT_URI).build());
                WPBusinessChain.clearData();
                break;
            default:
                break;
        }
    }

    /**
     * The whole reply becomes one WPBusinessSearchResult in a one-element array, which is cached
     * before the listener sees it.
     */
    private void processBusinessListings(JSONObject result, int requestType, Object userData)
            throws JSONException {

        WPLog.d(TAG, "processing business listings");
        WPDataObject[] results =  new WPDataObject[1];
        WPBusinessSearchResult searchResult = new WPBusinessSearchResult();
        searchResult.fromJSON(result);
        results[0] = searchResult;
        cacheResults(results, requestType);

        notifySuccess(results);
    }

    /**
     * The reply is one listing at top level, not a search result, so it is wrapped by hand.
     */
    private void processLocationByProvider(JSONObject result, Object userData)
            throws JSONException {
        WPLog.d(TAG, "processing location by provider");
        WPDataObject[] results =  new WPDataObject[1];
        WPBusinessSearchResult searchResult = new WPBusinessSearchResult();
        searchResult.listings = new WPBusinessListing[1];
        WPBusinessListing listing = new WPBusinessListing();
        listing.fromJSON(result);
        searchResult.listings[0] = listing;
        results[0] = searchResult;

        notifySuccess(results);
    }

    /**
     * The whole reply is parsed as one WPStoreLocator and passed on uncached.
     */
    private void processStoreLocatorChains(JSONObject result, Object userData)
            throws JSONException {
        WPLog.d(TAG, "processing store locator chains");
        WPDataObject[] results =  new WPDataObject[1];
        WPStoreLocator searchResult = new WPStoreLocator();
        searchResult.fromJSON(result);
        results[0] = searchResult;

        notifySuccess(results);
    }


    /**
     * mRequest is cleared before the callback so retrieveDone can start the next request. With no
     * listener nothing happens, and mRequest stays set.
     */
    private void notifySuccess(WPDataObject[] results) {
        //make sure we have a listener
        if (mListener != null)
        {
            mRequest = null;
            mListener.retrieveDone(results, getUserData());
        }
    }

    /**
     * Mirrors notifySuccess: clears mRequest first, then reports the error code with the stored
     * user data.
     */
    private void notifyFailure(int errorType, Exception e) {
        //make sure we have a listener
        if (mListener != null)
        {
            mRequest = null;
            mListener.retrieveFailed(errorType, e, getUserData());
        }
    }


    /**
     * A request without a type is passed on as -1, which reaches the default branch in
     * processResults.
     */
    @Override
    public void requestDone(WPRequest request) {
        int requestType = -1;
        if ( request.getRequestType() != null ) {
            requestType = request.getRequestType().intValue();
        }
        processResults(request.getResultsAsString(), requestType, request.getUserData());
    }

    /**
     * An offline device is reported as ERROR_NETWORK_UNAVAIALABLE; any failure while online
     * becomes ERROR_SERVICE_UNAVAILABLE. Checkin failures also take this path, so the
     * authentication listener is not involved.
     */
    @Override
    public void requestFailed(WPRequest request, Exception e) {
        WPLog.d(TAG, "Request failed? " + request.getResultsAsString());

        if ( !WPRequest.isOnline(mContext)) {
            notifyFailure(ERROR_NETWORK_UNAVAIALABLE, e);
        }
        else {
            notifyFailure(ERROR_SERVICE_UNAVAILABLE, e);
        }
    }

}
