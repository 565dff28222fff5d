/*
 * Holds the shared timing and distance constants for deferred check-ins, plus one static,
 * changeable polling interval. Every caller in the process reads and writes that same interval.
 */
package com.galvanor.geoservices.checkin;

/**
 * The timing and distances of deferred check-ins: how often the location is looked at (an
 * interval the handlers shorten or lengthen within its bounds), how close in time and place counts
 * as the same, and how near a place counts as there.
 */
public class CheckinTimeUtil
{
    /**
     * One minute in milliseconds, 60000. The interval and its bounds are counted in these units.
     */
    private static final long MINUTE = 60 * 1000;

    /**
     * The current polling interval in milliseconds, 5 minutes (300000) until set.
     */
    private static long mTimeInterval = 5 * MINUTE;

    public static long getTimeInterval()
    {
        return mTimeInterval;
    }

    public static void setTimeInterval(long timeInterval)
    {
        // Stores the value as given, with no check against the minimum and maximum below.
        mTimeInterval = timeInterval;
    }

    public static long getMinTimeInterval()
    {
        return MINUTE;
    }

    public static long getMaxTimeInterval()
    {
        return 30 * MINUTE;
    }

    /** In milliseconds. */
    public static long getTimeMarginOfError()
    {
        return 15 * MINUTE;
    }

    /** In meters. */
    public static float getDistanceMarginOfError()
    {
        return 50;
    }

    /** In meters. */
    public static float getCheckinRadius()
    {
        return 200;
    }
}
