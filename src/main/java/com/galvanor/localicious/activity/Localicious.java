/*
 * Runs the app's home screen: a store search field, a location field, a category spinner feeding a
 * nearby-listings panel that switches between a list and a map, and an auto-scrolling gallery of
 * trending tips. User edits and returned activity results are saved to preferences through
 * AppPreferenceUtil. They then reach retrieveStoreLocatorData, which turns the spinner position
 * into a category id and runs a BusinessSearch whose callbacks post to mHandler before touching
 * views. Results land in mBusinessListings, which both the list adapter and the map overlay
 * builder read, and updateStoreLocatorView or showSLNoDataMessage decide which panel is visible. A
 * LocaliciousState holding the chosen category, the last searched location and cached listings is
 * handed back through onRetainNonConfigurationInstance, so a rotation reuses it instead of
 * searching again.
 */
package com.galvanor.localicious.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.galvanor.analytics.UsageMonitor;
import com.galvanor.geoservices.WPGeoCoder;
import com.galvanor.geoservices.WPGeoCoder.WPGeoCoderListener;
import com.galvanor.localicious.R;
import com.galvanor.localicious.listings.ListingOverlayItem;
import com.galvanor.localicious.listings.ListingsItemizedOverlay;
import com.galvanor.localicious.neighborhood.NeighborhoodViewIntent;
import com.galvanor.localicious.util.AppConfig;
import com.galvanor.localicious.util.AppConfigUtil;
import com.galvanor.localicious.util.AppPreferenceUtil;
import com.galvanor.localicious.util.AppUtils;
import com.galvanor.localicious.widget.PromptToRateDialog;
import com.galvanor.localicious.widget.TrendingGallery;
import com.galvanor.localicious.widget.WPActionEditView;
import com.galvanor.localicious.widget.WPActionEditView.WPActionEditViewListener;
import com.galvanor.service.BusinessSearch;
import com.galvanor.service.ConfigUtil;
import com.galvanor.service.SearchConfig;
import com.galvanor.service.SearchListener;
import com.galvanor.service.data.BusinessCategory;
import com.galvanor.service.data.BusinessListing;
import com.galvanor.service.data.BusinessSearchResult;
import com.galvanor.service.data.Configuration;
import com.galvanor.service.data.GeoLocation;
import com.galvanor.service.data.Location;
import com.galvanor.service.data.Result;
import com.galvanor.util.WPLog;
import com.galvanor.util.WPMapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen for the Localicious application
 */

public class Localicious extends MapActivity implements
  WPActionEditViewListener, OnItemClickListener, OnItemSelectedListener,
  WPGeoCoderListener, OnClickListener {

  /**
   * Dialog id passed to showDialog by showSDWarningDialog and matched in onCreateDialog.
   */
  private static final int DIALOG_EXTERNAL_SD_WARN = 0;

  /**
   * Intent extra key under which a launcher may pass a parcelable Configuration; when it is
   * absent, onCreate fetches the configuration from the service instead.
   */
  public static final String EXTRA_APP_CONFIG = "AppConfigExtra";
  public static final String CURRENT_LOCAITON = "CURRENT_LOCATION";

  private WPActionEditView mStoreEditView;
  private WPActionEditView mLocationEditView;
  private Spinner mCategorySelector;
  private StoreLocatorAdapter mStoreLocatorAdapter;
  private ListView mStoreLocatorList;
  private MapView mStoreLocatorMap;
  private TextView mSLNoData;
  /**
   * Latest trending listings, set when a trending search succeeds and reset to null by
   * hideTrendingFeature, which is why the gallery adapter and its click handler check for null.
   */
  private ArrayList<BusinessListing> mTrendingData;
  private TrendingGallery mTrendingGallery;
  /**
   * Read by showTrendingFeature, where a true value keeps the gallery hidden; onCreate sets it to
   * false.
   */
  private boolean mTrendingDataDismissed;
  /**
   * Container for the whole store locator panel, hidden in onStart when the store locator
   * preference is off.
   */
  private LinearLayout mStoreLocatorWrapper;

  /**
   * Progress bar shown in the UI while the store locator data is loading.
   */
  private ProgressBar mSLWaitDialog;

  /**
   * Per-instance state that survives rotation; onCreate builds a fresh one only when no retained
   * instance is handed back.
   */
  private LocaliciousState mLocaliciousState;

  /**
   * Holds VIEW_TYPE_LIST or VIEW_TYPE_MAP, is toggled by the view type button and is copied into
   * LocaliciousState on rotation.
   */
  private int mCurrentViewType;

  /**
   * rotateViewType flips between these two codes and showCurrentlySelectedView branches on them.
   */
  private static int VIEW_TYPE_LIST = 0;
  private static int VIEW_TYPE_MAP = 1;

  private static final String TAG = "Localicious";

  /**
   * Milliseconds between gallery scrolls, also multiplied by the number of trending items to size
   * the timer's total run; for example, four items give 20000 ms before TrendingDataTimer adds one
   * more interval.
   */
  private static final int TRENDING_TIMER_DELAY = 5000;
  
  /**
   * Passed to AppUtils.getLocationToUseInSearch as the distance threshold when choosing the
   * coordinates used for trending data.
   */
  private static final double TRENDING_DATA_DESTINATION_THRESHOLD = 1.5;
  /**
   * Search radius, sent as a string to the trending request.
   */
  private static final String TRENDING_DATA_RADIUS = "10.0";
  
  /**
   * Created on the UI thread in onCreate; search callbacks post Runnables through it so their view
   * updates run on that thread.
   */
  private Handler mHandler;

  private ImageButton mViewTypeButton;

  /** BusinessListings result of the currently selected category */
  private ArrayList<BusinessListing> mBusinessListings;
  /**
   * Service settings used for every BusinessSearch built in this class.
   */
  private SearchConfig mSearchConfig;
  /**
   * Remote configuration holding the popular category and the picker categories; it stays null
   * until the intent supplies it or getAppConfig succeeds, and the spinner has no items while it
   * is null.
   */
  private Configuration mAppConfig;

  /**
   * Created on first need, to turn a location name into coordinates for trending data; results
   * come back through geoCoderResult.
   */
  private WPGeoCoder mLocationGeoCoder;
  /**
   * Running auto-scroll timer, or null; it is stopped and nulled on stop, on a gallery touch and
   * when trending is hidden, and showTrendingFeature starts a new one only while this is null.
   */
  private TrendingDataTimer mTrendingTimer;

  /**
   * Pin overlay, rebuilt on each map load from the current listings.
   */
  private ListingsItemizedOverlay mItemizedOverlay = null;

  private LayoutInflater mLayoutInflater;

  /**
   * Created on the first map load; onResume and onPause switch its location and compass updates
   * only once it exists.
   */
  private MyLocationOverlay mMyLocationOverlay = null;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);

  	mLayoutInflater = getLayoutInflater();

  	// Search settings come from the app's stored config, while the remote configuration comes from
  	// the launching intent and may be null here.
  	mSearchConfig = AppConfigUtil.getSearchConfig(getApplicationContext());
  	mAppConfig = getIntent().getParcelableExtra(EXTRA_APP_CONFIG);

  	// setContentView has to run before the findViewById calls below, which would otherwise return
  	// null.
  	setContentView(R.layout.localicious_home);

  	mHandler = new Handler();

  	mStoreEditView = (WPActionEditView) findViewById(R.id.home_store_edit_search);
  	mLocationEditView = (WPActionEditView) findViewById(R.id.home_location_edit_search);
  	// The location field hides its right-hand image and turns on automatic location.
  	mLocationEditView.setRightImageVisibility(View.GONE);
  	mLocationEditView.enableAutoLocation();
  	mCategorySelector = (Spinner) findViewById(R.id.home_store_locator_picker);
  	mStoreLocatorList = (ListView) findViewById(R.id.home_store_locator_listView);
  	mStoreLocatorMap = (MapView) findViewById(R.id.home_store_locator_mapView);
  	mSLWaitDialog = (ProgressBar) findViewById(R.id.home_store_locator_progressBar);
  	mSLNoData = (TextView) findViewById(R.id.home_store_locator_no_data);
  	mViewTypeButton = (ImageButton) findViewById(R.id.view_type_button);

  	// This activity receives list clicks and the callbacks of both edit fields; the view type
  	// button is wired further down.
  	mStoreLocatorList.setOnItemClickListener(this);
  	mStoreEditView.setListener(this);
  	mLocationEditView.setListener(this);

  	mTrendingGallery = (TrendingGallery) findViewById(R.id.trending_gallery);
  	mTrendingDataDismissed = false;
  	mStoreLocatorWrapper = (LinearLayout) findViewById(R.id.store_locator_wrapper);
  	ImageView logo = (ImageView) findViewById(R.id.home_title);
  	logo.setClickable(true);
  	// Tapping the logo opens search results, but only when both the search field and the location
  	// field hold text.
  	logo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!TextUtils.isEmpty(mStoreEditView.getText()) &&
        		!TextUtils.isEmpty(mLocationEditView.getText())) {
        	Intent intent = new Intent(Localicious.this, SearchResultsView.class);
        	startActivity(intent);
        }
      }
  	});

  	/** Restore Localicious state (if it exists) */
  	mLocaliciousState = (LocaliciousState) getLastNonConfigurationInstance();
  	// A null retained state means a cold start rather than a rotation; the position -1 marks that
  	// no category is chosen yet, which onStart and retrieveStoreLocatorData skip.
  	if (mLocaliciousState == null) {
  		mLocaliciousState = new LocaliciousState();
  		mLocaliciousState.categoryPickerPosition = -1;
  		// Captures the no-data message's starting visibility from the layout, which onItemSelected
  		// later compares against VISIBLE.
  		mLocaliciousState.storeLocatorShowsNoDataVisibility = mSLNoData.getVisibility();
  		mLocaliciousState.onScreenRotation = false;
  		mLocaliciousState.storeLocatorViewType = VIEW_TYPE_LIST;

  		// Only show the first run experience when not started from a search
  		if (!Intent.ACTION_SEARCH.equals(getIntent().getAction()) &&
  				!Intent.ACTION_VIEW.equals(getIntent().getAction())) {
  			showFirstRunExperience();
  		}
  	}

  	// /////////////////////////////////////////////////////////////////
  	// Setup UI interactions
  	// /////////////////////////////////////////////////////////////////
  	// Restore business listings
  	mBusinessListings = mLocaliciousState.businessListings;
  	// mBusinessListings is restored before the adapter is attached, so a rotated screen can show
  	// the retained rows without a new search.
  	mStoreLocatorAdapter = new StoreLocatorAdapter();
  	mStoreLocatorList.setAdapter(mStoreLocatorAdapter);
  	// Restores the list or map choice saved by onRetainNonConfigurationInstance.
  	mCurrentViewType = mLocaliciousState.storeLocatorViewType;

  	MapView mapView = getMapView();
  	mapView.setBuiltInZoomControls(true);

  	mViewTypeButton.setOnClickListener(this);

  	// Builds the category spinner; the spinner's selection callback, onItemSelected, is what loads
  	// the store locator.
  	prepareDefaultCategorySpinner();

  	// display storage message
  	showSDWarningDialog();

  	// If the config isn't passed, reload it from the service
  	if (mAppConfig == null) {
  		// Fetches the configuration asynchronously; on success getAppConfig rebuilds the spinner
  		// and reloads the locator for the current location.
  		getAppConfig();

  	}
  }

  /**
   * Returns true if the activity was spawned from the SearchBar with a search term, false otherwise,
   * and parses the SearchBar query if applicable
   *
   * @return return true if the activity was spawned from the SearchBar with a search term, false
   *         otherwise, and parses the SearchBar query if applicable
   */
  private boolean processSearchBarIntegration() {
  	// The result becomes true once a non-empty term is found, even when the term is forwarded;
  	// when a saved location with a name exists, the term goes straight to SearchResultsView and
  	// this activity finishes.
  	boolean ret_val = false;
  	Intent intent = getIntent();
  	String s_term = null;
  	if (Intent.ACTION_SEARCH.equals(intent.getAction()) ||
  			Intent.ACTION_VIEW.equals(intent.getAction())) {
  		// If this activity was spawned by a SearchBar search, the
  		// current search term is in the query extra
  		s_term = intent.getStringExtra(SearchManager.QUERY);
  		// Fall back to the data string if there is no query
  		if (s_term == null) {
  			s_term = intent.getDataString();
  		}
  		// For example, a VIEW intent with no query extra and the data string "pizza" puts "pizza"
  		// into the store field and the saved search entry.
  		if ((s_term != null) && (s_term.length() > 0)) {
  			WPLog.w(TAG, "SearchBarIntegration, Search term: " + s_term);
  			// Store the term in preferences
  			AppPreferenceUtil.getInstance(getApplicationContext()).setLastSearchEntry(s_term);
  			mStoreEditView.setSearchText(s_term);
  			ret_val = true;
  			// Search results need a location, so forwarding happens only when one was saved
  			// earlier; otherwise the user stays here with the term filled in.
  			Location loc = AppPreferenceUtil.getInstance(
              getApplicationContext()).getLastLocationEntry();
  			if (loc != null && loc.name != null) {
  				WPLog.w(TAG, "SearchBarIntegration, LastLocation: "
              + loc.name);
  				// set the location. It will be used for the search
  				AppUtils.updateLocationFromPreference(
              getApplicationContext(), mLocationEditView);
  				// Fire off the search
  				AppPreferenceUtil.getInstance(getApplicationContext()).setLastSearchEntry(s_term);
  				mStoreEditView.setSearchText(s_term);
  				Intent in = new Intent(Localicious.this,
              SearchResultsView.class);
  				startActivity(in);
  				// Finishing after forwarding removes the home screen from the back stack.
  				finish();
  			}
  		}
  	}
  	return ret_val;
  }

  /**
   * Opens the first run screen only while its preference flag is on; onCreate calls this only on a
   * cold start that did not come from a search or view intent.
   */
  private void showFirstRunExperience() {
  	// Check if it is enabled
  	if (AppPreferenceUtil
      .getInstance(getApplicationContext()).firstRunExperienceEnabled()) {
  		Intent in = new Intent(Localicious.this,
          FirstRunExperience.class);
  		startActivity(in);
  	}
  }

  @Override
  protected void onDestroy() {
  	// Both edit views are closed before the activity is torn down.
  	mStoreEditView.close();
  	mLocationEditView.close();

  	super.onDestroy();
  }

  @Override
  protected void onStart() {
  	super.onStart();

  	// Records a page view under the usage key "pv_mm" each time the screen becomes visible.
  	UsageMonitor.registerUsage(getApplicationContext(), "pv_mm");

  	// Refills the search field from the last saved entry on every start, so terms saved by other
  	// screens show up here.
  	mStoreEditView.setSearchText(AppPreferenceUtil.getInstance(
      getApplicationContext()).getLastSearchEntry());

  	// Check if the last location entry is available or not. If it isn't available,
  	// automatically select the current location
  	Location loc = AppPreferenceUtil.getInstance(
      getApplicationContext()).getLastLocationEntry();
  	// With no saved location the field locates itself; otherwise the saved location is shown, any
  	// previously chosen category is reloaded, and trending data is requested.
  	if (loc == null) {
  		mLocationEditView.autoLocate();
    } else {
    	AppUtils.updateLocationFromPreference(getApplicationContext(), mLocationEditView);
    	if (mLocaliciousState.categoryPickerPosition >= 0) {
    		// Null parent and view are passed because onItemSelected reads only the position.
    		onItemSelected(null, null, mLocaliciousState.categoryPickerPosition, 0);
    	}
    	getTrendingData(null);
    }

  	// Panel visibility follows the store locator preference on every start, so changes made in
  	// settings take effect on return.
  	if (!AppPreferenceUtil.getInstance(getApplicationContext()).storeLocatorEnabled()) {
  		mStoreLocatorWrapper.setVisibility(View.GONE);
  	} else {
  		mStoreLocatorWrapper.setVisibility(View.VISIBLE);
  	}

  	// Runs after the fields are filled, so a search intent's term replaces the saved search text.
  	processSearchBarIntegration();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // The foreground counter is bumped before PromptToRateDialog decides whether the rating prompt
    // may appear.
    AppPreferenceUtil.getInstance(
        getApplicationContext()).incrementBringToForegroundCountTimestampSensitive();
    PromptToRateDialog.showIfAllowed(this);
    if (mMyLocationOverlay != null) {
    	// Location and compass updates run only while the activity is resumed, matching the
    	// disable calls in onPause.
    	mMyLocationOverlay.enableMyLocation();
      mMyLocationOverlay.enableCompass();
    }
  }
  
  @Override
  protected void onPause() {
  	super.onPause();
  	// Dismisses the rating prompt that onResume may have shown.
  	PromptToRateDialog.dismiss(this);
  	if (mMyLocationOverlay != null) {
  		mMyLocationOverlay.disableMyLocation();
  		mMyLocationOverlay.disableCompass();
  	}
  }

  @Override
  protected void onStop() {
  	super.onStop();
  	if (mTrendingTimer != null) {
  		// Cancelling stops gallery scrolling while the screen is hidden; nulling lets
  		// showTrendingFeature create a fresh timer later.
  		mTrendingTimer.stop();
  		mTrendingTimer = null;
  	}
  }

  /*
     * Keeps the activity state when the screen is being rotated.
     */
  @Override
  public Object onRetainNonConfigurationInstance() {
  	// Cache the storeLocatorShowsNoDataMessage state
  	mLocaliciousState.storeLocatorShowsNoDataVisibility = mSLNoData.getVisibility();
  	// The flag makes the first hasLocationChanged call after rotation report no change, so the
  	// retained listings are redrawn instead of fetched again.
  	mLocaliciousState.onScreenRotation = true;
  	mLocaliciousState.storeLocatorViewType = mCurrentViewType;
  	// Cached listings travel with the state so onCreate can restore them.
  	mLocaliciousState.businessListings = mBusinessListings;
  	return mLocaliciousState;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
  	// Unknown ids get a null dialog.
  	Dialog dialog = null;
  	switch (id) {
  	case DIALOG_EXTERNAL_SD_WARN:
  		AlertDialog.Builder builder = new AlertDialog.Builder(this);
  		// A plain message whose single OK button only dismisses it.
  		builder.setMessage(R.string.sd_warning_message)
  		.setNeutralButton(android.R.string.ok, null);
  		dialog = builder.create();
  		break;
  	default:
  		break;
  	}
  	return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
  	MenuInflater mi = getMenuInflater();
  	mi.inflate(R.menu.localicious_menu, menu);
  	// The neighborhood picker item is forced visible on this screen.
  	if (menu != null) {
  		MenuItem neighbor = menu.findItem(R.id.menu_neighbor_picker);
  		if (neighbor != null) {
  			neighbor.setVisible(true);
  		}
  	}
  	return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
  	boolean ret_val = false;
  	// AppUtils handles the shared menu items first; for the neighborhood item this screen also
  	// simulates a click on the location field's right image, which opens the neighborhood picker
  	// through onWPActionEditRightImageClick.
  	if (AppUtils.handleOptionsItemSelected(this, item))
  	{
  		// Open the neighborhood picker screen
  		if (item.getItemId() == R.id.menu_neighbor_picker) {
  			mLocationEditView.onClick(mLocationEditView.findViewById(R.id.actionEditRightImageView));
  		}
  		ret_val = true;
  	} else {
  		// Items AppUtils does not handle go to the superclass.
  		ret_val = super.onOptionsItemSelected(item);
  	}
  	return ret_val;
  }

  // ///////////////////////////////////////////////////////////////////////////////////
  // Implementation of WPActionEditViewListener methods
  @Override
  public void onWPActionEditTextClick(View actionEditView) {
  	// Both fields open the same search input overlay, but only the store field pre-fills it with
  	// its current text; the outcome returns through onActivityResult under SearchInputOverlay's
  	// request code.
  	switch (actionEditView.getId()) {
  	case R.id.home_store_edit_search:
  		// Get the search term, if it exists
  		String currentBusinessName = mStoreEditView.getText().toString();
  		Intent search_overlay_intent = SearchInputOverlay
          .getSearchInputOverlayIntent(this, currentBusinessName);
  		startActivityForResult(search_overlay_intent, SearchInputOverlay.ACTIVITY_REQUEST_CODE);
  		break;
  	case R.id.home_location_edit_search:
  		search_overlay_intent = SearchInputOverlay
          .getSearchInputOverlayIntent(this, null);
  		startActivityForResult(search_overlay_intent, SearchInputOverlay.ACTIVITY_REQUEST_CODE);
  		break;

  	default:
  		break;
  	}
  }

  // //////////////////////////////////////////////////////////////
  // Implementation of OnItemListener methods
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
  		long id) {
  	// Rows carry their BusinessListing as the view tag, set in StoreLocatorAdapter.getView.
  	if (view != null) {
  		Object tag_obj = view.getTag();
  		if ((tag_obj != null) && (tag_obj instanceof BusinessListing)) {
  			BusinessListing chainInfo = (BusinessListing) tag_obj;
  			// A listing with a uid opens its details screen; one without a uid is treated as a
  			// chain name and pushed through onLocaliciousSearchUpdate as a new store term, which
  			// opens results when a location is also set.
  			if (chainInfo.uid != null) {
  				Intent intent = SearchResultDetails.CreateSearchResultDetailsIntent(this,
              chainInfo, false);
  				startActivity(intent);
  			} else {
  				// update the name of the search term
  				onLocaliciousSearchUpdate(Activity.RESULT_FIRST_USER, chainInfo.displayName, null);
  			}
  		}
  	}
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position,
  		long id) {
  	// While the saved state says the no-data message was visible, selecting a category shows that
  	// message again rather than searching.
  	if (mLocaliciousState.storeLocatorShowsNoDataVisibility == View.VISIBLE) {
  		showSLNoDataMessage(R.string.no_results);
  	} else {
  		// The same category with an unchanged location reuses mBusinessListings without a network
  		// call; for example, after rotation with position 2 still selected, hasLocationChanged
  		// returns false and the list is just redrawn.
  		if ((mLocaliciousState.categoryPickerPosition == position) && !hasLocationChanged()) {
  			updateStoreLocatorView();
  		} else {
  			retrieveStoreLocatorData(position);
  		}
  	}
  }

  @Override
  public void onNothingSelected(AdapterView<?> arg0) {
  }

  // ///////////////////////////////////////////////////////////////////////////////////
  // Implementation of WPActionEditViewListener methods
  @Override
  public void onWPActionEditRightImageClick(View actionEditView) {
  	// Only the location field's right image is handled; it opens the neighborhood picker seeded
  	// with the current location text.
  	String currentLocationName = mLocationEditView.getText().toString();
  	switch (actionEditView.getId()) {
  	case R.id.home_location_edit_search:
  		Intent in = NeighborhoodViewIntent.CreateNeighborhoodViewIntent(this,
          currentLocationName);
  		startActivityForResult(in, NeighborhoodActivity.ACTIVITY_REQUEST_CODE);
  		break;
  	default:
  		break;
  	}
  }

  /**
   * Method which responds to the people clicking the "go" button (or otherwise initiating a search press)
   * while in the Localicious main app
   *
   * @param resultCode 1 for a search descriptor update, 0 means that nothing should be updated
   * @param storeName Name of the search term
   * @param locationName Name of the search location
   */
  private void onLocaliciousSearchUpdate(int resultCode, String storeName,
  		String locationName) {
  	// Any other result code, such as a cancel, leaves both fields and the locator unchanged.
  	if (resultCode == Activity.RESULT_FIRST_USER) {
  		// ///////////////////////////////////////////////////////////////
  		// The location was updated. Get the last location entry to see
  		// what it was updated to
  		if (locationName != null) {
  			// Update the location field
  			AppUtils.updateLocationFromPreference(getApplicationContext(),
            mLocationEditView);
  		}
  		// ///////////////////////////////////////////////////////////////
  		// The search description was updated. Get the last entry to see
  		// what is was updated to
  		if (storeName != null) {
  			// Saving the term first keeps it when onStart later refills the search field from
  			// preferences.
  			AppPreferenceUtil.getInstance(
            getApplicationContext()).setLastSearchEntry(storeName);
  			mStoreEditView.setSearchText(storeName);
  			// Results open only when both fields hold text; a store update with an empty location
  			// stays on this screen.
  			if (!TextUtils.isEmpty(mStoreEditView.getText()) &&
  					!TextUtils.isEmpty(mLocationEditView.getText())) {
  				Intent in = new Intent(Localicious.this,
              SearchResultsView.class);
  				startActivity(in);
  			}
  		} else if (locationName != null) {
  			// With only a location change, the store locator reloads for the category already
  			// chosen.
  			retrieveStoreLocatorData(mLocaliciousState.categoryPickerPosition);
  		}
  	}
  }

  @Override
  public void onWPActionEditLocationChanged() {
  	// Reloads listings for the current category and refreshes trending data; getAppConfig also
  	// calls this once a configuration arrives.
  	WPLog.d(TAG, "location changed called");
  	retrieveStoreLocatorData(mLocaliciousState.categoryPickerPosition);
  	getTrendingData(null);
  }

  private void retrieveBusinessListings(String categories) {
  	// Swaps the panel to the progress bar and disables the spinner before the request starts.
  	showSLWaitDialog();

  	// The fully qualified name refers to the same BusinessSearch class imported above.
  	com.galvanor.service.BusinessSearch.BusinessSearchParams params = createBusinessSearchParams();
  	params.categoryID = categories;

  	// Records a store locator search under the usage key "bs_nr_mm".
  	UsageMonitor.registerUsage(getApplicationContext(), "bs_nr_mm");
  	
  	try {
  		// An IllegalArgumentException thrown while building or starting the search is caught and
  		// logged below.
  		BusinessSearch bizSearch = new BusinessSearch(mSearchConfig);
  		bizSearch.businessSearch(new SearchListener<BusinessSearchResult>() {
        @Override
        public void searchSucceeded(
            final ArrayList<BusinessSearchResult> results) {
          // Results are applied inside a posted Runnable, so mBusinessListings and the views are
          // changed on the handler's thread.
          mHandler.post(new Runnable() {
            @Override
            public void run() {
            	// Only the first result set is read.
            	BusinessSearchResult searchResult = results.get(0);
            	// The existing list object is cleared and refilled when present, so the adapter
            	// keeps reading the same instance.
            	if (mBusinessListings == null) {
            		mBusinessListings = new ArrayList<BusinessListing>();
            	} else {
            		mBusinessListings.clear();
            	}
            	// Null or empty listings leave the list empty, which updateStoreLocatorView turns
            	// into a no-results message.
            	if (searchResult.listings != null && searchResult.listings.length > 0) {
            		for (BusinessListing solrs :
              	searchResult.listings) {
            			mBusinessListings.add(solrs);
            		}
            	}
            	updateStoreLocatorView();
            }
          });
        }

        @Override
        public void searchFailed(final int errorCode, Exception e) {
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              // Old listings are cleared so stale rows do not sit behind the error message.
              if (mBusinessListings != null) {
              	mBusinessListings.clear();
              }
              // Known error codes map to specific messages; any other code shows the generic
              // no-results text.
              if (errorCode == SearchListener.ERROR_UNKNOWN_LOCATION) {
                showSLNoDataMessage(R.string.invalid_location);
              } else if (errorCode == SearchListener.ERROR_NETWORK_UNAVAIALABLE) {
                showSLNoDataMessage(R.string.network_unavailable);
              } else if (errorCode == SearchListener.ERROR_SERVICE_UNAVAILABLE) {
                showSLNoDataMessage(R.string.service_unavailable);
              } else {
                showSLNoDataMessage(R.string.no_results);
              }
            }
          });
        }

        @Override
        public void searchRequiresRefinement(ArrayList<Result> refinementSuggestions, int refinementType) {
          // An ambiguous location opens the picker; its choice returns through onActivityResult
          // under LocationPicker's request code.
          Intent intent = LocationPicker.CreateLocationPickerIntent(getApplicationContext(),
              refinementSuggestions);
          startActivityForResult(intent, LocationPicker.ACTIVITY_REQUEST_CODE);
        }
  		  }, params);
  	} catch (IllegalArgumentException e) {
  		WPLog.w(TAG, "Attempt to call business listing without valid data: " + e.getMessage());
  	}
  }

  /**
   * Creates the parameters to be used in the BusinessSearch API for the Location View Activity
   *
   * @return A parameters list for BusinessSearchParams
   */
  private BusinessSearch.BusinessSearchParams createBusinessSearchParams() {
  	// Builds a distance-sorted query with no keyword, so only the category id set by the caller
  	// narrows the results.
  	BusinessSearch.BusinessSearchParams params = new BusinessSearch.BusinessSearchParams();
  	Location appLocation = AppPreferenceUtil.getInstance(getApplicationContext()).getLastLocationEntry();
  	GeoLocation locationToUse = AppUtils.getLocationToUseInSearch(getApplicationContext());
  	// Null search key for this view
  	params.sortType = BusinessSearch.SORT_BY_DISTANCE;
  	params.searchKey = null;
  	params.pageSize = AppConfig.getInstance(this).getSearchResultsPageSize();
  	// A neighborhood is sent as neighborhoodID, any other location type as locationID.
  	if (appLocation != null) {
  		if (appLocation.locationType == Location.LocationType.NEIGHBORHOOD) {
  			params.neighborhoodID = appLocation.id;
  		} else {
  			params.locationID = appLocation.id;
  		}
  		params.where = appLocation.name;
  		// Stores the name used for this load, which hasLocationChanged later compares with the
  		// location field.
  		mLocaliciousState.storeLocatorLocation = appLocation.name;
  		// For example, a neighborhood "Mission" in city "San Francisco" becomes "Mission,San
  		// Francisco", and a city "Austin" with state "TX" becomes "Austin,TX", while "Austin, TX"
  		// already contains the state and is left as is; unknown types keep the bare name.
  		if (appLocation.locationType != Location.LocationType.UNKNOWN) {
  			if (appLocation.locationType == Location.LocationType.NEIGHBORHOOD) {
  				if (appLocation.city != null) {
  					params.where += ("," + appLocation.city);
  				}
  			} else {
  				if ((appLocation.state != null) && (params.where != null)) {
  					// Append the state unless it is already part of the location
  					if (!params.where.contains(appLocation.state)) {
  						params.where += ("," + appLocation.state);
  					}
  				}
  			}
  		}
  	}
  	// Coordinates are added only when AppUtils returns a location to search around.
  	if (locationToUse != null) {
  		params.latitude = locationToUse.latitude;
  		params.longitude = locationToUse.longitude;
  	}
  	return params;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	super.onActivityResult(requestCode, resultCode, data);
  	switch (requestCode) {
  	// The overlay returns a store name and the location name is read from preferences; both go
  	// through onLocaliciousSearchUpdate, and trending data refreshes whatever the result code was.
  	case SearchInputOverlay.ACTIVITY_REQUEST_CODE:
  		// Coming back from the Search Input Overlay screen
  		String asterm = SearchInputOverlay.getStoreName(data);
  		Location loc = AppPreferenceUtil.getInstance(
          getApplicationContext()).getLastLocationEntry();
  		String locterm = null;
  		if (loc != null) {
  			locterm = loc.name;
  		}
  		onLocaliciousSearchUpdate(resultCode, asterm, locterm);
  		getTrendingData(null);
  		break;
  	case NeighborhoodActivity.ACTIVITY_REQUEST_CODE:
  		// The chosen neighborhood is saved before updateLocationFromPreference, which reads the
  		// location back from preferences to fill the field.
  		if (resultCode == Activity.RESULT_FIRST_USER) {
  			Location newLocation = NeighborhoodViewIntent.GetSelectedNeighborhood(data);
  			// Store new location in preferences
  			AppPreferenceUtil.getInstance(
            getApplicationContext()).setLastLocationEntry(newLocation);
  			// Update UI
  			AppUtils.updateLocationFromPreference(getApplicationContext(),
            mLocationEditView);
  			// retrieve and populate store locator data
  			retrieveStoreLocatorData(mLocaliciousState.categoryPickerPosition);
  		}
  		break;
  	case LocationPicker.ACTIVITY_REQUEST_CODE:
  		// A chosen location is saved and both the locator and trending reload; a cancel clears the
  		// saved location, shows the invalid-location message and hides trending.
  		if (resultCode == Activity.RESULT_OK) {
  			Location chosenLocation = data.getParcelableExtra(
            LocationPicker.EXTRA_CHOSEN_LOCATION);
  			AppPreferenceUtil.getInstance(getApplicationContext()).setLastLocationEntry(chosenLocation);
  			AppUtils.updateLocationFromPreference(getApplicationContext(), mLocationEditView);
  			// retrieve and populate store locator data
  			retrieveStoreLocatorData(mLocaliciousState.categoryPickerPosition);
  			getTrendingData(null);
  		} else {
  			AppPreferenceUtil.getInstance(getApplicationContext()).clearLastLocationEntry();
  			showSLNoDataMessage(R.string.invalid_location);
  			hideTrendingFeature();
  		}
  		break;
  	default:
  		break;
  	}
  }

  private void prepareDefaultCategorySpinner() {
  	WPLog.d(TAG, "prepareDefaultCategorySpinner");
  	DefaultCategoriesAdapter default_categories_adapter = new DefaultCategoriesAdapter();
  	// Restores the saved position only when a config exists and the position is within the
  	// spinner's count, which is the picker categories plus the popular slot at 0; with 5 picker
  	// categories, positions 0 to 5 are accepted.
  	if ((mLocaliciousState.categoryPickerPosition >= 0) &&
  			(mAppConfig != null) &&
  			(mLocaliciousState.categoryPickerPosition < (mAppConfig.pickerCategories.length + 1))) {
  		mCategorySelector.setSelection(mLocaliciousState.categoryPickerPosition);
  	}
  	// Swaps to the pressed background on touch down and back to the default on any other event;
  	// returning false lets the spinner still handle the touch and open.
  	mCategorySelector.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View arg0, MotionEvent arg1) {
        if (arg1.getAction() == MotionEvent.ACTION_DOWN)
        {
        	mCategorySelector.setBackgroundResource(R.drawable.spinner_blue_pressed);
        } else
        {
        	mCategorySelector.setBackgroundResource(R.drawable.spinner_blue_default);
        }

        return false;
      }
  	});
  	// Once the spinner reports a selection, onItemSelected loads listings for that position.
  	mCategorySelector.setAdapter(default_categories_adapter);
  	mCategorySelector.setOnItemSelectedListener(this);
  }

  private boolean hasLocationChanged() {
  	// True when the field's text differs, ignoring case, from the name stored by the last load, or
  	// when none was stored; for example, a stored "Boston" against a field reading "boston" gives
  	// false. The first call after rotation returns false and clears the rotation flag, so the next
  	// call compares normally.
  	boolean getNewData = false;
  	if (!mLocaliciousState.onScreenRotation) {
  		CharSequence currentLocation = mLocationEditView.getText ();
  		if((currentLocation != null) &&
          ((mLocaliciousState.storeLocatorLocation == null) ||
              !mLocaliciousState.storeLocatorLocation.equalsIgnoreCase(currentLocation.toString()))) {
  			getNewData = true;
  		}
  	} else {
  		mLocaliciousState.onScreenRotation = false;
  	}
  	return getNewData;
  }

  private void retrieveStoreLocatorData(int position) {
  	// Without a configuration, the category ids are unknown. getAppConfig() refills the category
  	// spinner once the configuration arrives, and the spinner's selection loads the store locator.
  	if (mAppConfig == null) {
  		// Negative positions, such as the initial -1, do nothing when a config exists.
  		getAppConfig();
  	} else if (position >= 0) {
  		// The position is saved before the lookup so later reloads and rotations use the same
  		// category.
  		mLocaliciousState.categoryPickerPosition = position;
  		String id = null;
  		// Position 0 is the popular category and any position n from 1 up maps to
  		// pickerCategories[n - 1]; for example, position 3 reads pickerCategories[2].
  		if (position == 0) {
  			id = mAppConfig.popularCategories.id;
  		} else {
  			BusinessCategory bc = mAppConfig.pickerCategories[position - 1];
  			id = bc.id;
  		}

  		// A category without an id triggers no search.
  		if (id != null) {
  			retrieveBusinessListings(id);
  		}
  	}
  }

  /*
     * When the data has been retrieved, show the list or show the no data message.
     */
  protected void updateStoreLocatorView() {
  	// The wait state is cleared and the list refreshed before the empty check, so a no-data
  	// message set below overrides the list and map that cancelSLWaitDialog made visible.
  	cancelSLWaitDialog();
  	mStoreLocatorAdapter.notifyDataSetChanged();
  	// showCurrentlySelectedView returns early when there are no listings, leaving the no-data path
  	// below to set the visibility.
  	showCurrentlySelectedView();
  	int num_data = 0;
  	if (mBusinessListings != null) {
  		num_data = mBusinessListings.size();

  	}
  	if (num_data == 0) {
  		// A neighborhood location gets its own empty message; any other location, or none, gets
  		// the generic one.
  		Location currentLoc = AppPreferenceUtil.getInstance(getApplicationContext()).getLastLocationEntry();
  		if((currentLoc != null) && 
  				currentLoc.locationType == Location.LocationType.NEIGHBORHOOD)
  		{
  			showSLNoDataMessage(R.string.no_neighborhood_results);
  		}
  		else
  		{
  			showSLNoDataMessage(R.string.no_results);
  		}
  	}
  }

  /**
   * List adapter over mBusinessListings; the count is zero while the list is null.
   */
  public class StoreLocatorAdapter extends BaseAdapter {

  	@Override
  	public int getCount() {
  		int ret = 0;
  		if (mBusinessListings != null) {
  			ret = mBusinessListings.size();

  		}
  		return ret;
  	}

  	@Override
  	public Object getItem(int position) {
  		// Reads straight from mBusinessListings, so the list must hold the position.
  		return mBusinessListings.get(position);
    }

  	@Override
  	public long getItemId(int position) {
  		// Row ids are not used; every row reports 0.
  		return 0;
    }

  	@Override
  	public View getView(int position, View convertView, ViewGroup parent) {
  		int drawable_id = R.drawable.sl_icon_default;
  		View view = null;
  		// A recycled row is reused and only new rows are inflated.
  		if (convertView == null) {
  			view = getLayoutInflater().inflate(R.layout.store_locator_item, parent, false);
  		} else {
  			view = convertView;
  		}
  		BusinessListing chain_info = (BusinessListing) getItem(position);
  		TextView entry_view = (TextView) view.findViewById(R.id.store_locator_chain_name);
  		entry_view.setText(chain_info.displayName);
  		entry_view = (TextView) view.findViewById(R.id.store_locator_chain_distance);
  		// The distance is formatted through the distance_format string resource.
  		entry_view.setText(String.format(
          getString(R.string.distance_format), chain_info.distance));
  		// The row icon comes from AppUtils' category map when the listing's category id has an
  		// entry, otherwise the default icon stays.
  		if (chain_info.category != null &&
  				chain_info.category.id != null) {
  			if (AppUtils.catgoryListIconMap.containsKey(chain_info.category.id)) {
  				drawable_id = AppUtils.catgoryListIconMap.get(chain_info.category.id);
  			}
  		}
  		// The tag is what onItemClick reads to find the tapped listing.
  		view.setTag(chain_info);
  		ImageView iv = (ImageView) view.findViewById(R.id.store_locator_icon);
  		iv.setImageResource(drawable_id);

  		return view;
    }

  }

  /**
   * Spinner adapter over the configuration with the popular category at position 0 followed by
   * each picker category; observers are not kept, so prepareDefaultCategorySpinner installs a new
   * adapter when the configuration changes.
   */
  public class DefaultCategoriesAdapter implements SpinnerAdapter {

  	@Override
  	public void registerDataSetObserver(DataSetObserver arg0) {
    }

  	@Override
  	public void unregisterDataSetObserver(DataSetObserver arg0) {
    }

  	@Override
  	public boolean hasStableIds() {
  		return true;
    }

  	@Override
  	public boolean isEmpty() {
  		// Reports non-empty even when getCount returns zero.
  		return false;
    }

  	@Override
  	public int getCount() {
  		int ret = 0;
  		// The count stays zero until the configuration has picker categories, so the spinner asks
  		// for no items before then.
  		if ((mAppConfig != null) && (mAppConfig.pickerCategories != null)) {
  			ret = (mAppConfig.pickerCategories.length + 1);
  		}
  		return ret;
    }

  	@Override
  	public Object getItem(int position) {
  		// Position 0 maps to popularCategories and other positions are shifted down by one into
  		// pickerCategories.
  		return ((position == 0) ?
              mAppConfig.popularCategories :
                mAppConfig.pickerCategories[position - 1]);
    }

  	@Override
  	public long getItemId(int position) {
  		return 0;
    }

  	@Override
  	public View getDropDownView(int position, View convertView, ViewGroup parent) {
  		// Reuses getView for the text, then adds a left-hand icon, so only drop-down rows carry
  		// icons.
  		TextView ret = (TextView) getView(position, convertView, parent);

  		BusinessCategory bc = (BusinessCategory) getItem(position);

  		// Categories without a mapped icon fall back to the popular-category icon.
  		int drawable_id = R.drawable.cat_plist_icon_popular;
  		if (AppUtils.catgoryPickerIconMap.containsKey(bc.id)) {
  			drawable_id = AppUtils.catgoryPickerIconMap.get(bc.id);
  		}

  		ret.setCompoundDrawablesWithIntrinsicBounds(drawable_id, 0, 0, 0);
  		ret.setCompoundDrawablePadding(5);
  		return ret;
    }

  	@Override
  	public int getItemViewType(int position) {
  		return 0;
    }

  	@Override
  	public View getView(int position, View convertView, ViewGroup parent) {
  		TextView tv = null;
  		BusinessCategory bc = (BusinessCategory) getItem(position);
  		if (convertView == null) {
  			tv = (TextView) getLayoutInflater().inflate(android.R.layout.simple_spinner_item,
              parent, false);
  			// Padding and gravity are set only when a view is first inflated.
  			tv.setPadding(5, 0, 0, 0);
  			tv.setGravity(Gravity.CENTER_VERTICAL);
  			tv.setTextColor(Color.BLACK);
  		} else {
  			tv = (TextView) convertView;
  		}
  		tv.setText(bc.name);
  		// Text colour and drawables are reset on every call, so a reused view shows text only in
  		// the closed spinner.
  		tv.setTextColor(Color.BLACK);
  		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
  		tv.setCompoundDrawablePadding(0);
  		return tv;
    }

  	@Override
  	public int getViewTypeCount() {
  		return 1;
    }
  }

  /**
   * Without an argument, coordinates come from AppUtils using the saved location and the
   * threshold, falling back to the saved Location itself. With tips on, a location lacking
   * coordinates is geocoded first and geoCoderResult calls back here with them filled in.
   */
  private void getTrendingData(Location location) {
  	WPLog.d(TAG, "getTrendingData() enabled:" +
  			AppPreferenceUtil.getInstance(getApplicationContext()).tipsEnabled());
  	if (location == null) {
  		GeoLocation loc = AppUtils.getLocationToUseInSearch(getApplicationContext(),
        AppPreferenceUtil.getInstance(getApplicationContext()).getLastLocationEntry(),
        TRENDING_DATA_DESTINATION_THRESHOLD);
  		if (loc != null) {
  			location = new Location();
  			location.geoLocation = loc;
  		}
  	}
  	if (location == null) {
  		location = AppPreferenceUtil.getInstance(getApplicationContext()).getLastLocationEntry();
  	}
  	// Hiding first stops any old timer and drops old data, and leaves the gallery hidden when the
  	// screen is landscape or tips are off.
  	hideTrendingFeature();
  	// No trending data in landscape orientation
  	if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
  		return;
  	}
  	if (AppPreferenceUtil.getInstance(getApplicationContext()).tipsEnabled()) {
  		if (location != null) {
  			if (location.geoLocation == null) {
  				// Geocode the location name first; the result comes back in geoCoderResult
  				if (mLocationGeoCoder == null) {
  					mLocationGeoCoder = new WPGeoCoder(this, this);
  				}
  				// The geocoder's answer arrives in geoCoderResult, which fills in coordinates and
  				// calls this method again.
  				mLocationGeoCoder.getAddressFromName(location.name);
  			} else {
  				WPLog.d(TAG, "Have location, requesting data.");
  				try {
  					BusinessSearch bizSearch = new BusinessSearch(mSearchConfig);
  					bizSearch.getTrendingData(new SearchListener<BusinessListing>() {

              // Failures and refinement requests leave the gallery hidden, since it was hidden
              // before the request.
              @Override
              public void searchFailed(int errorCode, Exception e) {
              }

              @Override
              public void searchRequiresRefinement(
                  ArrayList<Result> refinementSuggestions,
                    int refinementType) {
              }

              @Override
              public void searchSucceeded(
                  final ArrayList<BusinessListing> results) {
                mHandler.post(new Runnable() {
                  @Override
                  public void run() {
                  	// Stores the new data, then builds a new adapter whose constructor shows the
                  	// gallery and starts the scroll timer.
                  	mTrendingData = results;
                  	mTrendingGallery.setAdapter(new TrendingDataAdapter());
                  	// A tap opens details for that trending listing; the null check covers data
                  	// cleared by hideTrendingFeature.
                  	mTrendingGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                  		@Override
                  		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                  			if (mTrendingData != null) {
                  				UsageMonitor.registerUsage(getApplicationContext(), "bs_tip");
                  				BusinessListing chainInfo = mTrendingData.get(position);
                  				startActivity(SearchResultDetails.CreateSearchResultDetailsIntent(
                            Localicious.this, chainInfo,
                              false));
                  			}
                  		}
                  	});
                  	// Any touch stops auto-scrolling until another timer is created; returning
                  	// false lets the gallery still handle the touch.
                  	mTrendingGallery.setOnTouchListener(new OnTouchListener() {

                  		@Override
                  		public boolean onTouch(View v, MotionEvent event) {
                  			if (mTrendingTimer != null) {
                  				mTrendingTimer.stop();
                  				mTrendingTimer = null;
                  			}
                  			return false;
                  		}
                  	});
                  }
                });
              }
  					},
  					location.geoLocation.latitude,
  					location.geoLocation.longitude,
  					TRENDING_DATA_RADIUS, null);
  				} catch (IllegalArgumentException e) {
  					// A bad search argument is logged and no trending request is made.
  					WPLog.e(TAG, "Exception:" + e.toString());
  				}
  			}
  		}
  	}
  }

  // ////////////////////////////////////////////////////////////////////////////////
  // Section to (re)set the progress bar
  private void showSLWaitDialog() {
  	// Hide the list view
  	mStoreLocatorList.setVisibility(View.GONE);
  	// The map is hidden along with the list while loading.
  	mStoreLocatorMap.setVisibility(View.GONE);
  	// Don't show the no data message
  	mSLNoData.setVisibility(View.GONE);
  	// Disable the category picker box
  	mCategorySelector.setEnabled(false);
  	// Show the wait dialog stuff...
  	mSLWaitDialog.setVisibility(View.VISIBLE);
  }

  /**
   * Reverses showSLWaitDialog; both the list and the map become visible here, and
   * showCurrentlySelectedView then hides whichever is not selected.
   */
  private void cancelSLWaitDialog() {
  	// Hide the progress bar
  	mSLWaitDialog.setVisibility(View.GONE);
  	// Hide the no data message, but the list view will be shown again
  	mSLNoData.setVisibility(View.GONE);
  	// Enable the category picker box
  	mCategorySelector.setEnabled(true);
  	// Show the list again
  	mStoreLocatorList.setVisibility(View.VISIBLE);
  	mStoreLocatorMap.setVisibility(View.VISIBLE);
  }

  /**
   * Shows a message in place of both the list and the map, with the spinner re-enabled so another
   * category can be tried.
   */
  private void showSLNoDataMessage(int id) {
  	// Hide the progress bar
  	mSLWaitDialog.setVisibility(View.GONE);
  	// Hide the list view
  	mStoreLocatorList.setVisibility(View.GONE);
  	mStoreLocatorMap.setVisibility(View.GONE);
  	// Enable the category picker box
  	mCategorySelector.setEnabled(true);
  	// show the message
  	mSLNoData.setVisibility(View.VISIBLE);
  	// The argument is a string resource id, resolved here.
  	mSLNoData.setText(getString(id));
  }

  // //////////////////////////////////////////////////////////////////////
  // Section to deal with telling the user about external storage warning!

  /**
   * Check if the application is installed to external storage and show a dialog warning if it is
   */
  protected void showSDWarningDialog() {
  	// The warning appears once while the app sits on external storage: the flag is cleared after
  	// showing and set back to true whenever the app is found on internal storage, so a later move
  	// out re-arms it.
  	try {
  		ApplicationInfo app_info = getPackageManager().getApplicationInfo(
          getPackageName(), PackageManager.GET_META_DATA);
  		if (app_info != null) {
  			// Tests the external-storage bit in the application flags.
  			if ((app_info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) > 0) {
  				if (AppPreferenceUtil.getInstance(getApplicationContext()).getShowAppOnExternalStorageMsg()) {
  					showDialog(DIALOG_EXTERNAL_SD_WARN);
  					AppPreferenceUtil.getInstance(getApplicationContext()).setShowAppOnExternalStorageMsg(false);
  				}
  			} else {
  				AppPreferenceUtil.getInstance(getApplicationContext()).setShowAppOnExternalStorageMsg(true);
  			}
  		}
  	} catch (NameNotFoundException e) {
  		// A missing package entry is only printed; no dialog is shown.
  		e.printStackTrace();
  	}
  }

  /**
   * A timer for periodically scrolling the trending data gallery. The first tick is ignored.
   */
  public class TrendingDataTimer extends CountDownTimer {


  	/**
  	 * Set until the first tick has been skipped.
  	 */
  	private boolean mIgnoreFirst = true;
  	/**
  	 * The total is padded by one interval to make up for the skipped first tick; three items at
  	 * 5000 ms give a 20000 ms run.
  	 */
  	public TrendingDataTimer(long millisInFuture, long countDownInterval) {
  		super(millisInFuture + countDownInterval, countDownInterval);
  	}

  	@Override
  	public void onFinish() {
    }

  	/**
  	 * Cancels the countdown and then calls onFinish directly, which does nothing.
  	 */
  	public void stop() {
  		cancel();
  		onFinish();
  	}

  	@Override
  	public void onTick(long millisUntilFinished) {
  		if (mIgnoreFirst) {
  			mIgnoreFirst = false;
  		} else {
  			// Each tick after the first advances the gallery by one.
  			mTrendingGallery.scrollRight();
  		}
  	}

  }

  private class TrendingDataAdapter extends BaseAdapter {

  	/**
  	 * Building the adapter is what reveals new trending data, since the constructor shows the
  	 * gallery and starts the timer.
  	 */
  	public TrendingDataAdapter() {
  		showTrendingFeature();
  	}

  	@Override
  	public int getCount() {
  		int ret = 0;
  		if (mTrendingData != null) {
  			ret = mTrendingData.size();
  		}
  		return ret;
  	}

  	@Override
  	public Object getItem(int position) {
  		// Returns the position rather than the listing; the click handler reads mTrendingData
  		// directly.
  		return position;
  	}

  	@Override
  	public long getItemId(int position) {
  		return position;
  	}

  	@Override
  	public View getView(int position, View convertView, ViewGroup parent) {
  		View view = null;
  		// Missing data or an out-of-range position yields a null view.
  		if ((mTrendingData != null) &&
  				(position < mTrendingData.size()) &&
  				(position >= 0)) {
  			BusinessListing bsData = mTrendingData.get(position);
  			ImageView imageView = null;
  			// A listing without comments shows a hot-spot card with its here-now count; one with
  			// comments shows its first comment in quotes as a tip.
  			if ((bsData.comments == null) || (bsData.comments.length <= 0)) {
  				view = mLayoutInflater.inflate(R.layout.nearby_hot_spot, parent, false);
  				TextView locationName = (TextView) view.findViewById(R.id.hot_spot_business);
  				TextView peopleHere = (TextView) view.findViewById(R.id.hot_spot_checkins);
  				locationName.setText(bsData.displayName);
  				// Exactly one person uses the singular string; any other count, zero included,
  				// goes through the people_here_now format.
  				if (bsData.hereNowCount == 1) {
  					peopleHere.setText(getString(R.string.one_person_here_now));
  				} else {
  					peopleHere.setText(String.format(getString(R.string.people_here_now), bsData.hereNowCount));
  				}
  				imageView = (ImageView) view.findViewById(R.id.hot_spot_close_button);
  			} else {
  				view = mLayoutInflater.inflate(R.layout.nearby_tip, parent, false);
  				TextView tipTextView = (TextView) view.findViewById(R.id.tip_quote);
  				TextView businessName = (TextView) view.findViewById(R.id.tip_business);
  				String tip = "\"" + bsData.comments[0].text + "\"";
  				tipTextView.setText(tip);
  				businessName.setText(bsData.displayName);
  				imageView = (ImageView) view.findViewById(R.id.tip_close_button);
  			}
  			// The close button on either card hides the whole gallery and stops its timer.
  			imageView.setClickable(true);
  			imageView.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            hideTrendingFeature();
          }
  				});
  		}
  		return view;
  	}
  }
  /**
   * Required by MapActivity; this screen draws no routes.
   */
  protected boolean isRouteDisplayed() {
  	return false;
  }

  /**
   * Looks the map up again by id rather than using mStoreLocatorMap.
   */
  public MapView getMapView() {
  	return (MapView) findViewById(R.id.home_store_locator_mapView);
  }

  public ListView getListView() {
  	return (ListView) findViewById(R.id.home_store_locator_listView);
  }

  /**
   * Leaves the map untouched when there are no listings; otherwise balloons are hidden and all
   * overlays cleared before new pins are added.
   */
  private void loadDataIntoMap() {
  	WPLog.d(TAG, "Loading data into MAP");
  	MapView mapView = getMapView();
  	int num_data = 0;
  	if (mBusinessListings != null) {
  		num_data = mBusinessListings.size();
  	}
  	if (num_data > 0) {
  		List<Overlay> mapOverlays = mapView.getOverlays();
  		ListingsItemizedOverlay.hideAllBalloons(mapOverlays);
  		mapOverlays.clear();
  		ArrayList<GeoPoint> points =
          new ArrayList<GeoPoint>(num_data);
  		Drawable listingIcon = getResources().getDrawable(
          R.drawable.lrg_pin_orange);
  		mItemizedOverlay = new ListingsItemizedOverlay(
          listingIcon, getMapView());
  		for (BusinessListing business_listing : mBusinessListings) {
  			// Premium listings and listings without geoData get no pin; the points of the others
  			// are collected for zooming.
  			if (!business_listing.isPremium && business_listing.geoData != null) {
  				ListingOverlayItem overlayitem = new ListingOverlayItem(
              business_listing);
  				mItemizedOverlay.addOverlay(overlayitem);
  				points.add(overlayitem.getPoint());
  			}
  		}
  		// The my-location overlay is created and enabled once, then reused on later loads.
  		if (mMyLocationOverlay == null) {
  			mMyLocationOverlay = new MyLocationOverlay(this, mapView);
        mMyLocationOverlay.enableCompass();
        mMyLocationOverlay.enableMyLocation();
  		}
  		// Use our extended Map Item Overlay to display the pin and allow
  		// popups
  		mapOverlays.add(mItemizedOverlay);
  		// Added after the pins, so it draws on top of them.
  		mapOverlays.add(mMyLocationOverlay);
  		// Zooms and pans the map to fit the collected pin points.
  		WPMapUtils.ZoomAndAnimateToPoints(mapView, points);
  	}
  }

  @Override
  public void geoCoderResult(android.location.Location location, Address address) {
  	// Only the coordinates are used; they are written into the saved location read from
  	// preferences, and passing it back to getTrendingData skips geocoding because geoLocation is
  	// now set.
  	if ((address != null) && address.hasLatitude() && address.hasLongitude()) {
  		Location loc = AppPreferenceUtil.getInstance(getApplicationContext()).getLastLocationEntry();
  		if (loc.geoLocation == null) {
  			loc.geoLocation = new GeoLocation();
  		}
  		loc.geoLocation.latitude = address.getLatitude();
  		loc.geoLocation.longitude = address.getLongitude();
  		getTrendingData(loc);
  	} else {
  		// A failed lookup leaves the gallery hidden.
  		WPLog.d(TAG, "No address data returned.");
  	}
  }

  /**
   * State for holding current listings data and other relevant data across screen rotation.
   */
  public class LocaliciousState {

  	/*
  		 * Cached business listing results from last search.
  		 */
  	ArrayList<BusinessListing> businessListings;

  	/** Location used for the last store locator load */
  	String storeLocatorLocation;

  	/** Position of the category picker */
  	int categoryPickerPosition;

  	/** Listings search identifier */
  	String storeLocatorListingsSearchId;

  	/*
  		 * The store locator shows a number of things including a progress bar and a no
  		 * data message in addition to the listview, so save the "no data" message state
  		 */
  	int storeLocatorShowsNoDataVisibility;

  	/*
  		 * Whether the store locator is in list or map view.
  		 */
  	int storeLocatorViewType;

  	/** Whether the state was retained for a screen rotation */
  	boolean onScreenRotation;
  }

  /**
   * Nulling the data makes the gallery adapter report no items and the click handler do nothing.
   */
  private void hideTrendingFeature()
  {
    mTrendingGallery.setVisibility(View.GONE);
    if (mTrendingTimer != null) {
      mTrendingTimer.stop();
      mTrendingTimer = null;
    }
    mTrendingData = null;
  }

  /**
   * The gallery shows only with non-empty data, while not dismissed and in list view; a timer
   * starts only if none is running.
   */
  private void showTrendingFeature()
  {
    if ((mTrendingData != null) &&
        !mTrendingDataDismissed &&
        mTrendingData.size() > 0 &&
        mCurrentViewType == VIEW_TYPE_LIST) {
      mTrendingGallery.setVisibility(View.VISIBLE);
      if (mTrendingTimer == null) {
        // The run lasts one interval per item, plus the padding added by TrendingDataTimer.
        mTrendingTimer = new TrendingDataTimer(
            mTrendingData.size() * TRENDING_TIMER_DELAY,
            TRENDING_TIMER_DELAY);
        mTrendingTimer.start();
      }
    }
  }

  @Override
  public void onClick(View v) {
  	// Only the view type button is handled; it toggles the mode and reapplies it.
  	switch (v.getId())
  	{
  	case R.id.view_type_button:
  		rotateViewType();
  		showCurrentlySelectedView();
  		break;
  	}
  }

  private void rotateViewType()
  {
  	// Flips between map and list; any other value is left as is.
  	if (mCurrentViewType == VIEW_TYPE_MAP)
  	{
  		mCurrentViewType = VIEW_TYPE_LIST;
  	}
  	else if (mCurrentViewType == VIEW_TYPE_LIST)
  	{
  		mCurrentViewType = VIEW_TYPE_MAP;
  	}
  }

  private void showCurrentlySelectedView()
  {
  	// With no listings this returns early and leaves the visibility set by the caller.
  	if ((mBusinessListings == null) ||
  			(mBusinessListings.size() == 0))
  	{
  		return;
  	}
  	// Map mode hides trending and rebuilds the overlays on every switch, while list mode lets
  	// showTrendingFeature decide whether the gallery appears.
  	if (mCurrentViewType == VIEW_TYPE_MAP)
  	{
  		mViewTypeButton.setEnabled(true);
  		mViewTypeButton.setBackgroundResource(R.drawable.split_btn_map_selected);
  		getListView().setVisibility(View.GONE);
  		getMapView().setVisibility(View.VISIBLE);
  		hideTrendingFeature();
  		loadDataIntoMap();
  	}
  	else if (mCurrentViewType == VIEW_TYPE_LIST)
  	{
  		mViewTypeButton.setEnabled(true);
  		mViewTypeButton.setBackgroundResource(R.drawable.split_btn_list_selected);
  		getMapView().setVisibility(View.GONE);
  		getListView().setVisibility(View.VISIBLE);
  		showTrendingFeature();
  	}
  }

  private void getAppConfig() {
  	// Builds its own search settings and ConfigUtil for the configuration request.
  	SearchConfig sc = AppConfigUtil.getSearchConfig(
        getApplicationContext());
  	ConfigUtil cu = new ConfigUtil(sc);
  	cu.getAppConfig(new SearchListener<Configuration>() {
      @Override
      public void searchSucceeded(ArrayList<Configuration> results) {
      	// The configuration is accepted only when exactly one result comes back. Loading it then
      	// refills the category spinner and refreshes trending data for the current location.
      	if ((results != null) && (results.size() == 1)) {
      		// The new configuration is stored before the spinner is rebuilt, so the new adapter's
      		// count includes the picker categories.
      		mAppConfig = results.get(0);
      		prepareDefaultCategorySpinner();
      		onWPActionEditLocationChanged();
      	}
      }

      @Override
      public void searchRequiresRefinement(ArrayList<Result> refinementSuggestions, int refinementType) {
      }

      @Override
      public void searchFailed(final int errorCode, Exception e) {
      	// Failures are shown in the store locator panel through a posted Runnable, with the same
      	// error-to-message mapping as the listings search.
      	mHandler.post(new Runnable() {
          @Override
          public void run() {
          	if (errorCode == SearchListener.ERROR_UNKNOWN_LOCATION) {
              showSLNoDataMessage(R.string.invalid_location);
            } else if (errorCode == SearchListener.ERROR_NETWORK_UNAVAIALABLE) {
              showSLNoDataMessage(R.string.network_unavailable);
            } else if (errorCode == SearchListener.ERROR_SERVICE_UNAVAILABLE) {
              showSLNoDataMessage(R.string.service_unavailable);
            } else {
              showSLNoDataMessage(R.string.no_results);
            }
          }
      	});
      }
  	});
  }
}
