/*
 * Tests the logging services that record step messages and custom-id associations. A step's
 * message goes to PRA_STEPMESSAGE, or to the audit runtime's records when
 * Storage.useAuditSubsystem is on. With the EDA property set and a matching event logging level,
 * an event is also published, which the tests read from the event stub. The tests pair 0x20 with
 * the log-message event and 0x10 with the custom-id event. withEvents and withAuditSubsystem
 * restore their setting in a finally block, so a failing call leaves the defaults for later tests.
 */
package pub.prt;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.PrtTestBase;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;

import org.junit.jupiter.api.Test;

class LogTest extends PrtTestBase
{
    private static final String EDA = "watt.prt.publishEDAEvents";

    /** A running instance of a new model whose definition asks for the given event kinds. */
    private static String instance(int eventLoggingLevel) throws Exception
    {
        ModelIdentifier mid = newModel();
        defineModel(mid, 3, 0);
        // The level is set after defineModel, replacing whatever the definition stored.
        update("update WMPROCESSDEFINITION set EVENTLOGGINGLEVEL = ? where PROCESSKEY = ?", eventLoggingLevel, mid.getModelId());
        return newInstance(mid);
    }

    /** The ProcessData a step hands to the service: instance, iteration, step, try count, audit context. */
    private static IData processData(String pid)
    {
        // The iteration is 1 and the try count is 2, which land in the audit row as
        // INSTANCEITERATION 1 and STEPITERATION 2. AuditContext "ctx" with step S1 becomes the
        // step context "ctx:S1".
        return doc("ProcessInstanceID", pid.substring(0, 36), "ProcessIteration", "1", "ProcessStepID", "S1",
            "TryCount", "2", "AuditContext", "ctx");
    }

    private interface Call
    {
        void run() throws Exception;
    }

    /** Runs the call with the EDA events switched on, then puts the setting back. */
    private static void withEvents(Call call) throws Exception
    {
        // setProperty returns the previous value, or null if there was none.
        String old = System.setProperty(EDA, "true");
        try {
            call.run();
        } finally {
            // System.setProperty rejects a null value, so an unset property is cleared instead of
            // restored.
            if (old == null) System.clearProperty(EDA); else System.setProperty(EDA, old);
        }
    }

    /** Runs the call with the audit subsystem switched on, then puts the setting back. */
    private static void withAuditSubsystem(Call call) throws Exception
    {
        // The flag is a static field shared by all tests, so it is saved and put back.
        boolean old = Storage.useAuditSubsystem;
        Storage.useAuditSubsystem = true;
        try {
            call.run();
        } finally {
            Storage.useAuditSubsystem = old;
        }
    }

    private static IData record(int i)
    {
        // Records are indexed in the order they were logged.
        return AuditLogManager.records.get(i).record;
    }

    @Test
    void logActivityMessagesOfStep() throws Exception
    {
        String pid = instance(0x20);
        withEvents(() -> invoke("pub.prt.log:logActivityMessages", "EntryType", "Warning", "BriefMessage", "brief",
            "FullMessage", "full", "ProcessData", processData(pid)));
        // EntryType "Warning" is stored as 2.
        assertEquals(1, count("PRA_STEPMESSAGE", "INSTANCEID = ? and INSTANCEITERATION = 1 and STEPID = 'S1'"
            + " and STEPITERATION = 2 and ENTRYTYPE = 2 and BRIEFMESSAGE = 'brief'", pid.substring(0, 36)));
        assertEquals(1, pub.event.nerv.received.size());
        assertEquals("EventTypes.WebM.Process._1_0:ProcessInstanceLogMessage",
            get(pub.event.nerv.received.get(0), "documentTypeName"));
        // With the subsystem off, nothing reaches the audit runtime.
        assertTrue(AuditLogManager.records.isEmpty());
    }

    @Test
    void logActivityMessagesOfStepWhoseModelLookupFails() throws Exception
    {
        String pid = instance(0x20);
        // Renaming the definitions table makes the model lookup fail; the finally block restores
        // it even if the service throws.
        update("alter table WMPROCESSDEFINITION rename to WMPROCESSDEFINITION_OFF");
        try {
            withEvents(() -> invoke("pub.prt.log:logActivityMessages", "EntryType", "Warning", "BriefMessage", "brief",
                "ProcessData", processData(pid)));
        } finally {
            update("alter table WMPROCESSDEFINITION_OFF rename to WMPROCESSDEFINITION");
        }
        // the message is kept; the event, which needs the model's QoS, is not sent
        assertEquals(1, count("PRA_STEPMESSAGE", "INSTANCEID = ?", pid.substring(0, 36)));
        // The message is stored, but without the model's QoS no event is published.
        assertTrue(pub.event.nerv.received.isEmpty());
    }

    @Test
    void logActivityMessagesThroughAuditRuntime() throws Exception
    {
        // no ProcessData: an activity record and an ACTIVITY service record, whatever the setting
        invoke("pub.prt.log:logActivityMessages", "EntryType", "error", "BriefMessage", "b");
        // Without ProcessData, two records appear: an activity record with EntryType "error"
        // stored as "3" and no step context, then a service record with Status 128.
        assertEquals(2, AuditLogManager.records.size());
        assertEquals("com.wm.app.b2b.server.audit.type.ServiceActivityRecordType", get(record(0), "AuditRecordType"));
        assertEquals("3", get(record(0), "EntryType"));
        assertNull(get(record(0), "ProcessStepContext"));
        assertEquals("com.wm.app.b2b.server.audit.type.ServiceRecordType", get(record(1), "AuditRecordType"));
        assertEquals("128", get(record(1), "Status"));

        // a step's message goes to the audit runtime, not the PRA_ tables, when the subsystem is on
        String pid = instance(0);
        // Records from the first call are dropped so that indexes start at 0 again.
        AuditLogManager.records.clear();
        // The subsystem is switched on, so the step message becomes one audit record and no
        // PRA_STEPMESSAGE row.
        withAuditSubsystem(() -> invoke("pub.prt.log:logActivityMessages", "EntryType", "Information", "BriefMessage", "b",
            "ProcessData", processData(pid)));
        assertEquals(1, AuditLogManager.records.size());
        assertEquals("ctx:S1", get(record(0), "ProcessStepContext"));
        assertEquals(0, count("PRA_STEPMESSAGE", "1 = 1"));
    }

    @Test
    void logActivityMessagesRejectsBadEntryType() throws Exception
    {
        // Both an unknown entry type and a missing one are thrown, and nothing is logged before
        // the check.
        assertThrows(ServiceException.class, () -> invoke("pub.prt.log:logActivityMessages", "EntryType", "Fatal", "BriefMessage", "b"));
        assertThrows(ServiceException.class, () -> invoke("pub.prt.log:logActivityMessages", "BriefMessage", "b"));
        assertTrue(AuditLogManager.records.isEmpty());
    }

    @Test
    void logCustomIdRecordsAssociation() throws Exception
    {
        String pid = instance(0x10);
        withEvents(() -> invoke("pub.prt.log:logCustomId", "ProcessInstanceID", pid, "customID", "order-7"));
        // The association row is keyed by the id without iteration, and one custom-id event is
        // published.
        assertEquals(1, count("PRA_PROCESSCUSTOM", "INSTANCEID = ? and CUSTOMID = 'order-7'", pid.substring(0, 36)));
        assertEquals(1, pub.event.nerv.received.size());
        assertEquals("EventTypes.WebM.Process._1_0:ProcessInstanceLogCustomId",
            get(pub.event.nerv.received.get(0), "documentTypeName"));
    }

    @Test
    void logCustomIdRules() throws Exception
    {
        // an unknown instance: logged, nothing recorded, no failure
        invoke("pub.prt.log:logCustomId", "ProcessInstanceID", newPid(), "customID", "x");
        // An unknown instance leaves no row and throws nothing, while a missing customID is
        // thrown.
        assertEquals(0, count("PRA_PROCESSCUSTOM", "1 = 1"));
        assertThrows(ServiceException.class, () -> invoke("pub.prt.log:logCustomId", "ProcessInstanceID", newPid()));

        // with the audit subsystem: an association record under the id without its iteration
        String pid = instance(0);
        // With the subsystem on, no PRA_PROCESSCUSTOM row is written; one association record
        // carries the external id.
        withAuditSubsystem(() -> invoke("pub.prt.log:logCustomId", "ProcessInstanceID", pid, "customID", "order-8"));
        assertEquals(0, count("PRA_PROCESSCUSTOM", "1 = 1"));
        assertEquals(1, AuditLogManager.records.size());
        assertEquals("com.wm.app.prt.audit.schema.ProcessAssocRecordType", get(record(0), "AuditRecordType"));
        assertEquals("order-8", get(record(0), "ExternalID"));
        String[] stack = AuditLogManager.records.get(0).contextStack;
        // The record's context stack ends with the instance id without its iteration.
        assertEquals(pid.substring(0, 36), stack[stack.length - 1]);
    }
}
