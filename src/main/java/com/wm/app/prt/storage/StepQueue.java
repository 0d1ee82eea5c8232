package com.wm.app.prt.storage;

import com.wm.app.prt.event.DynamicSubprocessTransitionEvent;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.EventMetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-step FIFO of positions. Each position maps an event identifier string to its event, so a
 * position holds at most one event per identifier and repeats of that identifier wait in later
 * positions.
 */
public class StepQueue
{
	private final String				instanceId;
	private final String				stepId;
	private final List					queue;

	public StepQueue(String instanceId, String stepId) {
		queue = new ArrayList();
		this.instanceId = instanceId;
		this.stepId = stepId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public String getStepId() {
		return stepId;
	}

	public void enqueueEvent(Event evt) {
		if (evt == null) {
			return;
		}

		String eventId = EventIdentifier.createEventIdentifier(evt).toString();

		boolean inserted = false;
		Iterator iter = queue.iterator();
		// Scans from the front and puts the event into the first position that lacks its
		// identifier. Example: enqueuing A, A, B gives positions [{A, B}, {A}].
		while (!inserted && iter.hasNext()) {
			Map queuePos = (Map)iter.next();
			if (!queuePos.containsKey(eventId)) {
				queuePos.put(eventId, evt);
				inserted = true;
			}
		}

		if (!inserted) {
			Map queuePos = new HashMap();
			queuePos.put(eventId, evt);
			queue.add(queuePos);
		}
	}

	/**
	 * Dequeue the given set of events (in first position only).  If the
	 * parm is null, just dequeue whole first position.
	 * 
	 * @param eventSet
	 */
	public void dequeueEvents(Set eventSet) {
		try {
			if (eventSet == null) {
				queue.remove(0);
			}
			else {
				// Removing identifiers never removes the position itself, even when it becomes
				// empty; only a null argument does. On an empty queue both branches do nothing.
				Map queuePos = (Map)queue.get(0);
				Iterator iter = eventSet.iterator();
				while (iter.hasNext()) {
					String eventId = ((EventIdentifier)iter.next()).toString();
					queuePos.remove(eventId);
				}
			}
		}
		catch (IndexOutOfBoundsException e) {
			//ignore
		}
	}

	/**
	 * Clears the whole queue. If the queue had more than one element, the events
	 * in all elements past position zero are counted.
	 * 
	 * @return total count for slots past the first
	 */
	public int dequeueAllEvents()
	{
		int liveCount = 0;
		// Only positions after the first are counted. With zero or one position the result is 0,
		// but the queue is still cleared.
		if (queue.size() > 1) {
			Iterator queueIter = queue.iterator();
			queueIter.next(); // skip first element
			while (queueIter.hasNext()) {
				Map queuePos = (Map)queueIter.next();
				Iterator iter = queuePos.keySet().iterator();
				while (iter.hasNext()) {
					String eventId = (String)iter.next();
					// Don't count event ids starting with "!".
					if (!eventId.startsWith("!")) {
						++liveCount;
					}
				}
			}
		}
		queue.clear();
		return liveCount;
	}

	public Map getEventTypes() {
		Map returnMap = new HashMap();
		try {
			Map queuePos = (Map)queue.get(0);
			Iterator iter = queuePos.values().iterator();
			while (iter.hasNext()) {
				Event evt = (Event)iter.next();
				EventMetaData evtMetadata = null;
				if (evt instanceof DynamicSubprocessTransitionEvent) {
					//only for dynamic subprocess transition events do we return their metadata; for other events, return null
					evtMetadata = evt.getMetaData();
				}
				// Keys here are EventIdentifier objects, while the queue maps are keyed by their
				// string form.
				returnMap.put(EventIdentifier.createEventIdentifier(evt), evtMetadata);
			}
		}
		catch (IndexOutOfBoundsException e) {
			//return empty map.
		}
		return returnMap;
	}

	public List getEventData(Set eventSet) {
		List returnList = new ArrayList();
		try {
			Map queuePos = (Map)queue.get(0);
			if (eventSet == null) {
				returnList.addAll(queuePos.values());
			}
			else {
				// Result order follows the set's iteration order; identifiers not present in the
				// first position are skipped.
				Iterator iter = eventSet.iterator();
				while (iter.hasNext()) {
					String eventId = ((EventIdentifier)iter.next()).toString();
					Event event = (Event)queuePos.get(eventId);
					if (event != null) {
						returnList.add(event);
					}
				}
			}
		}
		catch (IndexOutOfBoundsException e) {
			//return empty list.
		}
		return returnList;
	}
}
