/*
 * Represents a business chain parsed from JSON, with an optional nearest listing whose geo
 * location becomes the chain's own, and maps it to the businessChain provider table. On insert,
 * getContentValues merges the geo location columns and, through putListingsInfo, the nearest
 * listing's distance and category id plus a neighborhood kept in static fields. That neighborhood
 * is taken from the first chain whose listing has neighborhoods and is then reused for every chain
 * inserted until clearData resets it. Provider.fromCursor rebuilds the chain, its geo location and
 * its nearest listing from one row.
 */
package com.galvanor.service.v2.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.galvanor.data.WPProviderOperationsBatch;

import org.json.JSONException;
import org.json.JSONObject;

public class WPBusinessChain extends WPDataObject 
{
	public String name;
	public String id;
	/**
	 * toJSON leaves this out when it is -1; optInt gives 0 when the JSON has no count.
	 */
	public int count;
	public String pinURL;
	public String logoURL;

	public WPGeoLocation
		geoLocation;

	/**
	 * Nearest listing from JSON or from the same cursor row; also the source of geoLocation and of
	 * the neighborhood data.
	 */
	public WPBusinessListing mNearestListing;

	/**
	 * Filled only by fromCursor from nearest_listing_distance; fromJSON never sets it.
	 */
	public double nearestListingDistace;

	public String neighborhoodId;
	public String neighborhoodName;
	public String categoryId;
	
	/**
	 * Shared by all chains: set once by putListingsInfo and kept until clearData, so every row
	 * inserted in between gets the same neighborhood.
	 */
	public static String CurrentNeighborHoodId = null;
	public static String CurrentNeighborHoodName = null;

	@Override
	public void fromJSON(JSONObject jsonObj) throws JSONException 
	{
		if (jsonObj != null) {
			name = jsonObj.optString("name");
			id = jsonObj.optString("id");
			count = jsonObj.optInt("count");
			pinURL = jsonObj.optString("pin_url");
			logoURL = jsonObj.optString("logo_url");
			// nearest_listing is optional; without it the listing and geoLocation stay as they
			// were.
			JSONObject jo = jsonObj.optJSONObject("nearest_listing");
			if(jo != null)
			{
				mNearestListing = new WPBusinessListing();
				mNearestListing.fromJSON(jo);
			}
			
			if(mNearestListing != null)
			{
				// Shares the listing's location object rather than copying it, so changes to one
				// show in the other.
				geoLocation = mNearestListing.geoLocation;
			}
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.putOpt("name", name);
		jsonObj.putOpt("id", id);
		// -1 marks an unknown count and is not written.
		if (count != -1)
			jsonObj.putOpt("count", count);
		jsonObj.putOpt("pin_url", pinURL);
		jsonObj.putOpt("logo_url", logoURL);
		if(mNearestListing != null)
		{
			jsonObj.putOpt("nearest_listing", mNearestListing.toJSON());
		}
		return jsonObj;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("name: " + name + "\n");
		result.append("id: " + id + "\n");
		result.append("count: " + count + "\n");
		result.append("pin_url: " + pinURL + "\n");
		result.append("logo_url: " + logoURL + "\n");
		return result.toString();
	}

	@Override
	public void insertData(WPProviderOperationsBatch operations) 
	{
		insertInBatch(Provider.CONTENT_URI, Provider.getContentValues(this), operations);
	}

	interface IDataBaseColumns {
		public static final String KEY = "key";
		public static final String NAME = "name";
		public static final String PIN_URL = "pin_url";
		public static final String LOGO_URL = "logo_url";
		public static final String COUNT = "count";
		public static final String NEAREST_LISTING_DISTANCE = "nearest_listing_distance";
		public static final String NEIGHBORHOOD_ID = "neighborhood_id";
		public static final String NEIGHBORHOOD_NAME = "neighborhood_name";
		public static final String CATEGORY_ID = "category_id";
	}

	/**
	 * Must run before inserting a new set of chains, or putListingsInfo keeps the neighborhood
	 * chosen for an earlier set.
	 */
	public static void clearData()
	{
		CurrentNeighborHoodId = null;
		CurrentNeighborHoodName = null;
	}
	
	public static final class Provider implements BaseColumns,
			IDataBaseColumns
	{
		public static final String TABLE_NAME = "businessChain";

		public static final Uri CONTENT_URI = Uri
				.parse("content://com.galvanor.data.localicious.provider/" + TABLE_NAME.toLowerCase());

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
				+ "/com.galvanor.businesschain";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
				+ "/com.galvanor.businesschain";

		public static ContentValues getContentValues(WPBusinessChain bizChain) 
		{
			ContentValues values = new ContentValues();
			if (bizChain.id != null)
				values.put(KEY, bizChain.id);
			if (bizChain.name != null)
				values.put(NAME, bizChain.name);
			if (bizChain.pinURL != null)
				values.put(PIN_URL, bizChain.pinURL);
			if (bizChain.logoURL != null)
				values.put(LOGO_URL, bizChain.logoURL);
			// Geo location columns, named by WPGeoLocation.Provider, go into the same row.
			if (bizChain.geoLocation != null)
				values.putAll(WPGeoLocation.Provider.getContentValues(bizChain.geoLocation));
			
			putListingsInfo(values, bizChain);
			
			// Written even when 0, unlike the other columns.
			values.put(COUNT, bizChain.count);

			return values;
		}

		/**
		 * The context is passed on to WPBusinessListing.Provider.fromCursor, which reads the
		 * nearest listing from this same row.
		 */
		public static WPBusinessChain fromCursor(Context context, Cursor c) 
		{
			WPBusinessChain result = new WPBusinessChain();

			int key = c.getColumnIndex(KEY);
			if (key != -1) 
			{
				result.id = c.getString(key);
			}

			int nameIdx = c.getColumnIndex(NAME);
			if (nameIdx != -1) 
			{
				result.name = c.getString(nameIdx);
			}

			int pinIdx = c.getColumnIndex(PIN_URL);
			if (pinIdx != -1) 
			{
				result.pinURL = c.getString(pinIdx);
			}

			int logoIdx = c.getColumnIndex(LOGO_URL);
			if (logoIdx != -1) 
			{
				result.logoURL = c.getString(logoIdx);
			}

			int countIdx = c.getColumnIndex(COUNT);
			if (countIdx != -1) 
			{
				result.count = c.getInt(countIdx);
			}

			int nldIdx = c.getColumnIndex(NEAREST_LISTING_DISTANCE);
			if (nldIdx != -1) 
			{
				result.nearestListingDistace = c.getDouble(nldIdx);
			}
			
			int nID = c.getColumnIndex(NEIGHBORHOOD_ID);
			if (nID != -1) 
			{
				result.neighborhoodId = c.getString(nID);
			}
			
			int nName = c.getColumnIndex(NEIGHBORHOOD_NAME);
			if (nName != -1) 
			{
				result.neighborhoodName = c.getString(nName);
			}

			int cID = c.getColumnIndex(CATEGORY_ID);
			if (cID != -1) 
			{
				result.categoryId = c.getString(cID);
			}
			
			// The geo location is read only when the row has a latitude column.
			int lati = c.getColumnIndex(WPGeoLocation.Provider.LATITUDE);
			if( lati!= -1)
			{
				result.geoLocation = WPGeoLocation.Provider.fromCursor(c);
			}
			
			WPBusinessListing listing = WPBusinessListing.Provider.fromCursor(context, c);
			// result is never null here, so only a non-null listing is attached.
			if(result != null && listing != null)
			{
				result.mNearestListing = listing;
			}
			
			return result;
		}	

		/**
		 * Adds nearest-listing columns only when a nearest listing exists; otherwise the distance,
		 * neighborhood and category columns are left out of the row.
		 */
		private static void putListingsInfo(ContentValues values, WPBusinessChain bizChain)
		{
			if(bizChain.mNearestListing != null)
			{
				// set the latest neighborhood
				if(TextUtils.isEmpty(CurrentNeighborHoodId))
				{
					WPLocation[] neighborhoods = bizChain.mNearestListing.neighborhoods;
					if(neighborhoods != null && neighborhoods.length > 0)
					{
						CurrentNeighborHoodId = neighborhoods[neighborhoods.length-1].id;
						CurrentNeighborHoodName = neighborhoods[neighborhoods.length-1].name + "," + bizChain.mNearestListing.city;
					}
				}
				
				values.put(NEAREST_LISTING_DISTANCE, bizChain.mNearestListing.distance);
				
				// Both neighborhood columns are written together once an id is known, even for
				// chains whose own listing had no neighborhoods.
				if (CurrentNeighborHoodId != null)
				{
					values.put(NEIGHBORHOOD_ID, CurrentNeighborHoodId);
					values.put(NEIGHBORHOOD_NAME, CurrentNeighborHoodName);
				
				}
				// category_id is written only when the listing has a category.
				if(bizChain.mNearestListing.category != null)
				{
					values.put(CATEGORY_ID, bizChain.mNearestListing.category.id);
				}
			}	
		}
	}
}
