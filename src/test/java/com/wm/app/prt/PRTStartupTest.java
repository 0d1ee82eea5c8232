package com.wm.app.prt;

import static org.junit.jupiter.api.Assertions.*;

import com.webmethods.optimize.management.Mapi;
import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.prt.audit.AuditConstants;
import com.wm.app.prt.model.ModelIdentifier;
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
    private static boolean published(String pid, String target)
    {
        synchronized (pub.publish.received) {
            for (IData in : pub.publish.received) {
                IData doc = IDataUtil.getIData(in.getCursor(), "document");
                if (pid.equals(get(doc, "ProcessInstanceID")) && target.equals(get(doc, "TargetStepID"))) return true;
            }
        }
        return false;
    }

    @Test
    void startupStartsTheComponentsAndShutdownStopsThem() throws Exception
    {
        ModelIdentifier mid = newModel();
        String id = mid.getModelId();
        defineModel(mid, 5, 0);
        String pid = newInstance(mid), done = newInstance(mid);
        long now = System.currentTimeMillis();
        update("update PRTPROCESS set STATUS = 4, CURRENTTIME = ? where INSTANCEID = ?", new Timestamp(now - 3600_000), done);
        // a process-level timer has no handler: startup passes it by
        update("insert into PRTTIMERENTRY values (?, null, 0, ?, 2)", pid, new Timestamp(now + 3600_000));

        PRTStartup.shutdown();
        try {
            assertNull(TimerThread.getInProcess());
            Thread.sleep(100);
            assertFalse(Thread.getAllStackTraces().values().stream().anyMatch(stack -> stack.length > 0
                && List.of(stack).stream().anyMatch(f -> f.getClassName().equals(TimerThread.class.getName()))),
                "the timer thread has ended");
            writeFragment(id, "f.xml", "<fragment id='F' modelId='" + id + "' modelVersion='1'><step id='J'>"
                + "<transition condition='timeout' target='T'/></step></fragment>");
            long at = System.currentTimeMillis() + 300;
            update("insert into PRTTIMERENTRY values (?, 'J', 1, ?, 2)", pid, new Timestamp(at));
            Thread.sleep(400);
            assertEquals(1, count("PRTTIMERENTRY", "STEPID = 'J'"), "no timer pops while the package is stopped");
            AuditLoggerRegistrar.loggers.clear();
        } finally {
            PRTStartup.startup(System.getProperties());
            // the cleaner's first scheduled run is over when the scheduler has run the next job
            Scheduler.getCron().submit(() -> { }).get(5, TimeUnit.SECONDS);
        }

        assertNotNull(TimerThread.getInProcess());
        assertTrue(AuditLoggerRegistrar.loggers.keySet().containsAll(List.of(AuditConstants.RECTYPE_PROCESS,
            AuditConstants.RECTYPE_PROCESSSTEP, AuditConstants.RECTYPE_SERVICEACTIVITY)));
        assertEquals(TransportManager.BROKER, TransportManager.defaultTransport);
        assertNotNull(ModelIndexer.getFragmentForStep(mid, "J"));
        assertEquals(0, count("PRTPROCESS", "INSTANCEID = ?", done));
        // the persisted timer is rescheduled: the new timer thread pops it and the timeout transition goes out
        long deadline = System.currentTimeMillis() + 3000;
        while (!published(pid, "T") && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(published(pid, "T"));
        assertEquals(0, count("PRTTIMERENTRY", "STEPID = 'J'"));
        assertEquals(1, count("PRTTIMERENTRY", "STEPID is null"));
        // the analytics client hears of the timeout
        String errors = Mapi.errors.toString();
        assertTrue(errors.contains("PRT.STEP.TIMEOUT") && errors.contains(pid.substring(0, 36)), errors);
    }
}
