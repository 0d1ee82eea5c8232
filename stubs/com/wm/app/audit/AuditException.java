// Stand-in for the host server's audit runtime: the failure of an audit call.
package com.wm.app.audit;

/**
 * Thrown when the audit runtime cannot be obtained or a record cannot be published.
 */
public class AuditException extends Exception
{
    private static final long serialVersionUID = 1L;
}
