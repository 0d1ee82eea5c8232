/*
 * Tests how AuditCustomData records logged field values from a pipeline. It covers paths through
 * nested documents and document lists, typing each value by its field type, looking up a sender's
 * profile name, and skipping values that cannot be typed. It also checks that with the audit
 * subsystem on, fields go out as published records rather than table rows. field builds a
 * definition whose alias is the name plus "Alias", and value reads one column of the first row
 * that has the field name.
 */
package com.wm.app.prt.audit;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.prt.PrtTestBase;
import com.wm.app.prt.model.PRTLoggedFieldDef;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AuditCustomDataTest extends PrtTestBase
{
    /**
     * As the assertions show, type 0 is stored in STRINGVALUE, 1 in NUMBERVALUE and 2 in
     * DATEVALUE, while type 3 turns bytes into a string.
     */
    static PRTLoggedFieldDef field(String doc, String name, int type)
    {
        PRTLoggedFieldDef f = new PRTLoggedFieldDef();
        f.docName = doc;
        f.fieldName = name;
        f.fieldAlias = name + "Alias";
        f.fieldType = type;
        return f;
    }


    /**
     * Only the first matching row is read, so callers pick field names that have a single row.
     */
    static Object value(String column, String fieldName) throws Exception
    {
        return query("select " + column + " from PRA_STEPLOGGEDFIELD where FIELDNAME = ?", fieldName);
    }

    @Test
    void loggedFieldsAreResolvedTypedAndRecorded() throws Exception
    {
        // The ":1" suffix of the pid ends up as INSTANCEITERATION = 1, and id is the part before
        // it.
        String pid = newPid(), id = pid.substring(0, 36);
        // Lines holds two documents whose Qty is the string "3" and the Integer 4, and both must
        // end up as numbers.
        IData pipe = doc("Order", doc("Id", "A-1", "Blob", "raw".getBytes(),
                "Lines", new IData[] { doc("Qty", "3"), doc("Qty", 4) }), "When", new Timestamp(86400000L));
        // A null document name resolves the field at the top level of the pipeline.
        PRTLoggedFieldDef[] log = { field("Order", "Id", 0), field("Order", "Lines/Qty", 1), field(null, "When", 2),
                field("Order", "Blob", 3) };

        // Step S1 with iteration 2, and the true argument is stored as ISINPUT.
        AuditCustomData.logCustomData(pid, "S1", 2, log, true, pipe, false);

        assertEquals(1, count("PRA_STEPLOGGEDFIELD", "INSTANCEID = ? and INSTANCEITERATION = 1 and STEPID = 'S1'"
                + " and STEPITERATION = 2 and DOCNAME = 'Order' and FIELDNAME = 'Id' and FIELDALIAS = 'IdAlias'"
                + " and STRINGVALUE = 'A-1' and NUMBERVALUE is null and ISINPUT", id));
        // The path "Lines/Qty" descends into each list entry, which gives one row per entry.
        assertEquals(2, count("PRA_STEPLOGGEDFIELD", "FIELDNAME = 'Lines/Qty' and NUMBERVALUE in (3, 4)"));
        assertEquals(new Timestamp(86400000L), value("DATEVALUE", "When"));
        assertEquals("raw", value("STRINGVALUE", "Blob"));

        // through the audit subsystem: one record per list entry, by indexed path, and no rows
        boolean sub = Storage.useAuditSubsystem;
        // The static flag is restored in finally so other tests keep the default table route.
        Storage.useAuditSubsystem = true;
        try {
            AuditCustomData.logCustomData(pid, "S1", 2, log, false, pipe, false);
        } finally {
            Storage.useAuditSubsystem = sub;
        }
        List<String> paths = new ArrayList<>();
        for (AuditLogManager.Published p : AuditLogManager.records)
            paths.add(IDataUtil.getString(p.record.getCursor(), "Path"));
        // The record paths carry list indexes and follow the order of the definitions.
        assertEquals(List.of("Order/Id", "Order/Lines[0]/Qty", "Order/Lines[1]/Qty", "When", "Order/Blob"), paths);
        assertEquals(AuditConstants.RECTYPE_CUSTOMPROCESSDATA, IDataUtil.get(AuditLogManager.records.get(0).record.getCursor(), "AuditRecordType"));
        // The five rows all come from the first call, because the subsystem call added none.
        assertEquals(5, count("PRA_STEPLOGGEDFIELD", "INSTANCEID = ?", id));
    }

    @Test
    void senderIdIsLoggedAsTheProfileNameOfItsRole() throws Exception
    {
        PRTLoggedFieldDef sender = field("bizdoc", "Sender", 0);
        // With isTN set, the value at fieldID ("P1") is matched against the ProfileID of each role
        // under ProcessData/Roles, and the matching role's ProfileName is logged instead; buyer's
        // "P0" must not match.
        sender.isTN = true;
        sender.fieldID = "SenderID";
        IData roles = doc("buyer", doc("ProfileID", "P0", "ProfileName", "Other"),
                "seller", doc("ProfileID", "P1", "ProfileName", "Acme"));
        IData pipe = doc("bizdoc", doc("SenderID", "P1"), "ProcessData", doc("Roles", roles));

        AuditCustomData.logCustomData(newPid(), "S1", 1, new PRTLoggedFieldDef[] { sender }, true, pipe, false);

        assertEquals("Acme", value("STRINGVALUE", "Sender"));
    }

    @Test
    void valuesThatCannotBeTypedAreSkipped() throws Exception
    {
        String pid = newPid();
        // The padded " 12.5 " still parses, the 600-character Long is cut to 512, a Boolean
        // becomes "true", and a String array gives one row per element.
        IData pipe = doc("BadNum", "abc", "Num", " 12.5 ", "BadTime", "not a date", "Time", "2020-01-02",
                "Long", "x".repeat(600), "Flag", Boolean.TRUE, "Odd", "v", "Ids", new String[] { "a", "b" });
        PRTLoggedFieldDef[] log = { field(null, "BadNum", 1), field(null, "Num", 1), field(null, "BadTime", 2),
                field(null, "Time", 2), field(null, "Long", 0), field(null, "Flag", 0), field(null, "Odd", 9),
                field(null, "Missing", 0), field(null, "Ids", 0) };

        AuditCustomData.logCustomData(pid, "S1", 1, log, true, pipe, false);

        assertEquals(0, count("PRA_STEPLOGGEDFIELD", "FIELDNAME in ('BadNum', 'BadTime', 'Odd', 'Missing')"));
        assertEquals(12.5, value("NUMBERVALUE", "Num"));
        assertEquals(Timestamp.valueOf("2020-01-02 00:00:00"), value("DATEVALUE", "Time"));
        assertEquals(512, ((String) value("STRINGVALUE", "Long")).length());
        assertEquals("true", value("STRINGVALUE", "Flag"));
        assertEquals(2, count("PRA_STEPLOGGEDFIELD", "FIELDNAME = 'Ids' and STRINGVALUE in ('a', 'b')"));

        // a loop iteration above 0 records into the loop table
        AuditCustomData.logCustomLoopData(pid, "S1", 1, 3, new PRTLoggedFieldDef[] { field(null, "Num", 1) }, false, pipe);
        assertEquals(1, count("PRA_STEPLOOPLOGGEDFIELD", "INSTANCEID = ? and LOOPITERATION = 3 and NUMBERVALUE = 12.5"
                + " and not ISINPUT", pid.substring(0, 36)));
    }
}
