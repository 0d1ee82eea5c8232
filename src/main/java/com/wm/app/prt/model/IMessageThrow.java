package com.wm.app.prt.model;

/**
 * A step that throws a message as an event: the event name ("namespace/localName") and the
 * document type it is sent as.
 */
public interface IMessageThrow
{
    String getEdaEventName();

    String getDocType();
}
