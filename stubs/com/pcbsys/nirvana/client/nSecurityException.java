// Stand-in for the messaging realm's client library: a request the session may not make.
package com.pcbsys.nirvana.client;

/**
 * Thrown when the session lacks the privileges for a request.
 */
public class nSecurityException extends Exception
{
    private static final long serialVersionUID = 1L;

    public nSecurityException(String message)
    {
        super(message);
    }
}
