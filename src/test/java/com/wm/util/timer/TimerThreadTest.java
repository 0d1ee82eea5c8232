package com.wm.util.timer;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.PrtTestBase;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 12: the in-process timer thread. */
class TimerThreadTest extends PrtTestBase
{
    /** A single-server model whose step J takes a timeout transition; tracked in memory when asked. */
    private static ModelIdentifier model(int volatileTracking) throws Exception
    {
        ModelIdentifier mid = newModel();
        String id = mid.getModelId();
        defineModel(mid, 1, volatileTracking);
        writeFragment(id, "f.xml", "<fragment id='F' modelId='" + id + "' modelVersion='1' singleServer='true'>"
            + "<step id='J'><transition condition='timeout' target='T'/></step></fragment>");
        invoke("pub.prt.admin:scanPackage", "Package", id);
        return mid;
    }

    /** Those of the instances whose transitions were published, in order. */
    private static List<String> sent(String... pids)
    {
        List<String> out = new ArrayList<>();
        synchronized (pub.publish.received) {
            for (IData in : pub.publish.received) {
                String pid = get(IDataUtil.getIData(in.getCursor(), "document"), "ProcessInstanceID");
                if (List.of(pids).contains(pid)) out.add(pid);
            }
        }
        return out;
    }

    @Test
    void popsExpiredTimersAtTheirTimeAndListsThem() throws Exception
    {
        ModelIdentifier vm = model(1), pm = model(0);
        String pv = newInstance(vm), pp = newInstance(pm);
        assertTrue(Storage.getModelQoS(vm).isVolatileTracking());
        long at = System.currentTimeMillis() + 400;
        // the in-memory timer is listed; it expires after the test, so no handler runs for it
        Storage.setTimerEntry(new TimerEntry(pv, "J", 1, vm, new Date(at + 3600_000), Timeout.JOIN_TIMEOUT_TYPE), true);
        TimerThread timer = TimerThread.getInProcess();
        // in-memory timers alone, with no database timer, are listed too
        String status = assertTimeoutPreemptively(Duration.ofSeconds(5), timer::getTimerStatus);
        assertTrue(status.contains("PID=" + pv + ",SID=J,ITER=1,Type=Join"), status);
        Storage.setTimerEntry(new TimerEntry(pp, "J", 1, pm, new Date(at), Timeout.JOIN_TIMEOUT_TYPE), false);

        status = timer.getTimerStatus();
        assertTrue(status.startsWith("Timer Thread is running."), status);
        assertTrue(status.contains("PID=" + pv + ",SID=J,ITER=1,Type=Join"), status);
        assertTrue(status.contains("PID=" + pp + ",SID=J,ITER=1,Type=Join"), status);
        // a status call gives its database connection back
        int sessions = count("INFORMATION_SCHEMA.SESSIONS", "1 = 1");
        for (int i = 0; i < 20; i++) timer.getTimerStatus();
        assertTrue(count("INFORMATION_SCHEMA.SESSIONS", "1 = 1") < sessions + 5);

        timer.schedule(new Date(at));
        Thread.sleep(150);
        assertEquals(List.of(), sent(pv, pp));
        long deadline = at + 3000;
        while (sent(pv, pp).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertTrue(System.currentTimeMillis() >= at);
        assertEquals(List.of(pp), sent(pv, pp));
        assertEquals(0, count("PRTTIMERENTRY", "1 = 1"));
        Storage.removeTimerEntry(pv, "J", 1, true, Timeout.JOIN_TIMEOUT_TYPE);
    }
}
