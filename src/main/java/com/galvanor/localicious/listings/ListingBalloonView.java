/*
 * Shows a popup over a map pin with a listing's name, address, star rating and a check-in or
 * review count, and opens directions or a details screen when tapped. The constructor inflates the
 * layout, looks up the device location (falling back to the last known one) and reverse-geocodes
 * it. The geocoder callback stores a street text in mCurrentLocation, which onClick later uses as
 * the start of a directions query. setData must run before onClick or gotoDetails, since both read
 * what it stores, and chain entries hide the address, directions, rating and counts.
 */
package com.galvanor.localicious.listings;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvanor.analytics.UsageMonitor;
import com.galvanor.geoservices.WPGeoCoder;
import com.galvanor.geoservices.WPLocationManager;
import com.galvanor.localicious.R;
import com.galvanor.localicious.activity.SearchResultDetails;
import com.galvanor.localicious.activity.SearchResultsView;
import com.galvanor.localicious.util.AppConfigUtil;
import com.galvanor.localicious.util.AppPreferenceUtil;
import com.galvanor.localicious.widget.WPRatingView;
import com.galvanor.service.EventReporter;
import com.galvanor.service.SearchConfig;
import com.galvanor.service.data.BusinessListing;
import com.galvanor.util.WPLog;

public class ListingBalloonView extends FrameLayout implements View.OnClickListener,
		WPGeoCoder.WPGeoCoderListener, WPLocationManager.WPLocationListener {

	private static String TAG = ListingBalloonView.class.getSimpleName();
	private LinearLayout mLayout;
	private Context mContext;
	private TextView mTitleView;
	private TextView mAddressView;

	private WPRatingView mRatingView;
	private TextView mCheckinView;

	/**
	 * Listing from the last setData call; null until then.
	 */
	private BusinessListing mlisting;
	private String mEventPackage;
	/**
	 * True when the item stands for a chain's nearest branch, which hides branch details and makes
	 * gotoDetails start a search instead.
	 */
	private boolean mBusinessChain;
	private Button mDirectionButton;
	/**
	 * Set only by geoCoderResult; stays null until a geocode with at least two address lines
	 * arrives.
	 */
	private String mCurrentLocation;

	public ListingBalloonView(Context context, int balloonBottomOffset,
			String eventPackage) {
		super(context);
		mContext = context;
		mEventPackage = eventPackage;
		// The bottom padding equals the offset given by the overlay, so the balloon body sits
		// above the marker image instead of over it.
		setPadding(10, 0, 10, balloonBottomOffset);

		mLayout = new LinearLayout(context);
		mLayout.setVisibility(View.VISIBLE);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing mLayout as root attaches the inflated views to it, so v is mLayout and the
		// lookups below search inside it.
		View v = inflater.inflate(R.layout.listing_balloon, mLayout);
		mTitleView = (TextView) v.findViewById(R.id.title);
		mAddressView = (TextView) v.findViewById(R.id.address);
		mRatingView = (WPRatingView) v.findViewById(R.id.rating);
		mCheckinView = (TextView) v.findViewById(R.id.checkins);
		mDirectionButton = (Button) v
				.findViewById(R.id.listing_balloon_direction);
		mDirectionButton.setOnClickListener(this);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;

		addView(mLayout, params);

		WPLocationManager wpLoc = new WPLocationManager(
				mContext.getApplicationContext());
		wpLoc.addWPLocationListener(this);
		// Tries the device location first and falls back to the last known one; when both are null
		// no geocoding starts here and only locationResult can start it.
		Location loc = wpLoc.getDeviceLocation(0);
		if (loc == null)
			loc = wpLoc.getLastKnownLocation(10);
		if (loc != null) {
			WPGeoCoder geoCoder = new WPGeoCoder(mContext, this);
			geoCoder.getAddressFromLocation(loc);
		}
	}

	public void setData(ListingOverlayItem item) {
		mLayout.setVisibility(View.VISIBLE);
		mlisting = item.getListing();
		mBusinessChain = item.isBusinessChain();

		if (mlisting.displayName != null) {
			mTitleView.setVisibility(View.VISIBLE);
			mTitleView.setText(mlisting.displayName);
		} else
			mTitleView.setVisibility(View.GONE);

		String addressText = mlisting.getDisplayableAddress();
		// Directions need a destination, so the button shows only when there is an address and the
		// item is not a chain.
		if (mBusinessChain || TextUtils.isEmpty(addressText)) {
			mDirectionButton.setVisibility(View.GONE);
			mAddressView.setVisibility(View.GONE);
		} else {
			// Literal backslash-n sequences in the address become real line breaks, e.g. "12 Main
			// St\\nSpringfield" shows on two lines.
			addressText = addressText.replace("\\n", "\n");
			mAddressView.setText(addressText);
			mAddressView.setVisibility(View.VISIBLE);
			mDirectionButton.setVisibility(View.VISIBLE);
		}

		// The rating shows only for a single listing with at least one review.
		if (mBusinessChain
				|| mlisting.reviewSummary == null
				|| mlisting.reviewSummary.reviewCount <= 0) {
			mRatingView.setVisibility(View.GONE);
		} else {
			// The cast truncates, so an average of 3.8 shows as 3 stars.
			mRatingView.setRating((int) mlisting.reviewSummary.averageRating);
			mRatingView.setVisibility(View.VISIBLE);
		}

		Context context = getContext();
		// Prefer the check-in count; fall back to the review count
		if (mBusinessChain || mlisting.checkinCount <= 0) {
			if (mBusinessChain
					|| mlisting.reviewSummary == null
					|| mlisting.reviewSummary.reviewCount <= 0) {
				mCheckinView.setVisibility(View.GONE);
			} else {
				mCheckinView.setVisibility(View.VISIBLE);
				// Exactly one uses the singular string; any other count fills the format string,
				// e.g. 5 reviews gives num_reviews with 5.
				if (mlisting.reviewSummary.reviewCount == 1) {
					mCheckinView.setText(context
							.getString(R.string.one_review));
				} else {
					mCheckinView.setText(String.format(
							context.getString(R.string.num_reviews),
							mlisting.reviewSummary.reviewCount));
				}
			}

		} else {
			mCheckinView.setVisibility(View.VISIBLE);
			if (mlisting.checkinCount == 1) {
				mCheckinView.setText(context.getString(R.string.one_checkin));
			} else {
				mCheckinView.setText(String.format(
						context.getString(R.string.num_checkins),
						mlisting.checkinCount));
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the direction button registers this listener in the constructor.
		if (v == mDirectionButton) {
			UsageMonitor.registerUsage(mContext, "mp_dir_rq");
			// The event is reported only when a non-empty event package was passed in.
			if (!TextUtils.isEmpty(mEventPackage)) {
				SearchConfig searchConfig = AppConfigUtil
						.getSearchConfig(mContext);

				EventReporter.getInstance(searchConfig).reportEvent("direction",
						mEventPackage);
			}
			// Before geocoding succeeds the start address is encoded as an empty string instead of
			// null.
			if (mCurrentLocation == null)
				mCurrentLocation = "";
			String daddr = mAddressView.getText().toString();
			// The destination is the address text as shown, with line breaks turned into spaces so
			// it fits one query parameter, e.g. "12 Main St\nSpringfield" becomes "12 Main St
			// Springfield".
			daddr = daddr.replace("\n", " ");
			String uri = "http://maps.google.com/maps?saddr="
					+ Uri.encode(mCurrentLocation) + "&daddr=" + Uri.encode(daddr);

			Intent webIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(uri));
			webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
			mContext.startActivity(webIntent);
		}
	}

	/**
	 * A single listing opens its details screen; a chain saves its display name as the last search
	 * entry and then opens the search results screen.
	 */
	public void gotoDetails() {
		if (!mBusinessChain) {
			Intent i = SearchResultDetails.CreateSearchResultDetailsIntent(
					mContext, mlisting, false);
			mContext.startActivity(i);
		} else {
			AppPreferenceUtil.getInstance(mContext)
					.setLastSearchEntry(mlisting.displayName);
			Intent i = new Intent(mContext, SearchResultsView.class);
			mContext.startActivity(i);
		}
	}

	@Override
	public void geoCoderResult(Location loc, Address addr) {
		if (addr != null && addr.getMaxAddressLineIndex() > 0) {
			mCurrentLocation = addr.getAddressLine(0) + " "
					+ addr.getAddressLine(1);
			WPLog.d(TAG, "Current location: " + mCurrentLocation);
		}
	}

	@Override
	public void locationResult(Location loc) {
		// Each location update starts a new reverse lookup whose result arrives in geoCoderResult.
		WPGeoCoder geoCoder = new WPGeoCoder(mContext, this);
		geoCoder.getAddressFromLocation(loc);
	}

	@Override
	public void locationRequestFailed(int errCode) {
		// A failed request is only logged, so mCurrentLocation keeps its earlier value or stays
		// null.
		WPLog.d(TAG, "Location Request Failed");
	}
}
