// Stand-in for the host server's API: a server user.
package com.wm.app.b2b.server;

/**
 * A named user.
 */
public class User
{
    private final String name;

    User(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
