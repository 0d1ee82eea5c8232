/*
 * Identifies the kind of a queued event by its four identifying parts, leaving out its data, so
 * identifiers can be compared and hashed. createEventIdentifier copies these parts from an Event,
 * and a Set of identifiers is what StepDispatcherContext.createStepPipe takes to choose which
 * queued events to read and dequeue.
 */
package com.wm.app.prt.event;

import java.util.Arrays;

/**
 * Identifies the kind of an event in a step queue: event type, subprocess index, subprocess step
 * iteration and subprocess model id (nullable).
 */
public class EventIdentifier
{
    private final String eventType;
    private final int subprocessIndex;
    private final int subprocessStepIter;
    private final String subprocessModelId;

    public EventIdentifier(String eventType, int subprocessIndex, int subprocessStepIter, String subprocessModelId)
    {
        this.eventType = eventType;
        this.subprocessIndex = subprocessIndex;
        this.subprocessStepIter = subprocessStepIter;
        this.subprocessModelId = subprocessModelId;
    }

    /**
     * Drops the event's data, so two events with equal parts give equal identifiers whatever they
     * carry.
     */
    public static EventIdentifier createEventIdentifier(Event evt)
    {
        return new EventIdentifier(evt.getEventType(), evt.getSubprocessIndex(), evt.getSubprocessStepIter(),
                evt.getSubprocessModelId());
    }

    public String getEventType()
    {
        return eventType;
    }

    public int getSubprocessIndex()
    {
        return subprocessIndex;
    }

    public int getSubprocessStepIter()
    {
        return subprocessStepIter;
    }

    public String getSubprocessModelId()
    {
        return subprocessModelId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof EventIdentifier)) return false;
        EventIdentifier other = (EventIdentifier) o;
        // Compares the two ints first, then the strings null-safely: two null event types or two
        // null model ids count as equal.
        return subprocessIndex == other.subprocessIndex && subprocessStepIter == other.subprocessStepIter
                && (eventType == null ? other.eventType == null : eventType.equals(other.eventType))
                && (subprocessModelId == null ? other.subprocessModelId == null : subprocessModelId.equals(other.subprocessModelId));
    }

    @Override
    public int hashCode()
    {
        // Hashes the same four parts that equals compares, so equal identifiers always hash alike.
        return Arrays.hashCode(new Object[] {eventType, Integer.valueOf(subprocessIndex), Integer.valueOf(subprocessStepIter),
                subprocessModelId});
    }

    /** The key of the event in a step queue: "type|index|iteration|modelId", beginning with the event type. */
    @Override
    public String toString()
    {
        // A null model id prints as "null", so an event from no subprocess gives
        // "type|-1|-1|null".
        return eventType + "|" + subprocessIndex + "|" + subprocessStepIter + "|" + subprocessModelId;
    }
}
