// Stand-in for the host server's API: a trigger that consumes JMS messages.
package com.wm.app.b2b.server.jms.consumer;

import com.wm.lang.ns.NSTrigger;
import com.wm.msg.JMSDestinationFilterPair;

import java.util.ArrayList;

/**
 * A JMS trigger with the connection alias it receives through and the destinations it listens on.
 */
public class JMSTrigger extends NSTrigger
{
    private final String connectionAliasName;
    private final ArrayList<JMSDestinationFilterPair> destinationFilterPairs = new ArrayList<JMSDestinationFilterPair>();

    /** Blank destination names are left out. */
    public JMSTrigger(String connectionAliasName, String[] destinationNames)
    {
        this.connectionAliasName = connectionAliasName;
        for (int i = 0; i < destinationNames.length; i++) {
            if (destinationNames[i].trim().length() > 0)
                destinationFilterPairs.add(new JMSDestinationFilterPair(destinationNames[i].trim()));
        }
    }

    public String getConnectionAliasName()
    {
        return connectionAliasName;
    }

    public ArrayList<JMSDestinationFilterPair> getDestinationFilterPairs()
    {
        return destinationFilterPairs;
    }
}
