/*
 * A comment: a location-services object plus its text, author and creation time. fromJSON parses
 * the parent fields and then these; insertData queues a row of the parent's content values with
 * text, created_at and the user columns added. Provider.fromCursor rebuilds it from one row. Rows
 * share the check-in table URI and are told apart by a non-null text column.
 */
package com.galvanor.service.v2.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.galvanor.data.WPProviderOperationsBatch;

import org.json.JSONException;
import org.json.JSONObject;

public class WPComment extends WPLocationServicesDataObject {
	/**
	 * Format pattern matching one business key and only rows with text, e.g.
	 * String.format(selectionCondition, "b1") gives "business_key = 'b1' and text NOT NULL".
	 */
	public static final String selectionCondition = "business_key"
			+ " = '%1$s' and " + Provider.TEXT + " NOT NULL";
	public String text;
	public WPUser user;
	public double createdAt;

	public WPComment() {
	};

	public WPComment(WPLocationServicesDataObject copyMe) {
		super(copyMe);
	};

	@Override
	public void fromJSON(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) {
			super.fromJSON(jsonObj);
			// optString never returns null, so a parsed comment always has non-null text and
			// matches selectionCondition once stored.
			text = jsonObj.optString("text");

			user = new WPUser();
			user.fromJSON(jsonObj.optJSONObject("user"));

			createdAt = jsonObj.optDouble("created_at");
		}
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(super.toString());
		result.append("text: " + text + "\n");
		result.append("user: " + user.toString() + "\n");
		result.append("createdAt: " + createdAt + "\n");
		return result.toString();
	}

	@Override
	public void insertData(WPProviderOperationsBatch operations) {
		insertInBatch(Provider.CONTENT_URI, Provider.getContentValues(this),
				operations);
	}

	interface IDataBaseColumns {
		public static final String TEXT = "text";
	}

	public static final class Provider extends
			WPLocationServicesDataObject.Provider implements IDataBaseColumns {

		public static ContentValues getContentValues(WPComment comment) {
			ContentValues values = WPLocationServicesDataObject.Provider
					.getContentValues(comment);

			// Text is put even when null; an unparsed comment then stores a null text and matches
			// the check-in pattern instead.
			values.put(TEXT, comment.text);
			values.put(CREATED_AT, comment.createdAt);
			values.putAll(WPUser.Provider.getContentValues(comment.user));
			return values;
		}

		/**
		 * The cursor must be on a row; the parent fields are read first, then text and created_at
		 * when those columns exist, and the user from the same row.
		 */
		public static WPComment fromCursor(Cursor c) {
			WPComment result = new WPComment(
					WPLocationServicesDataObject.Provider.fromCursor(c));

			int textIdx = c.getColumnIndex(TEXT);
			if (textIdx != -1) {
				result.text = c.getString(textIdx);
			}

			int creatdIdx = c.getColumnIndex(CREATED_AT);
			if (creatdIdx != -1) {
				result.createdAt = c.getDouble(creatdIdx);
			}

			result.user = WPUser.Provider.fromCursor(c);

			return result;
		}
	}
}
