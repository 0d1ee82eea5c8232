// Stand-in for the host server's API: a trigger node of the namespace.
package com.wm.lang.ns;

/**
 * A trigger in the server's namespace.
 */
public class NSTrigger
{
}
