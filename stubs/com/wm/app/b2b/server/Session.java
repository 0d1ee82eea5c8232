// Stand-in for the host server's API: a client session.
package com.wm.app.b2b.server;

/**
 * A named session bound to a user.
 */
public class Session
{
    private final String name;
    private User user;

    public Session(String name)
    {
        this.name = name;
    }

    public void setUser(User user)
    {
        this.user = user;
    }
}
