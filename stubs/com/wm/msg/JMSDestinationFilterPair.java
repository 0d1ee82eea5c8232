// Stand-in for the host server's API: a JMS destination with its message filter.
package com.wm.msg;

/**
 * A destination a JMS trigger listens on.
 */
public class JMSDestinationFilterPair
{
    private final String destinationName;

    public JMSDestinationFilterPair(String destinationName)
    {
        this.destinationName = destinationName;
    }

    public String getDestinationName()
    {
        return destinationName;
    }
}
