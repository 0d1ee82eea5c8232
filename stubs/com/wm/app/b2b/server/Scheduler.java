// Stand-in for the host server's API: the server's task scheduler.
package com.wm.app.b2b.server;

import com.wm.util.CronJob;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs {@link CronJob}s on a background executor.
 */
public class Scheduler
{
    private static final ScheduledExecutorService CRON = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, "scheduler");
            t.setDaemon(true);
            return t;
        }
    });
    private static final Map<CronJob, ScheduledFuture<?>> TASKS = new ConcurrentHashMap<CronJob, ScheduledFuture<?>>();

    /** The executor jobs run on. */
    public static ScheduledExecutorService getCron()
    {
        return CRON;
    }

    /**
     * Runs the job's target after its start offset and then, if repeating, every interval. A run
     * holds the job's monitor and is skipped once the job is canceled.
     */
    public static void scheduleTask(final CronJob job)
    {
        Runnable run = new Runnable() {
            public void run()
            {
                synchronized (job) {
                    if (!TASKS.containsKey(job))
                        return;
                    try {
                        job.getTarget().run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        ScheduledExecutorService cron = job.getCron();
        synchronized (job) {
            ScheduledFuture<?> f = job.isRepeating()
                ? cron.scheduleWithFixedDelay(run, job.getStart(), job.getInterval(), TimeUnit.MILLISECONDS)
                : cron.schedule(run, job.getStart(), TimeUnit.MILLISECONDS);
            TASKS.put(job, f);
        }
        System.out.println("scheduled " + job.getName() + " every " + job.getInterval() + " ms");
    }

    /** Stops future runs of the job, after waiting for a run in progress to end. */
    public static void cancelTask(CronJob job)
    {
        synchronized (job) {
            ScheduledFuture<?> f = TASKS.remove(job);
            if (f != null)
                f.cancel(false);
        }
    }
}
