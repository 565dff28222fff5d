/*
 * Sends config and usage-report requests to the same clients config endpoint for the client ID,
 * through ServiceBase.makeRequest, tagged with a request type. processResults parses the reply. A
 * "success" result for either config type becomes one Configuration and copies the reply's
 * "response" values into preferences before the listener is called, while other replies go to the
 * listener's searchFailed. The constructor registers a caching policy whose lifetime and entry
 * limits come from preferences that earlier replies may have written. All three request methods
 * overwrite the shared mConfigListener, so a new call redirects the replies of any request still
 * pending.
 */
package com.galvanor.service;

import com.galvanor.analytics.UsageMonitor;
import com.galvanor.provider.CacheManager;
import com.galvanor.service.data.Configuration;
import com.galvanor.util.PreferenceUtil;
import com.galvanor.util.WPLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Facilitates usage report submissions and the retrieval of app configuration data from
 * the Galvanor Clients API.  Client settings from the response are stored in the
 * app's preferences.
 */
public class ConfigUtil extends ServiceBase {
	private static final String TAG = "Config";
	
	/**
	 * These codes travel through makeRequest and come back as processResults' requestType to
	 * choose how a reply is handled.
	 */
	private static final int TYPE_CONFIG = 0x01;
	private static final int TYPE_USAGE_REPORT = 0x02;
	private static final int TYPE_CONFIG_NOW = 0x03;
	/**
	 * %1$s takes the client ID, e.g. client "abc" gives "clients/abc/config/".
	 */
	private static final String API_APP_CONFIG = "clients/%1$s/config/";
	/**
	 * Joined with the prefixes this gives "max_seconds_cfg_client" and "max_entries_cfg_client". A
	 * reply whose cache_lifetime or cache_max_entries object holds a "cfg_client" number writes
	 * exactly these keys.
	 */
	private static final String PREF_CONFIG = "cfg_client";
	
	public static final String NO_PREFIX         = "";
	public static final String MAX_SECONDS_PREFIX    = "max_seconds_";
	public static final String MAX_ENTRIES_PREFIX    = "max_entries_";
	private static final String MAX_SECONDS_OBJECT    = "cache_lifetime";
	private static final String MAX_ENTRIES_OBJECT    = "cache_max_entries";
	
	/**
	 * The caching policy is registered for 150 + 1 = 151.
	 */
	private static final int CONFIG_CACHE_BASE = 150;
	
	private SearchListener<Configuration> mConfigListener;
	
	public ConfigUtil(SearchConfig config) {
		super(config);
		addSecurityKeys();
		// This must follow super(config), because it reads the context from getSearchConfig().
		registerConfigCachePolicies();
		setCacheBase(CONFIG_CACHE_BASE);
	}

	/**
	 * Retrieves app configuration data from the Galvanor Clients API.
	 * 
	 * @param listener the listener to receive status changes via callback
	 * @throws IllegalArgumentException if listener is null
	 */
	public void getAppConfig(SearchListener<Configuration> listener) throws IllegalArgumentException {
		WPLog.d(TAG, "getAppConfig()");
		if (listener == null) throw new IllegalArgumentException("SearchListener<Configuration> required.");

		mConfigListener = listener;
		
		HashMap<String, String> params = new HashMap<String, String>(5);
		params = addCommonParams(params);
		
		String apiUrl = createUrl(String.format(API_APP_CONFIG, getSearchConfig().clientID), params);
		WPLog.d(TAG, "getAppConfig(" + apiUrl + ")");
		makeRequest(apiUrl, TYPE_CONFIG);
	}
	
	/**
	 * Requests a configuration update immediately.  This is intended for debugging
	 * purposes only.
	 * 
	 * @param listener the listener to receive status changes via callback
	 * @throws IllegalArgumentException if listener is null
	 */
	public void debugGetAppConfigNow(SearchListener<Configuration> listener) throws IllegalArgumentException {
		WPLog.d(TAG, "debugGetAppConfigNow()");
		if (listener == null) throw new IllegalArgumentException("SearchListener<Configuration> required.");
		
		mConfigListener = listener;
		
		HashMap<String, String> params = new HashMap<String, String>(5);
		params = addCommonParams(params);
		
		String apiUrl = createUrl(String.format(API_APP_CONFIG, getSearchConfig().clientID), params);
		WPLog.d(TAG, "debugGetAppConfigNow(" + apiUrl + ")");
		// The URL and parameters match getAppConfig. processResults handles both types alike, so
		// only the type code passed to makeRequest differs.
		makeRequest(apiUrl, TYPE_CONFIG_NOW);
	}
	
	/**
	 * Submits a usage report to the Galvanor Clients API and resets the last usage
	 * report time.
	 * @param listener the listener to receive status changes via callback
	 * @throws IllegalArgumentException if listener is null
	 */
	public void submitUsageReport(SearchListener<Configuration> listener) throws IllegalArgumentException {
		WPLog.d(TAG, "submitUsageReport()");
		if (listener == null) throw new IllegalArgumentException("SearchListener<Configuration> required.");

		mConfigListener = listener;
		
		HashMap<String, String> params = new HashMap<String, String>(5);
		params = addCommonParams(params);
		
		String apiUrl = createUrl(String.format(API_APP_CONFIG, getSearchConfig().clientID), params);
		
		WPLog.d(TAG, "resetting last usage report time");
		// The reset happens before the request is sent, so it stands even if the submission later
		// fails.
		UsageMonitor.resetLastUsageReportTime(getSearchConfig().context);
		
		WPLog.d(TAG, "submitUsageReport(" + apiUrl + ")");
		// A successful usage-report reply calls no listener method. Only failures reach
		// mConfigListener.
		makeRequest(apiUrl, TYPE_USAGE_REPORT);
	}
	
	private void addSecurityKeys() {
		ArrayList<String> keys = new ArrayList<String>();
		keys.add(KEY_CLIENT_ID);
		keys.add(KEY_DEVICE_ID);
		keys.add(KEY_NONCE);
		keys.add(KEY_API_VERSION);
		setSecurityKeys(keys);
	}
	
	private void registerConfigCachePolicies() {
		// These read the values storeConfigValuesToPrefs wrote from a previous reply. Without them
		// the defaults are 86400 seconds (one day) and one entry.
		PreferenceUtil prefs = PreferenceUtil.forContext(getSearchConfig().context);
		// defaults to 1 day
		int maxSeconds = prefs.getIntForKey(MAX_SECONDS_PREFIX + PREF_CONFIG, 
											86400);
		int maxEntries = prefs.getIntForKey(MAX_ENTRIES_PREFIX + PREF_CONFIG, 
											1);
		CacheManager.getInstance(getSearchConfig().context)
			.setCachingPolicy(CONFIG_CACHE_BASE + 1,
							  maxSeconds,
							  maxEntries);
	}

	@Override
	protected boolean processResults(String jsonResults, int requestType, boolean cacheHit) {
		WPLog.d(TAG, "processResults(" + requestType + ")");
		boolean success = false;
		
		try {
			// A top-level value that is not a JSON object throws ClassCastException. The catch
			// below turns it into ERROR_INVALID_DATA_RECEIVED.
			JSONObject o = (JSONObject) new JSONTokener(jsonResults).nextValue();
			JSONObject result = o.getJSONObject("result");
	    	String type = result.getString("type");
	    	// A JSONException thrown inside processConfig also lands in the catch, which resets
	    	// success to false and reports invalid data.
	    	if (type.equals("success")) {
	    		success = true;
	    		switch (requestType) {
		    		case TYPE_CONFIG:
		    		case TYPE_CONFIG_NOW:
		    			processConfig(o);
					break;
		    		case TYPE_USAGE_REPORT:
		    			break;
		    		default:
		    			WPLog.d(TAG, "unknown request type passed: " + requestType);
					break;
	    		}
	    	} else {
	    		// If a non-success result lacks "code", getString throws. The caller then gets
	    		// ERROR_INVALID_DATA_RECEIVED instead of ERROR_UNKNOWN_SERVER_ERROR.
	    		String code = result.getString("code");
	    		notifyFailure(requestType, SearchListener.ERROR_UNKNOWN_SERVER_ERROR, new Exception("Server result: " + code));
	    	}
		} catch (Exception e) {
    		WPLog.d(TAG, "Processing results failed: " + e.toString());
    		e.printStackTrace();
			notifyFailure(requestType, SearchListener.ERROR_INVALID_DATA_RECEIVED, e);
			success = false;
		}
		
		return success;
	}
	
	private void processConfig(JSONObject o) throws JSONException {
		ArrayList<Configuration> results = new ArrayList<Configuration>();
		Configuration configResult = new Configuration();
		configResult.fromJSON(o);
		results.add(configResult);
		
		// A missing "response" leaves preferences untouched, but the listener still gets the
		// Configuration.
		JSONObject response = o.optJSONObject("response");
		if (response != null) {
			PreferenceUtil prefs = PreferenceUtil.forContext(getSearchConfig().context);
			storeConfigValuesToPrefs(prefs, response, NO_PREFIX);
			// Changes are committed once, after every key, nested ones included, has been written.
			prefs.commitChanges();
		}
		
		mConfigListener.searchSucceeded(results);
	}
	
	/**
	 * Walks one JSON level. Strings are stored under prefix + key, except user_message_copy, which
	 * has its own setter. The cache_lifetime and cache_max_entries objects recurse with their
	 * prefixes, other objects and arrays are skipped, and any other value is stored as an int via
	 * optInt. Example: {"cache_lifetime":{"cfg_client":3600}} stores max_seconds_cfg_client =
	 * 3600, which the next constructor reads.
	 */
	private void storeConfigValuesToPrefs(PreferenceUtil prefs, JSONObject o, String prefix) {
		Iterator<String> iterator = o.keys();
		while (iterator.hasNext()) {
			try {
				String key = iterator.next();
				Object value = o.get(key);
				if (value instanceof String) {
					if (key.equals("user_message_copy")) {
						prefs.setUserMessagingCopy((String)value);
					} else {
						prefs.setStringForKey(prefix + key, (String)value);
					}
				} else if (value instanceof JSONObject ){
					if (key.equalsIgnoreCase(MAX_ENTRIES_OBJECT)) {
						storeConfigValuesToPrefs(prefs, (JSONObject)value, MAX_ENTRIES_PREFIX);
					} else if (key.equalsIgnoreCase(MAX_SECONDS_OBJECT)) {
						storeConfigValuesToPrefs(prefs, (JSONObject)value, MAX_SECONDS_PREFIX);
					}
				} else if (!(value instanceof JSONArray)) {
					// optInt truncates numbers, so 2.7 is stored as 2.
					int intValue = o.optInt(key);
					prefs.setIntForKey(prefix + key, intValue);
				}
			} catch (JSONException je) {
				// NOP
			}

		}
	}

	@Override
	protected void notifyFailure(int requestType, int errorCode, Exception exception) {
		// The listener is taken from the latest request call, whatever requestType failed.
		mConfigListener.searchFailed(errorCode, exception);
	}
	
}
