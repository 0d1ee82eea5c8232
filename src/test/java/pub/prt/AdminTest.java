/*
 * Tests the administration services for deleting instances, changing their status, scanning
 * packages for fragments, and suspending or resuming all instances of a model. Each test builds
 * models and instances through PrtTestBase and calls a service through invoke. It then checks
 * engine tables directly, together with the collected JMS sends and task client calls. STATUS in
 * PRTPROCESS reads 1 for a running instance, 2 once suspended and 5 once cancelled in these tests.
 * loadFragment is also used by the correlation tests to make a model known to the engine.
 */
package pub.prt;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.PrtTestBase;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.nio.file.Files;
import java.util.Date;

import org.junit.jupiter.api.Test;

class AdminTest extends PrtTestBase
{
    /** Loads a fragment of the model (in a package named after it) through scanPackage. */
    static void loadFragment(ModelIdentifier mid, String attrs) throws Exception
    {
        // The fragment id is the model id followed by F, and attrs is inserted raw into the
        // element, e.g. singleServer="true".
        writeFragment(mid.getModelId(), "f.xml", "<fragment id=\"" + mid.getModelId() + "F\" modelId=\"" + mid.getModelId()
            + "\" modelVersion=\"" + mid.getModelVersion() + "\" " + attrs + "/>");
        invoke("pub.prt.admin:scanPackage", "Package", mid.getModelId());
    }

    private static int status(String pid) throws Exception
    {
        // The query must find a row; a missing instance gives a null result and the cast to Number
        // fails.
        return ((Number) query("select STATUS from PRTPROCESS where INSTANCEID = ?", pid)).intValue();
    }

    /** The document a JMS send carried (the body's data). */
    private static IData jmsData(IData sent)
    {
        // The chain JMSMessage, body, data must all be present, since each level's cursor is taken
        // from the one before.
        IData msg = (IData) IDataUtil.get(sent.getCursor(), "JMSMessage");
        IData body = (IData) IDataUtil.get(msg.getCursor(), "body");
        return (IData) IDataUtil.get(body.getCursor(), "data");
    }

    private static String[] names(IData out, String key)
    {
        // Null when the service left the key out, as for a package without a folder.
        return (String[]) IDataUtil.get(out.getCursor(), key);
    }

    @Test
    void deleteProcessRemovesRowsAndCorrelation() throws Exception
    {
        ModelIdentifier mid = newModel();
        String pid = newInstance(mid);
        // The correlation is set with the 36-character id without iteration, yet the row is stored
        // under the full pid, as the count below shows.
        invoke("pub.prt.correlate:establishCorrelation", "ProcessCorrelationID", "order-1", "ProcessInstanceID", pid.substring(0, 36));
        assertEquals(1, count("WMPRTXREF", "INSTANCEID = ?", pid));

        // deleteProcess removes the instance's rows from PRTPROCESS, WMPRTSTORE and WMPRTXREF
        // together.
        IData out = invoke("pub.prt.admin:deleteProcess", "ProcessInstanceID", pid);

        assertEquals("true", get(out, "success"));
        assertEquals(0, count("PRTPROCESS", "INSTANCEID = ?", pid));
        assertEquals(0, count("WMPRTSTORE", "INSTANCEID = ?", pid));
        assertEquals(0, count("WMPRTXREF", "INSTANCEID = ?", pid));
        // A call without ProcessInstanceID fails with a ServiceException instead of reporting
        // success false.
        assertThrows(ServiceException.class, () -> invoke("pub.prt.admin:deleteProcess"));
    }

    @Test
    void changeProcessStatusSuspendsInstance() throws Exception
    {
        ModelIdentifier mid = newModel();
        String pid = newInstance(mid);

        // without its iteration the instance's last iteration is meant
        IData out = invoke("pub.prt.admin:changeProcessStatus", "Action", "suspend", "ProcessInstanceID", pid.substring(0, 36));

        // A suspend sets PRTPROCESS to 2, writes iteration 1 with status 8 to PRA_PROCESS and
        // audits the action as ACTION 1.
        assertEquals("OK", get(out, "status"));
        assertEquals(2, status(pid));
        assertEquals(1, count("PRA_PROCESS", "INSTANCEID = ? and INSTANCEITERATION = 1 and STATUS = 8", pid.substring(0, 36)));
        assertEquals(1, count("PRA_PROCESSACTION", "INSTANCEID = ? and ACTION = 1", pid.substring(0, 36)));
    }

    @Test
    void changeProcessStatusRefusesUnknownOrDisallowedActions() throws Exception
    {
        ModelIdentifier mid = newModel();
        String pid = newInstance(mid);

        // An unknown action is reported in the output with status ERROR and the message "PRT 554:
        // " followed by the action, not thrown.
        IData out = invoke("pub.prt.admin:changeProcessStatus", "Action", "explode", "ProcessInstanceID", pid);
        assertEquals("ERROR", get(out, "status"));
        assertEquals("PRT 554: explode", get(out, "message"));

        // resume of a running instance is not allowed: nothing changes, nothing is audited
        out = invoke("pub.prt.admin:changeProcessStatus", "Action", "resume", "ProcessInstanceID", pid);
        // The refused resume leaves the status at 1 and writes no PRA_PROCESSACTION row.
        assertEquals("ERROR", get(out, "status"));
        assertEquals(1, status(pid));
        assertEquals(0, count("PRA_PROCESSACTION", "1 = 1"));

        // an unknown instance
        out = invoke("pub.prt.admin:changeProcessStatus", "Action", "fail", "ProcessInstanceID", newPid());
        assertEquals("ERROR", get(out, "status"));

        // Only a missing Action input is thrown as a ServiceException.
        assertThrows(ServiceException.class, () -> invoke("pub.prt.admin:changeProcessStatus", "ProcessInstanceID", pid));
    }

    @Test
    void cancelRemovesTheInstanceTimersOnly() throws Exception
    {
        ModelIdentifier mid = newModel();
        String pid = newInstance(mid);
        String other = newInstance(mid);
        Date later = new Date(System.currentTimeMillis() + 3600_000L);
        // An instance-wide timer has a null step and iteration 0; cancel must remove it together
        // with pid's step timer on S1.
        Storage.setTimerEntry(new TimerEntry(pid, null, 0, mid, later, Timeout.JOIN_TIMEOUT_TYPE), false);
        Storage.setTimerEntry(new TimerEntry(pid, "S1", 1, mid, later, Timeout.STEP_TIMEOUT_TYPE), false);
        Storage.setTimerEntry(new TimerEntry(other, "S1", 1, mid, later, Timeout.STEP_TIMEOUT_TYPE), false);

        IData out = invoke("pub.prt.admin:changeProcessStatus", "Action", "cancel", "ProcessInstanceID", pid);

        assertEquals("OK", get(out, "status"));
        // Cancel gives status 5, and other's S1 timer stays.
        assertEquals(5, status(pid));
        assertEquals(0, count("PRTTIMERENTRY", "INSTANCEID = ?", pid));
        assertEquals(1, count("PRTTIMERENTRY", "INSTANCEID = ?", other));
    }

    @Test
    void scanPackageReportsFragmentChanges() throws Exception
    {
        ModelIdentifier mid = newModel();
        String pkg = mid.getModelId();
        // One template serves all fragments; the id is swapped by replacing "A" with "B" or "C".
        String frag = "<fragment id=\"A\" modelId=\"" + pkg + "\" modelVersion=\"1\"/>";
        writeFragment(pkg, "a.xml", frag);
        writeFragment(pkg, "b.xml", frag.replace("\"A\"", "\"B\""));

        IData out = invoke("pub.prt.admin:scanPackage", "Package", pkg);
        // On the first scan both fragments are new and are listed in the order shown.
        assertArrayEquals(new String[] { "A", "B" }, names(out, "NewFragments"));

        // Adding modelName changes a.xml's content, so A counts as modified and not existing on
        // the next scan.
        writeFragment(pkg, "a.xml", frag.replace("/>", " modelName=\"changed\"/>"));
        Files.delete(PACKAGES.resolve(pkg).resolve("b.xml"));
        writeFragment(pkg, "c.xml", frag.replace("\"A\"", "\"C\""));
        out = invoke("pub.prt.admin:scanPackage", "Package", pkg);
        assertArrayEquals(new String[] { "A" }, names(out, "ModifiedFragments"));
        assertArrayEquals(new String[] { "B" }, names(out, "MissingFragments"));
        assertArrayEquals(new String[] { "C" }, names(out, "NewFragments"));
        // Neither remaining fragment is unchanged on this scan, since A was modified and C is new,
        // so the list is empty but present.
        assertArrayEquals(new String[0], names(out, "ExistingFragments"));

        // With no file changed since the last scan, A and C are both reported as existing.
        out = invoke("pub.prt.admin:scanPackage", "Package", pkg);
        assertArrayEquals(new String[] { "A", "C" }, names(out, "ExistingFragments"));

        // a package without a folder gives no outputs; no package name is an error
        assertNull(get(invoke("pub.prt.admin:scanPackage", "Package", pkg + "none"), "NewFragments"));
        // Only a missing Package input is an error; an unknown package returns normally.
        assertThrows(ServiceException.class, () -> invoke("pub.prt.admin:scanPackage"));
    }

    @Test
    void suspendAndResumeProcessesOfModel() throws Exception
    {
        ModelIdentifier mid = newModel();
        // hasUserTaskSteps is set on the model, and the resume below leads to one task client call
        // per resumed instance.
        loadFragment(mid, "hasUserTaskSteps=\"true\"");
        String a = newInstance(mid);
        String b = newInstance(mid);
        String other = newInstance(newModel());

        // Only the model's two instances are suspended, and one suspendAll broadcast with the
        // model id goes to PEBroadcastTopic.
        IData out = invoke("pub.prt.admin:suspendProcesses", "ProcessModelID", mid.getModelId());

        assertEquals("true", get(out, "success"));
        assertEquals(2, status(a));
        assertEquals(2, status(b));
        assertEquals(1, status(other));
        assertEquals(1, pub.jms.received.size());
        assertEquals("PEBroadcastTopic", get(pub.jms.received.get(0), "destinationName"));
        IData evt = jmsData(pub.jms.received.get(0));
        assertEquals("suspendAll", get(evt, "Action"));
        assertEquals(mid.getModelId(), get(evt, "ProcessModelID"));

        // a running instance that a step suspended is resumed too
        String c = newInstance(mid);
        // c keeps PRTPROCESS status 1 but has a step suspension on S1, which the resume must
        // clear.
        StorageJDBC.pushSuspensionList(c, null, "S1");
        // The task client log is cleared, so the count below covers only the resume.
        wm.task.taskclient.received.clear();

        out = invoke("pub.prt.admin:resumeProcesses", "ProcessModelID", mid.getModelId());

        assertEquals("true", get(out, "success"));
        assertEquals(1, status(a));
        assertEquals(1, status(b));
        assertEquals(1, status(c));
        assertEquals(0, count("PRTSTEPSUSPENSION", "INSTANCEID = ?", c));
        assertEquals(2, pub.jms.received.size());
        assertEquals("resumeAll", get(jmsData(pub.jms.received.get(1)), "Action"));
        // Three resume audit rows are expected, one each for a, b and c, with c's checked on its
        // own.
        assertEquals(3, count("PRA_PROCESS", "STATUS = 2048"));
        assertEquals(1, count("PRA_PROCESS", "STATUS = 2048 and INSTANCEID = ?", c.substring(0, 36)));
        assertEquals(3, wm.task.taskclient.received.size());
    }

    @Test
    void suspendAllAndBroadcastRules() throws Exception
    {
        ModelIdentifier single = newModel();
        loadFragment(single, "singleServer=\"true\"");
        String a = newInstance(single);
        String b = newInstance(newModel());

        // all models: every running instance; a model with only single-server fragments is not broadcast
        IData out = invoke("pub.prt.admin:suspendProcesses", "SuspendAll", "true", "ProcessModelID", single.getModelId());
        // With SuspendAll true every running instance is suspended, including b of an unrelated
        // model; the given model id does not narrow it.
        assertEquals("true", get(out, "success"));
        assertEquals(2, status(a));
        assertEquals(2, status(b));
        pub.jms.received.clear();
        // Resume by model affects only a, leaving b suspended. No broadcast is sent because the
        // model's only fragment is single-server.
        invoke("pub.prt.admin:resumeProcesses", "ProcessModelID", single.getModelId());
        assertEquals(1, status(a));
        assertEquals(2, status(b));
        assertTrue(pub.jms.received.isEmpty());

        // a model with no fragment loaded: no local change, but the change is broadcast
        ModelIdentifier none = newModel();
        // This model has no fragment loaded, so its instance stays running while the suspend is
        // still broadcast once.
        String c = newInstance(none);
        invoke("pub.prt.admin:suspendProcesses", "ProcessModelID", none.getModelId());
        assertEquals(1, status(c));
        assertEquals(1, pub.jms.received.size());
    }
}
