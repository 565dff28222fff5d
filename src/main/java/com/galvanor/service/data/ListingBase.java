/*
 * Holds the fields every listing shares and maps them to and from JSON. fromJSON reads
 * "displayname", "url_type", "phones" and "geo_location", and toJSON writes the same keys, leaving
 * out any whose value is null. Phone and GeoLocation build the phones and the position with their
 * own fromJSON and toJSON. The Parcel constructor goes through Result, so only what toJSON writes
 * comes back from a Parcel, and uid and address are not among those keys.
 */
package com.galvanor.service.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galvanor.util.WPLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What every listing has: its id, the name to show, phones, address and position.
 */
public class ListingBase extends Result
{
    public String uid;
    public String displayName;
    public Phone[] phones;
    public Address address;
    public GeoLocation geoData;
    /**
     * "person" or "business" when the listing is made from an id and a number; otherwise the
     * server's "url_type".
     */
    public String url_type;

    public ListingBase()
    {
    }

    public ListingBase(Parcel in) throws JSONException
    {
        super(in);
    }

    /**
     * A listing known only by its id and phone number.
     *
     * @param provider the provider of the id, which the id already names
     * @param person whether the listing is of a person rather than a business
     */
    public ListingBase(String uid, String provider, String phoneNumber, boolean person)
    {
        this.uid = uid;
        url_type = person ? "person" : "business";
        Phone phone = new Phone();
        phone.number = phoneNumber;
        // A one-element array, so for a listing built this way phones[0] holds phoneNumber.
        phones = new Phone[] { phone };
    }

    @Override
    public void fromJSON(JSONObject object) throws JSONException
    {
        displayName = object.optString("displayname", null);
        url_type = object.optString("url_type", null);
        JSONArray phoneArray = object.optJSONArray("phones");
        // Without "phones" the field keeps its earlier value, which is null on a new listing.
        if (phoneArray != null)
        {
            phones = new Phone[phoneArray.length()];
            for (int i = 0; i < phoneArray.length(); i++)
            {
                phones[i] = new Phone();
                phones[i].fromJSON(phoneArray.getJSONObject(i));
            }
        }
        JSONObject geo = object.optJSONObject("geo_location");
        if (geo != null)
        {
            geoData = new GeoLocation();
            geoData.fromJSON(geo);
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        JSONObject obj = new JSONObject();
        // putOpt skips null values, so a listing without a name has no "displayname" key and reads
        // back as null.
        obj.putOpt("displayname", displayName);
        obj.putOpt("url_type", url_type);
        if (phones != null)
        {
            JSONArray phoneArray = new JSONArray();
            for (Phone phone : phones)
            {
                phoneArray.put(phone.toJSON());
            }
            obj.put("phones", phoneArray);
        }
        if (geoData != null)
        {
            obj.put("geo_location", geoData.toJSON());
        }
        return obj;
    }

    /**
     * @param defaultName returned when the listing has no name
     * @return the name to show for this listing
     */
    public String getNameForDisplay(String defaultName)
    {
        // Both null and "" count as no name.
        return TextUtils.isEmpty(displayName) ? defaultName : displayName;
    }

    public static final Parcelable.Creator<ListingBase> CREATOR = new Parcelable.Creator<ListingBase>() {

        @Override
        public ListingBase createFromParcel(Parcel source) {
            ListingBase listing = null;
            try
            {
                listing = new ListingBase(source);
            }
            catch (JSONException e)
            {
                WPLog.e("PARCELABLE", "error constructing from Parcel", e);
            }
            // Null when the JSON text could not be read.
            return listing;
        }

        @Override
        public ListingBase[] newArray(int size) {
            return new ListingBase[size];
        }
    };
}
