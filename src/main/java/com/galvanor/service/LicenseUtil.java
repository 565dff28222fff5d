package com.galvanor.service;

import com.galvanor.provider.CacheManager;
import com.galvanor.service.data.LicenseResult;
import com.galvanor.util.PreferenceUtil;
import com.galvanor.util.WPLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * License stores properties and performs actions related to the licensing
 * of the application.
 * 
 */
public class LicenseUtil extends ServiceBase
{
	/**
	 * Tag for logging
	 */
	private static final String TAG = "LicenseUtil";

	/**
	 * Type for get license status request
	 */
	private static final int TYPE_LICENSE_STATUS = 1;
	/**
	 * Type for add license status request
	 */
	private static final int TYPE_ADD_LICENSE = 2;
	/**
	 * Type for delete all licenses status request
	 */
	private static final int TYPE_DELETE_ALL_LICENSES = 3;

	/**
	 * get license status API.
	 */
	private final static String API_LICENSE_STATUS = "license/status";
	/**
	 * add license API.
	 */
	private final static String API_ADD_LICENSE = "license/add";
	/**
	 * delete all licenses API.
	 */
	private final static String API_DELETE_ALL_LICENSES = "license/delete_all";

	/**
	 * Constant for reading a param for add license call
	 */
	private final static String KEY_LICENSE_ID = "license_id";

	/**
	 * Base cache number for this class.
	 */
	final private static int LICENSE_UTIL_CACHE_BASE = 400;

	/**
	 * Listener used by this class (set when needed, used in process)
	 */
	private SearchListener<LicenseResult> mLicenseListener;

	/**
	 * Preference key for set/add license status to the application preferences
	 */
	private static final String PREF_LICENSE_STATUS = "lic_status";

	/**
	 * Constructor, takes the search configuration parameters.
	 * 
	 * @param config
	 *            Search configuration.
	 */
	public LicenseUtil(SearchConfig config)
	{
		super(config);
		addSecurityKeys();
		registerLicenseCachePolicies();
		setCacheBase(LICENSE_UTIL_CACHE_BASE);
	}

	/**
	 * Get license status
	 * 
	 * @param listener
	 *            SearchListener<LicenseResult> to be notified when the search
	 *            completes
	 * @throws IllegalArgumentException
	 */
	public void getLicenseStatus(SearchListener<LicenseResult> listener)
		throws IllegalArgumentException
	{
		if (listener == null)
		{
			throw new IllegalArgumentException(
				"SearchListener<LicenseResult> required.");
		}
		// Only one listener is held at a time. A second call before the first completes replaces
		// it, so both responses reach the newer listener.
		mLicenseListener = listener;

		WPLog.d(TAG, "getLicenseStatus()");
		// Create param map
		HashMap<String, String> params = new HashMap<String, String>(8);
		// Add the common params
		params = addCommonParams(params);

		// Build the URL
		String url = createUrl(API_LICENSE_STATUS, params);
		WPLog.d(TAG, "getLicenseStatus(" + url + ")");

		// Make the request as a GET type, this allows for caching the result
		makeRequest(url, TYPE_LICENSE_STATUS);
	}

	/**
	 * Add a license to the service.
	 * 
	 * @param listener
	 *            SearchListener<LicenseResult> to be notified when the search
	 *            completes
	 * @param licenseID
	 *            String for the license id
	 * @param androidSignedData
	 *            String with the signed data (android_market_data)
	 * @param androidSignature
	 *            String for android_market_signature
	 * @throws IllegalArgumentException
	 */
	public void addLicense(SearchListener<LicenseResult> listener,
		String licenseID, String androidSignedData, String androidSignature)
		throws IllegalArgumentException
	{
		if (listener == null)
		{
			throw new IllegalArgumentException(
				"SearchListener<LicenseResult> required.");
		}
		if (androidSignedData == null)
		{
			throw new IllegalArgumentException("androidSignedData required.");
		}
		if (androidSignature == null)
		{
			throw new IllegalArgumentException("androidSignature required.");
		}

		// The listener is stored before the licenseID check below. A null licenseID therefore
		// replaces the stored listener even though no request is sent.
		mLicenseListener = listener;

		WPLog.d(TAG, "addLicense()");
		// Create param map
		HashMap<String, String> params = new HashMap<String, String>(8);
		// Add the common params
		params = addCommonParams(params);
		// Add license id
		if (licenseID == null)
		{
			throw new IllegalArgumentException(
				"License ID required to add license.");
		}
		else
		{
			params.put(KEY_LICENSE_ID, licenseID);
		}

		// Build the URL
		String url = createUrl(API_ADD_LICENSE, params);
		WPLog.d(TAG, "addLicense(" + url + ")");

		// Build the POST body structure for android licensing
		List<NameValuePair> postData = new ArrayList<NameValuePair>(2);
		// The signature and signed data go in the POST body, not the URL params, so they do not
		// appear in the URL logged above.
		postData.add(new BasicNameValuePair("android_market_signature",
			androidSignature));
		postData.add(new BasicNameValuePair("android_market_data",
			androidSignedData));

		// Make the request as a POST type
		makePOSTRequest(url, TYPE_ADD_LICENSE, postData);
	}

	/**
	 * Delete all licenses.
	 * 
	 * @param listener
	 *            SearchListener<LicenseResult> to be notified when the search
	 *            completes
	 * @throws IllegalArgumentException
	 */
	public void deleteAllLicenses(SearchListener<LicenseResult> listener)
		throws IllegalArgumentException
	{
		if (listener == null)
		{
			throw new IllegalArgumentException(
				"SearchListener<LicenseResult> required.");
		}
		mLicenseListener = listener;

		WPLog.d(TAG, "deleteAllLicenses()");
		// Create param map
		HashMap<String, String> params = new HashMap<String, String>(8);
		// Add the common params
		params = addCommonParams(params);

		// Build the URL
		String url = createUrl(API_DELETE_ALL_LICENSES, params);
		WPLog.d(TAG, "deleteAllLicenses(" + url + ")");

		// Make the request as a GET type, this allows for caching the result
		makeRequest(url, TYPE_DELETE_ALL_LICENSES);
	}

	private void addSecurityKeys()
	{
		// Add the required security keys for this class type
		ArrayList<String> security = new ArrayList<String>();
		security.add("client_id");
		security.add("device_id");
		// This uses the same constant as the parameter put in addLicense.
		security.add(KEY_LICENSE_ID);
		security.add("nonce");
		security.add("version");
		setSecurityKeys(security);
	}

	/**
	 * Set up the CacheManager policies for this class
	 */
	private void registerLicenseCachePolicies()
	{
		// Get the max seconds and max entries for license status
		PreferenceUtil pu = PreferenceUtil.forContext(getSearchConfig().context);
		int maxSeconds = pu.getIntForKey("max_seconds_lic_status", 0);
		int maxEntries = pu.getIntForKey("max_entries_lic_status", 0);
		// Both preferences default to 0. When both are 0, no policy is registered and the
		// CacheManager keeps whatever it already has for this type.
		if ((maxSeconds != 0) || (maxEntries != 0))
		{
			// Get the shared CacheManager instance for our Context
			CacheManager cm = CacheManager.getInstance(getSearchConfig().context);
			// The type is offset by the class base, for example 1 + 400 = 401.
			cm.setCachingPolicy(TYPE_LICENSE_STATUS + LICENSE_UTIL_CACHE_BASE,
				maxSeconds, maxEntries);
		}
	}

	/**
	 * Notify the listener of a search failure.
	 * 
	 * @param type
	 *            - Type for the failed request.
	 * @param errorcode
	 *            - Error code value
	 * @param ex
	 *            - Optional exception
	 */
	@Override
	protected void notifyFailure(int type, int errorcode, Exception ex)
	{
		// mLicenseListener is only assigned by the three public request methods.
		mLicenseListener.searchFailed(errorcode, ex);
	}

	/**
	 * Process search results.
	 * 
	 * @param results
	 *            - Search results.
	 * @param type
	 *            - Integer for one of the TYPE_FOO service types.
	 * @param isFromCache
	 *            - Whether the results came from the cache.
	 */
	@Override
	protected boolean processResults(String results, int type, boolean isFromCache)
	{
		boolean success = false;
		WPLog.d(TAG, "processResults(" + type + ")");
		try
		{
			// Parse the result.
			JSONObject json = (JSONObject) new JSONTokener(results).nextValue();
			JSONObject result = json.getJSONObject("result");
			String api = result.getString("type");

			// This "type" is the server's result status, not the request type passed in.
			if (api.equals("success")) // Success
			{
				success = true;
				switch (type)
				{
					case TYPE_LICENSE_STATUS:
					{
						processLicense(json);
						break;
					}
					case TYPE_ADD_LICENSE:
					{
						processLicense(json);
						// let subsequent searches get the newly updated perms
						clearReversePhoneCache();
						break;
					}
					case TYPE_DELETE_ALL_LICENSES:
					{
						// Just notify the listener
						mLicenseListener.searchSucceeded(null);
						break;
					}
					default:
					{
						// An unknown request type still returns true, and no listener is notified.
						WPLog.d(TAG, "unknown request type passed: " + type);
						break;
					}
				}
			}
			else
			{
				String code = result.getString("code");
				// Error code 2 means the server answered with a non-success result type. Code 3,
				// below, means the response could not be handled.
				notifyFailure(type, 2,
					new Exception("Server result: " + code));
			}
		}
		catch (Exception e)
		{
			WPLog.d(TAG, "Processing results failed: " + e.toString());
			e.printStackTrace();
			// Any exception in the try block lands here and is reported with error code 3. That
			// includes a missing "code" field, a non-object top-level value, and an exception
			// thrown by the listener's own searchSucceeded. In the last case the listener can hear
			// of both success and failure.
			notifyFailure(type, 3, e);
			success = false;
		}
		return success;
	}

	private void clearReversePhoneCache()
	{
		CacheManager cm = CacheManager.getInstance(getSearchConfig().context);

		// then clear the cache
		cm.deleteAllForRequestType(PeopleSearch.getReversePhoneCacheType());
	}

	/**
	 * Build a LicenseResult from the "subscription" object of the response
	 * and pass it to the listener.
	 * 
	 * @param json
	 *            JSONObject with values
	 * @throws JSONException
	 *             when the parsing fails.
	 */
	private void processLicense(JSONObject json) throws JSONException
	{
		// Parse the result.
		JSONObject license = json.getJSONObject("subscription");

		// This list always holds exactly one result.
		ArrayList<LicenseResult> matches = new ArrayList<LicenseResult>();
		LicenseResult result = new LicenseResult();
		result.fromJSON(license);
		matches.add(result);

		// Notify SearchListener<LicenseResult> with the LicenseResult objects
		mLicenseListener.searchSucceeded(matches);
	}
}
