// Stand-in for the messaging realm's admin library: an admin node holding other nodes.
package com.pcbsys.nirvana.nAdminAPI;

import java.util.Enumeration;

/**
 * A node of the realm's namespace that holds other nodes.
 */
public abstract class nContainer
{
    /** The nodes directly inside this one. */
    public abstract Enumeration getNodes();
}
