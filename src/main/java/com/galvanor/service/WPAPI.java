package com.galvanor.service;

import java.util.HashMap;

/**
 * The interface for interacting with the WPSDK. In general, API calls should validate that
 * all required parameters have been set.
 *
 */
public interface WPAPI {

	/**
	 * Retrieves the set client id.
	 * @return the client identifier.
	 */ 
	public String getClientID();

	/**
	 * Retrieves the set client secret.
	 * @return the client secret
	 */
	public String getClientSecret();

	/**
	 * Retrieves the set device id.
	 * @return the device identifier.
	 */
	public String getDeviceID();

	/**
	 * Retrieves the set base url for the api calls.
	 * @return the base url.
	 */
	public String getBaseURL();

	/**
	 * Sets the client id for the api calls. This must be set for any call to
	 * be made successfully. 
	 * @param clientID the client identifier.
	 */
	public void setClientID(String clientID);

	/**
	 * Sets the client secret for the api calls.
	 * @param secret the client secret.
	 */
	public void setClientSecret(String secret);

	/**
	 * Sets the device id for the api calls. This must be set for any api calls.
	 * @param deviceID the device identifier.
	 */
	public void setDeviceID(String deviceID);

	/**
	 * Sets the base url for the api requests.
	 * @param baseURL the base url.
	 */
	public void setBaseURL(String baseURL);

	/**
	 * Sets the version of the application into the api calls.
	 * @param version the application version in string form.
	 */
	public void setAppVersion(String version);

	/**
	 * Retrieves the set application version.
	 * @return the set version
	 */
	public String getAppVersion();

	/**
	 * Sets whether security is to be used for the api calls
	 * @param enableSecurity true to sign the api calls
	 */
	public void enableAPISecurity(boolean enableSecurity);

	/**
	 * Creates the proper api request url for the specified api.
	 * @param apiPath the path including (e.g. /ci)
	 * @param params map of the parameters to make the request with.
	 * @return the proper url.
	 */
	public String createUrl(String apiPath, HashMap<String,String> params);
}
