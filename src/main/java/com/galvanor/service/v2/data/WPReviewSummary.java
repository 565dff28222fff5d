/*
 * Holds a business's review summary (average rating, review count, image links and the review
 * list), parsed from JSON and written back to it. fromJSON builds nested WPURL and WPReview
 * objects, and toJSON reverses this. Provider.getContentValues persists only the rating, count and
 * review page URL. Provider.fromCursor reads these back, wraps the URL string in a new WPURL, then
 * queries the WPReview table by business key to refill the reviews array.
 */
package com.galvanor.service.v2.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Review summary object in the business & phone request.
 * 
 */
public class WPReviewSummary extends WPDataObject {

	/**
	 * Average rating.
	 */
	public double averageRating;

	/**
	 * URL for a photo that represents the reviews.
	 */
	public WPURL photoURL;
	public WPURL photoURLSmall;
	/**
	 * URL for a graphical representation of the average rating.
	 */
	public WPURL ratingURL;
	public WPURL ratingURLSmall;

	/**
	 * Number of reviews on the business site.
	 */
	public int reviewCount;

	/**
	 * URL of the review site for the business.
	 */
	public WPURL reviewURL;

	/**
	 * Reviews from the site. Null if none exist.
	 */
	public WPReview reviews[];



	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {

		if (jsonObject != null) {
			// optDouble yields NaN when the key is absent or not numeric, and toJSON checks for
			// NaN so it can leave avg_rating out.
			averageRating = jsonObject.optDouble("avg_rating");
			JSONObject JsonObj = jsonObject.optJSONObject("photo_url");
			if (JsonObj != null) {
				photoURL = new WPURL();
				photoURL.fromJSON(JsonObj);
			}
			JsonObj = jsonObject.optJSONObject("photo_url_small");
			if (JsonObj != null) {
				photoURLSmall = new WPURL();
				photoURLSmall.fromJSON(JsonObj);
			}
			JsonObj = jsonObject.optJSONObject("rating_img_url");
			if (JsonObj != null) {
				ratingURL = new WPURL();
				ratingURL.fromJSON(JsonObj);
			}
			JsonObj = jsonObject.optJSONObject("rating_img_url_small");
			if (JsonObj != null) {
				ratingURLSmall = new WPURL();
				ratingURLSmall.fromJSON(JsonObj);
			}
			reviewCount = jsonObject.optInt("review_count");
			JsonObj = jsonObject.optJSONObject("url");
			if (JsonObj != null) {
				reviewURL = new WPURL();
				reviewURL.fromJSON(JsonObj);
			}
			// The array gets one slot per JSON element, filled in order. getJSONObject throws
			// JSONException if an element is not an object, leaving reviews holding a partly
			// filled array.
			JSONArray reviewsArray = jsonObject.optJSONArray("reviews");
			if (reviewsArray != null) {
				reviews = new WPReview[reviewsArray.length()];
				for (int i = 0; i < reviewsArray.length(); i++) {
					WPReview wpreview = new WPReview();
					wpreview.fromJSON(reviewsArray.getJSONObject(i));
					reviews[i] = wpreview;
				}
			}

		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		// NaN marks an absent rating, as produced by optDouble, so it is skipped rather than
		// written.
		if (!Double.isNaN(averageRating)) {
			jsonObject.putOpt("avg_rating", averageRating);
		}
		if (photoURL != null) {
			jsonObject.putOpt("photo_url", photoURL.toJSON());
		}
		if (photoURLSmall != null) {
			jsonObject.putOpt("photo_url_small", photoURLSmall.toJSON());
		}
		if (ratingURL != null) {
			jsonObject.putOpt("rating_img_url", ratingURL.toJSON());
		}
		if (ratingURLSmall != null) {
			jsonObject.putOpt("rating_img_url_small", ratingURLSmall.toJSON());
		}

		// A count of -1 is left out; any other value, including the default 0, is written.
		if (reviewCount != -1) {
			jsonObject.put("review_count", reviewCount);
		}
		if (reviewURL != null) {
			jsonObject.putOpt("url", reviewURL.toJSON());
		}

		// Every element must be non-null because each one is serialised with toJSON; array order
		// is kept.
		if (reviews != null) {
			JSONArray reviewsArray = new JSONArray();
			for (int i = 0; i < reviews.length; i++) {
				reviewsArray.put(reviews[i].toJSON());
			}
			jsonObject.put("reviews", reviewsArray);
		}

		return jsonObject;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("avg_rating: " + averageRating + "\n");
		if (photoURL != null) {
			result.append("--- photo_url ---\n");
			result.append(photoURL.toString());
		}
		if (photoURLSmall != null) {
			result.append("--- photo_url_small ---\n");
			result.append(photoURLSmall.toString());
		}

		if (ratingURL != null) {
			result.append("--- rating_img_url ---\n");
			result.append(ratingURL.toString());
		}
		if (ratingURLSmall != null) {
			result.append("--- rating_img_url_small ---\n");
			result.append(ratingURLSmall.toString());
		}
		result.append("review_count: " + reviewCount + "\n");

		if (reviewURL != null) {
			result.append("--- review url ---\n");
			result.append(reviewURL.toString());
		}

		// Reviews are numbered from 0 in array order.
		if (reviews != null) {
			for (int i = 0; i < reviews.length; i++) {
				result.append("--- Review #" + i + " ---\n");
				result.append(reviews[i].toString());
			}
		}
		return result.toString();
	}
	
	public static final class Provider implements IDataBaseColumns {

		public static ContentValues getContentValues(
				WPReviewSummary wpReviewSummary) {
			ContentValues values = new ContentValues();

			// Rating and count are always put, even when unset. For the review page, only the url
			// string of the WPURL is kept.
			values.put(AVERAGE_RATING, wpReviewSummary.averageRating);
			values.put(REVIEW_COUNT, wpReviewSummary.reviewCount);
			if (wpReviewSummary.reviewURL != null) {
				values.put(REVIEW_URL, wpReviewSummary.reviewURL.url);
			}

			return values;
		}
		
		/**
		 * businessKey is not read from the cursor; it selects which stored reviews populateReviews
		 * attaches.
		 */
		public static WPReviewSummary fromCursor(Context context, Cursor c,
				String businessKey) {
			WPReviewSummary wpReviewSummary = new WPReviewSummary();

			int idx = c.getColumnIndex(IDataBaseColumns.AVERAGE_RATING);
			if (idx != -1) {
				wpReviewSummary.averageRating = c.getDouble(idx);
			}
			idx = c.getColumnIndex(IDataBaseColumns.REVIEW_COUNT);
			if (idx != -1) {
				wpReviewSummary.reviewCount = c.getInt(idx);
			}
			idx = c.getColumnIndex(IDataBaseColumns.REVIEW_URL);
			if (idx != -1) {
				// This runs whenever the column exists, so a null stored URL still yields a WPURL
				// whose url is null.
				wpReviewSummary.reviewURL = getReviewURL(c.getString(idx));
			}

			// Runs a second query through the context's ContentResolver after the summary columns
			// are read. The passed cursor is neither moved nor closed here.
			populateReviews(context, wpReviewSummary, businessKey);

			return wpReviewSummary;
		}
	}
	
	private static void populateReviews(Context context,
			WPReviewSummary wpReviewSummary, String businessUID) {
		Cursor reviewCursor = null;
		try {
			ContentResolver reviewContentResolver = context
					.getContentResolver();

			// Bound as an argument; a null key still matches the text "null"
			reviewCursor = reviewContentResolver.query(
					WPReview.Provider.CONTENT_URI, null, WPReview.Provider.BUSINESS_KEY
							+ " = ?", new String[] { String.valueOf(businessUID) }, null);

			// A null or empty cursor leaves reviews untouched, which is null on the fresh object
			// from fromCursor.
			if (reviewCursor != null && reviewCursor.getCount() > 0) {
				wpReviewSummary.reviews = new WPReview[reviewCursor
						.getCount()];
				reviewCursor.moveToFirst();

				while (!reviewCursor.isAfterLast()) {
					// The cursor position doubles as the array index, so the getCount() slots are
					// filled from 0 to count-1 in the provider's row order.
					wpReviewSummary.reviews[reviewCursor.getPosition()] = WPReview.Provider
							.fromCursor(reviewCursor);
					reviewCursor.moveToNext();
				}
			}
		} finally {
			// Closing in finally releases the cursor even if reading a row throws.
			if (reviewCursor != null) {
				reviewCursor.close();
			}
		}
	}
	
	/**
	 * Builds a WPURL holding only the url string, the one part getContentValues stored.
	 */
	private static WPURL getReviewURL(String reviewURL) {
		WPURL wpURL = new WPURL();
		wpURL.url = reviewURL;

		return wpURL;
	}

	interface IDataBaseColumns  {
		public static final String AVERAGE_RATING = "average_rating";
		public static final String REVIEW_COUNT = "review_count";
		public static final String REVIEW_URL = "review_url";
	}
}
