/*
 * Holds one business listing and moves it between three forms: a service JSON object (fromJSON and
 * toJSON), a row of the businessListing content-provider table (Provider.getContentValues and
 * Provider.fromCursor), and an address-book contact (toWPContact). List fields such as hours,
 * photos, phones and statistics are flattened into one string column joined with "_,_" and split
 * back with the same separator. Reviews, comments, checkins and neighborhoods live in other
 * tables, linked by the business key searchID + uid. updateData looks the listing up by uid and
 * passes an update or insert for it, followed by those child inserts, to a
 * WPProviderOperationsBatch. fromCursor rebuilds the listing from its row and then queries those
 * other tables through the Context's ContentResolver.
 */
package com.galvanor.service.v2.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.galvanor.contacts.WPContact;
import com.galvanor.data.WPProviderOperationsBatch;
import com.galvanor.service.data.URL;
import com.galvanor.util.CommonUtils;
import com.galvanor.util.FormattingUtil;
import com.galvanor.util.WPLog;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WPBusinessListing extends WPDataObject
{
	/**
	 * Stored in the KEY column and matched by updateData's "key=?" lookup; searchID + uid also
	 * forms the business key of child rows. fromJSON generates a random UUID when the JSON has
	 * none.
	 */
	public String uid;
	public String businessName;
	public String address;
	public String city;
	public String state;
	public String zip;
	public WPPhone[] phones;
	public WPBusinessCategory category;
	public WPGeoLocation geoLocation;
	public String tagline;
	public WPURL[] websiteURLs;
	public String[] emailAddresses;
	/**
	 * Boxed so a missing distance can stay null; fromJSON turns the NaN that optDouble returns for
	 * a missing value into null, and fromCursor keeps a NULL column as null.
	 */
	public Double distance;
	public WPURL detailsURL;
	public WPURL profileURL;
	public String[] hours;
	public String[] paymentTypes;
	public String chainID;
	public String description;
	public WPReviewSummary reviewSummary;
	public String provider;
	public WPEventPackage eventPackage;
	public String[] eventTypes;
	public WPLocation[] neighborhoods;
	public String attribution;
	public String editorial;
	public boolean isPremium;
	/**
	 * Not read by fromJSON; toJSON does not write it. When it is empty, updateData inserts nothing
	 * for a listing that has no stored row. It is also the first half of the business key.
	 */
	public String searchID;
	/**
	 * Holds only image hrefs. fromJSON leaves a slot null when a photo entry has no usable href,
	 * so entries may be null while the length still equals the JSON array's length.
	 */
	public String[] photos;

	/**
	 * This and the next four counts come from the JSON "statistics" object and are written back
	 * only when hasLocationStats is true.
	 */
	public int hereNowCount;
	public int friendCount;
	public int commentCount;
	public int userCount;
	public int checkinCount;
	/**
	 * Records whether the JSON carried a "statistics" object, so toJSON and toString can tell "no
	 * stats" apart from counts that are all zero.
	 */
	public boolean hasLocationStats;
	public WPComment[] comments;
	public WPCheckin[] checkins;

	// used for recent updates
	public long recentViewed;

	/**
	 * Leaves every field at its default; fromJSON or Provider.fromCursor fill it afterwards.
	 */
	public WPBusinessListing()
	{

	}

	/**
	 * A null argument leaves the object unchanged. optString returns "" for a missing key, so
	 * after parsing the plain string fields are empty rather than null. Optional objects and
	 * arrays stay null when absent. getJSONObject throws JSONException when an array element is
	 * not an object, which stops parsing with the earlier fields already assigned.
	 */
	@Override
	public void fromJSON(JSONObject wpBusinessListingJSON) throws JSONException
	{
	  if (wpBusinessListingJSON != null)
	  {
	    uid = wpBusinessListingJSON.optString("uid");
	    // Without this fallback a listing with no "uid" would get an empty key, and every such
	    // listing would match the same stored row in updateData.
	    if(TextUtils.isEmpty(uid)) {
	    	uid = UUID.randomUUID().toString();
	    }
	    businessName = wpBusinessListingJSON.optString("business_name");
	    address = wpBusinessListingJSON.optString("address");
	    city = wpBusinessListingJSON.optString("city");
	    state = wpBusinessListingJSON.optString("state");
	    zip = wpBusinessListingJSON.optString("zip");

	    // WPPhone
	    JSONArray jsonArray = wpBusinessListingJSON.optJSONArray("phones");
	    if (jsonArray != null)
	    {
	      // The array is sized from the JSON array, so phones[i] lines up with element i. An empty
	      // JSON array gives an empty Java array, not null.
	      phones = new WPPhone[jsonArray.length()];
	      for (int i = 0; i < jsonArray.length(); i++)
	      {
	        WPPhone phone = new WPPhone();
	        phone.fromJSON(jsonArray.getJSONObject(i));
	        phones[i] = phone;
	      }
	    }

	    // WPBusinessCategory
	    JSONObject categoryJSON = wpBusinessListingJSON.optJSONObject("category");
	    if (categoryJSON != null)
	    {
	      category = new WPBusinessCategory();
	      category.fromJSON(categoryJSON);
	    }

	    // WPGeoLocation
	    JSONObject geoLoc = wpBusinessListingJSON.optJSONObject("geo_location");
	    if (geoLoc != null)
	    {
	      geoLocation = new WPGeoLocation();
	      geoLocation.fromJSON(geoLoc);
	    }

	    tagline = wpBusinessListingJSON.optString("tagline");

	    // WPURL
	    jsonArray = wpBusinessListingJSON.optJSONArray("website_url");
	    if (jsonArray != null)
	    {
	      websiteURLs = new WPURL[jsonArray.length()];
	      for (int i = 0; i < jsonArray.length(); i++)
	      {
	        WPURL website = new WPURL();
	        website.fromJSON(jsonArray.getJSONObject(i));
	        websiteURLs[i] = website;
	      }
	    }

	    // email adresses
	    jsonArray = wpBusinessListingJSON.optJSONArray("email_addresses");
	    if (jsonArray != null)
	    {
	      emailAddresses = new String[jsonArray.length()];
	      for (int i = 0; i < jsonArray.length(); i++)
	      {
	    	  // optString(i) turns a non-string element into its string form, so a numeric entry
	    	  // such as 5 is stored as "5".
	    	  emailAddresses[i] = jsonArray.optString(i);
	      }
	    }

	    // Worked case: {"distance": 1.5} gives 1.5; a missing or non-numeric value gives NaN,
	    // which the next step turns into null.
	    distance = new Double(wpBusinessListingJSON.optDouble("distance"));
	    if (distance.isNaN())
	      distance = null;

	    JSONObject url = wpBusinessListingJSON.optJSONObject("details_url");
	    if (url != null)
	    {
	      detailsURL = new WPURL();
	      detailsURL.fromJSON(url);
	    }

	    url = wpBusinessListingJSON.optJSONObject("profile_url");
	    if (url != null)
	    {
	      profileURL = new WPURL();
	      profileURL.fromJSON(url);
	    }

	    jsonArray = wpBusinessListingJSON.optJSONArray("hours");
	    if (jsonArray != null)
	    {
	      hours = new String[jsonArray.length()];
	      for (int i = 0; i < jsonArray.length(); i++)
	      {
	        hours[i] = jsonArray.optString(i);
	      }
	    }

	    jsonArray = wpBusinessListingJSON.optJSONArray("payment_types");
	    if (jsonArray != null)
	    {
	      paymentTypes = new String[jsonArray.length()];
	      for (int i = 0; i < jsonArray.length(); i++)
	      {
	        paymentTypes[i] = jsonArray.optString(i);
	      }
	    }

	    chainID = wpBusinessListingJSON.optString("chain_id");

	    description = wpBusinessListingJSON.optString("description");

	    JSONObject reviewSummaryJSON = wpBusinessListingJSON.optJSONObject("review_summary");
	    if (reviewSummaryJSON != null)
	    {
	      reviewSummary = new WPReviewSummary();
	      reviewSummary.fromJSON(reviewSummaryJSON);
	    }

	    provider = wpBusinessListingJSON.optString("provider");

	    JSONObject eventPackageJSON = wpBusinessListingJSON.optJSONObject("event_package");
	    if (eventPackageJSON != null)
	    {
	      eventPackage = new WPEventPackage();
	      eventPackage.fromJSON(eventPackageJSON);
	    }

	    jsonArray = wpBusinessListingJSON.optJSONArray("event_types");
	    if (jsonArray != null)
	    {
	      eventTypes = new String[jsonArray.length()];
	      for (int i = 0; i < jsonArray.length(); i++)
	      {
	        eventTypes[i] = jsonArray.optString(i);
	      }
	    }

	    jsonArray = wpBusinessListingJSON.optJSONArray("neighborhoods");
	    if (jsonArray != null)
	    {
	      neighborhoods = new WPLocation[jsonArray.length()];
	      for (int i = 0; i < jsonArray.length(); i++)
	      {
	        WPLocation neighborhood = new WPLocation();
	        neighborhood.fromJSON(jsonArray.getJSONObject(i));
	        neighborhoods[i] = neighborhood;
	      }
	    }

	    attribution = wpBusinessListingJSON.optString("attribution");

	    editorial = wpBusinessListingJSON.optString("editorial");

	    // photos
	    jsonArray = wpBusinessListingJSON.optJSONArray("photos");
	    if (jsonArray != null)
	    {
	      photos = new String[jsonArray.length()];
	      for (int i = 0; i < jsonArray.length(); i++)
	      {
	        // Each photo prefers "full_image" and falls back to "thumbnail_image". When neither
	        // object is present, or its "href" is empty, photos[i] stays null.
	        JSONObject photo = jsonArray.getJSONObject(i);
	        JSONObject image = photo.optJSONObject("full_image");
	        if (image == null) {
	          image = photo.optJSONObject("thumbnail_image");
	        }
	        if (image != null) {
	          String href = image.optString("href");
	          if (!TextUtils.isEmpty(href))
	          {
	            photos[i] = href;
	          }
	        }
	      }
	    }

	    // stats
	    JSONObject statistics = wpBusinessListingJSON.optJSONObject("statistics");
	    if (statistics != null) {

	      // optInt defaults to 0, so a "statistics" object that lacks some counts still sets the
	      // flag and leaves those counts at zero.
	      hasLocationStats = true;
	      hereNowCount = statistics.optInt("herenow_count");
	      friendCount = statistics.optInt("friend_count");
          commentCount = statistics.optInt("comment_count");
          userCount = statistics.optInt("user_count");
          checkinCount = statistics.optInt("checkin_count");
	    }
	    else
	    	hasLocationStats = false;

	    // WPCheckin
	    jsonArray = wpBusinessListingJSON.optJSONArray("checkins");
	    if (jsonArray != null)
	    {
	      // Checkins and comments from JSON are queued into their own tables by insertLBSData, not
	      // into the listing row.
	      checkins = new WPCheckin[jsonArray.length()];
	      for (int i = 0; i < jsonArray.length(); i++)
	      {
	        WPCheckin wpCheckin = new WPCheckin();
	    	wpCheckin.fromJSON(jsonArray.getJSONObject(i));
	    	checkins[i] = wpCheckin;
	      }
	    }

	    // WPComment
	    jsonArray = wpBusinessListingJSON.optJSONArray("comments");
	    if (jsonArray != null)
	    {
	      comments = new WPComment[jsonArray.length()];
	      for (int i = 0; i < jsonArray.length(); i++)
	      {
	        WPComment wpComment = new WPComment();
	    	wpComment.fromJSON(jsonArray.getJSONObject(i));
	    	comments[i] = wpComment;
	      }
	    }
	  }
	}

	/**
	 * Writes the same keys fromJSON reads, plus "is_premium". searchID and recentViewed are not
	 * written. putOpt skips null values, so an unset field produces no key rather than a JSON
	 * null.
	 */
	@Override
	public JSONObject toJSON() throws JSONException
	{
		JSONObject json = new JSONObject();

		 // set isPremium
	    json.put("is_premium", isPremium);

	    // set uid
	    json.putOpt("uid", uid);

	    // set businessName
	    json.putOpt("business_name", businessName);

	    // set address
	    if (address != null) {
	      // city, state and zip are written only when address is non-null; otherwise all four keys
	      // are left out together.
	      json.putOpt("address", address);
	      json.putOpt("city", city);
	      json.putOpt("state", state);
	      json.putOpt("zip", zip);
	    }

	    // add phones
	    if (phones != null) {
	      JSONArray jsonArray  = new JSONArray();
	      for (WPPhone phone : phones) {
	    	  jsonArray.put(phone.toJSON());
	      }
	      json.put("phones", jsonArray);
	    }

	    // set category
	    if (category != null) {
	      json.putOpt("category", category.toJSON());
	    }

	    // set geoLocation
	    if (geoLocation != null) {
	      json.putOpt("geo_location", geoLocation.toJSON());
	    }

	    // set tagline
	    json.putOpt("tagline", tagline);

	    // set websites
	    if (websiteURLs != null) {
		      JSONArray jsonArray  = new JSONArray();
		      for (WPURL website : websiteURLs) {
		    	  jsonArray.put(website.toJSON());
		      }
		      json.put("website_url", jsonArray);
		}

	    // add email adresses
	    if (emailAddresses != null) {
	        JSONArray jsonArray  = new JSONArray();
	        for (String emailAddress : emailAddresses) {
	      	  jsonArray.put(emailAddress);
	        }
	        json.put("email_addresses", jsonArray);
	    }

	    // set distance
	    json.putOpt("distance", distance);

	    // set detailsURL
	    if (detailsURL != null) {
	      json.putOpt("details_url", detailsURL.toJSON());
	    }

	    // set profileURL
	    if (profileURL != null) {
	      json.putOpt("profile_url", profileURL.toJSON());
	    }

	    // set hours
	    if (hours != null) {
	        JSONArray jsonArray  = new JSONArray();
	        for (String hour : hours) {
	      	  jsonArray.put(hour);
	        }
	        json.put("hours", jsonArray);
	      }

	    // set paymentTypes
	    if (paymentTypes != null) {
	      JSONArray jsonArray  = new JSONArray();
	      for (String paymentType : paymentTypes) {
	    	  jsonArray.put(paymentType);
	      }
	      json.put("payment_types", jsonArray);
	    }

	    // set chainID
	    json.putOpt("chain_id", chainID);

	    // set description
	    json.putOpt("description", description);

	    // set review
	    if (reviewSummary != null) {
	      json.putOpt("review_summary", reviewSummary.toJSON());
	    }

	    // set provider
	    json.putOpt("provider", provider);

	    // set eventPackage
	    if (eventPackage != null) {
	      json.putOpt("event_package", eventPackage.toJSON());
	    }

	    // set eventTypes
	    if (eventTypes != null) {
	        JSONArray jsonArray  = new JSONArray();
	        for (String eventType : eventTypes) {
	      	  jsonArray.put(eventType);
	        }
	        json.put("event_types", jsonArray);
	    }

	    // add neighborhoods
	    if (neighborhoods != null) {
	        JSONArray jsonArray  = new JSONArray();
	        for (WPLocation neighborhood : neighborhoods) {
	      	  jsonArray.put(neighborhood.toJSON());
	        }
	        json.put("neighborhoods", jsonArray);
	      }

	    // set attribution
	    json.putOpt("attribution", attribution);

	    // set editorial
	    json.putOpt("editorial", editorial);

	    // set photos
	    if (photos != null) {
	        // Each href is wrapped in an object under "full_image", the key fromJSON checks first,
	        // through the URL helper's own JSON form.
	        JSONArray jsonArray  = new JSONArray();
	        for (String photo : photos) {
	      	    JSONObject tempJson = new JSONObject();
	    	    URL tempURL = new URL();
	    	    tempURL.url = photo;
	    	    tempJson.put("full_image", tempURL.toJSON());
	      	    jsonArray.put(tempJson);
	        }
	        json.put("photos", jsonArray);
	    }

	    // create statistics group
	    if (hasLocationStats) {

	        // Written only when hasLocationStats is set, mirroring fromJSON, which sets the flag
	        // only when this object exists.
	        JSONObject statistics = new JSONObject();
	    	statistics.putOpt("herenow_count", hereNowCount);
	    	statistics.putOpt("friend_count", friendCount);
	    	statistics.putOpt("comment_count", commentCount);
	    	statistics.putOpt("user_count", userCount);
	    	statistics.putOpt("checkin_count", checkinCount);
		    json.putOpt("statistics", statistics);
	    }

	    // set checkins
	    if (checkins != null) {
		      JSONArray jsonArray  = new JSONArray();
		      for (WPCheckin checkin : checkins) {
		    	  jsonArray.put(checkin.toJSON());
		      }
		      json.put("checkins", jsonArray);
		}

	    // set comments
	    if (comments != null) {
		      JSONArray jsonArray  = new JSONArray();
		      for (WPComment wpComment : comments) {
		    	  jsonArray.put(wpComment.toJSON());
		      }
		      json.put("comments", jsonArray);
		}



	    return json;
	}

	/**
	 * Formatting of the four address parts is left entirely to FormattingUtil.
	 */
	public String getDisplayableAddress()
	{
		return FormattingUtil.getDisplayableAddress(address, city, state,
			      zip);
	}

	/**
	 * Passes the raw hours array, which may be null, to FormattingUtil to pick today's entry.
	 */
	public String getHoursToday()
	{
		return FormattingUtil.getHoursToday(hours);
	}

	/**
	 * Returns true only when an event package exists and eventType equals one of eventTypes
	 * exactly, case included. Example: eventTypes {"a","b"} with "b" gives true, but with a null
	 * eventPackage it gives false whatever the types are.
	 */
	public boolean eventSupported(String eventType) {
	    if(eventPackage != null && eventType != null && eventTypes != null && eventTypes.length > 0) {
	    	 for(int i = 0; i < eventTypes.length; i++) {
	    		  if(eventType.equals(eventTypes[i])) {
	    			  return true;
	    		  }
	    	 }
	    }
		return false;
	}

	/**
	 * Produces a multi-line debug dump using "--- name ---" section headers; nested objects print
	 * through their own toString. category and recentViewed are not included.
	 */
	@Override
	  public String toString()
	  {
	    StringBuffer result = new StringBuffer();
	    String newLine = "\n";
	    String sectionDivider = "--- ";
	    String end = " ---\n";

	    result.append("uid: " + this.uid + newLine);
	    result.append("business_name: " + this.businessName + newLine);
	    result.append("address: " + this.address + newLine);
	    result.append("city: " + this.city + newLine);
	    result.append("state: " + this.state + newLine);
	    result.append("zip: " + this.zip + newLine);

	    if (this.phones != null)
	    {
	      // Only the phones header gets an extra blank line, because end already ends in a
	      // newline.
	      result.append(sectionDivider + "phones" + end + newLine);
	      for (int i = 0; i < this.phones.length; i++)
	        result.append(phones[i].toString());
	    }

	    if (this.geoLocation != null)
	    {
	      result.append(sectionDivider + "geo_location" + end);
	      result.append(geoLocation.toString());
	    }

	    if (this.websiteURLs != null)
	    {
	      result.append(sectionDivider + "website_url" + end);
	      for (int i = 0; i < this.websiteURLs.length; i++)
	        result.append(websiteURLs[i].toString());
	    }

	    if (this.emailAddresses != null)
	    {
	      result.append(sectionDivider + "email_addresses" + end);
	      for (int i = 0; i < this.emailAddresses.length; i++)
	        result.append(emailAddresses[i].toString());
	    }

	    result.append("distance: " + distance + newLine);

	    if (this.detailsURL != null)
	    {
	      result.append(sectionDivider + "details_url" + end);
	      result.append(detailsURL.toString());
	    }

	    if (this.profileURL != null)
	    {
	      result.append(sectionDivider + "profile_url" + end);
	      result.append(profileURL.toString());
	    }

	    if (this.hours != null)
	    {
	      result.append(sectionDivider + "hours" + end);
	      for (int i = 0; i < this.hours.length; i++)
	        result.append(hours[i] + newLine);
	    }

	    if (this.paymentTypes != null) {
	      result.append(sectionDivider + "payment_types" + end);
	      for (int i = 0; i < this.paymentTypes.length; i++)
	        result.append(paymentTypes[i] + newLine);
	    }

	    result.append("chain_id: " + this.chainID + newLine);
	    result.append("description: " + this.description + newLine);

	    if (this.reviewSummary != null)
	    {
	      result.append(sectionDivider + "review_summary" + end);
	      result.append(reviewSummary.toString());
	    }

	    result.append("provider: " + this.provider + newLine);

	    if (this.eventPackage != null)
	    {
	      result.append(sectionDivider + "event_package" + end);
	      result.append(eventPackage.toString());
	    }

	    if (this.eventTypes != null) {
	      result.append(sectionDivider + "event_types" + end);
	      for (int i = 0; i < this.eventTypes.length; i++)
	        result.append(eventTypes[i] + newLine);
	    }

	    if (this.neighborhoods != null)
	    {
	      result.append(sectionDivider + "neighborhoods" + end);
	      for (int i = 0; i < this.neighborhoods.length; i++)
	      {
	        result.append(sectionDivider + "Neighborhood #"+i+end);
	        result.append(neighborhoods[i].toString());
	      }
	    }

	    result.append("attribution: " + this.attribution + newLine);
	    result.append("tagline: " + this.tagline + newLine);
	    result.append("editorial: " + this.editorial + newLine);
	    result.append("isPremium: " + this.isPremium + newLine);
	    result.append("searchID: " + this.searchID + newLine);

	    if (this.photos != null) {
	      result.append(sectionDivider + "photos" + end);
	      for (int i = 0; i < this.photos.length; i++) {
	        result.append(photos[i] + newLine);
	      }
	    }

	    if (this.hasLocationStats) {
	      result.append(sectionDivider + "statistics" + end);
	      result.append("herenow_count: " + this.hereNowCount + newLine);
	      result.append("friend_count: " + this.friendCount + newLine);
	      result.append("comment_count: " + this.commentCount + newLine);
	      result.append("user_count: " + this.userCount + newLine);
	      result.append("checkin_count: " + this.checkinCount + newLine);
	    }

	    if (this.checkins != null) {
	      result.append(sectionDivider + "checkins" + end);
	      for (int i = 0; i < this.checkins.length; i++)
	      {
	    	  result.append(checkins[i].toString());
	      }
	    }

	    if (this.comments != null) {
	      result.append(sectionDivider + "comments" + end);
	      for (int i = 0; i < this.comments.length; i++)
	      {
	    	  result.append(comments[i].toString());
	      }
	    }

	    return result.toString();
	  }

	/**
	 * Column names of the businessListing table. KEY holds uid, STATISTICS holds the joined stats
	 * string, and HAS_REVIEW is the 0/1 flag that decides whether review columns are read back.
	 */
	interface IDataBaseColumns
	{
		String KEY = "key";
		String NAME = "name";
		String ADDRESS = "address";
		String CITY = "city";
		String STATE = "state";
		String ZIP = "zip";
		String PHONES = "phones";
		String CATEGORY_ID = "category_id";
		String TAGLINE = "tagline";
		String WEBSITES = "websites";
		String DISTANCE = "distance";
		String HOURS = "hours";
		String PAYMENT_TYPES = "payment_types";
		String CHAIN_ID = "chain_id";
		String DESCRIPTION = "description";
		String PROVIDER = "provider";
		String EVENT_TYPES = "event_types";
		String NEIGHBORHOOD_IDS = "neighborhood_ids";
		String ATTRIBUTION = "attribution";
		String EDITORIAL = "editorial";
		String IS_PREMIUM = "is_premium";
		String SEARCH_ID = "search_id";
		String RECENT_VIEWED = "recent_viewed";
		String PHOTOS = "photos";
		String STATISTICS = "statistics";
		String HAS_REVIEW = "has_review";
		String TIME_STAMP = "time_stamp";
	}

	/**
	 * Maps listings to and from the content provider: getContentValues flattens one listing into a
	 * row, and fromCursor rebuilds one from the cursor's current row plus lookups in the category,
	 * review, location-services and neighborhood tables.
	 */
	public static final class Provider
	implements BaseColumns, IDataBaseColumns
	{
		public static final String TABLE_NAME = "businessListing";

		/**
		 * The path is the table name lowercased, so the URI ends in "/businesslisting".
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://com.galvanor.data.localicious.provider/"
				+ TABLE_NAME.toLowerCase());
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.galvanor.businesslisting";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.galvanor.businesslisting";

		/**
		 * A null field adds no entry for its column. Arrays are joined with "_,_" and must not
		 * contain that separator in any element if they are to split back into the same elements.
		 * Nested objects contribute their columns through their own Provider helpers.
		 * recentViewed, TIME_STAMP, IS_PREMIUM, STATISTICS and HAS_REVIEW are always written.
		 */
		public static ContentValues getContentValues(WPBusinessListing wpBusinessListing)
		{
			ContentValues values = new ContentValues();
			if (wpBusinessListing.uid != null)
				values.put(KEY, wpBusinessListing.uid);
			if (wpBusinessListing.businessName != null)
				values.put(NAME, wpBusinessListing.businessName);
			if (wpBusinessListing.address != null)
				values.put(ADDRESS, wpBusinessListing.address);
			if (wpBusinessListing.city != null)
				values.put(CITY, wpBusinessListing.city);
			if (wpBusinessListing.state != null)
				values.put(STATE, wpBusinessListing.state);
			if (wpBusinessListing.zip != null)
				values.put(ZIP, wpBusinessListing.zip);
			if (wpBusinessListing.tagline != null)
				values.put(TAGLINE, wpBusinessListing.tagline);
			if (wpBusinessListing.attribution != null)
				values.put(ATTRIBUTION, wpBusinessListing.attribution);
			if (wpBusinessListing.chainID != null)
				values.put(CHAIN_ID, wpBusinessListing.chainID);
			if (wpBusinessListing.description != null)
				values.put(DESCRIPTION, wpBusinessListing.description);
			if (wpBusinessListing.eventTypes != null)
				values.put(EVENT_TYPES, CommonUtils.arrayToString(wpBusinessListing.eventTypes, "_,_"));
			if (wpBusinessListing.eventPackage != null) {
				// putAll merges the event package's own columns into this row; fromCursor rebuilds
				// the package only when WPEventPackage.Provider.EVENT_PACKAGE is in the cursor.
				values.putAll(WPEventPackage.Provider.getContentValues(wpBusinessListing.eventPackage));
			}
			if (wpBusinessListing.hours != null)
				values.put(HOURS, CommonUtils.arrayToString(wpBusinessListing.hours, "_,_"));
			if (wpBusinessListing.paymentTypes != null)
				values.put(PAYMENT_TYPES, CommonUtils.arrayToString(wpBusinessListing.paymentTypes, "_,_"));
			// Phones and websites are first turned into one string each by their Provider helpers,
			// then joined.
			if (wpBusinessListing.phones != null)
				values.put(PHONES, getPhoneValues(wpBusinessListing.phones));
			if (wpBusinessListing.websiteURLs != null)
				values.put(WEBSITES, getWebsiteURLValues(wpBusinessListing.websiteURLs));
			if (wpBusinessListing.geoLocation != null)
				values.putAll(WPGeoLocation.Provider.getContentValues(wpBusinessListing.geoLocation));
			if (wpBusinessListing.photos != null)
				values.put(PHOTOS, CommonUtils.arrayToString(wpBusinessListing.photos, "_,_"));

			// Only the category id is stored; fromCursor reads the rest of the category back with
			// a separate query in populateCategory.
			if (wpBusinessListing.category != null)
				values.put(CATEGORY_ID, wpBusinessListing.category.id);

			// The order here is a contract with fromCursor, which reads index 0 as the flag and
			// indexes 1 to 5 as herenow, friend, comment, user and checkin counts. Example: stats
			// present with 3 here now gives {"true","3","0","0","0","0"}.
			String[] statsStrArr = new String[] {
					String.valueOf(wpBusinessListing.hasLocationStats),
					String.valueOf(wpBusinessListing.hereNowCount),
					String.valueOf(wpBusinessListing.friendCount),
					String.valueOf(wpBusinessListing.commentCount),
					String.valueOf(wpBusinessListing.userCount),
					String.valueOf(wpBusinessListing.checkinCount)};
			values.put(STATISTICS, CommonUtils.arrayToString(statsStrArr, "_,_"));
			if (wpBusinessListing.editorial != null)
				values.put(EDITORIAL, wpBusinessListing.editorial);
			if (wpBusinessListing.provider != null)
				values.put(PROVIDER, wpBusinessListing.provider);
			if (!TextUtils.isEmpty(wpBusinessListing.searchID)) {
				values.put(SEARCH_ID, wpBusinessListing.searchID);
			}
			if (wpBusinessListing.distance != null)
				values.put(DISTANCE, wpBusinessListing.distance);

			if (wpBusinessListing.geoLocation != null)
				values.putAll(WPGeoLocation.Provider.getContentValues(wpBusinessListing.geoLocation));

			// Always written, even when 0; updateData sets it to the current time before building
			// values for an update.
			values.put(RECENT_VIEWED, wpBusinessListing.recentViewed);
			// Records when this ContentValues was built, not when the service produced the data.
			values.put(TIME_STAMP, System.currentTimeMillis());
			// Stored as an int through CommonUtils and read back with intToBoolean.
			values.put(IS_PREMIUM, CommonUtils.booleanToInt(wpBusinessListing.isPremium));
			addReviewContentValues(wpBusinessListing, values);
			return values;
		}


		/**
		 * Reads the cursor's current row; each column is read only when it appears in the cursor
		 * (getColumnIndex returns -1 otherwise), so a narrow projection leaves those fields at
		 * their defaults. The Context is needed for the follow-up queries. searchID and uid must
		 * be read before the populate* calls, because those calls build the business key from
		 * them.
		 */
		public static WPBusinessListing fromCursor(Context context, Cursor c)
		{
			WPBusinessListing wpBusinessListing = new WPBusinessListing();

			String categoryID = null;

			int index = c.getColumnIndex(KEY);
			if (index != -1)
				wpBusinessListing.uid = c.getString(index);

			index = c.getColumnIndex(NAME);
			if (index != -1)
				wpBusinessListing.businessName = c.getString(index);
			index = c.getColumnIndex(ADDRESS);
			if (index != -1)
				wpBusinessListing.address = c.getString(index);
			index = c.getColumnIndex(CITY);
			if (index != -1)
				wpBusinessListing.city = c.getString(index);
			index = c.getColumnIndex(STATE);
			if (index != -1)
				wpBusinessListing.state = c.getString(index);
			index = c.getColumnIndex(ZIP);
			if (index != -1)
				wpBusinessListing.zip = c.getString(index);
			index = c.getColumnIndex(TAGLINE);
			if (index != -1)
				wpBusinessListing.tagline = c.getString(index);
			index = c.getColumnIndex(ATTRIBUTION);
			if (index != -1)
				wpBusinessListing.attribution = c.getString(index);

			index = c.getColumnIndex(DISTANCE);
			// The isNull check keeps a stored NULL as a null distance rather than turning it into
			// a number.
			if ((index != -1) && (!c.isNull(index)))
				wpBusinessListing.distance = Double.valueOf(c.getDouble(index));

			index = c.getColumnIndex(CHAIN_ID);
			if (index != -1)
				wpBusinessListing.chainID = c.getString(index);
			index = c.getColumnIndex(DESCRIPTION);
			if (index != -1)
				wpBusinessListing.description = c.getString(index);

			index = c.getColumnIndex(EVENT_TYPES);
			if (index != -1)
				wpBusinessListing.eventTypes = CommonUtils.stringToArray(c.getString(index), "_,_");

			// get event pakage
			index = c.getColumnIndex(WPEventPackage.Provider.EVENT_PACKAGE);
			if ((index != -1)) {
			   wpBusinessListing.eventPackage = WPEventPackage.Provider.fromCursor(c);
			}

			index = c.getColumnIndex(HOURS);
			if (index != -1)
				wpBusinessListing.hours = CommonUtils.stringToArray(c.getString(index), "_,_");


			index = c.getColumnIndex(PAYMENT_TYPES);
			if (index != -1)
				wpBusinessListing.paymentTypes = CommonUtils.stringToArray(c.getString(index), "_,_");

			index = c.getColumnIndex(PHONES);
			if (index != -1) {
				String phoneString = c.getString(index);
				// getPhones returns null for a NULL or empty column, so phones stays null rather
				// than becoming an empty array.
				wpBusinessListing.phones = getPhones(phoneString);
			}

			index = c.getColumnIndex(WEBSITES);
			if (index != -1) {
				String websites = c.getString(index);
				wpBusinessListing.websiteURLs = getWebsiteURLs(websites);
			}

			index = c.getColumnIndex(WPGeoLocation.Provider.LATITUDE);
			if (index != -1)
				wpBusinessListing.geoLocation = WPGeoLocation.Provider.fromCursor(c);

			index = c.getColumnIndex(PHOTOS);
			if (index != -1)
				wpBusinessListing.photos = CommonUtils.stringToArray(c.getString(index), "_,_");


			index = c.getColumnIndex(STATISTICS);
			if (index != -1) {
				// Expects the six entries written by getContentValues in that order. Fewer entries
				// throw ArrayIndexOutOfBoundsException, and a non-numeric count throws
				// NumberFormatException.
				String[] statsStrArr = CommonUtils.stringToArray(c.getString(index), "_,_");
				wpBusinessListing.hasLocationStats = Boolean.parseBoolean(statsStrArr[0]);
				wpBusinessListing.hereNowCount = Integer.parseInt(statsStrArr[1]);
				wpBusinessListing.friendCount = Integer.parseInt(statsStrArr[2]);
				wpBusinessListing.commentCount = Integer.parseInt(statsStrArr[3]);
				wpBusinessListing.userCount = Integer.parseInt(statsStrArr[4]);
				wpBusinessListing.checkinCount = Integer.parseInt(statsStrArr[5]);

		    }

			index = c.getColumnIndex(EDITORIAL);
			if (index != -1)
				wpBusinessListing.editorial = c.getString(index);
			index = c.getColumnIndex(PROVIDER);
			if (index != -1)
				wpBusinessListing.provider = c.getString(index);

			index = c.getColumnIndex(SEARCH_ID);
			if (index != -1)
				wpBusinessListing.searchID = c.getString(index);
			index = c.getColumnIndex(IS_PREMIUM);
			if (index != -1)
				wpBusinessListing.isPremium = CommonUtils.intToBoolean(c.getInt(index));

			wpBusinessListing.geoLocation = WPGeoLocation.Provider.fromCursor(c);

			// The category id is only remembered here; the category object itself is loaded by
			// populateCategory below.
			index = c.getColumnIndex(CATEGORY_ID);
			if (index != -1) {
				categoryID = c.getString(index);
			}

			// These four lookups run last because they depend on categoryID, searchID and uid read
			// above. Java concatenation turns a null searchID into the text "null" in the key.
			populateCategory(context,wpBusinessListing,categoryID);

			populateReview(context, c, wpBusinessListing);

			populateLBSData(context, c, wpBusinessListing);

			populateNeighborhoods(context, c, wpBusinessListing);

			return wpBusinessListing;
		}

		/**
		 * Writes HAS_REVIEW as 1 or 0 so populateReview can tell whether review columns were
		 * stored, and merges the summary's own columns into the same row.
		 */
		private static void addReviewContentValues(
				WPBusinessListing wpBusinessListing, ContentValues values) {
			if (wpBusinessListing.reviewSummary != null) {
				values.put(HAS_REVIEW, 1);

				values.putAll(WPReviewSummary.Provider
						.getContentValues(wpBusinessListing.reviewSummary));
			} else {
				values.put(HAS_REVIEW, 0);
			}
		}

		/**
		 * A missing HAS_REVIEW column counts as 0, leaving reviewSummary null. Otherwise the
		 * summary is built from the same cursor plus the business key used when reviews were
		 * inserted.
		 */
		private static void populateReview(Context context, Cursor c,
				WPBusinessListing wpBusinessListing) {
			//check if business listing has review
			int businessListingHasReview = 0;
			int index1 = c.getColumnIndex(HAS_REVIEW);
			if (index1 != -1) {
				businessListingHasReview = c.getInt(index1);
			}

			if (businessListingHasReview != 0) {
				wpBusinessListing.reviewSummary = WPReviewSummary.Provider
						.fromCursor(
								context,
								c,
								wpBusinessListing.searchID
										+ wpBusinessListing.uid);
			}
		}

		/**
		 * Runs two queries on the location-services table with the same business key. Rows with
		 * non-null text become comments and rows with null text become checkins, matching the two
		 * kinds insertLBSData stores. Either array stays null when its query returns no rows.
		 */
		private static void populateLBSData(Context context, Cursor c,
				WPBusinessListing wpBusinessListing) {
			// get comments
			Cursor lbsDataCursor = null;
			try {
				ContentResolver lbsDataContentResolver = context
						.getContentResolver();

				String[] selectionArgs = new String[] {
						wpBusinessListing.searchID + wpBusinessListing.uid };
				// Selection arguments are bound through "?", so the key is passed as a value
				// rather than built into the SQL text.
				String SQL = "business_key = ? and text NOT NULL";
				lbsDataCursor = lbsDataContentResolver.query(
						WPLocationServicesDataObject.Provider.CONTENT_URI,
						null, SQL, selectionArgs, null);
				if ((lbsDataCursor != null) && (lbsDataCursor.getCount() > 0)) {
					wpBusinessListing.comments = new WPComment[lbsDataCursor
							.getCount()];
					// The loop visits positions 0 to count-1, so getPosition is a valid index into
					// the array sized from getCount.
					for (lbsDataCursor.moveToFirst(); lbsDataCursor
							.isAfterLast() == false; lbsDataCursor.moveToNext()) {
						WPComment wpComment = WPComment.Provider
								.fromCursor(lbsDataCursor);
						wpBusinessListing.comments[lbsDataCursor.getPosition()] = wpComment;
					}
				}

				// The first cursor is closed here because the variable is reused for the second
				// query; the finally block can only close whichever cursor the variable holds
				// last.
				lbsDataCursor.close();

				// get checkins
				SQL = "business_key = ? and text IS NULL";
				lbsDataCursor = lbsDataContentResolver.query(
						WPLocationServicesDataObject.Provider.CONTENT_URI,
						null, SQL, selectionArgs, null);
				if ((lbsDataCursor != null) && (lbsDataCursor.getCount() > 0)) {
					wpBusinessListing.checkins = new WPCheckin[lbsDataCursor
							.getCount()];
					for (lbsDataCursor.moveToFirst(); lbsDataCursor
							.isAfterLast() == false; lbsDataCursor.moveToNext()) {
						WPCheckin wpCheckin = WPCheckin.Provider
								.fromCursor(lbsDataCursor);
						wpBusinessListing.checkins[lbsDataCursor.getPosition()] = wpCheckin;
					}
				}
			} finally {
				if ((lbsDataCursor != null) && (!lbsDataCursor.isClosed())) {
					lbsDataCursor.close();
				}
			}
		}

		/**
		 * Loads neighborhoods whose row has a non-null name and whose business key matches this
		 * listing; the array is filled by cursor position and stays null when no rows match.
		 */
		private static void populateNeighborhoods(Context context, Cursor c,
				WPBusinessListing wpBusinessListing) {
			// get neighborhoods
			Cursor neighborhoodsDataCursor = null;
			try {
				ContentResolver neighborhoodsDataContentResolver = context
						.getContentResolver();
				String SQL = "business_key = ? and name NOT NULL";
				neighborhoodsDataCursor = neighborhoodsDataContentResolver
						.query(
								WPLocation.Provider.CONTENT_URI,
								null, SQL,
								new String[] { wpBusinessListing.searchID + wpBusinessListing.uid },
								null);
				if ((neighborhoodsDataCursor != null) && (neighborhoodsDataCursor.getCount() > 0)) {
					wpBusinessListing.neighborhoods = new WPLocation[neighborhoodsDataCursor
							.getCount()];
					for (neighborhoodsDataCursor.moveToFirst(); neighborhoodsDataCursor
							.isAfterLast() == false; neighborhoodsDataCursor.moveToNext()) {
						WPLocation wpLocation = WPLocation.Provider
								.fromCursor(neighborhoodsDataCursor);
						wpBusinessListing.neighborhoods[neighborhoodsDataCursor
								.getPosition()] = wpLocation;
					}
				}
				neighborhoodsDataCursor.close();
			} finally {
				if ((neighborhoodsDataCursor != null)&& (!neighborhoodsDataCursor.isClosed())) {
					neighborhoodsDataCursor.close();
				}
			}
		}

		/**
		 * Does nothing when categoryID is null. When several rows match the id, only the first is
		 * used.
		 */
		private static void populateCategory(Context context,WPBusinessListing wpBusinessListing,
				String categoryID) {
			// get category
			if (categoryID != null) {
				Cursor categoryCursor = null;

				try {
					ContentResolver categoryContentResolver = context
							.getContentResolver();
					String SQL = "category_id = ? and name NOT NULL";
					categoryCursor = categoryContentResolver.query(
							WPBusinessCategory.Provider.CONTENT_URI, null, SQL,
							new String[] { categoryID }, null);

					if ((categoryCursor != null)
							&& (categoryCursor.getCount() > 0)) {
						categoryCursor.moveToFirst();
						wpBusinessListing.category = WPBusinessCategory.Provider.fromCursor(categoryCursor);
					}
				} finally {
					if ((categoryCursor != null)
							&& (!categoryCursor.isClosed())) {
						categoryCursor.close();
					}
				}
			}
		}

		/**
		 * Turns each phone into one string through WPPhone.Provider and joins them with "_,_";
		 * getPhones reverses this using WPPhone.Provider.getWPPhoneFromString.
		 */
		private static String getPhoneValues(WPPhone[] phones) {
			String[] arrStr = null;
			if (phones != null) {

				arrStr = new String[phones.length];
				int i = 0;
				for (WPPhone phone : phones) {
					arrStr[i++] = WPPhone.Provider.getContentString(phone);
				}
			}
			return CommonUtils.arrayToString(arrStr, "_,_");
		}

		/**
		 * Same scheme as getPhoneValues for website URLs; getWebsiteURLs is its inverse.
		 */
		private static String getWebsiteURLValues(WPURL[] websiteURLs) {
			String[] arrStr = null;
			if (websiteURLs != null) {

				arrStr = new String[websiteURLs.length];
				int i = 0;
				for (WPURL websiteURL : websiteURLs) {
					arrStr[i++] = WPURL.Provider.getContentString(websiteURL);
				}
			}
			return  CommonUtils.arrayToString(arrStr,"_,_");
		}

		/**
		 * Returns null for a null or empty column, or when splitting yields null; otherwise
		 * returns one WPPhone per split piece, in stored order.
		 */
		private static WPPhone[] getPhones(String phoneNumberWithType){
			if(!TextUtils.isEmpty(phoneNumberWithType)) {
				String[] phones = CommonUtils.stringToArray(phoneNumberWithType, "_,_");
				if (phones != null) {
					WPPhone[] wpPhones = new WPPhone[phones.length];
					int i = 0;
					for (String phone : phones) {
						wpPhones[i++] = WPPhone.Provider.getWPPhoneFromString(phone);
					}
					return wpPhones;
				}
			}
			return null;
		}

		/**
		 * Same as getPhones but builds WPURL objects through WPURL.Provider.getWPURLFromString.
		 */
		private static WPURL[] getWebsiteURLs(String websiteUrlsWithType){
			if(!TextUtils.isEmpty(websiteUrlsWithType)) {
				String[] urls = CommonUtils.stringToArray(websiteUrlsWithType, "_,_");
				if (urls != null) {
					WPURL[] wpURLs = new WPURL[urls.length];
					int i = 0;
					for (String url : urls) {
						wpURLs[i++] = WPURL.Provider.getWPURLFromString(url);
					}
					return wpURLs;
				}
			}
			return null;
		}
	}

	/**
	 * Updates the stored business listing, or inserts it when it is not stored yet and a search id is set
	 * @param wpProviderOps
	 */
	@Override
	public void updateData(Context context, WPProviderOperationsBatch wpProviderOps){
		// Looks up only "_id" for rows whose key equals uid, so the query just tests whether the
		// listing is stored. On the update path, child reviews, comments, checkins and
		// neighborhoods are passed on as inserts, not updates, each tagged with searchID + uid.
		Cursor c = null;
		try
		{
			String where = "key=?";
			String[] args = {uid};
			String[] projection = new String[] { "_id" };
			c = context.getContentResolver().query(Provider.CONTENT_URI,
					projection,
					where,
					args, null);
			// A null cursor is treated like zero rows. With no stored row and an empty searchID,
			// nothing is added to the batch.
			if (c == null || c.getCount() <= 0)
			{
				if (!TextUtils.isEmpty(searchID)){
					WPLog.d("insertData", "c = null");
					insertData(wpProviderOps);
				}
			}
			else
			{
				WPLog.d("updateData", "calling update on " + uid);
				// Must come before getContentValues, which copies recentViewed into the
				// RECENT_VIEWED column.
				recentViewed = System.currentTimeMillis();
				updateInBatch(Provider.CONTENT_URI, Provider.getContentValues(this),
						wpProviderOps, where, args);

				//insert reviews
				insertReviews(wpProviderOps);
				insertLBSData(wpProviderOps);
				//insert neighborhood data
				insertNeighborhoodData(wpProviderOps);
			}
		}
		finally
		{
			// Closed in finally so the lookup cursor is released even when building the batch
			// throws.
			if ((c != null) && (!c.isClosed())){
				c.close();
			}
		}
	}

	/**
	 * Adds the listing row first, then its child rows, to the batch. recentViewed is not refreshed
	 * here, so it stores whatever the field holds, 0 for a freshly parsed listing.
	 */
	@Override
	public void insertData(WPProviderOperationsBatch wpProviderOps) {
		insertInBatch(Provider.CONTENT_URI, Provider.getContentValues(this), wpProviderOps);

		//insert reviews
		insertReviews(wpProviderOps);

		//insert LBS data
		insertLBSData(wpProviderOps);

		//insert neighborhood data
		insertNeighborhoodData(wpProviderOps);
	}

	/**
	 * Stamps each review with the business key before inserting it. Example: searchID "s1" and uid
	 * "u9" give "s1u9", the key populateReview later reads with.
	 */
	private void insertReviews(WPProviderOperationsBatch wpProviderOps) {
		if (this.reviewSummary != null) {
			if (this.reviewSummary.reviews != null) {
				for (WPReview wpReview: this.reviewSummary.reviews) {
					wpReview.businessKey = (this.searchID  + this.uid);
					wpReview.insertData(wpProviderOps);
				}
			}
		}
	}

	/**
	 * Comments and checkins share one table; populateLBSData later separates them by whether text
	 * is NULL, using this same business key.
	 */
	private void insertLBSData(WPProviderOperationsBatch wpProviderOps) {
		//insert comments
		if (this.comments != null) {
			for (WPComment wpComment: this.comments) {
				wpComment.businessKey = (this.searchID  + this.uid);
				wpComment.insertData(wpProviderOps);
			}
		}
		//insert checkins
		if (this.checkins != null) {
			for (WPCheckin wpCheckin: this.checkins) {
				wpCheckin.businessKey = (this.searchID  + this.uid);
				wpCheckin.insertData(wpProviderOps);
			}
		}
	}

	/**
	 * Each neighborhood gets the business key that populateNeighborhoods queries by.
	 */
	private void insertNeighborhoodData(WPProviderOperationsBatch wpProviderOps) {
		//insert neighborhoods
		if (this.neighborhoods != null) {
			for (WPLocation wpNeighborhood: this.neighborhoods) {
				wpNeighborhood.businessKey = (this.searchID  + this.uid);
				wpNeighborhood.insertData(wpProviderOps);
			}
		}
	}

	/**
	 * Copies the address parts and business name; only the first phone and first website are used.
	 * The type is always "work", and the coordinates become decimal strings through
	 * Double.toString, for example 37.5 becomes "37.5".
	 */
	public WPContact toWPContact()
	{
		WPContact wpContact = new WPContact();
		wpContact.street = this.address;
		wpContact.city = this.city;
		wpContact.state = this.state;
		wpContact.zip = this.zip;
		wpContact.company = this.businessName;
		if ((this.phones != null) && (this.phones.length > 0)) {
			wpContact.number = this.phones[0].phoneNumber;
		}
		if ((this.websiteURLs != null) && (this.websiteURLs.length > 0))
		{
			wpContact.url = this.websiteURLs[0].url;
		}

		wpContact.type = "work";
		if (this.geoLocation != null)
		{
			wpContact.latitude = Double.toString(this.geoLocation.latitude);
			wpContact.longitude = Double.toString(this.geoLocation.longitude);
		}
		return wpContact;
	}
}
