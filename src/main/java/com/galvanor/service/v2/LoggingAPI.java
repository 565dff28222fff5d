/*
 * Builds POST requests that send exception reports and client messages to the service. Each public
 * method fills a fresh map through addCommonParams, has createUrl on the shared WPAPIVersion2
 * singleton turn the path and map into a URL (signed when security is on), and attaches the
 * caller's body parameters. The singleton's client ID, device ID and base URL must be set first,
 * plus the secret when security is enabled, or IllegalArgumentException is thrown.
 */
package com.galvanor.service.v2;

import android.text.TextUtils;

import com.galvanor.connection.WPRequest;
import com.galvanor.util.WPLog;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class LoggingAPI {
	private static final String TAG = "LoggingAPI";

	private static final String EXCEPTIONS_PATH = "clients/exception";
	private static final String CLIENT_MESSAGE_PATH = "clients/message";
	
	
	/**
	 * Creates a new WPRequest that reports an exception.  
	 */
	public static WPRequest createExceptionReportRequest(WPRequest.WPRequestListener listener, List<NameValuePair> postParams) throws IllegalArgumentException {
		WPLog.d(TAG, "createExceptionReportRequest()");

		HashMap<String, String> params = new HashMap<String, String>(5);
		
		WPAPIVersion2 api = WPAPIVersion2.getInstance();
		params = addCommonParams(params);
		String apiURL = api.createUrl(EXCEPTIONS_PATH, params);
		WPRequest request = new WPRequest(listener, apiURL, WPRequest.HttpRequestMethod.POST, null);
		// The body parameters travel with the request but are not in the URL map, so they are not
		// part of the signature.
		request.setPostParams(postParams);
		return request;
	}

	/**
	 * Creates a new WPRequest that reports a client message.  
	 */
	public static WPRequest createClientMessageRequest(WPRequest.WPRequestListener listener, List<NameValuePair> postParams) {
		WPLog.d(TAG, "createClientMessageRequest()");

		HashMap<String, String> params = new HashMap<String, String>(5);
		
		WPAPIVersion2 api = WPAPIVersion2.getInstance();
		params = addCommonParams(params);
		String apiURL = api.createUrl(CLIENT_MESSAGE_PATH, params);
		WPRequest request = new WPRequest(listener, apiURL, WPRequest.HttpRequestMethod.POST, null);
		request.setPostParams(postParams);
		return request;
	}
	
	/**
	 * Adds client_id, version, device_id and a millisecond-timestamp nonce to the map it is given
	 * and returns that same map. A null or empty client or device ID throws
	 * IllegalArgumentException before anything is added.
	 */
	private static HashMap<String, String> addCommonParams(HashMap<String, String> params) throws IllegalArgumentException {
		WPAPIVersion2 api = WPAPIVersion2.getInstance();
		String clientID = api.getClientID();
		if (TextUtils.isEmpty(clientID)) {
			throw new IllegalArgumentException("Client ID not set.");
		}
		String deviceID = api.getDeviceID();
		if (TextUtils.isEmpty(deviceID)) {
			throw new IllegalArgumentException("Device ID not set.");
		}
		
		params.put(WPAPIVersion2.KEY_CLIENT_ID, clientID);
		params.put(WPAPIVersion2.KEY_API_VERSION, WPAPIVersion2.API_VERSION);
		params.put(WPAPIVersion2.KEY_DEVICE_ID, deviceID);
		
		// Add a nonce
		params.put(WPAPIVersion2.KEY_NONCE, Long.toString(System.currentTimeMillis()));
		return params;
		
	}

}
