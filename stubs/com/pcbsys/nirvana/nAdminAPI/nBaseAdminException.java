// Stand-in for the messaging realm's admin library: the base of admin failures.
package com.pcbsys.nirvana.nAdminAPI;

/**
 * Thrown when an admin request fails.
 */
public class nBaseAdminException extends Exception
{
    private static final long serialVersionUID = 1L;
}
