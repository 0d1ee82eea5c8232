// Stand-in for the host server's API: a trigger that consumes JMS messages.
package com.wm.app.b2b.server.jms.consumer;

import com.wm.lang.ns.NSTrigger;
import com.wm.msg.JMSDestinationFilterPair;

import java.util.ArrayList;

/**
 * A JMS trigger with the destinations it listens on.
 */
public class JMSTrigger extends NSTrigger
{
    private final ArrayList<JMSDestinationFilterPair> destinationFilterPairs = new ArrayList<>();
    /** The JMS connection alias the trigger receives through, as the server configures it. */
    public String connectionAliasName;

    public String getConnectionAliasName()
    {
        return connectionAliasName;
    }

    public ArrayList<JMSDestinationFilterPair> getDestinationFilterPairs()
    {
        return destinationFilterPairs;
    }
}
