package com.wm.app.prt.performance;

import com.wm.app.prt.model.ModelIdentifier;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Timing totals of database and transition work, kept in memory when the system property
 * watt.prt.perfCollection is "true" (off by default).
 */
public final class PerformanceCollector
{
    /** database connection waits: count and total milliseconds */
    private static long connectionCount;
    private static long connectionMillis;

    /** database statements by "table:operation" (0 insert, 1 update, 2 select, 3 delete): count and total milliseconds */
    private static final Map<String, long[]> executionTotals = new HashMap<String, long[]>();

    /** transitions sent, by "modelId/version/source-target": count and the latest start time */
    private static final Map<String, long[]> transitionStarts = new HashMap<String, long[]>();

    private PerformanceCollector()
    {
    }

    public static boolean isPerfCollectionEnabled()
    {
        return Boolean.getBoolean("watt.prt.perfCollection");
    }

    public static synchronized void addDatabaseConnectionTime(Date start, Date end)
    {
        connectionCount++;
        connectionMillis += end.getTime() - start.getTime();
    }

    public static synchronized void addDatabaseExecutionTime(String table, int operation, Date start, Date end)
    {
        String key = table + ":" + operation;
        long[] totals = executionTotals.get(key);
        if (totals == null) {
            totals = new long[2];
            executionTotals.put(key, totals);
        }
        totals[0]++;
        totals[1] += end.getTime() - start.getTime();
    }

    /**
     * Counts the transition "src-dst" of the model as sent at start.
     */
    public static synchronized void addTransitionStartTime(String pid, String transition, Integer stepIter,
            ModelIdentifier modelIdentifier, Date start)
    {
        String key = modelIdentifier.getModelId() + "/" + modelIdentifier.getModelVersion() + "/" + transition;
        long[] totals = transitionStarts.get(key);
        if (totals == null) {
            totals = new long[2];
            transitionStarts.put(key, totals);
        }
        totals[0]++;
        totals[1] = start.getTime();
    }
}
