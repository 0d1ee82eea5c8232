// Stand-in for the analytics client library: one named value of business data.
package com.webmethods.common.mapi;

/**
 * A key and its value (which may be null).
 */
public class KeyValuePair
{
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String toString()
    {
        return key + "=" + value;
    }
}
