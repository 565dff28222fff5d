/*
 * Search box widget with optional side images, a text field, a location pill and an auto-locate
 * button; it forwards taps to a WPActionEditViewListener. Auto-location runs as a chain:
 * autoLocate enters searching state and asks WPLocationManager for the device location.
 * locationResult or locationRequestFailed post back through a Handler and hand a position to
 * NeighborhoodFinder. Its searchResult callback saves the place as the last location entry and
 * tells the listener. mSearchingForLocation, the spinner and the manager listener registration
 * change together, only in updateLocationState.
 */
package com.galvanor.localicious.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvanor.data.WPLocationAutoSuggest;
import com.galvanor.geoservices.WPLocationManager;
import com.galvanor.localicious.R;
import com.galvanor.localicious.util.AppPreferenceUtil;
import com.galvanor.localicious.util.AppUtils;
import com.galvanor.localicious.util.NeighborhoodFinder;
import com.galvanor.service.data.Location;
import com.galvanor.util.WPLog;

/**
 * Search widget which displays the text box and search button with auto location button, if available.
 */
public class WPActionEditView extends LinearLayout implements View.OnClickListener,
        WPLocationManager.WPLocationListener, NeighborhoodFinder.OnNeighborhoodFindListener {

    /**
     * The two click callbacks receive this widget rather than the tapped child view.
     */
    public interface WPActionEditViewListener {
        void onWPActionEditTextClick(View view);

        void onWPActionEditRightImageClick(View view);

        void onWPActionEditLocationChanged();
    }

    private ImageView mLeftImgView;
    private ImageView mRightImgView;
    private TextView mTextView;
    private Button mPillButton;
    private WPActionEditViewListener mListener;
    private WPLocationManager mWPLocationManager;
    /**
     * True from autoLocate until a result or failure ends the lookup; autoLocate ignores calls
     * while it is set.
     */
    private boolean mSearchingForLocation;
    /**
     * Created in the constructor, so posted Runnables run on the thread that built the view.
     */
    private android.os.Handler mHandler;
    private Context mContext;
    private ImageView mLocationImgView;
    private ProgressBar mLocationProgressBar;
    private RelativeLayout mLayout;

    /**
     * Only this two-argument constructor exists, so the widget is built from XML layouts.
     * createEditSearchView must run first because the styled attributes below write into the image
     * and text views it looks up.
     */
    public WPActionEditView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        createEditSearchView(context, attrs);
        mContext = context;
        mHandler = new Handler();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WPEditSearchView);

        // attribute indices: 0 left image, 1 right image, 2 search text, 3 search hint
        Drawable leftSideImgSrc = a.getDrawable(R.styleable.WPEditSearchView_leftSideImageSrc);
        // Side images keep their layout visibility unless the attribute supplies a drawable; only
        // the right image gets a click listener, and only in that case.
        if (leftSideImgSrc != null) {
            mLeftImgView.setVisibility(View.VISIBLE);
            mLeftImgView.setImageDrawable(leftSideImgSrc);
        }

        Drawable rightSideImgSrc = a.getDrawable(R.styleable.WPEditSearchView_rightSideImageSrc);
        if (rightSideImgSrc != null) {
            mRightImgView.setVisibility(View.VISIBLE);
            mRightImgView.setImageDrawable(rightSideImgSrc);
            mRightImgView.setOnClickListener(this);
        }

        CharSequence searchText = a.getString(R.styleable.WPEditSearchView_searchText);
        if (searchText != null) {
            mTextView.setText(searchText);
        }

        CharSequence searchHint = a.getString(R.styleable.WPEditSearchView_searchHint);
        if (searchHint != null) {
            mTextView.setHint(searchHint);
        }
        // A TypedArray must be recycled after use, so every attribute is read before this.
        a.recycle();
        mTextView.setOnClickListener(this);
        mLayout = (RelativeLayout)(findViewById(R.id.textbox_wrapper));
        // The wrapper, text, right image, auto-locate icon and pill all route to onClick, which
        // tells them apart by id.
        mLayout.setOnClickListener(this);

        mLocationImgView = (ImageView)findViewById(R.id.actionEditAutoLocate);
        mLocationImgView.setClickable(true);
        mLocationImgView.setOnClickListener(this);
        mLocationProgressBar = (ProgressBar)findViewById(R.id.actionEditAutoLocateProgress);
        mPillButton = (Button) findViewById(R.id.actionEditRightPillView);
        mPillButton.setOnClickListener(this);
        // The manager is created here, but nothing listens to it until autoLocate registers this
        // view.
        mWPLocationManager = new WPLocationManager(mContext);
    }

    public void close() {
        mWPLocationManager.close();
    }

    private void createEditSearchView(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.wp_action_edit, this, true);
        mLeftImgView = (ImageView) view.findViewById(R.id.actionEditLeftImageView);
        mRightImgView = (ImageView) view.findViewById(R.id.actionEditRightImageView);
        mTextView = (TextView) view.findViewById(R.id.actionEditTextView);
    }

    /**
     * Enable the automatic location lookup button.
     */
    public void enableAutoLocation() {
    	// Uses the same reset as the end of a lookup, which shows the locate icon and drops any
    	// manager registration.
    	updateLocationState(false);
    }
    
    public void setPillText(String text) {
    	// Empty or null text hides the pill and brings back the right image, rather than showing
    	// an empty pill.
    	if(!TextUtils.isEmpty(text)) {
    		mPillButton.setText(text);
    		mPillButton.invalidate();
    		setPillVisibility(true);
    	}
    	else {
    		setPillVisibility(false);
    	}
    }
    
    public void setPillVisibility(boolean visible) {
    	// The pill and the right image are kept mutually exclusive: showing one hides the other.
    	if(visible) {
    		mPillButton.setVisibility(View.VISIBLE);
    		setRightImageVisibility(View.GONE);
    	}
    	else {
    		mPillButton.setVisibility(View.GONE);
    		setRightImageVisibility(View.VISIBLE);
    	}
    }
    
    private void updateLocationState(boolean started) {
        mSearchingForLocation = started;
    	// Registration follows the flag, so location callbacks reach this view only while a lookup
    	// is in progress, and the spinner replaces the icon for that time.
    	if(started) {
    		mWPLocationManager.addWPLocationListener(this);
    		mLocationImgView.setVisibility(View.GONE);
    		mLocationProgressBar.setVisibility(View.VISIBLE);
    	}
    	else {
    		mLocationImgView.setVisibility(View.VISIBLE);
    		mLocationProgressBar.setVisibility(View.GONE);
    		mWPLocationManager.removeWPLocationListener(this);
    	}
    }

    /**
     * Set the search text
     * @param resourceId id for a string resource
     */
    public void setSearchText(int resourceId) {
        mTextView.setText(resourceId);
    }

    /**
     * Set the search text
     * @param searchText text
     */
    public void setSearchText(String searchText) {
        mTextView.setText(searchText);
    }

    public void setRightImageVisibility(int visibility) {
        if (mRightImgView != null) {
            mRightImgView.setVisibility(visibility);
        }
    }

    public CharSequence getText() {
        return mTextView.getText();
    }

    public void setListener(WPActionEditViewListener listener) {
        mListener = listener;
    }
    
    public void autoLocate() {
    	// A second tap during a lookup does nothing, so only one request is pending at a time.
    	if(!mSearchingForLocation) {
    	    updateLocationState(true);
            mWPLocationManager.getDeviceLocation(0);
    	}
    }

    public boolean performSearchClick(View v) {
        boolean handled = false;
        if (mListener != null) {
            switch(v.getId()) {
                case R.id.textbox_wrapper:
                case R.id.actionEditTextView:
                    mListener.onWPActionEditTextClick(this);
                    break;
                case R.id.actionEditRightImageView:
                    mListener.onWPActionEditRightImageClick(this);
                    break;
                default:
                    break;
            }
            // Returns true whenever a listener is set, even for ids matched by no case, and false
            // only when there is no listener.
            handled = true;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textbox_wrapper:
            case R.id.actionEditTextView:
            case R.id.actionEditRightImageView:
                performSearchClick(v);
                break;
            case R.id.actionEditAutoLocate:
                autoLocate();
                break;
            case R.id.actionEditRightPillView:
                // A pill tap reverts to the saved city. The last location entry is rewritten as a
                // city: city Austin with state TX gives the name "Austin, TX", and a null state
                // gives just the city. Its id and geoLocation are cleared before it is saved back
                // and the listener is told. With no saved entry, only the pill is hidden.
                setPillVisibility(false);
                Location loc = AppPreferenceUtil.getInstance(mContext).getLastLocationEntry();
                if (loc != null) {
                    //We need to set the name to be City, State
                    //All of the filter stuff depends on this
                    if (loc.state == null) {
                        loc.name = loc.city;
                    } else {
                        loc.name = loc.city + ", " + loc.state;
                    }
                    loc.locationType = Location.LocationType.CITY;
                    loc.id = null;
                    loc.geoLocation = null;
                    AppPreferenceUtil.getInstance(mContext).setLastLocationEntry(loc);
                    if (mListener != null) {
                        mListener.onWPActionEditLocationChanged();
                    }
                }
                break;
        }
    }

    @Override
    public void locationResult(final android.location.Location location) {
    	WPLog.d("WPActionEditView", "successfully retrieved location");
    	// Posted so the UI changes run on the view's thread. A null location ends the lookup;
    	// otherwise the spinner stays up while NeighborhoodFinder resolves the place and reports
    	// back through searchResult.
    	mHandler.post(new Runnable() {
           
            @Override
            public void run() {
                if (location != null) {
                    NeighborhoodFinder hoodFinder = new NeighborhoodFinder(mContext, WPActionEditView.this);
                    hoodFinder.startNeighborhoodLookupWithFallbackToCity(location);
                }
                else {
                    updateLocationState(false);
                }
            }
        });
    }
    
    @Override
    public void locationRequestFailed(final int errorCode) {
    	WPLog.w("WPActionEditView", "failure to retrieve location, error code: " + errorCode);
    	mHandler.post(new Runnable() {
    		
    		@Override
    		public void run() {
    			// Before any error is shown, the manager's last known location is tried; if one
    			// exists it goes through locationResult, which posts again, and no error appears.
    			android.location.Location location = mWPLocationManager.getLastKnownLocation(60);
    			if(location != null) {
    				locationResult(location);
    			}
    			else {
                    updateLocationState(false);
    				// The timeout message is the default for every error code except the
    				// no-providers code.
    				int errorTxtResId = R.string.error_location_request_timeout;
    				// error code 0: no location providers available
    				if(errorCode == WPLocationManager.ERROR_CODE_NO_PROVIDERS_AVAILABLE) {
    					errorTxtResId = R.string.error_location_no_providers;
    				}

    				AlertDialog dlg = new AlertDialog.Builder(mContext)
    				.setCancelable(true)
    				.setMessage(errorTxtResId)
    				.setNeutralButton(R.string.cancel, null)
    				.create();
    			
    				dlg.show(); 
    			}
    		}
    	});
    }

    @Override
    public void searchResult(final WPLocationAutoSuggest location) {
    	mHandler.post(new Runnable() {
    		@Override
    		public void run() {
                // The lookup state is cleared even for a null result, but only a non-null place is
                // saved, applied through AppUtils and announced to the listener.
                WPActionEditView.this.updateLocationState(false);
    			if (location != null) {
    				AppPreferenceUtil.getInstance(mContext).setLastLocationEntry(location);
    				AppUtils.updateLocationFromPreference(mContext, WPActionEditView.this);
    				if (mListener != null) {
    					mListener.onWPActionEditLocationChanged();
    				}
    			} 
    		}
    	});
    }
}
