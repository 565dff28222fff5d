/*
 * Displays one business listing passed in an Intent, filling text, rating, phone, address, hours,
 * reviews, comments, a photo and a map pin, and refilling them when a details search, a provider
 * search or a geocode lookup returns. A checkin section runs a state machine whose state is kept
 * per listing id in DeferredCheckinManager. Ticking the checkbox asks for login when no token
 * exists, moves to REQUESTED and fetches the device location. It then registers a DeferredCheckin
 * as PROCESSING when the user is already at the place, or DEFERRED otherwise; notifications from
 * the checkin service later move it to SUCCEEDED or FAILED. Callbacks that touch views post their
 * work to mHandler. A sliding drawer covers the map: closing it uncovers the map zoomed on the
 * pin, and the back key or the map close button opens it again.
 */
package com.galvanor.localicious.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.galvanor.analytics.UsageMonitor;
import com.galvanor.connection.WPRequest;
import com.galvanor.contacts.WPContact;
import com.galvanor.contacts.WPContactAccessor;
import com.galvanor.data.RecentResultsStore;
import com.galvanor.data.WPBusinessAutoSuggest;
import com.galvanor.geoservices.WPGeoCoder;
import com.galvanor.geoservices.WPLocationManager;
import com.galvanor.geoservices.checkin.CheckinTimeUtil;
import com.galvanor.geoservices.checkin.DeferredCheckin;
import com.galvanor.geoservices.checkin.DeferredCheckinManager;
import com.galvanor.geoservices.checkin.DeferredCheckinManager.CheckinState;
import com.galvanor.geoservices.checkin.ISimpleCallback;
import com.galvanor.geoservices.checkin.LocationTimeBase;
import com.galvanor.localicious.R;
import com.galvanor.localicious.listings.ListingOverlayItem;
import com.galvanor.localicious.listings.ListingsItemizedOverlay;
import com.galvanor.localicious.util.AppConfig;
import com.galvanor.localicious.util.AppConfigUtil;
import com.galvanor.localicious.util.AppPreferenceUtil;
import com.galvanor.localicious.util.AppUtils;
import com.galvanor.localicious.widget.PromptToRateDialog;
import com.galvanor.localicious.widget.WPRatingView;
import com.galvanor.service.BusinessSearch;
import com.galvanor.service.EventReporter;
import com.galvanor.service.SearchConfig;
import com.galvanor.service.SearchListener;
import com.galvanor.service.data.BusinessListing;
import com.galvanor.service.data.GeoLocation;
import com.galvanor.service.data.Location.LocationType;
import com.galvanor.service.data.Result;
import com.galvanor.service.ui.LoginDialog;
import com.galvanor.service.ui.ReportListingView;
import com.galvanor.share.ShareHelper;
import com.galvanor.util.CommonUtils;
import com.galvanor.util.MapUtils;
import com.galvanor.util.WPLibPreferenceUtil;
import com.galvanor.util.WPLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for view clicks, image requests, checkin notifications, geocoder
 * results and map balloon events, so each of those callbacks arrives as a method of this class and
 * works on the same fields.
 */
public class SearchResultDetails extends MapActivity implements View.OnClickListener, WPRequest.WPRequestListener,
	ISimpleCallback, WPGeoCoder.WPGeoCoderListener, ListingsItemizedOverlay.ListingsItemizedOverlayListener
{
    /**
     * Intent extra holding the parcelable BusinessListing; onCreate dereferences the listing
     * straight away, so every Intent that starts this screen must carry one under this key.
     */
    public static final String BUSINESS_LISTING_KEY = "BusinessListing";

    /**
     * Optional provider id extra; when set and the screen was not opened from recent results,
     * onCreate runs a provider search, and getIdForCheckinService folds it into the checkin id.
     */
    public static String DETAILS_EXTRA_PROVIDER = "Provider";
    /**
     * Boolean extra; when true, the listing's display name is added to the business
     * auto-suggestions unless it is already available there.
     */
    public static String DETAILS_EXTRA_SEARCH_TERMS_PREFERENCE = "Preference";
    /**
     * Boolean extra for a screen opened from recent results; it skips both the details search and
     * the provider search and selects which usage code onStart registers.
     */
    public static String DETAILS_RECENT_RESULTS = "DetailsRecentResults";

    // We process checkin related elements here
	
    private static final String TAG = "SearchResultDetails";
	
    /**
     * The checkin object most recently built by handleCheckinLogic or delivered by
     * handleNotification.
     */
    private DeferredCheckin  mDeferredCheckinObj = null;
    /**
     * Location manager used for checkin location requests; onResume and initCheckinRelatedElements
     * replace it and onPause closes it.
     */
    private WPLocationManager   mCheckinLocationManager = null;
    /**
     * Built in initCheckinRelatedElements, added to the checkin location manager for each request
     * and removed again at the start of handleCheckinLogic.
     */
    private CheckinLocationListener mCheckinLocListener = null;
    /**
     * Coordinates the checkin uses for the listing, taken from geoData or from a geocoded address;
     * while it is null, handleCheckinLogic puts the checkbox back to BEGIN instead of registering.
     */
    private GeoLocation    mCheckinListingLocation = null;
	
    // True or False to attempt processing the return of a location request, used under circumstance
    // when geocode of the current location is conducted and has completed and we don't
    // need to invoke Deferred Checkin transaction or update UI twice
    private boolean     mLocationReturned = false;


    // Local variables used to set initial and updates of the UI - they reflect the current state		
    private String      mCheckinStatusMsg = null;
    /**
     * These five fields and mCheckinStatusMsg hold the wanted look of the checkin widgets; each
     * updateCheckinUIFor_ method sets them, and updateChekckinWidgets copies them onto the views
     * in a posted runnable.
     */
    private int         mCheckinLayoutBackground = CHECKIN_LAYOUT_BACKGROUND_NORMAL;
    private boolean     mCheckinCheckBoxEnabled = CHECKIN_CHECKBOX_ENABLED;
    private boolean     mCheckinCheckBoxChecked = CHECKIN_CHECKBOX_UNCHECKED;
    private int         mCheckinCheckBoxVisibility = CHECKIN_CHECKBOX_VISIBLE;
    private int         mCancelButtonVisibility = CHECKIN_CANCEL_INVISIBLE;


    /**
     * Drawable ids and boolean or visibility values that the state methods assign to the fields
     * above, so each state reads as a set of named choices.
     */
    public static  final int    CHECKIN_LAYOUT_BACKGROUND_NORMAL     = R.drawable.header_gradient;
    public static  final int    CHECKIN_LAYOUT_BACKGROUND_BLUE       = R.drawable.blue_button_style;
    public static  final boolean   CHECKIN_CHECKBOX_DISABLED         = false;
    public static  final boolean   CHECKIN_CHECKBOX_ENABLED          = true;
    public static  final boolean   CHECKIN_CHECKBOX_CHECKED          = true;
    public static  final boolean   CHECKIN_CHECKBOX_UNCHECKED        = false;
    public static  final int       CHECKIN_CHECKBOX_VISIBLE          = View.VISIBLE;
    public static  final int       CHECKIN_CHECKBOX_INVISIBLE        = View.INVISIBLE;
    public static  final int       CHECKIN_CANCEL_VISIBLE            = View.VISIBLE;
    public static  final int       CHECKIN_CANCEL_INVISIBLE          = View.INVISIBLE;
	
    /**
     * Builds the Intent for this screen; it sets neither the provider nor the search-preference
     * extra, so a screen started this way runs no provider search and adds no auto-suggestion.
     */
    public static Intent CreateSearchResultDetailsIntent(Context context, BusinessListing listing, boolean fromRecentResults)
    {
        Intent intent = new Intent(context, SearchResultDetails.class);
        intent.putExtra(BUSINESS_LISTING_KEY, listing);
        intent.putExtra(DETAILS_RECENT_RESULTS, fromRecentResults);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read before any view is found; the listing is then recorded as a recent
        // result on every opening, including openings from the recent results list.
        mSearchConfig = AppConfigUtil.getSearchConfig(this.getApplicationContext());
        mProvider = getIntent().getStringExtra(DETAILS_EXTRA_PROVIDER);
        mSearchPreference = getIntent().getBooleanExtra(DETAILS_EXTRA_SEARCH_TERMS_PREFERENCE, false);
        mFromRecentResults = getIntent().getBooleanExtra(DETAILS_RECENT_RESULTS, false);
        mListing = getIntent().getParcelableExtra(BUSINESS_LISTING_KEY);
        RecentResultsStore.getInstance(getApplicationContext()).addRecentResult(mListing);
        // Zero counters tell updateScreen that no review or comment has been shown yet, so its
        // first call loads the first batch.
        mNumReviewsShown = 0;
        mNumCommentsShown = 0;

        mLayoutInflater = getLayoutInflater();
        setContentView(R.layout.search_result_details);
        // Handler made while onCreate runs, so it is bound to the main looper; search, image,
        // geocoder, location and checkin callbacks post their view work to it.
        mHandler = new Handler();
		
        mCheckinLayout
                = (RelativeLayout) findViewById(R.id.details_checkin_layout);

        mBusinessName = (TextView) findViewById(R.id.details_business_name);

        mTagline = (TextView) findViewById(R.id.details_tagline);

        mRating = (WPRatingView) findViewById(R.id.details_rating);
        mFoursquare = (ImageView) findViewById(R.id.details_foursquare);
        mRatingText = (TextView) findViewById(R.id.details_rating_text);

        mPhoneButton = (ImageButton) findViewById(R.id.details_phone_button);
        mPhoneText = (TextView) findViewById(R.id.details_phone_text);

        mAddressText = (TextView) findViewById(R.id.details_address_text);
        mNeighborhoodText = (TextView) findViewById(R.id.details_neighborhood);
        mNeighborhoodLayout = (LinearLayout) findViewById(R.id.details_neighborhood_layout);

        mBusinessURLButton = (Button) findViewById(R.id.details_www_button);

        mStoreDetailsHeader = (TextView) findViewById(R.id.details_business_details_header);
        mFromOwnerTitle = (TextView) findViewById(R.id.details_from_owner_title);
        mFromOwner = (TextView) findViewById(R.id.details_from_owner);
        mStoreHoursTitle = (TextView) findViewById(R.id.details_store_hours_title);
        mStoreHours = (TextView) findViewById(R.id.details_store_hours);
        mHoursToday = (TextView) findViewById(R.id.details_hours_today);
        mPaymentTypesTitle = (TextView) findViewById(R.id.details_payment_types_title);
        mPaymentTypes = (TextView) findViewById(R.id.details_payment_types);

        mTipsHeader = (TextView) findViewById(R.id.details_tips_header);
        mTipsLayout = (LinearLayout) findViewById(R.id.details_tips_layout);

        mAttribution = (TextView) findViewById(R.id.details_attribution);

        mStorePhoto = (ImageView) findViewById(R.id.details_photo);

        mCheckinCheckbox
                = (CheckBox) findViewById(R.id.checkin_check_box);
        mShareButton = (Button) findViewById(R.id.details_share_button);
        mMenuButton = (Button) findViewById(R.id.details_menu_button);
        mAddToContactsButton = (Button) findViewById(R.id.details_add_contact_button);
        mNearbyButton = (Button) findViewById(R.id.details_nearby_button);

        mShowMoreReviews = (TextView) findViewById(R.id.details_tips_footer);

        mReportListingView = (ReportListingView) findViewById(R.id.report_listing);

        mDrawer = (SlidingDrawer) findViewById(R.id.details_sliding_drawer);

        mButtonLayout = (LinearLayout) findViewById(R.id.button_layout);
        mExtraButtonLayout = (LinearLayout) findViewById(R.id.extra_button_layout);

        mMapView = (MapView) findViewById(R.id.mapview);
        mMapCloseButton = (ImageButton) findViewById(R.id.details_map_close);
        // The map close button does not close anything itself: it turns zoom controls off and
        // opens the drawer over the map, and onDrawerOpened then hides the button.
        mMapCloseButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (!mDrawer.isOpened()){
                    mMapView.setBuiltInZoomControls(false);
                    mDrawer.open();
                }
            }
        });

        mSearchDetailsLocationManager = new WPLocationManager(getApplicationContext());

        mSummaryHeader = (TextView) findViewById(R.id.details_debug_header);
        mSummary = (TextView) findViewById(R.id.details_summary);
        // The first fill uses the Intent's listing and builds the map; later refills from searches
        // and geocodes pass false, so the map pin is not rebuilt.
        updateScreen(mListing, true);
        // Premium listings and listings from recent results skip the details search; a single
        // returned listing replaces mListing and refills the screen.
        if (!mListing.isPremium && !mFromRecentResults) {
            doDetailsSearch(mListing.uid);
        }

        // Fill Details ReportListing widget
        mReportListingView.setListing(mListing, mSearchConfig);

        // The name is added only when the search-preference extra was set and the suggestion store
        // does not already have it, so repeated visits add it once.
        if (mSearchPreference
            && !WPBusinessAutoSuggest.isSuggestionAvailable(this, mListing.displayName))
        {
            WPBusinessAutoSuggest.addBusinessSuggestion(this, mListing.displayName);
        }
        mScrollView = (ScrollView) findViewById(R.id.details_scrollView);

        // The provider search shows the wait dialog and hides the scroll view until a result, a
        // refinement request or a failure comes back.
        if (mProvider != null  && !mFromRecentResults) {
            // Only do Provider search if we didn't come in from clicking an item on Recent Results
            doProviderSearch(mListing.uid, mProvider);
        }

        mSearchDetailsLocationManager = new WPLocationManager(getApplicationContext());

        // Closing the drawer uncovers the map: it reports a map event, shows the close button,
        // turns zoom controls on, zooms to mZoom and pans to the pin.
        mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
                EventReporter.getInstance(mSearchConfig).reportEvent(EventReporter.EVENT_TYPE_MAP, mListing);
                UsageMonitor.registerUsage(getApplicationContext(), "mp_rq");
                mMapCloseButton.setVisibility(View.VISIBLE);
                mMapView.setBuiltInZoomControls(true);
                // Zoom to the right view
                if (mPoints != null && !mPoints.isEmpty())
                {
                    mMapView.getController().setZoom(mZoom);

                    mMapView.getController().animateTo(mPoints.get(0));

                    // mTapOnMapPin is cleared by overlayShown before it closes the drawer, so a
                    // close caused by an already shown balloon does not tap the pin a second time.
                    if (mTapOnMapPin)
                    {
                        mItemizedOverlay.onTap(0);
                    }
                }
            }
        });

        // Opening the drawer re-arms the pin tap for the next close and hides the close button;
        // mAdjustedCenterPoint is set only by loadDataIntoMap after mPoints is filled, so
        // mPoints.get(0) below has an element.
        mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

            public void onDrawerOpened()
            {
                mTapOnMapPin = true;
                mMapCloseButton.setVisibility(View.GONE);

                // Zoom back to the current view if we had zoomed to another view
                if (mAdjustedCenterPoint != null)
                {
                    ListingsItemizedOverlay.hideAllBalloons(mMapView.getOverlays());

                    // An unchanged zoom means the stored centre still fits, so the map just pans
                    // back; after the user zoomed, the centre is computed again at mZoom and
                    // stored.
                    if (mMapView.getZoomLevel() == mZoom)
                    {
                        mMapView.getController().animateTo(mAdjustedCenterPoint);
                    }
                    else
                    {
                        mAdjustedCenterPoint = MapUtils.ZoomAndAnimatePointToTopLeft(mMapView, mPoints.get(0), getResources().getConfiguration().orientation, false);
                    }
                }
            }			
			
        });

        // Bring up the drawer immediately
        mDrawer.open();
        // The click event is reported once per creation, after the drawer is opened and both
        // drawer listeners are in place.
        EventReporter.getInstance(mSearchConfig).reportEvent(EventReporter.EVENT_TYPE_CLICK, mListing);
    }
    
    /**
     * Runs on every start, not only the first, so returning to the screen registers the usage code
     * again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // report user view details
        if (mFromRecentResults)
        {
            UsageMonitor.registerUsage(getApplicationContext(), "rr_sr");
        }
        else
        {
            UsageMonitor.registerUsage(getApplicationContext(), "s_dr");
        }
    }

    /**
     * The listing on screen; search results replace it, and geoCoderResult gives it geoData.
     */
    private BusinessListing mListing;

    private boolean mFromRecentResults;
    /**
     * Whether closing the drawer should tap the pin to show its balloon.
     */
    private boolean mTapOnMapPin;

    /**
     * How many reviews and comments are already inflated into mTipsLayout; comment views and their
     * read-more flags are placed after the mNumReviewsShown reviews.
     */
    private int mNumReviewsShown;
    private int mNumCommentsShown;
    /**
     * Decide whether the footer loads reviews or comments on its next click;
     * showNextBatchOfComments sets them after each batch.
     */
    private boolean mMoreReviews;
    private boolean mMoreComments;

    private LayoutInflater mLayoutInflater;



    private Handler mHandler;

    private RelativeLayout mCheckinLayout;

    private TextView mBusinessName;
    private TextView mTagline;
    private WPRatingView mRating;
    private ImageView mFoursquare;
    private TextView mRatingText;
    private ImageButton mPhoneButton;
    private TextView mPhoneText;
    /**
     * True while the owner description shows its truncated form; onClick flips it with each tap.
     */
    private Boolean mReadMoreBoolean;
    /**
     * Editorial text if present, otherwise the description; appendReadMoreString cuts it for
     * display, and the full text is kept for expanding.
     */
    private String mFullDescription;
    private TextView mAddressText;
    private TextView mNeighborhoodText;
    private LinearLayout mNeighborhoodLayout;
    private Button mBusinessURLButton;

    private TextView mStoreDetailsHeader;
    private TextView mFromOwnerTitle;
    private TextView mFromOwner;
    private ImageView mStorePhoto;
    private TextView mStoreHoursTitle;
    private TextView mStoreHours;
    private TextView mHoursToday;
    private TextView mPaymentTypesTitle;
    private TextView mPaymentTypes;
    private TextView mTipsHeader;
    private LinearLayout mTipsLayout;
    private TextView mAttribution;

    private CheckBox mCheckinCheckbox;
    private Button mCheckinCancelButton;
    private TextView mCheckinStatusText;
 
    private Button mMenuButton;
    private Button mAddToContactsButton;
    private Button mNearbyButton;
    private Button mShareButton;
	
    private TextView mShowMoreReviews;
	
    private ReportListingView mReportListingView;

    private SearchConfig mSearchConfig;
    private WPLocationManager mSearchDetailsLocationManager;

    private Boolean mSearchPreference;

    private String mProvider;
    
    private TextView mSummaryHeader;
    private TextView mSummary;

    private double mGeoPointLatitude;
    private double mGeoPointLongitude;
    static int nCount = 0;
	
    //For controlling the Sliding drawer
    private ImageButton mMapCloseButton;
    private SlidingDrawer mDrawer;
    private MyLocationOverlay mSrcOverlay;
    ListingsItemizedOverlay mDstOverlay;
    MapController mMapController;
    // to allow an origin point different than current location
    GeoPoint mPt;
    Drawable mDstDrawable;
	
    /**
     * Zoom level used when the map is loaded and when the drawer closes; onDrawerOpened compares
     * the map's zoom to it to tell whether the user zoomed.
     */
    public static final int mZoom = 18;

    private LinearLayout mButtonLayout;
    private LinearLayout mExtraButtonLayout;
    private MapView mMapView;    
    /**
     * Centre returned by MapUtils.ZoomAndAnimatePointToTopLeft for the pin; null until
     * loadDataIntoMap runs with geoData, and onDrawerOpened does nothing with the map while it is
     * null.
     */
    private GeoPoint mAdjustedCenterPoint;
    /**
     * Points of the pins on the map; loadDataIntoMap leaves exactly one, the listing's.
     */
    private ArrayList<GeoPoint> mPoints;
    /**
     * One flag per entry in mTipsLayout, true while that review or comment shows its truncated
     * text; reviews take indexes from 0 and comments follow at mNumReviewsShown plus their own
     * index.
     */
    private ArrayList<Boolean> mReviewReadMore;
    /**
     * Overlay holding the listing's pin; onDrawerClosed taps its first item to open the balloon.
     */
    private ListingsItemizedOverlay mItemizedOverlay = null;

    // Keep track of the status of scroll as well as position
    private ScrollView mScrollView;
    /**
     * Created by the first showWaitDialog and shown again on later calls, so one dialog serves
     * every provider search.
     */
    private ProgressDialog mWaitDialog;
	
    /**
     * Without geoData this returns at once and the map keeps its overlays; with it, the overlays
     * are replaced by a single pin for the listing.
     */
    protected void loadDataIntoMap()
    {
        if (mListing != null && mListing.geoData != null)
        {
            List<Overlay> mapOverlays = mMapView.getOverlays();
            /* Hide all balloons before clearing the overlays */
            ListingsItemizedOverlay.hideAllBalloons(mapOverlays);
            mapOverlays.clear();
            // Capacity one, as only the listing's own point is stored.
            mPoints = new ArrayList<GeoPoint>(1);

            Drawable drawable = this.getResources().getDrawable(R.drawable.map_pin_with_shadow);
            
            mItemizedOverlay = new ListingsItemizedOverlay(drawable, mMapView);
            // The activity listens to the overlay so that a shown balloon or a touch on the
            // overlay closes the drawer.
            mItemizedOverlay.setListener(this);			
            ListingOverlayItem overlayitem = new ListingOverlayItem(mListing);
            mItemizedOverlay.addOverlay(overlayitem);
            
            mPoints.add(overlayitem.getPoint());
            
            mapOverlays.add(mItemizedOverlay);

            mMapView.getController().setZoom(mZoom);
            
            // Stores the centre that onDrawerOpened pans back to.
            mAdjustedCenterPoint = MapUtils.ZoomAndAnimatePointToTopLeft(mMapView, mPoints.get(0), getResources().getConfiguration().orientation, false);
        }
    }

    /**
     * Called from each onResume, so the checkin listener, location manager and click handlers are
     * rebuilt, and the checkin state is read again from DeferredCheckinManager, every time the
     * screen comes back.
     */
    protected void    initCheckinRelatedElements() {
        WPLog.d(TAG, "Executing initCheckinRelatedElements ...");

        // initialize returns the manager whose data store and UI callback are used below.
        DeferredCheckinManager   dcManager = 
            DeferredCheckinManager.initialize(getApplicationContext());
        // We need to set at least once, otherwise the DCPending runnable will cause an exception
        // when the underlying UI callback needs to show a Notification
        DeferredCheckinManager.setNotification_UITicker(getApplicationContext().getString(R.string.status_ticker));
        DeferredCheckinManager.setNotification_UITitle(getApplicationContext().getString(R.string.status_title));
        DeferredCheckinManager.setNotification_UIText(getApplicationContext().getString(R.string.status_text));
        DeferredCheckinManager.setNotification_IconID(R.drawable.ic_status_bar);
		
        // assign our desired notification method in our UI to the checkin transaction manager
        dcManager.registerUICallback(this);
		
        // Add code to set up the handling of the Checkin related elements
        mCheckinLocListener = new CheckinLocationListener(this);
        // Replaces the manager onResume created just before; this one takes doHandleCheckin's
        // requests and is closed by onPause.
        mCheckinLocationManager  = new WPLocationManager(getApplicationContext());

        mCheckinCheckbox
            = (CheckBox) findViewById(R.id.checkin_check_box);

        mCheckinCancelButton
            = (Button) findViewById(R.id.checkin_cancel_button);

        mCheckinStatusText = (TextView) findViewById(R.id.checkin_status_text);
        
        // For the given listing, look to see if it is in our pending Checkin list
        // If it is, set the state for the associated UI to DEFERRED
        ArrayList<DeferredCheckin> dcList
            = dcManager.getDataStore().getAllPendingCheckinListForListingID(getIdForCheckinService());
        // The pending store is searched by the checkin id, which carries the provider prefix when
        // a provider is set, while the state below is stored under plain mListing.uid.
        if (dcList.size() > 0)
        {
            WPLog.d(TAG, "For ListingID=" + mListing.uid + ", we found it in the DeferredCheckin store, so set UI state to DEFERRED");
            setUIStateForListing(mListing.uid, CheckinState.DEFERRED);
        }
        else
        {
            // Any listing with no pending checkin is reset to BEGIN here, including one whose
            // stored state was PROCESSING or SUCCEEDED, so the refresh that follows shows an
            // enabled, unticked box.
            setUIStateForListing(mListing.uid, CheckinState.BEGIN);
        }
		
		
        // Always update the UI to the current state of the listing
        updateUIForCurrentState(mListing.uid);


	    // Kept as a Context for the preference lookups inside the click listener, where this
	    // refers to the listener.
	    final SearchResultDetails  details = this;

        
        // Show login dialog when clicking on Check-in checkbox
        mCheckinCheckbox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A CheckBox toggles before its click listener runs, so isChecked reads the
                    // new state; only a tick on a clickable, enabled box goes on, and unticking
                    // does nothing here.
                    if (mCheckinCheckbox.isChecked() && 
                        mCheckinCheckbox.isClickable() && mCheckinCheckbox.isEnabled()) {
                        UsageMonitor.registerUsage(getApplicationContext(), "bs_ck");
                        // With no token the login dialog is shown, and its listener calls
                        // doHandleCheckin on success; with a token doHandleCheckin runs directly.
                        if (WPLibPreferenceUtil.forContext(details)
                            .getAuthenticationToken() == null) {
                            showLoginDialog();
                        }

                        // Should both paths reach doHandleCheckin, the second call is turned away
                        // by isCheckinRequestAllowed, since the first has already moved the state
                        // out of BEGIN.
                        if (WPLibPreferenceUtil.forContext(details)
                            .getAuthenticationToken() != null) {
                            doHandleCheckin();
                        }
                    }
                }// end onclick

            }); // end setOnclickLister

		
        // If we are clicking the Cancel button, we need to handle it accordingly
        mCheckinCancelButton.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    handleCheckinCancelButtonClicked();
                }  // end onClick
            }); // end setOnClickListener

    } // end of function initCheckinRelatedElements

    // Attempt to log in
    protected void showLoginDialog() {
        // Kept for the AlertDialog builder inside the listener, where this is the listener; login
        // cancel or failure returns the checkbox to BEGIN so it can be ticked again.
        SearchResultDetails details = this;
        LoginDialog.showForContext(this, AppConfig.getInstance(
                getApplicationContext()).getBaseAuthorizationURL(),
            new LoginDialog.OnLoginCompleteListener() {
                public void onLoginComplete(boolean cancel, String token) {
                    if (cancel) {
                        setStateAndUpdateUI(mListing.uid, CheckinState.BEGIN);
                    } else {
                        doHandleCheckin();
                    }
                }

                // Failure also shows a cancelable alert whose button only dismisses it.
                public void onLoginFailure(int status, String description) {
                    setStateAndUpdateUI(mListing.uid, CheckinState.BEGIN);


                    AlertDialog.Builder dialog =
                        new AlertDialog.Builder(details);

                    AlertDialog alert =
                        dialog.setMessage(getString(R.string.login_failure_foursquare))
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel, null)
                        .create();

                    alert.show();

                }
            });
    }

    // Whenever the checkbox is clicked for checkin, we need to do a couple of things
    // 0)  validate whether checkin is allowed to proceed
    // 1)  change state to be REQUESTED
    // 2)  obtain the current location with the WPLocationManager
    // 3)  in the handler callback, check if the current location is within geofence of POI
    //    a)  if so, then update state to be PROCESSING
    //    b)  if not, then update state to be DEFERRED
    // 4)  do appropriate update to UI's corresponding elements for a given state
    // 5)  for states PROCESSING or DEFERRED, register the checkin with the checkin manager

    private void    doHandleCheckin()
    {
        WPLog.d(TAG, "Executing doHandleCheckin, where listing latitude=" + mGeoPointLatitude + ", longitude=" + mGeoPointLongitude);
        
        // Only a listing in BEGIN starts a request; afterwards the state is REQUESTED,
        // mLocationReturned is cleared so the coming location is processed, and the listener is
        // added for this one request.
        if (isCheckinRequestAllowed())
        {
            // Set the UI for the current state, and obtain the location from the Location Manager are request
            setStateAndUpdateUI(mListing.uid, CheckinState.REQUESTED);
			
            // Before we actually process it, we need to set the return location flag to false
            mLocationReturned = false;
			
            // Use getDeviceLocation with a timeout value of 0 to prevent the call from taking longer
            mCheckinLocationManager.addWPLocationListener(mCheckinLocListener);
            // The result arrives through CheckinLocationListener, either locationResult or
            // locationRequestFailed.
            mCheckinLocationManager.getDeviceLocation(0);
        }
    }
   
    /**
     * getUIStateForListing stores and returns BEGIN for a listing with no state yet, so a listing
     * seen for the first time is allowed to check in.
     */
    private boolean isCheckinRequestAllowed()
    {
        // Of the complete and progressing states, only the first status is allowed to continue
        // all others should just kick out
        CheckinState curState = getUIStateForListing(mListing.uid);
        WPLog.d(TAG, "Current state is: "
              + curState
              + " for uid=" + mListing.uid
              + ", name=" + mBusinessName.getText().toString());
		
        return (curState == null || curState.equals(CheckinState.BEGIN) == true);
    }
	
	
    /**
     * Called on the main thread from the location listener's posted runnables, and with null when
     * no location could be found at all.
     */
    private void    handleCheckinLogic(Location curLoc)
    {
        // only trigger this once, useful in the case of a fall through condition
        // in case if Failure callback chain is called immediately following success
        mCheckinLocationManager.removeWPLocationListener(mCheckinLocListener);
        // A null location or a second delivery after one was processed goes to the warning branch;
        // the caller that passes null resets the state and shows an error itself.
        if (curLoc != null && mLocationReturned == false)
        {
            if (mCheckinListingLocation == null)
            {
                // The listing's place is not known yet (its geocode has not found it), so the
                // checkbox goes back to BEGIN to be ticked again.
                setStateAndUpdateUI(mListing.uid, CheckinState.BEGIN);
                return;
            }
            // Set the flag to true, so that we only ever process once
            mLocationReturned = true;

            // need to set the LocationTimeBase Current Location to this
            LocationTimeBase.setCurrentLocation(curLoc);

            // Retrieve the AuthenticationToken and use it to generate the DeferredCheckin object
            String  authToken
                = WPLibPreferenceUtil.forContext(this).getAuthenticationToken();
			
			
            // Built from the stored token, the listing's checkin coordinates, the checkin id with
            // any provider prefix, and the business name as shown on screen.
            mDeferredCheckinObj
                = new DeferredCheckin(authToken,
                                      mCheckinListingLocation.latitude, mCheckinListingLocation.longitude,
                                      getIdForCheckinService(), mBusinessName.getText().toString());
			
            WPLog.d(TAG, "Executing handleCheckinLogic, where DeferredCheckin is: " + mDeferredCheckinObj.toContentValues().toString());
            
            // Determine if the user is at the location already, so that in that case
            // the checkin is processed immediately
            final boolean bCheckinPossible = DeferredCheckinManager.getDCManager().isCheckinPossible(curLoc, mDeferredCheckinObj.getLocation());
            // isCheckinPossible compares the device location with the checkin's location; true
            // leads to PROCESSING with a target time of now, false to DEFERRED with the target
            // time the object already has.
            if (bCheckinPossible)
            {
                WPLog.d(TAG, "At the location, trying to checkin NOW by regsitering with timer");
                // here we set the target time to be at a time which will trigger the Transaction almost immediately
                setStateAndUpdateUI(mListing.uid, CheckinState.PROCESSING);
                
                Date   now = new Date();  // current time
                
                mDeferredCheckinObj.setTargetTime(now);
            }
            else
            {
                WPLog.d(TAG, "Not the location, trying to register for DeferredCheckin");
                setStateAndUpdateUI(mListing.uid, CheckinState.DEFERRED);
            }
			
            // Both PROCESSING and DEFERRED checkins are registered; any Throwable is only logged,
            // and the widgets keep the state already shown.
            try {
                DeferredCheckinManager.getDCManager().registerCheckin(mDeferredCheckinObj, mSearchConfig);
            }
            catch (Throwable  ex) {
                WPLog.e(TAG, "Error with exception: \n" + ex.toString());
            }
            
        }
        else
        {
            WPLog.w(TAG, "Executing handleCheckinLogic, failed to retrieve current location");
        }
    }	
	
    // Take the listing's GeoLocation for checkin, or look it up from the address if it isn't valid
    private void   setUpLocationForCheckin()
    {
        // A null geoData leaves any earlier value in place; a location that is missing or out of
        // range starts a geocode of the address, whose geoCoderResult stores coordinates in
        // mListing.geoData and calls back here.
        if (mListing.geoData != null)
        {
            mCheckinListingLocation = mListing.geoData;
        }

        if (!isLocationValid(mCheckinListingLocation))
        {
            WPLog.d(TAG, "For checkin, looking up location by address");
            // result is going to come in at the callback geoCoderResult
            String displayAddress = mListing.getDisplayableAddress();
            if (!TextUtils.isEmpty(displayAddress))
            {
                WPGeoCoder locationFinder = new WPGeoCoder(getApplicationContext(), this);
                // unescapedNewLine turns literal backslash-n pairs into line breaks before the
                // address is looked up.
                locationFinder.getAddressFromName(unescapedNewLine(displayAddress).toString());
            }
        }
    }	
	
    // Function to validate location
    private boolean isLocationValid(GeoLocation l)
    {
        // Null fails; otherwise latitude and longitude must be in range, e.g. (37.5, -122.3)
        // passes while (95.0, 10.0) fails on latitude.
        boolean bIsValid = false;
        if (l != null)
        {
            double lat = l.latitude;
            double lon = l.longitude;

            if (lat >= -90.0 && lat <= 90.0 && lon > -180.0 && lon <= 180.0)
            {
                bIsValid = true;
            }
        }
        return bIsValid;
    }

    
    /**
     * Builds a DeferredCheckin from the same token, checkin coordinates, checkin id and name that
     * handleCheckinLogic uses, and passes it to cancelCheckin; the cancel button is made visible
     * only by updateCheckinUIFor_DEFERRED.
     */
    protected void handleCheckinCancelButtonClicked()
    {
        // if an object has been set up, we call functions to cancel it but no other processing
        DeferredCheckin dcObj
            = new DeferredCheckin(WPLibPreferenceUtil.forContext(this).getAuthenticationToken(),
                                  mCheckinListingLocation.latitude, mCheckinListingLocation.longitude,
                                  getIdForCheckinService(), mBusinessName.getText().toString());

        WPLog.d(TAG, "Executing handleCheckinCancelButtonClicked, where DeferredCheckin is: " + dcObj.toContentValues().toString());
        
        // Both the CANCELED update and the BEGIN update below post a runnable that reads the
        // shared fields when it runs, so both show the BEGIN look; the stored state ends as BEGIN.
        setStateAndUpdateUI(mListing.uid, CheckinState.CANCELED);

        // A failed cancel is only logged; the state still goes back to BEGIN.
        try {
            DeferredCheckinManager.getDCManager().cancelCheckin(dcObj); 
        }
        catch (Throwable  ex) {
            WPLog.e(TAG, "Error with exception: \n" + ex.toString());
        }
        // Once done cancelling, we set it to its initial state, this is necessary to ensure that
        // in case we stay on this screen and re-check the checkbox again that it'll cause a new
        // location to be obtained, otherwise we'll still have the readings from before
        setStateAndUpdateUI(mListing.uid, CheckinState.BEGIN);
		
    }

    protected void  updateUIForCurrentState(String listingID)
    {
        // getUIStateForListing has already stored BEGIN if the listing had no state.
        CheckinState curState = getUIStateForListing(listingID);
        
        // In the case of an invocation occurring after completion, we do a simple transform on 
        // certain states ---- which effectively does the following
        //  if Complete, set state to Begin.
        if (curState != null
            && (curState.equals(CheckinState.SUCCEEDED) || curState.equals(CheckinState.FAILED)))
        {
            curState = CheckinState.BEGIN;
        }
        // Writes the mapped state back, so a stored SUCCEEDED or FAILED becomes BEGIN in the
        // manager as well.
        setStateAndUpdateUI(listingID, curState);
    }
	
    // With a provider, the listing id is combined in the form of "locsvc:%s:%s"
    private String getIdForCheckinService() {
        // e.g. provider P and uid 42 give CHECKIN_ID_PREFIX followed by "P:42", and no provider
        // gives "42"; this id goes to the pending store and to DeferredCheckin, while UI states
        // are keyed by plain uid.
        return (!TextUtils.isEmpty(mProvider))
            ? ( DeferredCheckinManager.CHECKIN_ID_PREFIX + mProvider + ":" + mListing.uid )
            : ( mListing.uid );			
    }

	
	
    // Functions designed to read and assign/update UICheckinState of a given listing id
    protected  void setUIStateForListing(String listingID, CheckinState newState)
    {
        // A null state is stored as BEGIN, so the manager does not hold a null state for a listing
        // through this method.
        if (newState == null)
        {
            newState = CheckinState.BEGIN;
        }
        WPLog.d(TAG, "Executing setUIStateForListing - ListingID=" + listingID + ", State=" + newState.toString());
        DeferredCheckinManager.setUICheckinState(listingID, newState);
    }
	
    protected  CheckinState getUIStateForListing(String listingID)
    {
        WPLog.d(TAG, "Executing getUIStateForListing - ListingID=" + listingID);
        // A missing state is created as BEGIN and stored at once, so callers get a non-null state.
        CheckinState newState = DeferredCheckinManager.getUICheckinState(listingID);
        if (newState == null)
        {
            newState = CheckinState.BEGIN;
            setUIStateForListing(listingID, newState);
        }
        return newState;
    }
	
	

	
    // This function is called to indicate a command to UI that we need to change the state of 
    // the UI accordingly - set its color and text for the status
    // further state handling if needed
    protected  void setStateAndUpdateUI(String listingID, CheckinState newState)
    {
        // Stores the state, then applies the widget look for it; a state with none of the branches
        // below is stored without a widget change.
        if (newState == null)
        {
            newState = CheckinState.BEGIN;
        }
        // set the state for the listing
        setUIStateForListing(listingID, newState);
        WPLog.d(TAG, "Executing setStateAndUpdateUI - For listID =" + listingID
              + " and name=" + mBusinessName.getText().toString()
              + ", current state is " + newState);
		
        if (newState.equals(CheckinState.BEGIN) == true)
        {
            updateCheckinUIFor_BEGIN();
        }
        else if (newState.equals(CheckinState.REQUESTED) == true)
        {
            updateCheckinUIFor_REQUESTED();
        }
        else if (newState.equals(CheckinState.PROCESSING) == true)
        {
            updateCheckinUIFor_PROCESSING();
        }
        else if (newState.equals(CheckinState.DEFERRED) == true)
        {
            updateCheckinUIFor_DEFERRED();
        }
        else if (newState.equals(CheckinState.SUCCEEDED) == true)
        {
            updateCheckinUIFor_SUCCEEDED();
        }
        else if (newState.equals(CheckinState.CANCELED) == true)
        {
            updateCheckinUIFor_CANCELED();
        }
        else if (newState.equals(CheckinState.FAILED) == true)
        {
            updateCheckinUIFor_FAILED();
            // FAILED is kept only for the widget update and dialog above; BEGIN is then stored, so
            // isCheckinRequestAllowed lets the user try again.
            setUIStateForListing(listingID, CheckinState.BEGIN);
        }
    }
	
    /**
     * Enabled, unticked box, no cancel button and normal background; the cancel button's label is
     * also reset to its default.
     */
    protected  void updateCheckinUIFor_BEGIN()
    {
        WPLog.d(TAG, "Executing set UI for state= Begin");
        mCheckinStatusMsg = getString(R.string.checkin_begin);
        mCheckinLayoutBackground = CHECKIN_LAYOUT_BACKGROUND_NORMAL;
        mCheckinCheckBoxEnabled = CHECKIN_CHECKBOX_ENABLED;
        mCheckinCheckBoxChecked = CHECKIN_CHECKBOX_UNCHECKED;
        mCheckinCheckBoxVisibility = CHECKIN_CHECKBOX_VISIBLE;
        mCancelButtonVisibility = CHECKIN_CANCEL_INVISIBLE;
        mCheckinLayoutBackground = CHECKIN_LAYOUT_BACKGROUND_NORMAL;
        updateChekckinWidgets();

        mCheckinCancelButton.setText(getString(R.string.checkin_button_cancel));
		
    }
	
    /**
     * Box shown ticked but not clickable while the location request is running.
     */
    protected  void updateCheckinUIFor_REQUESTED()
    {
        WPLog.d(TAG, "Executing set UI for state= Requested");
        mCheckinStatusMsg = getString(R.string.checkin_requested);
        mCheckinCheckBoxEnabled = CHECKIN_CHECKBOX_DISABLED;
        mCheckinCheckBoxChecked = CHECKIN_CHECKBOX_CHECKED;
        mCheckinCheckBoxVisibility = CHECKIN_CHECKBOX_VISIBLE;
        mCancelButtonVisibility = CHECKIN_CANCEL_INVISIBLE;
        mCheckinLayoutBackground = CHECKIN_LAYOUT_BACKGROUND_NORMAL;
        updateChekckinWidgets();
    }
	
    /**
     * Same widgets as REQUESTED with the processing message, as the checkin is due at once.
     */
    protected  void updateCheckinUIFor_PROCESSING()
    {
        WPLog.d(TAG, "Executing set UI for state= Processing");
        mCheckinStatusMsg = getString(R.string.checkin_processing);
        mCheckinCheckBoxEnabled = CHECKIN_CHECKBOX_DISABLED;
        mCheckinCheckBoxChecked = CHECKIN_CHECKBOX_CHECKED;
        mCheckinCheckBoxVisibility = CHECKIN_CHECKBOX_VISIBLE;
        mCancelButtonVisibility = CHECKIN_CANCEL_INVISIBLE;
        mCheckinLayoutBackground = CHECKIN_LAYOUT_BACKGROUND_NORMAL;
        updateChekckinWidgets();
    }
	
    /**
     * Box stays ticked and unclickable after a successful checkin.
     */
    protected  void updateCheckinUIFor_SUCCEEDED()
    {
        WPLog.d(TAG, "Executing set UI for state= Succeeded");
        mCheckinStatusMsg = getString(R.string.checkin_succeeded);
        mCheckinCheckBoxEnabled = CHECKIN_CHECKBOX_DISABLED;
        mCheckinCheckBoxChecked = CHECKIN_CHECKBOX_CHECKED;
        mCheckinCheckBoxVisibility = CHECKIN_CHECKBOX_VISIBLE;
        mCancelButtonVisibility = CHECKIN_CANCEL_INVISIBLE;
        mCheckinLayoutBackground = CHECKIN_LAYOUT_BACKGROUND_NORMAL;
        updateChekckinWidgets();
    }
	
    /**
     * Same widgets and message as BEGIN, then the generic error dialog; setStateAndUpdateUI stores
     * BEGIN afterwards.
     */
    protected  void updateCheckinUIFor_FAILED()
    {
        WPLog.d(TAG, "Executing set UI for state= Failed");
        mCheckinStatusMsg = getString(R.string.checkin_begin);
        mCheckinLayoutBackground = CHECKIN_LAYOUT_BACKGROUND_NORMAL;
        mCheckinCheckBoxEnabled = CHECKIN_CHECKBOX_ENABLED;
        mCheckinCheckBoxChecked = CHECKIN_CHECKBOX_UNCHECKED;
        mCheckinCheckBoxVisibility = CHECKIN_CHECKBOX_VISIBLE;
        mCancelButtonVisibility = CHECKIN_CANCEL_INVISIBLE;
        mCheckinLayoutBackground = CHECKIN_LAYOUT_BACKGROUND_NORMAL;
        updateChekckinWidgets();

        showCheckinFailedDialog();
    }
	
    /**
     * Hides the checkbox and shows the cancel button on the blue background, so a pending checkin
     * can only be cancelled, not ticked again.
     */
    protected  void updateCheckinUIFor_DEFERRED()
    {
        WPLog.d(TAG, "Executing set UI for state= Deferred");
        mCheckinStatusMsg = getString(R.string.checkin_deferred);
        mCheckinCheckBoxEnabled = CHECKIN_CHECKBOX_DISABLED;
        mCheckinCheckBoxChecked = CHECKIN_CHECKBOX_UNCHECKED;
        mCheckinCheckBoxVisibility = CHECKIN_CHECKBOX_INVISIBLE;
        mCancelButtonVisibility = CHECKIN_CANCEL_VISIBLE;
        mCheckinLayoutBackground = CHECKIN_LAYOUT_BACKGROUND_BLUE;
        mCheckinCancelButton.setText(getString(R.string.checkin_button_cancel));
        updateChekckinWidgets();
    }
	
    /**
     * Same widgets and message as BEGIN; handleCheckinCancelButtonClicked stores BEGIN right
     * after.
     */
    protected  void updateCheckinUIFor_CANCELED()
    {
        WPLog.d(TAG, "Executing set UI for state= Canceled");
        mCheckinStatusMsg = getString(R.string.checkin_begin);
        mCheckinCheckBoxVisibility = CHECKIN_CHECKBOX_VISIBLE;
        mCheckinCheckBoxEnabled = CHECKIN_CHECKBOX_ENABLED;
        mCheckinCheckBoxChecked = CHECKIN_CHECKBOX_UNCHECKED;
        mCancelButtonVisibility = CHECKIN_CANCEL_INVISIBLE;
        mCheckinLayoutBackground = CHECKIN_LAYOUT_BACKGROUND_NORMAL;
        updateChekckinWidgets();
    }

	
    // Function to update the state of the widgets which are relevant to checkin
    // but since we gotta get back on the UI thread, we post it through the handler
    protected
    void updateChekckinWidgets() {
        // The runnable reads the shared fields when it runs, not when posted, so several updates
        // in a row show the last values set; mCheckinStatusText and mCheckinCancelButton must
        // already be found by initCheckinRelatedElements.
        mHandler.post(new Runnable() {
                public void run() {
                    mCheckinCheckbox.setClickable(mCheckinCheckBoxEnabled);
                    mCheckinCheckbox.setChecked(mCheckinCheckBoxChecked);
                    mCheckinCheckbox.setVisibility(mCheckinCheckBoxVisibility);
                    mCheckinStatusText.setText(mCheckinStatusMsg);
                    mCheckinCancelButton.setVisibility(mCancelButtonVisibility);
                    mCheckinLayout.setBackgroundResource(mCheckinLayoutBackground);
                }
            });
    }
	
	
    // Function to generate a popup dialog with a generic Text for error when checkin fails
    protected
    void showCheckinFailedDialog() {
        // Set up dialog string to be used as Desc when dialog is shown
        AlertDialog.Builder dialog =
            new AlertDialog.Builder(this);
        // Cancelable alert whose button has no listener, so it only dismisses.
        AlertDialog alert = dialog.setMessage(getString(R.string.checkin_generic_error_message))
            .setCancelable(true)
            .setNegativeButton(R.string.ok, null)
            .create();
        alert.show();
    }

    /**
     * Returns the runtime class name, as the checkin callback interface asks of its implementers.
     */
    @Override
    public String getOwnerClass() {
        return getClass().getName();
    }

    // Notification from the checkin service about a succeeded or failed checkin
    @Override
    public void handleNotification(Map<String, Object> dataset) {
        WPLog.d(TAG, "Executing handleNotification - notification from Checkin service");
        // Only a checkin of this screen's listing changes this screen.
        DeferredCheckin checkin = (DeferredCheckin) (dataset.containsKey(DeferredCheckinManager.CHECKIN_SUCCEEDED)
                ? dataset.get(DeferredCheckinManager.CHECKIN_SUCCEEDED) : dataset.get(DeferredCheckinManager.CHECKIN_FAILED));
        // A notification for another listing's checkin id is ignored, e.g. provider P, uid 42 on
        // screen and a checkin for "P:7"; a dataset with neither key passes this test and then
        // changes nothing.
        if (checkin != null && !getIdForCheckinService().equals(checkin.getListingId())) {
            return;
        }
        // A success is looked for first; the failure entry is read only when there is none.
        DeferredCheckin dcObj = (DeferredCheckin) dataset.get(DeferredCheckinManager.CHECKIN_SUCCEEDED);
        if (dcObj != null) {
            // The state is stored under the checkin's own id, which carries the provider prefix
            // when one is set, while initCheckinRelatedElements keys state by plain uid.
            final String listID = dcObj.getListingId();
            // The state change and the arrival and checkin events run on the main thread through
            // the handler.
            mHandler.post(new Runnable() {
                    public void run() {
                        setStateAndUpdateUI(listID, CheckinState.SUCCEEDED);
                        EventReporter.getInstance(mSearchConfig).reportEvent(EventReporter.EVENT_TYPE_ARRIVAL, mListing);
                        EventReporter.getInstance(mSearchConfig).reportEvent(EventReporter.EVENT_TYPE_CHECKIN, mListing);
                    }
                });
            mDeferredCheckinObj = dcObj;
        }
        else {
            DeferredCheckin failedObj = (DeferredCheckin) dataset.get(DeferredCheckinManager.CHECKIN_FAILED);
            if (failedObj != null) {
                final String listID = failedObj.getListingId();
                mHandler.post(new Runnable() {
                        public void run() {
                            setStateAndUpdateUI(listID, CheckinState.FAILED);
                        }
                    });
                mDeferredCheckinObj = failedObj;
            }
        }
    }
	
    // Handler for location callback, processes the checkin once a location is available
    class CheckinLocationListener implements WPLocationManager.WPLocationListener
    {
	    /**
	     * Only used as the context of the error dialog.
	     */
	    private Activity  mView = null;
		
	    public CheckinLocationListener(Activity view) {
		    mView = view;
	    }
		
	    public void locationResult(Location location) {
	        // now we do the actual logic here
		
	        if (location == null) {
	            // A null result falls back to the last known location, passing half of
	            // CheckinTimeUtil's interval; the cast comes before halving, e.g. 601 gives 300.
	            WPLog.w(TAG, "locationResult got null location, trying again ... ");
                location = mCheckinLocationManager.getLastKnownLocation(((int)CheckinTimeUtil.getTimeInterval())/2);
	        }
		
	        if (location != null)
	        {
	            final Location finalLoc = location;
	            // Processing is posted, and goes ahead only if the box is still ticked when the
	            // runnable runs.
	            mHandler.post(new Runnable() {
		    	            public void run() {
		    	                // make sure that the checkbox is checked, if not then don't do anything
		    	                if (mCheckinCheckbox.isChecked()) {
		    	                    WPLog.d(TAG, "Location returned AFTER checkin checkbox is clicked, processing");
		    	                    handleCheckinLogic(finalLoc);
		    	                }
		    	                else {
		    	                    WPLog.d(TAG, "Location returned BEFORE checkin checkbox is clicked, so no need to proceed further");
		    	                }
		    	            }
		    	        });
	        }
	    } // end of locationResult
		
	    /**
	     * The fallback lookup and the dialog run in a posted runnable, on the main thread.
	     */
	    public void locationRequestFailed(int errorCode) {
	        WPLog.w(TAG, "failure to retrieve location, error code: " + errorCode);
	        SearchResultDetails.this.mHandler.post(new Runnable() {
		    	            public void run() {
                    Location location = SearchResultDetails.this.mCheckinLocationManager.getLastKnownLocation(((int)CheckinTimeUtil.getTimeInterval())/2);
		    	        
		    	                // A found location goes through locationResult, which posts once
		    	                // more and checks the checkbox.
		    	                if (location != null) {
		    	                    CheckinLocationListener.this.locationResult(location);
		    	                }
		    	                else {
		    	                    // Passing null removes the listener and does nothing more, as
		    	                    // handleCheckinLogic takes its warning branch.
		    	                    handleCheckinLogic(null);
		    	            
		    	                    int error = R.string.error_location_request_timeout;
		    	                    // Only the no-providers code gets its own message; every other
		    	                    // code shows the timeout message.
		    	                    if (errorCode == WPLocationManager.ERROR_CODE_NO_PROVIDERS_AVAILABLE) {
		    	                        error = R.string.error_location_no_providers;
		    	                    }
                        // user may have clicked out of the page or something, reset the state
                        // so that if its selected again, it'll kick off correctly
                        SearchResultDetails.this.setStateAndUpdateUI(mListing.uid, CheckinState.BEGIN);
		    	    
                        AlertDialog dialog
                            = new AlertDialog.Builder(mView)
                            .setCancelable(true)
                            .setMessage(error)
                            .setNeutralButton(R.string.ok, null)
                            .create();
		    	    
                        dialog.show();
                    }
		    	            }
		    	        });
	    } // end locationRequestFailed
	}

    /**
     * Inflates the app-wide menu; selections go to AppUtils first and fall back to the default
     * handling.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.localicious_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (AppUtils.handleOptionsItemSelected(this, item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Use a 32-bit window format
        window.setFormat(PixelFormat.RGBA_8888); 
    }
	
    /**
     * Fills every section from the given listing, hiding most sections that have no data, so a
     * refill can hide what an earlier listing showed; at the end mListing becomes this listing,
     * the checkin location is refreshed and the map is rebuilt when doMapView is true.
     */
    private void updateScreen(BusinessListing listing, boolean doMapView) {
        // Fill Details Business Name
        mBusinessName.setText(Html.fromHtml(listing.displayName));

        // The checkin section is hidden when all five counts are zero and shown when any one is
        // above zero.
        if ((listing.hereNowCount == 0) &&
            (listing.friendCount == 0) &&
            (listing.commentCount == 0) &&
            (listing.userCount == 0) &&
            (listing.checkinCount == 0 ))
        {
            WPLog.d(TAG, "NO foursquare info found, NOT showing the checkin box");
            mCheckinLayout.setVisibility(View.GONE);
        }
        else
        {
            WPLog.d(TAG, "FOUND foursquare info, showing the checkin box");
            mCheckinLayout.setVisibility(View.VISIBLE);
        }

        if ( !TextUtils.isEmpty(listing.tagline) ) {
            mTagline.setText(Html.fromHtml(listing.tagline));
            mTagline.setVisibility(View.VISIBLE);
        } else {
            mTagline.setVisibility(View.GONE);
        }

        // A null from getHoursToday hides today's hours.
        String hoursToday = listing.getHoursToday();
        if ( hoursToday != null ) {
            mHoursToday.setVisibility(View.VISIBLE);
            mHoursToday.setText(hoursToday);
        }
        else {
            mHoursToday.setVisibility(View.GONE);
        }


        // Fill Details Rating
        if (listing.reviewSummary != null &&
            listing.reviewSummary.reviewCount > 0 &&
            listing.reviewSummary.averageRating > 0)
        {
            // Stars need both a review count and an average above zero, and the average is
            // truncated, e.g. 3.8 shows 3 stars; without them, hasLocationStats shows the icon
            // instead, and otherwise neither shows.
            mRating.setRating((int) listing.reviewSummary.averageRating);
            mRating.setVisibility(View.VISIBLE);
            mFoursquare.setVisibility(View.GONE);
        } else if(listing.hasLocationStats) {
            mFoursquare.setVisibility(View.VISIBLE);
            mRating.setVisibility(View.GONE);
        } else {
            mRating.setVisibility(View.GONE);
            mFoursquare.setVisibility(View.GONE);
        }

        // Fill Details Rating text
        if ( listing.checkinCount > 0 ){
            // A checkin count above zero takes the text over reviews, with a singular string for
            // exactly one.
            mRatingText.setVisibility(View.VISIBLE);
            if ( listing.checkinCount == 1 )
                mRatingText.setText(getString(R.string.one_checkin));
            else
                mRatingText.setText(String.format(getString(R.string.num_checkins), listing.checkinCount));

        }
        else if (listing.reviewSummary != null &&
            listing.reviewSummary.reviewCount > 0 &&
            listing.reviewSummary.averageRating > 0){
            // For reviews, a count of one uses the singular string; otherwise the number of loaded
            // reviews is preferred over reviewCount, e.g. count 12 with 5 loaded shows 5.
            mRatingText.setVisibility(View.VISIBLE);
            if ( listing.reviewSummary.reviewCount == 1){
                mRatingText.setText(getString(R.string.one_review));
            }
            else if (listing.reviewSummary.reviews != null) {
                mRatingText.setText(String.format(getString(R.string.num_reviews), listing.reviewSummary.reviews.length));
            }
            else {
                mRatingText.setText(String.format(getString(R.string.num_reviews), listing.reviewSummary.reviewCount));
            }
        }
        else {
        	mRatingText.setVisibility(View.GONE);
        }

        // Fill Details Phone /numbers
        if (listing.phones != null && listing.phones.length > 0)
        {

            // The first phone is the default; a later phone whose type contains PRIMARY replaces
            // it, the last such match winning, e.g. types MOBILE, PRIMARY show the second number.
            String formatted = listing.phones[0].formatPhoneNumberForDisplay();
            // get the primary number
            for (int i = 1; i < listing.phones.length; i++) {
                if ( listing.phones[i].type.contains("PRIMARY") ) {
                    formatted = listing.phones[i].formatPhoneNumberForDisplay();
                }
            }
                    // The button's click reaches onClick, which dials the number shown in
                    // mPhoneText.
                    mPhoneText.setText(formatted);
                    mPhoneText.setVisibility(View.VISIBLE);
                    mPhoneButton.setVisibility(View.VISIBLE);
                    mPhoneButton.setOnClickListener(this);
        } else {
            mPhoneButton.setVisibility(View.GONE);
            mPhoneText.setVisibility(View.GONE);
        }

        // Fill Details Display Address
        String displayAddress = listing.getDisplayableAddress();
        if ( !TextUtils.isEmpty(displayAddress) )
        {
            // Without geoData a geocode starts; its result sets geoData and refills the screen,
            // which then takes the first branch and shows the nearby button.
            mAddressText.setText(unescapedNewLine(displayAddress));
            if (listing.geoData != null)
            {
                mAddressText.setVisibility(View.VISIBLE);
            }
            else
            {
                WPGeoCoder locationFinder = new WPGeoCoder(getApplicationContext(), this);
                // result is going to come in at the callback geoCoderResult
                locationFinder.getAddressFromName(unescapedNewLine(displayAddress).toString());
                mAddressText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            mAddressText.setVisibility(View.GONE);
        }

        // Only the first neighborhood is shown.
        if (listing.neighborhoods != null && listing.neighborhoods.length > 0){
            mNeighborhoodLayout.setVisibility(View.VISIBLE);
            mNeighborhoodText.setText(listing.neighborhoods[0].name);
        }
        else{
            mNeighborhoodLayout.setVisibility(View.GONE);
        }

        // Fill Details URLs
        if (listing.websiteURLs != null && listing.websiteURLs.length > 0)
        {
            // The listener captures this listing and opens its first URL with ACTION_VIEW.
            mBusinessURLButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    UsageMonitor.registerUsage(getApplicationContext(), "ww_rq");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(listing.websiteURLs[0].url));
                    startActivity(intent);
                }
            });
            mBusinessURLButton.setVisibility(View.VISIBLE);
        }

        else if (mBusinessURLButton.getVisibility() != View.GONE){
        	// Without URLs the button is made INVISIBLE, keeping its space in the row, unless a
        	// layout change below has already made it GONE.
        	mBusinessURLButton.setVisibility(View.INVISIBLE);
        }

    // Fill Tips
        if (mNumReviewsShown == 0 && mNumCommentsShown == 0) {
            // The first fill loads the first batch; on later refills the views already added stay,
            // and when reviews are done and comments exist the footer is armed for comments.
            showNextBatchOfComments(listing);
        }
        else {
            if (mMoreReviews || listing.comments == null || listing.comments.length == 0) {
            }
            else {
                showLoadingMoreComments(listing);
            }
        }
        
        // The tips header shows only when at least one review or comment has been added.
        if (mNumReviewsShown == 0 && mNumCommentsShown == 0) {
            mTipsHeader.setVisibility(View.GONE);
        }
        else {
            mTipsHeader.setVisibility(View.VISIBLE);
        }
        

        boolean hasDetails = false;
        // Fill Photo, it is shown once the image request is done
        if( listing.photos != null && listing.photos.length > 0 &&
            !TextUtils.isEmpty(listing.photos[0])){
                // The photo stays hidden until requestDone decodes the bytes; the ImageView
                // travels as the request's user data. A photo counts as a detail before it loads.
                hasDetails = true;
            mStorePhoto.setVisibility(View.GONE);
            WPRequest request = new WPRequest(this, listing.photos[0]);
            request.setUserData(mStorePhoto);
            request.process();
        }
        else {
            mStorePhoto.setVisibility(View.GONE);
        }

        // Set the Description, default to editorial if available
        boolean desc = false;
        // Editorial text wins over the description; with neither, the owner section is hidden.
        if (!TextUtils.isEmpty(listing.editorial)){
            mFromOwnerTitle.setVisibility(View.VISIBLE);
            mFromOwner.setVisibility(View.VISIBLE);
            mFullDescription = listing.editorial;
            desc = true;
        }
        else if (!TextUtils.isEmpty(listing.description)){
        	mFullDescription = listing.description;
        	mFromOwnerTitle.setVisibility(View.VISIBLE);
            mFromOwner.setVisibility(View.VISIBLE);
            desc = true;
        	}
        else {
            mFromOwnerTitle.setVisibility(View.GONE);
            mFromOwner.setVisibility(View.GONE);
        }

        if (desc) {
            hasDetails = true;
            // Text over 200 characters is cut with a read-more tail, and taps toggle it through
            // onClick, e.g. 350 characters show about the first 200, cut back to a space; shorter
            // text is shown whole with entities unescaped.
            if (mFullDescription.length() > 200) {
                //Implementing the readMore
                mReadMoreBoolean = true; // Text is in readMore state
                mFromOwner.setText(appendReadMoreString(mFullDescription));
                // Resetting OnclickListener depending on the readMore variable
                mFromOwner.setOnClickListener(this);
            }
            else {
                mFromOwner.setText(Html.fromHtml(unescapedHtml(mFullDescription)));
            }
        }

        // Hours are joined with line breaks for display; a second join with no separator and
        // spaces removed decides visibility, e.g. hours of " " and "  " give an empty string and
        // hide the section.
        if (listing.hours != null && listing.hours.length > 0) {
            String wholeHourList
                = CommonUtils.arrayToString(listing.hours, "<br/>");
            mStoreHours.setText(Html.fromHtml(wholeHourList));
            
            String scrubString = CommonUtils.arrayToString(listing.hours, "");
            // remove blank spaces to detect if hour information is provided
            if ((scrubString.replaceAll(" ", "").length() > 0))
            {
                mStoreHoursTitle.setVisibility(View.VISIBLE);
                mStoreHours.setVisibility(View.VISIBLE);
                hasDetails = true;
            }
            else
            {
                mStoreHoursTitle.setVisibility(View.GONE);
                mStoreHours.setVisibility(View.GONE);
            }
        }
        else {
            mStoreHoursTitle.setVisibility(View.GONE);
            mStoreHours.setVisibility(View.GONE);
        }

        // Payment types are shown as one comma-separated line.
        if (listing.paymentTypes != null && listing.paymentTypes.length > 0) {
                mPaymentTypes.setText(CommonUtils.arrayToString(listing.paymentTypes, ", "));
                mPaymentTypesTitle.setVisibility(View.VISIBLE);
                mPaymentTypes.setVisibility(View.VISIBLE);
                hasDetails = true;
        }
        else {
            mPaymentTypesTitle.setVisibility(View.GONE);
            mPaymentTypes.setVisibility(View.GONE);
        }

        // The details header shows when a photo, a description, non-blank hours or payment types
        // were found.
        if (hasDetails) {
            mStoreDetailsHeader.setVisibility(View.VISIBLE);
        }
        else {
            mStoreDetailsHeader.setVisibility(View.GONE);
        }

        // Fill Details Attribution
        if (!listing.isPremium || TextUtils.isEmpty(listing.attribution)) {
            // Attribution is shown only for premium listings that have attribution text.
            mAttribution.setVisibility(View.GONE);
        }
        else {
            mAttribution.setVisibility(View.VISIBLE);
            mAttribution.setText(listing.attribution);
        }


        // Summary
        mSummary.setVisibility(View.GONE);
        mSummaryHeader.setVisibility(View.GONE);

        // The share button reports usage and an SMS event, then hands the current listing, the app
        // name, a header layout and an app id from AppConfig to ShareHelper.
        mShareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    UsageMonitor.registerUsage(getApplicationContext(),
                                               "na_sh");
                    EventReporter.getInstance(mSearchConfig).reportEvent(EventReporter.EVENT_TYPE_SMS, mListing);
                    ShareHelper.shareListing(SearchResultDetails.this,
                                             AppConfig.getInstance(
                                                 SearchResultDetails.this.getApplicationContext())
                                             .getFacebookAppId(),
                                             mListing,
                                             getResources().getString(R.string.app_name),
                                             R.layout.localicious_header);
                }
            });

        // Only the first menu is used; when its type is set and is not "menu" in any letter case,
        // the button gets the services label and icon, sized to the bounds of its existing left
        // drawable.
        if (listing.menus != null) {
            if (listing.menus[0].type != null && !listing.menus[0].type.equalsIgnoreCase("menu")) {
                Drawable [] drawables = mMenuButton.getCompoundDrawables();
                Drawable servicesIcon = getResources().getDrawable(R.drawable.ic_services_small);
                servicesIcon.setBounds(drawables[0].getBounds());
                mMenuButton.setCompoundDrawables(servicesIcon, null, null, null);
                mMenuButton.setText(R.string.services);
            }

            // The button opens MenuActivity with the first menu and the business name.
            mMenuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    UsageMonitor.registerUsage(getApplicationContext(), "bs_menu");
                    Intent intent = MenuActivity.CreateMenuIntent(getApplicationContext(), listing.menus[0], mListing.displayName);
                    startActivity(intent);
                }
            });

            // If there's no business url, then layout the buttons differently.
            if (mBusinessURLButton.getVisibility() != View.VISIBLE &&
                mExtraButtonLayout.getVisibility() != View.GONE)
            {
                // With no visible URL button and the extra row still shown, the menu button moves
                // into the main row, the URL button collapses and the extra row is hidden; the
                // extra row's check keeps this to one move across refills.
                mBusinessURLButton.setVisibility(View.GONE);
                mExtraButtonLayout.removeView(mMenuButton);
                mButtonLayout.addView(mMenuButton);
                mExtraButtonLayout.setVisibility(View.GONE);
            }
        }
        else {
	            // With no menus, the row holding the menu button is hidden.
	            mExtraButtonLayout.setVisibility(View.GONE);
	        }


        final Activity detailsActivity = this;
        
        // The contact intent is built from the listing when tapped; a null intent starts nothing.
        mAddToContactsButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    UsageMonitor.registerUsage(getApplicationContext(), "ac_rq");
                    Intent intent
                        = WPContactAccessor.getInstance().getContactUpdaterIntent(WPContact.fromListing(listing),
                                                                                  detailsActivity);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            });

        // Nearby button
        if (listing != null && listing.geoData != null) {
            // The nearby button shows only with geoData; its click rechecks mListing, since a
            // refill may have replaced the listing.
            mNearbyButton.setVisibility(View.VISIBLE);
            mNearbyButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mListing != null && mListing.geoData != null) {
                            UsageMonitor.registerUsage(getApplicationContext(), "bs_nr_ld");
                            Intent intent = new Intent(SearchResultDetails.this, SearchResultsView.class);
                            intent.putExtra(SearchResultsView.NEARBY_SEARCH, true);
                            intent.putExtra(SearchResultsView.NEARBY_LATITUDE, mListing.geoData.latitude);
                            intent.putExtra(SearchResultsView.NEARBY_LONGITUDE, mListing.geoData.longitude);
                            // A first neighborhood with an id is passed to the nearby search and
                            // stored as the last location entry, marked as a NEIGHBORHOOD.
                            if (mListing.neighborhoods != null && mListing.neighborhoods.length > 0)
                            {
                                if (!TextUtils.isEmpty(mListing.neighborhoods[0].id))
                                {
                                    intent.putExtra(SearchResultsView.NEARBY_NEIGHBORHOOD, mListing.neighborhoods[0].id);
                                    mListing.neighborhoods[0].locationType = LocationType.NEIGHBORHOOD;
                                    // now write it into the preferences so that it can be retrieved
                                    AppPreferenceUtil.getInstance(getApplicationContext()).setLastLocationEntry(mListing.neighborhoods[0]); 
                                }
                            }
                            
                            startActivity(intent);
                        }
                    }
                });
        }
        else {
            // Without geoData the nearby button hides; an INVISIBLE URL button collapses to GONE.
            mNearbyButton.setVisibility(View.GONE);
			
            // If there's no business url, then layout the buttons differently.
            if (mBusinessURLButton.getVisibility() == View.INVISIBLE)
            {
                mBusinessURLButton.setVisibility(View.GONE);
            }
			
            // With a visible URL button, the nearby button is kept INVISIBLE and moved to the end
            // of the row, so it still takes its share of the row's space.
            if (mBusinessURLButton.getVisibility() == View.VISIBLE)
            {
                mNearbyButton.setVisibility(View.INVISIBLE);
                mButtonLayout.removeView(mNearbyButton);
                mButtonLayout.addView(mNearbyButton);
            }
        }

        // Set before setUpLocationForCheckin and the report view, which both read mListing.
        mListing = listing;

        // Set listing values for checkin
        setUpLocationForCheckin();
		
        // Filling in Details Report Listing
        mReportListingView.setListing(mListing, mSearchConfig);

        // Only onCreate asks for the map; refills keep the existing pin.
        if (doMapView)
        {
            loadDataIntoMap();
        }		
    } // end updateScreen


    // Implementing expand and collapse for usage of business
    private Spanned appendReadMoreString(String text){
        // Callers pass only text over 200 characters, so the cut at 200 is in range; the cut then
        // moves back to the last space after index 0, e.g. a space at 193 leaves 193 characters.
        text =  text.substring(0,200);
        int i = text.lastIndexOf(" ");
        if(i > 0)
            text = text.substring(0,i);
    	Spannable readMore = new SpannableString(getResources().getString(R.string.read_more));
    	int sizeofReadMore = getResources().getString(R.string.read_more).length();
    	// The last four characters of the read-more string get the blue colour and underline.
    	readMore.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), sizeofReadMore-4, sizeofReadMore, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	readMore.setSpan(new UnderlineSpan(), sizeofReadMore-4, sizeofReadMore, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	// The styled string is turned into HTML and its paragraph tags are removed, so it joins
    	// the text on the same line.
    	return Html.fromHtml(unescapedHtml(text) + " " +  Html.toHtml(readMore).replace("<p>","").replace("</p>","") );

    }

    /**
     * Shows the whole text followed by the read-less string, whose last four characters are styled
     * as in appendReadMoreString.
     */
    private Spanned appendReadLessString(String text){
    	Spannable readLess = new SpannableString(getResources().getString(R.string.read_less));
    	int sizeofReadLess = getResources().getString(R.string.read_less).length();
    	readLess.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), sizeofReadLess-4, sizeofReadLess, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	readLess.setSpan(new UnderlineSpan(), sizeofReadLess-4, sizeofReadLess, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	return Html.fromHtml(unescapedHtml(text) + " " +  Html.toHtml(readLess).replace("<p>","").replace("</p>","") );
    }

    /**
     * Replaces the common HTML entities with their characters and literal backslash-n pairs with
     * line breaks, e.g. "Tom&#39;s &amp; Co" becomes "Tom's & Co"; most callers pass the result to
     * Html.fromHtml.
     */
    private String unescapedHtml(String html){
        return html.replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&#039;", "'")
            .replace("&#39;", "'")
            .replace("&quot;", "\"")
            .replace("&lt;", "<")
            .replace("&apos;", "'")
            .replace("\\n", "\n");
    }
	
    /**
     * Changes only the two-character backslash-n sequence, leaving any other escapes as they are.
     */
    private String unescapedNewLine(String html){
        return html.replace("\\n", "\n");
    }
	
    /**
     * Reviews are shown first, five per call; comments, also five per call, start only once every
     * review is shown. E.g. 7 reviews and 3 comments: the first call adds reviews 0 to 4, the
     * second reviews 5 and 6, the third the comments at positions 7 to 9, after which the footer
     * hides.
     */
    private void showNextBatchOfComments(final BusinessListing listing) {
        
        int reviewsLength = 0;
        int commentsLength = 0;
        if (listing.reviewSummary != null && listing.reviewSummary.reviews != null) {
            reviewsLength = listing.reviewSummary.reviews.length;
        }

        if (listing.comments != null) {
            commentsLength = listing.comments.length;
        }

        // Show 5 more reviews
        if (reviewsLength > 0 &&
            mNumReviewsShown < listing.reviewSummary.reviews.length)
        {
            // e.g. 3 reviews shown of 7 gives an end of min(8, 7) = 7.
            int rend = mNumReviewsShown + 5;
                rend = Math.min(rend, listing.reviewSummary.reviews.length);

            // Created once and shared by reviews and comments; the capacity is only a starting
            // size.
            if (mReviewReadMore == null)
            {
                mReviewReadMore = new ArrayList<Boolean>(rend);
            }
            
            for (int i = mNumReviewsShown; i < rend; i ++) {
                View v
                    = mLayoutInflater.inflate(R.layout.review_item,
                                              null,
                                              false);

                WPRatingView rating = (WPRatingView) v.findViewById(R.id.review_rating);
                int ratingNum = listing.reviewSummary.reviews[i].rating;
                // A rating of zero or less hides the stars.
                if (ratingNum > 0 ) {
                    rating.setRating(ratingNum);
                }
                else {
                    rating.setVisibility(View.GONE);
                }
                TextView title
                    = (TextView) v.findViewById(R.id.review_title);
                String titleStr = listing.reviewSummary.reviews[i].title;
                if (titleStr != null) {
                    title.setText(unescapedHtml(titleStr));
                }
                else {
                    title.setVisibility(View.GONE);
                }
                TextView username
                    = (TextView) v.findViewById(R.id.review_username);

                String user = listing.reviewSummary.reviews[i].userName;
                if(user != null)
                    username.setText(getByUserNameString(user));
                else
                {
                    username.setVisibility(View.GONE);
                }
                final TextView text
                    = (TextView) v.findViewById(R.id.review_text);
               // Excerpts over 200 characters get a toggle whose flag is read at this index;
               // expanding reports a review event, collapsing does not.
               final String review =listing.reviewSummary.reviews[i].excerpt;
               final int idx = i;
               if(review.length() > 200){
            	   mReviewReadMore.add(idx, true);
                       text.setClickable(true);
                       text.setText( appendReadMoreString(review));
                       text.setOnClickListener(new View.OnClickListener() {

                           public void onClick(View v) {
                               if (mReviewReadMore.get(idx)){
                                   EventReporter.getInstance(mSearchConfig).reportEvent(EventReporter.EVENT_TYPE_REVIEW, mListing);
                                   text.setText(appendReadLessString(review));
                                   mReviewReadMore.set(idx, false);
                               }
                               else{
                                   text.setText(appendReadMoreString(review));
                                   mReviewReadMore.set(idx, true);
                               }

                           }
                       });


               }
               else {
            	   mReviewReadMore.add(idx, false);
                       text.setText(Html.fromHtml(unescapedHtml(review)));
               }
                
                // Inserting at i keeps reviews in order at the top, ahead of any comments.
                mTipsLayout.addView(v, i);
            }
            mNumReviewsShown = rend;
            // With reviews left, the footer loads more reviews; after the last batch,
            // mMoreComments follows whether comments exist, and a null comment list clears both
            // flags.
            if ( rend < listing.reviewSummary.reviews.length ) {
                mMoreReviews = true;
            }
            else if (listing.comments != null) {
                mMoreReviews = false;
                if (listing.comments.length > 0) {
                    mMoreComments = true;
                }
                else {
                    mMoreComments = false;
                }
            }
            else {
                mMoreReviews = false;
                mMoreComments = false;
            }
        } // Show 5 more comments
        else if (commentsLength > 0) {
            // e.g. 5 comments shown of 8 gives an end of min(10, 8) = 8.
            int cend = mNumCommentsShown + 5;
                cend = Math.min(cend, listing.comments.length);

            if (mReviewReadMore == null)
            {
                mReviewReadMore = new ArrayList<Boolean>(cend);
            }
            
            for (int i = mNumCommentsShown; i < cend; i ++) {
                View v
                    = mLayoutInflater.inflate(R.layout.comment_item,
                                              null,
                                              false);
                final TextView comment
                    = (TextView) v.findViewById(R.id.comment_text);
                final String commentText = listing.comments[i].text;
                // Comment flags follow the review flags, as comment views follow the reviews.
                final int idx = mNumReviewsShown + i;
                if (commentText.length() > 200){
                    mReviewReadMore.add(idx, true);
                         		 comment.setClickable(true);
                         		 comment.setText( appendReadMoreString(commentText));

                         		 comment.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        if (mReviewReadMore.get(idx)){
                                            comment.setText(appendReadLessString(commentText));
                                            mReviewReadMore.set(idx, false);
                                         }
                                        else{
                                            comment.setText(appendReadMoreString(commentText));
                                            mReviewReadMore.set(idx, true);
                                         }
                                    }
                               });

                         	   }
                        else {
                    mReviewReadMore.add(idx, false);
                 comment.setText(Html.fromHtml(unescapedHtml(commentText)));
                        }
                
                TextView author
                    = (TextView) v.findViewById(R.id.comment_author);
                // Author name and avatar; the image loads through WPRequest and is shown by
                // requestDone.
                author.setText(listing.comments[i].user.name);
                
                ImageView img
                    = (ImageView) v.findViewById(R.id.comment_image);
                WPRequest request
                    = new WPRequest(this, listing.comments[i].user.imageUrl);
                request.setUserData(img);
                request.process();
                // Offset by the shown reviews, so comments come after them.
                mTipsLayout.addView(v, mNumReviewsShown + i);
            }
            mNumCommentsShown = cend;
            // More comments arm the footer for comments; mMoreReviews is cleared as the reviews
            // are finished.
            if ( cend < listing.comments.length ) {
                mMoreReviews = false;
                mMoreComments = true;
            }
            else {
                mMoreComments = false;
            }
        }
        // The flags set above pick the footer's next action, and with neither set the footer
        // hides.
        if ( mMoreReviews ) {
            showLoadingMoreReviews ( listing );
        }
        else if ( mMoreComments ) {
            showLoadingMoreComments ( listing );
        }
        else {
            mShowMoreReviews.setVisibility(View.GONE);
        }
    }
    


    /**
     * Shows the footer and makes each click load the next batch for the same listing.
     */
    private void showLoadingMoreReviews ( final BusinessListing listing ) {
        mShowMoreReviews.setVisibility(View.VISIBLE);
        mShowMoreReviews.setClickable(true);
        mShowMoreReviews.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showNextBatchOfComments(listing);
                }
            });
    }

    /**
     * Same click behaviour as for reviews, with the comments text on the footer.
     */
    private void showLoadingMoreComments ( final BusinessListing listing ) {
        showLoadingMoreReviews (listing);
        mShowMoreReviews.setText(R.string.loading_more_comments);
    }

    /**
     * "by " plus the name; the first span covers "by" in light grey and the second covers the name
     * in orange, e.g. "Ann" gives "by Ann" with characters 3 to 6 orange.
     */
    private Spannable getByUserNameString(String userName){
    	Spannable byUser = new SpannableString("by "+userName );
    	int len = userName.length();
    	byUser.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.very_light_grey)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	byUser.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 3, len+3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	return byUser;
    	}


    /**
     * Shows no wait dialog of its own; a success with exactly one listing replaces mListing,
     * refills without the map, closes any wait dialog and updates that listing's recent-results
     * entry. Other success counts change nothing.
     */
    private void doDetailsSearch(String businessListingID) {
        BusinessSearch search
            = new BusinessSearch(AppConfigUtil.getSearchConfig(this.getApplicationContext()));

        SearchListener<BusinessListing> listener
            = new SearchListener<BusinessListing>() {
                public void searchSucceeded (final ArrayList<BusinessListing> results) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (results != null && results.size() == 1) {

                                mListing = results.get(0);
                                updateScreen(mListing, false);
                                cancelWaitDialog();
                                RecentResultsStore.getInstance(getApplicationContext()).updateResultStore(mListing, mListing.uid );
                            }
                        }
                    });
                }

                // Refinement and failure only close any wait dialog and leave the screen as it is.
                public void searchRequiresRefinement
                    (ArrayList<Result> suggestions, int type) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            cancelWaitDialog();
                        }
                    });
                }

                public void searchFailed(int error, Exception e) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            cancelWaitDialog();
                        }
                    });
                }
            };

        search.getBusinessDetails(listener, businessListingID, null, null);
    }

    /**
     * Shows the wait dialog first; every outcome closes it, and only a single returned listing
     * refills the screen.
     */
    private void doProviderSearch(String businessListingID, String provider) {
        showWaitDialog();
        BusinessSearch search
            = new BusinessSearch(AppConfigUtil.getSearchConfig(this.getApplicationContext()));

        SearchListener<BusinessListing> listener
            = new SearchListener<BusinessListing>() {
                public void searchSucceeded (final ArrayList<BusinessListing> results) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (results != null && results.size() == 1) {

                                mListing = results.get(0);
                                updateScreen(mListing, false);
                            }
                            cancelWaitDialog();
                        }
                    });
                }

                public void searchRequiresRefinement
                    (ArrayList<Result> suggestions, int type) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            cancelWaitDialog();
                        }
                    });
                }

                public void searchFailed(int error, Exception e) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            cancelWaitDialog();
                        }
                    });
                }
            };

        // Do the search for the given listing ID and given provider ID
        search.getBusinessDetails(listener, businessListingID, provider, null);
    }

    /**
     * The scroll view is hidden while waiting and shown again by cancelWaitDialog.
     */
    private void showWaitDialog() {
        if (mWaitDialog == null) {
            mWaitDialog = ProgressDialog.show(this, "", getString(R.string.searching), true );
        }
        else {
            mWaitDialog.show();
        }
        mScrollView.setVisibility(View.GONE);

    }

    private void cancelWaitDialog()
    {
        if (mWaitDialog != null)
        {
            mWaitDialog.dismiss();
        }
        // we may have just turned back on the map, so check by the map view
        if (!mMapView.isShown())
            mScrollView.setVisibility(View.VISIBLE);
    }
    // Image loading
    public void requestDone(final WPRequest request)
    {
        // Decodes the downloaded bytes and shows them in the ImageView carried as user data,
        // either the store photo or a commenter's avatar.
        mHandler.post(new Runnable()
        {
            public void run()
            {
                ImageView imgView = (ImageView)request.getUserData();
                Bitmap bm = BitmapFactory.decodeByteArray(request.getResultBytes(), 0, request.bytesRead());
                imgView.setImageBitmap(bm);
                imgView.setVisibility(View.VISIBLE);
            }   
        });
    }

    /**
     * A failed request changes nothing, so the store photo stays GONE.
     */
    public void requestFailed(WPRequest r, Exception e) {
    }

    public void onClick(View v) {
        if ( v == mPhoneButton ) {
            UsageMonitor.registerUsage(getApplicationContext(), "bs_ca");
            EventReporter.getInstance(mSearchConfig).reportEvent(EventReporter.EVENT_TYPE_CALL, mListing);
            // ACTION_DIAL with the shown number opens the dialer with it filled in.
            Uri uri = Uri.parse ( "tel:" + mPhoneText.getText() );
            Intent intent = new Intent( Intent.ACTION_DIAL );
            intent.setData(uri);
            startActivity(intent);
        }
        else if (v == mFromOwner){
        	// Taps on the description switch between the full text and the cut text; only
        	// expanding reports a description event.
        	if (mReadMoreBoolean == true) {
        		EventReporter.getInstance(mSearchConfig).reportEvent(EventReporter.EVENT_TYPE_DESCRIPTION, mListing);
        		mReadMoreBoolean = false;
        		mFromOwner.setText(appendReadLessString(mFullDescription));
        	}
        	else{
        		mReadMoreBoolean = true;
        		mFromOwner.setText(appendReadMoreString(mFullDescription));
        	}
        }
    }

    /**
     * Converts degrees to the integer microdegrees GeoPoint uses, truncating, e.g. 37.4221 gives
     * 37422100.
     */
    void setGeoPoint(double latitude, double longitude) {
        mPt = new GeoPoint(
                           (int) (latitude * 1E6),
                           (int) (longitude * 1E6));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // New managers replace the ones onPause closed; initCheckinRelatedElements then rebuilds
        // the checkin listeners and refreshes the checkin widgets from the stored state.
        mSearchDetailsLocationManager = new WPLocationManager(getApplicationContext());

        mCheckinLocationManager  = new WPLocationManager(getApplicationContext());

        WPLog.d(TAG, "Executing onResume - and executing initCheckinRelatedElements");
        initCheckinRelatedElements();
	     
        if(mSrcOverlay!=null) {
            mSrcOverlay.enableCompass();
            mSrcOverlay.enableMyLocation();
        }

        // Counts the return to the foreground, then shows the rate prompt if it is allowed.
        AppPreferenceUtil.getInstance(getApplicationContext()).incrementBringToForegroundCountTimestampSensitive();
        PromptToRateDialog.showIfAllowed(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(mSrcOverlay!=null) {
	        mSrcOverlay.disableCompass();
	        mSrcOverlay.disableMyLocation();
        }

        // Both location managers are closed here and recreated by the next onResume.
        mSearchDetailsLocationManager.close();
        mCheckinLocationManager.close();

        PromptToRateDialog.dismiss(this);
    }

    /**
     * No route is drawn on this map.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Back with the drawer closed, that is with the map uncovered, reopens the drawer and consumes
     * the key; any other key, or back with the drawer open, gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        
        // Back reopens the drawer when it is closed
        if (keyCode == KeyEvent.KEYCODE_BACK &&
            !mDrawer.isOpened())
        {
            mDrawer.open();
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /** ---WPGeoCoder callback ---> 
     * Takes the coordinates of the found address as the listing's location
     * and refreshes the screen on the UI thread.
     * @param location   Location found by the geocoder
     * @param foundAddress  Address found by the geocoder
     */
    public void geoCoderResult(Location location, final Address foundAddress) {
        mHandler.post(new Runnable() {
            public void run() {
                // Only foundAddress is used. The listing takes its coordinates and the screen
                // refreshes without reloading the map. A lookup that found nothing changes nothing.
                if (foundAddress == null) {
                    return;
                }
                GeoLocation point = new GeoLocation();
                point.latitude = foundAddress.getLatitude();
                point.longitude = foundAddress.getLongitude();
                // Setting geoData before the refill makes updateScreen show the address without
                // another geocode and show the nearby button.
                mListing.geoData = point;
                updateScreen(mListing, false);
                setUpLocationForCheckin();
            }
        });
    }

    /**
     * A balloon opening while the drawer is open clears mTapOnMapPin and closes the drawer, so
     * onDrawerClosed uncovers the map without tapping the pin again.
     */
    @Override
    public void overlayShown(ListingOverlayItem item)
    {
       if (mDrawer.isOpened())
       {
           mTapOnMapPin = false;
           mDrawer.close();
       }
    }

    /**
     * Nothing happens when a balloon is dismissed.
     */
    @Override
  	public void overlayDismissed()
    {
    }

    /**
     * Closes the drawer and leaves mTapOnMapPin as it is, so onDrawerClosed may tap the pin to
     * show its balloon.
     */
    @Override
	public void overlayTouched()
    {
    	if (mDrawer.isOpened())
      	{
            mDrawer.close();
    	}
    }

    
} // end of  SearchResultDetails class
