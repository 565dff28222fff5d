/*
 * Parses a business listing from the API's JSON after ListingBase has read its own part, filling
 * the address, category, URLs, hours, reviews, photos, menus, statistics and comments. toJSON
 * writes the same keys back, so its output can be parsed again. Nested objects use their own
 * fromJSON and toJSON, and string arrays go through toStrings and toJSONArray, which keep a
 * missing array as null. A listing moves through a Parcel via the Parcel constructor and CREATOR,
 * and helper methods format the address and hours and test event support.
 */
package com.galvanor.service.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galvanor.service.v2.data.WPReviewSummary;
import com.galvanor.util.FormattingUtil;
import com.galvanor.util.WPLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A business as the API returns it in searches, details and trending data. It reads and writes the
 * same JSON as WPBusinessListing.
 */
public class BusinessListing extends ListingBase
{
    public String tagline;
    public BusinessCategory category;
    public URL[] websiteURLs;
    public Double distance;
    public String[] hours;
    public String[] paymentTypes;
    public String description;
    public WPReviewSummary reviewSummary;
    public String eventPackage;
    public String[] eventTypes;
    public Location[] neighborhoods;
    public String attribution;
    public String editorial;
    /**
     * Set from "is_premium", then overwritten by BusinessSearchResult according to the array the
     * listing came from.
     */
    public boolean isPremium;
    public String[] photos;
    public Menu[] menus;
    /**
     * True only when the JSON had a "statistics" object; the five counts below mean something only
     * then.
     */
    public boolean hasLocationStats;
    public int hereNowCount;
    public int friendCount;
    public int commentCount;
    public int userCount;
    public int checkinCount;
    public Comment[] comments;

    public BusinessListing()
    {
    }

    /**
     * ListingBase restores the state from the parcel; a JSONException it throws reaches CREATOR,
     * which logs it and returns null.
     */
    public BusinessListing(Parcel in) throws JSONException
    {
        super(in);
    }

    @Override
    public void fromJSON(JSONObject object) throws JSONException
    {
        // ListingBase parses first, so the keys below override its values. If "business_name" is
        // missing, displayName keeps whatever it already held, while a missing "uid" sets uid to
        // null.
        super.fromJSON(object);
        uid = object.optString("uid", null);
        displayName = object.optString("business_name", displayName);
        // A new Address is always created, even when none of the keys exist, so address is
        // non-null after parsing; country is never filled here.
        address = new Address();
        address.street = object.optString("address", null);
        address.city = object.optString("city", null);
        address.state = object.optString("state", null);
        address.zip = object.optString("zip", null);

        JSONObject obj = object.optJSONObject("category");
        if (obj != null)
        {
            category = new BusinessCategory();
            category.fromJSON(obj);
        }
        tagline = object.optString("tagline", null);

        // Each element must be a JSON object; otherwise getJSONObject throws and the whole listing
        // fails to parse. The same holds for neighborhoods, photos, menus and comments.
        JSONArray array = object.optJSONArray("website_url");
        if (array != null)
        {
            websiteURLs = new URL[array.length()];
            for (int i = 0; i < array.length(); i++)
            {
                websiteURLs[i] = new URL();
                websiteURLs[i].fromJSON(array.getJSONObject(i));
            }
        }

        // A missing or non-numeric distance is null, not NaN.
        distance = object.optDouble("distance");
        if (distance.isNaN())
        {
            distance = null;
        }
        // Missing arrays stay null, and elements are read as strings, so a number 9 becomes "9".
        hours = toStrings(object.optJSONArray("hours"));
        paymentTypes = toStrings(object.optJSONArray("payment_types"));
        description = object.optString("description", null);

        obj = object.optJSONObject("review_summary");
        if (obj != null)
        {
            reviewSummary = new WPReviewSummary();
            reviewSummary.fromJSON(obj);
        }

        // The package is kept as the JSON text the server sent, and reported back as it is.
        eventPackage = object.optString("event_package", null);
        eventTypes = toStrings(object.optJSONArray("event_types"));

        array = object.optJSONArray("neighborhoods");
        if (array != null)
        {
            neighborhoods = new Location[array.length()];
            for (int i = 0; i < array.length(); i++)
            {
                neighborhoods[i] = new Location();
                neighborhoods[i].fromJSON(array.getJSONObject(i));
            }
        }
        attribution = object.optString("attribution", null);
        editorial = object.optString("editorial", null);
        // A missing flag reads as false.
        isPremium = object.optBoolean("is_premium");

        // The full image is preferred and the thumbnail is the fallback.
        array = object.optJSONArray("photos");
        // Example: [{"thumbnail_image":{"href":"a"}},{}] gives photos {"a", null}. An element with
        // neither image leaves a null slot instead of shortening the array.
        if (array != null)
        {
            photos = new String[array.length()];
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject photo = array.getJSONObject(i);
                JSONObject image = photo.optJSONObject("full_image");
                if (image == null)
                {
                    image = photo.optJSONObject("thumbnail_image");
                }
                if (image != null)
                {
                    photos[i] = image.optString("href", null);
                }
            }
        }

        array = object.optJSONArray("menus");
        if (array != null)
        {
            menus = new Menu[array.length()];
            for (int i = 0; i < array.length(); i++)
            {
                menus[i] = new Menu();
                menus[i].fromJSON(array.getJSONObject(i));
            }
        }

        obj = object.optJSONObject("statistics");
        // Counts missing from the object read as 0. Without the object, the counts keep their
        // previous values and toJSON does not write them.
        hasLocationStats = obj != null;
        if (hasLocationStats)
        {
            hereNowCount = obj.optInt("herenow_count");
            friendCount = obj.optInt("friend_count");
            commentCount = obj.optInt("comment_count");
            userCount = obj.optInt("user_count");
            checkinCount = obj.optInt("checkin_count");
        }

        array = object.optJSONArray("comments");
        if (array != null)
        {
            comments = new Comment[array.length()];
            for (int i = 0; i < array.length(); i++)
            {
                comments[i] = new Comment();
                comments[i].fromJSON(array.getJSONObject(i));
            }
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        JSONObject json = super.toJSON();
        json.putOpt("uid", uid);
        json.putOpt("business_name", displayName);
        if (address != null)
        {
            // The address goes back to flat keys, mirroring fromJSON, so country is dropped.
            json.putOpt("address", address.street);
            json.putOpt("city", address.city);
            json.putOpt("state", address.state);
            json.putOpt("zip", address.zip);
        }
        if (category != null)
        {
            json.put("category", category.toJSON());
        }
        json.putOpt("tagline", tagline);
        if (websiteURLs != null)
        {
            JSONArray array = new JSONArray();
            for (URL website : websiteURLs)
            {
                array.put(website.toJSON());
            }
            json.put("website_url", array);
        }
        // putOpt skips null values, so a null distance, array or string leaves its key out, just
        // as fromJSON found it missing.
        json.putOpt("distance", distance);
        json.putOpt("hours", toJSONArray(hours));
        json.putOpt("payment_types", toJSONArray(paymentTypes));
        json.putOpt("description", description);
        if (reviewSummary != null)
        {
            json.put("review_summary", reviewSummary.toJSON());
        }
        json.putOpt("event_package", eventPackage);
        json.putOpt("event_types", toJSONArray(eventTypes));
        if (neighborhoods != null)
        {
            JSONArray array = new JSONArray();
            for (Location neighborhood : neighborhoods)
            {
                array.put(neighborhood.toJSON());
            }
            json.put("neighborhoods", array);
        }
        json.putOpt("attribution", attribution);
        json.putOpt("editorial", editorial);
        // is_premium is always written, so a listing parsed without it gains false.
        json.put("is_premium", isPremium);
        if (photos != null)
        {
            JSONArray array = new JSONArray();
            for (String photo : photos)
            {
                // Every photo is written as full_image, which fromJSON reads first, so the URLs
                // survive a round trip even when they came from thumbnails. A null photo becomes
                // {"full_image":{}} and parses back to null.
                array.put(new JSONObject().put("full_image", new JSONObject().putOpt("href", photo)));
            }
            json.put("photos", array);
        }
        if (menus != null)
        {
            JSONArray array = new JSONArray();
            for (Menu menu : menus)
            {
                array.put(menu.toJSON());
            }
            json.put("menus", array);
        }
        // Written only when present, so a listing without statistics parses back with
        // hasLocationStats false.
        if (hasLocationStats)
        {
            JSONObject statistics = new JSONObject();
            statistics.put("herenow_count", hereNowCount);
            statistics.put("friend_count", friendCount);
            statistics.put("comment_count", commentCount);
            statistics.put("user_count", userCount);
            statistics.put("checkin_count", checkinCount);
            json.put("statistics", statistics);
        }
        if (comments != null)
        {
            JSONArray array = new JSONArray();
            for (Comment comment : comments)
            {
                array.put(comment.toJSON());
            }
            json.put("comments", array);
        }
        return json;
    }

    /**
     * @return the street on one line and "city, state zip" on the next, or null when the listing
     *         has no address
     */
    public String getDisplayableAddress()
    {
        // fromJSON always sets address, so null arises only when the address was never parsed or
        // was set to null.
        return address == null ? null : FormattingUtil.getDisplayableAddress(address.street, address.city, address.state, address.zip);
    }

    /**
     * @return today's entry of the opening hours, or null
     */
    public String getHoursToday()
    {
        return FormattingUtil.getHoursToday(hours);
    }

    /**
     * @return true when the listing has an event package and lists the event type
     */
    public boolean eventSupported(String eventType)
    {
        // Both the package and the type list must be present. Example: with eventTypes {"party"}
        // and eventPackage null, "party" gives false; with any package it gives true.
        // TextUtils.equals compares nulls safely, so a null eventType matches only a null entry.
        if (eventPackage != null && eventTypes != null)
        {
            for (String type : eventTypes)
            {
                if (TextUtils.equals(type, eventType))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null for a null array, so a missing key stays distinguishable from an empty one.
     */
    private static String[] toStrings(JSONArray array)
    {
        String[] strings = null;
        if (array != null)
        {
            strings = new String[array.length()];
            for (int i = 0; i < array.length(); i++)
            {
                strings[i] = array.optString(i);
            }
        }
        return strings;
    }

    /**
     * The inverse of toStrings: null stays null, so putOpt leaves the key out.
     */
    private static JSONArray toJSONArray(String[] strings)
    {
        JSONArray array = null;
        if (strings != null)
        {
            array = new JSONArray();
            for (String string : strings)
            {
                array.put(string);
            }
        }
        return array;
    }

    public static final Parcelable.Creator<BusinessListing> CREATOR = new Parcelable.Creator<BusinessListing>() {

        @Override
        public BusinessListing createFromParcel(Parcel source) {
            // A listing that fails to rebuild becomes null, so an array read from a parcel can
            // hold null elements.
            BusinessListing listing = null;
            try
            {
                listing = new BusinessListing(source);
            }
            catch (JSONException e)
            {
                WPLog.e("PARCELABLE", "error constructing from Parcel", e);
            }
            return listing;
        }

        @Override
        public BusinessListing[] newArray(int size) {
            return new BusinessListing[size];
        }
    };
}
