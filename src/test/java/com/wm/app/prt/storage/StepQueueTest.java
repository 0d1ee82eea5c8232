package com.wm.app.prt.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.PrtTestBase;
import com.wm.app.prt.event.DynamicSubprocessTransitionEvent;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventMetaData;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Job 28: the in-memory step queue. */
class StepQueueTest extends PrtTestBase
{
    @Test
    void holdsOneEventPerKindAtEachPositionAndCountsLiveEventsBehindTheHead()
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

        // the head holds one event of a kind; only the dynamic subprocess event brings its metadata
        EventMetaData meta = new EventMetaData();
        Event a1 = evt("A"), a2 = evt("A");
        Event b = new DynamicSubprocessTransitionEvent("B", 0, 2, "sub", null, meta);
        q = new StepQueue(newPid(), "s1");
        q.enqueueEvent(a1);
        q.enqueueEvent(a2);
        q.enqueueEvent(b);
        assertEquals(2, q.getEventTypes().size());
        assertTrue(q.getEventTypes().containsValue(meta));
        assertEquals(List.of(b), q.getEventData(Set.of(id(b), id(evt("X")))));
        // taking A from the head leaves B there; the second A waits behind it
        q.dequeueEvents(Set.of(id(a1)));
        assertEquals(List.of(b), q.getEventData(null));
        q.dequeueEvents(null);
        assertSame(a2, q.getEventData(null).get(0));
    }
}
