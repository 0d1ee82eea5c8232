// Stand-in for the messaging realm's admin library: the admin node of a channel.
package com.pcbsys.nirvana.nAdminAPI;

import com.pcbsys.nirvana.client.nChannelAttributes;

/**
 * A channel in the realm's namespace with its access control list. A new channel's list has an entry for the group
 * "Everyone" without privileges.
 */
public class nLeafNode
{
    private final nChannelAttributes attributes;
    private nACL acl = new nACL();

    /** A channel whose attributes name it by its path. */
    public nLeafNode(nChannelAttributes attributes)
    {
        this.attributes = attributes;
        acl.add(new nACLEntry("Everyone"));
    }

    public nChannelAttributes getAttributes()
    {
        return attributes;
    }

    public boolean isChannel()
    {
        return true;
    }

    public nACL getACLs()
    {
        return acl;
    }

    public void setACLs(nACL acl)
    {
        this.acl = acl;
        System.out.println("channel " + attributes.getName() + ": ACL set " + acl);
    }
}
