/*
 * Stand-in of the Google Maps v1 add-on, which is a renderer that cannot be had here. It draws no
 * map; it keeps what the app sets (center, zoom, overlays) so the app's pins and balloons run.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
    private final List<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker)
    {
    }

    /** Anchors the marker's bottom center on its point. */
    protected static Drawable boundCenterBottom(Drawable marker)
    {
        // The default marker is ignored in this stub.
        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(), marker.getIntrinsicWidth() - marker.getIntrinsicWidth() / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items again through size() and createItem(). */
    protected final void populate()
    {
        mItems.clear();
        for (int i = 0; i < size(); i++)
        {
            mItems.add(createItem(i));
        }
    }

    protected boolean onTap(int index)
    {
        return false;
    }

    /** A tap on an item's point is handed to onTap(index). */
    @Override
    public boolean onTap(GeoPoint point, MapView mapView)
    {
        for (int i = 0; i < mItems.size(); i++)
        {
            if (mItems.get(i).getPoint().equals(point))
            {
                return onTap(i);
            }
        }
        return false;
    }
}
