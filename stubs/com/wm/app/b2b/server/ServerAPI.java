// Stand-in for the host server's API: facts about the running server.
package com.wm.app.b2b.server;

import java.net.InetAddress;

/**
 * Server information.
 */
public class ServerAPI
{
    /** The local host name, or "localhost" if it cannot be had. */
    public static String getServerName()
    {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
