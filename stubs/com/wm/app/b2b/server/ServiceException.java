// Stand-in for the host server's API: the failure of a service.
package com.wm.app.b2b.server;

/**
 * Thrown by a service that fails.
 */
public class ServiceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ServiceException(String message)
    {
        super(message);
    }

    public ServiceException(Throwable cause)
    {
        super(cause);
    }

    public ServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
