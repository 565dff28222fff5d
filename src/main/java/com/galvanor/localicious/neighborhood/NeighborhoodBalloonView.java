/*
 * Builds the balloon shown over a tapped neighborhood marker. The constructor inflates the
 * neighborhood_balloon layout into an inner LinearLayout and keeps references to its title,
 * distance and distance-container views. setData fills those views from one
 * NeighborhoodOverlayItem and hides each part whose value is null. The title view also serves as
 * the region that reacts to taps.
 */
package com.galvanor.localicious.neighborhood;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvanor.localicious.R;

public class NeighborhoodBalloonView extends FrameLayout {

    private TextView mTitle;
    private TextView mDistance;
    private View mDistanceContainer;

    private LinearLayout mLayout;

    public NeighborhoodBalloonView(final Context context, int balloonBottomOffsetPixels) {
        super(context);

        // The bottom padding lifts the content by the given offset, so the overlay can pass its
        // marker height and keep the balloon from covering that marker.
        setPadding(10, 0, 10, balloonBottomOffsetPixels);

        mLayout = new LinearLayout(context);
        mLayout.setVisibility(View.VISIBLE);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Because mLayout is passed as the root, the inflated views are attached to it and v is
        // mLayout itself, so the lookups below search its children.
        View v = inflater.inflate(R.layout.neighborhood_balloon, mLayout);

        mTitle = (TextView) v.findViewById(R.id.neighborhood_title);
        mDistance = (TextView) v.findViewById(R.id.neighborhood_distance);
        mDistanceContainer = v.findViewById(R.id.neighborhood_inner_layout);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;

        addView(mLayout, params);
    }

    public View getPrimaryClickRegion() {
        return mTitle;
    }

    public void setData(NeighborhoodOverlayItem item) {
        mLayout.setVisibility(View.VISIBLE);

        if (item.getTitle() != null) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(item.getTitle());
        } else {
            mTitle.setVisibility(View.GONE);
        }

        // A null distance hides the whole container, label included, not only the number;
        // otherwise the value is formatted through the distance_format string resource.
        if (item.getDistance() != null) {
            mDistanceContainer.setVisibility(View.VISIBLE);
            mDistance.setText(String.format(getContext().getString(R.string
                    .distance_format), item.getDistance()));
        } else {
            mDistanceContainer.setVisibility(View.GONE);
        }
    }
}
