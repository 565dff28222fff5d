/*
 * Schedules each task on one daemon Timer and also records it in a map sorted by target time. The
 * map lets cancel() stop every task due up to a given time.
 */
package com.galvanor.geoservices.checkin;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.Timer;
import java.util.TreeMap;

/**
 * Runs timer tasks at their target times on one Timer thread.
 */
public class TargetTimeManager implements IDeferredCheckinTimeHandler
{
    /**
     * A daemon thread does not keep the process alive by itself.
     */
    private Timer mTimer = new Timer("TargetTimeManager", true);
    /**
     * Sorted by target time, so headMap can select everything due up to a given moment.
     */
    private final TreeMap<Long, TimerTask> mTasks = new TreeMap<Long, TimerTask>();

    @Override
    public synchronized void register(long targetTime, TimerTask task)
    {
        mTasks.put(targetTime, task);
        mTimer.schedule(task, new Date(targetTime));
    }

    /**
     * Cancels the tasks whose target time is at or before the given time.
     */
    public synchronized void cancel(long time)
    {
        // headMap is a live view and includes the given time. Removing through its iterator also
        // removes from mTasks. Example: tasks at 100, 200 and 300 and cancel(200) stop 100 and 200
        // and keep 300.
        Iterator<Map.Entry<Long, TimerTask>> due = mTasks.headMap(time, true).entrySet().iterator();
        while (due.hasNext())
        {
            due.next().getValue().cancel();
            due.remove();
        }
    }

    @Override
    public synchronized void close()
    {
        mTimer.cancel();
        mTasks.clear();
        // A cancelled Timer cannot schedule again, so a fresh one is made and register keeps
        // working after close.
        mTimer = new Timer("TargetTimeManager", true);
    }
}
