package com.wm.app.prt.event;

import com.wm.data.IData;

import java.io.Serializable;

/**
 * An event queued for a step: its type, the subprocess it comes from (index, step iteration and
 * model id; -1, -1 and null when it comes from no subprocess) and its data.
 */
public class Event implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String eventType;
    private final int subprocessIndex;
    private final int subprocessStepIter;
    private final String subprocessModelId;
    private final IData data;

    public Event(String eventType, int subprocessIndex, int subprocessStepIter, String subprocessModelId, IData data)
    {
        this.eventType = eventType;
        this.subprocessIndex = subprocessIndex;
        this.subprocessStepIter = subprocessStepIter;
        this.subprocessModelId = subprocessModelId;
        this.data = data;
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

    public IData getData()
    {
        return data;
    }

    /** Null; only a dynamic subprocess transition event carries metadata. */
    public EventMetaData getMetaData()
    {
        return null;
    }
}
