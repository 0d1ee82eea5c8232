// Stand-in for the host server's API: administration of the JDBC pools.
package com.wm.jdbc;

/**
 * Looks up the configuration of functions, pools and drivers; null when nothing is assigned.
 */
public interface IJDBCConnPoolAdmin
{
    IJDBCFunctionConfig getFunctionConfig(String functionalAlias);

    IJDBCConnPoolConfig getConnPoolConfig(String poolAlias);

    IJDBCDriverConfig getDriverConfig(String driverAlias);
}
