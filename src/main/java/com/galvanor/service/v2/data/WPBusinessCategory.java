/*
 * Holds a business category parsed from JSON (name, id, tagline) and maps it to and from rows of
 * the businessCategory content provider table. fromJSON fills the fields, and insertData falls
 * back to a default business key when none is set, then queues a row built by
 * Provider.getContentValues into the batch. Provider.fromCursor rebuilds a category from a cursor
 * row, reading only the columns present. businessKey never comes from JSON, so the caller sets it
 * before insertData or every such row shares the default key.
 */
package com.galvanor.service.v2.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.galvanor.data.WPProviderOperationsBatch;

import org.json.JSONException;
import org.json.JSONObject;

public class WPBusinessCategory extends WPDataObject
{
	/**
	 * Format pattern for a selection clause: the first argument becomes the quoted category_id to
	 * match, and only rows with a name are matched, e.g. String.format(selectionCondition, "42")
	 * gives "category_id = '42' and name NOT NULL".
	 */
	public static final String selectionCondition = Provider.CATEGORY_ID + " = '%1$s' and " + Provider.NAME + " NOT NULL";
	/**
	 * Key stored in business_key when a category is inserted without one, so all such rows share
	 * this value.
	 */
	public static final String DEFAULT_CATEGORY_BUSINESS_KEY = "default_category_business_key";
	public static final String STORE_LOCATOR_CATEGORY = "store_locator_category";
	
	public String name;
	public String id;
	public String tagline;
	public String businessKey; // This one is not on JSON. set internally.
	
	@Override
	public void fromJSON(JSONObject jsonObj) 
	{
		if (jsonObj != null) 
		{
			// optString never returns null, so after a non-null object every text field is set and
			// getContentValues writes all of these columns; a null object leaves the fields
			// unchanged.
			name = jsonObj.optString("name");
			id = jsonObj.optString("id");
			tagline = jsonObj.optString("tagline");
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException 
	{
		JSONObject jsonObj = new JSONObject();
		// putOpt skips null values, so unset fields are left out of the output; businessKey is
		// never written.
		jsonObj.putOpt("name", name);
		jsonObj.putOpt("id", id);
		jsonObj.putOpt("tagline", tagline);
		return jsonObj;	
	}
	
	@Override
	public String toString() 
	{
		StringBuffer result = new StringBuffer();
		result.append("name: " + name + "\n");
		result.append("id: " + id + "\n");
		result.append("tagline: " + tagline + "\n");
		return result.toString();
	}
	
	@Override	
	public void insertData(WPProviderOperationsBatch operations)
	{
		// Assigns the default into the object itself, so it stays set for any later insert of the
		// same instance.
		if(TextUtils.isEmpty(businessKey))
		{
			businessKey = DEFAULT_CATEGORY_BUSINESS_KEY;
		}
		insertInBatch(Provider.CONTENT_URI, Provider.getContentValues(this), operations);
	}
	
	/**
	 * Column names of the businessCategory table; CATEGORY_ID stores the JSON id field.
	 */
	interface IDataBaseColumns 
	{
		public static final String CATEGORY_ID = "category_id";
		public static final String BUSINESS_KEY = "business_key"; // not used on JSON.
		public static final String NAME = "name";
		public static final String TAGLINE = "tagline";
	}
	
	public static final class Provider implements BaseColumns, IDataBaseColumns
	{
		public static final String TABLE_NAME = "businessCategory";

		/**
		 * The path segment is the lowercased table name, giving ".../businesscategory".
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.galvanor.data.localicious.provider/" + TABLE_NAME.toLowerCase());

		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.galvanor.businesscategory";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.galvanor.businesscategory";	
		
		/**
		 * Only non-null fields are put, so a partly filled category yields a row with fewer
		 * columns and the table's defaults apply to the rest.
		 */
		public static ContentValues getContentValues(WPBusinessCategory category) 
		{
			ContentValues values = new ContentValues();
			if (category.id != null)
				values.put(CATEGORY_ID, category.id);
			if (category.businessKey != null)
				values.put(BUSINESS_KEY, category.businessKey);		
			if (category.name != null)
				values.put(NAME, category.name);		
			if (category.tagline != null)
				values.put(TAGLINE, category.tagline);				
			return values;
		}

		/**
		 * The cursor must already be on a row; each field is read only when getColumnIndex finds
		 * its column (it returns -1 otherwise), so a narrow projection leaves the other fields
		 * null.
		 */
		public static WPBusinessCategory fromCursor(Cursor c) {
			WPBusinessCategory result = new WPBusinessCategory();
			
			int idIdx = c.getColumnIndex(CATEGORY_ID);
			if (idIdx != -1) 
			{
				result.id = c.getString(idIdx);
			}

			int bindex = c.getColumnIndex(BUSINESS_KEY);
			if (bindex != -1) 
			{
				result.businessKey = c.getString(bindex);
			}
			
			int nameIdx = c.getColumnIndex(NAME);
			if (nameIdx != -1) 
			{
				result.name = c.getString(nameIdx);
			}

			int taglineIdx = c.getColumnIndex(TAGLINE);
			if (taglineIdx != -1) 
			{
				result.tagline = c.getString(taglineIdx);
			}			
			
			return result;
		}
	}
}
