// Stand-in for the host server's API: a JDBC driver's configuration.
package com.wm.jdbc;

/**
 * A driver's configuration.
 */
public interface IJDBCDriverConfig
{
}
