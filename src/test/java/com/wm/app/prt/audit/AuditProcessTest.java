/*
 * Tests which process, step and step-loop audit records each QoS logging level writes, and how
 * process ends fill the at-rest table and send EDA events. It also covers how a held process start
 * is published with the first logged step through the audit subsystem, and when step rows keep the
 * pipeline and the process stack. Rows are looked up in the PRA_ tables by the 36-character
 * instance id, and published records come from AuditLogManager.records. Static Storage flags and
 * system properties are set inside try and restored in finally so later tests see the defaults.
 * qos is also used by AuditLoggingTest.
 */
package com.wm.app.prt.audit;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.prt.PrtTestBase;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Process, step and step-loop audit records (AuditProcess, AuditStep, AuditStepLoop). */
class AuditProcessTest extends PrtTestBase
{
    /**
     * Each call builds a fresh QoS for the model with only the logging level set.
     */
    static QualityOfService qos(ModelIdentifier mid, int level)
    {
        QualityOfService q = new QualityOfService(mid);
        q.setLoggingLevel(level);
        return q;
    }

    /** Each published record as "type@context". */
    static List<String> published()
    {
        // Strips the record type up to its last dot, so "a.b.ProcessRecordType" becomes
        // "ProcessRecordType", then appends the innermost context, which is the instance id.
        List<String> out = new ArrayList<>();
        for (AuditLogManager.Published p : AuditLogManager.records)
            out.add(IDataUtil.getString(p.record.getCursor(), "AuditRecordType").replaceAll(".*\\.", "") + "@"
                    + p.contextStack[p.contextStack.length - 1]);
        return out;
    }

    static IData pipe()
    {
        return doc("order", "42");
    }

    /** The decoded pipeline of the instance's step row with the status, or null. */
    static IData pipeline(String pid, int status) throws Exception
    {
        // Casting to varbinary yields the bytes for wrappedBinDecode, and since only the first row
        // is read, one row per status is expected.
        byte[] b = (byte[]) query("select cast(PIPELINE as varbinary) from PRA_PROCESSSTEP where INSTANCEID = ?"
                + " and STATUS = ?", pid.substring(0, 36), status);
        return b == null ? null : (IData) IDataCodingUtil.wrappedBinDecode(b);
    }

    /** Every step record kind for step S1. */
    static void logSteps(QualityOfService q, ModelIdentifier mid, String pid, IData pipe, boolean start, ProcessData stack)
        throws Exception
    {
        // Issues every step record kind with the same start flag, and as the tests show the start
        // writes status 1, the failure status 4 and the wait status 16.
        AuditStep.logStepStart(q, mid, pid, "S1", 1, null, pipe, false, start, "Sub", stack);
        AuditStep.logStepEnd(q, mid, pid, "S1", 1, null, pipe, true, start);
        AuditStep.logStepFail(q, mid, pid, "S1", 1, pipe, true, stack);
        AuditStep.logStepWait(q, mid, pid, "S1", 1, true, start, pipe);
        AuditStep.logStepExpire(q, mid, pid, "S1", 1, true, start);
        AuditStep.logStepInterrupted(q, mid, pid, "S1", 1, true, start);
        AuditStep.logStepTooManyTries(q, mid, pid, "S1", 1, true, start);
        AuditStep.logStepUnsatisfiedJoin(q, mid, pid, "S1", 1, pipe, true, start);
        AuditStep.logStepCanceled(q, mid, pid, "S1", 1, pipe, true);
    }

    @Test
    void startAndEndWriteRowsAtRestRecordAndEvents() throws Exception
    {
        ModelIdentifier mid = newModel();
        String parent = newPid(), pid = newPid(), id = pid.substring(0, 36);
        // The parent's stack entries S9, 2 and 3 end up in PARENTSTEPID, PARENTSTEPITERATION and
        // PARENTLOOPITERATION.
        ProcessData stack = new ProcessData(parent, new String[] { parent }, mid, new String[] { "S9" }, 1, null, 0,
                false, new Integer[] { 2 }, new Integer[] { 3 }, 0, new Date(), false);
        QualityOfService qos = qos(mid, 3);
        // Event logging level 1 together with the publishEDAEvents property makes both the start
        // and the end send an event.
        qos.setEventLoggingLevel(1);
        boolean atRest = Storage.isAuditLogProcessAtRest;
        // With the at-rest flag set, the end also writes a PRA_PROCESSATREST row.
        Storage.isAuditLogProcessAtRest = true;
        System.setProperty("watt.prt.publishEDAEvents", "true");
        try {
            AuditProcess.logProcessStarted(qos, pid, stack, mid, true, false);
            AuditProcess.logProcessEnded(qos, pid, stack, mid);
        } finally {
            System.clearProperty("watt.prt.publishEDAEvents");
            Storage.isAuditLogProcessAtRest = atRest;
        }
        assertEquals(1, count("PRA_PROCESS", "INSTANCEID = ? and INSTANCEITERATION = 1 and STATUS = 1 and PROCESSKEY = ?"
                + " and MODELVERSION = '1' and PARENTINSTANCEID = ? and PARENTINSTANCEITERATION = 1 and PARENTSTEPID = 'S9'"
                + " and PARENTSTEPITERATION = 2 and PARENTLOOPITERATION = 3 and PARENTSTEPTYPE = 1",
                id, mid.getModelId(), parent.substring(0, 36)));
        assertEquals(1, count("PRA_PROCESS", "INSTANCEID = ? and STATUS = 2", id));
        assertEquals(1, count("PRA_PROCESSATREST", "INSTANCEID = ? and INSTANCEITERATION = 1", id));
        assertEquals(2, pub.event.nerv.received.size());
        assertTrue(get(pub.event.nerv.received.get(0), "documentTypeName").endsWith(":ProcessInstanceChange"));
    }

    @Test
    void eachProcessRecordNeedsItsLoggingLevel() throws Exception
    {
        ModelIdentifier mid = newModel();
        // status, lowest logging level that records it
        int[][] thresholds = { { 1, 3 }, { 2, 3 }, { 4, 2 }, { 33030, 2 }, { 1024, 3 }, { 8, 3 }, { 2048, 3 },
                { 32768, 3 }, { 12288, 3 }, { 776, 5 } };
        boolean atRest = Storage.isAuditLogProcessAtRest;
        Storage.isAuditLogProcessAtRest = true;
        try {
            for (int level = 1; level <= 5; level++) {
                String pid = newPid(), id = pid.substring(0, 36), sub = newPid();
                QualityOfService q = qos(mid, level);
                AuditProcess.logProcessStarted(q, pid, null, mid, true, false);
                AuditProcess.logProcessEnded(q, pid, null, mid);
                AuditProcess.logProcessFailed(q, pid, null, mid);
                AuditProcess.logProcessFailedEscalated(q, pid, null, mid);
                AuditProcess.logProcessCanceled(q, pid, null, mid);
                AuditProcess.logProcessSuspended(q, pid, null, mid);
                AuditProcess.logProcessResumed(q, pid, null, mid);
                AuditProcess.logProcessResubmitted(q, pid, null, mid);
                AuditProcess.logProcessChangeVersion(q, pid, null, mid);
                AuditProcess.logProcessInterrupted(q, pid, null, mid);
                AuditProcess.logSubProcessStarted(q, sub, null, mid);
                for (int[] t : thresholds)
                    assertEquals(level >= t[1] ? 1 : 0, count("PRA_PROCESS", "INSTANCEID = ? and STATUS = ?", id, t[0]),
                            "status " + t[0] + " at level " + level);
                // A subprocess start is written only at level 5.
                assertEquals(level >= 5 ? 1 : 0, count("PRA_PROCESS", "INSTANCEID = ?", sub.substring(0, 36)));
                // only end, fail, escalated fail and cancel bring the instance to rest
                assertEquals(level >= 3 ? 4 : level == 2 ? 2 : 0, count("PRA_PROCESSATREST", "INSTANCEID = ?", id));
            }
            String pid = newPid();
            // With these two flags the start row is written even at level 1, which the same call
            // with true, false inside the loop does not do.
            AuditProcess.logProcessStarted(qos(mid, 1), pid, null, mid, false, true);
            assertEquals(1, count("PRA_PROCESS", "INSTANCEID = ? and STATUS = 1", pid.substring(0, 36)));
        } finally {
            Storage.isAuditLogProcessAtRest = atRest;
        }
    }

    @Test
    void deferredStartIsWrittenWithTheFirstLoggedStep() throws Exception
    {
        ModelIdentifier mid = newModel();
        String pid = newPid(), id = pid.substring(0, 36), waiting = newPid(), wid = waiting.substring(0, 36);
        boolean sub = Storage.useAuditSubsystem;
        Storage.useAuditSubsystem = true;
        try {
            // At level 4 the start is held in logProcessMap, and S1, not being a start step, is
            // not logged at level 4, so nothing is published.
            AuditProcess.logProcessStarted(qos(mid, 4), pid, null, mid, true, false);
            AuditStep.logStepStart(qos(mid, 4), mid, pid, "S1", 1, null, pipe(), true, false, null, null);
            assertTrue(AuditLogManager.records.isEmpty(), "nothing before the first logged step");

            // The start step is logged, so the held start is published first, then the
            // association, then the step, and the held entry is removed.
            AuditStep.logStepStart(qos(mid, 4), mid, pid, "S0", 1, null, pipe(), true, true, null, null);
            assertEquals(List.of("ProcessRecordType@" + id, "ProcessAssocRecordType@" + id, "ProcessStepRecordType@" + id),
                    published());
            assertEquals(1, IDataUtil.get(AuditLogManager.records.get(0).record.getCursor(), "Status"));
            assertFalse(AuditProcess.logProcessMap.containsKey(pid));

            // level 3 logs at once, and an id's association is written only once
            AuditLogManager.records.clear();
            // The same instance id with iteration 2 at level 3 publishes once, with no second
            // association.
            AuditProcess.logProcessStarted(qos(mid, 3), id + ":2", null, mid, true, false);
            assertEquals(1, AuditLogManager.records.size());

            // a pending start written with a wait step: the step record has no pipeline
            AuditLogManager.records.clear();
            AuditProcess.logProcessStarted(qos(mid, 5), waiting, null, mid, false, false);
            AuditStep.logStepWait(qos(mid, 5), mid, waiting, "S2", 1, true, false, pipe());
            assertEquals(List.of("ProcessRecordType@" + wid, "ProcessStepRecordType@" + wid), published());
            IDataCursor step = AuditLogManager.records.get(1).record.getCursor();
            // The wait step carries status 16 and PipelineFlag 0.
            assertEquals(List.of(16, 0), List.of(IDataUtil.get(step, "Status"), IDataUtil.get(step, "PipelineFlag")));
        } finally {
            Storage.useAuditSubsystem = sub;
        }
    }

    @Test
    void eachStepRecordNeedsItsLoggingLevel() throws Exception
    {
        ModelIdentifier mid = newModel();
        for (int level = 1; level <= 5; level++) {
            for (boolean start : new boolean[] { false, true }) {
                String pid = newPid(), id = pid.substring(0, 36);
                logSteps(qos(mid, level), mid, pid, pipe(), start, null);
                // For example, level 4 with start false writes none of these seven statuses, while
                // status 4 needs only level 2 and status 1024 needs level 5.
                boolean every = level >= 5 || (level == 4 && start);
                for (int status : new int[] { 1, 2, 16, 64, 776, 512, 768 })
                    assertEquals(every ? 1 : 0, count("PRA_PROCESSSTEP", "INSTANCEID = ? and STATUS = ?", id, status),
                            "status " + status + " at level " + level + (start ? " (start step)" : ""));
                assertEquals(level >= 2 ? 1 : 0, count("PRA_PROCESSSTEP", "INSTANCEID = ? and STATUS = 4", id));
                assertEquals(level >= 5 ? 1 : 0, count("PRA_PROCESSSTEP", "INSTANCEID = ? and STATUS = 1024", id));
                // without resubmission the start keeps its pipeline only at level 4
                if (every)
                    assertEquals(level == 4, pipeline(pid, 1) != null, "start pipeline at level " + level);
            }
        }
        // with resubmission, start and failure keep the pipeline and the stack; the caller's pipeline keeps no stack
        String pid = newPid(), id = pid.substring(0, 36);
        QualityOfService q = qos(mid, 5);
        // Turns on resubmission for step S1 by name.
        q.setEnableResubmissionString("S1");
        IData pipe = pipe();
        // The stack's root is pid itself, which lets the stored "__stack" be traced back to this
        // instance.
        logSteps(q, mid, pid, pipe, false, new ProcessData(pid, null, null, null, 0, null, 0, false, null, null, 0, null, false));
        // SUBPROCESS takes the "Sub" argument of logStepStart.
        assertEquals(1, count("PRA_PROCESSSTEP", "INSTANCEID = ? and INSTANCEITERATION = 1 and STEPID = 'S1'"
                + " and STEPITERATION = 1 and STATUS = 1 and SYSTEM = 2 and SUBPROCESS = 'Sub'", id));
        for (int status : new int[] { 1, 4 }) {
            IDataCursor c = pipeline(pid, status).getCursor();
            assertEquals("42", IDataUtil.getString(c, "order"));
            assertEquals(pid, ((ProcessData) IDataUtil.get(c, "__stack")).getRootInstance());
        }
        // The stack goes only into the stored pipeline and never into the caller's document.
        assertNull(IDataUtil.get(pipe.getCursor(), "__stack"));
    }

    @Test
    void loopIterationsAreWrittenFromLevelFive() throws Exception
    {
        ModelIdentifier mid = newModel();
        String pid = newPid(), low = newPid();
        for (String p : new String[] { pid, low }) {
            // p == pid compares references, which works because p is the same String object taken
            // from the array, so pid logs at level 5 and low at level 4.
            AuditStepLoop.logStepLoopStart(qos(mid, p == pid ? 5 : 4), mid, p, "L1", 2, 3, null, pipe(), true);
            AuditStepLoop.logStepLoopEnd(qos(mid, p == pid ? 5 : 4), mid, p, "L1", 2, 3, null, pipe(), true);
        }
        for (int status : new int[] { 1, 2 })
            assertEquals(1, count("PRA_PROCESSSTEPLOOP", "INSTANCEID = ? and INSTANCEITERATION = 1 and STEPID = 'L1'"
                    + " and STEPITERATION = 2 and LOOPITERATION = 3 and STATUS = ?", pid.substring(0, 36), status));
        // Level 4 writes no loop rows for either start or end.
        assertEquals(0, count("PRA_PROCESSSTEPLOOP", "INSTANCEID = ?", low.substring(0, 36)));

    }
}
