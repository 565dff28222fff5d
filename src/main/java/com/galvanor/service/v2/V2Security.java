/*
 * Computes the request signature that createUrl appends as the secret parameter. It joins a fixed
 * set of key=value pairs from the URL map with no separators, in alphabetical key order, and then
 * appends the client secret read from the WPAPIVersion2 singleton. It takes the MD5 of that string
 * and returns it as lowercase hex.
 */
package com.galvanor.service.v2;

import android.text.TextUtils;

import com.galvanor.util.WPLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class V2Security {
	private static final String TAG = "V2Security";

	/**
	 * Creates a V2 WP-Digest Request signature based on the included parameters.
	 * 
	 * Call WPAPIVersion2.setClientSecret() first to set the required base secret.
	 * 
	 * Only the following keys are included in the signature:
	 * category_id, client_id, device_id, key, lat, location_id, lon, nonce, page, sort,
	 * version, where
	 * 
	 * @param params A key-value map of client parameters and the appropriate parameter value.
	 * @return The calculated MD5 digest.
	 * @throws NoSuchAlgorithmException 
	 */
	public static String createV2APISignature(HashMap<String, String> params) throws NoSuchAlgorithmException, IllegalArgumentException {
		StringBuffer digest = new StringBuffer();
		String secret = WPAPIVersion2.getInstance().getClientSecret(); 
		
		if (TextUtils.isEmpty(secret)) {
			throw new IllegalArgumentException("Cannot create signature. No secret set.");
		}
		
		// Add the parameters in alphabetical key order with no spaces or carriage returns.
		if (params.containsKey(WPAPIVersion2.KEY_CATEGORY_ID)) {
			digest.append(WPAPIVersion2.KEY_CATEGORY_ID + "=" + params.get(WPAPIVersion2.KEY_CATEGORY_ID));
		}
		if (params.containsKey(WPAPIVersion2.KEY_CLIENT_ID)) {
			digest.append(WPAPIVersion2.KEY_CLIENT_ID + "=" + params.get(WPAPIVersion2.KEY_CLIENT_ID));
		}
		if (params.containsKey(WPAPIVersion2.KEY_DEVICE_ID)) {
			digest.append(WPAPIVersion2.KEY_DEVICE_ID + "=" + params.get(WPAPIVersion2.KEY_DEVICE_ID));
		}	
		if (params.containsKey(WPAPIVersion2.KEY_SEARCH_KEY)) {
			digest.append(WPAPIVersion2.KEY_SEARCH_KEY + "=" + params.get(WPAPIVersion2.KEY_SEARCH_KEY));
		}
		if (params.containsKey(WPAPIVersion2.KEY_LATITUDE)) {
			digest.append(WPAPIVersion2.KEY_LATITUDE + "=" + params.get(WPAPIVersion2.KEY_LATITUDE));
		}
		if (params.containsKey(WPAPIVersion2.KEY_LOCATION_ID)) {
			digest.append(WPAPIVersion2.KEY_LOCATION_ID + "=" + params.get(WPAPIVersion2.KEY_LOCATION_ID));
		}
		if (params.containsKey(WPAPIVersion2.KEY_LONGITUDE)) {
			digest.append(WPAPIVersion2.KEY_LONGITUDE + "=" + params.get(WPAPIVersion2.KEY_LONGITUDE));
		}
		if (params.containsKey(WPAPIVersion2.KEY_NONCE)) {
			digest.append(WPAPIVersion2.KEY_NONCE + "=" + params.get(WPAPIVersion2.KEY_NONCE));
		}	
		if (params.containsKey(WPAPIVersion2.KEY_PAGE)) {
			digest.append(WPAPIVersion2.KEY_PAGE + "=" + params.get(WPAPIVersion2.KEY_PAGE));
		}	
		if (params.containsKey(WPAPIVersion2.KEY_SORT)) {
			digest.append(WPAPIVersion2.KEY_SORT + "=" + params.get(WPAPIVersion2.KEY_SORT));
		}	
		if (params.containsKey(WPAPIVersion2.KEY_API_VERSION)) {
			digest.append(WPAPIVersion2.KEY_API_VERSION + "=" + params.get(WPAPIVersion2.KEY_API_VERSION));
		}
		if (params.containsKey(WPAPIVersion2.KEY_WHERE)) {
			digest.append(WPAPIVersion2.KEY_WHERE + "=" + params.get(WPAPIVersion2.KEY_WHERE));
		}

		// Logged before the secret is added so the secret never reaches the log
		WPLog.d(TAG, "Message Digest:" + digest.toString());

		// secret gets appended to the end
		digest.append(WPAPIVersion2.getInstance().getClientSecret());

		MessageDigest md5digest = MessageDigest.getInstance("MD5");
		md5digest.reset();
		md5digest.update(digest.toString().getBytes());
		// digest() returns 16 bytes, which the loop below turns into a 32-character hex string.
		byte[] md5bytes = md5digest.digest();

		StringBuffer hexString = new StringBuffer();
		for (int i=0; i<md5bytes.length; i++) {
			// Masking with 0xFF turns the signed byte into a value from 0 to 255, so byte -1
			// becomes ff. Values below 16 give one digit; for example, 10 gives a, so a 0 is
			// prepended to make 0a and keep two digits per byte.
			String hex = Integer.toHexString(0xFF & md5bytes[i]);
			if (hex.length() == 1) {
				hexString.append('0');
			}
			hexString.append(hex);
		}

		WPLog.d(TAG, "Generated security digest:" + hexString.toString());
		return hexString.toString();
	}	

}
