/*
 * Stand-in of the Google Maps v1 add-on, which is a renderer that cannot be had here. It draws no
 * map; it keeps what the app sets (center, zoom, overlays) so the app's pins and balloons run.
 */
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay
{
    public MyLocationOverlay(Context context, MapView mapView)
    {
    }

    /**
     * Reports true here without starting any location provider.
     */
    public boolean enableMyLocation()
    {
        return true;
    }

    public void disableMyLocation()
    {
    }

    public boolean enableCompass()
    {
        return true;
    }

    public void disableCompass()
    {
    }
}
