// Stand-in for the messaging realm's admin library: an admin request without the privileges for it.
package com.pcbsys.nirvana.nAdminAPI;

/**
 * Thrown when the caller lacks the privileges for an admin request.
 */
public class nInsufficientPrivilegesException extends nBaseAdminException
{
    private static final long serialVersionUID = 1L;
}
