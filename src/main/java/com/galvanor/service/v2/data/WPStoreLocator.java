/*
 * Maps a store-locator JSON response to objects and back: an optional nearest_neighborhood
 * location and an entries array whose elements are each parsed as a WPStoreLocatorChains. fromJSON
 * and toJSON use the same keys, so a parsed object serializes to the same shape, and toString
 * prints each present part under a labeled divider.
 */
package com.galvanor.service.v2.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WPStoreLocator extends WPDataObject {

	/**
	 * Stays null when the response has no nearest_neighborhood object.
	 */
	public WPLocation nearestNeighborhood;
	/**
	 * One element per entries item, in response order; null when entries is absent.
	 */
	public WPStoreLocatorChains[] categories;
	
	@Override
	public void fromJSON(JSONObject jObject) throws JSONException {
		if (jObject != null) {
			JSONObject jsonNearestNeighborhood = jObject.optJSONObject("nearest_neighborhood");
			if (jsonNearestNeighborhood != null) {
				nearestNeighborhood = new WPLocation();
				nearestNeighborhood.fromJSON(jsonNearestNeighborhood);
			}
			// A missing or non-array entries value leaves categories null rather than empty, and
			// getJSONObject throws JSONException if any element is not an object.
			JSONArray jsonCategories = jObject.optJSONArray("entries");
			if (jsonCategories != null) {
				categories = new WPStoreLocatorChains[jsonCategories.length()];
				for(int i = 0; i < jsonCategories.length(); i++) {
					WPStoreLocatorChains chains = new WPStoreLocatorChains();
					chains.fromJSON(jsonCategories.getJSONObject(i));
					categories[i] = chains;
				}
			}
		}	
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jObject = new JSONObject();
		if (nearestNeighborhood != null) {
			jObject.putOpt("nearest_neighborhood", nearestNeighborhood.toJSON());
		}
		// A null array omits the entries key entirely, while an empty array writes an empty list.
		if (categories != null) {
			JSONArray jsonCategories = new JSONArray();
			for(int i = 0; i < categories.length; i++) {
				jsonCategories.put(categories[i].toJSON());
			}
			jObject.put("entries", jsonCategories);
		}
		return jObject;
	}
	
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		if (nearestNeighborhood != null) {
			result.append("--- nearest_neighborhood ---\n");
			result.append(nearestNeighborhood.toString());
		}
		if (categories != null) {
			result.append("--- entries ---\n");
			for(int i = 0; i < categories.length; i++) {
				result.append("--- Chains #" + i + " ---\n");
				result.append(categories[i].toString());
			}
		}
		return result.toString();
	}

}
