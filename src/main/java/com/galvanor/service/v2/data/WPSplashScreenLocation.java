/*
 * Holds one named latitude/longitude point, read from JSON and kept as a row of the
 * splashScreenGeodata table. fromJSON fills the fields, and Provider.getContentValues turns them
 * into columns. insertData passes those columns to the inherited insertInBatch with the caller's
 * batch. Provider.fromCursor builds an object back from a row.
 */
package com.galvanor.service.v2.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galvanor.data.LocaliciousContentProvider;
import com.galvanor.data.WPProviderOperationsBatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * class which encapsulates single instance of splash screen location
 * 
 */
public class WPSplashScreenLocation extends WPDataObject {

	public double lat;
	public double lon;
	public String name;

	@Override
	public void fromJSON(JSONObject jsonObject) {

		if (jsonObject != null) {
			// optDouble gives NaN for a missing or non-numeric coordinate, and optString gives ""
			// for a missing name. A null argument leaves the fields as they were.
			lat = jsonObject.optDouble("lat");
			lon = jsonObject.optDouble("lon");
			name = jsonObject.optString("name");
		}
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("lat: " + Double.toString(lat) + "\n");
		result.append("lon: " + Double.toString(lon) + "\n");
		result.append("name: " + name + "\n");
		return result.toString();
	}

	public WPSplashScreenLocation(double lat, double lon, String name) {
		this.lat = lat;
		this.lon = lon;
		this.name = name;
	}

	/**
	 * fromCursor starts from this constructor, so a row lacking a column comes back with 0.0
	 * coordinates or an empty name rather than NaN or null.
	 */
	public WPSplashScreenLocation() {
		this.lat = 0.0;
		this.lon = 0.0;
		this.name = "";
	}

	/**
	 * List of database columns.
	 * 
	 */
	interface IDataBaseColumns {

		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		public static final String NAME = "name";

	}

	public static final class Provider implements BaseColumns, IDataBaseColumns {

		public static final String TABLE_NAME = "splashScreenGeodata";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ LocaliciousContentProvider.AUTHORITY + "/"
				+ TABLE_NAME.toLowerCase());

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.galvanor.splashscreengeodata";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.galvanor.splashscreengeodata";

		public static ContentValues getContentValues(
				WPSplashScreenLocation wpsplashLocation) {
			ContentValues values = new ContentValues();

			// NaN coordinates, as fromJSON leaves them for missing keys, are not stored, so the
			// row omits that column.
			if (!Double.isNaN(wpsplashLocation.lat)) {
				values.put(LATITUDE, wpsplashLocation.lat);
			}
			if (!Double.isNaN(wpsplashLocation.lon)) {
				values.put(LONGITUDE, wpsplashLocation.lon);
			}
			if (wpsplashLocation.name != null) {
				values.put(NAME, wpsplashLocation.name);
			}

			return values;
		}

		public static WPSplashScreenLocation fromCursor(Cursor c) {
			WPSplashScreenLocation wpsplashLocation = new WPSplashScreenLocation();
			// Each column is read only when the cursor has it (index -1 means absent); otherwise
			// the constructor's default stays.
			int idx = c.getColumnIndex(IDataBaseColumns.LATITUDE);
			if (idx != -1) {
				wpsplashLocation.lat = c.getDouble(idx);
			}
			idx = c.getColumnIndex(IDataBaseColumns.LONGITUDE);
			if (idx != -1) {
				wpsplashLocation.lon = c.getDouble(idx);
			}
			idx = c.getColumnIndex(IDataBaseColumns.NAME);
			if (idx != -1) {
				wpsplashLocation.name = c.getString(idx);
			}

			return wpsplashLocation;
		}
	}

	@Override
	public void insertData(WPProviderOperationsBatch wpProviderOps) {
		insertInBatch(Provider.CONTENT_URI, Provider.getContentValues(this),
				wpProviderOps);
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		return null;
	}

}
