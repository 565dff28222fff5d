/*
 * Reads the "listings" array into one Listing per element and writes them back the same way.
 * Without "listings" the field stays null rather than empty, and toJSON then writes no key, so the
 * absence survives a round trip.
 */
package com.galvanor.service.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listings a people search found.
 */
public class SearchResult extends Result
{
    public Listing[] listings;

    @Override
    public void fromJSON(JSONObject obj) throws JSONException
    {
        JSONArray array = obj.optJSONArray("listings");
        if (array != null)
        {
            listings = new Listing[array.length()];
            for (int i = 0; i < array.length(); i++)
            {
                listings[i] = new Listing();
                // getJSONObject throws when an element is not an object, which ends the parse.
                listings[i].fromJSON(array.getJSONObject(i));
            }
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        JSONObject obj = new JSONObject();
        if (listings != null)
        {
            JSONArray array = new JSONArray();
            for (Listing listing : listings)
            {
                array.put(listing.toJSON());
            }
            obj.put("listings", array);
        }
        return obj;
    }
}
