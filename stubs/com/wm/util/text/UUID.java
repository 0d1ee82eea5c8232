// Stand-in for the host server's API: unique id generation.
package com.wm.util.text;

/**
 * Unique ids.
 */
public class UUID
{
    /** A new random 36-character UUID string. */
    public static String generate2()
    {
        return java.util.UUID.randomUUID().toString();
    }
}
