/*
 * Fits a MapView to a list of points. It finds their bounding box in micro-degrees, lowers the
 * zoom from MAX_ZOOM until that box fits the view, sets that zoom, and then pans to the box's
 * center.
 */
package com.galvanor.util;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.List;

/**
 * Fits a map to a set of points.
 */
public class WPMapUtils
{
    /**
     * The zoom the search starts from; even a single point or very close points are shown no
     * closer than this.
     */
    private static final int MAX_ZOOM = 17;

    /**
     * Centers the map on the points' bounding box and zooms in as far as the box still fits the
     * map's view.
     */
    public static void ZoomAndAnimateToPoints(MapView mapView, List<GeoPoint> points)
    {
        // A null or empty list leaves the map unchanged.
        if (points == null || points.isEmpty())
        {
            return;
        }
        // GeoPoint bounds are in E6 units, degrees times a million, so 47.6 degrees is 47,600,000.
        int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
        for (GeoPoint point : points)
        {
            minLat = Math.min(minLat, point.getLatitudeE6());
            maxLat = Math.max(maxLat, point.getLatitudeE6());
            minLon = Math.min(minLon, point.getLongitudeE6());
            maxLon = Math.max(maxLon, point.getLongitudeE6());
        }
        // A view not yet laid out reports 0; clamping to 1 avoids comparing with 0 but drives the
        // zoom down to 1 for any span larger than a point.
        int width = Math.max(mapView.getWidth(), 1);
        int height = Math.max(mapView.getHeight(), 1);
        int zoom = MAX_ZOOM;
        // At zoom z the world's 360 degrees are 256 * 2^z pixels wide.
        while (zoom > 1 && ((maxLon - minLon) / 360e6 * 256 * Math.pow(2, zoom) > width
                || (maxLat - minLat) / 360e6 * 256 * Math.pow(2, zoom) > height))
        {
            // For example, 0.1 degree of longitude at zoom 13 is 0.1 / 360 * 256 * 8192, about 583
            // px, which is too wide for a 480 px view, while zoom 12 gives about 291 px, which
            // fits, so the loop stops at 12.
            zoom--;
        }
        mapView.getController().setZoom(zoom);
        // The zoom is set before the pan, so the animation runs at the new level; the summed E6
        // bounds stay within int range, since longitudes are at most 180,000,000.
        mapView.getController().animateTo(new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2));
    }
}
