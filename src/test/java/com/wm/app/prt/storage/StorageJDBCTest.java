/*
 * Checks StorageJDBC against its tables (model definitions and QoS, timers, suspension lists, step
 * queues, process status and locks, stacks, iterations, step state, track counts and UUID
 * cross-references) and also checks how the Storage facade sends calls for volatile models to
 * memory instead. Tests build rows through the helpers, or write them with update(), and read them
 * back through both the storage API and raw count() or query() calls. This shows both what the API
 * returns and what it leaves in the tables. Global switches such as Storage.isInCluster are reset
 * in finally blocks. Volatile timers are removed explicitly so no in-memory state carries into
 * other tests.
 */
package com.wm.app.prt.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.PrtTestBase;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.event.DynamicSubprocessTransitionEvent;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.ProcessData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job 29: the database storage, and the volatile/persistent split of the Storage facade. */
class StorageJDBCTest extends PrtTestBase
{
    /**
     * Every timer in these tests uses the join timeout type, so lookups and removals match on it
     * as well.
     */
    private static final int JOIN = Timeout.JOIN_TIMEOUT_TYPE;

    @Test
    void modelQoSFromTheLatestDefinitionRowOrDefaults() throws Exception
    {
        ModelIdentifier mid = newModel();
        // The assertions below expect this definition (level 5, third argument 1) to read back as
        // logging level 5 with volatile tracking.
        defineModel(mid, 5, 1);
        // Columns the definition helper does not set are written directly, so their read-back can
        // be checked.
        update("update WMPROCESSDEFINITION set EVENTLOGGINGLEVEL = 6, ENABLERESUBMISSION = 's1' where PROCESSKEY = ?", mid.getModelId());
        QualityOfService qos = StorageJDBC.getModelQoS(mid);
        assertEquals(5, qos.getLoggingLevel());
        assertEquals(6, qos.getEventLoggingLevel());
        assertEquals("s1", qos.getEnableResubmissionString());
        assertTrue(qos.isVolatileTracking());
        // In a cluster the same definition must no longer report volatile tracking; the global
        // flag is reset in finally.
        Storage.isInCluster = true;
        try {
            assertFalse(StorageJDBC.getModelQoS(mid).isVolatileTracking());
        } finally {
            Storage.isInCluster = false;
        }
        // a later deployment wins; its logging level 0 leaves the defaults
        defineModel(mid, 0, 0);
        // The level-0 row gets deployment version 2 so it becomes the latest; level 0 then falls
        // back to the defaults, logging level 3 and not volatile.
        update("update WMPROCESSDEFINITION set DEPLOYMENTVERSION = 2 where PROCESSKEY = ? and LOGGINGLEVEL = 0", mid.getModelId());
        qos = StorageJDBC.getModelQoS(mid);
        assertEquals(3, qos.getLoggingLevel());
        assertFalse(qos.isVolatileTracking());
        // tool version below 4: the QoS of the fragment (none loaded: the defaults)
        ModelIdentifier old = newModel();
        defineModel(old, 5, 1);
        // Tool version 3 makes the lookup use the fragment's QoS, and with no fragment loaded the
        // defaults (level 3) come back.
        update("update WMPROCESSDEFINITION set TOOLVERSION = 3 where PROCESSKEY = ?", old.getModelId());
        assertEquals(3, StorageJDBC.getModelQoS(old).getLoggingLevel());
        // no row: the defaults
        assertEquals(3, Storage.getModelQoS(newModel()).getLoggingLevel());
    }

    @Test
    void modelEnablingTrackingLoggingAndSteps() throws Exception
    {
        // Same model ID, version "2", so enabling one version can be checked against the other.
        ModelIdentifier v1 = newModel(), v2 = new ModelIdentifier(v1.getModelId(), "2");
        defineModel(v1, 3, 0);
        defineModel(v2, 3, 0);
        StorageJDBC.enableProcessForExecution(v2);
        assertTrue(StorageJDBC.isModelEnabled(v2));
        assertFalse(StorageJDBC.isModelEnabled(v1));
        // whichModelEnabled takes only the model ID and must return the enabled version v2.
        assertEquals(v2, StorageJDBC.whichModelEnabled(v1.getModelId()));
        // Disabling a model that has no definition row must throw, not pass silently.
        assertThrows(ProcessException.class, () -> StorageJDBC.disableProcessForExecution(newModel()));

        // A newly defined model starts with tracking enabled and tool version 4.
        assertTrue(StorageJDBC.isModelTrackingEnabled(v1));
        StorageJDBC.disableProcessForTracking(v1);
        assertFalse(StorageJDBC.isModelTrackingEnabled(v1));
        StorageJDBC.enableProcessForInstanceLogging(v1.getModelId());
        assertTrue(StorageJDBC.isModelInstanceLoggingEnabled(v1.getModelId()));
        assertEquals(4, StorageJDBC.getModelToolVersion(v1));

        QualityOfService qos = new QualityOfService(v1);
        qos.setLoggingLevel(2);
        // setModelQoS returns true when it updates an existing definition and false for a model
        // with none.
        assertTrue(StorageJDBC.setModelQoS(v1, qos));
        assertEquals(2, StorageJDBC.getModelQoS(v1).getLoggingLevel());
        assertFalse(StorageJDBC.setModelQoS(newModel(), qos));

        // the steps of the latest deployment, each once
        for (Object[] r : new Object[][] { { 1, "old" }, { 2, "a" }, { 2, "a" }, { 2, "b" } })
            update("insert into WMSTEPDEFINITION values (?, '1', ?, ?)", v1.getModelId(), r[0], r[1]);
        assertEquals(Set.of("a", "b"), Set.copyOf(StorageJDBC.getModelSteps(v1)));
    }

    @Test
    void timersInTheTableOrInMemoryByTheModelsQoS() throws Exception
    {
        ModelIdentifier pm = newModel(), vm = newModel();
        defineModel(pm, 3, 0);
        defineModel(vm, 3, 1);
        // Each Storage timer call gets the model's volatile flag, which decides between the
        // PRTTIMERENTRY table and memory.
        boolean pv = Storage.getModelQoS(pm).isVolatileTracking(), vv = Storage.getModelQoS(vm).isVolatileTracking();
        String p = newInstance(pm), v = newInstance(vm);
        long t = System.currentTimeMillis() + 3600_000;
        // Instance p gets a step timer at t and a process-level timer (no step) at t + 1 s;
        // volatile instance v gets one at t - 1 s.
        Storage.setTimerEntry(new TimerEntry(p, "s1", 1, pm, new Date(t), JOIN), pv);
        Storage.setTimerEntry(new TimerEntry(p, null, null, pm, new Date(t + 1000), JOIN), pv);
        Storage.setTimerEntry(new TimerEntry(v, "s1", 1, vm, new Date(t - 1000), JOIN), vv);
        try {
            assertEquals(2, count("PRTTIMERENTRY", "INSTANCEID = ?", p));
            assertEquals(0, count("PRTTIMERENTRY", "INSTANCEID = ?", v));
            assertTrue(Storage.hasTimerEntry(p, "s1", 1, pv, JOIN));
            assertFalse(Storage.hasTimerEntry(p, "s1", 2, pv, JOIN));
            // A null step with iteration 0 selects the process-level timer, whose expiry is t +
            // 1000.
            assertEquals(t + 1000, Storage.getTimerEntry(p, null, 0, pv, JOIN).getExpires().getTime());
            assertTrue(Storage.hasTimerEntry(v, "s1", 1, vv, JOIN));
            // StorageJDBC sees only the table, so its earliest timer is t; the facade also sees
            // v's in-memory timer at t - 1000.
            assertEquals(t, StorageJDBC.getNextExpiry(System.currentTimeMillis()).getTime());
            assertEquals(t - 1000, Storage.getNextExpiry(t - 1000).getTime());

            // timers of running or suspended instances only
            assertEquals(2, StorageJDBC.getRunningTimerEntries().size());
            // After p's status is set to 4 its two timers are no longer listed as running.
            update("update PRTPROCESS set STATUS = 4 where INSTANCEID = ?", p);
            assertEquals(0, StorageJDBC.getRunningTimerEntries().size());

            // no step id: only the process-level timer goes
            Storage.removeTimerEntry(p, null, null, pv, JOIN);
            assertEquals("s1", query("select STEPID from PRTTIMERENTRY where INSTANCEID = ?", p));
            Storage.removeTimerEntry(p, "s1", 1, pv, JOIN);
            assertEquals(0, count("PRTTIMERENTRY", "INSTANCEID = ?", p));
        } finally {
            // Passes true directly so v's in-memory timer is removed even if an assertion failed.
            Storage.removeTimerEntry(v, "s1", 1, true, JOIN);
        }
        assertFalse(Storage.hasTimerEntry(v, "s1", 1, vv, JOIN));
    }

    @Test
    void suspensionLists() throws Exception
    {
        ModelIdentifier mid = newModel();
        String pid = newInstance(mid), sub = newPid();
        // One suspension with a subprocess ID and one without, for steps s1 and s2.
        StorageJDBC.pushSuspensionList(pid, sub, "s1");
        StorageJDBC.pushSuspensionList(pid, null, "s2");
        assertEquals(2, StorageJDBC.getSuspensionList(pid).size());
        // a running instance with suspensions counts as suspended
        assertTrue(StorageJDBC.getPIDsForStat(11).contains(pid));
        assertTrue(StorageJDBC.getPIDsByMidForStat(mid.getModelId(), 11).contains(pid));

        // Removing s2 must leave the s1 row with its subprocess ID untouched.
        StorageJDBC.removeSuspendedSid(pid, null, "s2");
        assertEquals(sub, query("select SUBPROCESSINSTANCEID from PRTSTEPSUSPENSION where INSTANCEID = ?", pid));
        StorageJDBC.removeSuspendedSid(pid, sub, "s1");
        assertTrue(StorageJDBC.getSuspensionList(pid).isEmpty());
        assertFalse(StorageJDBC.getPIDsForStat(11).contains(pid));

        // in a cluster the push takes the instance's "suspend" step lock
        Storage.isInCluster = true;
        try {
            // The lock is held from outside, so the push in cluster mode must fail rather than
            // wait.
            StorageStepLock.acquire(pid + "/suspend");
            assertThrows(ProcessException.class, () -> StorageJDBC.pushSuspensionList(pid, null, "s3"));
            StorageStepLock.release(pid + "/suspend");
            StorageJDBC.pushSuspensionList(pid, null, "s3");
        } finally {
            Storage.isInCluster = false;
        }
        // Only s3 remains, because s1 and s2 were removed earlier.
        assertEquals(1, StorageJDBC.getSuspensionList(pid).size());
        // A successful push must release the step lock it took.
        assertFalse(StorageStepLock.isLocked(pid + "/suspend"));
    }

    @Test
    void concurrentSuspensionsOfOneInstanceAllGetIn() throws Exception
    {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            for (int round = 0; round < 10; round++) {
                String pid = newInstance(newModel());
                // The barrier releases all four pushes together so they race on the same instance;
                // ten rounds give the race repeated chances.
                CyclicBarrier start = new CyclicBarrier(4);
                List<Future<?>> pushes = new ArrayList<>();
                for (int i = 0; i < 4; i++) {
                    String sid = "s" + i;
                    pushes.add(pool.submit(() -> { start.await(); StorageJDBC.pushSuspensionList(pid, null, sid); return null; }));
                }
                // get rethrows any push failure and fails the test if a push takes longer than ten
                // seconds.
                for (Future<?> f : pushes) f.get(10, TimeUnit.SECONDS);
                // All four rows must be present: none of the concurrent inserts may be lost.
                assertEquals(4, StorageJDBC.getSuspensionList(pid).size());
            }
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void failedSuspensionInsertReleasesTheInstance() throws Exception
    {
        String pid = newInstance(newModel());
        // no step id: the insert fails on both attempts
        assertThrows(ProcessException.class, () -> StorageJDBC.pushSuspensionList(pid, null, null));
        // This push would block if the failed insert had left the instance locked, so it runs
        // under a preemptive ten-second limit.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> StorageJDBC.pushSuspensionList(pid, null, "s1"));
        Storage.isInCluster = true;
        try {
            assertThrows(ProcessException.class, () -> StorageJDBC.pushSuspensionList(pid, null, null));
        } finally {
            Storage.isInCluster = false;
        }
        // The failed push in cluster mode must also release the instance's suspend lock.
        assertFalse(StorageStepLock.isLocked(pid + "/suspend"));
    }

    @Test
    void persistentStepQueue() throws Exception
    {
        String pid = newInstance(newModel()); // track count 1
        Event a = evt("A"), j = evt("!join");
        Event b = new DynamicSubprocessTransitionEvent("B", 0, 2, "sub", null, new EventMetaData());
        // Queued as a, a, b, j, j: position 0 holds one each of a, b and j, and position 1 holds
        // the second a and the second j, so two rows at POS 1.
        for (Event e : new Event[] { a, a, b, j, j }) StorageJDBC.enqueueStepEvent(pid, "s1", e);
        assertEquals(2, count("PRTSTEPQUEUE", "INSTANCEID = ? and POS = 1", pid));

        Map types = StorageJDBC.getStepEventTypes(pid, "s1");
        assertEquals(Set.of(id(a), id(b), id(j)), types.keySet());
        // Only the dynamic subprocess event stores metadata; the plain event maps to null.
        assertNull(types.get(id(a)));
        assertNotNull(types.get(id(b)));
        List data = Storage.getStepEventData(pid, "s1", Set.of(id(b)), false);
        assertEquals("B", ((Event) data.get(0)).getEventType());
        // A null filter returns all three head events.
        assertEquals(3, Storage.getStepEventData(pid, "s1", null, false).size());

        // positions move up only once the head is empty
        Storage.dequeueStepEvents(pid, "s1", Set.of(id(a), id(j)), false);
        assertEquals(1, count("PRTSTEPQUEUE", "INSTANCEID = ? and POS = 0", pid));
        // Taking b empties the head, so both rows from position 1 move up to position 0.
        Storage.dequeueStepEvents(pid, "s1", Set.of(id(b)), false);
        assertEquals(2, count("PRTSTEPQUEUE", "INSTANCEID = ? and POS = 0", pid));

        // dequeue all: the live events behind the head come off the track count
        StorageJDBC.enqueueStepEvent(pid, "s1", a);
        StorageJDBC.enqueueStepEvent(pid, "s1", j);
        // a and j land behind the head. Clearing the queue subtracts one for a but not for j, so
        // the track count goes from 1 to 0.
        StorageJDBC.dequeueAllStepEvents(pid, "s1");
        assertEquals(0, count("PRTSTEPQUEUE", "INSTANCEID = ?", pid));
        assertEquals(0, StorageJDBC.getProcessThreadCount(pid));
    }

    @Test
    void statusWithLock() throws Exception
    {
        String pid = newInstance(newModel());
        // Reading with lock true takes the instance's process lock, so a second locked read must
        // throw; an unlocked read still works.
        ProcessStatus stat = StorageJDBC.getStatus(pid, true);
        assertEquals(1, stat.getStatus());
        assertTrue(StorageProcLock.isLocked(pid));
        assertThrows(ProcessException.class, () -> StorageJDBC.getStatus(pid, true));
        assertEquals(1, StorageJDBC.getStatus(pid, false).getStatus());

        ProcessStatus next = new ProcessStatus(pid, 2);
        // The status is saved only with the lock taken by the earlier read; the release writes
        // status 2 and model version "2", then frees the lock.
        next.setLock(stat.getLock());
        StorageJDBC.releaseStatus(next, "2", true);
        assertFalse(StorageProcLock.isLocked(pid));
        assertEquals(2, query("select STATUS from PRTPROCESS where INSTANCEID = ?", pid));
        assertEquals("2", query("select MODELVERSION from PRTPROCESS where INSTANCEID = ?", pid));
        // without the lock nothing is saved
        StorageJDBC.releaseStatus(new ProcessStatus(pid, 5), null, true);
        assertEquals(2, StorageJDBC.getStatus(pid, false).getStatus());
        assertEquals(0, StorageJDBC.getStatus(newPid(), false).getStatus());
    }

    @Test
    void processContextStackAndIterations() throws Exception
    {
        ModelIdentifier mid = newModel();
        String parent = newPid(), pid = newPid(), id = pid.substring(0, 36);
        // The parent is model P version 2, parent step "call", required docs d1 and d2, loop stack
        // 5 and 6, retry count 2, fixed create time and needs-reply true, each read back below.
        ProcessData stack = new ProcessData(parent, new String[] { parent }, new ModelIdentifier("P", "2"),
            new String[] { "call" }, 1, new String[] { "d1", "d2" }, 3, true, new Integer[] { 4 },
            new Integer[] { 5, 6 }, 2, new Date(1000000), true);
        StorageJDBC.createProcessInstance(pid, mid, stack);
        // Creating the instance writes an iteration row with LASTITERATION 1 and sets the track
        // count to 1.
        assertEquals(1, count("PRTINSTANCEITER", "INSTANCEID = ? and LASTITERATION = 1", id));
        assertEquals(1, StorageJDBC.getProcessThreadCount(pid));
        assertEquals(mid, StorageJDBC.getModelId(pid));

        ProcessData got = Storage.getProcessStack(pid, false);
        assertEquals(parent, got.getParentInstance());
        assertEquals("call", got.getParentStep());
        assertEquals(new ModelIdentifier("P", "2"), got.getParentModelId());
        assertArrayEquals(new String[] { "d1", "d2" }, got.getRequiredDocs());
        assertArrayEquals(new Integer[] { 5, 6 }, got.getSubprocessLoopIterStack());
        assertEquals(2, got.getRetryCount());
        assertEquals(1000000, got.getCreateTime().getTime());
        assertTrue(got.isNeedsReply());
        assertTrue(Storage.isDebug(pid, mid));
        assertEquals(List.of(pid), StorageJDBC.getSubprocesses(parent, "call"));
        // Clearing the stack removes the parent link, so the subprocess lookup for (parent,
        // "call") becomes empty.
        StorageJDBC.setProcessStack(pid, null);
        assertNull(Storage.getProcessStack(pid, false).getParentInstance());
        assertTrue(StorageJDBC.getSubprocesses(parent, "call").isEmpty());

        // the last iteration is the highest number, 1 when there is none
        StorageJDBC.addNewIter(null, id, 12);
        StorageJDBC.addNewIter(null, id, 9);
        assertEquals(12, Storage.getLastIter(id));
        assertEquals(1, Storage.getLastIter(newPid().substring(0, 36)));
        update("insert into WMPRTXREF values ('c1', ?, 0)", pid);
        // The correlation row pointing at pid is rewritten to the ID with the iteration appended,
        // "id:12".
        StorageJDBC.updateCorrelation(id, pid, 12);
        assertEquals(id + ":12", query("select INSTANCEID from WMPRTXREF where EXTERNALID = 'c1'"));
    }

    @Test
    void failedInstanceCreateLeavesNoPartialRows() throws Exception
    {
        String pid = newPid();
        // a track count row is there already: the third insert fails on both attempts
        update("insert into WMPRTSTORE values (?, 3)", pid);
        assertThrows(ProcessException.class, () -> StorageJDBC.createProcessInstance(pid, newModel(), null));
        assertEquals(0, count("PRTPROCESS", "INSTANCEID = ?", pid));
        assertEquals(0, count("PRTINSTANCEITER", "INSTANCEID = ?", pid.substring(0, 36)));
    }

    @Test
    void stepStateInTheTableOrInMemoryAndTrackCounts() throws Exception
    {
        String pid = newInstance(newModel());
        StepState s = Storage.getStepState(pid, "s1", false);
        // -1 means no row is stored for the step yet.
        assertEquals(-1, StorageJDBC.getStepStateTryCount(pid, "s1"));
        s.setTryCount(3);
        s.setLoopCounter(2);
        s.getJoinState().put("t1", Boolean.TRUE);
        // The second save updates the same row: one row, with try count 4.
        Storage.saveStepState(s, false);
        s.setTryCount(4);
        Storage.saveStepState(s, false);
        StepState r = Storage.getStepState(pid, "s1", false);
        assertEquals(4, r.getTryCount());
        assertEquals(2, r.getLoopCounter());
        assertEquals(Map.of("t1", Boolean.TRUE), r.getJoinState());
        assertEquals(1, count("PRTSTEPSTATE", "INSTANCEID = ?", pid));
        s.getJoinState().clear();
        // An empty join state is stored as NULL, not as an empty value.
        Storage.saveStepState(s, false);
        assertNull(query("select JOINSTATE from PRTSTEPSTATE where INSTANCEID = ?", pid));

        StepState v = new StepState(pid, "s2");
        v.setTryCount(7);
        // Saved in memory: changing v afterwards must not change what is read back (7), and the
        // table stays without a row (-1).
        Storage.saveStepState(v, true);
        v.setTryCount(8);
        assertEquals(7, Storage.getStepState(pid, "s2", true).getTryCount());
        assertEquals(-1, StorageJDBC.getStepStateTryCount(pid, "s2"));

        // updateTrack adds the delta to the count: 1 + 2 = 3, then 3 - 1 = 2. For an unknown pid
        // (-1) adding 5 gives 5.
        assertEquals(3, StorageJDBC.updateTrack(null, pid, 2, false));
        assertEquals(2, StorageJDBC.updateTrack(null, pid, -1, false));
        String other = newPid();
        assertEquals(-1, StorageJDBC.getProcessThreadCount(other));
        assertEquals(5, StorageJDBC.updateTrack(null, other, 5, false));
    }

    @Test
    void uuidCrossReference() throws Exception
    {
        ModelIdentifier mid = newModel();
        String pid = newInstance(mid);
        StorageJDBC.putPidUUIDXRef("u1", mid, pid, "s1", 2, true, null);
        // The stored entry is returned as pid, step, iteration "2", "1" and state "I"; the update
        // changes the state to "C".
        assertArrayEquals(new String[] { pid, "s1", "2", "1", "I" }, StorageJDBC.getPidUUIDXRef("u1", mid));
        StorageJDBC.updatePidUUIDXref("u1", mid);
        assertEquals("C", StorageJDBC.getPidUUIDXRef("u1", mid)[4]);
        // the instance must run the same model version
        ModelIdentifier v2 = new ModelIdentifier(mid.getModelId(), "2");
        StorageJDBC.putPidUUIDXRef("u2", v2, pid, "s1", 1, false, "I");
        // Stored under version 2 while the instance runs the first version, so the lookup returns
        // null.
        assertNull(StorageJDBC.getPidUUIDXRef("u2", v2));
    }

    @Test
    void databaseChecksVersionsAndAtRestTruncation() throws Exception
    {
        assertTrue(StorageJDBC.checkProcessEngineDBStatus());
        assertTrue(StorageJDBC.checkProcessAuditDBStatus());
        assertTrue(StorageJDBC.isProcessAuditDBConfigured());
        // With no INSTALLED_COMPONENT rows the engine version reads 0; the PRE and PRA rows then
        // give 7 and 8.
        assertEquals(0, StorageJDBC.getProcessEngineDBVersion());
        update("insert into INSTALLED_COMPONENT values ('PRE', '7'), ('PRA', '8')");
        assertEquals(7, StorageJDBC.getProcessEngineDBVersion());
        assertEquals(8, StorageJDBC.getProcessAuditDBVersion());

        update("insert into WMPROCESSATREST values (?, 1)", newPid());
        // Truncation reports success and leaves WMPROCESSATREST empty.
        assertTrue(StorageJDBC.truncateProcessAtRest());
        assertEquals(0, count("WMPROCESSATREST", "1 = 1"));
    }
}
