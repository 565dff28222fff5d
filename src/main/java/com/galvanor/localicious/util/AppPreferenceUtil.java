/*
 * Reads and writes app preferences in the private SharedPreferences file named by
 * LOCALICIOUS_PREF_NAME: feature toggles, a foreground start counter, a saved neighborhood
 * address, and a last search entry and last location that expire together. Each instance obtains
 * one Editor at construction and reuses it, so puts staged by one method without a commit are
 * written by the next commit on that same instance. getInstance builds a new instance on each
 * call, so staged puts are not shared between instances. The search entry and location share one
 * timestamp, which setters refresh, reads keep fresh, and clearLastLocationEntry zeroes.
 */
package com.galvanor.localicious.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.text.TextUtils;

import com.galvanor.data.WPLocationAutoSuggest;
import com.galvanor.service.data.GeoLocation;
import com.galvanor.service.data.Location;

public class AppPreferenceUtil {


    private SharedPreferences mLibraryPreferences;
    /**
     * Obtained once and reused by every setter; puts on it stay pending until a commit is called
     * on it.
     */
    private SharedPreferences.Editor mLibraryPreferenceEditor;

    public static final String LOCALICIOUS_PREF_NAME = "localicious_preferences";


    private static final String NEIGHBORHOOD_ADDRESS_LATITUDE_KEY = "neighborhood_address_latitude_key";
    private static final String NEIGHBORHOOD_ADDRESS_LONGITUDE_KEY = "neighborhood_address_longitude_key";

    private static final String SHOW_APP_ON_EXTERNAL_STORAGE_MSG = "show_app_on_external_storage_msg";

    public static final String PREF_FIRST_RUN_EXPERIENCE_ENABLED = "pref_first_run_experience_key";
    public static final String PREF_CACHE_SEARCH_TERMS_ENABLED = "pref_cache_search_terms_key";

    public static final String NUMBER_OF_APP_STARTS = "number_of_app_starts";
    public static final String APP_START_TIMESTAMP = "app_start_timestamp";
    /**
     * 3,600,000 ms; a start is counted only when at least this long has passed since the last
     * counted start.
     */
    public static final int APP_START_TIMESTAMP_THRESHOLD = 1000 * 60 * 60; // 1 hour
    public static final String SEEN_PROMPT_TO_RATE_DIALOG = "seen_prompt_to_rate_dialog";

    public static String NEIGHBORHOOD_ADDRESS_NAME_KEY = "neighborhood_address_name_key";
    public static String NEIGHBORHOOD_VIEW_TYPE_KEY = "neighborhood_view_type_key";
    public static String LISTING_VIEW_TYPE_KEY = "listing_view_type_key";
    public static String LAST_SEARCH_ENTRY = "last_search_entry";

    public static String APP_LOCATION_NAME = "app_location_name";
    public static String APP_LOCATION_CITY = "app_location_city";
    public static String APP_LOCATION_STATE = "app_location_state";
    public static final String APP_LOCATION_TYPE = "app_location_type";

    private static final String APP_LOCATION_ID = "app_current_location_id";
    private static final String APP_LOCATION_LATITUDE = "app_current_location_latitude";
    private static final String APP_LOCATION_LONGITUDE = "app_current_location_longitude";

    public static String LAST_ENTRY_TIMESTAMP = "last_entry_timestamp";
    /**
     * 3,600,000 ms of inactivity, after which both the last search entry and the last location
     * read as null.
     */
    public static int LAST_ENTRY_EXPIRATION = 1000 * 60 * 60; // 1 hour

    public static String PREFS_STORE_LOCATOR_ENABLED = "prefs_store_locator_key";
    public static String PREFS_NEARBY_TIPS_ENABLED = "prefs_nearby_tips_key";

    public static String STORE_LOCATOR_CAT_IDS = "store_locator_cat_ids";

    public static String UPGRADE_HISTORY_DB = "upgrade_history_db";

    /**
     * Returns a fresh instance rather than a shared one, each with its own Editor.
     */
    public static AppPreferenceUtil getInstance(Context pContext){
        return new AppPreferenceUtil(pContext);
    }

    public AppPreferenceUtil(Context pContext){

        // Goes through the application Context; only the preferences and their editor are kept,
        // not the Context.
        mLibraryPreferences = pContext.getApplicationContext().getSharedPreferences(LOCALICIOUS_PREF_NAME, Context.MODE_PRIVATE);

        mLibraryPreferenceEditor = mLibraryPreferences.edit();
    }

    public SharedPreferences getPrefs (){
        return mLibraryPreferences;
    }

    public SharedPreferences.Editor getPrefsEditor (){
        return mLibraryPreferenceEditor;
    }

    /**
     * Returns null when no non-empty name is stored; otherwise the coordinates are parsed from
     * their stored strings, with a missing one reading as 0.0.
     */
    public Address getNeighborhoodKeyAddressPreference(){

        Address neighborhood = new Address(null);
        neighborhood.setAddressLine(0, getPrefs().getString(NEIGHBORHOOD_ADDRESS_NAME_KEY, null));
        if(!TextUtils.isEmpty(neighborhood.getAddressLine(0))) {
            neighborhood.setLatitude(Double.parseDouble(getPrefs().getString(NEIGHBORHOOD_ADDRESS_LATITUDE_KEY, "0")));
            neighborhood.setLongitude(Double.parseDouble(getPrefs().getString(NEIGHBORHOOD_ADDRESS_LONGITUDE_KEY, "0")));
        } else {
            neighborhood = null;
        }
        return neighborhood;
    }

    public boolean setCurrentNeighborhoodKeyPreference(Address pAddress) {

        // Coordinates are saved as decimal strings, which getNeighborhoodKeyAddressPreference
        // parses back; a null address writes nothing and returns false.
        if(pAddress != null)
        return getPrefsEditor().putString(NEIGHBORHOOD_ADDRESS_NAME_KEY, pAddress.getAddressLine(0))
                .putString(NEIGHBORHOOD_ADDRESS_LATITUDE_KEY, String.valueOf(pAddress.getLatitude()))
                .putString(NEIGHBORHOOD_ADDRESS_LONGITUDE_KEY, String.valueOf(pAddress.getLongitude()))
                .commit();
        else
            return false;

    }

    public boolean getShowAppOnExternalStorageMsg(){
        return getPrefs().getBoolean(SHOW_APP_ON_EXTERNAL_STORAGE_MSG, true);
    }

    public boolean setShowAppOnExternalStorageMsg(boolean value) {
        return getPrefsEditor().putBoolean(SHOW_APP_ON_EXTERNAL_STORAGE_MSG, value).commit();
    }

    public boolean storeLocatorEnabled() {
        return getPrefs().getBoolean(PREFS_STORE_LOCATOR_ENABLED, true);
    }

    public boolean setStoreLocatorEnabled(boolean pEnabled) {
        return getPrefsEditor().putBoolean(PREFS_STORE_LOCATOR_ENABLED, pEnabled).commit();
    }

    public boolean tipsEnabled(){
        return getPrefs().getBoolean(PREFS_NEARBY_TIPS_ENABLED, true);
    }

    public boolean setTipsEnabled(boolean pEnabled) {
        return getPrefsEditor().putBoolean(PREFS_NEARBY_TIPS_ENABLED, pEnabled).commit();
    }

    public boolean firstRunExperienceEnabled(){
        return getPrefs().getBoolean(PREF_FIRST_RUN_EXPERIENCE_ENABLED, true);
    }

    public boolean setFirstRunExperienceEnabled(boolean pEnabled){
        return getPrefsEditor().putBoolean(PREF_FIRST_RUN_EXPERIENCE_ENABLED, pEnabled).commit();
    }

    public String getStoreLocatorCategoryIds() {

        return getPrefs().getString(STORE_LOCATOR_CAT_IDS, null);
    }

    public boolean setStoreLocatorCategoryIds(String pIds) {
        return getPrefsEditor().putString(STORE_LOCATOR_CAT_IDS, pIds).commit();
    }

    public boolean getCacheSearchTermsEnabled(){
        return getPrefs().getBoolean(PREF_CACHE_SEARCH_TERMS_ENABLED, true);
    }

    public boolean isCacheSearchTermsAvailable() {
        // True once the cache setting has been stored, whatever its value, which tells an explicit
        // choice apart from the default of true.
        return getPrefs().contains(PREF_CACHE_SEARCH_TERMS_ENABLED);
    }

    public boolean setCacheSearchTermsEnabled(boolean pEnabled){
        return getPrefsEditor().putBoolean(PREF_CACHE_SEARCH_TERMS_ENABLED, pEnabled).commit();
    }

    public int incrementBringToForegroundCountTimestampSensitive(){

        long now = System.currentTimeMillis();
        // With no stored timestamp the default is the current time, so the difference is about
        // zero and the count is returned without storing a timestamp.
        long last = getPrefs().getLong(APP_START_TIMESTAMP, System.currentTimeMillis());

        long diff = now - last;

        // Example: a last counted start 90 minutes ago gives 5,400,000 ms, at least the threshold,
        // so the count rises and the timestamp resets; 30 minutes ago returns the count unchanged.
        if(diff >= APP_START_TIMESTAMP_THRESHOLD)
            return incrementBringToForegroundCount();
        else
            return getBringToForegroundCount();
    }

    public int incrementBringToForegroundCount(){
        int count = getPrefs().getInt(NUMBER_OF_APP_STARTS, 0);
        count++;

        // Count and timestamp are staged together and written by the single commit below.
        getPrefsEditor().putInt(NUMBER_OF_APP_STARTS, count);
        getPrefsEditor().putLong(APP_START_TIMESTAMP, System.currentTimeMillis());

        getPrefsEditor().commit();

        return count;
    }

    public int decrementBringToForegroundCount(){
        int count = getPrefs().getInt(NUMBER_OF_APP_STARTS, 0);

        count--;
        // Clamps at zero, so decrementing a stored count of 0 leaves 0.
        if(count < 0){
            count = 0;
        }

        getPrefsEditor().putInt(NUMBER_OF_APP_STARTS, count).commit();

        return count;
    }

    public int getBringToForegroundCount(){
        return getPrefs().getInt(NUMBER_OF_APP_STARTS, 0);
    }

    public void setSeenRateDialog(boolean pBooleanValue){
        getPrefsEditor().putBoolean(SEEN_PROMPT_TO_RATE_DIALOG, pBooleanValue).commit();
    }

    public boolean getSeenRateDialog(){
        return getPrefs().getBoolean(SEEN_PROMPT_TO_RATE_DIALOG, false);
    }


    public String getLastSearchEntry(){

        // A stored timestamp of 0 (unset or cleared) puts the difference far above the expiry, so
        // null is returned; within the hour the timestamp is reset to now before reading, so each
        // read extends the window by another hour.
        String lastEntry = null;

        // make sure the lastEntry timestamp has not expired
        if(System.currentTimeMillis() - getPrefs().getLong(LAST_ENTRY_TIMESTAMP, 0) < LAST_ENTRY_EXPIRATION){
            // keep this timestamp fresh
            getPrefsEditor().putLong(LAST_ENTRY_TIMESTAMP, System.currentTimeMillis()).commit();
            lastEntry = getPrefs().getString(LAST_SEARCH_ENTRY, null);
        }

        return lastEntry;
    }

    public boolean setLastSearchEntry(String pLastSearchEntry){

        // The timestamp put is staged and goes out with the commit of the entry below; because the
        // timestamp is shared with the last location, this also keeps that entry alive.
        getPrefsEditor().putLong(LAST_ENTRY_TIMESTAMP, System.currentTimeMillis());
        return getPrefsEditor().putString(LAST_SEARCH_ENTRY, pLastSearchEntry).commit();

    }

    public Location getLastLocationEntry() {

        // Uses the same expiry and refresh as getLastSearchEntry. When the window is open but no
        // name is stored, it still returns a Location with all fields unset and calls
        // setLastSearchEntry(null), which removes the search entry and resets the shared
        // timestamp.
        Location lastEntry = null;

        // make sure the lastEntry timestamp has not expired
        if(System.currentTimeMillis() - getPrefs().getLong(LAST_ENTRY_TIMESTAMP, 0) < LAST_ENTRY_EXPIRATION){
            // keep this timestamp fresh
            getPrefsEditor().putLong(LAST_ENTRY_TIMESTAMP, System.currentTimeMillis()).commit();
            lastEntry = new Location();
            lastEntry.name = getPrefs().getString(APP_LOCATION_NAME, null);
            if(lastEntry.name != null) {
                lastEntry.id = getPrefs().getString(APP_LOCATION_ID, null);
                // The type is stored as an ordinal int, with 0 read when absent, and turned back
                // into a LocationType here.
                lastEntry.locationType = Location.LocationType.valueOf(getPrefs().getInt(APP_LOCATION_TYPE, 0));
                lastEntry.city = getPrefs().getString(APP_LOCATION_CITY, null);
                lastEntry.state = getPrefs().getString(APP_LOCATION_STATE, null);


                String latitude = getPrefs().getString(APP_LOCATION_LATITUDE, null);
                String longitude = getPrefs().getString(APP_LOCATION_LONGITUDE, null);

                // check for NPEs
                if(latitude != null && longitude != null){
                    // A geoLocation is attached only when both coordinates are stored; otherwise
                    // it stays unset.
                    lastEntry.geoLocation = new GeoLocation();
                    lastEntry.geoLocation.latitude = Double.valueOf(latitude);
                    lastEntry.geoLocation.longitude = Double.valueOf(longitude);
                }
            } else {
                setLastSearchEntry(null);
            }
        }

        return lastEntry;
    }

    public boolean setLastLocationEntry(Location pLocation){

        boolean status = false;
        // A null location or an empty name writes nothing and returns false.
        if(pLocation != null && !TextUtils.isEmpty(pLocation.name)){
            getPrefsEditor().putLong(LAST_ENTRY_TIMESTAMP, System.currentTimeMillis());


            // A null type is replaced with UNKNOWN on the caller's own object before its ordinal
            // is stored.
            if(pLocation.locationType == null){
                pLocation.locationType = Location.LocationType.UNKNOWN;
            }
            // reset keys
            getPrefsEditor().putString(APP_LOCATION_NAME, null)
                    .putInt(APP_LOCATION_TYPE, Location.LocationType.UNKNOWN.ordinal())
                    .putString(APP_LOCATION_ID, null);

            getPrefsEditor().putString(APP_LOCATION_CITY, null);
            getPrefsEditor().putString(APP_LOCATION_STATE, null);

            // Storing null for a String key removes it, and a later put on the same key before the
            // commit wins, so these resets matter only for keys not rewritten below: when
            // geoLocation is null the coordinate keys end up removed instead of keeping an older
            // location's values.
            getPrefsEditor().putString(APP_LOCATION_LATITUDE, null)
                    .putString(APP_LOCATION_LONGITUDE, null);

            getPrefsEditor().putString(APP_LOCATION_NAME, pLocation.name)
                    .putInt(APP_LOCATION_TYPE, pLocation.locationType.ordinal())
                    .putString(APP_LOCATION_ID, pLocation.id);

            getPrefsEditor().putString(APP_LOCATION_CITY, pLocation.city);
            getPrefsEditor().putString(APP_LOCATION_STATE, pLocation.state);

            if(pLocation.geoLocation != null) {
                getPrefsEditor().putString(APP_LOCATION_LATITUDE, String.valueOf(pLocation.geoLocation.latitude))
                        .putString(APP_LOCATION_LONGITUDE, String.valueOf(pLocation.geoLocation.longitude));
            }

            // One commit writes the timestamp, the resets and the new values together.
            status = getPrefsEditor().commit();

        }

        return status;
    }

    public boolean setLastLocationEntry(WPLocationAutoSuggest pSuggestion){
        // Same reset-then-write sequence as the Location overload but without the name check; the
        // stored type is NEIGHBORHOOD or CITY depending on isNeighborhood.
        getPrefsEditor().putLong(LAST_ENTRY_TIMESTAMP, System.currentTimeMillis());

        // reset keys
        getPrefsEditor().putString(APP_LOCATION_NAME, null)
                .putInt(APP_LOCATION_TYPE, Location.LocationType.UNKNOWN.ordinal())
                .putString(APP_LOCATION_ID, null);

        getPrefsEditor().putString(APP_LOCATION_CITY, null);
        getPrefsEditor().putString(APP_LOCATION_STATE, null);

        getPrefsEditor().putString(APP_LOCATION_LATITUDE, null)
                .putString(APP_LOCATION_LONGITUDE, null);

        getPrefsEditor().putString(APP_LOCATION_NAME, pSuggestion.name);
        getPrefsEditor().putString(APP_LOCATION_CITY, pSuggestion.cityName);
        getPrefsEditor().putString(APP_LOCATION_STATE, pSuggestion.stateCode);
        getPrefsEditor().putString(APP_LOCATION_ID, pSuggestion.recordId);
        getPrefsEditor().putInt(APP_LOCATION_TYPE, pSuggestion.isNeighborhood ? Location.LocationType.NEIGHBORHOOD.ordinal() : Location.LocationType.CITY.ordinal());

        // Coordinates are written as strings only when a geoLocation exists; otherwise the keys
        // are removed.
        if(pSuggestion.geoLocation == null) {
            getPrefsEditor().putString(APP_LOCATION_LATITUDE, null)
                    .putString(APP_LOCATION_LONGITUDE, null);
        } else {
            getPrefsEditor().putString(APP_LOCATION_LATITUDE, String.valueOf(pSuggestion.geoLocation.latitude))
                    .putString(APP_LOCATION_LONGITUDE, String.valueOf(pSuggestion.geoLocation.longitude));
        }

        return getPrefsEditor().commit();
    }

    public boolean clearLastLocationEntry() {
        // A zero timestamp makes both getLastSearchEntry and getLastLocationEntry return null
        // until a setter stores a new time, while the stored search text itself is kept.
        getPrefsEditor().putLong(LAST_ENTRY_TIMESTAMP, 0);

        getPrefsEditor().putString(APP_LOCATION_NAME, null)
                .putInt(APP_LOCATION_TYPE, Location.LocationType.UNKNOWN.ordinal())
                .putString(APP_LOCATION_ID, null);

        getPrefsEditor().putString(APP_LOCATION_CITY, null);
        getPrefsEditor().putString(APP_LOCATION_STATE, null);

        getPrefsEditor().putString(APP_LOCATION_LATITUDE, null)
                .putString(APP_LOCATION_LONGITUDE, null);

        return getPrefsEditor().commit();
    }

    /**
     * Defaults to false until setHistoryDBUpgraded stores true.
     */
    public boolean getHistoryDBUpgraded(){
        return getPrefs().getBoolean(UPGRADE_HISTORY_DB, false);
    }

    public boolean setHistoryDBUpgraded(boolean pUpgraded) {
        return getPrefsEditor().putBoolean(UPGRADE_HISTORY_DB, pUpgraded).commit();
    }

}
