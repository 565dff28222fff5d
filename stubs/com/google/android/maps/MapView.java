/*
 * Stand-in of the Google Maps v1 add-on, which is a renderer that cannot be had here. It draws no
 * map; it keeps what the app sets (center, zoom, overlays) so the app's pins and balloons run.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout
{
    static final int MAX_ZOOM = 21;

    GeoPoint mCenter = new GeoPoint(0, 0);
    int mZoom = 10;
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);

    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MapController getController()
    {
        return mController;
    }

    public List<Overlay> getOverlays()
    {
        return mOverlays;
    }

    public Projection getProjection()
    {
        return new Projection(this);
    }

    public GeoPoint getMapCenter()
    {
        return mCenter;
    }

    public int getZoomLevel()
    {
        return mZoom;
    }

    /**
     * Shows no zoom controls in this stub, unlike the add-on, which adds them when on is true.
     */
    public void setBuiltInZoomControls(boolean on)
    {
    }

    /** A child placed on a point; the stand-in shows it at the map's bottom center. */
    public static class LayoutParams extends FrameLayout.LayoutParams
    {
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        public static final int MODE_MAP = 0;

        public int mode = MODE_MAP;
        public GeoPoint point;

        public LayoutParams(int width, int height, GeoPoint point, int alignment)
        {
            super(width, height, alignment);
            this.point = point;
        }
    }
}
