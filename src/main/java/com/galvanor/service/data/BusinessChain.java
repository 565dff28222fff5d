/*
 * Wraps an optional "nearest_listing" object, parsed as a BusinessListing; toJSON writes it back
 * only when it is present.
 */
package com.galvanor.service.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A business chain, with its listing nearest to the searched place.
 */
public class BusinessChain extends Result
{
    public BusinessListing nearestListing;

    @Override
    public void fromJSON(JSONObject obj) throws JSONException
    {
        // When the key is missing or is not an object, nearestListing is left as it was, not
        // cleared.
        JSONObject nearest = obj.optJSONObject("nearest_listing");
        if (nearest != null)
        {
            nearestListing = new BusinessListing();
            nearestListing.fromJSON(nearest);
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        JSONObject obj = new JSONObject();
        if (nearestListing != null)
        {
            obj.put("nearest_listing", nearestListing.toJSON());
        }
        return obj;
    }
}
