package com.wm.app.prt.model;

/**
 * A logged business-data element: a document (LoggedDocument) or a field (LoggedField), named by
 * its path in the enclosing document.
 */
public abstract class LoggedElement
{
    private final String name;

    protected LoggedElement(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
