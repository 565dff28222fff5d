/*
 * Activity that shows business search results as a scrolling list or a map, in one of three modes
 * chosen from launch intent extras: stored recent results, a nearby category search around given
 * coordinates, or a keyword search. Searches run through BusinessSearch with this activity as the
 * listener. The callbacks are posted to the main thread through mHandler, appended to mListings,
 * and drawn by loadData into whichever view mCurrentViewType selects. The list adapter drives
 * paging: when the last retrieved row is read and the server holds more, it requests the next page
 * under the saved search ID. Every new search first goes through resetSearchParams or
 * resetSearchParamsForNearby, which zero the counters, set page 1, clear mSearchID and strip the
 * footers, so the next reply is handled as a first page.
 */
package com.galvanor.localicious.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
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
import com.galvanor.data.RecentResultsStore;
import com.galvanor.data.WPBusinessAutoSuggest;
import com.galvanor.localicious.R;
import com.galvanor.localicious.listings.ListingOverlayItem;
import com.galvanor.localicious.listings.ListingsItemizedOverlay;
import com.galvanor.localicious.neighborhood.NeighborhoodViewIntent;
import com.galvanor.localicious.util.AppConfig;
import com.galvanor.localicious.util.AppConfigUtil;
import com.galvanor.localicious.util.AppPreferenceUtil;
import com.galvanor.localicious.util.AppUtils;
import com.galvanor.localicious.view.SearchResultsItemView;
import com.galvanor.localicious.widget.PromptToRateDialog;
import com.galvanor.localicious.widget.WPActionEditView;
import com.galvanor.service.BusinessSearch;
import com.galvanor.service.BusinessSearch.BusinessSearchParams;
import com.galvanor.service.ConfigUtil;
import com.galvanor.service.EventReporter;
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

public class SearchResultsView extends MapActivity implements WPActionEditView.WPActionEditViewListener, View.OnClickListener, DialogInterface.OnCancelListener, SearchListener<BusinessSearchResult> {

	private static final String TAG = "SearchResultsView";
	/**
	 * Intent extra keys read in onCreate; NEARBY_SEARCH set to true selects nearby mode, which
	 * then reads the latitude, longitude and neighborhood extras below.
	 */
	public static final String NEARBY_SEARCH = "NearbySearch";
	public static final String NEARBY_LATITUDE = "NearbyLatitude";
	public static final String NEARBY_LONGITUDE = "NearbyLongitude";
	public static final String NEARBY_NEIGHBORHOOD = "NearbyNeighborhood";
	/**
	 * Boolean extra; when true the activity shows locally stored recent results instead of
	 * searching and hides the search and location fields, the spinner, the view toggle and the
	 * map.
	 */
	public static final String SHOW_RECENT_RESUTLS = "showRecentResutls";
	
	/**
	 * Values for mCurrentViewType; rotateViewType flips between them, and loadData and
	 * showCurrentlySelectedView branch on them.
	 */
	private static int VIEW_TYPE_LIST = 0;
	private static int VIEW_TYPE_MAP = 1;
	
	private BusinessSearchResult mSearchResult;
	/**
	 * Search ID returned with the first page; null means the next successful reply is treated as a
	 * new search, non-null means the reply is an extra page appended to mListings.
	 */
	private String mSearchID;
	
	private ProgressDialog mWaitDialog;
	/**
	 * Set from the start of a first-page request until its reply or failure; onCancel cancels the
	 * request only while this is set.
	 */
	private boolean mSearchInProgress;
	
	private WPActionEditView mSearchView;
	private WPActionEditView mLocationView;
	private TextView mNoResultsView;
	private View mListViewHeader;
	private TextView mNumResultsView;	
	private ImageButton mViewTypeButton;
	
	/**
	 * One-based page of the current request; the reset methods set it to 1, the adapter increments
	 * it to ask for more, and a failed extra page decrements it.
	 */
	private int mDataPage;
	
	private View mListFooter;
	private View mAttributionFooter;
	private Handler mHandler;
	/**
	 * Chooses the wait dialog message: set when the sort spinner starts a new search, cleared by
	 * cancelWaitDialog.
	 */
	private boolean mSorting;
	
	/**
	 * Created lazily by getListAdapter; set to null to force a fresh adapter on the next load.
	 */
	private ListAdapter mListAdapter;
	/**
	 * mTotalResults is the server's total and mRetrievedResults counts listings received; paging
	 * goes on while retrieved is below total. With a page size of 20 and 45 results, retrieved
	 * goes 20, 40, 45, and the loading footer is then removed.
	 */
	private int mTotalResults;
	private int mRetrievedResults;
	private SearchConfig mSearchConfig;
	private BusinessSearch mBusinessSearch;
	private BusinessSearchParams mBusinessSearchParams;
	
	private LayoutInflater mLayoutInflater;
		
	private ListingsItemizedOverlay mItemizedOverlay = null;
	private MyLocationOverlay mMyLocationOverlay = null;
	/**
	 * Every listing on screen, each page's premium listings ahead of its regular ones, in arrival
	 * order; both the list adapter and the map read from it.
	 */
	private ArrayList<BusinessListing> mListings;
	/**
	 * Holds the sort choices in keyword mode; in nearby mode prepareDefaultCategorySpinner reuses
	 * it as a category picker whose position 0 is popular categories.
	 */
	private Spinner mSortSpinner;
	
	private boolean mRecentResultsMode;
	private boolean mNearbyMode;
	private double mNearbyLatitude;
	private double mNearbyLongitude;
	private String mNearbyNeighborhood;
	/**
	 * Remote configuration fetched once for nearby mode; it supplies the categories shown in the
	 * spinner and sent with nearby searches.
	 */
	private Configuration mAppConfig;
	private int mCurrentViewType;
	
	/**
	 * Reads the mode flags, binds the widgets and starts loading: recent results are read from the
	 * store at once, nearby mode fetches the app config before searching, and keyword mode starts
	 * a page-1 search right away.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mHandler = new Handler();
		mSorting = false;
		
		Intent intent = getIntent();
		mRecentResultsMode = intent.getBooleanExtra(SearchResultsView.SHOW_RECENT_RESUTLS, false);

		WPLog.d(TAG,"Creating search results view.");
		
		mLayoutInflater = getLayoutInflater();
				
		setContentView(R.layout.search_results_view);
						
		mSearchView = (WPActionEditView) findViewById(R.id.search_results_keyword_edit);
		mLocationView = (WPActionEditView) findViewById(R.id.search_results_location_edit);
		mNumResultsView = (TextView) findViewById(R.id.list_count_text);
		mLocationView.setRightImageVisibility(View.VISIBLE);
		mLocationView.enableAutoLocation();
		
		mViewTypeButton = (ImageButton) findViewById(R.id.view_type_button);
		mListViewHeader = findViewById(R.id.list_header_layout);
		mSortSpinner = (Spinner) findViewById(R.id.list_sort_spinner);
		
		mNoResultsView = (TextView) findViewById(R.id.search_results_no_results);
		mNoResultsView.setVisibility(View.GONE);
		mNoResultsView.setText("");

		getMapView().setBuiltInZoomControls(true);
		
		// Nearby mode replaces the keyword with a fixed label and hides the keyword field's right
		// image, which otherwise opens the category picker; missing coordinates default to 0.0.
		mNearbyMode = getIntent().getBooleanExtra(NEARBY_SEARCH, false);
		if (mNearbyMode)
		{
			mNearbyLatitude = getIntent().getDoubleExtra(NEARBY_LATITUDE, 0.0);
			mNearbyLongitude = getIntent().getDoubleExtra(NEARBY_LONGITUDE, 0.0);
			mNearbyNeighborhood = getIntent().getStringExtra(NEARBY_NEIGHBORHOOD);
			
			mSearchView.setSearchText(getString(R.string.nearby_stores));
			mSearchView.setRightImageVisibility(View.GONE);
		}
		
        // Sort choices are wired only for keyword searches; nearby mode gets a category adapter
        // once the config arrives, and recent mode hides the spinner.
        if (!mRecentResultsMode && !mNearbyMode)
        {
        	setupSpinnerForSearch();
        }
        
        // The activity always opens in list view.
        mCurrentViewType = SearchResultsView.VIEW_TYPE_LIST;
     
        setupScreenWidgets();
        
        // Get a search config and start the search.
        if (mRecentResultsMode)
        {
        	// Recent results have no paging, so total and retrieved both equal the stored count
        	// and the adapter never asks for another page.
        	mListings = RecentResultsStore.getInstance(getApplicationContext()).getRecentResults();
        	
        	mTotalResults = mListings.size();
        	mRetrievedResults = mListings.size();
        	
        	loadData();
        }
        else
        {
        	if (mNearbyMode)
        	{
        		getAppConfigAndSearchNearby();
        	}
        	else
        	{
				// resetSearchParams sets mDataPage to 1 before getData reads it, so getData takes
				// its first-page branch.
				mSearchConfig = AppConfigUtil.getSearchConfig(getApplicationContext());
	            mBusinessSearch = new BusinessSearch(mSearchConfig);			
	            mBusinessSearchParams = resetSearchParams();
				getData(mDataPage, null, mBusinessSearchParams);
        	}
        }
	}
	
	
	@Override
	protected void onDestroy()
	{
		// Releases both edit views before the activity is torn down.
		mSearchView.close();
		mLocationView.close();
		
		super.onDestroy();
	}


	/**
	 * Installs the three sort choices with a listener that starts a new first-page search whenever
	 * the chosen sort differs from the current one, and hooks the list/map toggle button to
	 * onClick.
	 */
	private void setupSpinnerForSearch()
	{
		CustomSpinnerAdapter<CharSequence> adapter = new CustomSpinnerAdapter<CharSequence>(
			this,
            android.R.layout.simple_spinner_item,
            getResources().getTextArray(R.array.sorting_choices));

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Position 1 is the distance sort, the same sort resetSearchParams sets, so when the
        // listener reports that position the equality check below returns without searching.
        mSortSpinner.setAdapter(adapter);
        
        // Change the search
    	//
        mSortSpinner.setSelection(1);
    	mSortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				WPLog.d(TAG,"Selected position " + position + " id=" + id);
				
				final int origSortType = mBusinessSearchParams.sortType;
				
	        	// The order of indices in R.array.sorting_choices needs to stay
	        	// in alignment with the sort types used in BusinessSearchParams.
				int sortType;

				// Spinner position maps to a sort type: 0 relevance, 1 distance, any other
				// position name.
				if (position == 0)
				{
					sortType = BusinessSearch.SORT_BY_RELEVANCE;
				}
				else if (position == 1)
				{
					sortType = BusinessSearch.SORT_BY_DISTANCE;
				}
				else 
				{
					sortType = BusinessSearch.SORT_BY_NAME;
				}

				if (sortType == origSortType) return; // Nothing to do here!
				
				mSorting = true;
				// A changed sort starts over from page 1; the reset clears listings, counters and
				// search ID and moves the spinner back to position 1, so the chosen position is
				// reselected afterwards.
				mBusinessSearchParams = resetSearchParams();
				mBusinessSearchParams.setSortType(sortType);
				mSortSpinner.setSelection(position);
				getData(mDataPage, null, mBusinessSearchParams);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}    		
    	});
	    	
    	mViewTypeButton.setOnClickListener(this);
	}
	
	/**
	 * The list, map and overlays are looked up by id on every call rather than cached.
	 */
	public ListView getListView() {
		return (ListView)this.findViewById(R.id.listview);
	}	

	public MapView getMapView() {
		return (MapView)this.findViewById(R.id.mapview);
	}
		
	protected List<Overlay> getMapOverlays() {
		return getMapView().getOverlays();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	
	/**
	 * ArrayAdapter that sets the text color of each view returned by getView to the black color
	 * resource.
	 */
	private class CustomSpinnerAdapter<T> extends ArrayAdapter<T>
	{
		public CustomSpinnerAdapter(Context context, int textViewResourceId, T[] objects)
		{
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View v = super.getView(position, convertView, parent);
        
			if ((v instanceof TextView) == true)
			{
				TextView tv = (TextView)v;
		        
				final Resources r = getContext().getResources();
				final int color = r.getColor(R.color.black);
				
				tv.setTextColor(color);
			}			
			return v;
		}
	}	
		
	/**
	 * Registers a usage event whose key depends on the mode, then restores the list scroll
	 * position saved by onStop or onConfigurationChanged.
	 */
	protected void onStart()
	{
		super.onStart();
		
		if (mRecentResultsMode)
			UsageMonitor.registerUsage(getApplicationContext(),"rr_mr");
		else
			UsageMonitor.registerUsage(getApplicationContext(),"s_mr");

		getListView().setSelectionFromTop(mLastScrollPos, mLastTop);
	}
	
	/**
	 * First visible row and its top offset in pixels, captured on stop and on configuration change
	 * so the list can be scrolled back to the same spot.
	 */
	private int mLastScrollPos;
	private int mLastTop;
	@Override
	protected void onStop()
	{
		super.onStop();
		
		mLastScrollPos = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// With no child rows the offset falls back to 0.
		mLastTop = v == null ? 0 : v.getTop();
	}
	
	/**
	 * Saves the scroll position, rebuilds widget state and a new adapter from the listings already
	 * held without searching again, then restores the position.
	 */
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		WPLog.d(TAG,"Search results view configuration changed.");
		
		mLastScrollPos = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		mLastTop = v == null ? 0 : v.getTop();
		
		setupScreenWidgets();
		// Dropping the adapter makes loadData build a new one.
		mListAdapter = null;
		loadData();
		getListView().setSelectionFromTop(mLastScrollPos, mLastTop);
	}
	
	/**
	 * Shows the neighborhood picker item except in recent-results mode, where the clear-recent
	 * item is shown and the recent-results item hidden.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.localicious_menu, menu);

		if (menu != null)
		{
			MenuItem neighbor = menu.findItem(R.id.menu_neighbor_picker);
			neighbor.setVisible(true);
			
			if (mRecentResultsMode)
			{
				MenuItem recentResult = menu.findItem(R.id.menu_recent_results_item);
				MenuItem clearRecentResult = menu.findItem(R.id.menu_clear_recent_results_item);
				
				if (recentResult != null) recentResult.setVisible(false);
				if (clearRecentResult != null) clearRecentResult.setVisible(true); 
				
				if (neighbor != null) 
				{
					neighbor.setVisible(false);
				}
			}
			else
			{
				if (neighbor != null)
				{
					neighbor.setVisible(true);
				}
			}
		}
		
		return true;
    }

	/**
	 * Only items that AppUtils reports as handled get the extra handling below; all others go to
	 * the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res = true;
		
		if (AppUtils.handleOptionsItemSelected(this, item))
		{
			if (item.getItemId() == R.id.menu_clear_recent_results_item)
			{
				// Clearing the store and reading it back sets both counts to the store's new size,
				// so showCurrentlySelectedView shows the no-recent-results text when it is empty.
				mListAdapter = null;
				RecentResultsStore.getInstance(getApplicationContext()).clearRecentResults();
				
				mListings = RecentResultsStore.getInstance(getApplicationContext()).getRecentResults();
	        	
	        	mTotalResults = mListings.size();
	        	mRetrievedResults = mListings.size();
	        	
	        	loadData();
			}
			
			if (item.getItemId() == R.id.menu_neighbor_picker)
			{
				// Forwards a click on the location field's right image view to the field itself.
				mLocationView.onClick(mLocationView.findViewById(R.id.actionEditRightImageView));
			}
		}
		else
		{
			res = super.onOptionsItemSelected(item);
		}
		
		return res;
    }
	
	/**
	 * Recent mode hides everything but the list. Other modes restore the selected view, fill the
	 * keyword field from the last saved entry (nearby mode keeps its label), fill the location
	 * field from preferences and register this activity as listener of both fields.
	 */
	private void setupScreenWidgets()
	{
		String searchText = AppPreferenceUtil.getInstance(getApplicationContext()).getLastSearchEntry();
		if (mRecentResultsMode)
		{
			mSearchView.setVisibility(View.GONE);
			mLocationView.setVisibility(View.GONE);
			mSortSpinner.setVisibility(View.GONE);
			mViewTypeButton.setVisibility(View.GONE);
			getMapView().setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
		}
		else
		{
			showCurrentlySelectedView();
			
			mViewTypeButton.setVisibility(View.VISIBLE);
			if (mSearchView != null)
			{
				if (!mNearbyMode){
					mSearchView.setSearchText(searchText);
				}
				mSearchView.setListener(this);
			}
			
			if (mLocationView != null)
			{
				AppUtils.updateLocationFromPreference(getApplicationContext(), mLocationView);
				mLocationView.setListener(this);
			}
		}
	}	
	
	/**
	 * The toggle button shows the icon of the other view. With a total of 0, list and map are
	 * hidden and the no-results text shown; here that text is filled only in recent mode, the
	 * search callbacks set it otherwise. The header with count and spinner shows only in list
	 * view.
	 */
	private void showCurrentlySelectedView()
	{
		if (mCurrentViewType == VIEW_TYPE_MAP)
		{
			mViewTypeButton.setImageResource(R.drawable.list_icon);
			
			if (mTotalResults == 0)
			{
				getListView().setVisibility(View.GONE);
				getMapView().setVisibility(View.GONE);
				mNoResultsView.setVisibility(View.VISIBLE);
				if (mRecentResultsMode)
					mNoResultsView.setText(getResources().getString(R.string.no_recent_results));
			}
			else
			{
				getMapView().setVisibility(View.VISIBLE);
				getListView().setVisibility(View.GONE);
				mNoResultsView.setVisibility(View.GONE);
			}
			mListViewHeader.setVisibility(View.GONE);
		}
		else if (mCurrentViewType == VIEW_TYPE_LIST)
		{
			mViewTypeButton.setImageResource(R.drawable.map_icon);
			
			if (mTotalResults == 0)
			{
				getListView().setVisibility(View.GONE);
				getMapView().setVisibility(View.GONE);
				mNoResultsView.setVisibility(View.VISIBLE);
				if (mRecentResultsMode)
					mNoResultsView.setText(getResources().getString(R.string.no_recent_results));
			}
			else
			{
				getMapView().setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);	
				mNoResultsView.setVisibility(View.GONE);
			}
			
			mListViewHeader.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Flips between list and map; callers follow with showCurrentlySelectedView and loadData to
	 * redraw.
	 */
	private void rotateViewType()
	{
		if (mCurrentViewType == VIEW_TYPE_MAP)
		{
			mCurrentViewType = VIEW_TYPE_LIST;
		}
		else if (mCurrentViewType == VIEW_TYPE_LIST)
		{
			mCurrentViewType = VIEW_TYPE_MAP;
		}
	}
	
	/**
	 * Builds parameters for a new keyword search: distance sort, keyword from the search field,
	 * coordinates from AppUtils when available, and the last saved location as a neighborhood ID
	 * or a location ID. It also clears all paging state and footers.
	 */
	private BusinessSearchParams resetSearchParams()
	{
		BusinessSearchParams p = new BusinessSearchParams();
		p.sortType = BusinessSearch.SORT_BY_DISTANCE;
		
		if (!mNearbyMode)
		{
			// HACK -- FIX ME. setSorting to the middle value.
			// We don't really have a notion of "middle" values in GUI widgets yet.
			mSortSpinner.setSelection(1);
		}
		
		p.searchKey = mSearchView.getText().toString();
	    
		GeoLocation locationToUse = AppUtils.getLocationToUseInSearch(getApplicationContext());
		if (locationToUse != null)
		{
			p.latitude = locationToUse.latitude;
			p.longitude = locationToUse.longitude;
		}
		
		Location loc = AppPreferenceUtil.getInstance(getApplicationContext()).getLastLocationEntry();
    	if (loc != null)
    	{
    		if (loc.locationType == Location.LocationType.NEIGHBORHOOD)
    		{
    			p.neighborhoodID = loc.id;
    		}
    		else
    		{
    			p.locationID = loc.id;
    		}
    		
    		// The place text is "city, state" when both are present, e.g. city "Springfield" and
    		// state "IL" give "Springfield, IL"; otherwise the location's own name is used.
    		if (loc.city != null && loc.state != null)
			{
    			p.where = loc.city + ", " + loc.state;
			}
			else
			{
				p.where = loc.name;
			}
    	}
	    
	    p.pageSize = AppConfig.getInstance(this).getSearchResultsPageSize();
	    
	    // Zeroed counters, page 1 and a null search ID make getData take its first-page branch and
	    // searchSucceeded its new-search branch.
	    mRetrievedResults = 0;
	    mTotalResults = 0;
	    mDataPage = 1;
	    mSearchID = null;
	    
	    // Clearing in place keeps the same list object the adapter and map read from.
	    if (mListings != null)
	    {
	    	mListings.clear();
	    }
	    
	    if (getListView().getFooterViewsCount() > 0)
	    {
	    	// Unfortunately, footer views stay around for the duration... so we get rid of it here
	    	//
	    	if (mListFooter != null)
	    	{
	    		getListView().removeFooterView(mListFooter);
	    		mListFooter = null;
	    	}
		    if (mAttributionFooter != null)
		    {
		    	getListView().removeFooterView(mAttributionFooter);
	    		mAttributionFooter = null;
		    }	    	    	
	    }
	    
	    // The count text stays blank until the first page arrives.
	    mNumResultsView.setText("");
	    
	    return p;
	}

	
	
	/// ===== FUNCTIONS HANDLING NEABY BUSINESS SEARCHES ===== 
	//
	private void getAppConfigAndSearchNearby()
	{
		// Works in two passes: without a config it fetches one asynchronously, and on success
		// stores it, installs the category spinner and calls itself again, which now takes this
		// branch and starts a page-1 nearby search. The category spinner also calls this to search
		// again after a change.
		if (mAppConfig != null)
		{
			mSearchConfig = AppConfigUtil.getSearchConfig(getApplicationContext());
            mBusinessSearch = new BusinessSearch(mSearchConfig);			
            mBusinessSearchParams = resetSearchParamsForNearby();
			getData(mDataPage, null, mBusinessSearchParams);
		}
		else
		{
	    	// The toggle button's listener is otherwise set only in setupSpinnerForSearch, which
	    	// nearby mode skips.
	    	mViewTypeButton.setOnClickListener(this);

			SearchConfig searchConfig = AppConfigUtil.getSearchConfig(getApplicationContext());
			ConfigUtil config = new ConfigUtil(searchConfig);

			config.getAppConfig(new SearchListener<Configuration>(){

				@Override
				public void searchSucceeded(ArrayList<Configuration> results)
				{
					// Only a reply holding exactly one configuration is used; any other reply, a
					// refinement request or a failure leaves the screen without a search.
					if (results != null && results.size() == 1)
					{
						mAppConfig = results.get(0);
						prepareDefaultCategorySpinner();
						getAppConfigAndSearchNearby();
					}
				}

				@Override
				public void searchRequiresRefinement(
						ArrayList<Result> refinementSuggestions, int refinementType) {}

				@Override
				public void searchFailed(int errorCode, Exception e) {}
			});		
		}
	}
	
	/**
	 * Performs the same resets as resetSearchParams, but the parameters come from the launch
	 * coordinates and neighborhood plus the category chosen in the spinner, with no keyword or
	 * sort type.
	 */
	private BusinessSearchParams resetSearchParamsForNearby()
	{
		BusinessSearchParams p = new BusinessSearchParams();
		
	    p.latitude = mNearbyLatitude;
	    p.longitude = mNearbyLongitude;
	    p.neighborhoodID = mNearbyNeighborhood;
	    
	    // Position 0 means the popular categories entry and position n means
	    // pickerCategories[n-1], e.g. position 3 selects the third picker category.
	    int pos = mSortSpinner.getSelectedItemPosition();
	    if (pos == 0)
	    {
	    	p.categoryID = mAppConfig.popularCategories.id;
	    }
	    else
	    {
	    	BusinessCategory cat = mAppConfig.pickerCategories[pos -1];
	    	p.categoryID = cat.id;
	    }
	    
	    p.pageSize = AppConfig.getInstance(this).getSearchResultsPageSize();
	    
	    mRetrievedResults = 0;
	    mTotalResults = 0;
	    mDataPage = 1;
	    mSearchID = null;
	    
	    if (mListings != null)
	    {
	    	mListings.clear();
	    }
	    
	    if (getListView().getFooterViewsCount() > 0)
	    {
	    	// Unfortunately, footer views stay around for the duration... so we get rid of it here
	    	//
	    	if (mListFooter != null)
	    	{
	    		getListView().removeFooterView(mListFooter);
	    		mListFooter = null;
	    	}
		    if (mAttributionFooter != null)
		    {
		    	getListView().removeFooterView(mAttributionFooter);
	    		mAttributionFooter = null;
		    }	    	    	
	    }
	    
	    mNumResultsView.setText("");
	    
	    return p;
	}

	/**
	 * Does nothing while a request is active. Page 1 starts a new search: it may add the keyword
	 * to auto-suggest, logs usage, clears the no-results text and shows the wait dialog. Later
	 * pages fetch more results for the given search ID with no dialog. Replies arrive in
	 * searchSucceeded or searchFailed.
	 */
	public void getData(int page, String searchID, BusinessSearchParams params)
	{
		if (!mBusinessSearch.requestActive())
		{
			if (page == 1)
			{
				WPLog.d(TAG, "SearchTermsEnabled:" + Boolean.toString(AppPreferenceUtil.getInstance(getApplicationContext()).getCacheSearchTermsEnabled()));
				
				// nearby searches don't add their search key to the business auto-suggest list
				if (!mNearbyMode && 
					AppPreferenceUtil.getInstance(getApplicationContext()).getCacheSearchTermsEnabled() && 
					!WPBusinessAutoSuggest.isSuggestionAvailable(this, params.searchKey))
				{
					WPBusinessAutoSuggest.addBusinessSuggestion(this, params.searchKey);
				}
				
				UsageMonitor.registerUsage(getApplicationContext(),"bs_rq");
				
				mNoResultsView.setText("");
				
				showWaitDialog();
				mSearchInProgress = true;
				mBusinessSearch.businessSearch(this, params);
			}
			else
			{
				mBusinessSearch.getMoreBusinessSearchResults(this, searchID, page);
			}
		}
	}
	
	/**
	 * Draws mListings into the current view only, then fixes visibility; the other view is drawn
	 * when the toggle selects it.
	 */
	private void loadData()
	{
		if (mCurrentViewType == VIEW_TYPE_MAP)
		{
			loadDataIntoMap();
		}
		else if (mCurrentViewType == VIEW_TYPE_LIST)
		{
			loadDataIntoList();
		}
		showCurrentlySelectedView();
	}
	
	public ListAdapter getListAdapter()
	{
		if (mListAdapter == null)
		{
			mListAdapter = new BusinessSearchResultsAdapter();
		}
		return mListAdapter;
	}
	
	/**
	 * Adapter over mListings whose row count is the number of listings held; reading the last
	 * retrieved row starts the next page request.
	 */
	private class BusinessSearchResultsAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return getNumberOfAvailableSearchResults();
		}

		@Override
		public Object getItem(int position)
		{
			// The last retrieved row is the paging trigger: while the server holds more, the
			// loading footer is shown and the next page requested; otherwise the footer is
			// removed. With 20 of 45 retrieved, reading position 19 requests page 2.
			if ((position == mRetrievedResults -1))
			{
				if (mRetrievedResults < mTotalResults)
				{
					adjustFooter();
					// A page already on its way is not asked for again.
					if (!mBusinessSearch.requestActive())
					{
						mDataPage++;
						WPLog.d(TAG,"Requesting page " + mDataPage + " of data. Retrieved " + mRetrievedResults + " of " + mTotalResults + " so far.");
						getData(mDataPage, mSearchID, mBusinessSearchParams);
					}
				}
				else
				{
					adjustFooter();
				}
		    }

			if (mListings != null)
			{
				return mListings.get(position);
			}
			
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Row IDs are not used; every row reports 0.
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			SearchResultsItemView itemView;
			if (convertView == null)
			{
				itemView = (SearchResultsItemView) mLayoutInflater.inflate(R.layout.search_results_item, parent, false);
			}
			else
			{
				itemView = (SearchResultsItemView) convertView;
			}
			
			// getView calls getItem, so drawing the last row is what starts loading the next page.
			BusinessListing l = (BusinessListing) getItem(position);
			
			EventReporter reporter = null;
			if (!mRecentResultsMode) 
			{
				reporter = EventReporter.getInstance(mSearchConfig);
			}
			else
			{
				// Recent results are shown with no distance and no event reporter.
				l.distance = null;
			}
			
			itemView.setListing(l, reporter);
			return itemView;
		}
	}
		
	/**
	 * Footers are adjusted before setAdapter, as older ListView versions accept footer views only
	 * before an adapter is set. The count text uses the singular string for exactly one result.
	 */
	private void loadDataIntoList()
	{
		ListAdapter adapter = getListAdapter();
		
		adjustFooter();
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				WPLog.d(TAG,"List item clicked at position " + position);
				
				// The list has no header rows, so the clicked position indexes mListings directly;
				// footers are added as not selectable.
				BusinessListing listing = mListings.get(position);
				Intent intent = SearchResultDetails.CreateSearchResultDetailsIntent(SearchResultsView.this, listing, mRecentResultsMode);
				
				startActivity(intent);				
			}
		});
		
		if (mNumResultsView != null)
		{
			if (mTotalResults == 1)
			{
				mNumResultsView.setText(getString(R.string.one_result));
			}
			else
			{
				// e.g. a total of 45 is formatted into the num_results string.
				mNumResultsView.setText(String.format(getString(R.string.num_results),mTotalResults));
			}
		}
	}
	
	/**
	 * Rebuilds every overlay: hides open balloons and clears the map, then, when results exist,
	 * pins every non-premium listing that has geo data, adds the my-location overlay and zooms to
	 * fit the pinned points.
	 */
	private void loadDataIntoMap()
	{
		WPLog.d(TAG, "Loading data into MAP");
		MapView mapView = getMapView();
		List<Overlay> mapOverlays = mapView.getOverlays();
		
		ListingsItemizedOverlay.hideAllBalloons(mapOverlays);
		mapOverlays.clear();
		
		if (mRetrievedResults > 0)
		{
			// Pin every non-premium listing that has geo data
			ArrayList<GeoPoint> points = new ArrayList<GeoPoint>(mRetrievedResults);
			
        	Drawable pin = getResources().getDrawable(R.drawable.lrg_pin_orange);  
        	mItemizedOverlay = new ListingsItemizedOverlay(pin, getMapView());
        	
            for (BusinessListing l : mListings){
            	if (!l.isPremium && l.geoData != null) {
                	ListingOverlayItem item = new ListingOverlayItem(l);
                	mItemizedOverlay.addOverlay(item);
                	points.add(item.getPoint());
            	}
            }
            
        	// Created once and reused, so onResume and onPause can switch its location and compass
        	// updates on and off.
        	if (mMyLocationOverlay == null)
        	{
    	        mMyLocationOverlay = new MyLocationOverlay(this, mapView);
    	        mMyLocationOverlay.enableCompass();
    	        mMyLocationOverlay.enableMyLocation();
        	}
    	    
    	    mapOverlays.add(mItemizedOverlay);
    	    mapOverlays.add(mMyLocationOverlay);

    	    WPMapUtils.ZoomAndAnimateToPoints(mapView, points);
		}
	}
	
	/**
	 * Turns location and compass updates back on after onPause, counts a foreground event and may
	 * show the rating prompt.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mMyLocationOverlay != null)
		{
			mMyLocationOverlay.enableMyLocation();
	        mMyLocationOverlay.enableCompass();
		}
		
        AppPreferenceUtil.getInstance(this.getApplicationContext()).incrementBringToForegroundCountTimestampSensitive();
        PromptToRateDialog.showIfAllowed(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
        PromptToRateDialog.dismiss(this);
        
		if (mMyLocationOverlay != null)
		{
			mMyLocationOverlay.disableMyLocation();
	        mMyLocationOverlay.disableCompass();
		}
	}

    /**
     * Shows the loading footer while the server holds more results and removes it once all are
     * retrieved; it also resets the footer text and progress after an earlier failure message.
     */
    private void adjustFooter()
    {
    	if (mRetrievedResults < mTotalResults)
    	{
    		// Add the view to the list.
    		if (mListFooter == null)
    		{
    			mListFooter = mLayoutInflater.inflate(R.layout.search_results_list_footer, null, false);
    			// Added as not selectable, so taps on the footer never reach the item click
    			// handler.
    			getListView().addFooterView(mListFooter, null, false);
    		}
    		
    		TextView footerText = (TextView) mListFooter.findViewById(R.id.footer_text);
    		ProgressBar progress = (ProgressBar) mListFooter.findViewById(R.id.footer_progress);
    		
    		footerText.setText(getResources().getString(R.string.loading_more_results));
    		progress.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		// Get rid of the footer view
    		//
    		if (mListFooter != null)
    		{
    			getListView().removeFooterView(mListFooter);
    			mListFooter = null;
    		}
    	}
    }
	
	/**
	 * Handles a reply from the search input or neighborhood screen: saves any store name as the
	 * last search entry and, on RESULT_FIRST_USER, refreshes both fields and starts a new page-1
	 * search. In nearby mode the keyword is dropped and the spinner's category is used instead.
	 */
	private void updateSearch(int resultCode, Intent data)
	{
		// set the store name.
    	String searchEntry = SearchInputOverlay.getStoreName(data);
		if (searchEntry != null)
		{
			AppPreferenceUtil.getInstance(getApplicationContext()).setLastSearchEntry(searchEntry);
		}
		
		if (resultCode == RESULT_FIRST_USER)
		{
	    	if (!TextUtils.isEmpty(searchEntry))
	    	{
	    		mSearchView.setSearchText(searchEntry);
	    	}
	    	
			AppUtils.updateLocationFromPreference(getApplicationContext(), mLocationView);
			mBusinessSearchParams = resetSearchParams();
			
			if (mNearbyMode)
			{
				int pos = mSortSpinner.getSelectedItemPosition();
			    if (pos == 0)
			    {
			    	mBusinessSearchParams.categoryID = mAppConfig.popularCategories.id;
			    }
			    else
			    {
			    	BusinessCategory cat = mAppConfig.pickerCategories[pos -1];
			    	mBusinessSearchParams.categoryID = cat.id;
			    }				
			    mBusinessSearchParams.searchKey = null;
			}
			
			getData(mDataPage, null, mBusinessSearchParams);			
		}
	}
	
	/**
	 * Keeps a single cancelable progress dialog; cancelling it calls onCancel on this activity.
	 */
	private void showWaitDialog()
	{
		final int titleResource = (mSorting) ? R.string.sorting : R.string.searching; 
						
		if (mWaitDialog == null)
		{
			mWaitDialog = ProgressDialog.show(this, "", getString(titleResource), true);
			mWaitDialog.setCancelable(true);
			mWaitDialog.setOnCancelListener(this);
		}
		else
		{
			mWaitDialog.setMessage(getString(titleResource));
			mWaitDialog.show();
		}

	}

	/**
	 * Also ends sorting mode, so the next dialog says searching rather than sorting.
	 */
	private void cancelWaitDialog()
	{
		mSorting = false;
		if (mWaitDialog != null)
		{
			mWaitDialog.dismiss();
		}
	}
	
	@Override
	public void onAttachedToWindow()
	{
		// Use a 32-bit window format.
		//
        super.onAttachedToWindow();
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
    }
	
	/**
	 * Counts listings held locally, not the server total; this is the list adapter's row count.
	 */
	public int getNumberOfAvailableSearchResults()
	{
		int availableResults = 0;
		
		if (mListings != null)
		{
			availableResults = mListings.size();
		}
		
		return availableResults;
	}
	
	/**
	 * Spinner adapter for nearby mode: position 0 is the popular categories entry and positions 1
	 * to n map to pickerCategories[0] to pickerCategories[n-1], so the count is n + 1, or 0 before
	 * the config or its picker categories exist.
	 */
	public class DefaultCategoriesAdapter implements SpinnerAdapter
	{
		@Override
		public int getCount()
		{
			return ((mAppConfig == null) || (mAppConfig.pickerCategories == null)) ? 0 : mAppConfig.pickerCategories.length + 1;
		}

		@Override
		public Object getItem(int position)
		{
			// Position 0 is the popular categories entry, the rest are picker categories
			if (position == 0)
			{
				return mAppConfig.popularCategories;
			}
			else
			{
				return mAppConfig.pickerCategories[position-1];
			}
		}

		@Override
		public long getItemId(int position) {return 0;}

		@Override
		public int getItemViewType(int position) {return 0;}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent)
		{
			// Drop-down rows reuse getView's text and add the category's icon from the AppUtils
			// map, or the popular icon when none is mapped, with 5 px padding.
			TextView view = (TextView) getView(position, convertView, parent);
			BusinessCategory bc = (BusinessCategory) getItem(position);
			
			// Use the category's picker icon, falling back to the popular icon
			//
			int drawableId = R.drawable.cat_plist_icon_popular;
			if (AppUtils.catgoryPickerIconMap.containsKey(bc.id))
			{
				drawableId = AppUtils.catgoryPickerIconMap.get(bc.id);
			}
			view.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
			view.setCompoundDrawablePadding(5);
			
			return view;
		}

		@Override
		public int getViewTypeCount() {return 1;}

		@Override
		public boolean hasStableIds() {return true;}

		@Override
		public boolean isEmpty() {return false;}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)	{}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BusinessCategory bc = (BusinessCategory) getItem(position);
			TextView categoryItemView;
			if (convertView == null)
			{
				categoryItemView = (TextView) getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
				categoryItemView.setPadding(5, 0, 0, 0);
				categoryItemView.setGravity(Gravity.CENTER_VERTICAL);
				categoryItemView.setTextColor(Color.BLACK);
			}
			else
			{
				categoryItemView = (TextView) convertView;
			}

			// Icon and padding are reset so a reused view never keeps a drop-down row's icon;
			// getDropDownView adds it back for drop-down rows.
			categoryItemView.setText(bc.name);
			categoryItemView.setTextColor(Color.BLACK);
			categoryItemView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			categoryItemView.setCompoundDrawablePadding(0);
			return categoryItemView;
		}
	}
	
	/**
	 * Switches the spinner to categories. mLastCategoryPosition starts at 0, so a report of
	 * position 0 is ignored and only a move to another category starts a new nearby search.
	 */
	private void prepareDefaultCategorySpinner()
	{
		WPLog.d(TAG,"prepareDefaultCategorySpinner");
		DefaultCategoriesAdapter defaultCategoriesAdapter = new DefaultCategoriesAdapter();
		
		mLastCategoryPosition = 0;
		mSortSpinner.setAdapter(defaultCategoriesAdapter);
		mSortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				if (position != mLastCategoryPosition)
				{
					UsageMonitor.registerUsage(getApplicationContext(),"bs_cat");
					mLastCategoryPosition = position;
					getAppConfigAndSearchNearby();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}    		
		});

		mSortSpinner.setVisibility(View.VISIBLE);
	}
	/**
	 * Category position used by the last nearby search; compared in the spinner listener.
	 */
	private int mLastCategoryPosition;
	
	
    
	/// ===== Implementation of SearchListener<BusinessSearchResult> ===== 
	//
	private void copyResults(BusinessSearchResult result)
	{
		 // Appends one page to mListings, premium listings before regular ones, creating the list
		 // on first use; either array may be null or empty.
		 if (mListings == null)
		 {
			mListings = new ArrayList<BusinessListing>();
		 }
			 
		 if (result.premiumListings != null && result.premiumListings.length > 0)
		 {
			for (BusinessListing l : result.premiumListings)
			{
				mListings.add(l);
			}
		 }
		 if (result.listings != null && result.listings.length > 0)
		 {
			for(BusinessListing l : result.listings)
			{
				mListings.add(l);
			}
		 }
	}

	/**
	 * Called by BusinessSearch; the work is posted through mHandler to the main thread because it
	 * touches views. Only the first element of results is read.
	 */
	@Override
	public void searchSucceeded(final ArrayList<BusinessSearchResult> results)
	{
		mHandler.post(new Runnable(){
			@Override
			public void run()
			{
				mSearchResult = results.get(0);
			
				// copy into the listings
				copyResults(mSearchResult);
				
				cancelWaitDialog();
				
				// The keyword field's right image, which opens the category picker, is shown only
				// for keyword searches that found something.
				if (mNearbyMode || mSearchResult == null || mSearchResult.totalNumberOfResults <= 0)
				{
					mSearchView.setRightImageVisibility(View.GONE);
				}
				else
				{
					mSearchView.setRightImageVisibility(View.VISIBLE);
				}
				
				// First page of data for a new search.
				//
				if (mSearchID == null)
				{
					// new business search
					//
					mSearchID = mSearchResult.searchID;
					
					// remove the previous attribution footer.
					//
				    if (mAttributionFooter != null)
				    {
				    	getListView().removeFooterView(mAttributionFooter);
			    		mAttributionFooter = null;
				    }
				    
					// create an attribution footer
					if (mSearchResult.premiumListings != null && 
						mSearchResult.premiumListings.length > 0)
					{
						BusinessListing premium = mSearchResult.premiumListings[0];
						if (!TextUtils.isEmpty(premium.attribution))
						{
							mAttributionFooter = mLayoutInflater.inflate(R.layout.attribution_footer, null, false);
							
							TextView attribution = (TextView) mAttributionFooter.findViewById(R.id.attribution);
							attribution.setText(premium.attribution);	
							getListView().addFooterView(mAttributionFooter, null, false);
						}
					}
					
					// The no-results text is prepared here and only shown by
					// showCurrentlySelectedView when the total is 0; neighborhood searches get
					// their own wording.
					if (mBusinessSearchParams.neighborhoodID == null){
						mNoResultsView.setText(getString(R.string.no_results));
					}else{
						mNoResultsView.setText(getString(R.string.no_neighborhood_results));
					}
					// Save relevent search and results information.
					mTotalResults = mSearchResult.totalNumberOfResults;
					// The first page counts regular and premium listings; e.g. 18 regular and 2
					// premium with a total of 45 give 20 retrieved, so paging continues.
					mRetrievedResults += mSearchResult.listings.length;
					mRetrievedResults += mSearchResult.premiumListings.length;
					
					loadData();
				}
				else
				{
					// Later pages add only the regular listing count.
					mRetrievedResults += mSearchResult.listings.length;
										
					cancelWaitDialog();
					
					WPLog.d(TAG, "Retrieved more results:");
					WPLog.d(TAG, "   > SearchID:" + mSearchResult.searchID);
					WPLog.d(TAG, "   > TotalNumResults:" + mSearchResult.totalNumberOfResults);
					WPLog.d(TAG, "   > NumResults:" + mSearchResult.listings.length);
					
					((BaseAdapter) mListAdapter).notifyDataSetChanged();
					adjustFooter();
				}
								
				showCurrentlySelectedView();	
			}
		});
				
		// Runs on the calling thread, so the flag may clear before the posted Runnable has run.
		mSearchInProgress = false;
	}

	@Override
	public void searchRequiresRefinement(ArrayList<Result> refinementSuggestions, int refinementType)
	{
		// An ambiguous location opens the location picker with the suggestions; the choice comes
		// back through onActivityResult.
		Intent intent = LocationPicker.CreateLocationPickerIntent(this.getApplicationContext(), refinementSuggestions);
		startActivityForResult(intent, LocationPicker.ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Posted to the main thread. A first-page failure shows a message chosen by error code and a
	 * count of 0; a failure on a later page steps mDataPage back and shows an error in the loading
	 * footer.
	 */
	@Override
	public void searchFailed(final int errorCode, final Exception e)
	{
		mHandler.post(new Runnable(){
			@Override
			public void run()
			{
				WPLog.d(TAG,"Failed to retrieve results.");

				cancelWaitDialog();
				
				mSearchInProgress = false;
				
				if (mDataPage == 1) // First load of data (i.e. new results)
				{
					if (errorCode == SearchListener.ERROR_UNKNOWN_LOCATION)
					{
						mNoResultsView.setText(getString(R.string.invalid_location));
					}
					else if (errorCode == SearchListener.ERROR_NETWORK_UNAVAIALABLE)
					{
						mNoResultsView.setText(getString(R.string.network_unavailable));
					}
					else if (errorCode == SearchListener.ERROR_SERVICE_UNAVAILABLE)
					{
						mNoResultsView.setText(getString(R.string.service_unavailable));
					}
					else
					{
						mNoResultsView.setText(getString(R.string.no_results));
					}
					
					mNumResultsView.setText(String.format(getString(R.string.num_results),0));
					
					showCurrentlySelectedView();
				}
				else
				{
					// The failed page is asked for again when the last row shows next.
					mDataPage--;
					if (mListFooter != null)
					{
						// show the error text in the footer.
						//
						TextView text = (TextView) mListFooter.findViewById(R.id.footer_text);
						text.setText(getString(R.string.error_loading_more));

						ProgressBar progress = (ProgressBar) mListFooter.findViewById(R.id.footer_progress);
						progress.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	
	/// ===== Implementation of WPActionEditViewListener ===== 
	//
	@Override
	public void onWPActionEditTextClick(View actionEditView)
	{
		// Both fields open the search input screen for a result; the keyword field pre-fills it
		// with the current keyword, or in nearby mode with the last saved entry (empty if none),
		// while the location field passes null.
		WPLog.d(TAG,"On text click");
		String currentLocationName = mLocationView.getText().toString();

		switch (actionEditView.getId())
		{
			case R.id.search_results_keyword_edit:
				
				String currentBusinessName = mSearchView.getText().toString();
				
				if (mNearbyMode)
				{
					currentBusinessName = AppPreferenceUtil.getInstance(getApplicationContext()).getLastSearchEntry();
					if (currentBusinessName == null)
						currentBusinessName = "";
				}
				
				if (!AppUtils.isValidLocation(this, currentLocationName))
				{
				}
				
				Intent searchOverlayIntent = SearchInputOverlay.getSearchInputOverlayIntent(this, currentBusinessName);
								
				startActivityForResult(searchOverlayIntent, SearchInputOverlay.ACTIVITY_REQUEST_CODE);
			break;

			case R.id.search_results_location_edit:

				searchOverlayIntent = SearchInputOverlay.getSearchInputOverlayIntent(this, null);
				startActivityForResult(searchOverlayIntent, SearchInputOverlay.ACTIVITY_REQUEST_CODE);
			break;

		}
	}
	
	/**
	 * The keyword field's image opens the category picker with the current result's related
	 * categories, only when a result with a nonzero total exists; the location field's image opens
	 * the neighborhood screen for the current location text.
	 */
	@Override
	public void onWPActionEditRightImageClick(View actionEditView)
	{
		WPLog.d(TAG, "On right image click");
		String currentLocationName = mLocationView.getText().toString();		
		
		switch (actionEditView.getId())
		{
			case R.id.search_results_keyword_edit:
				// item list clicked.
				if (mSearchResult != null && mSearchResult.totalNumberOfResults != 0)
				{
					Intent intent = new Intent(this, CategoryPicker.class);
					ArrayList<BusinessCategory> list = new ArrayList<BusinessCategory>();
					
					for (BusinessCategory cat : mSearchResult.relatedCategories)
					{
						list.add(cat);
					}
					
					intent.putExtra(CategoryPicker.EXTRA_CATEGORIES, list);					
					startActivityForResult(intent, CategoryPicker.ACTIVITY_REQUEST_CODE);
				}
				break;
			case R.id.search_results_location_edit:
				// neighborhood picker was clicked.
				Intent intent = NeighborhoodViewIntent.CreateNeighborhoodViewIntent(this, currentLocationName);
	    		startActivityForResult(intent, NeighborhoodActivity.ACTIVITY_REQUEST_CODE);
				break;
		}
	}
	
	/**
	 * Any location change starts a new page-1 search; nearby mode swaps the keyword for the
	 * spinner's category, as updateSearch does.
	 */
	@Override
	public void onWPActionEditLocationChanged()
	{
		// Clear list adapter contents
		mBusinessSearchParams = resetSearchParams();
		
		if (mNearbyMode)
		{
			int pos = mSortSpinner.getSelectedItemPosition();
		    if (pos == 0)
		    {
		    	mBusinessSearchParams.categoryID = mAppConfig.popularCategories.id;
		    }
		    else
		    {
		    	BusinessCategory cat = mAppConfig.pickerCategories[pos -1];
		    	mBusinessSearchParams.categoryID = cat.id;
		    }				
		    mBusinessSearchParams.searchKey = null;
		}

		getData(mDataPage, null, mBusinessSearchParams);	    
	}
	
	/**
	 * Dispatches replies from the four screens this activity starts; the neighborhood and search
	 * input screens signal a choice with RESULT_FIRST_USER, while the category and location
	 * pickers use RESULT_OK.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		WPLog.d(TAG, "resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
		case NeighborhoodActivity.ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_FIRST_USER)
			{
				Location selectedNeighborhood = NeighborhoodViewIntent.GetSelectedNeighborhood(data);
				AppPreferenceUtil.getInstance(getApplicationContext()).setLastLocationEntry(selectedNeighborhood);
				AppUtils.updateLocationFromPreference(getApplicationContext(), mLocationView);
				updateSearch(resultCode, data);
			}
		
			break;
			
		case SearchInputOverlay.ACTIVITY_REQUEST_CODE:
			// check if we're in nearby mode.
			//
			if (resultCode == RESULT_FIRST_USER && mNearbyMode)
			{
				// In nearby mode a reply that only changed the location stays nearby; a new store
				// name leaves nearby mode and switches the spinner to sort choices before
				// searching; an empty name stops here without searching.
				if (SearchInputOverlay.wasLocationOnly(data))
				{
					// we only altered the location. don't do anything...
					//
				}
				else
				{
					String searchEntry = SearchInputOverlay.getStoreName(data);
					if (TextUtils.isEmpty(searchEntry))
					{
						break;
					}
					mNearbyMode = false;
					mSearchView.setRightImageVisibility(View.VISIBLE);
					setupSpinnerForSearch();
				}
			}
			updateSearch(resultCode, data);
			break;

			// manages the category result for business searches.
			case CategoryPicker.ACTIVITY_REQUEST_CODE:
				if (resultCode == RESULT_OK){
					// The chosen category name becomes both the keyword and the last saved entry,
					// and a new search runs on it.
					String categoryName = data.getStringExtra(CategoryPicker.EXTRA_CATEGORY_NAME);
					AppPreferenceUtil.getInstance(getApplicationContext()).setLastSearchEntry(categoryName);
					mSearchView.setSearchText(data.getStringExtra(CategoryPicker.EXTRA_CATEGORY_NAME));
					mBusinessSearchParams = resetSearchParams();
					getData(mDataPage, null, mBusinessSearchParams);
		    	}
			break;
			
			case LocationPicker.ACTIVITY_REQUEST_CODE:
				if (resultCode == RESULT_OK)
				{
					Location loc = data.getParcelableExtra(LocationPicker.EXTRA_CHOSEN_LOCATION);
                    AppPreferenceUtil.getInstance(getApplicationContext()).setLastLocationEntry(loc);
                    AppUtils.updateLocationFromPreference(getApplicationContext(), mLocationView);
					// perform the search if appropriate.
					mBusinessSearchParams = resetSearchParams();
					getData(mDataPage, null, mBusinessSearchParams);
				}
				else
				{
					// Cancelling the location picker abandons the search: the dialog closes, the
					// saved location is cleared and the invalid-location message is shown.
					cancelWaitDialog();

					AppPreferenceUtil.getInstance(getApplicationContext()).clearLastLocationEntry();
					mNoResultsView.setText(getString(R.string.invalid_location));
					showCurrentlySelectedView();	
				}
				break;
		}
	}

	/// ===== Implementation of OnClickListener ===== 
	//
	@Override
	public void onClick(View v)
	{
		// The toggle button switches view and draws the data into the newly shown one; the map
		// overlays are rebuilt on every switch to map.
		switch (v.getId())
		{
			case R.id.view_type_button:
				rotateViewType();
				showCurrentlySelectedView();
				loadData();
				break;
		}
	}
	
	/// ===== Implementation of OnCancelListener ===== 
	//
	@Override
	public void onCancel(DialogInterface dialog)
	{		
		// Dismissing the wait dialog cancels the active first-page request, if there is one.
		if (mSearchInProgress)
		{
			mBusinessSearch.cancelCurrentRequest();
			mSearchInProgress = false;
		}
	}
	
}
