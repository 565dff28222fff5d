/*
 * Stand-in of the Google Maps v1 add-on, which is a renderer that cannot be had here. It draws no
 * map; it keeps what the app sets (center, zoom, overlays) so the app's pins and balloons run.
 */
package com.google.android.maps;

public class OverlayItem
{
    private final GeoPoint mPoint;
    private final String mTitle;

    /**
     * The snippet is dropped here; the add-on keeps it.
     */
    public OverlayItem(GeoPoint point, String title, String snippet)
    {
        mPoint = point;
        mTitle = title;
    }

    public GeoPoint getPoint()
    {
        return mPoint;
    }

    public String getTitle()
    {
        return mTitle;
    }
}
