// Stand-in for the host server's API: the user directory.
package com.wm.app.b2b.server;

/**
 * Looks users up by name; every name is a known user.
 */
public class UserManager
{
    /** The user with that name, or null for a null name. */
    public static User getUser(String name)
    {
        return name == null ? null : new User(name);
    }
}
