// Stand-in for the host server's API: a service node of the namespace.
package com.wm.lang.ns;

/**
 * A service; its text form is its full name.
 */
public class NSService
{
    private final NSName name;

    public NSService(NSName name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name.getFullName();
    }
}
