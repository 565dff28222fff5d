/*
 * Finds a neighborhood for a coordinate and reports it to a listener, falling back to a city
 * obtained by reverse geocoding. A BusinessSearch call returns nearby neighborhood locations.
 * Their ids form a full-text MATCH query against the WPLocationAutoSuggest content provider, and
 * the first matching row is reported. If the search fails, returns nothing, or the query matches
 * nothing, and a fallback point is stored, WPGeoCoder reverse-geocodes that point. geoCoderResult
 * then reports a city entry built from the address, or null.
 */
package com.galvanor.localicious.util;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;

import com.galvanor.data.WPLocationAutoSuggest;
import com.galvanor.geoservices.WPGeoCoder;
import com.galvanor.service.BusinessSearch;
import com.galvanor.service.SearchConfig;
import com.galvanor.service.SearchListener;
import com.galvanor.service.data.GeoLocation;
import com.galvanor.service.data.Result;
import com.galvanor.util.WPLog;

import java.util.ArrayList;

public class NeighborhoodFinder implements WPGeoCoder.WPGeoCoderListener {
    /**
     * Receives a neighborhood row, a city entry built from geocoding, or null when the geocoder
     * yields no address.
     */
    public interface OnNeighborhoodFindListener{
        public void searchResult(WPLocationAutoSuggest neighborhood);
    }
    private static final String TAG = "NeighborhoodFinder";

    private WPGeoCoder mWPGeoCoder;
    /**
     * Static, so every instance uses the context passed to the most recently constructed finder.
     */
    private static Context mContext;
    private OnNeighborhoodFindListener mListener;
    /**
     * Fallback point for geocoding. It is set only by startNeighborhoodLookupWithFallbackToCity
     * and cleared in geoCoderResult, so a plain startNeighborhoodLookup gets no city fallback
     * unless an earlier point is still pending.
     */
    private Location mLocation;

    public NeighborhoodFinder(Context context, OnNeighborhoodFindListener listener){
        mContext = context;
        mListener = listener;
        mWPGeoCoder = new WPGeoCoder(mContext, this);
    }

    /**
     * Null coordinates start nothing, and the listener is never called. Otherwise the results
     * arrive through the SearchListener callbacks below.
     */
    public void startNeighborhoodLookup(Double latitude, Double longitude){
        if(latitude != null && longitude != null){
            SearchConfig searchConfig = AppConfigUtil.getSearchConfig(mContext);
            BusinessSearch businessSearch = new BusinessSearch(searchConfig);
            businessSearch.getNeighborhoodsNearLatLong(new SearchListener<com.galvanor.service.data.Location>() {
                @Override
                public void searchSucceeded(ArrayList<com.galvanor.service.data.Location> locations) {

                    if(locations != null && locations.size() > 0){
                        StringBuilder idBuilder = new StringBuilder();

                        for(int x = 0; x < locations.size(); x++){
                            com.galvanor.service.data.Location wpLocation = locations.get(x);
                            // Each id is quoted and followed by " OR ". For ids 7 and 9 the
                            // builder holds "7" OR "9" OR , and the trim below leaves "7" OR "9"
                            // followed by a trailing space.
                            idBuilder.append("\"" + wpLocation.id + "\"" + " OR ");
                        }

                        boolean neighborhoodFound = false;
                        if(idBuilder.length() > 0){
                            idBuilder.delete(idBuilder.length() - 3, idBuilder.length()); // Delete the trailing "OR ".
                            // A match counts as found only when it was handed to a listener; a
                            // match with no listener falls through to geocoding.
                            neighborhoodFound = getBestMatchFromAutoSuggestData(idBuilder.toString());
                        }

                        if(!neighborhoodFound){
                            if(mLocation != null){
                                mWPGeoCoder.getAddressFromLocation(mLocation);
                            }
                        }
                    }else{
                        if(mLocation != null){
                            mWPGeoCoder.getAddressFromLocation(mLocation);
                        }
                    }
                }

                // Empty, so a refinement response ends the lookup without calling the listener.
                @Override
                public void searchRequiresRefinement(ArrayList<Result> results, int refinementType) {

                }

                @Override
                public void searchFailed(int errorType, Exception e) {
                    if(mLocation != null){
                        mWPGeoCoder.getAddressFromLocation(mLocation);
                    }
                }
            }, latitude, longitude);
        }
    }

    public void startNeighborhoodLookupWithFallbackToCity(Location location){
        if(location != null){
            mLocation = location;
            startNeighborhoodLookup(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Runs a full-text MATCH on record_id with the OR-joined ids and reports the first row in the
     * provider's order. The finally block closes the cursor even if the query or the row
     * conversion throws.
     */
    private boolean getBestMatchFromAutoSuggestData(String boundingBoxIdString){
        boolean success = false;
        Cursor locationCursor = null;
        WPLocationAutoSuggest nearestHood = null;

        try{
            // Escape single quotes so the ids cannot break out of the SQL string literal.
            locationCursor = mContext.getContentResolver().query(WPLocationAutoSuggest.Provider.getContentUri(),
                    null, "record_id MATCH '" + boundingBoxIdString.replace("'", "''") + "'", null, null);

            if(locationCursor != null && locationCursor.getCount() > 0){
                locationCursor.moveToFirst();
                nearestHood = WPLocationAutoSuggest.Provider.fromCursor(locationCursor);
                WPLog.d(TAG, nearestHood.name);
                if(mListener != null){
                    success = true;
                    mListener.searchResult(nearestHood);
                }
            }
        }finally{
            if(locationCursor != null){
                locationCursor.close();
            }
        }

        return success;
    }

    @Override
    public void geoCoderResult(Location location, Address address) {
        WPLocationAutoSuggest result = null;
        mLocation = null;
        if(address != null){
            result = new WPLocationAutoSuggest();
            result.name = getCityStateFromAddress(address);
            result.isNeighborhood = false;
            result.geoLocation = new GeoLocation();
            result.geoLocation.latitude = address.getLatitude();
            result.geoLocation.longitude = address.getLongitude();
        }
        if(mListener != null){
            if(result != null){
                WPLog.d(TAG, "returning geocoder result " + result.toString());
            }
            mListener.searchResult(result);
        }
    }

    private String getCityStateFromAddress(Address address){
        StringBuilder cityStateBuilder = new StringBuilder(32);
        if(address != null){
            if (address.getMaxAddressLineIndex() >= 0){
                int cityStateAddressIndex = address.getMaxAddressLineIndex() - 1;

                if(cityStateAddressIndex < 0){
                    cityStateAddressIndex = 0;
                }

                cityStateBuilder.append(address.getAddressLine(cityStateAddressIndex));
                if(address.getPostalCode() != null){
                    int startZipIndex = cityStateBuilder.indexOf(address.getPostalCode());

                    if(startZipIndex != -1){
                        cityStateBuilder.delete(startZipIndex, startZipIndex + address.getPostalCode().length());
                    }
                }
            } else {
                if(address.getLocality() != null && address.getAdminArea() != null){
                    cityStateBuilder.append(address.getLocality());
                    cityStateBuilder.append(",");
                    cityStateBuilder.append(address.getAdminArea());
                }else if(address.getPostalCode() != null){
                    cityStateBuilder.append(address.getPostalCode());
                }
            }
        }
        return cityStateBuilder.toString();
    }
}
