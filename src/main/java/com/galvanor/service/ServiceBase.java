/*
 * Gives concrete services a shared request pipeline. addCommonParams fills in the parameters every
 * call needs, createUrl turns them into a query string and can sign it, and makeRequest or
 * makePOSTRequest check the cache before starting a network request. Only one request may be in
 * flight at a time, and it is tracked by mRequest. Both completion handlers clear mRequest before
 * handing the outcome to the subclass's processResults or notifyFailure. A successful response is
 * cached under mCacheBase plus the request type. setSecurityKeys must be called before any signed
 * URL is built, because createAPISignature iterates that list.
 */
package com.galvanor.service;

import android.text.TextUtils;

import com.galvanor.analytics.UsageMonitor;
import com.galvanor.connection.WPRequest;
import com.galvanor.provider.CacheManager;
import com.galvanor.util.CommonUtils;
import com.galvanor.util.SDKConfig;
import com.galvanor.util.WPLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;

/**
 * Base class for services, not to be used directly.  It provides some essential 
 * functions for all services like caching and processing the results in
 * a generic manner.
 *
 */
public abstract class ServiceBase {

	/**
	 * Sent with every call by addCommonParams, as the version and format parameters.
	 */
	private static final String API_VERSION = "2.0";
	private static final String RESULT_FORMAT = "json";

	protected static final String KEY_CLIENT_ID = "client_id";
	protected static final String KEY_API_VERSION = "version";
	protected static final String KEY_DEVICE_ID = "device_id";
	protected static final String KEY_NONCE = "nonce";
	protected static final String KEY_FORMAT = "format";
	protected static final String KEY_PAGE = "page";
	protected static final String KEY_PAGE_SIZE = "page_size";
	protected static final String KEY_WHERE = "where";
	protected static final String KEY_SECRET = "secret";
	protected static final String KEY_RADIUS = "radius";
	protected static final String KEY_LATITUDE = "lat";
	protected static final String KEY_LONGITUDE = "lon";
	protected static final String ANDROID_MARKET_DATA = "android_market_data";
	protected static final String ANDROID_MARKET_SIGNATURE = "android_market_signature";


	/**
	 * Offset added to each request type to form the cache bucket passed to CacheManager, so
	 * services with different bases keep separate entries for the same type number; it defaults to
	 * 0.
	 */
	private int mCacheBase;
	private SearchConfig mSearchConfig;

	/**
	 * Parameter names, in the order they are fed into the signature; parameters not in this list
	 * are still sent but do not affect the digest.
	 */
	private ArrayList<String> mSecurityKeys;
	/**
	 * The single in-flight request, or null when idle; requestActive tests it, and both completion
	 * handlers reset it to null before notifying the subclass.
	 */
	private WPRequest mRequest;

	private String mDeviceID;
	private String mBaseURL;
	/**
	 * When true, createUrl ends the query with a secret signature; when false it removes the
	 * trailing ampersand instead.
	 */
	private boolean mSecurityEnabled = true;

	private static final String TAG = "ServiceBase";

	/**
	 * Device ID and base URL are captured once here, so a later change to the SDK configuration
	 * does not alter the URLs this instance builds.
	 */
	public ServiceBase(SearchConfig config) {
		mSearchConfig = config;
		mDeviceID = CommonUtils.getDeviceID(mSearchConfig.context);
		mBaseURL = SDKConfig.getInstance(mSearchConfig.context).getBaseURL();
	}

	/**
	 * Cancels the current API request that is being performed.
	 */
	public void cancelCurrentRequest() {
		// Dropping the reference after cancelling lets the next makeRequest proceed instead of
		// being refused with ERROR_REQUEST_IN_PROGRESS.
		if (requestActive()) {
			mRequest.cancelRequest();
			mRequest = null;
		}
	}       

	/**
	 * Checks to see if there is an active API request in progress.
	 * @return True if there is an active API request happening.
	 */
	public synchronized boolean requestActive() {
		return mRequest != null;
	}

	protected SearchConfig getSearchConfig() {
		return mSearchConfig;
	}

	protected String getDeviceID() {
		return mDeviceID;
	}

	protected void setCacheBase(int value) {
		mCacheBase = value;
	}

	protected void setSecurityKeys(ArrayList<String> keys) {
		mSecurityKeys = keys;
	}

	/**
	 * Both IDs are checked before anything is written, so on failure the map is left as it was; on
	 * success the same map is returned with five entries added. The nonce is the current time in
	 * milliseconds, so each call produces a different URL and signature.
	 */
	protected HashMap<String,String> addCommonParams(HashMap<String,String> params) throws IllegalArgumentException{
		if (TextUtils.isEmpty(getSearchConfig().clientID)) {
			throw new IllegalArgumentException("Client ID not set.");
		}

		if (TextUtils.isEmpty(getDeviceID())) {
			throw new IllegalArgumentException("Device ID not set.");
		}

		params.put(KEY_CLIENT_ID, getSearchConfig().clientID);
		params.put(KEY_API_VERSION, API_VERSION);
		params.put(KEY_DEVICE_ID, getDeviceID());
		params.put(KEY_NONCE, Long.toString(System.currentTimeMillis()));
		params.put(KEY_FORMAT, RESULT_FORMAT);


		return params;
	}

	/**
	 * Builds base URL, then apiPath, then "?", then key=value& for each parameter in HashMap
	 * iteration order, which is not the insertion order. Example: base "B", path "/ci", params
	 * {a=1} with security on gives "B/ci?a=1&secret=" followed by 32 hex characters; with security
	 * off the trailing "&" is removed, giving "B/ci?a=1".
	 */
	protected String createUrl(String apiPath, HashMap<String,String> params) throws IllegalArgumentException{
		StringBuffer result = new StringBuffer();

		if (TextUtils.isEmpty(mBaseURL)) {
			throw new IllegalArgumentException("Base URL not set.");
		}

		result.append(mBaseURL);
		result.append(apiPath);

		result.append("?");

		try {

			Set<String> keys = params.keySet();
			for (String key: keys) {
				result.append(key);
				result.append("=");
				// Values are percent-encoded as UTF-8 but keys are appended raw, so keys must
				// already be URL-safe.
				result.append(URLEncoder.encode(params.get(key), "UTF-8"));
				result.append("&");
			}

		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required by the Java platform, so this branch only converts the
			// checked exception into the method's declared IllegalArgumentException.
			throw new IllegalArgumentException(e.toString());
		}

		if (mSecurityEnabled) {
			result.append("secret=");
			try {
				// The signature covers the raw parameter values, not the encoded text just
				// appended.
				result.append(createAPISignature(params));
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalArgumentException(e.toString());
			}
		} else  {
			result.deleteCharAt(result.length() - 1);
		}
		// app_ver is added after the signature has been computed, so it never contributes to the
		// digest.
		if (!TextUtils.isEmpty(mSearchConfig.appVersion))
			result.append("&app_ver=" + mSearchConfig.appVersion);
		return result.toString();
	}

	/**
	 * Appends key=value for each key in mSecurityKeys that params contains, with no separator,
	 * then appends the client secret and hashes the whole string. Example: keys [a, b], params
	 * {b=2, a=1} and secret s give the text "a=1b=2s", whose 16-byte digest becomes 32 lowercase
	 * hex characters.
	 */
	protected String createAPISignature(HashMap<String,String> params) throws NoSuchAlgorithmException, IllegalArgumentException{
		StringBuffer digest = new StringBuffer();

		if (TextUtils.isEmpty(mSearchConfig.clientSecret)) {
			throw new IllegalArgumentException("Cannot create signature. No client secret set.");
		}

		for (String key: mSecurityKeys)
		{
			if (params.containsKey(key)) {
				digest.append(key + "=" + params.get(key));
			}
		}

		digest.append(mSearchConfig.clientSecret);

		MessageDigest md5digest = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
		md5digest.reset();
		// getBytes uses the platform default charset, so non-ASCII values are hashed in that
		// encoding.
		md5digest.update(digest.toString().getBytes());
		byte[] md5bytes = md5digest.digest();

		StringBuffer hexString = new StringBuffer();
		for (int i=0; i<md5bytes.length; i++) {
			// Masking with 0xFF maps a negative byte into 0–255 before hex conversion, and
			// single-digit results are zero-padded so every byte yields two characters, e.g. 0x0A
			// becomes "0a" and -1 becomes "ff".
			String hex = Integer.toHexString(0xFF & md5bytes[i]);
			if (hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);
		}
		return hexString.toString();
	}

	protected void makeRequest(String url, int type) {
		makeRequest(url, type, false);
	}

	/**
	 * Checks run in order. A cached response is used even when onlyCacheLookup is false. Otherwise
	 * a cache-only lookup fails with ERROR_CACHE_MISS. A new request starts only if none is
	 * active. If one is active, the caller gets ERROR_REQUEST_IN_PROGRESS through notifyFailure
	 * rather than an exception.
	 */
	protected void makeRequest(String url, int type, boolean onlyCacheLookup) {
		String urlToken = CommonUtils.getTokenFromUrl(url);

		// The lookup uses the URL before the usage report is appended; processRequestDone strips
		// the report again so the stored entry is found under this same token.
		String data = CacheManager.getInstance(getSearchConfig().context).getEntryFromCache(mCacheBase + type, urlToken);
		if(data != null) {
			// A cache hit reaches processResults synchronously, with cacheHit true, before
			// makeRequest returns.
			processResults(data, type, true);    
		}
		else if (onlyCacheLookup) {
			notifyFailure(type, SearchListener.ERROR_CACHE_MISS, null);
		}
		else if (!requestActive()){
			String usageReport = UsageMonitor.getUsageString(getSearchConfig().context);
			mRequest = new WPRequest(new WPRequest.WPRequestListener() {
				@Override
				public void requestDone(WPRequest completedRequest) {
					processRequestDone(completedRequest);
				}

				@Override
				public void requestFailed(WPRequest failedRequest, Exception exception) {
					processRequestFailed(failedRequest, exception);
				}
			},
			url + usageReport);
			// User data is set only for a non-empty report; processRequestDone treats null user
			// data as nothing to strip and then leaves the usage counters untouched.
			if (!TextUtils.isEmpty(usageReport)) {
				WPLog.d(TAG, "Appending usage report to wpsdk url: " + usageReport);
				mRequest.setUserData(usageReport);
			}
			// The type travels with the request and is read back on completion, both to pick the
			// cache bucket and to tell the subclass which call finished.
			mRequest.setRequestType(new Integer(type));
			mRequest.process();
		}
		else{
			WPLog.w(TAG, "Attempting to make a request when there is already one active.");    
			notifyFailure(type, SearchListener.ERROR_REQUEST_IN_PROGRESS, new Exception("Attempting to make a request when there is already one active."));
		}
	}

	/**
	 * Same flow as makeRequest but with no cache-only mode. The cache token comes from the URL
	 * alone, so postData never affects which entry is looked up or stored.
	 */
	protected void makePOSTRequest(String url, int type, List<NameValuePair> postData) {
		String urlToken = CommonUtils.getTokenFromUrl(url);
		String data = CacheManager.getInstance(getSearchConfig().context).getEntryFromCache(mCacheBase + type, urlToken);
		if (data != null) {
			processResults(data, type, true);
		}
		else if (!requestActive()) {
			String usageReport = UsageMonitor.getUsageString(getSearchConfig().context);
			mRequest = new WPRequest(new WPRequest.WPRequestListener() {

				@Override
				public void requestDone(WPRequest completedRequest) {
					processRequestDone(completedRequest);
				}

				@Override
				public void requestFailed(WPRequest failedRequest,
						Exception exception) {
					processRequestFailed(failedRequest, exception);
				}
			},
			url + usageReport, WPRequest.HttpRequestMethod.POST, null);
			if (!TextUtils.isEmpty(usageReport)) {
				mRequest.setUserData(usageReport);
			}
			mRequest.setRequestType(new Integer(type));
			if (postData != null) {
				mRequest.setPostParams(postData);
			}
			mRequest.process();
		}
		else{
			WPLog.w(TAG, "Attempting to make a request when there is already one active.");    
			notifyFailure(type, SearchListener.ERROR_REQUEST_IN_PROGRESS, new Exception("Attempting to make a request when there is already one active."));
		}
	}

	/**
	 * Example: if the request URL is U followed by report R, the substring drops R.length()
	 * trailing characters to recover U, the string makeRequest used for its cache lookup. Usage
	 * counters are reset only after a report has actually been sent.
	 */
	private void processRequestDone(WPRequest request) {
		String usageReport = (String) request.getUserData();
		String cacheUrl = request.getUrl();
		if (usageReport != null) {
			cacheUrl = cacheUrl.substring(0, cacheUrl.length() - usageReport.length());
			UsageMonitor.resetUsage(getSearchConfig().context);

		}
		String requestToken = CommonUtils.getTokenFromUrl(cacheUrl);
		String jsonResults = request.getResultsAsString();
		Integer requestType = (Integer)request.getRequestType();
		// A missing request type becomes -1, which is still handed to processResults and used in
		// the cache bucket.
		int rType = -1;
		if(requestType != null) {
			rType = requestType.intValue();
		}
		// Cleared before processResults so that the subclass can start its next request from
		// inside that callback without getting ERROR_REQUEST_IN_PROGRESS.
		mRequest = null;
		// The response is cached only when the subclass returns true, so a result it rejects is
		// fetched from the network again next time.
		if(processResults(jsonResults, rType, false)) {
			CacheManager.getInstance(getSearchConfig().context).addEntryToCache(mCacheBase + rType, requestToken, jsonResults);
		}
	}

	/**
	 * Classifies the failure by current connectivity, not by the exception: offline gives
	 * ERROR_NETWORK_UNAVAIALABLE and online gives ERROR_SERVICE_UNAVAILABLE. A null exception is
	 * replaced with a descriptive one, so this path always reports a non-null exception.
	 */
	private void processRequestFailed(WPRequest failedRequest, Exception exception) {
		WPLog.d(TAG, "Request failed: " + failedRequest.getResultsAsString());

		Integer requestType = failedRequest.getRequestType();
		int error;

		if (!WPRequest.isOnline(getSearchConfig().context)) {

			if (exception == null) {
				exception = new Exception("Could not connect, the network is unavailable.");
			}
			error = SearchListener.ERROR_NETWORK_UNAVAIALABLE;
		}
		else {
			if (exception == null) {
				exception = new Exception("Could not connect, the service is unavailable.");
			}
			error = SearchListener.ERROR_SERVICE_UNAVAILABLE;
		}

		mRequest = null;
		notifyFailure(requestType, error, exception);        
	}

	/**
	 * Process the results when a new api request has successfully returned
	 * @param results the results from the api in JSON format
	 * @param requestType the code of the api call that was made
	 * @param cacheHit was the request recovered from the cache. 
	 * @return true if the result should be added to the cache automatically, false otherwise
	 */
	protected abstract boolean processResults(String results, int requestType, boolean cacheHit);
	/**
	 * Receives cache misses, busy rejections and network failures; requestType tells the subclass
	 * which call failed.
	 */
	protected abstract void notifyFailure(int requestType, int error, Exception exception);

}
