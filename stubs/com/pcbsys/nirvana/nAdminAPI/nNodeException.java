// Stand-in for the messaging realm's admin library: a failure on an admin node.
package com.pcbsys.nirvana.nAdminAPI;

/**
 * Thrown when an admin node cannot do a request.
 */
public class nNodeException extends nBaseAdminException
{
    private static final long serialVersionUID = 1L;
}
