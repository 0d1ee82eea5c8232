// Stand-in for the host server's API: a scheduled job.
package com.wm.util;

import java.util.concurrent.ScheduledExecutorService;

/**
 * A job for the server's scheduler: a target run after a start offset and then every interval.
 */
public class CronJob
{
    private final String name;
    private final Runnable target;
    private final long start;
    private final long interval;
    private final ScheduledExecutorService cron;
    private final boolean repeating;

    public CronJob(String name, Runnable target, long start, long interval,
                   ScheduledExecutorService cron, boolean repeating)
    {
        this.name = name;
        this.target = target;
        this.start = start;
        this.interval = interval;
        this.cron = cron;
        this.repeating = repeating;
    }

    public String getName()
    {
        return name;
    }

    public Runnable getTarget()
    {
        return target;
    }

    /** Start offset in milliseconds. */
    public long getStart()
    {
        return start;
    }

    /** Interval in milliseconds. */
    public long getInterval()
    {
        return interval;
    }

    /** The executor the job runs on. */
    public ScheduledExecutorService getCron()
    {
        return cron;
    }

    public boolean isRepeating()
    {
        return repeating;
    }
}
