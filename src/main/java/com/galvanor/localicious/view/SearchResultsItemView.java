/*
 * Binds one BusinessListing into a search result row. setListing looks up the row's child views by
 * id and reports an impression. It then fills the name, the menu or services icon, tagline,
 * address, call button, stars or checkin icon, review or checkin count text, and either the
 * featured label or the distance. Each section sets visibility both ways, so a reused row never
 * keeps a view shown for an earlier listing. The call button's click handler captures the listing
 * and context, reports a call event and opens the dialer with a chosen number.
 */
package com.galvanor.localicious.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvanor.analytics.UsageMonitor;
import com.galvanor.localicious.R;
import com.galvanor.localicious.widget.WPRatingView;
import com.galvanor.service.EventReporter;
import com.galvanor.service.data.BusinessListing;

/**
 * View that renders a search result row
 */
public class SearchResultsItemView extends RelativeLayout {

    /**
     * gatherSubViews fills the child views on every setListing call, not in the constructors, so
     * they stay null until the first listing is bound.
     */
    TextView mNameView;
    ImageView mMenuIcon;
    TextView mDistanceView;
    TextView mAddressView;
    TextView mFeaturedTextView;
    TextView mTaglineTextView;
    ImageButton mCallButtonView;
    WPRatingView mRatingView;
    ImageView mFoursquareView;
    TextView mRatingTextView;
    /**
     * Kept from the last setListing call; the call button handler reads this field when clicked,
     * so it uses whichever reporter was set most recently.
     */
    EventReporter mEventReporter;

    public SearchResultsItemView(Context context) {
        super(context);
    }

    public SearchResultsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchResultsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Looks up each child by its layout id; a view missing from the inflated layout leaves its
     * field null.
     */
    private void gatherSubViews() {
        mNameView = (TextView) findViewById(R.id.search_result_business_name);
        mMenuIcon = (ImageView) findViewById(R.id.search_result_menu_indicator);
        mAddressView = (TextView) findViewById(R.id.search_result_business_address);
        mDistanceView = (TextView) findViewById(R.id.search_result_distance);
        mFeaturedTextView = (TextView) findViewById(R.id.search_result_featured);
        mTaglineTextView = (TextView) findViewById(R.id.search_result_tagline);
        mRatingView = (WPRatingView) findViewById(R.id.search_result_rating);
        mFoursquareView = (ImageView) findViewById(R.id.search_result_foursquare);
        mRatingTextView = (TextView) findViewById(R.id.search_result_rating_text);
        mCallButtonView = (ImageButton) findViewById(R.id.search_result_call_button);
    }

    /**
     * Set the data to display
     * @param listing business data
     * @param eventReporter reporter for impression and call events
     */
    public void setListing(final BusinessListing listing, EventReporter eventReporter) {
        // A null listing returns before anything is touched, so the row keeps what it showed
        // before.
        if (listing == null) {
            return;
        }
        mEventReporter = eventReporter;
        gatherSubViews();

        final Context context = getContext();

        // An impression is reported on each call with a non-null listing, so binding the same row
        // again reports again.
        if (mEventReporter != null) {
            mEventReporter.reportEvent("imp", listing);
        }

        // set the business name
        if (mNameView != null) {
            // displayName is parsed as HTML, so markup or entities in it render as styled text
            // rather than literally.
            mNameView.setText(Html.fromHtml(listing.displayName));
        }

        // check if a menu/service is available
        if (mMenuIcon != null && listing.menus != null && listing.menus.length > 0) {
            // Only the first menu entry decides the icon, e.g. a type of "MENU" picks
            // ic_menu_small while "services" picks ic_services_small.
            mMenuIcon.setVisibility(View.VISIBLE);

            // a missing type is treated as a menu
            if (listing.menus[0].type == null ||
                    listing.menus[0].type.equalsIgnoreCase("menu")) {
                mMenuIcon.setImageResource(R.drawable.ic_menu_small);
            } else {
                mMenuIcon.setImageResource(R.drawable.ic_services_small);
            }
        } else {
            mMenuIcon.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(listing.tagline)) {
            mTaglineTextView.setVisibility(View.VISIBLE);
            mTaglineTextView.setText(Html.fromHtml(listing.tagline));
        } else {
            mTaglineTextView.setVisibility(View.GONE);
        }

        if (mAddressView != null) {
            // Premium listings show the full displayable address. Others show the street, plus ",
            // " and the first neighborhood when that name is non-empty. For example, street "12
            // Main St" with neighborhood "Downtown" gives "12 Main St, Downtown".
            if (listing.isPremium) {
                mAddressView.setText(listing.getDisplayableAddress());
            } else {
                if (listing.neighborhoods != null && listing.neighborhoods.length > 0
                        && !TextUtils.isEmpty(listing.neighborhoods[0].name)) {
                    mAddressView.setText(listing.address.street+", "+listing.neighborhoods[0].name);
                } else {
                    mAddressView.setText(listing.address.street);
                }
            }
        }

        if (listing.phones != null && listing.phones.length > 0) {
            mCallButtonView.setVisibility(View.VISIBLE);
            // Focus is turned off while clicks stay on, so the button takes taps without taking
            // focus.
            mCallButtonView.setFocusable(false);
            mCallButtonView.setFocusableInTouchMode(false);
            mCallButtonView.setClickable(true);
            mCallButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UsageMonitor.registerUsage(context, "bs_ca");

                    // Starts with the first number, then each later phone whose type contains
                    // "PRIMARY" replaces it, so the last such entry wins: with phones [home, work
                    // PRIMARY, cell PRIMARY] the cell number is dialed. The type of phones[0] is
                    // never checked.
                    String selectedNumber = listing.phones[0].number;
                    for (int i = 1; i < listing.phones.length; i++) {
                        if (listing.phones[i].type != null && listing.phones[i].type.contains("PRIMARY")) {
                            selectedNumber = listing.phones[i].number;
                        }
                    }
                    Uri number = Uri.parse("tel:" + selectedNumber);
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(number);
                    if (mEventReporter != null) {
                        mEventReporter.reportEvent("call", listing);
                    }
                    context.startActivity(callIntent);
                }
            });
        } else {
            mCallButtonView.setVisibility(View.GONE);
        }

        // either we have a review object or a LocationStats object
        // or we have neither. Have to check for all three conditions
        // first check for just the review
        if (listing.reviewSummary != null  && listing.reviewSummary.reviewCount > 0 
                && listing.reviewSummary.averageRating > 0) {
            // Stars need both a positive review count and a positive average. The int cast below
            // truncates, so an average of 3.7 draws 3 stars. Stars take priority over the checkin
            // icon when both kinds of data exist.
            mRatingView.setVisibility(View.VISIBLE);

            // The WPRatingView only shows whole stars
            mRatingView.setRating((int)listing.reviewSummary.averageRating);
            mFoursquareView.setVisibility(View.GONE);
        }
        // else if we have checkins
        else if (listing.hasLocationStats) {
            mFoursquareView.setVisibility(View.VISIBLE);
            mRatingView.setVisibility(View.GONE);
        } else {
            mRatingView.setVisibility(View.GONE);
            mFoursquareView.setVisibility(View.GONE);
        }

        // review/checkin text next to the ratings widget
        if (listing.checkinCount > 0) {
            // Checkin text wins over review text whenever checkinCount is positive, even if stars
            // are the visible widget. A count of 1 uses the singular string, and 12 formats
            // num_checkins with 12.
            mRatingTextView.setVisibility(View.VISIBLE);
            if (listing.checkinCount == 1) {
                mRatingTextView.setText(context.getString(R.string.one_checkin));
            } else {
                mRatingTextView.setText(String.format(context.getString(R.string.num_checkins), listing.checkinCount));
            }
        } else if (listing.reviewSummary != null && listing.reviewSummary.reviewCount > 0 &&
                listing.reviewSummary.averageRating > 0) {
            mRatingTextView.setVisibility(View.VISIBLE);

            // Review text shows only under the same condition that shows the stars; a count of
            // exactly 1 uses the singular string.
            if (listing.reviewSummary.reviewCount == 1) {
                mRatingTextView.setText(context.getString(R.string.one_review));
            } else {
                if (listing.reviewSummary.reviews != null) {
                    // Prefer the length of the review list when it is available
                    mRatingTextView.setText(String.format(context.getString(R.string.num_reviews),
                            listing.reviewSummary.reviews.length));
                } else {
                    mRatingTextView.setText(String.format(context.getString(R.string.num_reviews),
                            listing.reviewSummary.reviewCount));
                }
            }
        } else {
            mRatingTextView.setVisibility(View.GONE);
        }

        // Populate the featured status or the distance
        if (listing.isPremium) {
            // Premium rows swap the distance for the featured label, so the two are never visible
            // together.
            mDistanceView.setVisibility(View.GONE);
            mFeaturedTextView.setVisibility(View.VISIBLE);
        } else {
            mFeaturedTextView.setVisibility(View.GONE);

            // A null or NaN distance hides the view; otherwise the value is rounded to two
            // decimals, e.g. 1.234 becomes "1.23 mi".
            if (listing.distance != null && !listing.distance.isNaN()) {
                String distText = String.format("%.2f mi", listing.distance);
                // %.2f formats a null value as "null", which must not be displayed
                if (!distText.startsWith("nu")) {
                    mDistanceView.setVisibility(View.VISIBLE);
                    mDistanceView.setText(distText);
                } else {
                    mDistanceView.setVisibility(View.GONE);
                }
            } else {
                mDistanceView.setVisibility(View.GONE);
            }
        }
    }
}
