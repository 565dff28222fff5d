/*
 * Places neighborhood markers on a MapView and shows one reusable balloon for whichever marker was
 * tapped. Items live in mOverlays, and the ItemizedOverlay base reads them through size and
 * createItem after each populate call. onTap remembers the tapped item, creates the balloon on
 * first use or moves the existing one, hides balloons of other overlays of this class, and pans to
 * the point. On release, a touch on the balloon title passes the remembered item to the listener.
 */
package com.galvanor.localicious.neighborhood;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.galvanor.localicious.R;

import java.util.ArrayList;
import java.util.List;

public class NeighborhoodItemizedOverlay extends ItemizedOverlay<NeighborhoodOverlayItem> {

    private ArrayList<NeighborhoodOverlayItem> mOverlays = new ArrayList<NeighborhoodOverlayItem>();

    private MapView mMapView;
    private NeighborhoodBalloonView mBalloonView;
    private View mClickRegion;
    /**
     * This offset is given to the balloon when it is created and is applied once as padding, so
     * changing it later affects only a balloon that has not yet been built.
     */
    private int mViewOffset;

    /**
     * onTap sets these and the balloon touch listener reads them, so a release on the balloon
     * reports the marker that was tapped most recently.
     */
    private int mCurrentFocussedIndex;
    private NeighborhoodOverlayItem mCurrentFocussedItem;

    private NeighborhoodBalloonListener mListener = null;

    public NeighborhoodItemizedOverlay(NeighborhoodBalloonListener listener,
            Drawable defaultMarker, MapView mapView) {
        // boundCenterBottom sets the drawable bounds so that the bottom centre of the marker sits
        // on the item's point.
        super(boundCenterBottom(defaultMarker));
        mOverlays = new ArrayList<NeighborhoodOverlayItem>();
        mMapView = mapView;
        mViewOffset = defaultMarker.getIntrinsicHeight();
        mListener = listener;
    }

    @Override
    protected NeighborhoodOverlayItem createItem(int i) {
        return mOverlays.get(i);
    }

    @Override
    public int size() {
        return mOverlays.size();
    }

    public void addOverlay(NeighborhoodOverlayItem overlay) {
        mOverlays.add(overlay);
        // populate must run after every change to the list, so that the base class reads size and
        // createItem again before it draws or hit-tests.
        populate();
    }

    public void clearOverlay() {
        mOverlays.clear();
        populate();
    }

    public void setBalloonBottomOffset(int offset) {
        mViewOffset = offset;
    }

    public int getBalloonBottomOffset() {
        return mViewOffset;
    }

    protected boolean onBalloonTap(int index, NeighborhoodOverlayItem item) {
        return mListener != null ? mListener.onBalloonClick(item) : false;
    }

    @Override
    protected final boolean onTap(int index) {
        mCurrentFocussedIndex = index;
        mCurrentFocussedItem = createItem(index);
        boolean isRecycled;

        // The balloon and its touch listener are built only once; later taps reuse the same view,
        // which is already a child of the map.
        if (mBalloonView == null) {
            mBalloonView = createNeighborhoodBalloon();
            mClickRegion = mBalloonView
                    .getPrimaryClickRegion();
            mClickRegion.setOnTouchListener(createBalloonTouchListener());
            isRecycled = false;
        } else {
            isRecycled = true;
        }

        mBalloonView.setVisibility(View.GONE);

        List<Overlay> mapOverlays = mMapView.getOverlays();
        if (mapOverlays.size() > 1) {
            // Other overlays of this class each hold their own balloon, and hiding them keeps a
            // single balloon open across all of them.
            hideOtherBalloons(mapOverlays);
        }

        mBalloonView.setData(mCurrentFocussedItem);

        GeoPoint point = mCurrentFocussedItem.getPoint();
        MapView.LayoutParams params = new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT,
                point,
                MapView.LayoutParams.BOTTOM_CENTER);
        // MODE_MAP anchors the bottom centre of the balloon to the geo point, so the balloon moves
        // with the map when it pans.
        params.mode = MapView.LayoutParams.MODE_MAP;
        mBalloonView.setVisibility(View.VISIBLE);
        // A recycled balloon already has the map as its parent, so only its params change; adding
        // it a second time would throw, because a view can have only one parent.
        if (isRecycled) {
            mBalloonView.setLayoutParams(params);
        } else {
            mMapView.addView(mBalloonView, params);
        }

        mMapView.getController().animateTo(point);

        return true;
    }

    protected NeighborhoodBalloonView createNeighborhoodBalloon() {
        return new NeighborhoodBalloonView(getMapView().getContext(), getBalloonBottomOffset());
    }

    protected MapView getMapView() {
        return mMapView;
    }

    protected void hideBalloon() {
        if (mBalloonView != null) {
            mBalloonView.setVisibility(View.GONE);
        }
    }

    private void hideOtherBalloons(List<Overlay> overlays) {
        for (Overlay overlay : overlays) {
            if (overlay instanceof NeighborhoodItemizedOverlay && overlay != this) {
                ((NeighborhoodItemizedOverlay) overlay).hideBalloon();
            }
        }
    }

    private View.OnTouchListener createBalloonTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The balloon layout is looked up from the title's parent, because its background
                // drawable is the one that shows the pressed state.
                View parent = (View) v.getParent();
                View layout = parent.findViewById(R.id.neighborhood_balloon_layout);
                Drawable bg = layout.getBackground();

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final int[] STATE_PRESSED = new int[]{
                            android.R.attr.state_pressed
                    };
                    if (bg.setState(STATE_PRESSED)) {
                        bg.invalidateSelf();
                    }
                    // Consuming ACTION_DOWN is what lets this listener receive the matching
                    // ACTION_UP.
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    final int[] STATE_NORMAL = new int[]{
                    };
                    // An empty state set puts the background back to its default look.
                    if (bg.setState(STATE_NORMAL)) {
                        bg.invalidateSelf();
                    }
                    onBalloonTap(mCurrentFocussedIndex, mCurrentFocussedItem);
                    return true;
                } else {
                    return false;
                }
            }
        };
    }


    public interface NeighborhoodBalloonListener {
        public boolean onBalloonClick(NeighborhoodOverlayItem item);
    }
}
