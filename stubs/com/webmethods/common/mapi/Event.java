// Stand-in for the analytics client library: a business data event.
package com.webmethods.common.mapi;

import java.util.Arrays;

/**
 * Business data of one event type at one time.
 */
public class Event
{
    private String eventType;
    private long time;
    private KeyValuePair[] pairs;

    public void setEventType(String eventType)
    {
        this.eventType = eventType;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public void setPairs(KeyValuePair[] pairs)
    {
        this.pairs = pairs;
    }

    public String toString()
    {
        return "Event[type=" + eventType + ", time=" + time + ", pairs=" + Arrays.toString(pairs) + "]";
    }
}
