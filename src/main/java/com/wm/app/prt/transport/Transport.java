package com.wm.app.prt.transport;

import com.wm.app.prt.ProcessException;
import com.wm.data.IData;

/**
 * A way of sending documents, registered with {@link TransportManager} under its name.
 */
public abstract class Transport
{
    /** the name the transport is registered under */
    public abstract String getName();

    /** sends doc as a document of the given type to dest */
    public abstract void send(String dest, String type, IData doc) throws ProcessException;

    /** replies to the received document note with doc as a document of the given type */
    public abstract void reply(IData note, String type, IData doc) throws ProcessException;
}
