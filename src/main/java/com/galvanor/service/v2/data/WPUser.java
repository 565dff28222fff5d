/*
 * Extends the location-services base record with a display name, user name and image URL, filled
 * from JSON and mapped to database rows through the nested Provider. The Provider starts from the
 * base class's ContentValues and cursor mapping and then adds this class's own columns, so base
 * fields are handled only in the parent. getUserId derives an identifier from the inherited
 * provider fields.
 */
package com.galvanor.service.v2.data;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class WPUser extends WPLocationServicesDataObject {

	public String name;
	public String userName;
	public String imageUrl;
    	
	
	public WPUser() { }

	/**
	 * Copies the base fields from an already-built record; fromCursor uses this to wrap the base
	 * row it reads.
	 */
	public WPUser(WPLocationServicesDataObject source) {
		super(source);
	}
	
	@Override
	public void fromJSON(JSONObject jObject) throws JSONException {
		if (jObject != null) {
			// Base fields are parsed first from the same object, then the user fields; missing
			// keys become empty strings.
			super.fromJSON(jObject);
			name = jObject.optString("name");
			userName = jObject.optString("username");
			imageUrl = jObject.optString("image_url");
		}
	}
		
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(super.toString());
		result.append("name: " + name + "\n");
		result.append("userName: " + userName + "\n");
		result.append("imageUrl: " + imageUrl + "\n");
		
		return result.toString();
	}
	
	/**
	 * Joins provider and providerId with a colon, falling back to name when providerId is null or
	 * empty; for example provider fb with empty providerId and name Ann gives fb:Ann.
	 */
	public String getUserId() {
		StringBuffer result = new StringBuffer();
		result.append(provider);
		if ((providerId == null) || (providerId.length() == 0)) {
			result.append(":" + name);
		} else {
			result.append(":" + providerId);
		}
		return result.toString();
	}
	
	static interface IDataBaseColumns {
		static final String NAME = "name";
		static final String USERNAME = "username";
		static final String IMAGE_URL = "image_url";
	}

    public final static class Provider implements IDataBaseColumns {
    	
    	public static ContentValues getContentValues(WPUser entry) {
    		// Base columns come from the parent Provider; only name and image URL are added here.
    		ContentValues retVal = WPLocationServicesDataObject.Provider.getContentValues(entry);
    		
    		retVal.put(NAME, entry.name);
    		retVal.put(IMAGE_URL, entry.imageUrl);
			return retVal;
    	}
    	
    	public static WPUser fromCursor(Cursor cursor) {
    		// The base row is read first and its fields copied into a new WPUser before the user
    		// columns are applied.
    		WPUser retVal = new WPUser(WPLocationServicesDataObject.Provider.fromCursor(cursor));
    		
        	int columnIndex = -1;

    		// getColumnIndex returns -1 for a column absent from the cursor, which leaves that
    		// field null.
    		columnIndex = cursor.getColumnIndex(NAME);
        	if (columnIndex != -1) {
        		retVal.name = cursor.getString(columnIndex);
        	}
    		columnIndex = cursor.getColumnIndex(IMAGE_URL);
        	if (columnIndex != -1) {
        		retVal.imageUrl = cursor.getString(columnIndex);
        	}
    		return retVal;
    	}
    }

}
