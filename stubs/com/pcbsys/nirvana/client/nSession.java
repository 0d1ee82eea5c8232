// Stand-in for the messaging realm's client library: a session to a realm, finding and creating channels.
package com.pcbsys.nirvana.client;

import com.pcbsys.nirvana.nAdminAPI.nLeafNode;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A session to the in-memory realm of its provider URL. A channel's path is its name with "::" turned into "/",
 * starting with "/". The realm is not part of a cluster, so it refuses cluster-wide channels.
 */
public class nSession
{
    /** The sessions opened by init and not closed yet, each with its provider URL. */
    public static final Map<nSession, String> open = new ConcurrentHashMap<nSession, String>();

    private final String providerURL;

    nSession(nSessionAttributes attributes)
    {
        this.providerURL = attributes.getProviderURL();
    }

    /** Opens the session. */
    public void init()
    {
        open.put(this, providerURL);
    }

    /** Closes the session. */
    public void close()
    {
        open.remove(this);
    }

    /** Finds the named channel. */
    public void findChannel(nChannelAttributes attributes) throws nChannelNotFoundException
    {
        if (!nRealmNode.channelsOf(providerURL).containsKey(path(attributes.getName())))
            throw new nChannelNotFoundException(attributes.getName());
    }

    /** Creates the named channel (a channel already there is kept). */
    public void createChannel(nChannelAttributes attributes) throws nSecurityException
    {
        if (attributes.clusterWide)
            throw new nSecurityException("realm " + providerURL + " is not in a cluster: cannot create cluster-wide channel "
                    + attributes.getName());
        nChannelAttributes leaf = new nChannelAttributes();
        leaf.name = path(attributes.getName());
        leaf.type = attributes.type;
        leaf.jmsEngine = attributes.jmsEngine;
        Map<String, nLeafNode> channels = nRealmNode.channelsOf(providerURL);
        synchronized (channels) {
            if (!channels.containsKey(leaf.name))
                channels.put(leaf.name, new nLeafNode(leaf));
        }
        System.out.println("realm " + providerURL + ": channel created " + leaf);
    }

    private static String path(String name)
    {
        String path = name.replace("::", "/");
        return path.startsWith("/") ? path : "/" + path;
    }
}
