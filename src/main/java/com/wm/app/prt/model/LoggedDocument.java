package com.wm.app.prt.model;

import java.util.List;

/**
 * A logged document: its name ("ScalarData" for fields read from the pipeline root), the event
 * type id it is logged under (local name, prefix, namespace) and its logged elements.
 */
public class LoggedDocument extends LoggedElement
{
    private final String eventTypeIdLocal;
    private final String eventTypeIdPrefix;
    private final String eventTypeIdNamespace;
    private final List<LoggedElement> fields;

    public LoggedDocument(String name, String eventTypeIdLocal, String eventTypeIdPrefix,
            String eventTypeIdNamespace, List<LoggedElement> fields)
    {
        super(name);
        this.eventTypeIdLocal = eventTypeIdLocal;
        this.eventTypeIdPrefix = eventTypeIdPrefix;
        this.eventTypeIdNamespace = eventTypeIdNamespace;
        this.fields = fields;
    }

    public String getEventTypeIdLocal()
    {
        return eventTypeIdLocal;
    }

    /** Null when the namespace is the default one. */
    public String getEventTypeIdPrefix()
    {
        return eventTypeIdPrefix;
    }

    public String getEventTypeIdNamespace()
    {
        return eventTypeIdNamespace;
    }

    public List<LoggedElement> getFields()
    {
        return fields;
    }
}
