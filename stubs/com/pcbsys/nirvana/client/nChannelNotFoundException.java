// Stand-in for the messaging realm's client library: a channel that does not exist.
package com.pcbsys.nirvana.client;

/**
 * Thrown when a channel is looked up that the realm does not have.
 */
public class nChannelNotFoundException extends Exception
{
    private static final long serialVersionUID = 1L;

    public nChannelNotFoundException(String message)
    {
        super(message);
    }
}
