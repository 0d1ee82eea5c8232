// Stand-in for the host server's API: the server's settings.
package com.wm.util;

/**
 * Server settings, read from the system properties.
 */
public class Config
{
    /** The setting's value, or the default when it is unset. */
    public static String getProperty(String defaultValue, String key)
    {
        return System.getProperty(key, defaultValue);
    }
}
