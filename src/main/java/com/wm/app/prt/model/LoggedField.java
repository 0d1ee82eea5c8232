package com.wm.app.prt.model;

/**
 * A logged field: its value is taken from the document by its name.
 */
public class LoggedField extends LoggedElement
{
    public LoggedField(String name)
    {
        super(name);
    }
}
