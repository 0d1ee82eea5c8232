// Stand-in for the host server's API: the server's unchecked failure.
package com.wm.app.b2b.server;

/**
 * An unchecked server failure.
 */
public class ISRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ISRuntimeException(String message)
    {
        super(message);
    }

    public ISRuntimeException(Throwable cause)
    {
        super(cause);
    }
}
