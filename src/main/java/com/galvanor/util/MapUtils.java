/*
 * Moves a MapView so that a chosen point sits off center, leaving room for details that cover part
 * of the map. It centers on the point, converts the point to screen pixels, shifts the center by a
 * quarter of the view, and either pans or jumps to that new center.
 */
package com.galvanor.util;

import android.content.res.Configuration;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * Places a point where it shows beside the details that cover part of the map.
 */
public class MapUtils
{
    /**
     * Moves the map so the point shows in its top left quarter in portrait, or its left half in
     * landscape.
     *
     * @param animate whether the map pans there or jumps
     * @return the map's new center
     */
    public static GeoPoint ZoomAndAnimatePointToTopLeft(MapView mapView, GeoPoint point, int orientation, boolean animate)
    {
        // Centering on the point first makes the projection place it in the middle of the view, so
        // the offsets below are measured from there.
        mapView.getController().setCenter(point);
        Point pixel = mapView.getProjection().toPixels(point, null);
        // In landscape there is no vertical shift, so the point stays at mid-height in the left
        // half.
        int down = orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : mapView.getHeight() / 4;
        // The new center is a quarter width right of the point, and a quarter height down in
        // portrait, so on a 480x800 portrait view the center moves 120 px right and 200 px down,
        // leaving the point at (120, 200), the middle of the top left quarter.
        GeoPoint center = mapView.getProjection().fromPixels(pixel.x + mapView.getWidth() / 4, pixel.y + down);
        if (animate)
        {
            mapView.getController().animateTo(center);
        }
        else
        {
            mapView.getController().setCenter(center);
        }
        return center;
    }
}
