/*
 * Tests that shutting the package down stops the timer thread and keeps stored timers from firing,
 * and that the next startup brings the package back. After startup the test expects rescheduled
 * and rebuilt timers, registered audit loggers, the default transport, indexed fragments, removal
 * of an old finished instance and no leftover lock rows. The database is staged while the package
 * is stopped, and startup runs in a finally block so later tests find the package running. The
 * test then polls the shared stub publish list until each timer's timeout transition appears
 * exactly once.
 */
package com.wm.app.prt;

import static org.junit.jupiter.api.Assertions.*;

import com.webmethods.optimize.management.Mapi;
import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.prt.audit.AuditConstants;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.StorageCleaner;
import com.wm.app.prt.storage.StorageProcLock;
import com.wm.app.prt.storage.StorageStepLock;
import com.wm.app.prt.transport.TransportManager;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.timer.TimerThread;

import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job 11: the package's start and shutdown. */
class PRTStartupTest extends PrtTestBase
{
    /** How many transitions to the target were published for the instance. */
    private static int published(String pid, String target)
    {
        int n = 0;
        // Iterates under the list's own lock because timer pops on another thread may append to it
        // while it is read.
        synchronized (pub.publish.received) {
            for (IData in : pub.publish.received) {
                // Each received input holds the published document under "document", and a
                // transition counts only when both the instance and the target step match.
                IData doc = IDataUtil.getIData(in.getCursor(), "document");
                if (pid.equals(get(doc, "ProcessInstanceID")) && target.equals(get(doc, "TargetStepID"))) n++;
            }
        }
        return n;
    }

    @Test
    void startupStartsTheComponentsAndShutdownStopsThem() throws Exception
    {
        ModelIdentifier mid = newModel();
        String id = mid.getModelId();
        defineModel(mid, 5, 0);
        // pid carries the timers, while done is aged so that startup removes it, as the zero count
        // after startup checks.
        String pid = newInstance(mid), done = newInstance(mid);
        // Twenty instances whose stored timers must be rebuilt on startup.
        String[] rebuilt = new String[20];
        long started = 0;
        long now = System.currentTimeMillis();
        // Status 4 with a time one hour ago is the finished case that startup is expected to
        // delete.
        update("update PRTPROCESS set STATUS = 4, CURRENTTIME = ? where INSTANCEID = ?", new Timestamp(now - 3600_000), done);
        // a process-level timer has no handler: startup passes it by
        update("insert into PRTTIMERENTRY values (?, null, 0, ?, 2)", pid, new Timestamp(now + 3600_000));

        // Everything up to the finally block runs with no timer thread.
        PRTStartup.shutdown();
        try {
            assertNull(TimerThread.getInProcess());
            // Gives the ending thread time to exit before every live thread's stack is scanned for
            // a TimerThread frame.
            Thread.sleep(100);
            assertFalse(Thread.getAllStackTraces().values().stream().anyMatch(stack -> stack.length > 0
                && List.of(stack).stream().anyMatch(f -> f.getClassName().equals(TimerThread.class.getName()))),
                "the timer thread has ended");
            // Step J times out to T, and step K has a relative 500 ms timeout that leads to U,
            // which is where the rebuilt timers take their expiry.
            writeFragment(id, "f.xml", "<fragment id='F' modelId='" + id + "' modelVersion='1'><step id='J'>"
                + "<transition condition='timeout' target='T'/></step><step id='K' timeoutType='relative' timeout='500'>"
                + "<transition condition='timeout' target='U'/></step></fragment>");
            long at = System.currentTimeMillis() + 300;
            // This expiry falls 300 ms ahead, so the 400 ms sleep below passes it, and the row
            // still being there shows nothing fired while stopped.
            update("insert into PRTTIMERENTRY values (?, 'J', 1, ?, 2)", pid, new Timestamp(at));
            // timers stored with an expiry before 2000 are rebuilt from the step's timeout
            for (int i = 0; i < rebuilt.length; i++) {
                rebuilt[i] = newInstance(mid);
                // Timestamp(1000) is one second after the epoch, so every one of these rows takes
                // the rebuild path.
                update("insert into PRTTIMERENTRY values (?, 'K', 1, ?, 2)", rebuilt[i], new Timestamp(1000));
            }
            // lock rows of this server that a stop cut off
            StorageProcLock.acquire(StorageCleaner.LOCK_ID, null);
            // The step lock key is the instance id followed directly by the step id.
            StorageStepLock.acquire(pid + "K");
            Thread.sleep(400);
            assertEquals(1, count("PRTTIMERENTRY", "STEPID = 'J'"), "no timer pops while the package is stopped");
            // Emptying the registry lets the later containsAll check prove that startup registered
            // the loggers again.
            AuditLoggerRegistrar.loggers.clear();
        } finally {
            // Taken just before startup, so a rebuilt expiry must be at least started + 500; for
            // example, started = 10_000 needs an expiry of 10_500 or later.
            started = System.currentTimeMillis();
            PRTStartup.startup(System.getProperties());
            assertEquals(rebuilt.length, count("PRTTIMERENTRY", "STEPID = 'K' and EXPIRES >= ?", new Timestamp(started + 500)));
            // the cleaner's first scheduled run is over when the scheduler has run the next job
            Scheduler.getCron().submit(() -> { }).get(5, TimeUnit.SECONDS);
        }

        assertNotNull(TimerThread.getInProcess());
        assertTrue(AuditLoggerRegistrar.loggers.keySet().containsAll(List.of(AuditConstants.RECTYPE_PROCESS,
            AuditConstants.RECTYPE_PROCESSSTEP, AuditConstants.RECTYPE_SERVICEACTIVITY)));
        assertEquals(TransportManager.BROKER, TransportManager.defaultTransport);
        assertNotNull(ModelIndexer.getFragmentForStep(mid, "J"));
        assertEquals(0, count("PRTPROCESS", "INSTANCEID = ?", done));
        assertEquals(0, count("PRTPROCLOCK", "1 = 1") + count("PRTSTEPLOCK", "1 = 1"));
        // the persisted timer is rescheduled: the new timer thread pops it and the timeout transition goes out
        long deadline = System.currentTimeMillis() + 3000;
        while (published(pid, "T") == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertEquals(1, published(pid, "T"));
        for (String r : rebuilt) {
            while (published(r, "U") == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20);
            assertEquals(1, published(r, "U"));
        }
        // Rebuilt timers cannot pop before started + 500, so the clock must already be past that.
        assertTrue(System.currentTimeMillis() >= started + 500);
        assertEquals(0, count("PRTTIMERENTRY", "STEPID = 'J'"));
        // The row with no step stays in place because startup passes over process-level timers.
        assertEquals(1, count("PRTTIMERENTRY", "STEPID is null"));
        // the analytics client hears of the timeout
        String errors = Mapi.errors.toString();
        // Only the 36-character instance id, without its iteration suffix, is expected in the
        // analytics errors.
        assertTrue(errors.contains("PRT.STEP.TIMEOUT") && errors.contains(pid.substring(0, 36)), errors);
    }
}
