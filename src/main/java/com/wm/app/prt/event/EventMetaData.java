package com.wm.app.prt.event;

import java.io.Serializable;

/**
 * Metadata that a dynamic subprocess transition event carries beside its data. A bean, so it
 * can be stored as XML.
 */
public class EventMetaData implements Serializable
{
    private static final long serialVersionUID = 1L;

    public EventMetaData()
    {
    }
}
