/*
 * Tests the process lock and step lock tables and the step locking of the Storage facade. Each
 * table refuses a second acquire of an id while it is held and frees the id on release. releaseAll
 * removes this server's rows and leaves rows written with another host. The facade test first runs
 * with isInCluster false, where locking writes no rows, then sets it true so locks go through the
 * step lock table; the finally block resets the flag so later tests run unclustered.
 * assertWaitsUntil uses a second thread to show that a held lock blocks until it is released.
 */
package com.wm.app.prt.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.PrtTestBase;
import com.wm.app.prt.ProcessException;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/** Job 27: process and step locks, and the step locks of the Storage facade. */
class StorageLockTest extends PrtTestBase
{
    @Test
    void processLockIsRefusedWhileHeld() throws Exception
    {
        String pid = newPid();
        StorageProcLock lock = new StorageProcLock(pid, null);
        lock.acquire(null);

        assertTrue(StorageProcLock.isLocked(pid));
        // A second acquire of the same pid through the static form throws ProcessException instead
        // of waiting.
        assertThrows(ProcessException.class, () -> StorageProcLock.acquire(pid, null));
        // the step lock table is apart: the same id is free there
        StorageStepLock.acquire(pid);
        assertTrue(StorageStepLock.isLocked(pid));

        lock.release();
        assertFalse(StorageProcLock.isLocked(pid));
        // Once released, the same id can be taken again at once.
        StorageProcLock.acquire(pid, null);
        assertTrue(StorageProcLock.isLocked(pid));
    }

    @Test
    void stepLockIsRefusedWhileHeld() throws Exception
    {
        StorageStepLock lock = new StorageStepLock(newPid(), "s1");
        lock.acquire();

        // The holder itself is refused here, unlike the facade, which lets the holder lock again.
        assertThrows(ProcessException.class, lock::acquire);
        assertTrue(StorageStepLock.isLocked(lock.lockId));
        lock.release();
        assertFalse(StorageStepLock.isLocked(lock.lockId));
    }

    @Test
    void releaseAllDropsOnlyThisServersLocks() throws Exception
    {
        StorageProcLock.acquire("p1", null);
        StorageProcLock.acquire("p2", null);
        StorageStepLock.acquire("s1");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // These rows carry another host in the server column, so they must survive this server's
        // releaseAll.
        update("insert into PRTPROCLOCK values ('other', ?, 'otherhost:5555')", now);
        update("insert into PRTSTEPLOCK values ('other', ?, 'otherhost:5555')", now);

        StorageProcLock.releaseAll();
        assertFalse(StorageProcLock.isLocked("p1"));
        assertFalse(StorageProcLock.isLocked("p2"));
        assertTrue(StorageProcLock.isLocked("other"));
        // Releasing all process locks does not touch the step lock table.
        assertTrue(StorageStepLock.isLocked("s1"));

        StorageStepLock.releaseAll();
        assertFalse(StorageStepLock.isLocked("s1"));
        assertTrue(StorageStepLock.isLocked("other"));
    }

    @Test
    void facadeStepLockWaitsInMemoryOrOnTheTableInACluster() throws Exception
    {
        String pid = newPid();
        Storage.setStepLocked(pid, "s1");
        Storage.setStepLocked(pid, "s1"); // the holder may lock again
        // Outside a cluster the facade keeps step locks in memory only, so even after two calls
        // the table holds no row.
        assertEquals(0, count("PRTSTEPLOCK", "1 = 1"));
        // The lock is still held after the repeated call, so the other thread must block until
        // this release.
        assertWaitsUntil(pid, "s1", () -> Storage.setStepUnlocked(pid, "s1"));

        Storage.isInCluster = true;
        try {
            // held by another server: the row goes, then this server's row comes
            update("insert into PRTSTEPLOCK values (?, null, 'otherhost:5555')", pid + "/s2");
            assertWaitsUntil(pid, "s2", () -> update("delete from PRTSTEPLOCK where LOCKID = ?", pid + "/s2"));
            Storage.setStepLocked(pid, "s3");
            // In a cluster the facade writes its lock under the id pid + "/" + step id, the same
            // form the delete above uses.
            assertTrue(StorageStepLock.isLocked(pid + "/s3"));
            Storage.setStepUnlocked(pid, "s3");
            assertFalse(StorageStepLock.isLocked(pid + "/s3"));
        } finally {
            Storage.isInCluster = false;
        }
    }

    interface Action { void run() throws Exception; }

    /** Another thread locks the step; it must get the lock only after release runs. */
    private static void assertWaitsUntil(String pid, String sid, Action release) throws Exception
    {
        // An array lets the lambda record when the other thread got the lock; if that thread fails
        // or never gets it, the value stays 0 and the final check fails.
        long[] gotIt = new long[1];
        Thread other = new Thread(() -> {
            try {
                Storage.setStepLocked(pid, sid);
                gotIt[0] = System.currentTimeMillis();
                Storage.setStepUnlocked(pid, sid);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        other.start();
        // The pause gives the other thread time to reach setStepLocked and block; a lock that did
        // not block would record a time before released.
        Thread.sleep(300);
        long released = System.currentTimeMillis();
        release.run();
        // The wait is bounded so that a lock that is never granted fails the test instead of
        // hanging it.
        other.join(5000);
        assertTrue(gotIt[0] >= released, "the step lock was taken while held");
    }
}
