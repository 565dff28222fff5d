/*
 * Parses a search response: the search id at the top level, an optional "premium" array under
 * "response", and the total, listings and related categories under "response.primary". Both
 * "response" and "primary" are required, so getJSONObject throws JSONException when either is
 * missing. toJSON rebuilds the same nesting and always writes all three arrays.
 */
package com.galvanor.service.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a business search: premium listings, listings, the search id for more pages, the
 * total and related categories. The arrays are never null after parsing.
 */
public class BusinessSearchResult extends Result
{
    public String searchID;
    public int totalNumberOfResults;
    public BusinessListing[] premiumListings;
    public BusinessListing[] listings;
    public BusinessCategory[] relatedCategories;

    @Override
    public void fromJSON(JSONObject obj) throws JSONException
    {
        searchID = obj.optString("search_id", null);
        JSONObject response = obj.getJSONObject("response");
        premiumListings = parseListings(response.optJSONArray("premium"), true);
        JSONObject primary = response.getJSONObject("primary");
        totalNumberOfResults = primary.optInt("total_num_results");
        listings = parseListings(primary.optJSONArray("listings"), false);
        JSONArray array = primary.optJSONArray("related_categories");
        // A missing array yields an empty one. For example, no "related_categories" gives length
        // 0, and the loop never reads from the null array.
        relatedCategories = new BusinessCategory[array == null ? 0 : array.length()];
        for (int i = 0; i < relatedCategories.length; i++)
        {
            relatedCategories[i] = new BusinessCategory();
            relatedCategories[i].fromJSON(array.getJSONObject(i));
        }
    }

    private static BusinessListing[] parseListings(JSONArray array, boolean premium) throws JSONException
    {
        BusinessListing[] result = new BusinessListing[array == null ? 0 : array.length()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = new BusinessListing();
            result[i].fromJSON(array.getJSONObject(i));
            // isPremium is set after fromJSON, so the array a listing came from overrides any
            // "is_premium" it carried.
            result[i].isPremium = premium;
        }
        return result;
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        JSONObject primary = new JSONObject();
        primary.put("total_num_results", totalNumberOfResults);
        primary.put("listings", toJSONArray(listings));
        primary.put("related_categories", toJSONArray(relatedCategories));
        JSONObject response = new JSONObject();
        response.put("premium", toJSONArray(premiumListings));
        response.put("primary", primary);
        // putOpt leaves out a null search id.
        return new JSONObject().putOpt("search_id", searchID).put("response", response);
    }

    private static JSONArray toJSONArray(BusinessListing[] listings) throws JSONException
    {
        JSONArray array = new JSONArray();
        // The arrays must not be null here, since a for-each over a null array throws
        // NullPointerException.
        for (BusinessListing listing : listings)
        {
            array.put(listing.toJSON());
        }
        return array;
    }

    private static JSONArray toJSONArray(BusinessCategory[] categories) throws JSONException
    {
        JSONArray array = new JSONArray();
        for (BusinessCategory category : categories)
        {
            array.put(category.toJSON());
        }
        return array;
    }
}
