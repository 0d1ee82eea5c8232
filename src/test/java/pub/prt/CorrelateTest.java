/*
 * Tests the correlation services that map an external correlation id to a process instance, within
 * a mapping-type name space. Mappings of persistent models go to WMPRTXREF. Models tracked in
 * memory keep them in memory, and lookup checks memory before the table. newCid gives each test
 * its own ids so rows from other tests do not collide, and persistentInstance loads a fragment so
 * the engine knows the instance's model.
 */
package pub.prt;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.PrtTestBase;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class CorrelateTest extends PrtTestBase
{
    private static String newCid()
    {
        // The prefix plus a random UUID makes each id unique across tests.
        return "C" + UUID.randomUUID();
    }

    /** Establishes the correlation; a null mapping type is left out as by a caller that gives none. */
    private static IData establish(String cid, String pid, String type) throws Exception
    {
        return invoke("pub.prt.correlate:establishCorrelation", "ProcessCorrelationID", cid, "ProcessInstanceID", pid,
            "MappingType", type);
    }

    private static IData lookup(String cid, String type) throws Exception
    {
        return invoke("pub.prt.correlate:lookupCorrelation", "ProcessCorrelationID", cid, "MappingType", type);
    }

    /** A persistent instance whose model has a fragment loaded, as a running engine has. */
    private static String persistentInstance() throws Exception
    {
        ModelIdentifier mid = newModel();
        AdminTest.loadFragment(mid, "");
        // The fragment is loaded first, so the mapping follows the model's persistent QoS rather
        // than the in-memory path taken with no fragment loaded.
        return newInstance(mid);
    }

    @Test
    void establishAndLookupCorrelation() throws Exception
    {
        String pid = persistentInstance();
        String cid = newCid();

        // the id without iteration is mapped to the instance's last iteration
        assertEquals("true", get(establish(cid, pid.substring(0, 36), null), "success"));
        // The default mapping type is stored as 0, and the row holds the full pid although only
        // the 36-character id was passed.
        assertEquals(pid, query("select INSTANCEID from WMPRTXREF where EXTERNALID = ? and MAPPINGTYPE = 0", cid));

        IData out = lookup(cid, null);
        assertEquals("true", get(out, "success"));
        // Lookup returns the full pid with its iteration.
        assertEquals(pid, get(out, "ProcessInstanceID"));

        // the TN mapping type is a separate name space
        assertEquals("false", get(lookup(cid, "TN"), "success"));
        // The same cid is free in the TN space because the default-space mapping does not reach
        // there.
        String other = persistentInstance();
        // Lower-case "tn" lands in the space that a lookup with "TN" reads.
        assertEquals("true", get(establish(cid, other.substring(0, 36), "tn"), "success"));
        assertEquals(other, get(lookup(cid, "TN"), "ProcessInstanceID"));
        // The default-space mapping of cid is untouched by the TN one.
        assertEquals(pid, get(lookup(cid, null), "ProcessInstanceID"));
    }

    @Test
    void establishKeepsAnExistingMapping() throws Exception
    {
        String a = persistentInstance();
        String b = persistentInstance();
        String cid = newCid();
        establish(cid, a.substring(0, 36), null);

        // A second establish of a taken id reports false and keeps the first mapping; it neither
        // replaces nor duplicates it.
        assertEquals("false", get(establish(cid, b.substring(0, 36), null), "success"));
        assertEquals(a, get(lookup(cid, null), "ProcessInstanceID"));
        assertEquals(1, count("WMPRTXREF", "EXTERNALID = ?", cid));

        IData out = lookup(newCid(), null);
        // A miss gives success false and leaves ProcessInstanceID out of the output.
        assertEquals("false", get(out, "success"));
        assertNull(get(out, "ProcessInstanceID"));
        // Missing ProcessInstanceID, or a missing correlation id on lookup, is thrown as a
        // ServiceException.
        assertThrows(ServiceException.class, () -> invoke("pub.prt.correlate:establishCorrelation", "ProcessCorrelationID", cid));
        assertThrows(ServiceException.class, () -> invoke("pub.prt.correlate:lookupCorrelation"));
    }

    @Test
    void deleteCorrelationRemovesPersistentMapping() throws Exception
    {
        String pid = persistentInstance();
        String cid = newCid();
        establish(cid, pid.substring(0, 36), null);

        // without its iteration every iteration's mapping goes
        IData out = invoke("pub.prt.correlate:deleteCorrelation", "ProcessInstanceID", pid.substring(0, 36));

        // Deleting by the id without iteration removes the mapping stored under the full pid.
        assertEquals("true", get(out, "success"));
        assertEquals(0, count("WMPRTXREF", "EXTERNALID = ?", cid));
        assertEquals("false", get(lookup(cid, null), "success"));
        // with no fragment loaded the mapping is also kept in memory; it goes with the persistent one
        String loose = newInstance(newModel());
        // This model has no fragment loaded, so the mapping is held in memory as well as in the
        // table.
        establish(cid, loose.substring(0, 36), null);
        // Deleting by the full pid clears both copies, so the lookup that follows misses.
        assertEquals("true", get(invoke("pub.prt.correlate:deleteCorrelation", "ProcessInstanceID", loose), "success"));
        assertEquals("false", get(lookup(cid, null), "success"));
        // an unknown instance has no model: nothing to remove
        assertEquals("false", get(invoke("pub.prt.correlate:deleteCorrelation", "ProcessInstanceID", newPid()), "success"));
        // Only a missing ProcessInstanceID is thrown.
        assertThrows(ServiceException.class, () -> invoke("pub.prt.correlate:deleteCorrelation"));
    }

    @Test
    void reloadedFragmentGivesTheModelItsNewQoS() throws Exception
    {
        // below tool version 4 the QoS comes from the fragment
        ModelIdentifier mid = newModel();
        // defineModel writes the definition, and the update pins TOOLVERSION to 3 so the QoS is
        // read from the fragment.
        String id = mid.getModelId();
        defineModel(mid, 3, 0);
        update("update WMPROCESSDEFINITION set TOOLVERSION = 3 where PROCESSKEY = ?", id);
        String frag = "<fragment id='F' modelId='" + id + "' modelVersion='1' singleServer='true'><qos volatileTracking='0'/></fragment>";
        writeFragment(id, "f.xml", frag);
        invoke("pub.prt.admin:scanPackage", "Package", id);
        String pid = newInstance(mid);
        String cid = newCid();
        establish(cid, pid.substring(0, 36), null);
        // volatileTracking 0 makes the mapping persistent, so one row appears.
        assertEquals(1, count("WMPRTXREF", "EXTERNALID = ?", cid));

        writeFragment(id, "f.xml", frag.replace("volatileTracking='0'", "volatileTracking='1'"));
        // Rescanning the changed fragment must replace the model's cached QoS; otherwise cid2
        // would still be written to the table.
        invoke("pub.prt.admin:scanPackage", "Package", id);
        String cid2 = newCid();
        assertEquals("true", get(establish(cid2, pid.substring(0, 36), null), "success"));
        // With volatile tracking now 1, the mapping succeeds but stays in memory, leaving no row.
        assertEquals(0, count("WMPRTXREF", "EXTERNALID = ?", cid2));
    }

    @Test
    void volatileModelMapsInMemoryAndLookupTriesItFirst() throws Exception
    {
        ModelIdentifier mid = newModel();
        defineModel(mid, 3, 1);
        AdminTest.loadFragment(mid, "singleServer=\"true\"");
        String pid = newInstance(mid);
        String cid = newCid();

        // Under a volatile model, the mapping is made in memory only, and a repeat of the same id
        // is refused like a persistent one.
        assertEquals("true", get(establish(cid, pid.substring(0, 36), null), "success"));
        assertEquals(0, count("WMPRTXREF", "EXTERNALID = ?", cid));
        assertEquals("false", get(establish(cid, pid.substring(0, 36), null), "success"));

        // a persistent mapping of the same id is consulted only when memory has none
        update("insert into WMPRTXREF (EXTERNALID, INSTANCEID, MAPPINGTYPE) values (?, ?, 0)", cid, "other:1");
        // Memory holds cid, so the table row for "other:1" is not consulted.
        assertEquals(pid, get(lookup(cid, null), "ProcessInstanceID"));
        // Deleting the instance's correlation empties memory, so the next lookup falls back to the
        // table row.
        assertEquals("true", get(invoke("pub.prt.correlate:deleteCorrelation", "ProcessInstanceID", pid), "success"));
        assertEquals("other:1", get(lookup(cid, null), "ProcessInstanceID"));

        // deleting the instance removes its volatile mapping
        String cid2 = newCid();
        // cid2 exists only in memory, and deleteProcess must remove it there too.
        establish(cid2, pid.substring(0, 36), null);
        invoke("pub.prt.admin:deleteProcess", "ProcessInstanceID", pid);
        assertEquals("false", get(lookup(cid2, null), "success"));
    }
}
