// Stand-in for the messaging realm's client library: the attributes of a channel.
package com.pcbsys.nirvana.client;

/**
 * Name, type and options of a channel.
 */
public class nChannelAttributes
{
    String name;
    int type;
    boolean clusterWide;
    boolean jmsEngine;

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setClusterWide(boolean clusterWide)
    {
        this.clusterWide = clusterWide;
    }

    public void useJMSEngine(boolean jmsEngine)
    {
        this.jmsEngine = jmsEngine;
    }

    public String toString()
    {
        return name + "[type=" + type + ", clusterWide=" + clusterWide + ", jmsEngine=" + jmsEngine + "]";
    }
}
