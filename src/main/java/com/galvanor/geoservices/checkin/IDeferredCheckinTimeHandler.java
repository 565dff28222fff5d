/*
 * Defines a scheduler that runs TimerTasks at an absolute time and can be shut down, as
 * TargetTimeManager does.
 */
package com.galvanor.geoservices.checkin;

import java.util.TimerTask;

/**
 * Runs check-ins at their target time.
 */
public interface IDeferredCheckinTimeHandler
{
    /** Runs the task at the target time, in milliseconds since the epoch; at once when it is past. */
    public void register(long targetTime, TimerTask task);

    public void close();
}
