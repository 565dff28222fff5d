/*
 * Holds the listing markers of one map layer and shows a single reused balloon above a tapped
 * marker. Items live in mOverlays, and populate() must run after each change so the base class
 * rebuilds its items through createItem and size. onTap creates the balloon on first use, fills it
 * via setData, pins it to the marker's geo point, hides balloons of other listing layers and pans
 * the map. onTouchEvent treats a touch that ends without a drag as a map click that hides all
 * balloons, and the optional listener hears of shown, dismissed and touched events.
 */
package com.galvanor.localicious.listings;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.galvanor.localicious.R;

import java.util.ArrayList;
import java.util.List;

public class ListingsItemizedOverlay extends ItemizedOverlay<ListingOverlayItem> {
	private ArrayList<ListingOverlayItem> mOverlays = new ArrayList<ListingOverlayItem>();
	private MapView mMapView;
	private ListingBalloonView mBalloonView;
	/**
	 * Starts as the marker's intrinsic height; used as the balloon's bottom padding when it is
	 * created and as the pan offset in onTap.
	 */
	private int mViewOffset;
	private ListingsItemizedOverlayListener mListener;
	/**
	 * Move count and down time of the current touch, used together to tell a drag from a click.
	 */
	private int mMotionMoveEventCount;
	private long mMotionDownEventTime;
	private View mClickRegion;
	private String mEventPackage;
	// How many motion event we have to gather to ensure the user is not
	// dragging the map.
	private static final int MAP_MOVE_THRESHOLD = 2;
	// How many milliseconds we have to gather motion events to ensure the user
	// is not dragging the map.
	private static final long MAP_CLICK_THRESHOLD = 120;
	private ListingOverlayItem mCurrentFocussedItem;

	public ListingsItemizedOverlay(Drawable marker, MapView mapView) {
		// boundCenterBottom anchors each marker's bottom center at its geo point.
		super(boundCenterBottom(marker));
		mOverlays = new ArrayList<ListingOverlayItem>();
		mMapView = mapView;
		mViewOffset = marker.getIntrinsicHeight();
		populate();
	}

	public void setListener(ListingsItemizedOverlayListener listener) {
		this.mListener = listener;
	}

	@Override
	protected ListingOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	public void addOverlay(ListingOverlayItem overlay) {
		mOverlays.add(overlay);
		// Calling populate after each add makes the new item drawn and tappable.
		populate();
	}

	public void clearOverlay() {
		mOverlays.clear();
		populate();
	}

	/**
	 * Sets the Y offset for the balloon view.
	 */
	public void setBalloonBottomOffset(int offset) {
		mViewOffset = offset;
	}

	public int getBalloonBottomOffset() {
		return mViewOffset;
	}

	public void setEventPackage(String eventPackage) {
		this.mEventPackage = eventPackage;
	}

	/**
	 * Tapping the click region opens details for whatever listing the balloon holds at that
	 * moment; an exception while attaching the listener is dropped and onTap continues.
	 */
	private void setBalloonClickListener(final int index) {
		try {
			mClickRegion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mBalloonView.gotoDetails();
				}
			});
		} catch (Exception e) {
		}
	}

	@Override
	public final boolean onTap(int index) {
		mCurrentFocussedItem = createItem(index);
		boolean isRecycled;
		// The first tap builds the balloon; later taps reuse the same view.
		if (mBalloonView == null) {
			mBalloonView = createBalloonView();

			mClickRegion = mBalloonView.findViewById(R.id.balloon_layout);
			isRecycled = false;
		} else {
			isRecycled = true;
			// A tap on any marker while the balloon is showing only hides it, so showing another
			// marker then takes a second tap.
			if (mBalloonView.isShown()) {
				mBalloonView.setVisibility(View.GONE);
				return true;
			}
		}

		mBalloonView.setVisibility(View.GONE);

		List<Overlay> mapOverlays = mMapView.getOverlays();
		// Other listing layers are hidden only when the map has more than one overlay.
		if (mapOverlays.size() > 1) {
			hideOtherBalloons(mapOverlays);
		}
		mBalloonView.setData(mCurrentFocussedItem);

		GeoPoint point = mCurrentFocussedItem.getPoint();
		MapView.LayoutParams params = new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, point,
				MapView.LayoutParams.BOTTOM_CENTER);
		// MODE_MAP keeps the balloon fixed to the geo point as the map moves.
		params.mode = MapView.LayoutParams.MODE_MAP;

		setBalloonClickListener(index);

		mBalloonView.setVisibility(View.VISIBLE);

		// A reused balloon is already a child of the map, so only its layout params change; a new
		// one is added.
		if (isRecycled) {
			mBalloonView.setLayoutParams(params);
			mClickRegion = mBalloonView.findViewById(R.id.balloon_layout);
		} else {
			mMapView.addView(mBalloonView, params);
		}

		// With map height 800, balloon 200 and offset 40, 400-200-40=160 is positive, so the pan
		// target moves 40 px above the marker; with map 400 and balloon 300 it is -140, moving the
		// target 140 px up so the balloon fits.
		int offset = mMapView.getHeight() / 2 - mBalloonView.getHeight()
				- getBalloonBottomOffset();
		if (offset > 0) {
			offset = -getBalloonBottomOffset();
		}
		Projection projection = mMapView.getProjection();
		Point selectedPoint = projection.toPixels(point, null);
		point = projection.fromPixels(selectedPoint.x, selectedPoint.y + offset);
		mMapView.getController().animateTo(point);

		if (mListener != null) {
			mListener.overlayShown(mCurrentFocussedItem);
		}

		return true;
	}

	protected boolean onBalloonTap(int index, Overlay item) {
		return false;
	}

	/**
	 * Override this method to create your own subclass of the balloon view.
	 * 
	 */
	protected ListingBalloonView createBalloonView() {
		// Uses the offset and event package current at the first tap; later setEventPackage or
		// setBalloonBottomOffset calls do not reach an existing balloon.
		return new ListingBalloonView(getMapView().getContext(), getBalloonBottomOffset(), mEventPackage);
	}

	protected MapView getMapView() {
		return mMapView;
	}

	/**
	 * The listener is told of a dismissal even when no balloon exists or it was already hidden.
	 */
	protected void hideBalloon() {
		if (mBalloonView != null) {
			mBalloonView.setVisibility(View.GONE);
		}
		if (mListener != null) {
			mListener.overlayDismissed();
		}
	}

	private void hideOtherBalloons(List<Overlay> overlays) {
		for (Overlay overlay : overlays) {
			if (overlay instanceof ListingsItemizedOverlay && overlay != this) {
				((ListingsItemizedOverlay) overlay).hideBalloon();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapview) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mMotionDownEventTime = event.getEventTime();
			// Each touch counts its own moves.
			mMotionMoveEventCount = 0;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			++mMotionMoveEventCount;
		}
		boolean isClickEvent = true;
		// Both limits must be reached to count as a drag: down at 0 ms, 3 moves, up at 150 ms is a
		// drag; up at 80 ms with 5 moves is still a click.
		if (event.getEventTime() - mMotionDownEventTime >= MAP_CLICK_THRESHOLD
				&& mMotionMoveEventCount >= MAP_MOVE_THRESHOLD) {
			isClickEvent = false;
		}
		// Tricky: to only allow click event if it's not user's dragging action.
		if (event.getAction() == MotionEvent.ACTION_UP && isClickEvent) {
			// Reset the motion event count.
			mMotionMoveEventCount = 0;
			// Hide all existing balloon views.
			hideAllBalloons(mMapView.getOverlays());
			if (mListener != null) {
				mListener.overlayTouched();
			}
		}

		// The event always goes on to the base class, so onTap still fires after the balloons are
		// hidden here.
		return super.onTouchEvent(event, mapview);
	}

	public static void hideAllBalloons(List<Overlay> overlays) {
		for (Overlay overlay : overlays) {
			// Only the exact location overlay class is skipped; every other overlay is cast to a
			// listing overlay.
			if (overlay.getClass() == MyLocationOverlay.class) {
				continue;
			}
			((ListingsItemizedOverlay) overlay).hideBalloon();
		}
	}

	public int getBalloonHeight() {
		// Zero until the first tap creates the balloon.
		if (mBalloonView != null)
			return mBalloonView.getHeight();
		return 0;
	}

	public interface ListingsItemizedOverlayListener {
		public void overlayDismissed();

		public void overlayTouched();

		public void overlayShown(ListingOverlayItem item);
	}

	public interface ListingBalloonListener {

		boolean onBalloonPhoneClick(ListingOverlayItem item);

		boolean onBalloonTitleClick(ListingOverlayItem item);
	}
}
