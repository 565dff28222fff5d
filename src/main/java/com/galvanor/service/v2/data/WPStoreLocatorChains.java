/*
 * Holds one store-locator entry: a business category plus the chains listed under it, read from
 * and written to the category and chains JSON keys. Each nested object is built through its own
 * fromJSON and written through its own toJSON, in array order, so the JSON round trip keeps
 * element positions.
 */
package com.galvanor.service.v2.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WPStoreLocatorChains extends WPDataObject {

	public WPBusinessCategory category;
	public WPBusinessChain[] chains;
	
	@Override
	public void fromJSON(JSONObject jObject) throws JSONException {
		if (jObject != null) {
			JSONObject jsonCategory = jObject.optJSONObject("category");
			if (jsonCategory != null) {
				category = new WPBusinessCategory();
				category.fromJSON(jsonCategory);
			}
			// An absent chains array leaves chains null; a non-object element makes getJSONObject
			// throw JSONException and stops parsing.
			JSONArray jsonChains = jObject.optJSONArray("chains");
			if (jsonChains != null) {
				chains = new WPBusinessChain[jsonChains.length()];
				for(int i = 0; i < jsonChains.length(); i++) {
					WPBusinessChain chain = new WPBusinessChain();
					chain.fromJSON(jsonChains.getJSONObject(i));
					chains[i] = chain;
				}
			}
		}	
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jObject = new JSONObject();
		if (category != null) {
			jObject.put("category", category.toJSON());
		}
		// Null chains omits the key, while an empty array writes an empty chains list.
		if (chains != null) {
			JSONArray jsonChains = new JSONArray();
			for(int i = 0; i < chains.length; i++) {
				jsonChains.put(chains[i].toJSON());
			}
			jObject.put("chains", jsonChains);
		}
		return jObject;
	}
	
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		if (category != null) {
			result.append("--- category ---\n");
			result.append(category.toString());
		}
		if (chains != null) {
			result.append("--- chains ---\n");
			for(int i = 0; i < chains.length; i++) {
				result.append("--- Chains #" + i + " ---\n");
				result.append(chains[i].toString());
			}
		}
		return result.toString();
	}

}
