package com.wm.app.prt.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.PrtTestBase;
import com.wm.app.prt.event.DynamicSubprocessTransitionEvent;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.EventMetaData;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Job 28: the in-memory step queue, as a volatile-tracking instance uses it through Storage. */
class StepQueueTest extends PrtTestBase
{
    private static Event evt(String type)
    {
        return new Event(type, -1, -1, null, null);
    }

    private static EventIdentifier id(Event e)
    {
        return EventIdentifier.createEventIdentifier(e);
    }

    @Test
    void volatileQueueHoldsOneEventPerKindAtEachPosition() throws Exception
    {
        String pid = newPid();
        EventMetaData meta = new EventMetaData();
        Event a1 = evt("A"), a2 = evt("A");
        Event b = new DynamicSubprocessTransitionEvent("B", 0, 2, "sub", null, meta);
        Storage.enqueueStepEvent(pid, "s1", a1, true);
        Storage.enqueueStepEvent(pid, "s1", a2, true);
        Storage.enqueueStepEvent(pid, "s1", b, true);
        Storage.enqueueStepEvent(pid, "s2", evt("C"), true);

        // the head holds A and B; only the dynamic subprocess event brings its metadata
        Map types = Storage.getStepEventTypes(pid, "s1", true);
        assertEquals(2, types.size());
        assertNull(types.get(id(a1)));
        assertSame(meta, types.get(id(b)));
        assertEquals(2, Storage.getStepEventData(pid, "s1", null, true).size());
        assertEquals(List.of(b), Storage.getStepEventData(pid, "s1", Set.of(id(b), id(evt("X"))), true));

        // taking A from the head leaves B there; the second A waits behind it
        Storage.dequeueStepEvents(pid, "s1", Set.of(id(a1)), true);
        assertEquals(Set.of(id(b)), Storage.getStepEventTypes(pid, "s1", true).keySet());
        Storage.dequeueStepEvents(pid, "s1", null, true);
        assertSame(a2, Storage.getStepEventData(pid, "s1", null, true).get(0));

        assertEquals(1, Storage.getStepEventTypes(pid, "s2", true).size());
        assertTrue(Storage.getStepEventTypes(newPid(), "s1", true).isEmpty());
        assertEquals(0, count("PRTSTEPQUEUE", "1 = 1"));
    }

    @Test
    void dequeueAllCountsLiveEventsBehindTheHead()
    {
        StepQueue q = new StepQueue(newPid(), "s1");
        for (String t : new String[] { "A", "A", "!join", "!join", "A", "B" }) q.enqueueEvent(evt(t));
        // [{A, !join, B}, {A, !join}, {A}]: behind the head, 2 A count and !join does not
        assertEquals(2, q.dequeueAllEvents());
        assertTrue(q.getEventTypes().isEmpty());
        assertTrue(q.getEventData(null).isEmpty());

        q.enqueueEvent(evt("A"));
        q.enqueueEvent(evt("B"));
        assertEquals(0, q.dequeueAllEvents()); // one position: nothing behind the head
        q.dequeueEvents(null);                  // an empty queue is left as it is
        q.dequeueEvents(Set.of(id(evt("A"))));
        assertEquals(0, q.dequeueAllEvents());
    }
}
