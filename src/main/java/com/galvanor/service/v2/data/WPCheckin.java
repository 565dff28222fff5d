/*
 * A check-in: a location-services object plus the user who made it and a creation time. fromJSON
 * fills the parent fields and then the user and time; insertData queues a row built from the
 * parent's content values plus created_at and the user columns. Provider.fromCursor rebuilds it
 * from a row by copying the parent object and adding the time and user.
 */
package com.galvanor.service.v2.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.galvanor.data.WPProviderOperationsBatch;

import org.json.JSONException;
import org.json.JSONObject;

public class WPCheckin extends WPLocationServicesDataObject {
	/**
	 * Check-ins and comments both insert through the CONTENT_URI inherited from
	 * WPLocationServicesDataObject.Provider; a null text column sets check-ins apart from
	 * comments, whose pattern asks for text NOT NULL.
	 */
	public static final String selectionCondition = "business_key"
			+ " = '%1$s' and " + "text" + " IS NULL";
	public WPUser user;
	public double createdAt;

	public WPCheckin() {
	};

	/**
	 * Used by fromCursor to take the parent's fields from an object read from the same row.
	 */
	public WPCheckin(WPLocationServicesDataObject copyMe) {
		super(copyMe);
	};

	@Override
	public void fromJSON(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			super.fromJSON(jsonObj);
			// A user object is always created, even when the JSON has no "user" entry.
			user = new WPUser();
			user.fromJSON(jsonObj.optJSONObject("user"));

			// optDouble gives NaN when created_at is missing.
			createdAt = jsonObj.optDouble("created_at");
		}
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(super.toString());
		result.append("user: " + user.toString() + "\n");
		result.append("createdAt: " + createdAt + "\n");
		return result.toString();
	}

	@Override
	public void insertData(WPProviderOperationsBatch operations) {
		insertInBatch(Provider.CONTENT_URI, Provider.getContentValues(this),
				operations);
	}

	public static final class Provider extends
			WPLocationServicesDataObject.Provider {
		public static ContentValues getContentValues(WPCheckin checkin) {
			ContentValues values = WPLocationServicesDataObject.Provider
					.getContentValues(checkin);

			values.put(CREATED_AT, checkin.createdAt);
			values.putAll(WPUser.Provider.getContentValues(checkin.user));
			return values;
		}

		public static WPCheckin fromCursor(Cursor c) {
			WPCheckin result = new WPCheckin(
					WPLocationServicesDataObject.Provider.fromCursor(c));

			int creatdIdx = c.getColumnIndex(CREATED_AT);
			if (creatdIdx != -1) {
				result.createdAt = c.getDouble(creatdIdx);
			}

			result.user = WPUser.Provider.fromCursor(c);

			return result;
		}
	}
}
