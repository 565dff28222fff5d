/*
 * Represents a link as an href plus a display name, converting it to and from JSON and to one
 * delimited string for storage. The Provider helpers join url and name with WPURL_DELIMITER and
 * split them apart again, so both directions depend on that one constant.
 */
package com.galvanor.service.v2.data;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WPURL extends WPDataObject {

	/**
	 * split treats this as a regular expression; it has no metacharacters, so it matches
	 * literally.
	 */
	public static final String WPURL_DELIMITER = "__URL__";
	
	public String url;
	public String name;
	
	@Override
	public void fromJSON(JSONObject jObject) throws JSONException {
		if (jObject != null) {
			// optString returns an empty string, not null, when the key is missing.
			url = jObject.optString("href");
			name = jObject.optString("name");
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jObject = new JSONObject();
		// putOpt skips null values, so an unset field leaves its key out.
		jObject.putOpt("href", url);
		jObject.putOpt("name", name);
		return jObject;
	}
	
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("href: " + url + "\n");
		result.append("name: " + name + "\n");
		return result.toString();
	}

	interface IDataBaseColumns {
		public static final String URL_TYPE = "url_type";
	}
	
	public final static class Provider implements IDataBaseColumns {
		
		/**
		 * Example: url "page" and name "Home" give "page__URL__Home"; StringBuffer appends a null
		 * field as the text null.
		 */
		public static String getContentString(WPURL wpUrl) {
			String retVal = null;
			if (wpUrl != null) {
				StringBuffer contentString = new StringBuffer();
				contentString.append(wpUrl.url);
				contentString.append(WPURL.WPURL_DELIMITER);
				contentString.append(wpUrl.name);
				retVal = contentString.toString();
			}
			return retVal;
		}
		
		/**
		 * Example: "page__URL__Home" gives url page and name Home, while "page__URL__" yields one
		 * token because split drops trailing empty strings, leaving name null; empty or null input
		 * returns null.
		 */
		public static WPURL getWPURLFromString(String content) {
			WPURL retVal = null;
			if (!TextUtils.isEmpty(content)) {
				String[] tokens = content.split(WPURL.WPURL_DELIMITER);
				if (tokens != null) {
					retVal = new WPURL();
					for(int i = 0; i < tokens.length; i++) {
						if (i == 0) {
							retVal.url = tokens[0];
						} else {
							retVal.name = tokens[1];
						}
					}
				}
			}
			
			return retVal;
		}
	}
}
