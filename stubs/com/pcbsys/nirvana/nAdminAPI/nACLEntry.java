// Stand-in for the messaging realm's admin library: the privileges of one subject on a channel.
package com.pcbsys.nirvana.nAdminAPI;

/**
 * A subject and whether it has full privileges.
 */
public class nACLEntry
{
    final String subject;
    private boolean fullPrivileges;

    nACLEntry(String subject)
    {
        this.subject = subject;
    }

    public void setFullPrivileges(boolean fullPrivileges)
    {
        this.fullPrivileges = fullPrivileges;
    }

    public String toString()
    {
        return subject + "(fullPrivileges=" + fullPrivileges + ")";
    }
}
