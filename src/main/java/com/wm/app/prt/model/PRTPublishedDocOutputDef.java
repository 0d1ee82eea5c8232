package com.wm.app.prt.model;

/**
 * Where a published document goes: a destination and the connection alias used to send it
 * (either may be null).
 */
public class PRTPublishedDocOutputDef
{
    public String destination;
    public String connectionAlias;
}
