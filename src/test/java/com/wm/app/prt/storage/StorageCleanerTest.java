/*
 * Checks that StorageCleaner deletes instances whose status and last-change time put them past
 * their expiry, together with their iteration rows, correlations and timer entries, and that it
 * leaves all other instances alone. The helpers create an instance and then back-date its STATUS
 * and CURRENTTIME columns directly in PRTPROCESS, so the age is exact. Most tests call run()
 * directly. schedule() instead restarts the cleaner with given properties and waits for its first
 * scheduled run. A held StorageProcLock on StorageCleaner.LOCK_ID makes a run skip its work.
 */
package com.wm.app.prt.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.Scheduler;
import com.wm.app.prt.PrtTestBase;

import java.sql.Timestamp;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job 14: the storage cleaner. */
class StorageCleanerTest extends PrtTestBase
{
    /**
     * Durations in milliseconds, matching System.currentTimeMillis.
     */
    private static final long MINUTE = 60_000, HOUR = 3600_000;

    /** A new instance with the status, last changed ageMs ago. */
    private static String instance(int status, long ageMs) throws Exception
    {
        // The row is created first and then rewritten, so status and age are set exactly,
        // bypassing normal state changes.
        String pid = newInstance(newModel());
        update("update PRTPROCESS set STATUS = ?, CURRENTTIME = ? where INSTANCEID = ?", status,
            new Timestamp(System.currentTimeMillis() - ageMs), pid);
        return pid;
    }

    private static boolean kept(String pid) throws Exception
    {
        // Exactly one row means the instance was kept; zero means the cleaner deleted it.
        return count("PRTPROCESS", "INSTANCEID = ?", pid) == 1;
    }

    /** Starts the cleaner with the settings and waits for its first scheduled run. */
    private static void schedule(Properties props) throws Exception
    {
        // The cleaner is stopped first so that init starts a fresh schedule with the new
        // properties.
        StorageCleaner.stop();
        StorageCleaner.init(props);
        // The wait relies on this empty task running on the cron only after the cleaner's first
        // run; get throws TimeoutException after five seconds.
        Scheduler.getCron().submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    @Test
    void removesExpiredCompletedInstanceWithItsRowsAndCorrelations() throws Exception
    {
        String pid = newInstance(newModel()), id = pid.substring(0, 36);
        // The correlation is first confirmed in memory, so the later null lookup shows the cleaner
        // removed it, not that it was never set.
        invoke("pub.prt.correlate:establishCorrelation", "ProcessCorrelationID", "c-" + id, "ProcessInstanceID", id);
        assertEquals(pid, StorageMemory.lookupCorrelation(0, "c-" + id));
        // Status 4 set two minutes in the past puts the instance beyond the default expiry used by
        // the next test.
        update("update PRTPROCESS set STATUS = 4, CURRENTTIME = ? where INSTANCEID = ?",
            new Timestamp(System.currentTimeMillis() - 2 * MINUTE), pid);
        Timestamp later = new Timestamp(System.currentTimeMillis() + HOUR);
        // One timer for the expiring instance and one for a pid with no instance row; both must be
        // gone after the run.
        update("insert into PRTTIMERENTRY values (?, 'J', 1, ?, 2)", pid, later);
        String orphan = newPid();
        update("insert into PRTTIMERENTRY values (?, 'J', 1, ?, 2)", orphan, later);

        new StorageCleaner().run();

        assertFalse(kept(pid));
        assertEquals(0, count("PRTINSTANCEITER", "INSTANCEID = ?", id));
        // The whole cross-reference table must be empty, so the correlation row is deleted too,
        // not only the memory entry.
        assertEquals(0, count("WMPRTXREF", "1 = 1"));
        assertEquals(0, count("PRTTIMERENTRY", "1 = 1"));
        assertNull(StorageMemory.lookupCorrelation(0, "c-" + id));
        assertEquals("false", get(invoke("pub.prt.correlate:lookupCorrelation", "ProcessCorrelationID", "c-" + id), "success"));
        // The run must release the cleaner lock when it finishes, or the next run would skip.
        assertFalse(StorageProcLock.isLocked(StorageCleaner.LOCK_ID));
    }

    @Test
    void completedAndFailedInstancesExpireByTheirOwnSettings() throws Exception
    {
        // Ages chosen around the expiries: 1 s and 2 min for statuses 4 and 5, 2 min and 2 h for
        // status 3, 2 h for running status 1.
        String recent = instance(4, 1000), canceled = instance(5, 2 * MINUTE), failed = instance(3, 2 * MINUTE),
            failedOld = instance(3, 2 * HOUR), running = instance(1, 2 * HOUR);

        new StorageCleaner().run();

        assertTrue(kept(recent));
        assertFalse(kept(canceled));
        assertTrue(kept(failed));
        assertFalse(kept(failedOld));
        assertTrue(kept(running));
        // The kept running instance must also keep its iteration row.
        assertEquals(1, count("PRTINSTANCEITER", "INSTANCEID = ?", running.substring(0, 36)));

        // failed expiry 0 keeps failed instances however old; completed expiry 0 means the default 60 s
        failedOld = instance(3, 2 * HOUR);
        String done = instance(4, 2 * MINUTE);
        Properties props = new Properties();
        props.setProperty("watt.prt.failedProcessExpire", "0");
        props.setProperty("watt.prt.processExpire", "0");
        try {
            schedule(props);
            assertTrue(kept(failedOld));
            assertTrue(kept(recent));
            assertFalse(kept(done));
        } finally {
            // Restarts the cleaner with the system properties so later tests run under the usual
            // expiries.
            schedule(System.getProperties());
        }
    }

    @Test
    void runIsSkippedWhileTheCleanerLockIsHeld() throws Exception
    {
        // An hour-old status 4 instance would be deleted by any run that actually does its work.
        String done = instance(4, HOUR);
        // Holding the cleaner's own lock ID simulates another cleaner running.
        StorageProcLock lock = new StorageProcLock(StorageCleaner.LOCK_ID);
        lock.acquire(null);
        try {
            new StorageCleaner().run();
            assertTrue(kept(done));
        } finally {
            lock.release();
        }
        // Once the lock is released the same run deletes the instance.
        new StorageCleaner().run();
        assertFalse(kept(done));
    }
}
