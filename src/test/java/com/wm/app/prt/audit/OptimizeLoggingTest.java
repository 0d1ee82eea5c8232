/*
 * Checks the audit calls that forward process, step and business-data events to the Optimize
 * collector, as seen in the static Mapi lists, plus the collector client's start, stop and status
 * check. Each test drives AuditProcess, AuditStep, AuditCustomData or OptimizeLogging directly,
 * then reduces every pushed object to its operation or type name with kinds() and compares the
 * sequence. The Mapi lists are static and shared by all tests, so they are emptied before each
 * one. Tests that flip global switches (Storage.useAuditSubsystem, System.out, the client
 * settings) put the old value back in a finally block.
 */
package com.wm.app.prt.audit;

import static com.wm.app.prt.audit.AuditCustomDataTest.doc;
import static com.wm.app.prt.audit.AuditCustomDataTest.field;
import static org.junit.jupiter.api.Assertions.*;

import com.webmethods.optimize.management.Mapi;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.PrtTestBase;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTLoggedFieldDef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OptimizeLoggingTest extends PrtTestBase
{
    @BeforeEach
    void clearCollector()
    {
        // The collector lists are static, so without clearing them each assertion would also see
        // pushes left over from earlier tests.
        Mapi.processOperations.clear();
        Mapi.stepOperations.clear();
        Mapi.errors.clear();
    }

    /**
     * Reduces each pushed object to the value of its leading operation= or type= attribute, so a
     * test can compare a plain list such as [START, STOP].
     */
    static List<String> kinds(List<?> pushed)
    {
        List<String> out = new ArrayList<>();
        // For example, "ProcessControlOperation[operation=START, instance=...]" becomes "START",
        // and a string whose first attribute is type=PRT.STEP.FAILED becomes "PRT.STEP.FAILED"; a
        // string that does not match is kept whole.
        for (Object o : pushed) out.add(o.toString().replaceAll("^\\w+\\[(operation|type)=([\\w.]+),.*$", "$2"));
        return out;
    }

    @Test
    void trackedModelsFeedProcessAndStepOperations() throws Exception
    {
        ModelIdentifier mid = newModel();
        defineModel(mid, 5, 0);
        String parent = newPid(), pid = newPid();
        // A parent context for the new instance: the parent pid, model mid and parent step "P1",
        // so the pushed operations carry a parent reference.
        ProcessData stack = new ProcessData(parent, new String[] { parent }, mid, new String[] { "P1" }, 1, null, 0,
                false, new Integer[] { 1 }, new Integer[] { 0 }, 0, new Date(), false);
        StorageJDBC.createProcessInstance(pid, mid, stack);
        QualityOfService q = Storage.getModelQoS(mid);
        // Start, start of step S1, failure of S1, end: the failure is expected as an error entry,
        // not as a second step operation.
        AuditProcess.logProcessStarted(q, pid, stack, mid, false, false);
        AuditStep.logStepStart(q, mid, pid, "S1", 1, null, null, true, false, null, stack);
        AuditStep.logStepFail(q, mid, pid, "S1", 1, null, true, stack);
        AuditProcess.logProcessEnded(q, pid, stack, mid);

        assertEquals(List.of("START", "STOP"), kinds(Mapi.processOperations));
        String start = Mapi.processOperations.get(0).toString();
        // Only the first 36 characters of the pid appear as the InstanceID, so the expected text
        // is cut the same way.
        assertTrue(start.contains("instance={InstanceID=" + pid.substring(0, 36) + "}, externalId=" + mid.getModelId()
                + ", iteration=1"), start);
        assertTrue(start.contains("parent={InstanceID=" + parent.substring(0, 36) + "}"), start);
        assertEquals(List.of("START"), kinds(Mapi.stepOperations));
        String step = Mapi.stepOperations.get(0).toString();
        assertTrue(step.contains("step=S1, stepIteration=1") && step.contains("parent={InstanceID=" + parent.substring(0, 36)), step);
        assertEquals(List.of("PRT.STEP.FAILED"), kinds(Mapi.errors));
    }

    /**
     * With no process stack (a top-level process) and the audit subsystem on, the process start is
     * still pushed while the waiting step pushes nothing.
     */
    @Test
    void deferredStartOfATopLevelProcessIsTrackedAndItsWaitStepIsNoStart() throws Exception
    {
        ModelIdentifier mid = newModel();
        defineModel(mid, 5, 0);
        String pid = newPid();
        QualityOfService q = Storage.getModelQoS(mid);
        // The flag is global, so its old value is saved here and restored in the finally block.
        boolean sub = Storage.useAuditSubsystem;
        Storage.useAuditSubsystem = true;
        try {
            AuditProcess.logProcessStarted(q, pid, null, mid, false, false);
            AuditStep.logStepWait(q, mid, pid, "S1", 1, true, false, null);
        } finally {
            Storage.useAuditSubsystem = sub;
        }
        assertEquals(List.of("START"), kinds(Mapi.processOperations));
        assertEquals(List.of(), kinds(Mapi.stepOperations));
    }

    @Test
    void onlyMappedStatusesReachTheCollector()
    {
        ModelIdentifier mid = newModel();
        String pid = newPid();
        // Eleven process statuses yield six operations, so five of these statuses must push
        // nothing.
        for (int status : new int[] { 1, 2, 4, 8, 16, 776, 1024, 2048, 12288, 32768, 33030 })
            OptimizeLogging.logProcess(pid, null, mid, status);
        // Of these nine step statuses, two become step operations and two become errors; the other
        // five push nothing.
        for (int status : new int[] { 1, 2, 4, 16, 64, 512, 768, 776, 1024 })
            OptimizeLogging.logStep(pid, "S1", 1, status);
        assertEquals(List.of("START", "STOP", "CANCEL", "SUSPEND", "CANCEL", "RESUME"), kinds(Mapi.processOperations));
        assertEquals(List.of("START", "STOP"), kinds(Mapi.stepOperations));
        assertEquals(List.of("PRT.STEP.FAILED", "PRT.STEP.TIMEOUT"), kinds(Mapi.errors));
    }

    @Test
    void businessDataIsGroupedIntoEventsPerDocument()
    {
        // One Order document with an Id and two Lines entries; the Qty values differ in type (the
        // string "3" and the integer 4), yet both must come out as 3.0 and 4.0.
        IData pipe = doc("Order", doc("Id", "A-1", "Lines", new IData[] { doc("Qty", "3"), doc("Qty", 4) }));
        PRTLoggedFieldDef[] log = { field("Order", "Id", 0), field("Order", "Lines/Qty", 1) };
        // Both the plain and the loop variant are called, yet only one LOG_BUSINESS_DATA operation
        // is expected on the step list.
        AuditCustomData.logCustomData(newPid(), "S1", 2, log, true, pipe, true);
        AuditCustomData.logCustomLoopData(newPid(), "S1", 2, 1, log, true, pipe);

        assertEquals(List.of("LOG_BUSINESS_DATA"), kinds(Mapi.stepOperations));
        String op = Mapi.stepOperations.get(0).toString();
        // Counts the occurrences of the event prefix: a string with two matches splits into three
        // pieces; the limit -1 keeps trailing empty pieces, so a match at the very end still
        // counts.
        assertEquals(2, op.split("Event\\[type=Order/Lines, ", -1).length - 1, op);
        assertTrue(op.contains("pairs=[Qty=3.0]") && op.contains("pairs=[Qty=4.0]"), op);
        assertTrue(op.contains("Event[type=Order, ") && op.contains("pairs=[Id=A-1]"), op);
    }

    @Test
    void initShutdownAndStatusCheck() throws Exception
    {
        // A configured broker URL must report status 1 and an empty one status 2.
        Properties first = new Properties(), other = new Properties();
        first.setProperty("watt.prt.optimizeBrokerURL", "tcp://first:1");
        other.setProperty("watt.prt.optimizeBrokerURL", "");
        assertEquals(1, status(OptimizeLogging.checkStatus(Locale.ROOT, first)));
        assertEquals(2, status(OptimizeLogging.checkStatus(Locale.ROOT, other)));
        other.setProperty("watt.prt.optimizeBrokerURL", "tcp://other:1");
        // the stand-in client prints when it is stopped and what it is pushed
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The original stream is kept so the finally block can restore it. Init runs before the
        // redirect, so only the shutdown and later output are captured.
        PrintStream out = System.out;
        OptimizeLogging.init(first);
        System.setOut(new PrintStream(buf, true));
        try {
            OptimizeLogging.shutdown();
            OptimizeLogging.init(other);
            OptimizeLogging.logProcess(newPid(), null, newModel(), 1);
        } finally {
            System.setOut(out);
            // Re-initialising from the system properties leaves the client as the other tests
            // expect it.
            OptimizeLogging.init(System.getProperties());
        }
        // (?s) lets the dots match line breaks, because the stop message and the push message are
        // printed on separate lines.
        assertTrue(buf.toString().matches("(?s).*stopped: tcp://first:1.*tcp://other:1: ProcessControlOperation.*"), buf.toString());
    }

    /** The status code of a health check result (it has no getter). */
    static int status(HealthCheck.HealthCheckStatus s) throws Exception
    {
        // getDeclaredField throws NoSuchFieldException if the field is renamed, and setAccessible
        // is needed because the field is private.
        Field f = HealthCheck.HealthCheckStatus.class.getDeclaredField("status");
        f.setAccessible(true);
        return f.getInt(s);
    }
}
