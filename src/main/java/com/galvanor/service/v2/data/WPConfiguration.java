/*
 * Turns a configuration response into three groups of categories and locations and queues them for
 * storage. fromJSON reads the store locator categories, the picker categories and the splash
 * screen geodata from the "response" object. It then builds a single "Popular" category whose id
 * joins the store locator ids, plus arrays for the other two groups. insertData and toString only
 * reflect what an earlier fromJSON call filled in; before that call all three fields are null and
 * nothing is queued. The Popular category is inserted first, then each picker category, then each
 * splash screen location.
 */
package com.galvanor.service.v2.data;

import com.galvanor.data.WPProviderOperationsBatch;
import com.galvanor.util.WPLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WPConfiguration extends WPDataObject {

	private static final String TAG = "StartupView";

	/**
	 * This is not one of the server's categories. fromJSON always creates it, even when the
	 * response has no store locator list, and in that case its id stays empty.
	 */
	private WPBusinessCategory popularCategories;
	public WPBusinessCategory[] pickerCategories;
	public WPSplashScreenLocation[] locationGeodatas;

	@Override
	public void fromJSON(JSONObject rootObject) throws JSONException {

		JSONArray slCategories = null;
		JSONArray pickerCategoriesJSON = null;
		JSONArray splashscreenGeodataJSON = null;
		
		try {
			JSONObject dataObject = rootObject.getJSONObject("response");		
			slCategories = dataObject.getJSONArray("store_locator_categories");
			pickerCategoriesJSON = dataObject.getJSONArray("picker_categories");
			splashscreenGeodataJSON = dataObject.getJSONArray("splash_screen_geodata");
		} catch (Exception e) {
			WPLog.e(TAG, "Exception at fromJSON() = " + e.getMessage());
		} finally {
			popularCategories = new WPBusinessCategory();
			popularCategories.name = "Popular";
			popularCategories.tagline = WPBusinessCategory.STORE_LOCATOR_CATEGORY;
			popularCategories.id = "";
			if (slCategories != null) { 
				for (int i = 0; i < slCategories.length(); i++) {
					JSONObject categoryObject = slCategories.getJSONObject(i);
					WPBusinessCategory bcat = new WPBusinessCategory();
					bcat.fromJSON(categoryObject);
					// Only each category's id is kept, each followed by a comma: ids "12" and "7"
					// give "12,7,".
					popularCategories.id += bcat.id + ",";
				}
			}
			
			if (pickerCategoriesJSON != null) {
				pickerCategories = new WPBusinessCategory[pickerCategoriesJSON.length()];
				for (int i = 0; i < pickerCategoriesJSON.length(); i++) {
					JSONObject categoryObject = pickerCategoriesJSON.getJSONObject(i);
					WPBusinessCategory bcat = new WPBusinessCategory();
					bcat.fromJSON(categoryObject);
					pickerCategories[i] = bcat;
				}
			}
	
			if (splashscreenGeodataJSON != null) { 
				locationGeodatas = new WPSplashScreenLocation[splashscreenGeodataJSON.length()];
				for (int i = 0; i < splashscreenGeodataJSON.length(); i++) {
					JSONObject geodataObject = splashscreenGeodataJSON.getJSONObject(i);
					WPSplashScreenLocation lgeo = new WPSplashScreenLocation();
					lgeo.fromJSON(geodataObject);
					locationGeodatas[i] = lgeo;
				}
			}
		}
	}
    
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		if (popularCategories != null) {
			result.append("--- popularCategories ---\n");
			result.append(popularCategories.toString()+"\n");
		}
		if (pickerCategories != null) {
			result.append("--- pickerCategories ---\n");
			for (int i = 0; i < pickerCategories.length; i++) {
				result.append("--- pickerCategories #"+i+" ---\n");
				result.append(pickerCategories[i].toString()+"\n");
			}
		}

		if (locationGeodatas != null) {
			result.append("--- locationGeodatas ---\n");
			for (int i = 0; i < locationGeodatas.length; i++) {
				result.append("--- locationGeodatas #"+i+" ---\n");
				result.append(locationGeodatas[i].toString()+"\n");
			}
		}
		
		return result.toString();
	}

	@Override
	public void insertData(WPProviderOperationsBatch wpProviderOps) {
		if (popularCategories != null) {
			popularCategories.insertData(wpProviderOps);
		}
		if (pickerCategories != null && pickerCategories.length > 0) {
			for (WPBusinessCategory wpBusinessCategory : pickerCategories) {
				wpBusinessCategory.insertData(wpProviderOps);
			}
		}
		if (locationGeodatas != null && locationGeodatas.length > 0) {
			for (WPSplashScreenLocation wpSplashScreenLocation : locationGeodatas) {
				wpSplashScreenLocation.insertData(wpProviderOps);
			}
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		return null;
	}
}
