/*
 * Models one review from a business detail response and stores a reduced copy of it in a content
 * provider table. fromJSON and toJSON map the JSON fields and build a WPURL for each nested link
 * object. Provider's getContentValues and fromCursor persist only the business key, title, excerpt
 * and rating. insertData sends those values into the caller's batch, and WPReviewSummary later
 * reads the rows back by business key. Reviews rebuilt from the database therefore carry no date,
 * user, attribution or image links.
 */
package com.galvanor.service.v2.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galvanor.data.LocaliciousContentProvider;
import com.galvanor.data.WPProviderOperationsBatch;
import com.galvanor.util.WPLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reviews array element object from the business & phone detail requests..
 * 
 */
public class WPReview extends WPDataObject {

	/**
	 * Date of the review.
	 */
	public String date;
	/**
	 * Neither fromJSON nor toJSON touches this field. When it is null, getContentValues omits the
	 * business_key column, so the row is not matched by WPReviewSummary's query on that key.
	 */
	public String businessKey;
	/**
	 * The rating for the review.
	 */
	public int rating;

	/**
	 * Link to an image that represents that rating.
	 */
	public WPURL ratingImageURL;
	public WPURL ratingImageURLSmall;

	/**
	 * The title of the review.
	 */
	public String title;

	/**
	 * An excerpt of the review.
	 */
	public String excerpt;

	/**
	 * Link to the review (excerpt) on the page.
	 */
	public WPURL reviewPage;

	/**
	 * The reviewer name.
	 */
	public String userName;

	/**
	 * Link to a photo of the reviewer.
	 */
	public WPURL photoImageURL;
	public WPURL photoImageURLSmall;

	/**
	 * Link to the page for the reviewer.
	 */
	public WPURL reviewerURL;

	/**
	 * Logo for the attribution of the review.
	 */
	public WPURL attributionLogoURL;

	/**
	 * Text for the attribution of the review.
	 */
	public String attributionText;

	private static final String TAG = "WPReview";

	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {

		// A null argument leaves every field unchanged. optString yields "" and optInt yields 0
		// for absent keys, so strings parsed here are empty rather than null.
		if (jsonObject != null) {
			date = jsonObject.optString("date");
			rating = jsonObject.optInt("rating");
			// Each nested link is built only when its key holds a JSON object. A missing key or a
			// non-object value leaves the field as it was, which is null on a new object, and
			// toJSON and toString then skip it.
			JSONObject JsonObj = jsonObject.optJSONObject("rating_img_url");
			if (JsonObj != null) {
				ratingImageURL = new WPURL();
				ratingImageURL.fromJSON(JsonObj);
			}
			JsonObj = jsonObject.optJSONObject("rating_img_url_small");
			if (JsonObj != null) {
				ratingImageURLSmall = new WPURL();
				ratingImageURLSmall.fromJSON(JsonObj);
			}
			title = jsonObject.optString("title");
			excerpt = jsonObject.optString("text_excerpt");
			JsonObj = jsonObject.optJSONObject("url");
			if (JsonObj != null) {
				reviewPage = new WPURL();
				reviewPage.fromJSON(JsonObj);
			}
			userName = jsonObject.optString("user_name");
			JsonObj = jsonObject.optJSONObject("user_photo_url");
			if (JsonObj != null) {
				photoImageURL = new WPURL();
				photoImageURL.fromJSON(JsonObj);
			}
			JsonObj = jsonObject.optJSONObject("user_photo_url_small");
			if (JsonObj != null) {
				photoImageURLSmall = new WPURL();
				photoImageURLSmall.fromJSON(JsonObj);
			}
			JsonObj = jsonObject.optJSONObject("user_url");
			if (JsonObj != null) {
				reviewerURL = new WPURL();
				reviewerURL.fromJSON(JsonObj);
			}
			JsonObj = jsonObject.optJSONObject("attribution_logo");
			if (JsonObj != null) {
				attributionLogoURL = new WPURL();
				attributionLogoURL.fromJSON(JsonObj);
			}
			attributionText = jsonObject.optString("attribution_text");
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		// putOpt drops null values, so unset strings are omitted. The rating is always written, as
		// 0 when never set.
		jsonObject.putOpt("date", date);
		jsonObject.put("rating", rating);
		// Nested links are serialised through WPURL.toJSON under the same keys fromJSON reads, so
		// a round trip keeps them.
		if (ratingImageURL != null) {
			jsonObject.putOpt("rating_img_url", ratingImageURL.toJSON());
		}
		if (ratingImageURLSmall != null) {
			jsonObject.putOpt("rating_img_url_small",
					ratingImageURLSmall.toJSON());
		}
		jsonObject.putOpt("title", title);
		jsonObject.putOpt("text_excerpt", excerpt);
		if (reviewPage != null) {
			jsonObject.putOpt("url", reviewPage.toJSON());
		}
		jsonObject.putOpt("user_name", userName);
		if (photoImageURL != null) {
			jsonObject.putOpt("user_photo_url", photoImageURL.toJSON());
		}
		if (photoImageURLSmall != null) {
			jsonObject.putOpt("user_photo_url_small",
					photoImageURLSmall.toJSON());
		}

		if (reviewerURL != null) {
			jsonObject.putOpt("user_url", reviewerURL.toJSON());
		}
		if (attributionLogoURL != null) {
			jsonObject.putOpt("attribution_logo", attributionLogoURL.toJSON());
		}
		jsonObject.putOpt("attribution_text", attributionText);

		return jsonObject;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("href: " + date + "\n");
		result.append("rating: " + rating + "\n");
		// Each nested link is printed only when present, after a header naming its JSON key.
		if (ratingImageURL != null) {
			result.append("--- rating_img_url ---\n");
			result.append(ratingImageURL.toString());
		}

		if (ratingImageURLSmall != null) {
			result.append("--- rating_img_url_small ---\n");
			result.append(ratingImageURLSmall.toString());
		}

		result.append("title: " + title + "\n");
		result.append("text_excerpt: " + excerpt + "\n");

		if (reviewPage != null) {
			result.append("--- url (review page) ---\n");
			result.append(reviewPage.toString());
		}

		result.append("user_name: " + userName + "\n");

		if (photoImageURL != null) {
			result.append("--- user_photo_url ---\n");
			result.append(photoImageURL.toString());
		}
		if (photoImageURLSmall != null) {
			result.append("--- user_photo_url_small ---\n");
			result.append(photoImageURLSmall.toString());
		}
		if (reviewerURL != null) {
			result.append("--- user_url ---\n");
			result.append(reviewerURL.toString());
		}
		if (attributionLogoURL != null) {
			result.append("--- attribution_logo ---\n");
			result.append(attributionLogoURL.toString());
		}
		result.append("attribution_text: " + attributionText + "\n");

		return result.toString();
	}

	/**
	 * List of database columns.
	 * 
	 */
	interface IDataBaseColumns {

		public static final String TITLE = "title";
		public static final String EXCERPT = "excerpt";
		public static final String RATING = "rating";
		public static final String BUSINESS_KEY = "business_key";

	}

	public static final class Provider implements BaseColumns, IDataBaseColumns {

		public static final String TABLE_NAME = "businessReview";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ LocaliciousContentProvider.AUTHORITY + "/"
				+ TABLE_NAME.toLowerCase());

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.galvanor.businessreview";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.galvanor.businessreview";

		/**
		 * Only four columns are stored; every other field has no column and is dropped on insert.
		 */
		public static ContentValues getContentValues(WPReview wpReview) {
			ContentValues values = new ContentValues();
			WPLog.d(TAG, "business Key = " + wpReview.businessKey);
			// Null strings are left out of the values, so those columns are absent from the
			// insert. The rating is always put, as 0 when never set.
			if (wpReview.businessKey != null) {
				values.put(BUSINESS_KEY, wpReview.businessKey);
			}
			if (wpReview.title != null) {
				values.put(TITLE, wpReview.title);
			}
			if (wpReview.excerpt != null) {
				values.put(EXCERPT, wpReview.excerpt);
			}

			values.put(RATING, wpReview.rating);

			return values;
		}

		/**
		 * Reads each column by name and skips any column the cursor lacks (index -1). A review
		 * built here has only business key, title, excerpt and rating; all else is null, and the
		 * rating is 0 when its column is missing.
		 */
		public static WPReview fromCursor(Cursor c) {
			WPReview wpReview = new WPReview();
			int idx = c.getColumnIndex(IDataBaseColumns.BUSINESS_KEY);
			if (idx != -1) {
				wpReview.businessKey = c.getString(idx);
			}
			idx = c.getColumnIndex(IDataBaseColumns.TITLE);
			if (idx != -1) {
				wpReview.title = c.getString(idx);
			}
			WPLog.d(TAG, "getting excerpt");
			idx = c.getColumnIndex(IDataBaseColumns.EXCERPT);
			if (idx != -1) {
				wpReview.excerpt = c.getString(idx);
			}
			idx = c.getColumnIndex(IDataBaseColumns.RATING);
			if (idx != -1) {
				wpReview.rating = c.getInt(idx);
			}
			return wpReview;
		}
	}

	/**
	 * Writes only what getContentValues produces, so businessKey has to be set beforehand for
	 * WPReviewSummary's key query to find the row.
	 */
	@Override
	public void insertData(WPProviderOperationsBatch wpProviderOps) {
		WPLog.d(TAG, "inserting review in batch");
		insertInBatch(Provider.CONTENT_URI, Provider.getContentValues(this),
				wpProviderOps);
	}

}
