/*
 * Adds metadata to a queued event. The base Event's getMetaData returns null, so this override
 * lets code holding a plain Event reach the metadata without a cast.
 */
package com.wm.app.prt.event;

import com.wm.data.IData;

/**
 * A transition event sent by a dynamically started subprocess; it carries metadata.
 */
public class DynamicSubprocessTransitionEvent extends Event
{
    private static final long serialVersionUID = 1L;

    private final EventMetaData metaData;

    public DynamicSubprocessTransitionEvent(String eventType, int subprocessIndex, int subprocessStepIter,
            String subprocessModelId, IData data, EventMetaData metaData)
    {
        super(eventType, subprocessIndex, subprocessStepIter, subprocessModelId, data);
        this.metaData = metaData;
    }

    @Override
    public EventMetaData getMetaData()
    {
        return metaData;
    }
}
