// Stand-in for the messaging realm's admin library: the admin node of a realm, which also keeps the realms.
package com.pcbsys.nirvana.nAdminAPI;

import com.pcbsys.nirvana.client.nSessionAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The admin node of the in-memory realm named by a provider URL. Its nodes are the realm's channels.
 */
public class nRealmNode extends nContainer
{
    /** The channels of every realm: provider URL, then channel path, to channel. */
    public static final Map<String, Map<String, nLeafNode>> realms = new ConcurrentHashMap<String, Map<String, nLeafNode>>();

    private final String providerURL;

    public nRealmNode(nSessionAttributes attributes)
    {
        this.providerURL = attributes.getProviderURL();
    }

    /** The channels of the realm of that provider URL, by path (the realm is made on first use). */
    public static Map<String, nLeafNode> channelsOf(String providerURL)
    {
        synchronized (realms) {
            Map<String, nLeafNode> channels = realms.get(providerURL);
            if (channels == null) {
                channels = new ConcurrentHashMap<String, nLeafNode>();
                realms.put(providerURL, channels);
            }
            return channels;
        }
    }

    /** Returns at once: the namespace is always loaded. */
    public void waitForEntireNameSpace()
    {
    }

    /** The realm's channels. */
    public Enumeration getNodes()
    {
        return Collections.enumeration(new ArrayList<nLeafNode>(channelsOf(providerURL).values()));
    }

    public void close()
    {
    }
}
