/*
 * Parses a search response into premium and regular listings, the parsed location, location
 * suggestions, related, result and dominant categories, and chains. Each listing is tagged with
 * the search id and a premium flag. insertData queues all listings and then one set of categories
 * keyed by the search id, result categories first and related ones only as a fallback; updateData
 * forwards only to the listings. A static last search id, shared by all instances, keeps the same
 * search from inserting its categories twice in a row. Chains and locations are parsed and printed
 * but never written to the provider.
 */
package com.galvanor.service.v2.data;

import android.content.Context;

import com.galvanor.data.WPProviderOperationsBatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WPBusinessSearchResult extends WPDataObject {
	public WPBusinessListing[] listings;
	public WPBusinessListing[] premiumListings;
	public WPLocation parsedLocation;
	public WPLocation[] locationSuggestions;
	public WPBusinessCategory[] relatedCategories;
	public WPBusinessCategory[] resultCategories;
	public WPBusinessCategory dominantCategory;
	public WPBusinessChain[] chains;
	
	
	public String searchID;
	public int totalNumberOfResults;
	public String searchType;

	/**
	 * Search id whose categories were inserted last; insertData skips categories when the id
	 * repeats, e.g. when the same search result is inserted again.
	 */
	private static String mLastSearchID = null;
	
	@Override
	public void fromJSON(JSONObject jsonObj) throws JSONException {
		if (jsonObj != null) 
		{
			// Read first because every listing parsed below copies it.
			searchID = jsonObj.optString("search_id");

			// getJSONObject throws JSONException when "response" is missing, as it does for
			// "primary" below; every other part is optional.
			JSONObject response = jsonObj.getJSONObject("response");
			JSONArray premArry = response.optJSONArray("premium");
		
			if (premArry != null) 
			{
				premiumListings = new WPBusinessListing[premArry.length()];
				for (int i = 0; i < premArry.length(); i++) 
				{
					WPBusinessListing premium = new WPBusinessListing();
					premium.fromJSON(premArry.getJSONObject(i));
					// Set after fromJSON so these values win over anything the listing parsed
					// itself.
					premium.isPremium = true;
					premium.searchID = searchID;
					premiumListings[i] = premium;
				}
			}

			
			JSONObject primary = response.getJSONObject("primary");

			// optInt gives 0 when the count is missing.
			totalNumberOfResults = primary.optInt("total_num_results");
			searchType = primary.optString("search_type");

			JSONArray listingsArray = primary.optJSONArray("listings");
			// A missing array leaves the field null, while an empty array gives a zero-length one;
			// insertData and toString handle both.
			if(listingsArray != null)
			{
				listings = new WPBusinessListing[listingsArray.length()];
				for(int i=0; i< listingsArray.length(); i++)
				{
					WPBusinessListing listing = new WPBusinessListing();
					listing.fromJSON(listingsArray.getJSONObject(i));
					listing.isPremium = false;
					listing.searchID = searchID;
					listings[i] = listing;
				}
			}
			
			JSONObject pLoc = primary.optJSONObject("parsed_location");
			if(pLoc != null)
			{
				parsedLocation = new WPLocation();
				parsedLocation.fromJSON(pLoc);
			}
			JSONArray locSuggArray = primary.optJSONArray("location_suggestions");
			if(locSuggArray != null)
			{
				locationSuggestions = new WPLocation[locSuggArray.length()];
				for(int i=0; i< locSuggArray.length(); i++)
				{
					WPLocation loc = new WPLocation();
					loc.fromJSON(locSuggArray.getJSONObject(i));

					locationSuggestions[i] = loc;
				}
			}
			
			JSONArray relatedCategs = primary.optJSONArray("related_categories");
			if(relatedCategs != null)
			{
				relatedCategories = new WPBusinessCategory[relatedCategs.length()];
				for(int i=0; i< relatedCategs.length(); i++)
				{
					WPBusinessCategory cat = new WPBusinessCategory();
					cat.fromJSON(relatedCategs.getJSONObject(i));

					relatedCategories[i] = cat;
				}
			}
			
			JSONArray resultCategs = primary.optJSONArray("result_categories");
			if(resultCategs != null)
			{
				resultCategories = new WPBusinessCategory[resultCategs.length()];
				for(int i=0; i< resultCategs.length(); i++)
				{
					WPBusinessCategory cat = new WPBusinessCategory();
					cat.fromJSON(resultCategs.getJSONObject(i));

					resultCategories[i] = cat;
				}
			}
			
			JSONObject dominantCategs = primary.optJSONObject("dominant_category");
			if(dominantCategs != null)
			{
				dominantCategory  = new WPBusinessCategory();
				dominantCategory.fromJSON(dominantCategs);
			}
			
			// Chains are parsed here but not inserted by insertData.
			JSONArray resultbizChains = primary.optJSONArray("chains");
			if(resultbizChains != null)
			{
				chains = new WPBusinessChain[resultbizChains.length()];
				for(int i=0; i< resultbizChains.length(); i++)
				{
					WPBusinessChain chain = new WPBusinessChain();
					chain.fromJSON(resultbizChains.getJSONObject(i));

					chains[i] = chain;
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("search_id: " + searchID + "\n");
		result.append("total_num_results: " + totalNumberOfResults + "\n");
		result.append("search_type: " + searchType + "\n");
		
		if (premiumListings != null) {
			result.append("--- premium ---\n");
			for (int i = 0; i < premiumListings.length; i++) {
				result.append("--- Premium Listing #" + i + " ---\n");
				result.append(premiumListings[i].toString() + "\n");
			}
		}
		if (listings != null) {
			result.append("--- listings ---\n");
			for (int i = 0; i < listings.length; i++) {
				result.append("--- Listing #" + i + " ---\n");
				result.append(listings[i].toString() + "\n");
			}
		}
		if (parsedLocation != null) {
			result.append("--- parsed_location ---\n");
			result.append(parsedLocation.toString() + "\n");
		}
		if(locationSuggestions != null)
		{
			result.append("--- location_suggestions ---\n");
			for (int i = 0; i < locationSuggestions.length; i++) {
				result.append("--- Location Suggestion #" + i + " ---\n");
				result.append(locationSuggestions[i].toString() + "\n");
			}			
		}
		if (relatedCategories != null)
		{
			result.append("--- related_categories ---\n");
			for (int i = 0; i < relatedCategories.length; i++) {
				result.append("--- Related Category #" + i + " ---\n");
				result.append(relatedCategories[i].toString() + "\n");
			}	
		}
		if (resultCategories != null)
		{
			result.append("--- result_categories ---\n");
			for (int i = 0; i < resultCategories.length; i++) {
				result.append("--- Result Category #" + i + " ---\n");
				result.append(resultCategories[i].toString() + "\n");
			}	
		}
		
		if(dominantCategory != null)
		{
			result.append("--- dominant_category ---\n");
			result.append(dominantCategory.toString() + "\n");
		}
			
		if(chains != null)
		{
			result.append("--- chains ---\n");
			for(int i=0; i< chains.length; i++)
			{
				result.append("--- Chain #" + i + " ---\n");
				result.append(chains[i].toString() + "\n");
			}
		}

		return result.toString();
	}

	@Override
	public void insertData(WPProviderOperationsBatch operations) 
	{
		// Premium listings are queued before regular ones, so the batch keeps that order.
		if(premiumListings != null && premiumListings.length > 0)
		{
			for(WPBusinessListing bl : premiumListings)
			{
				bl.insertData(operations);
			}
		}
		if(listings != null && listings.length >0)
		{
			for(WPBusinessListing bl : listings)
			{
				bl.insertData(operations);
			}
		}
		
		// Example: with mLastSearchID null, inserting search "s1" queues its categories and stores
		// "s1"; inserting "s1" again skips them, and inserting "s2" queues them again.
		if(resultCategories != null &&  resultCategories.length > 0 && !searchID.equals(mLastSearchID))
		{
			mLastSearchID = searchID;
			
			for(WPBusinessCategory cat : resultCategories)
			{
				// Tags each category with this search so its rows can be found by business key; it
				// also stops WPBusinessCategory.insertData from using its default key.
				cat.businessKey = searchID;
				cat.insertData(operations);
			}
		}
		else if(relatedCategories != null && relatedCategories.length > 0  && !searchID.equals(mLastSearchID))
		{
			mLastSearchID = searchID;
			
			for(WPBusinessCategory cat : relatedCategories)
			{
				cat.businessKey = searchID;
				cat.insertData(operations);
			}
		}
		
	}
	
	/**
	 * Only listings are updated; categories and chains are not touched.
	 */
	@Override
	public void updateData(Context context, WPProviderOperationsBatch operations) 
	{
		if(premiumListings != null && premiumListings.length > 0)
		{
			for(WPBusinessListing bl : premiumListings)
			{
				bl.updateData(context,operations);
			}
		}
		if(listings != null && listings.length >0)
		{
			for(WPBusinessListing bl : listings)
			{
				bl.updateData(context,operations);
			}
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		return null;
	}
}
