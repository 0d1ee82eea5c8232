/*
 * Tests AuditLogging's gates on transition and process-action records, which depend on the QoS
 * logging level and the transition flag, and the route each record takes depending on the audit
 * subsystem flag. It also checks that error records are trimmed, that log restores the caller's
 * context after publishing, and which loggers and length limits AuditAdmin.init sets up. Published
 * records are read back from the AuditLogManager.records stub.
 */
package com.wm.app.prt.audit;

import static com.wm.app.prt.audit.AuditProcessTest.qos;
import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.prt.PrtTestBase;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AuditLoggingTest extends PrtTestBase
{
    /**
     * Reads a key of the record at that position in the published list.
     */
    static Object field(int record, String key)
    {
        return IDataUtil.get(AuditLogManager.records.get(record).record.getCursor(), key);
    }

    static String context(int record)
    {
        // The innermost context is the last entry of the stack, and an empty stack gives null.
        String[] stack = AuditLogManager.records.get(record).contextStack;
        return stack.length == 0 ? null : stack[stack.length - 1];
    }

    @Test
    void transitionsAndActionsNeedTheirLevelAndSink() throws Exception
    {
        ModelIdentifier mid = newModel();
        String pid = newPid(), id = pid.substring(0, 36);
        // Level 5 with transition logging turned off, so the transition to D is never written
        // despite the highest level.
        QualityOfService off = qos(mid, 5);
        off.setLogTransitions(0);
        // Only the level-3 transition to B and the level-2 action 3 reach the tables, while the
        // level-2 transition and the level-1 action do not.
        AuditLogging.logTransition(qos(mid, 3), mid, pid, "A", "B", 2);
        AuditLogging.logTransition(qos(mid, 2), mid, pid, "A", "C", 2);
        AuditLogging.logTransition(off, mid, pid, "A", "D", 2);
        AuditLogging.logProcessAction(qos(mid, 2), pid, "S1", 1, 3, "admin");
        AuditLogging.logProcessAction(qos(mid, 1), pid, "S1", 1, 4, "admin");
        assertEquals(1, count("PRA_STEPTRANSITION", "1 = 1"));
        assertEquals(1, count("PRA_STEPTRANSITION", "INSTANCEID = ? and INSTANCEITERATION = 1 and SOURCESTEPID = 'A'"
                + " and SOURCESTEPITERATION = 2 and TARGETSTEPID = 'B'", id));
        assertEquals(1, count("PRA_PROCESSACTION", "1 = 1"));
        assertEquals(1, count("PRA_PROCESSACTION", "INSTANCEID = ? and STEPID = 'S1' and STEPITERATION = 1"
                + " and ACTION = 3 and USERNAME = 'admin'", id));

        boolean sub = Storage.useAuditSubsystem;
        Storage.useAuditSubsystem = true;
        try {
            AuditLogging.logTransition(qos(mid, 3), mid, pid, "A", "E", 2);
            AuditLogging.logProcessAction(qos(mid, 5), pid, "S1", 1, 1, "admin");
        } finally {
            Storage.useAuditSubsystem = sub;
        }
        // With the subsystem on, the transition to E goes out as the only record, and the level-5
        // action adds neither a record nor a row.
        assertEquals(1, AuditLogManager.records.size());
        assertEquals("E", field(0, "TargetStepID"));
        assertEquals(1, count("PRA_PROCESSACTION", "1 = 1"));
    }

    @Test
    void errorRecordsAreTrimmedAndCallerContextRestored() throws Exception
    {
        // The 1100-character message is cut to 1024, which matches getErrorMessageLen, and with no
        // invoke state ServiceName is empty.
        AuditLogging.errorLog(new IllegalStateException("m".repeat(1100)));
        assertEquals(List.of("m".repeat(1024), ""), List.of(field(0, "ErrorMessage"), field(0, "ServiceName")));
        assertTrue(((String) field(0, "ErrStackTrace")).contains("IllegalStateException"));

        // A current invoke state is needed for getContext to return a caller context, and it is
        // cleared again in finally.
        InvokeState.setCurrentState(new InvokeState());
        try {
            String caller = AuditLogging.getContext();
            assertNotNull(caller);
            // The record is published under the context "abc", and the caller's context must be
            // back afterwards.
            AuditLogging.log(new IData[] { AuditLogManager.records.get(0).record }, "abc");
            assertEquals("abc", context(1));
            assertEquals(caller, AuditLogging.getContext());
        } finally {
            InvokeState.setCurrentState(null);
        }

    }

    @Test
    void initRegistersLoggersAndReadsFieldLengths()
    {
        Map<String, ?> loggers = AuditLoggerRegistrar.loggers;
        // Clearing first means the count of nine covers only what init registers, with one logger
        // shared by the process and custom loop data types.
        loggers.clear();
        AuditAdmin.init();
        assertEquals(9, loggers.size());
        assertSame(loggers.get(AuditConstants.RECTYPE_PROCESS), loggers.get(AuditConstants.RECTYPE_CUSTOMLOOPDATA));
        assertTrue(loggers.get(AuditConstants.RECTYPE_PROCESSSTEP).toString().startsWith("Process Logger[queue=ProcessAuditQueue"));
        assertTrue(loggers.get(AuditConstants.RECTYPE_SERVICEACTIVITY).toString().startsWith("Service Logger[queue=ServiceAuditQueue"));
        // This 512 is the same limit that cuts logged string values in AuditCustomDataTest.
        assertEquals(512, AuditAdmin.getStringValueLen());
        assertEquals(1024, AuditAdmin.getErrorMessageLen());
        assertEquals(4000, AuditAdmin.getStackTraceLen());
    }
}
