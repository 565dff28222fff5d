/*
 * Stand-in of the Google Maps v1 add-on, which is a renderer that cannot be had here. It draws no
 * map; it keeps what the app sets (center, zoom, overlays) so the app's pins and balloons run.
 */
package com.google.android.maps;

public class MapController
{
    private final MapView mMapView;

    MapController(MapView mapView)
    {
        mMapView = mapView;
    }

    /** Moves the center at once: the stand-in does not animate. */
    public void animateTo(GeoPoint point)
    {
        setCenter(point);
    }

    public void setCenter(GeoPoint point)
    {
        mMapView.mCenter = point;
        mMapView.requestLayout();
    }

    public int setZoom(int zoomLevel)
    {
        mMapView.mZoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
        return mMapView.mZoom;
    }
}
