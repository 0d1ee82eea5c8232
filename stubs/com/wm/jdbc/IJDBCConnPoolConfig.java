// Stand-in for the host server's API: a JDBC pool's configuration.
package com.wm.jdbc;

/**
 * A pool's configuration.
 */
public interface IJDBCConnPoolConfig
{
    /** The driver the pool uses. */
    String getDriverAlias();
}
