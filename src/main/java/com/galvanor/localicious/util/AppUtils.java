/*
 * Shared helpers for the app's screens: a check on location text, two fixed maps from category id
 * strings to drawable resources (one for the category picker, one for result lists), a menu
 * dispatcher that starts activities, and the choice of coordinates for a search. Both location
 * helpers read the last location entry stored through AppPreferenceUtil. One writes that entry
 * into a WPActionEditView. The other compares it with the device's last known fix and returns
 * whichever coordinates the distance rule picks.
 */
package com.galvanor.localicious.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;

import com.galvanor.geoservices.WPLocationManager;
import com.galvanor.localicious.R;
import com.galvanor.localicious.activity.About;
import com.galvanor.localicious.activity.Preferences;
import com.galvanor.localicious.activity.SearchResultsView;
import com.galvanor.localicious.widget.WPActionEditView;
import com.galvanor.service.data.GeoLocation;
import com.galvanor.service.data.Location;
import com.galvanor.util.WPLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AppUtils {
    /**
     * Log tag used by every WPLog call in this class.
     */
    private static String TAG = "AppUtils";
    /**
     * Default cutoff for the three-argument getLocationToUseInSearch. It is compared with the
     * value distanceToPoint returns, which the log line there reports as miles.
     */
    private static final double DEVICE_LOCATION_TO_DESTINATION_THRESHOLD = 20;

    /**
     * Returns false for null or empty text, and for text equal, ignoring case, to the
     * default_location_text string. Placeholder text left in a field therefore never counts as a
     * location.
     */
    public static boolean isValidLocation(Context context, String text) {
        return !TextUtils.isEmpty(text) && !text.equalsIgnoreCase(context.getString(R.string.default_location_text));
    }

    /**
     * Picker icons keyed by category id string, built once in the static block below. Because the
     * map is wrapped as unmodifiable, any put through this reference throws
     * UnsupportedOperationException. An id that is not listed returns null, so callers must handle
     * a missing icon.
     */
    public static Map<String, Integer> catgoryPickerIconMap;
    static {
        // Several ids share one drawable here. A key repeated in this block would silently keep
        // only the last value put.
        Map<String, Integer> aMap = new HashMap<String, Integer>();

        aMap.put("228000000", R.drawable.cat_plist_icon_attorneys);                      //attorneys
        aMap.put("73004000",  R.drawable.cat_plist_icon_attorneys); // Lawyer
        aMap.put("228001000", R.drawable.cat_plist_icon_attorneys);
        aMap.put("83000000",  R.drawable.cat_plist_icon_attorneys); // Law
        aMap.put("6000000",  R.drawable.cat_plist_icon_auto_parts);                     //auto parts

        aMap.put("58000000",  R.drawable.cat_plist_icon_auto_repair);                       //auto repair//Auto repair and service//Car Repair


        aMap.put("35000000",  R.drawable.cat_plist_icon_banks);                             //Banks
        aMap.put("35009000",  R.drawable.cat_plist_icon_banks);   // Credit Unions
        aMap.put("255001000", R.drawable.cat_plist_icon_banks);   // ATM
        aMap.put("35004000",  R.drawable.cat_plist_icon_banks);   // Investment bank

        aMap.put("138000000", R.drawable.cat_plist_icon_bars);                         //Bars
        aMap.put("138002000", R.drawable.cat_plist_icon_bars);                         //Night Clubs	//Dance Clubs
        aMap.put("138001000", R.drawable.cat_plist_icon_bars);


        aMap.put("33009000",  R.drawable.cat_plist_icon_chinese); //Chinese Restaurant


        aMap.put("47001000",  R.drawable.cat_plist_icon_churches);              //Churches

        aMap.put("7000000",   R.drawable.cat_plist_icon_dentists);   //Dentists
        aMap.put("60000000",  R.drawable.cat_plist_icon_doctors);   //General Physicians // Doctors and doctor information  // Physicians/doctors
        aMap.put("60001000",  R.drawable.cat_plist_icon_doctors);
        aMap.put("60012000",  R.drawable.cat_plist_icon_doctors); // Primary Care Physician
        aMap.put("12000000",  R.drawable.cat_plist_icon_florists);                       //Florists //Flowers
        aMap.put("12001000",  R.drawable.cat_plist_icon_florists); // Florists
        aMap.put("12004000",  R.drawable.cat_plist_icon_florists); // Garden Centers


        aMap.put("144006000", R.drawable.cat_plist_icon_gas_station);                                         //Gas Stations

        aMap.put("66000000",  R.drawable.cat_plist_icon_groceries); //Groceries
        aMap.put("66019000",  R.drawable.cat_plist_icon_groceries);// Supermarkets


        aMap.put("53000000",  R.drawable.cat_plist_icon_hair_salons);//hair/ beauty salons // Hair Salons


        aMap.put("364002000",  R.drawable.cat_plist_icon_hospitals); //Hospitals


        aMap.put("21000000",  R.drawable.cat_plist_icon_hotels);          //Hotels
        aMap.put("33013000",  R.drawable.cat_plist_icon_mexican); //Mexican Restaurants

        aMap.put("46001000",  R.drawable.cat_plist_icon_nails);                                   //Nail Care//Nail Salons

        aMap.put("26000000",  R.drawable.cat_plist_icon_pharmacies); //Pharmacies

        aMap.put("33014000",  R.drawable.cat_plist_icon_pizza);           //Pizzerias

        // Present only in this map, so looking up "-1" in catgoryListIconMap returns null.
        aMap.put("-1",  R.drawable.cat_plist_icon_popular);                  // Popular Nearby


        aMap.put("33000000",  R.drawable.cat_plist_icon_restaurants);             //Restaurants
        aMap.put("33002000",  R.drawable.sl_icon_restaurants); //Fast Food

        aMap.put("43000000",  R.drawable.cat_plist_icon_schools);                  //Schools

        aMap.put("41000000",  R.drawable.cat_plist_icon_sporting_goods);                  //Sporting Goods
        aMap.put("41025000",  R.drawable.cat_plist_icon_sporting_goods);   // Sports Equipment Supply
        aMap.put("41024000",  R.drawable.cat_plist_icon_sporting_goods);


        aMap.put("175017000", R.drawable.cat_plist_icon_taxi); //Taxi


        aMap.put("11000000",  R.drawable.cat_plist_icon_tires);             //Tires
        aMap.put("11001000",  R.drawable.cat_plist_icon_tires);

        aMap.put("14000000",  R.drawable.cat_plist_icon_veterinarians);       //vets
        aMap.put("14001000",  R.drawable.cat_plist_icon_veterinarians);

        // Wrapping after all puts publishes a read-only view. aMap is local to this block, so no
        // writable reference escapes.
        catgoryPickerIconMap = Collections.unmodifiableMap(aMap);
    }

    /**
     * List-row icons keyed by the same id strings as the picker map but pointing at sl_icon
     * drawables. It is built and wrapped the same way and has no "-1" key.
     */
    public static Map<String, Integer> catgoryListIconMap;
    static {
        Map<String, Integer> aMap = new HashMap<String, Integer>();

        aMap.put("228000000", R.drawable.sl_icon_attorneys); //attorneys
        aMap.put("73004000",  R.drawable.sl_icon_attorneys); // Lawyer
        aMap.put("228001000", R.drawable.sl_icon_attorneys);
        aMap.put("83000000",  R.drawable.sl_icon_attorneys); // Law

        aMap.put("6000000",  R.drawable.sl_icon_auto_parts);       //auto parts
        aMap.put("58000000",  R.drawable.sl_icon_auto_repair);     //auto repair //Car Repair

        aMap.put("35000000",  R.drawable.sl_icon_banks);             //Banks
        aMap.put("35009000",  R.drawable.sl_icon_banks);   // Credit Unions
        aMap.put("255001000", R.drawable.sl_icon_banks);   // ATM
        aMap.put("35004000",  R.drawable.sl_icon_banks);   // Investment bank

        aMap.put("138000000", R.drawable.sl_icon_bars);             //Bars
        aMap.put("138002000", R.drawable.sl_icon_bars);             //Night Clubs / Dance Clubs
        aMap.put("138001000", R.drawable.sl_icon_bars);

        aMap.put("33009000",  R.drawable.sl_icon_chinese); //Chinese Restaurant

        aMap.put("47001000",  R.drawable.sl_icon_churches);              //Churches

        aMap.put("7000000",   R.drawable.sl_icon_dentists); //Dentists
        aMap.put("60000000",  R.drawable.sl_icon_doctors);  //General Physicians / Doctors and doctor information / Physicians/doctors
        aMap.put("60001000",  R.drawable.sl_icon_doctors);
        aMap.put("60012000",  R.drawable.sl_icon_doctors); // Primary Care Physician
        aMap.put("12000000",  R.drawable.sl_icon_florists);             //Flowers
        aMap.put("12001000",  R.drawable.sl_icon_florists); // Florists
        aMap.put("12004000",  R.drawable.sl_icon_florists); // Garden Centers

        aMap.put("144006000", R.drawable.sl_icon_gas_station); //Gas

        aMap.put("66000000",  R.drawable.sl_icon_groceries); //Groceries
        aMap.put("66019000",  R.drawable.sl_icon_groceries);// Supermarkets


        aMap.put("53000000",  R.drawable.sl_icon_hair_salons);//hair/ beauty salons // Hair Salons

        aMap.put("364002000",  R.drawable.sl_icon_hospitals); //Hospitals

        aMap.put("21000000",  R.drawable.sl_icon_hotels);   //Hotels

        aMap.put("33013000",  R.drawable.sl_icon_mexican); //Mexican Restaurants

        aMap.put("46001000",  R.drawable.sl_icon_nails);//Nail Care

        aMap.put("26000000",  R.drawable.sl_icon_pharmacies); //Pharmacies

        aMap.put("33014000",  R.drawable.sl_icon_pizza);   //Pizzerias

        aMap.put("33000000",  R.drawable.sl_icon_restaurants);        //Restaurants
        aMap.put("33002000",  R.drawable.sl_icon_restaurants);       //Fast Food


        aMap.put("43000000",  R.drawable.sl_icon_schools); //schools

        aMap.put("41000000",  R.drawable.sl_icon_sporting_goods);      //Sporting Goods
        aMap.put("41025000",  R.drawable.sl_icon_sporting_goods);   // Sports Equipment Supply
        aMap.put("41024000",  R.drawable.sl_icon_sporting_goods);

        aMap.put("175017000", R.drawable.sl_icon_taxi); //Taxi

        aMap.put("11000000",  R.drawable.sl_icon_tires);    //tires
        aMap.put("11001000",  R.drawable.sl_icon_tires);

        aMap.put("14000000",  R.drawable.sl_icon_veterinarians);        //vets
        aMap.put("14001000",  R.drawable.sl_icon_veterinarians);

        catgoryListIconMap = Collections.unmodifiableMap(aMap);
    }



    /**
     * Returns true when the item id matches one of the five menu ids below, and false otherwise so
     * the caller can fall back to its own handling. Three of the ids start an activity from the
     * given context.
     */
    public static boolean handleOptionsItemSelected(Context context, MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.menu_recent_results_item:
            {
                Intent intent = new Intent(context, SearchResultsView.class);
                // Intent extras are matched by exact key, so the receiving activity must read this
                // same spelling.
                intent.putExtra("showRecentResutls", true);
                context.startActivity(intent);
                break;
            }
            case R.id.menu_clear_recent_results_item:
            {
                // Starts nothing, yet handled stays true, so the caller treats the item as
                // consumed; the neighbor-picker case below behaves the same.
                break;
            }
            case R.id.menu_neighbor_picker:
            {
                break;
            }
            case R.id.menu_about_item:
            {
                // Launch the about page.
                Intent aboutIntent = new Intent(context, About.class);
                context.startActivity(aboutIntent);
                break;
            }
            case R.id.menu_settings_item:
            {
                // Launch the preferences page.
                Intent settingsIntent = new Intent(context, Preferences.class);
                context.startActivity(settingsIntent);
                break;
            }
            default:
            {
                // Any other id is left to the caller.
                handled = false;
                break;
            }
        }
        return handled;
    }

    /**
     * Does nothing when the view is null or no last location entry is stored. For a neighborhood
     * entry, the field shows "city, state" and the pill shows the entry name. For any other type,
     * the field shows "city, state", or else the name, and the pill is hidden.
     */
    public static void updateLocationFromPreference(Context context, WPActionEditView locationEditText) {
        if(locationEditText != null){
            AppPreferenceUtil prefUtil = AppPreferenceUtil.getInstance(context);
            Location appLocation = prefUtil.getLastLocationEntry();

            if (appLocation != null) {
                if (appLocation.locationType == Location.LocationType.NEIGHBORHOOD) {
                    // Both parts must be present. If either is missing, the search text is left as
                    // it was, while the pill text is still set, possibly to null.
                    if (appLocation.city != null && appLocation.state != null) {
                        locationEditText.setSearchText(appLocation.city + ", "
                                + appLocation.state);
                    }
                    locationEditText.setPillText(appLocation.name);

                } else {
                    if (appLocation.city != null && appLocation.state != null) {
                        locationEditText.setSearchText(appLocation.city + ", "
                                + appLocation.state);
                    } else if (appLocation.name != null) {
                        locationEditText.setSearchText(appLocation.name);
                    }
                    locationEditText.setPillVisibility(false);
                }
            }
        }
    }

    /**
     * Reads the stored last entry, then applies the default threshold through the overloads below.
     */
    public static GeoLocation getLocationToUseInSearch(Context context) {
        AppPreferenceUtil prefUtil = AppPreferenceUtil.getInstance(context);
        Location appLocation = prefUtil.getLastLocationEntry();

        return getLocationToUseInSearch(context, appLocation);
    }

    public static GeoLocation getLocationToUseInSearch(Context context, Location appLocation)  {
        return getLocationToUseInSearch(context, appLocation, DEVICE_LOCATION_TO_DESTINATION_THRESHOLD);
    }

    /**
     * Picks search coordinates from the device's last known fix and the given entry. With no fix,
     * the entry's coordinates are used. With a fix, the device's coordinates are used unless the
     * entry lies more than miles away. The result is null whenever the entry or its geoLocation is
     * null, even if the device has a fix. Example with miles 20: an entry 35 away yields the
     * entry's coordinates; one 5 away yields the device's.
     */
    public static GeoLocation getLocationToUseInSearch(Context context, Location appLocation, double miles)  {
        GeoLocation location = null;
        // A new manager is created per call and closed right after its single read, so none is
        // held between searches.
        WPLocationManager lm = new WPLocationManager(context);

        android.location.Location deviceLocation = lm.getLastKnownLocation(10);
        lm.close();

        WPLog.d(TAG, "getLocationToUseInSearch()");

        if(deviceLocation == null){
            if(appLocation != null && appLocation.geoLocation != null){
                location = new GeoLocation(appLocation.geoLocation.latitude, appLocation.geoLocation.longitude);
                WPLog.d(TAG, "  Using search location. (" + location.latitude + "," + location.longitude + ")");
            }
        }else{
            if(appLocation != null && appLocation.geoLocation != null){
                // Starts from the device coordinates; the distance is measured from here, and the
                // fields are overwritten below only when the entry is too far.
                location = new GeoLocation(deviceLocation.getLatitude(), deviceLocation.getLongitude());
                // floatValue narrows the distance before it is widened back to double, so the
                // comparison runs at float precision.
                double distanceToGeo = location.distanceToPoint(appLocation.geoLocation.latitude, appLocation.geoLocation.longitude).floatValue();

                WPLog.d(TAG, "Search Location: (" + appLocation.geoLocation.latitude + "," + appLocation.geoLocation.longitude + ")");
                WPLog.d(TAG, "Device Location: (" + deviceLocation.getLatitude() + "," + deviceLocation.getLongitude() + ")");
                WPLog.d(TAG,"-- Search location is " + distanceToGeo + " miles from the device. --");

                // The test is strictly greater: an entry exactly at the threshold keeps the device
                // coordinates.
                if (distanceToGeo > miles )  {
                    WPLog.d(TAG, "Using search location");
                    // The new GeoLocation's fields are set in place; the entry's own geoLocation
                    // object is neither returned nor changed.
                    location.latitude  = appLocation.geoLocation.latitude;
                    location.longitude = appLocation.geoLocation.longitude;
                } else {
                    WPLog.d(TAG,"Using device location.");
                }
            }
        }

        if(location == null){
            WPLog.d(TAG, "No usable locations available.");
        }

        return location;
    }
}
