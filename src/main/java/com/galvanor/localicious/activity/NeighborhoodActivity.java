/*
 * Lets the user pick a neighborhood for a typed, passed-in or auto-detected place, showing the
 * results either as a list or as pins on a map. Each lookup in getNeighborhoods starts two
 * independent requests: a neighborhood search through BusinessSearch, and a geocode of the same
 * text unless a stored address already matches it. Each callback sets its own flag
 * (mGotNeighborhood or mGotGeoCode) and calls syncAndShowResults only when the other flag is
 * already set, so whichever arrives second triggers display into the current view. Picking a
 * neighborhood from the list or a map balloon returns it through setResult(RESULT_FIRST_USER) and
 * finishes, while showError resets both flags and replaces both views with an error text.
 */
package com.galvanor.localicious.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.galvanor.analytics.UsageMonitor;
import com.galvanor.data.WPLocationAutoSuggest;
import com.galvanor.geoservices.WPGeoCoder;
import com.galvanor.localicious.R;
import com.galvanor.localicious.neighborhood.NeighborhoodItemizedOverlay;
import com.galvanor.localicious.neighborhood.NeighborhoodOverlayItem;
import com.galvanor.localicious.neighborhood.NeighborhoodViewIntent;
import com.galvanor.localicious.util.AppConfigUtil;
import com.galvanor.localicious.util.AppPreferenceUtil;
import com.galvanor.localicious.util.AppUtils;
import com.galvanor.localicious.widget.WPActionEditView;
import com.galvanor.service.BusinessSearch;
import com.galvanor.service.SearchConfig;
import com.galvanor.service.SearchListener;
import com.galvanor.service.data.GeoLocation;
import com.galvanor.service.data.Location;
import com.galvanor.service.data.Result;
import com.galvanor.util.WPLog;
import com.galvanor.util.WPMapUtils;

import java.util.ArrayList;
import java.util.List;

public class NeighborhoodActivity extends MapActivity {

    /**
     * mCurrentViewType always holds one of these two values; rotateViewType toggles between them
     * and showCurrentlySelectedView acts on them.
     */
    private static int VIEW_TYPE_MAP = 1;
    private static int VIEW_TYPE_LIST = 0;
    public static final int ACTIVITY_REQUEST_CODE = 201;

    private ImageButton mViewTypeButton;
    private WPActionEditView mLocationEditView;
    private TextView mNeighborErrorText;
    /**
     * Replaced as a whole on each successful search; the list adapter, the list click handler and
     * loadDataIntoMap all read this field directly rather than a copy.
     */
    private ArrayList<Location> mNeighborhoods;
    /**
     * Geocoded address of the current search text, or null while a geocode is pending; map pins
     * measure distance from it and the list derives its center point from it.
     */
    private Address mLocationAddress;

    /**
     * Set by setCenterPointAddress just before the list is loaded; every list row measures its
     * distance from this point.
     */
    private GeoLocation mLocationForDistanceMeasurement;

    private ProgressDialog waitDialog;

    /**
     * Current-location overlay; its compass and location sensors follow onResume/onPause and are
     * turned off before it is replaced.
     */
    private MyLocationOverlay mSrcOverlay;
    private NeighborhoodItemizedOverlay mItemizedOverlay;

    private int mCurrentViewType;
    /**
     * Together with mGotNeighborhood, marks which half of the current lookup has completed; both
     * are reset once results are shown or an error is posted.
     */
    private boolean mGotGeoCode;
    private boolean mGotNeighborhood;
    private WPGeoCoder mLocationGeoCoder;
    private Handler mHandler;
    private static final String TAG = "NeighborhoodActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.neighborhood_view);
        mViewTypeButton = (ImageButton) findViewById(R.id.view_type_button);

        mLocationEditView = (WPActionEditView) findViewById(R.id.neighborhood_location_edit);
        mLocationEditView.enableAutoLocation();
        mNeighborErrorText = (TextView) findViewById(R.id.neighborhood_error_text);
        mHandler = new Handler();

        // Stores the geocoded address and, if the neighborhood search has already finished,
        // triggers display; otherwise the search callback will do so when it arrives.
        mLocationGeoCoder = new WPGeoCoder(this, new WPGeoCoder.WPGeoCoderListener() {

            @Override
            public void geoCoderResult(android.location.Location srcLoc, Address result) {
                WPLog.d(TAG, "geoCoderResult " + result);

                mLocationAddress = result;
                mGotGeoCode = true;
                if (mGotNeighborhood) {
                    WPLog.d(TAG, "got geo coder Result " + result);
                    syncAndShowResults();
                }
            }

        });
        getMapView().setBuiltInZoomControls(true);

        Intent sentIntent = this.getIntent();
        // A neighborhood name passed in the starting intent triggers an immediate lookup and is
        // shown in the edit field.
        String neighborhoodName = NeighborhoodViewIntent.GetNeighborhoodName(sentIntent);
        if (!TextUtils.isEmpty(neighborhoodName)) {
            getNeighborhoods(neighborhoodName);
            mLocationEditView.setSearchText(neighborhoodName);
        }

        mLocationEditView.setListener(new WPActionEditView.WPActionEditViewListener() {
            @Override
            public void onWPActionEditTextClick(View v) {
                switch (v.getId()) {

                    // Tapping the field opens SearchInputOverlay; its chosen location comes back
                    // through onActivityResult.
                    case R.id.neighborhood_location_edit:
                        Intent intent = SearchInputOverlay.getSearchInputOverlayIntent(NeighborhoodActivity.this, null);
                        startActivityForResult(intent, SearchInputOverlay.ACTIVITY_REQUEST_CODE);
                        break;
                }
            }

            @Override
            public void onWPActionEditRightImageClick(View v) {
                // Not using right click button in this activity
            }

            @Override
            public void onWPActionEditLocationChanged() {

                // Builds the lookup key from the last stored location entry as city plus ",state",
                // e.g. city "Austin" and state "TX" give "Austin,TX"; nothing happens if there is
                // no entry or it has no city.
                Location loc = AppPreferenceUtil.getInstance(getApplicationContext()).getLastLocationEntry();
                if ((loc != null) && (loc.city != null)) {
                    String cityLocation = loc.city;
                    if (loc.state != null) {
                        cityLocation += "," + loc.state;
                    }
                    getNeighborhoods(cityLocation);
                }
            }
        });

        mViewTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read first because only the view that is current gets filled, so
                // after toggling the lookup is rerun to load the newly shown view.
                String currentLocationName = mLocationEditView.getText().toString();

                switch (v.getId()) {
                    case R.id.view_type_button:
                        rotateViewType();
                        showCurrentlySelectedView();
                        if (!TextUtils.isEmpty(currentLocationName)) {
                            getNeighborhoods(currentLocationName);
                        }
                        break;
                }
            }
        });

        // The screen starts in list view.
        mCurrentViewType = VIEW_TYPE_LIST;
        showCurrentlySelectedView();
    }

    @Override
    protected void onDestroy() {
        mLocationEditView.close();
        super.onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart();
        UsageMonitor.registerUsage(this.getApplicationContext(), "pv_hd");
    }

    /**
     * Exactly one of the map and list is made visible, and the button background marks which one.
     */
    private void showCurrentlySelectedView() {
        if (mCurrentViewType == VIEW_TYPE_MAP) {
            mViewTypeButton.setBackgroundResource(R.drawable.split_btn_map_selected);

            getMapView().setVisibility(View.VISIBLE);
            getListView().setVisibility(View.GONE);
        }
        else if (mCurrentViewType == VIEW_TYPE_LIST) {
            mViewTypeButton.setBackgroundResource(R.drawable.split_btn_list_selected);

            getMapView().setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
        }
    }

    private void rotateViewType() {
        if (mCurrentViewType == VIEW_TYPE_MAP) {
           mCurrentViewType = VIEW_TYPE_LIST;
        }
        else if (mCurrentViewType == VIEW_TYPE_LIST) {
            mCurrentViewType = VIEW_TYPE_MAP;
        }
    }

    /**
     * Looked up from the layout on each call rather than cached in a field.
     */
    public ListView getListView() {
        return (ListView) findViewById(R.id.listview);
    }

    public MapView getMapView() {
        return (MapView) findViewById(R.id.mapview);
    }

    protected List<Overlay> getMapOverlays() {
        return getMapView().getOverlays();
    }

    /**
     * Required by MapActivity; this screen never draws a route.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Switches the window to a 32-bit RGBA pixel format once it is attached.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Shows the wait dialog, starts the neighborhood search, then decides whether a geocode is
     * needed: a stored address whose first line equals the key ignoring case, e.g. stored
     * "Seattle, WA" for key "seattle, wa", is reused and marks the geocode as done; otherwise the
     * address is cleared and the geocoder is asked for the key.
     */
    private void getNeighborhoods(String neighborhoodKey) {
        showWaitDialog();
        mLocationAddress = AppPreferenceUtil.getInstance(getApplicationContext()).getNeighborhoodKeyAddressPreference();
        getNeighborhoodsFromAPI(neighborhoodKey);
        if ((mLocationAddress != null) && (mLocationAddress.getAddressLine(0).equalsIgnoreCase(neighborhoodKey))) {
            mGotGeoCode = true;
        } else  {
            // Need to get the location from the user input location name
            mLocationAddress = null;
            mGotGeoCode = false;
            mLocationGeoCoder.getAddressFromName(neighborhoodKey);
        }
    }

    private void getNeighborhoodsFromAPI(String neighborhoodKey) {
        // A new BusinessSearch is built per request from the app's search config.
        SearchConfig searchConfig = AppConfigUtil.getSearchConfig(getApplicationContext());
        BusinessSearch businessSearch = new BusinessSearch(searchConfig);
        try {
            businessSearch.getNeighborhoodsNearLocation( new SearchListener<Location>() {
                @Override
                public void searchSucceeded(ArrayList<Location> results) {
                    // The existing adapter reads mNeighborhoods live, so notifying it refreshes
                    // the rows with the new list.
                    mNeighborhoods = results;
                    if (getListView().getAdapter() instanceof BaseAdapter) {
                        ((BaseAdapter) getListView().getAdapter()).notifyDataSetChanged();
                    }
                    mGotNeighborhood = true;
                    if (mGotGeoCode) {
                        WPLog.d(TAG, "got neighborhoods passed ");
                        syncAndShowResults();
                    }
                }

                @Override
                public void searchRequiresRefinement(ArrayList<Result> refinementSuggestions, int refinementType) {
                    // A search that needs refinement is treated the same as an unknown location.
                    showError(R.string.invalid_location);
                }

                @Override
                public void searchFailed(int failureCode, Exception e) {
                    WPLog.d(TAG, "got neighborhoods failed ");

                    // Known failure codes map to specific messages; any other code falls back to
                    // the no-data message.
                    if (failureCode == SearchListener.ERROR_UNKNOWN_LOCATION) {
                        showError(R.string.invalid_location);
                    }
                    else if (failureCode == SearchListener.ERROR_NETWORK_UNAVAIALABLE) {
                        showError(R.string.network_unavailable);
                    }
                    else if (failureCode == SearchListener.ERROR_SERVICE_UNAVAILABLE) {
                        showError(R.string.service_unavailable);
                    }
                    else {
                        showError(R.string.neighborhood_no_data);
                    }
                }
            }, neighborhoodKey);
        } catch (IllegalArgumentException e) {
            showError(R.string.invalid_location);
        }
    }

    private void getNeighborhoodsFromCacheInBackground() {
        // Posting to the handler defers the load until the current runnable, such as the one in
        // syncAndShowResults, has returned.
        mHandler.post(new Runnable() {
            public void run() {
                getNeighborhoodsFromCache();
            }
        });
    }

    /**
     * Fills only the currently selected view; a non-zero count makes that view visible, while zero
     * posts the no-data error, and the wait dialog is closed either way.
     */
    private void getNeighborhoodsFromCache() {

        int numResults = 0;
        // Show on the right view
        if (mCurrentViewType == VIEW_TYPE_MAP ) {
            numResults = loadDataIntoMap();
        }
        else if (mCurrentViewType == VIEW_TYPE_LIST) {
            numResults = loadDataIntoList();
        }
        if (numResults > 0) {
            showCurrentlySelectedView();
            mNeighborErrorText.setVisibility(View.GONE);
        }
        else {
            // The error text is hidden here and then re-shown with its message by the runnable
            // that showError posts.
            mNeighborErrorText.setVisibility(View.GONE);
            showError(R.string.neighborhood_no_data);
        }

        cancelWaitDialog();
    }

    /**
     * Clears every map overlay, including old pins and the old location overlay, then builds a
     * fresh pin overlay from mNeighborhoods; returns the neighborhood count, and for a null or
     * empty list leaves the map empty and returns 0.
     */
    private int loadDataIntoMap() {
        List<Overlay> mapOverlays = getMapView().getOverlays();
        mapOverlays.clear();
        int numOfNeighborhoods = 0;
        if (mNeighborhoods != null && (numOfNeighborhoods=mNeighborhoods.size()) > 0) {
            ArrayList<GeoPoint> points = new ArrayList<GeoPoint>(mNeighborhoods.size());

            Drawable drawable = this.getResources().getDrawable(R.drawable.lrg_pin_green);
            // Tapping a pin's balloon returns that neighborhood to the caller exactly as a list
            // tap does.
            mItemizedOverlay = new NeighborhoodItemizedOverlay(new NeighborhoodItemizedOverlay.NeighborhoodBalloonListener() {
                @Override
                public boolean onBalloonClick(NeighborhoodOverlayItem item) {

                    Intent result = new Intent();
                    Location neighborhood = item.getNeighborhood();
                    neighborhood = updateLocationFromUserInput(neighborhood);
                    NeighborhoodViewIntent.SetSelectedNeighborhood(result, neighborhood);
                    setResult(RESULT_FIRST_USER, result);
                    finish();
                    return true;

                }
            }, drawable, getMapView());

            for (Location neighborhood: mNeighborhoods) {
                // Stays null when no geocoded address is known, so the item is built without a
                // distance.
                Float distance = null;
                if (mLocationAddress != null) {
                    distance = neighborhood.geoLocation.distanceToAddress(mLocationAddress.getLatitude(), mLocationAddress.getLongitude());
                }

                WPLog.d(TAG, "Adding pin for " + neighborhood.name);
                NeighborhoodOverlayItem overlayItem = new NeighborhoodOverlayItem(neighborhood, distance);
                mItemizedOverlay.addOverlay(overlayItem);
                // Every pin's point is collected so the map can zoom to fit them all.
                points.add(overlayItem.getPoint());
            }

            mapOverlays.add(mItemizedOverlay);

            // Add current location overlay, after turning off the sensors of the one it replaces
            if (mSrcOverlay != null) {
                mSrcOverlay.disableCompass();
                mSrcOverlay.disableMyLocation();
            }
            // A new overlay is created for each load because the overlay list was cleared above.
            mSrcOverlay = new MyLocationOverlay(this, getMapView());
            mSrcOverlay.enableMyLocation();
            mSrcOverlay.enableCompass();
            mapOverlays.add(mSrcOverlay);
            WPMapUtils.ZoomAndAnimateToPoints(getMapView(), points);
        }
        return numOfNeighborhoods;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mSrcOverlay != null) {
            mSrcOverlay.enableCompass();
            mSrcOverlay.enableMyLocation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSrcOverlay != null) {
            mSrcOverlay.disableCompass();
            mSrcOverlay.disableMyLocation();
        }
    }

    /**
     * Wraps the address coordinates in a bare Location and lets AppUtils.getLocationToUseInSearch
     * choose the point used for list distances; a null address leaves the previous point
     * unchanged.
     */
    public void setCenterPointAddress(Address centerAddress) {

        if (centerAddress != null) {
            Location loc = new Location();
            loc.geoLocation = new GeoLocation();
            loc.geoLocation.latitude = centerAddress.getLatitude();
            loc.geoLocation.longitude = centerAddress.getLongitude();

            mLocationForDistanceMeasurement = AppUtils.getLocationToUseInSearch(this, loc);
        }
    }

    /**
     * Sets the distance center first, then installs a new adapter and click handler on each load;
     * a click returns the neighborhood at the clicked position.
     */
    private int loadDataIntoList() {

        setCenterPointAddress(mLocationAddress);

        NeighborhoodListAdapter adapter = new NeighborhoodListAdapter();
        ListView listView = getListView();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item clicked

                Intent result = new Intent();
                Location neighborhood = mNeighborhoods.get(position);
                neighborhood = updateLocationFromUserInput(neighborhood);
                NeighborhoodViewIntent.SetSelectedNeighborhood(result, neighborhood);
                setResult(RESULT_FIRST_USER, result);
                finish();
            }
        });
        return mNeighborhoods.size();
    }

    /**
     * Changes the passed Location in place, so the entry in mNeighborhoods is changed too. The
     * edit text becomes the city; if it has a comma after the first character, the text before the
     * first comma is the city and the trimmed rest is the state, e.g. "Portland, OR" gives city
     * "Portland" and state "OR". The type is always set to NEIGHBORHOOD.
     */
    private Location updateLocationFromUserInput(Location location) {
        String currentCity = mLocationEditView.getText().toString();

        if (!TextUtils.isEmpty(currentCity)) {
            location.city = currentCity;
            int index = currentCity.indexOf(",");
            if (index > 0) {
                location.city = currentCity.substring(0, index);
                location.state = currentCity.substring(index+1).trim();
            }
        }
        location.locationType = Location.LocationType.NEIGHBORHOOD;
        return location;
    }

    /**
     * One indeterminate dialog with an empty title and message is created once and reused for
     * later lookups.
     */
    private void showWaitDialog() {
        if (waitDialog == null) {

            waitDialog = ProgressDialog.show(this, "", "", true);
        } else {
            waitDialog.show();
        }
    }

    private void cancelWaitDialog() {
        if (waitDialog != null) {
            waitDialog.cancel();
        }
    }

    /**
     * The flags are checked again inside the runnable because showError may reset them between
     * posting and running. A null address at that point is reported as an error; otherwise the
     * flags are reset, the address is saved as the current neighborhood key, and loading is
     * queued.
     */
    private void syncAndShowResults() {
        mHandler.post(new Runnable() {
            public void run() {
                if (mGotGeoCode && mGotNeighborhood) {
                    if (mLocationAddress == null) {
                        showError(R.string.error_retrieving_neighborhoods);
                    }
                    else {
                        mGotGeoCode = false;
                        mGotNeighborhood = false;
                        AppPreferenceUtil.getInstance(getApplicationContext()).setCurrentNeighborhoodKeyPreference(mLocationAddress);
                        mNeighborErrorText.setVisibility(View.GONE);
                        cancelWaitDialog();
                        getNeighborhoodsFromCacheInBackground();
                    }
                }
            }
        });
    }

    /**
     * Resetting both flags means a late callback from the failed lookup finds the other flag false
     * and cannot trigger display. Both result views are hidden in favour of the message.
     */
    private void showError(final int errorStringId) {
        mHandler.post(new Runnable() {
            public void run() {
                mGotGeoCode = false;
                mGotNeighborhood = false;
                cancelWaitDialog();
                getListView().setVisibility(View.GONE);
                getMapView().setVisibility(View.GONE);
                mNeighborErrorText.setVisibility(View.VISIBLE);
                mNeighborErrorText.setText(getString(errorStringId));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        WPLog.d(TAG, "resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Only results returned with RESULT_FIRST_USER from the search input overlay are acted on.
        if (resultCode == RESULT_FIRST_USER) {
            switch (requestCode) {
                case SearchInputOverlay.ACTIVITY_REQUEST_CODE:
                    WPLocationAutoSuggest selectedLocation = SearchInputOverlay.GetUpdatedLocation(data);
                    updateNeighborhoodView(selectedLocation);
                    break;
            }
        }
    }

    /**
     * Builds the edit-field text and the lookup key separately. For a neighborhood suggestion such
     * as name "Ballard", city "Seattle", state "WA", the field shows "Ballard, Seattle" and the
     * key is "Seattle, WA"; without a city the key stays empty. For other suggestions ", state" is
     * appended unless the name already has a comma, and the key equals the shown text. A null
     * location still triggers a lookup with an empty key.
     */
    private void updateNeighborhoodView(WPLocationAutoSuggest location) {
        String searchKey = "";
        if (location != null) {
            String usertext = "";
            if (location.isNeighborhood) {
                usertext = location.name;
                if (location.cityName != null) {
                    usertext += (", " + location.cityName);
                    searchKey = location.cityName;
                    if (location.stateCode != null) {
                        searchKey += ", " + location.stateCode;
                    }
                }
            }
            else {
                usertext = location.name;
                if ((location.stateCode != null) && (location.name != null)) {
                    if (location.name.indexOf(',') == -1)  {
                        usertext += (", " + location.stateCode);
                    }
                }
                searchKey = usertext;
            }
            mLocationEditView.setSearchText(usertext);
        }
        getNeighborhoods(searchKey);
    }


    /**
     * Reads mNeighborhoods live on every call, so replacing that list plus notifyDataSetChanged
     * refreshes the rows; every item id is 0.
     */
    private class NeighborhoodListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mNeighborhoods.size();
        }

        @Override
        public Object getItem(int i) {
            return mNeighborhoods.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Location neighborhood = (Location) getItem(i);

            // Recycled rows are reused and only freshly needed ones are inflated.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.neighborhood_list_item,
                        viewGroup, false);
            }

            TextView neighborhoodName = (TextView) view.findViewById(R.id.neighborhood_item_name);
            TextView neighborhoodDistance = (TextView) view.findViewById(R.id.neighborhood_item_distance);

            neighborhoodName.setText(neighborhood.name);
            // Distance runs from the center point set in setCenterPointAddress; it is shown via
            // the distance_format string only when it is above 0 and at most 25, and hidden
            // otherwise.
            Float distance = neighborhood.geoLocation.distanceToAddress(mLocationForDistanceMeasurement.latitude, mLocationForDistanceMeasurement.longitude);

            // show only distances above 0 and up to 25
            if ((distance != null) && (distance > 0.0f) && (distance <= 25.0f)) {
                neighborhoodDistance.setVisibility(View.VISIBLE);
                neighborhoodDistance.setText(String.format(getString(R.string.distance_format), distance));
            }
            else {
                neighborhoodDistance.setVisibility(View.GONE);
            }
            return view;
        }

    }

}
