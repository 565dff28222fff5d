/*
 * Stand-in of the Google Maps v1 add-on, which is a renderer that cannot be had here. It draws no
 * map; it keeps what the app sets (center, zoom, overlays) so the app's pins and balloons run.
 */
package com.google.android.maps;

import android.view.MotionEvent;

public abstract class Overlay
{
    public boolean onTouchEvent(MotionEvent event, MapView mapView)
    {
        return false;
    }

    public boolean onTap(GeoPoint point, MapView mapView)
    {
        return false;
    }
}
