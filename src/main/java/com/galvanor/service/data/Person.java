/*
 * Maps a person's first, middle and last name and rank to and from the underscored JSON keys;
 * missing keys stay null, and toJSON leaves them out.
 */
package com.galvanor.service.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person named in a listing.
 */
public class Person extends Result
{
    public String firstName;
    public String middleName;
    public String lastName;
    public String rank;

    @Override
    public void fromJSON(JSONObject obj)
    {
        firstName = obj.optString("first_name", null);
        middleName = obj.optString("middle_name", null);
        lastName = obj.optString("last_name", null);
        rank = obj.optString("rank", null);
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        JSONObject obj = new JSONObject();
        obj.putOpt("first_name", firstName);
        obj.putOpt("middle_name", middleName);
        obj.putOpt("last_name", lastName);
        obj.putOpt("rank", rank);
        return obj;
    }

    @Override
    public String toString()
    {
        // One "key: value" line per field; a null field prints as "null".
        return "first_name: " + firstName + "\nmiddle_name: " + middleName + "\nlast_name: " + lastName + "\nrank: " + rank + "\n";
    }
}
