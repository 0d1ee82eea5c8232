// Stand-in for the host server's API: the pool assigned to a functional alias.
package com.wm.jdbc;

/**
 * A function's configuration.
 */
public interface IJDBCFunctionConfig
{
    /** The pool assigned to the function, or null. */
    String getConnPoolAlias();
}
