// Stand-in for the host server's API: the name of a namespace node.
package com.wm.lang.ns;

/**
 * A full node name such as "folder.sub:service".
 */
public class NSName
{
    private final String fullName;

    private NSName(String fullName)
    {
        this.fullName = fullName;
    }

    public static NSName create(String fullName)
    {
        return new NSName(fullName);
    }

    public String getFullName()
    {
        return fullName;
    }
}
