/*
 * Holds the process-wide API configuration (base URL, client ID, secret, device ID, app version
 * and security flag) in a lazily created singleton, and turns a path plus a parameter map into a
 * request URL. Callers such as LoggingAPI set the configuration once and then call createUrl. That
 * method appends the encoded parameters, asks V2Security for a signature over the same map when
 * security is on, and appends the app version last. The KEY_ constants are the parameter names
 * shared by URL building and signing.
 */
package com.galvanor.service.v2;

import android.text.TextUtils;

import com.galvanor.service.WPAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Set;

public class WPAPIVersion2 implements WPAPI {

	public static final String API_VERSION = "2.0";

	public static final String KEY_NONCE = "nonce";
	public static final String KEY_CLIENT_ID = "client_id";
	public static final String KEY_SECRET = "secret";
	public static final String KEY_DEVICE_ID = "device_id";
	public static final String KEY_API_VERSION = "version";	
	public static final String KEY_DISTANCE = "dist";	
	public static final String KEY_SEARCH_ID = "search_id";
	public static final String KEY_WHERE = "where";
	public static final String KEY_CHAIN_ID = "chain_id";
	public static final String KEY_SEARCH_KEY = "key";
	public static final String KEY_EVENT_TYPE = "type";
	public static final String KEY_CATEGORY_ID = "category_id";
	public static final String KEY_LOCATION_ID = "location_id";
	public static final String KEY_PAGE = "page";
	public static final String KEY_SORT = "sort";
	public static final String KEY_PAGE_SIZE = "page_size";
	public static final String KEY_FORMAT = "format";
	public static final String RESULT_FORMAT = "json";
	public static final String KEY_RADIUS = "radius";
	public static final String KEY_NEIGHBORHOOD_ID = "neighborhood_id";
	public static final String KEY_EVENT_DATA = "event_data";
	public static final String KEY_ID = "id";
	public static final String KEY_AUTH_TOKEN = "authentication_token";
	public static final String KEY_LATITUDE = "lat";
	public static final String KEY_LONGITUDE = "lon";	
	
	private static WPAPIVersion2 mInstance;
	private String mClientID;
	private String mClientSecret;
	private String mDeviceID;
	private String mBaseURL;
	private String mAppVersion;
	/**
	 * Defaults to on, so createUrl signs every URL unless enableAPISecurity(false) is called.
	 */
	private boolean mSecurityEnabled = true;

	private WPAPIVersion2() {
	}
	
	/**
	 * Creates the single instance on the first call. All configuration set through the setters
	 * lives on it and is seen by every caller.
	 */
	public static WPAPIVersion2 getInstance() {
		if (mInstance == null) {
			mInstance = new WPAPIVersion2();
		}
		return mInstance;
	}
	
	/**
	 *  Creates a URL from the base URL, the apiPath and the passed in key/value params.
	 *  The WP-Digest signature is appended if API security is enabled
	 *  (see enableAPISecurity()); setClientSecret() must have been called in that case.
	 *  
	 *  Version, radius, and other default values are _NOT_ set by this call unless set
	 *   in the params Map.
	 *   
	 *   @param apiPath - The request path, appended to the base URL. 
	 *   @param params - The url params. 
	 */
	@Override
	public String createUrl(String apiPath, HashMap<String, String> params) throws IllegalArgumentException {
		StringBuffer result = new StringBuffer();
		
		if (TextUtils.isEmpty(mBaseURL)) {
			throw new IllegalArgumentException("Base URL not set.");
		}
		
		result.append(mBaseURL);
		result.append(apiPath);
		result.append("?");
		
		try {
			// Only values are percent-encoded as UTF-8; keys are appended as they are. Each pair
			// ends with &, and pairs follow the map's iteration order.
			Set<String> keys = params.keySet();
			for (String key : keys) {		
				result.append(key);
				result.append("=");
				result.append(URLEncoder.encode(params.get(key), "UTF-8"));
				result.append("&");
			}
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e.toString());
		}

		// When signing, the trailing & from the loop separates the secret pair; otherwise that
		// last character is removed, which is the & or, for an empty map, the ?. For example, base
		// B, path clients/message and the single pair nonce=5 give
		// B/clients/message?nonce=5&secret= followed by the 32-character digest when signed, or
		// B/clients/message?nonce=5 when unsigned.
		if (mSecurityEnabled) {
			result.append(KEY_SECRET + "=");
			try {
				// The signature is taken over the unencoded map values, not the encoded text
				// placed in the URL.
				result.append(V2Security.createV2APISignature(params));
			}
			catch (NoSuchAlgorithmException e) {
				throw new IllegalArgumentException(e.toString());
			}
		} else {
			result.deleteCharAt(result.length()-1);
		}
		
		// app_ver is added after the signature, so it is not covered by it.
		if (mAppVersion != null) {
			result.append("&app_ver=" + mAppVersion);
		}
		
		return result.toString();
	}
	
	/**
	 * Client id for application that is calling service.
	 */
	@Override
	public void setClientID(String clientID) {
		mClientID = clientID;
	}
	
	@Override
	public String getClientID() {
		return mClientID;
	}	
	
	/**
	 * Secret associated with the Client ID.
	 */
	@Override
	public void setClientSecret(String secret) {
		mClientSecret = secret;
	}
	
	@Override
	public String getClientSecret() {
		return mClientSecret;
	}
	
	/**
	 * Set the device ID of the application calling service.
	 */
	@Override
	public void setDeviceID(String deviceID) {
		mDeviceID = deviceID;
	}
	
	@Override
	public String getDeviceID() {
		return mDeviceID;
	}
	
	@Override
	public void setBaseURL(String baseURL) {
		mBaseURL = baseURL;
	}
	
	@Override
	public String getBaseURL() {
		return mBaseURL;
	}
	
	@Override
	public void enableAPISecurity(boolean enabled) {
		mSecurityEnabled = enabled;
	}
	
	@Override
	public void setAppVersion(String appVersion) {
		mAppVersion = appVersion;
	}
	
	@Override
	public String getAppVersion() {
		return mAppVersion;
	}
	
}
