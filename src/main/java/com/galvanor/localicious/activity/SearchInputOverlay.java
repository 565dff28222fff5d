/*
 * Activity shown as an overlay that collects a business search term and a location, or a location
 * alone, and returns them to the caller that started it for a result. Each keystroke is routed by
 * the focused field to one of two cursor adapters, which query full-text content providers and
 * fill horizontal suggestion lists. Location text is resolved against the location provider and
 * saved as the last location entry in preferences, so the next overlay opens prefilled with it.
 * The locate icon asks the location manager for a device fix, passes it to the neighborhood
 * finder, and writes the answer into the bottom field. Location and finder callbacks are posted
 * through mHandler, so view updates run on the thread that created the activity.
 */
package com.galvanor.localicious.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.devsmart.android.ui.HorizontialListView;
import com.galvanor.data.WPBusinessAutoSuggest;
import com.galvanor.data.WPLocationAutoSuggest;
import com.galvanor.geoservices.WPLocationManager;
import com.galvanor.localicious.R;
import com.galvanor.localicious.util.AppPreferenceUtil;
import com.galvanor.localicious.util.AppUtils;
import com.galvanor.localicious.util.NeighborhoodFinder;
import com.galvanor.service.data.Location;
import com.galvanor.util.WPLog;

/** Overlay used to retrieve the queried store or product and the location from the user.
 * 
 *  The top edit box holds the search text and is only shown when a top field text is passed in;
 *  the bottom edit box holds the location.
 *  If user clicks on the location picture on the bottom edit box, we'll fire a location request and
 *  	fill the bottom edit box with the current neighborhood or city.
 *  User can also enter location text. 
 *  	   
 */
public class SearchInputOverlay extends Activity implements View.OnClickListener,
		TextWatcher, AdapterView.OnItemClickListener, WPLocationManager.WPLocationListener,
		NeighborhoodFinder.OnNeighborhoodFindListener {

	/**
	 * Extra key for the resolved location that the location-only flow returns.
	 */
	private static final String UPDATED_LOCATION = "com.galvanor.localicious.updated_location"; 
	/**
	 * Extra key used both ways: the caller's text for the top field on start, and the chosen
	 * search text in the result.
	 */
	private static final String TOP_FIELD_TEXT = "top_field_text";
	/**
	 * Read by isLocationNeighborhood, which falls back to false when the extra is absent.
	 */
	private static final String IS_LOCATION_NEIGHBORHOD = "is_location_neighborhod";
	
	private static final String TAG = "SearchInputOverlay";
	 
	/**
	 * Request code to be used when the overlay is started for result.
	 */
	public static final int ACTIVITY_REQUEST_CODE = 101;
	
	/**
	 * Values kept in autoSuggest to mark which field's suggestion list is showing; 0 means neither
	 * has been shown yet.
	 */
	private static final int TOP_FIELD = 1;
	private static final int BOTTOM_FIELD = 2;
	
	/**
	 * Created in onResume and closed and nulled in onPause, so it exists only while the activity
	 * is resumed.
	 */
	private WPLocationManager mWPLocationManager; 	
	
	private LinearLayout mTopBox;
	private LinearLayout mTopInnerBox;
	private EditText mTopFieldEdit;
	
	private LinearLayout mBottomBox;
	private LinearLayout mBottomInnerBox;
	private EditText mBottomFieldEdit;
	
	// Button is used for Set/Search
	private Button mBottomFieldButton;
	private ImageView mBottomFieldLeftImg;
	private ProgressBar mBottomFieldLeftProgress;
	
	private HorizontialListView mTopAutoSuggestList;
	private HorizontialListView mBottomAutoSuggestList;
		
	/**
	 * Location text the overlay opened with; updateAppLocation compares typed text against it to
	 * decide whether to save an unmatched entry.
	 */
	private String mOriginalBottomFieldText;
	
	// keeps track of which field's auto suggest list is currently active
	private int autoSuggest;
	
	/**
	 * Set once the single fallback request after a null first fix has been made, so a second null
	 * fix goes on to the neighborhood lookup instead of retrying.
	 */
	private boolean mRequestedBackupLocation;	
	
	/**
	 * Created on the UI thread in onCreate; location and finder callbacks post through it to reach
	 * the views.
	 */
	private Handler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_input_overlay);
		
		mTopBox = (LinearLayout)findViewById(R.id.overlay_top_box);
		mTopInnerBox = (LinearLayout)findViewById(R.id.top_edit_image_box);
		mTopFieldEdit = (EditText)findViewById(R.id.overlay_top_field_edit);
		
		mBottomBox = (LinearLayout)findViewById(R.id.overlay_bottom_box);
		mBottomInnerBox = (LinearLayout)findViewById(R.id.bottom_edit_image_box);
		mBottomFieldEdit = (EditText)findViewById(R.id.overlay_bottom_field_edit);
		mBottomFieldButton = (Button)findViewById(R.id.overlay_bottom_field_button);

    // The typeface is saved first and reapplied below, because a password input variation makes
    // the text view switch to a monospace face.
    Typeface t = mTopFieldEdit.getTypeface();
    // The visible-password variation with no suggestions stops the soft keyboard from offering its
    // own completions, leaving the overlay's lists as the only suggestions.
    mTopFieldEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				);
		mBottomFieldEdit.setInputType(InputType.TYPE_CLASS_TEXT 
				| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD 
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    mTopFieldEdit.setTypeface(t);
    mBottomFieldEdit.setTypeface(t);

		mBottomFieldLeftImg = (ImageView)findViewById(R.id.overlay_bottom_auto_detect);
		mBottomFieldLeftProgress = (ProgressBar)findViewById(R.id.overlay_bottom_auto_detect_progress);
		
		mTopAutoSuggestList = (HorizontialListView)findViewById(R.id.overlay_top_auto_suggest_list);
		mBottomAutoSuggestList = (HorizontialListView)findViewById(R.id.overlay_bottom_auto_suggest_list);
		
		mBottomFieldButton.setOnClickListener(this);
		mTopFieldEdit.addTextChangedListener(this);
		mBottomFieldEdit.addTextChangedListener(this);
		findViewById(R.id.overlay_top_edit_clear).setOnClickListener(this);
		findViewById(R.id.overlay_bottom_edit_clear).setOnClickListener(this);
		mBottomFieldLeftImg.setOnClickListener(this);
		mTopAutoSuggestList.setOnItemClickListener(this);
		mBottomAutoSuggestList.setOnItemClickListener(this);
		
		// Must run before the button label is read by onClick, since it decides whether the
		// overlay is in search or location-only mode.
		setupOverlay();
		
		mHandler = new Handler();

		// Both adapters start with no cursor; each filter call runs its query and swaps the result
		// in as the adapter's cursor.
		mBusinessSuggestAdapter = new BusinessAutoSuggestAdapter(this, mBusinessSuggestCursor);
		mTopAutoSuggestList.setAdapter(mBusinessSuggestAdapter);
		
		mLocationSuggestAdapter = new LocationAutoSuggestAdapter(this, mLocationSuggestCursor);
		mBottomAutoSuggestList.setAdapter(mLocationSuggestAdapter);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mWPLocationManager = new WPLocationManager(getApplicationContext());
		// Focus is not moved here, so the keyboard opens for whichever field already has it.
		showKeyboard();
	}
	
	@Override
	protected void onPause() {
		hideKeyboard();
		super.onPause();
		// Closing here stops location work while paused; a click on the locate icon that arrives
		// after this finds autoLocateProgess doing nothing because the manager is null.
		mWPLocationManager.close();
		mWPLocationManager = null;
	}
	
	/**
     * Show the keyboard. Assume focus already on appropriate EditText.
     */
    private void showKeyboard(){
        InputMethodManager keyboard = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
        		InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    
    /**
     * Hide keyboard based on application window token.
     */
    private void hideKeyboard(){
        InputMethodManager keyboard = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(mTopFieldEdit.getApplicationWindowToken(), 0);
    }
	
	/**
	 * Setup the initial state of the overlay: if no top field text was passed in,
	 * only the bottom edit box is visible.
	 */
	private void setupOverlay() {
		// Null when the intent was built without top text, which selects location-only mode.
		CharSequence topText = getIntent().getCharSequenceExtra(TOP_FIELD_TEXT);
		mOriginalBottomFieldText = "";
		
		// use last location entry if available
		Location l = AppPreferenceUtil.getInstance( getApplicationContext() )
								.getLastLocationEntry();
		
		if ( l != null ) {
			// Neighborhoods show with their city, for example name "Downtown" and city
			// "Springfield" give "Downtown, Springfield"; other entries get ", state" only when
			// the name has no comma yet, so "Springfield" with state "IL" becomes "Springfield,
			// IL".
			if (l.locationType == Location.LocationType.NEIGHBORHOOD) {
				mOriginalBottomFieldText = l.name;
				if (l.city != null) {
					mOriginalBottomFieldText = mOriginalBottomFieldText + ", " + l.city;
				}
			} else {
				mOriginalBottomFieldText = l.name;
				if (l.state != null && l.name != null && l.name.indexOf(',') == -1){
					mOriginalBottomFieldText = mOriginalBottomFieldText + ", " + l.state;
				}
			}
		}
		
		WPLog.d(TAG, topText + ", " + mOriginalBottomFieldText); 
					
		if (topText == null) {
			mTopBox.setVisibility(View.GONE);
		} else {
			mTopFieldEdit.setText(topText);
		}
		
		// This setText fires onTextChanged like user typing does.
		mBottomFieldEdit.setText(mOriginalBottomFieldText);
		
		// Label starts as Set and changes to Search only when the top box was left visible above.
		mBottomFieldButton.setText(R.string.set);
		if (mTopBox.getVisibility() == View.VISIBLE) {
			mBottomFieldButton.setText(R.string.search);
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.overlay_bottom_field_button:
			// Top box visibility is the mode flag: visible means a business search, hidden means
			// only the location is being set.
			if (mTopBox.getVisibility() == View.VISIBLE) {
				businessSearchClicked();
			} else {
				locationSetClicked();
			}
			break;
		case R.id.overlay_top_edit_clear:
			mTopFieldEdit.requestFocus();
			mTopFieldEdit.setText("");
			break;
		case R.id.overlay_bottom_auto_detect:
			autoLocateProgess(true);
			getCurrentLocation();
			break;
		case R.id.overlay_bottom_edit_clear:
			mBottomFieldEdit.requestFocus();
			mBottomFieldEdit.setText("");
			break;
		}
	}
	
	private void locationSetClicked() {
		// May return null, for example when the field is empty, and the caller then gets a null
		// location from GetUpdatedLocation.
		WPLocationAutoSuggest location = updateAppLocation(mBottomFieldEdit.getText().toString());
		Intent in = new Intent();
		in.putExtra(UPDATED_LOCATION, location);
		// RESULT_FIRST_USER marks a completed entry; leaving by back gives the default cancelled
		// result instead.
		setResult(Activity.RESULT_FIRST_USER, in);
		hideKeyboard();
		finish();
	}
	
	private void businessSearchClicked() {
		Intent in = new Intent();
		
		WPLog.d(TAG, mTopFieldEdit.getText().toString() + "  " + mBottomFieldEdit.getText().toString());
		
		// An invalid location keeps the overlay open with a toast; a valid one is saved to
		// preferences, and the result itself carries only the top text.
		if (mBottomBox.getVisibility() == View.VISIBLE) {
			// first check to see if this is a valid location
			if (!AppUtils.isValidLocation(getApplicationContext(), 
					mBottomFieldEdit.getText().toString())) {
				 Toast.makeText(this, R.string.enter_location, Toast.LENGTH_LONG).show();
				 return;
			}
			updateAppLocation(mBottomFieldEdit.getText().toString());
		}
		
		in.putExtra(TOP_FIELD_TEXT, mTopFieldEdit.getText().toString());
		
		setResult(Activity.RESULT_FIRST_USER, in);
		hideKeyboard();
		finish();
	}

	private void getCurrentLocation() {
		mRequestedBackupLocation = false;
		// First attempt; locationResult makes one more request with 60 if this one yields no
		// location.
		mWPLocationManager.getDeviceLocation(0);
	}


	
	/**
	 * Build the intent used to start the overlay.
	 * 
	 * @param context context used to resolve the activity class.
	 * @param topFieldText text for the top edit box, or null to show only the location box.
	 * @return intent starting this overlay
	 */
	public static Intent getSearchInputOverlayIntent( Context context, String topFieldText ) {
		// Without top text no extra is added, so the started overlay reads null and hides the top
		// box.
		Intent i = new Intent();
		i.setClass(context, SearchInputOverlay.class);
		if (topFieldText != null) {
			i.putExtra(TOP_FIELD_TEXT, topFieldText);
		}
		return i;
	}
	
	/**
	 * Null for a null intent or a location-only result.
	 */
	public static String getStoreName(Intent resultIntent) {
		if (resultIntent != null) {
            return resultIntent.getStringExtra(TOP_FIELD_TEXT);
		}
		return null;
	}
	
	/**
	 * True only for a non-null intent that lacks the top text extra; a null intent gives false.
	 */
	public static boolean wasLocationOnly(Intent resultIntent) {
		if (resultIntent != null) {
			String topText = resultIntent.getStringExtra(TOP_FIELD_TEXT);
			if (topText == null) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isLocationNeighborhood(Intent resultIntent) {
		if (resultIntent != null) {
			// Flag to see if we entered neighborhood 
			return resultIntent.getBooleanExtra(IS_LOCATION_NEIGHBORHOD, false);
		}
		return false;
	}

	/**
	 * Null for a null intent or when the location flow found nothing to return.
	 */
	public static WPLocationAutoSuggest GetUpdatedLocation(Intent intent) {
		WPLocationAutoSuggest wpl = null;
		if ( intent != null ) {
			wpl = intent.getParcelableExtra(UPDATED_LOCATION);
		}
		return wpl;
	}
	
	// Auto suggest stuff
	
	private static final String[] LOCATION_SUGGEST_PROJECTION = new String[] {
		"_id",
		"record_id",
		"name",
		"lat",
		"lng",
		"substr(offsets(locationAutoSuggest), 5, 2) as offset"};
	/**
	 * These cursor fields are never assigned here, so the adapters below are built with no cursor.
	 */
	private Cursor mLocationSuggestCursor;
	
	/**
	 * The offset column comes from characters 5 and 6 of the FTS offsets() text and is the primary
	 * sort key, with rowid breaking ties.
	 */
	private static final String[] BUSINESS_SUGGEST_PROJECTION = new String[] {
		"_id",
		"business_name",
		"substr(offsets(businessAutoSuggest), 5, 2) as offset"};
	private Cursor mBusinessSuggestCursor;
	
	private LocationAutoSuggestAdapter mLocationSuggestAdapter;
	private BusinessAutoSuggestAdapter mBusinessSuggestAdapter;

	/* 
	 * This is the implementation of the 3 methods of the TextWatcher interface.
	 */
	
	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before,
			int count) {
		// Programmatic setText calls also arrive here, so filling a field from code refilters and
		// may reopen its list.
		if (charSequence.length() > 0){
			// Trimmed text is what filters, so a field holding only spaces hides its list in the
			// show methods below.
			String searchText = charSequence.toString().trim();
			// The focused view picks the adapter; with no focused view nothing is filtered or
			// shown.
			View v = getCurrentFocus();
			if (v != null) {
				switch (v.getId()) {
					case R.id.overlay_top_field_edit:
						mBusinessSuggestAdapter.getFilter().filter(searchText);
						showBusinessAutoSuggest(searchText);
						mTopBox.invalidate();
						mTopInnerBox.invalidate();
						break;
					case R.id.overlay_bottom_field_edit:
						mLocationSuggestAdapter.getFilter().filter(searchText);
						showLocationAutoSuggest(searchText);
						mBottomBox.invalidate();
						mBottomInnerBox.invalidate();
						break;
				}
			}
		} else {
			// query deleted all the text
			mTopAutoSuggestList.setVisibility(View.INVISIBLE);
			mBottomAutoSuggestList.setVisibility(View.INVISIBLE);
			
			mTopBox.invalidate();
			mTopInnerBox.invalidate();
			mBottomBox.invalidate();
			mBottomInnerBox.invalidate();
		}
	}
	
	private void showBusinessAutoSuggest(String searchText) {
		// Switching lists hides the other one, so at most one suggestion list is visible at a
		// time.
		if (autoSuggest != TOP_FIELD) {
			autoSuggest = TOP_FIELD;
			mBottomAutoSuggestList.setVisibility(View.INVISIBLE);
		}
		if (!TextUtils.isEmpty(searchText)) {
			mTopAutoSuggestList.setVisibility(View.VISIBLE);
		} else {
			mTopAutoSuggestList.setVisibility(View.INVISIBLE);
		}
	}
	
	private void showLocationAutoSuggest(String searchText) {
		if (autoSuggest != BOTTOM_FIELD) {
			autoSuggest = BOTTOM_FIELD;
			mTopAutoSuggestList.setVisibility(View.INVISIBLE);
		}
		if (!TextUtils.isEmpty(searchText)) {
			mBottomAutoSuggestList.setVisibility(View.VISIBLE);
		} else {
			mBottomAutoSuggestList.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 *	Handle clicks in the textview
	 */
	@Override
	public void onItemClick(AdapterView<?> parentView, View view, int position,
			long id) {
		
        String selectedText;
		// Routes by the last list shown rather than by the parent view, relying on only that list
		// being visible.
		switch (autoSuggest) {
		case BOTTOM_FIELD:
			selectedText = ((TextView) view).getText().toString();
            mBottomFieldEdit.setText(selectedText);
            // Puts the cursor after the chosen text.
            mBottomFieldEdit.setSelection(((TextView) view).getText().length());
            // b/c text was changed, let's not display the list anymore
            mBottomAutoSuggestList.setVisibility(View.INVISIBLE);
			
			break;
		case TOP_FIELD:
            // setText refilters through onTextChanged and shows the list again, so hiding it must
            // come after this call.
            mTopFieldEdit.setText(((TextView) view).getText());
            mTopFieldEdit.setSelection(((TextView) view).getText().length());
            mTopAutoSuggestList.setVisibility(View.INVISIBLE);
			
			break;
		}
	}
	
	private WPLocationAutoSuggest updateAppLocation(String cityName) {
		WPLocationAutoSuggest location = null;
		
		// Empty text skips the lookup and returns null without touching preferences.
		if (!TextUtils.isEmpty(cityName)) {
			Cursor c = null;
			try {
        // if no comma (or only a trailing one), append WP to force it to be a city
        String ftsSearchKey = cityName.trim().replace('"', ' ');
        int comma = ftsSearchKey.indexOf(",");
        if ((comma < 0) || (comma == ftsSearchKey.length() - 1)) {
          // "Seattle" and "Seattle," both get ",Galvanor" appended, giving "Seattle,Galvanor"
          // and "Seattle,,Galvanor". "Seattle, WA" is searched as is. The key is then quoted so
          // MATCH treats it as one phrase.
          ftsSearchKey = ftsSearchKey + ",Galvanor";
        }
        
        // The first matching row wins and becomes the saved last location.
        c = managedQuery(WPLocationAutoSuggest.Provider.getContentUri(), 
                       null,
                       "name MATCH ?", 
                       new String[]{"\"" + ftsSearchKey + "\"" }, null);
        
        if (c != null && c.getCount() > 0) {
          c.moveToFirst();
          location = WPLocationAutoSuggest.Provider.fromCursor(c);
          AppPreferenceUtil.getInstance( getApplicationContext() ).setLastLocationEntry(location);
        } else {
          // Unmatched text equal to the opening text, ignoring case, returns null and leaves
          // preferences as they were; any other text is saved as a plain non-neighborhood entry
          // holding only the typed name.
          if ( ! cityName.equalsIgnoreCase(mOriginalBottomFieldText) ) {
            location = new WPLocationAutoSuggest();
            location.name = cityName;
            location.isNeighborhood = false;
            
            AppPreferenceUtil.getInstance( getApplicationContext() ).setLastLocationEntry(location);
          }
        }
			} finally {
				// The cursor is closed even when the provider or fromCursor throws.
				if (c != null) {
					c.close();
				}
			}
		} 
		
		return location;
	}

	/**
	 * Turning on registers this activity for location callbacks and swaps the icon for the
	 * spinner; turning off reverses both, and either is skipped while the manager is null.
	 */
	private void autoLocateProgess(boolean on) {
		if (on) {
			if ( mWPLocationManager != null ) {
				mWPLocationManager.addWPLocationListener(this);
				mBottomFieldLeftImg.setVisibility(View.GONE); 
				mBottomFieldLeftProgress.setVisibility(View.VISIBLE);		
			}
		} else {
			if ( mWPLocationManager != null ){
				mWPLocationManager.removeWPLocationListener(this);
				mBottomFieldLeftImg.setVisibility(View.VISIBLE); 
				mBottomFieldLeftProgress.setVisibility(View.GONE);	
			}
		}
	}

	@Override
	public void locationResult(final android.location.Location location) {		
		// A null first fix triggers exactly one fallback request; any fix after that, even null,
		// is posted to the neighborhood lookup.
		if (location == null && ! mRequestedBackupLocation ) {
			mRequestedBackupLocation = true;
			mWPLocationManager.getDeviceLocation(60);
		}
		else {
			mHandler.post(new Runnable(){
				public void run() {
					findCurrentNeighborhoodOrCity(location);					
				}
			});
		}		
	}
	
	@Override
	public void locationRequestFailed(final int errorCode) {		
		WPLog.w(TAG, "failure to retrieve location, error code: " + errorCode);
		
		// Kept because inside the Runnable "this" is the Runnable, and the dialog builder needs
		// the activity.
		final SearchInputOverlay overlay = this;
		mHandler.post(new Runnable(){
			public void run() {
				// A last known fix is fed through locationResult with the fallback flag already
				// set, so it goes straight to the lookup.
				android.location.Location lastKnownLocation = mWPLocationManager.getLastKnownLocation(60);
				if ( lastKnownLocation != null ) {
					mRequestedBackupLocation = true;
					locationResult(lastKnownLocation);
				}
				else {
					autoLocateProgess(false);
					
					// The timeout message is the default; only the no-providers code picks the
					// other one.
					int message = R.string.error_location_request_timeout; 
					// error code 0: no location providers available
					if ( errorCode == WPLocationManager.ERROR_CODE_NO_PROVIDERS_AVAILABLE ) {
						message = R.string.error_location_no_providers;
					}
					
					AlertDialog dialog = new AlertDialog.Builder( overlay )
						.setCancelable(true)
						.setMessage( message )
						.setNeutralButton(R.string.cancel, null)
						.create();
					
					dialog.show();
				}
				
			}
		});
	}

	private void findCurrentNeighborhoodOrCity(android.location.Location location){
		// The activity is both the context and the listener, so the finder reports back through
		// searchResult.
		NeighborhoodFinder hoodFinder = new NeighborhoodFinder(this, this);
		hoodFinder.startNeighborhoodLookupWithFallbackToCity(location);
	}
	

	@Override
	public void onBackPressed() {
		hideKeyboard();
		// No result is set, so the caller receives a cancelled result.
		finish();
	}

	// NeighborhoodFinder    
	@Override
	public void searchResult(final WPLocationAutoSuggest result) {
		// Posted because the finder may call back off the UI thread; the spinner is stopped
		// whether or not a result came back.
		mHandler.post(new Runnable() {
			public void run() {
				if ( result != null ) {
					if (result.isNeighborhood ) {
						// Neighborhoods are written as "name, city", matching how setupOverlay
						// shows saved neighborhoods.
						mBottomFieldEdit.setText(result.name + ", " + result.cityName);
					} else {
						mBottomFieldEdit.setText(result.name);
					}
				}
				else {
					WPLog.e(TAG, "error while executing searchResult - location is NULL" );
				}
				autoLocateProgess(false);
			}
		});
	}

	/**
	 * Suggests location names from the location provider for the bottom field.
	 */
	private class LocationAutoSuggestAdapter extends CursorAdapter implements Filterable {
		
		/**
		 * Set in newView and used by bindView and convertToString, which depend on newView having
		 * run for a row first.
		 */
		private int mNameColIndex;

		public LocationAutoSuggestAdapter(Context context, Cursor c) {
			super(context, c);
		}
		
		@Override
        public void bindView(View view, Context context, Cursor cursor) {
            final TextView tv = (TextView) view;
            tv.setText(cursor.getString(mNameColIndex));
            tv.setTextColor(context.getResources().getColor(R.color.grey_text));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
        	// The column index is looked up on each new view, so it follows the cursor that is
        	// current at that point.
        	mNameColIndex = cursor.getColumnIndex("name");
            final LayoutInflater inflater = LayoutInflater.from(context);
            final TextView suggestItem = (TextView) inflater.inflate(
					R.layout.auto_suggest_item, parent, false);
			suggestItem.setText(cursor.getString(mNameColIndex));
            return suggestItem;
        }

        @Override
        public String convertToString(Cursor cursor) {
            return cursor.getString(mNameColIndex);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            
        	Cursor c = null;
        	
        	// A filter query provider, when one is set, replaces the built-in full-text query.
        	if (getFilterQueryProvider() != null) {
                c = getFilterQueryProvider().runQuery(constraint);
            } else {
        		StringBuilder buffer = null;
            	String[] args = null;
            	if (constraint != null) {
            		buffer = new StringBuilder();
            		buffer.append("name");
            		buffer.append(" MATCH ?");
                    // The constraint is quoted and given a trailing star for a prefix phrase
                    // match, so "sea" becomes "sea*" in quotes; a quote typed in it becomes a word
                    // break. With a null constraint there is no selection and every row is returned.
                    args = new String[] { "\"" + constraint.toString().replace('"', ' ') + "*\"" };
            	}
            	
            	c = managedQuery(WPLocationAutoSuggest.Provider.getContentUri(), 
            			LOCATION_SUGGEST_PROJECTION, 
            			buffer == null ? null : buffer.toString(), 
            					args, "offset, rowid ASC");
            }
            return c;
        }
	}
	
	/**
	 * Same scheme as the location adapter, for business names from the business provider feeding
	 * the top field.
	 */
	private class BusinessAutoSuggestAdapter extends CursorAdapter implements Filterable {

		private int mNameColIndex;

		public BusinessAutoSuggestAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
        public void bindView(View view, Context context, Cursor cursor) {
            final TextView tv = (TextView) view;
            tv.setText(cursor.getString(mNameColIndex));
            tv.setTextColor(context.getResources().getColor(R.color.grey_text));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
        	mNameColIndex = cursor.getColumnIndex("business_name");
			final LayoutInflater inflater = LayoutInflater.from(context);
            final TextView suggestItem = (TextView) inflater.inflate(
					R.layout.auto_suggest_item, parent, false);
			suggestItem.setText(cursor.getString(mNameColIndex));
            return suggestItem;
        }

        @Override
        public String convertToString(Cursor cursor) {
            return cursor.getString(mNameColIndex);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            Cursor c = null;
        	if (getFilterQueryProvider() != null) {
                c = getFilterQueryProvider().runQuery(constraint);
            } else {
            	StringBuilder buffer = null;
            	String[] args = null;
            	if (constraint != null) {
            		buffer = new StringBuilder();
            		buffer.append("business_name");
            		buffer.append(" MATCH ?");
                    // Quoted prefix phrase, so "pi" matches names containing a word starting with
                    // "pi"; typed quotes become spaces.
                    args = new String[] { "\"" + constraint.toString().replace('"', ' ') + "*\""};
            	}

            	// With a null constraint there is no selection, so every row comes back in offset
            	// then rowid order.
            	c = managedQuery(WPBusinessAutoSuggest.Provider.getContentUri(), 
            			BUSINESS_SUGGEST_PROJECTION, 
            			buffer == null ? null : buffer.toString(), 
               					args, "offset, rowid ASC");
            }
            return c;
        }
    }
}
