/*
 * Tests join timers. createJoinTimer stores a timer row for one iteration of a step, popping a
 * timer through Timeout chooses which outgoing transition to publish, and restartJoinTimer
 * rebuilds stored timers. load writes and scans one fragment for each model, sent reads the
 * published transitions back from the pub.publish recorder, and expires reads the stored expiry of
 * step J. pop stores a timer an hour ahead and pops it directly, so the handling runs at once
 * without the timer thread.
 */
package com.wm.app.prt.timer;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PrtTestBase;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 13: join timeouts, their creation, expiry handling and rebuilding. */
class JoinTimeoutTest extends PrtTestBase
{
    private static final int JOIN = Timeout.JOIN_TIMEOUT_TYPE;

    /** Writes and scans a fragment of the model holding the given steps; returns it. */
    private static PRTFragmentDef load(ModelIdentifier mid, String steps) throws Exception
    {
        String id = mid.getModelId();
        writeFragment(id, "f.xml", "<fragment id='F' modelId='" + id + "' modelVersion='1'>" + steps + "</fragment>");
        invoke("pub.prt.admin:scanPackage", "Package", id);
        return ModelIndexer.getFirstFragforMid(mid);
    }

    /** The transitions published for pid: target step, "(dead)" for a dead path. */
    private static List<String> sent(String pid)
    {
        List<String> out = new ArrayList<>();
        // The recorder is read under its own lock because in the first test the timer thread
        // publishes from another thread.
        synchronized (pub.publish.received) {
            for (IData in : pub.publish.received) {
                IDataCursor c = IDataUtil.getIData(in.getCursor(), "document").getCursor();
                // Only ProcessTransition documents of this instance count, and the "(dead)" suffix
                // lets the kind and order of each transition be compared as one list.
                if (pid.equals(IDataUtil.getString(c, "ProcessInstanceID"))
                    && "wm.prt.dispatch:ProcessTransition".equals(get(in, "documentTypeName")))
                    out.add(IDataUtil.getString(c, "TargetStepID") + (IDataUtil.getBoolean(c, "DeadPath") ? "(dead)" : ""));
            }
        }
        return out;
    }

    private static long expires(String pid, int iter) throws Exception
    {
        return ((Timestamp) query("select EXPIRES from PRTTIMERENTRY where INSTANCEID = ? and STEPID = 'J' and STEPITERATION = ?"
            + " and TIMERTYPE = 2", pid, iter)).getTime();
    }

    /** Stores a join timer of step J, iteration 1, far ahead, and pops it as the timer thread does. */
    private static void pop(String pid, ModelIdentifier mid) throws Exception
    {
        // An expiry an hour ahead keeps the running timer thread from firing this entry before pop
        // handles it.
        TimerEntry e = new TimerEntry(pid, "J", 1, mid, new Date(System.currentTimeMillis() + 3600_000), JOIN);
        Storage.setTimerEntry(e, false);
        Timeout.getTimeout(e).pop();
    }

    @Test
    void expiredJoinTimerTakesTheTimeoutTransition() throws Exception
    {
        ModelIdentifier mid = newModel();
        defineModel(mid, 5, 0);
        PRTFragmentDef frag = load(mid, "<step id='J' timeoutType='relative' timeout='300'><transition target='N'/>"
            + "<transition condition='timeout' target='T'/><transition condition='error' target='E'/></step>");
        String pid = newInstance(mid);
        long before = System.currentTimeMillis();

        // The relative timeout of 300 ms puts the expiry between before + 300 and now + 300, as
        // checked below.
        JoinTimeout.createJoinTimer(pid, frag, frag.getStep("J"), 1, null, Storage.getModelQoS(mid));

        long at = expires(pid, 1);
        assertTrue(at >= before + 300 && at <= System.currentTimeMillis() + 300);
        // A 3 s deadline lets the timer thread fire and publish all three transitions.
        long deadline = before + 3000;
        while (sent(pid).size() < 3 && System.currentTimeMillis() < deadline) Thread.sleep(20);
        // The loop ending only after the stored expiry shows the timer did not fire early.
        assertTrue(System.currentTimeMillis() >= at);
        // The timeout transition T is sent first, then each other transition of J is sent as a
        // dead path in the order the step defines them.
        assertEquals(List.of("T", "N(dead)", "E(dead)"), sent(pid));
        assertEquals(0, count("PRTTIMERENTRY", "INSTANCEID = ?", pid));
        // Handling the timer moves J on to iteration 2 and removes the timer row.
        assertEquals(2, query("select NEXTSTEPITERATION from PRTSTEPSTATE where INSTANCEID = ? and STEPID = 'J'", pid));
        String id = pid.substring(0, 36);
        assertEquals(1, count("PRA_PROCESSSTEP", "INSTANCEID = ? and STEPID = 'J' and STEPITERATION = 1 and STATUS = 64", id));
        assertEquals(1, count("PRA_STEPTRANSITION", "INSTANCEID = ? and SOURCESTEPID = 'J' and TARGETSTEPID = 'T'", id));
        assertEquals(1, query("select STATUS from PRTPROCESS where INSTANCEID = ?", pid));
    }

    @Test
    void withoutTimeoutTransitionBoundaryEventThenErrorTransitionElseTheInstanceFails() throws Exception
    {
        ModelIdentifier b = newModel(), e = newModel(), e0 = newModel(), p = newModel(), none = newModel();
        load(b, "<step id='J'><transition target='N'/><boundaryError><transition target='B'/></boundaryError></step>");
        load(e, "<step id='J'><transition target='N'/><transition condition='error' type='2' target='E'/></step>");
        load(e0, "<step id='J'><transition target='N'/><transition condition='error' type='0' target='E'/></step>");
        // a process-level timeout transition is taken before the step's error transition
        load(p, "<transition condition='timeout' target='P'/>"
            + "<step id='J'><transition target='N'/><transition condition='error' target='E'/></step>");
        load(none, "<step id='J'><transition target='N'/></step>");
        String pb = newInstance(b), pe = newInstance(e), pe0 = newInstance(e0), pp = newInstance(p), pn = newInstance(none);

        pop(pb, b);
        pop(pe, e);
        pop(pe0, e0);
        pop(pp, p);
        pop(pn, none);

        // With a boundary error event only B is published, and N is not sent as a dead path.
        assertEquals(List.of("B"), sent(pb));
        // With no timeout transition, the step's error transition E is taken and N becomes a dead
        // path.
        assertEquals(List.of("E", "N(dead)"), sent(pe));
        // every transition but the one taken is a dead path
        assertEquals(List.of("E", "N(dead)"), sent(pe0));
        // The process-level timeout transition P wins, and both step transitions become dead
        // paths.
        assertEquals(List.of("P", "N(dead)", "E(dead)"), sent(pp));
        assertEquals(List.of(), sent(pn));
        assertEquals(1, query("select STATUS from PRTPROCESS where INSTANCEID = ?", pe));
        // With no fallback nothing is published and the instance's status becomes 3, while pe
        // keeps 1.
        assertEquals(3, query("select STATUS from PRTPROCESS where INSTANCEID = ?", pn));
        // Each handled pop removed its own timer row.
        assertEquals(0, count("PRTTIMERENTRY", "1 = 1"));
        // a timer of an iteration the step has left behind is not handled
        pop(pe, e);
        // J is now at iteration 2, so popping an iteration 1 timer publishes nothing and leaves
        // the newly stored row in place.
        assertEquals(2, sent(pe).size());
        assertEquals(1, count("PRTTIMERENTRY", "INSTANCEID = ?", pe));
    }

    @Test
    void createJoinTimerKeepsAnExistingTimerAndReadsADynamicTimeout() throws Exception
    {
        ModelIdentifier mid = newModel();
        PRTFragmentDef frag = load(mid, "<step id='J' timeoutType='relative' timeout='60000' timeoutField='wait'/>"
            + "<step id='A' timeoutType='absolute' timeout='1'/><step id='X' timeout='1'/>");
        String pid = newInstance(mid);
        // The step names timeoutField='wait', so this pipeline value of 7,200,000 ms replaces the
        // static 60000.
        IData pipe = doc("wait", "7200000");
        long before = System.currentTimeMillis();

        JoinTimeout.createJoinTimer(pid, frag, frag.getStep("J"), 1, pipe, Storage.getModelQoS(mid));
        long at = expires(pid, 1);
        assertTrue(at >= before + 7200000 && at <= System.currentTimeMillis() + 7200000);
        // a second call reuses the timer and does not push it back
        Thread.sleep(20);
        JoinTimeout.createJoinTimer(pid, frag, frag.getStep("J"), 1, pipe, Storage.getModelQoS(mid));
        // The expiry is unchanged even though 20 ms have passed, so the existing row was kept and
        // not rewritten.
        assertEquals(at, expires(pid, 1));
        // a pipeline value that is not a number leaves the static timeout
        IDataUtil.put(pipe.getCursor(), "wait", "soon");
        JoinTimeout.createJoinTimer(pid, frag, frag.getStep("J"), 2, pipe, Storage.getModelQoS(mid));
        // For iteration 2 the value "soon" cannot be read as a number, so the static 60000 ms
        // applies; only the upper bound is checked.
        assertTrue(expires(pid, 2) <= System.currentTimeMillis() + 60000);
        // absolute and untyped timeouts make no timer
        JoinTimeout.createJoinTimer(pid, frag, frag.getStep("A"), 1, null, Storage.getModelQoS(mid));
        JoinTimeout.createJoinTimer(pid, frag, frag.getStep("X"), 1, null, Storage.getModelQoS(mid));
        // Only J's two iterations were stored; steps A and X added no rows.
        assertEquals(2, count("PRTTIMERENTRY", "INSTANCEID = ?", pid));
    }

    @Test
    void restartJoinTimerRebuildsOnlyMarkedTimers() throws Exception
    {
        ModelIdentifier mid = newModel();
        PRTFragmentDef frag = load(mid, "<step id='J' timeoutType='relative' timeout='60000'/>");
        String pid = newInstance(mid);
        // An expiry of Date(0) marks this timer for rebuilding, while kept has a real expiry that
        // must stay as it is.
        TimerEntry marked = new TimerEntry(pid, "J", 1, mid, new Date(0), JOIN);
        long later = System.currentTimeMillis() + 3600_000;
        TimerEntry kept = new TimerEntry(pid, "J", 2, mid, new Date(later), JOIN);
        Storage.setTimerEntry(marked, false);
        Storage.setTimerEntry(kept, false);
        long before = System.currentTimeMillis();

        JoinTimeout.restartJoinTimer(marked, frag);
        JoinTimeout.restartJoinTimer(kept, frag);

        long at = expires(pid, 1);
        // The marked timer is rebuilt from the step's static 60000 ms, counted from now.
        assertTrue(at >= before + 60000 && at <= System.currentTimeMillis() + 60000);
        assertEquals(later, expires(pid, 2));
        assertEquals(2, count("PRTTIMERENTRY", "INSTANCEID = ?", pid));

        // a volatile model's marked timer is rebuilt in memory, not kept with its old expiry
        ModelIdentifier vm = newModel();
        defineModel(vm, 5, 1);
        String id = vm.getModelId();
        writeFragment(id, "f.xml", "<fragment id='F' modelId='" + id + "' modelVersion='1' singleServer='true'>"
            + "<step id='J' timeoutType='relative' timeout='60000'/></fragment>");
        invoke("pub.prt.admin:scanPackage", "Package", id);
        PRTFragmentDef vfrag = ModelIndexer.getFirstFragforMid(vm);
        String pv = newPid();
        TimerEntry old = new TimerEntry(pv, "J", 1, vm, new Date(0), JOIN);
        // The true flag passed to setTimerEntry, getTimerEntry and removeTimerEntry selects the
        // store used for this model's timers.
        Storage.setTimerEntry(old, true);
        try {
            JoinTimeout.restartJoinTimer(old, vfrag);
            assertTrue(Storage.getTimerEntry(pv, "J", 1, true, JOIN).getExpires().getTime() >= before + 60000);
        } finally {
            // The timer is removed in finally so that it cannot reach later tests.
            Storage.removeTimerEntry(pv, "J", 1, true, JOIN);
        }
    }
}
