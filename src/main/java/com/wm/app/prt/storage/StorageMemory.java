package com.wm.app.prt.storage;

import com.wm.app.prt.event.Event;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.ProcessData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory mirror of the engine tables for instances with volatile tracking: timers, step states,
 * step queues (one StepQueue per instance and step), process stacks and correlations. It also
 * keeps the pid-to-model cache for all instances. Every member is synchronized on the class.
 * The engine that runs the steps, outside this package, writes the step queues and process stacks
 * through enqueueStepEvent and setProcessStack, as it does through StorageJDBC for persistent ones.
 */
public class StorageMemory
{
    /** Timers, kept in order of expiry. */
    private static final List<TimerEntry> timers = new ArrayList<TimerEntry>();
    /** Keyed by [pid, sid]. */
    private static final Map<List<String>, StepState> stepStates = new HashMap<List<String>, StepState>();
    private static final Map<List<String>, StepQueue> stepQueues = new HashMap<List<String>, StepQueue>();
    private static final Map<String, ProcessData> stacks = new HashMap<String, ProcessData>();
    /** Correlation id to pid, keyed by [mapping type, correlation id]. */
    private static final Map<List<Object>, String> correlations = new HashMap<List<Object>, String>();
    private static final Map<String, ModelIdentifier> midByPid = new HashMap<String, ModelIdentifier>();
    /** Pids removed by cacheCleanup, with the time of removal; their model stays cached until expiry. */
    private static final Map<String, Long> decachedPids = new HashMap<String, Long>();
    /** 10 after a suspend-all, 11 after a resume-all, 0 before either. */
    private static int suspendResumeAllFlag = 0;

    private StorageMemory()
    {
    }

    // ----- timers (a null sid is a process-level timer, as in PRTTIMERENTRY) -----

    private static boolean matches(TimerEntry entry, String pid, String sid, Integer stepIter, int timeoutType)
    {
        if (!pid.equals(entry.getProcessId()))
            return false;
        if (sid == null)
            return entry.getStepId() == null;
        return sid.equals(entry.getStepId()) && entry.getStepIter() == stepIter.intValue()
            && entry.getTimeoutType() == timeoutType;
    }

    public static synchronized TimerEntry getTimerEntry(String pid, String sid, Integer stepIter, int timeoutType)
    {
        for (TimerEntry entry : timers) {
            if (matches(entry, pid, sid, stepIter, timeoutType))
                return entry;
        }
        return null;
    }

    public static synchronized void setTimerEntry(TimerEntry entry)
    {
        int i = 0;
        while (i < timers.size() && !timers.get(i).getExpires().after(entry.getExpires()))
            i++;
        timers.add(i, entry);
    }

    /** With a null sid, every process-level timer of the instance is removed. */
    public static synchronized void removeTimerEntry(String pid, String sid, Integer stepIter, int timeoutType)
    {
        Iterator<TimerEntry> iter = timers.iterator();
        while (iter.hasNext()) {
            if (matches(iter.next(), pid, sid, stepIter, timeoutType))
                iter.remove();
        }
    }

    /** The timers expiring at or before now, earliest first. They stay stored. */
    public static synchronized List<TimerEntry> getExpiredTimerEntries(long now)
    {
        List<TimerEntry> expired = new ArrayList<TimerEntry>();
        for (TimerEntry entry : timers) {
            if (entry.getExpires().getTime() > now)
                break;
            expired.add(entry);
        }
        return expired;
    }

    public static synchronized List<TimerEntry> getAllTimerEntries()
    {
        return new ArrayList<TimerEntry>(timers);
    }

    /** The earliest expiry at or after now, or null. */
    public static synchronized Date getNextExpiry(long now)
    {
        for (TimerEntry entry : timers) {
            if (entry.getExpires().getTime() >= now)
                return entry.getExpires();
        }
        return null;
    }

    // ----- step states -----

    private static StepState copy(StepState state)
    {
        StepState copy = new StepState(state.getInstanceId(), state.getStepId());
        copy.setTryCount(state.getTryCount());
        copy.setLoopCounter(state.getLoopCounter());
        copy.setJoinState(new HashMap(state.getJoinState()));
        return copy;
    }

    /** A copy of the stored state, or a fresh one. */
    public static synchronized StepState getStepState(String pid, String sid)
    {
        StepState state = stepStates.get(Arrays.asList(pid, sid));
        return state == null ? new StepState(pid, sid) : copy(state);
    }

    public static synchronized void saveStepState(StepState state)
    {
        stepStates.put(Arrays.asList(state.getInstanceId(), state.getStepId()), copy(state));
    }

    // ----- step queues -----

    public static synchronized void enqueueStepEvent(String pid, String sid, Event evt)
    {
        List<String> key = Arrays.asList(pid, sid);
        StepQueue queue = stepQueues.get(key);
        if (queue == null) {
            queue = new StepQueue(pid, sid);
            stepQueues.put(key, queue);
        }
        queue.enqueueEvent(evt);
    }

    /** A null eventSet removes the whole first position. */
    public static synchronized void dequeueStepEvents(String pid, String sid, Set eventSet)
    {
        StepQueue queue = stepQueues.get(Arrays.asList(pid, sid));
        if (queue != null)
            queue.dequeueEvents(eventSet);
    }

    /** A null eventSet returns every event of the first position. */
    public static synchronized List getStepEventData(String pid, String sid, Set eventSet)
    {
        StepQueue queue = stepQueues.get(Arrays.asList(pid, sid));
        return queue == null ? new ArrayList() : queue.getEventData(eventSet);
    }

    // ----- process stacks -----

    public static synchronized ProcessData getProcessStack(String pid)
    {
        return stacks.get(pid);
    }

    public static synchronized void setProcessStack(String pid, ProcessData stack)
    {
        stacks.put(pid, stack);
    }

    // ----- correlations -----

    /**
     * Maps the correlation id to pid unless it is mapped already. Returns the pid it was mapped to
     * before, or null when it is now mapped to the given pid.
     */
    public static synchronized String mapCorrelation(int mappingType, String eid, String pid)
    {
        List<Object> key = Arrays.asList((Object) Integer.valueOf(mappingType), eid);
        String mapped = correlations.get(key);
        if (mapped == null)
            correlations.put(key, pid);
        return mapped;
    }

    public static synchronized String lookupCorrelation(int mappingType, String eid)
    {
        return correlations.get(Arrays.asList((Object) Integer.valueOf(mappingType), eid));
    }

    /**
     * Removes the correlations of pid; a pid without an iteration also matches all its
     * iterations. True when one was removed.
     */
    public static synchronized boolean unmapCorrelation(String pid)
    {
        String prefix = pid + ":";
        boolean removed = false;
        Iterator<String> iter = correlations.values().iterator();
        while (iter.hasNext()) {
            String value = iter.next();
            if (value.equals(pid) || value.startsWith(prefix)) {
                iter.remove();
                removed = true;
            }
        }
        return removed;
    }

    /** Removes the correlations whose pid is in donePids. */
    public static synchronized void cleanupCorrIDs(Set donePids)
    {
        Iterator<String> iter = correlations.values().iterator();
        while (iter.hasNext()) {
            if (donePids.contains(iter.next()))
                iter.remove();
        }
    }

    // ----- pid-to-model cache -----

    public static synchronized void addMidByPid(String pid, ModelIdentifier modelIdentifier)
    {
        midByPid.put(pid, modelIdentifier);
    }

    /** The cached model of pid, or null. */
    public static synchronized ModelIdentifier getMidByPid(String pid)
    {
        return midByPid.get(pid);
    }

    /**
     * Drops everything kept in memory for a deleted instance. Its cached model stays until
     * cleanupExpiredDecachedPids finds it expired.
     */
    public static synchronized void cacheCleanup(String pid)
    {
        Iterator<TimerEntry> timerIter = timers.iterator();
        while (timerIter.hasNext()) {
            if (pid.equals(timerIter.next().getProcessId()))
                timerIter.remove();
        }
        Iterator<List<String>> keyIter = stepStates.keySet().iterator();
        while (keyIter.hasNext()) {
            if (pid.equals(keyIter.next().get(0)))
                keyIter.remove();
        }
        keyIter = stepQueues.keySet().iterator();
        while (keyIter.hasNext()) {
            if (pid.equals(keyIter.next().get(0)))
                keyIter.remove();
        }
        stacks.remove(pid);
        if (midByPid.containsKey(pid))
            decachedPids.put(pid, Long.valueOf(System.currentTimeMillis()));
    }

    /** Drops the cached models of instances removed more than expireMs ago. */
    public static synchronized void cleanupExpiredDecachedPids(long expireMs)
    {
        long cutoff = System.currentTimeMillis() - expireMs;
        Iterator<Map.Entry<String, Long>> iter = decachedPids.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Long> entry = iter.next();
            if (entry.getValue().longValue() < cutoff) {
                midByPid.remove(entry.getKey());
                iter.remove();
            }
        }
    }

    // ----- suspend-all / resume-all -----

    /** Records action 10 (suspend all) or 11 (resume all) when it applies to all models. */
    public static synchronized void setSuspendResumeAllFlag(boolean all, int action)
    {
        if (all)
            suspendResumeAllFlag = action;
    }
}
