// Stand-in for the analytics client library: the keys identifying a process instance.
package com.webmethods.common.mapi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named key values identifying a process instance.
 */
public class ProcessInstanceId
{
    private final Map<String, String> keys = new LinkedHashMap<String, String>();

    public void addKey(String name, String value)
    {
        keys.put(name, value);
    }

    public String toString()
    {
        return keys.toString();
    }
}
