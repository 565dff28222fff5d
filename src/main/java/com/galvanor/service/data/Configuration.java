/*
 * Turns the server's configuration answer into three parts and back. fromJSON reads the "response"
 * object: it joins the store locator category ids into one BusinessCategory, builds a
 * BusinessCategory for each picker category and builds a GeoLocation for each splash place. toJSON
 * writes the same three arrays under "response", so the JSON text that Result writes to a Parcel
 * is read back by the Parcel constructor into the same parts. optArray turns a missing response or
 * key into an empty array, so every array field is non-null after fromJSON.
 */
package com.galvanor.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvanor.util.WPLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's configuration from the server: the store locator's categories, the categories of the
 * picker and the places that have a splash image.
 */
public class Configuration extends Result
{
    /**
     * The store locator's categories as one, their ids each followed by a comma: "12,40,".
     */
    public BusinessCategory popularCategories;
    /**
     * One entry per element of "picker_categories", in the server's order; after fromJSON it is
     * empty rather than null when there are none.
     */
    public BusinessCategory[] pickerCategories;
    /**
     * Each place keeps its "lat", its "lon" and an optional "name".
     */
    public GeoLocation[] splashScreenLocations;

    public Configuration()
    {
    }

    public Configuration(Parcel in) throws JSONException
    {
        super(in);
    }

    @Override
    public void fromJSON(JSONObject rootObject) throws JSONException
    {
        // A missing part leaves its categories or places empty.
        JSONObject response = rootObject.optJSONObject("response");
        // The ids are appended to an empty string, so with no store locator categories the id
        // stays "" rather than null.
        popularCategories = new BusinessCategory();
        popularCategories.name = "Popular";
        popularCategories.tagline = BusinessCategory.STORE_LOCATOR_CATEGORY;
        popularCategories.id = "";
        JSONArray array = optArray(response, "store_locator_categories");
        for (int i = 0; i < array.length(); i++)
        {
            // For ids 12 and 40 this gives "12,40,"; an element without "id" adds just ",".
            popularCategories.id += array.getJSONObject(i).optString("id") + ",";
        }
        array = optArray(response, "picker_categories");
        pickerCategories = new BusinessCategory[array.length()];
        for (int i = 0; i < array.length(); i++)
        {
            pickerCategories[i] = new BusinessCategory();
            pickerCategories[i].fromJSON(array.getJSONObject(i));
        }
        array = optArray(response, "splash_screen_geodata");
        splashScreenLocations = new GeoLocation[array.length()];
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject geodata = array.getJSONObject(i);
            // getDouble throws JSONException when "lat" or "lon" is missing or is not a number,
            // and that ends the whole parse.
            splashScreenLocations[i] = new GeoLocation(geodata.getDouble("lat"), geodata.getDouble("lon"));
            splashScreenLocations[i].name = geodata.optString("name", null);
        }
    }

    private static JSONArray optArray(JSONObject response, String key)
    {
        JSONArray array = response == null ? null : response.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        JSONArray storeLocator = new JSONArray();
        // split drops trailing empty pieces, so "12,40," gives "12" and "40". The length check
        // skips empty pieces, such as the one "" gives or those left by missing ids.
        for (String id : popularCategories.id.split(","))
        {
            if (id.length() > 0)
            {
                storeLocator.put(new JSONObject().put("id", id));
            }
        }
        JSONArray picker = new JSONArray();
        for (BusinessCategory category : pickerCategories)
        {
            picker.put(category.toJSON());
        }
        JSONArray splash = new JSONArray();
        for (GeoLocation location : splashScreenLocations)
        {
            splash.put(new JSONObject().put("lat", location.latitude).put("lon", location.longitude).putOpt("name", location.name));
        }
        JSONObject response = new JSONObject();
        response.put("store_locator_categories", storeLocator);
        response.put("picker_categories", picker);
        response.put("splash_screen_geodata", splash);
        return new JSONObject().put("response", response);
    }

    public static final Parcelable.Creator<Configuration> CREATOR = new Parcelable.Creator<Configuration>() {

        @Override
        public Configuration createFromParcel(Parcel source) {
            Configuration configuration = null;
            try
            {
                configuration = new Configuration(source);
            }
            catch (JSONException e)
            {
                WPLog.e("PARCELABLE", "error constructing from Parcel", e);
            }
            // Null when the JSON text could not be read.
            return configuration;
        }

        @Override
        public Configuration[] newArray(int size) {
            return new Configuration[size];
        }
    };
}
