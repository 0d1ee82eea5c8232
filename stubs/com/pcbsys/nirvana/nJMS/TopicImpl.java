// Stand-in for the messaging realm's JMS library: a topic bound in the naming context.
package com.pcbsys.nirvana.nJMS;

import java.io.Serializable;

/**
 * A named topic.
 */
public class TopicImpl implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String name;

    public TopicImpl(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return "Topic " + name;
    }
}
