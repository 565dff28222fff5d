/*
 * Maps a nested address object with street, city, state, zip and country keys to fields and back.
 * A missing key becomes null and toJSON leaves out null fields, so absent keys stay absent across
 * a round trip. BusinessListing does not call fromJSON; it fills street through zip from its own
 * flat keys.
 */
package com.galvanor.service.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A postal address of a listing.
 */
public class Address extends Result
{
    public String street;
    public String city;
    public String state;
    public String zip;
    public String country;

    @Override
    public void fromJSON(JSONObject obj)
    {
        street = obj.optString("street", null);
        city = obj.optString("city", null);
        state = obj.optString("state", null);
        zip = obj.optString("zip", null);
        country = obj.optString("country", null);
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        JSONObject obj = new JSONObject();
        obj.putOpt("street", street);
        obj.putOpt("city", city);
        obj.putOpt("state", state);
        obj.putOpt("zip", zip);
        obj.putOpt("country", country);
        return obj;
    }

    @Override
    public String toString()
    {
        return "street: " + street + "\ncity: " + city + "\nstate: " + state + "\nzip: " + zip + "\ncountry: " + country + "\n";
    }
}
