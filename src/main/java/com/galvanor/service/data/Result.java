/*
 * Base type for API data that round-trips through JSON: each subclass maps its fields to and from
 * a JSONObject, and the Parcelable methods here write toJSON's text as one string and read it back
 * through fromJSON.
 */
package com.galvanor.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the data returned from the API calls. A result crosses a Parcel as its JSON text, so a
 * subclass only declares its CREATOR.
 */
public abstract class Result implements Parcelable
{
    public Result()
    {
    }

    /**
     * Recreates a result from a Parcel written by writeToParcel.
     * @param in the parcel holding the result's JSON text
     * @throws JSONException
     */
    public Result(Parcel in) throws JSONException
    {
        // fromJSON runs here, before the subclass's own field initializers. A field set by
        // fromJSON must therefore have no initializer, or the initializer would overwrite the
        // parsed value.
        fromJSON(new JSONObject(in.readString()));
    }

    public abstract void fromJSON(JSONObject obj) throws JSONException;

    public abstract JSONObject toJSON() throws JSONException;

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        try
        {
            dest.writeString(toJSON().toString());
        }
        catch (JSONException e)
        {
            // A JSONException cannot pass through writeToParcel's signature, so it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
