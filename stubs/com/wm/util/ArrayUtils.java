// Stand-in for the host server's API: array helpers.
package com.wm.util;

/**
 * Array helpers.
 */
public class ArrayUtils
{
    /** The arguments as an array. */
    public static Object[] ary(Object... args)
    {
        return args;
    }
}
