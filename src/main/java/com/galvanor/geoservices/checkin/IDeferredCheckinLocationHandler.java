/*
 * Defines what a location-driven check-in handler must offer: starting location checks, reacting
 * to a new fix by starting nearby pending check-ins, adjusting the polling approach after each
 * check, and releasing its resources.
 */
package com.galvanor.geoservices.checkin;

import android.location.Location;

/**
 * Checks in the pending check-ins near the device's location.
 */
public interface IDeferredCheckinLocationHandler
{
    /** Looks up the device's location when a check-in is pending. */
    public void checkLocation();

    /** @return true when a pending check-in near the location was started */
    public boolean handleLocationChange(Location newLoc);

    public void setUpApproach();

    /** Adapts how often the location is looked up to how fast the device moves. */
    public void updateApproach(boolean bFoundCheckin, Location curLoc);

    public void close();
}
