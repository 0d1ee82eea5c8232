/*
 * Tests the engine's in-process timer thread against a single-server model whose step J has an
 * ordinary transition to N and a timeout transition to T. Each test stores timer entries through
 * Storage, either in memory or in the database, and then schedules the thread. It then polls the
 * transitions collected by the publish stub until the expected ones arrive or a deadline passes.
 * The sent and pipeline helpers read that shared list under its own lock, because it is filled
 * while the test polls it. Database session counts are taken before and after to check that
 * connections are given back.
 */
package com.wm.util.timer;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.PrtTestBase;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Job 12: the in-process timer thread. */
class TimerThreadTest extends PrtTestBase
{
    /** A single-server model whose step J takes a timeout transition; tracked in memory when asked. */
    private static ModelIdentifier model(int volatileTracking) throws Exception
    {
        ModelIdentifier mid = newModel();
        String id = mid.getModelId();
        // The last argument sets the model's volatile tracking; the first test confirms that 1
        // yields a QoS whose isVolatileTracking is true.
        defineModel(mid, 5, volatileTracking);
        // When J's timer pops, the timeout transition to T is published as live and N as a dead
        // path, so each popped instance yields two transitions.
        writeFragment(id, "f.xml", "<fragment id='F' modelId='" + id + "' modelVersion='1' singleServer='true'>"
            + "<step id='J'><transition target='N'/><transition condition='timeout' target='T'/></step></fragment>");
        // Loading the fragment through scanPackage makes the engine know the model, which the
        // timer pop needs to find step J's transitions.
        invoke("pub.prt.admin:scanPackage", "Package", id);
        return mid;
    }

    /** The transitions published for the instances, in order: pid, target, "(dead)" for a dead path. */
    private static List<String> sent(String... pids)
    {
        List<String> out = new ArrayList<>();
        synchronized (pub.publish.received) {
            // Entries are kept in publish order, so the result is ordered by publish time rather
            // than by the order of pids.
            for (IData in : pub.publish.received) {
                // Each received entry wraps the published transition under "document".
                IData d = IDataUtil.getIData(in.getCursor(), "document");
                String pid = get(d, "ProcessInstanceID");
                if (List.of(pids).contains(pid))
                    out.add(pid + " " + get(d, "TargetStepID") + (IDataUtil.getBoolean(d.getCursor(), "DeadPath") ? "(dead)" : ""));
            }
        }
        return out;
    }

    /** The pipeline sent with the instance's live transition. */
    private static IData pipeline(String pid) throws Exception
    {
        synchronized (pub.publish.received) {
            for (IData in : pub.publish.received) {
                IData d = IDataUtil.getIData(in.getCursor(), "document");
                // Only the first live transition of the instance counts; dead-path publishes carry
                // no pipeline of interest.
                if (pid.equals(get(d, "ProcessInstanceID")) && !IDataUtil.getBoolean(d.getCursor(), "DeadPath"))
                    return (IData) IDataCodingUtil.wrappedBinDecode((byte[]) IDataUtil.get(d.getCursor(), "Pipeline"));
            }
        }
        // Null means the instance has no live transition published yet.
        return null;
    }

    @Test
    void popsExpiredTimersAtTheirTimeAndListsThem() throws Exception
    {
        // vm tracks its instances in memory and pm in the database, so one pop covers both storage
        // paths.
        ModelIdentifier vm = model(1), pm = model(0);
        // pv comes from newPid and exists only in the memory set up below, while pp is a stored
        // instance.
        String pv = newPid(), pp = newInstance(pm);
        assertTrue(Storage.getModelQoS(vm).isVolatileTracking());
        // a volatile instance: the engine keeps its stack and its step's events in memory
        StorageMemory.addMidByPid(pv, vm);
        // A process stack is set because the pop of a volatile instance works from its in-memory
        // stack.
        StorageMemory.setProcessStack(pv, new ProcessData(pv, null, null, null, 0, null, -1, false, null, null, 0, new Date(), false));
        // The queued event carries order=42, which must come back in pv's published pipeline
        // (asserted further down).
        StorageMemory.enqueueStepEvent(pv, "J", new Event("E", -1, -1, null, doc("order", "42")));
        // 400 ms ahead, so the check after a 150 ms sleep can prove nothing fires early.
        long at = System.currentTimeMillis() + 400;
        // The true flag keeps the entry in memory; the entry for pp below passes false and goes to
        // PRTTIMERENTRY.
        Storage.setTimerEntry(new TimerEntry(pv, "J", 1, vm, new Date(at), Timeout.JOIN_TIMEOUT_TYPE), true);
        TimerThread timer = TimerThread.getInProcess();
        // in-memory timers alone, with no database timer, are listed too
        String status = assertTimeoutPreemptively(Duration.ofSeconds(5), timer::getTimerStatus);
        // Status lines follow the form PID=...,SID=...,ITER=...,Type=..., and a join timeout shows
        // as Type=Join.
        assertTrue(status.contains("PID=" + pv + ",SID=J,ITER=1,Type=Join"), status);
        Storage.setTimerEntry(new TimerEntry(pp, "J", 1, pm, new Date(at), Timeout.JOIN_TIMEOUT_TYPE), false);

        status = timer.getTimerStatus();
        assertTrue(status.startsWith("Timer Thread is running."), status);
        assertTrue(status.contains("PID=" + pv + ",SID=J,ITER=1,Type=Join"), status);
        assertTrue(status.contains("PID=" + pp + ",SID=J,ITER=1,Type=Join"), status);
        // a status call gives its database connection back
        int sessions = count("INFORMATION_SCHEMA.SESSIONS", "1 = 1");
        // Twenty calls must add fewer than five sessions; keeping one connection per call would
        // add twenty.
        for (int i = 0; i < 20; i++) timer.getTimerStatus();
        assertTrue(count("INFORMATION_SCHEMA.SESSIONS", "1 = 1") < sessions + 5);

        // The thread is woken for the shared due time of both entries.
        timer.schedule(new Date(at));
        Thread.sleep(150);
        assertEquals(List.of(), sent(pv, pp));
        // Both instances get up to 3 s past the due time to publish their two transitions each.
        long deadline = at + 3000;
        while (sent(pv, pp).size() < 4 && System.currentTimeMillis() < deadline) Thread.sleep(20);
        // Passing here shows the four transitions were not all in before the due time.
        assertTrue(System.currentTimeMillis() >= at);
        List<String> sent = sent(pv, pp);
        assertEquals(4, sent.size(), sent.toString());
        assertTrue(sent.containsAll(List.of(pv + " T", pv + " N(dead)", pp + " T", pp + " N(dead)")), sent.toString());
        assertEquals("42", get(pipeline(pv), "order"));
        // The first 36 characters are the instance id without its iteration; exactly one audit row
        // for step J with status 64 is expected.
        assertEquals(1, count("PRA_PROCESSSTEP", "INSTANCEID = ? and STEPID = 'J' and STATUS = 64", pv.substring(0, 36)));
        // The pop consumes the event queued on J, so none remain.
        assertEquals(List.of(), StorageMemory.getStepEventData(pv, "J", null));
        assertNull(Storage.getTimerEntry(pv, "J", 1, true, Timeout.JOIN_TIMEOUT_TYPE));
        assertFalse(timer.getTimerStatus().contains("PID=" + pv), timer.getTimerStatus());
        // An empty table shows the database timer of pp was removed by its pop as well.
        assertEquals(0, count("PRTTIMERENTRY", "1 = 1"));
    }

    @Test
    void aFailingPopNeitherGrowsTheStackNorHoldsConnections() throws Exception
    {
        ModelIdentifier pm = model(0);
        String pp = newInstance(pm);
        // the pop of the instance's timer fails 30 times, then goes through
        AtomicInteger fails = new AtomicInteger(30);
        // The overriding QoS replaces pm's cached one, so each pop attempt calls
        // isVolatileTracking. getAndDecrement sees 30 down to 1 and throws those 30 times, and the
        // 31st call returns false.
        Storage.refreshQoSCache(new QualityOfService(pm) {
            @Override
            public boolean isVolatileTracking()
            {
                if (fails.getAndDecrement() > 0) throw new IllegalStateException("pop fails");
                return false;
            }
        });
        int sessions = count("INFORMATION_SCHEMA.SESSIONS", "1 = 1");
        // A due time of now makes the timer ready at once, so all 30 failures and the final
        // success happen within the deadline.
        Date at = new Date();
        Storage.setTimerEntry(new TimerEntry(pp, "J", 1, pm, at, Timeout.JOIN_TIMEOUT_TYPE), false);
        TimerThread.getInProcess().schedule(at);
        long deadline = System.currentTimeMillis() + 5000;
        while (sent(pp).size() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertEquals(List.of(pp + " T", pp + " N(dead)"), sent(pp));
        // Across all threads, no stack may hold more than one TimerThread.run frame, so repeated
        // attempts must run within one run call rather than nested ones.
        for (StackTraceElement[] trace : Thread.getAllStackTraces().values())
            assertTrue(List.of(trace).stream().filter(f -> f.getClassName().equals(TimerThread.class.getName())
                && f.getMethodName().equals("run")).count() <= 1);
        // Thirty failed pops must together add fewer than five sessions.
        assertTrue(count("INFORMATION_SCHEMA.SESSIONS", "1 = 1") < sessions + 5);
    }
}
