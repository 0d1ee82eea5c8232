// Stand-in for the messaging realm's admin library: the access control list of a channel.
package com.pcbsys.nirvana.nAdminAPI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access control entries by subject (user or group).
 */
public class nACL
{
    private final Map<String, nACLEntry> entries = new ConcurrentHashMap<String, nACLEntry>();

    void add(nACLEntry entry)
    {
        entries.put(entry.subject, entry);
    }

    /** The entry of the subject, or null. */
    public nACLEntry find(String subject)
    {
        return entries.get(subject);
    }

    public String toString()
    {
        return entries.values().toString();
    }
}
