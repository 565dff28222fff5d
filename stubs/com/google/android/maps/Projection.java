/*
 * Stand-in of the Google Maps v1 add-on, which is a renderer that cannot be had here. It draws no
 * map; it keeps what the app sets (center, zoom, overlays) so the app's pins and balloons run.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Pixels on the map's view and points on the earth, with a plain equirectangular projection. */
public class Projection
{
    private final MapView mMapView;

    Projection(MapView mapView)
    {
        mMapView = mapView;
    }

    /** Microdegrees per pixel at the current zoom: the world is 256 pixels wide at zoom 0. */
    private double scale()
    {
        return 360e6 / (256 * Math.pow(2, mMapView.getZoomLevel()));
    }

    public Point toPixels(GeoPoint in, Point out)
    {
        Point result = out == null ? new Point() : out;
        GeoPoint center = mMapView.getMapCenter();
        result.x = (int) Math.round(mMapView.getWidth() / 2 + (in.getLongitudeE6() - center.getLongitudeE6()) / scale());
        // Latitude is scaled linearly here, whereas the add-on uses Mercator, so positions away
        // from the equator differ from it.
        result.y = (int) Math.round(mMapView.getHeight() / 2 - (in.getLatitudeE6() - center.getLatitudeE6()) / scale());
        return result;
    }

    public GeoPoint fromPixels(int x, int y)
    {
        GeoPoint center = mMapView.getMapCenter();
        return new GeoPoint((int) Math.round(center.getLatitudeE6() - (y - mMapView.getHeight() / 2) * scale()),
                (int) Math.round(center.getLongitudeE6() + (x - mMapView.getWidth() / 2) * scale()));
    }
}
