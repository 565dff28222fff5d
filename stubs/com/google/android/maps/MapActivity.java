/*
 * Stand-in of the Google Maps v1 add-on, which is a renderer that cannot be had here. It draws no
 * map; it keeps what the app sets (center, zoom, overlays) so the app's pins and balloons run.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity
{
    protected abstract boolean isRouteDisplayed();
}
