package com.wm.app.prt.transport;

/**
 * No transport is registered under the requested name; the message is that name.
 */
public class NoSuchTransportException extends Exception
{
    private static final long serialVersionUID = 1L;

    public NoSuchTransportException(String proto)
    {
	super(proto);
    }
}
