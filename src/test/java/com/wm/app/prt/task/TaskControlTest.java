/*
 * Tests that status changes made through the changeProcessStatus service reach the task client
 * only for models whose fragment sets hasUserTaskSteps. loadModel writes and scans a one-fragment
 * package for each model, change invokes the service and returns its status, and calls lists the
 * task calls recorded by wm.task.taskclient in the order they came.
 */
package com.wm.app.prt.task;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PrtTestBase;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 26: the user tasks of an instance follow its status changes. */
class TaskControlTest extends PrtTestBase
{
    /** Loads a one-fragment package for a new model. */
    private static ModelIdentifier loadModel(boolean userTasks) throws Exception
    {
        ModelIdentifier mid = newModel();
        // The package name is built from the model id, so each model is scanned from its own
        // package.
        String pkg = "t5" + mid.getModelId();
        writeFragment(pkg, "f.xml", "<fragment id=\"F" + mid.getModelId() + "\" modelId=\"" + mid.getModelId()
            + "\" modelVersion=\"1\"" + (userTasks ? " hasUserTaskSteps=\"true\"" : "") + "/>");
        invoke("pub.prt.admin:scanPackage", "Package", pkg);
        return mid;
    }

    private static String change(String action, String pid) throws Exception
    {
        return get(invoke("pub.prt.admin:changeProcessStatus", "Action", action, "ProcessInstanceID", pid), "status");
    }

    /** "id control" per task service call, in order. */
    private static List<String> calls()
    {
        List<String> out = new ArrayList<String>();
        for (IData p : wm.task.taskclient.received) out.add(get(p, "ProcessInstanceID") + " " + get(p, "Control"));
        return out;
    }

    @Test
    void statusChangesControlTheUserTasks() throws Exception
    {
        ModelIdentifier mid = loadModel(true);
        String a = newInstance(mid);
        String b = newInstance(mid);
        // Task calls carry only the first 36 characters of the instance id, so the expected ids
        // are cut to that length.
        String ida = a.substring(0, 36);

        assertEquals("OK", change("suspend", a));
        assertEquals("OK", change("resume", a));
        assertEquals("OK", change("cancel", a));
        assertEquals("OK", change("fail", b));
        // Completion is not a status action, so it is driven directly through TaskControl with the
        // model's first fragment.
        TaskControl.completeTasks(ModelIndexer.getFirstFragforMid(mid), a);

        assertEquals(List.of(ida + " suspend", ida + " resume", ida + " cancel", b.substring(0, 36) + " fail",
            ida + " complete"), calls());
    }

    @Test
    void noTaskCallsWithoutUserTasksOrWhenTheStatusRefuses() throws Exception
    {
        String plain = newInstance(loadModel(false));
        assertEquals("OK", change("suspend", plain));
        // Suspending an instance of a model without user tasks succeeds but makes no task call.
        assertEquals(2, query("select STATUS from PRTPROCESS where INSTANCEID = ?", plain));

        String running = newInstance(loadModel(true));
        // The refused resume returns ERROR, and the instance's status column still reads 1.
        assertEquals("ERROR", change("resume", running));
        assertEquals(1, query("select STATUS from PRTPROCESS where INSTANCEID = ?", running));

        // Neither case reaches the task client.
        assertTrue(calls().isEmpty());
    }
}
