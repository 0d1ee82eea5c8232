// Stand-in for the host server's API: the server's namespace of named nodes.
package com.wm.app.b2b.server.ns;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The namespace: nodes (triggers, services, ...) by name.
 */
public class Namespace
{
    private static final Namespace CURRENT = new Namespace();

    /** The registered nodes by name. */
    public final Map<String, Object> nodes = new ConcurrentHashMap<>();

    public static Namespace current()
    {
        return CURRENT;
    }

    /** The node with that name, or null. */
    public Object getNode(String name)
    {
        return name == null ? null : nodes.get(name);
    }
}
