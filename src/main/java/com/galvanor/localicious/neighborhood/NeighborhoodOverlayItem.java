/*
 * Wraps a neighborhood Location as a map overlay item titled with its name, with no snippet, plus
 * an optional distance for the balloon.
 */
package com.galvanor.localicious.neighborhood;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.galvanor.service.data.Location;

public class NeighborhoodOverlayItem extends OverlayItem {

    /**
     * This stays null when the one-argument constructor is used, and the balloon then hides its
     * distance row.
     */
    private Float mDistance = null;
    private Location mNeighborhood = null;

    public NeighborhoodOverlayItem(Location neighborhood) {
        // GeoPoint takes microdegrees, so a latitude of 40.5 times 1E6 gives 40500000; the cast
        // drops any fraction.
        super(new GeoPoint(
                (int) (neighborhood.geoLocation.latitude * 1E6),
                (int) (neighborhood.geoLocation.longitude * 1E6)
        ), neighborhood.name, null);

        mNeighborhood = neighborhood;
    }

    public NeighborhoodOverlayItem(Location neighborhood, Float distance) {
        super(new GeoPoint(
                (int) (neighborhood.geoLocation.latitude * 1E6),
                (int) (neighborhood.geoLocation.longitude * 1E6)
        ), neighborhood.name, null);

        mNeighborhood = neighborhood;
        mDistance = distance;
    }

    public Location getNeighborhood() {
        return mNeighborhood;
    }

    public Float getDistance() {
        return mDistance;
    }
}
