// Stand-in for the host server's API: the server's JDBC connection pools.
package com.wm.app.b2b.server;

import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The pools "ProcessEngine", "ProcessAudit" and "ISCoreAudit", all on the JDBC URL of the system
 * property watt.prt.jdbcURL. The schema script /prt-schema.sql runs once per URL before its first
 * connection is handed out. Prepared statements are cached by (pool, handle, connection).
 */
public class JDBCConnectionManager
{
    private static final String DRIVER_ALIAS = "H2";

    /** A pool: the connections it opened and those free for reuse. */
    private static class Pool
    {
        final Set<Connection> all = new HashSet<Connection>();
        final List<Connection> free = new ArrayList<Connection>();
    }

    /** The key of a cached statement: pool, handle and connection. */
    private static final class Key
    {
        final String pool;
        final String handle;
        final Connection conn;

        Key(String pool, String handle, Connection conn)
        {
            this.pool = pool;
            this.handle = handle;
            this.conn = conn;
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof Key))
                return false;
            Key other = (Key) o;
            return (pool == null ? other.pool == null : pool.equals(other.pool))
                && (handle == null ? other.handle == null : handle.equals(other.handle))
                && (conn == null ? other.conn == null : conn.equals(other.conn));
        }

        public int hashCode()
        {
            return Arrays.hashCode(new Object[] {pool, handle, conn});
        }
    }

    private static final Map<String, Pool> POOLS = new HashMap<String, Pool>();
    private static final Set<String> PREPARED_URLS = new HashSet<String>();
    private static final Map<Key, PreparedStatement> STATEMENTS = new HashMap<Key, PreparedStatement>();

    static {
        for (String name : new String[] {"ProcessEngine", "ProcessAudit", "ISCoreAudit"})
            POOLS.put(name, new Pool());
    }

    /** A free connection of the pool or a new one; null for an unknown pool. */
    public static synchronized Connection getConnection(String pool) throws SQLException
    {
        Pool p = POOLS.get(pool);
        if (p == null)
            return null;
        while (!p.free.isEmpty()) {
            Connection c = p.free.remove(p.free.size() - 1);
            if (!c.isClosed())
                return c;
            forget(pool, p, c);
        }
        // In this stub every pool opens its connections on one URL taken from a system property,
        // with an in-memory H2 database as the default, and a pool has no size limit. The host
        // server instead opens each pool on the database settings configured for that pool.
        String url = System.getProperty("watt.prt.jdbcURL", "jdbc:h2:mem:prt;DB_CLOSE_DELAY=-1");
        Connection c = DriverManager.getConnection(url);
        if (!PREPARED_URLS.contains(url)) {
            try {
                runSchema(c);
            } catch (SQLException e) {
                c.close();
                throw e;
            }
            PREPARED_URLS.add(url);
        }
        p.all.add(c);
        return c;
    }

    /** Returns the connection to its pool; one already released or removed is ignored. */
    public static synchronized void releaseConnection(String pool, Connection c)
    {
        Pool p = POOLS.get(pool);
        if (p != null && p.all.contains(c) && !p.free.contains(c))
            p.free.add(c);
    }

    /** Closes the connection and drops it from the pool. */
    public static void removeConnection(String pool, Connection c) throws SQLException
    {
        if (c == null)
            return;
        synchronized (JDBCConnectionManager.class) {
            Pool p = POOLS.get(pool);
            if (p != null)
                forget(pool, p, c);
        }
        c.close();
    }

    /** Closes the pool's free connections and drops their statements. */
    public static void reinitPool(String pool) throws SQLException
    {
        List<Connection> closing = new ArrayList<Connection>();
        synchronized (JDBCConnectionManager.class) {
            Pool p = POOLS.get(pool);
            if (p == null)
                return;
            closing.addAll(p.free);
            for (Connection c : closing)
                forget(pool, p, c);
        }
        SQLException failure = null;
        for (Connection c : closing) {
            try {
                c.close();
            } catch (SQLException e) {
                failure = e;
            }
        }
        if (failure != null)
            throw failure;
    }

    /** The cached statement for (pool, handle, connection), or null. */
    public static synchronized Object getCacheStatement(String pool, String handle, Connection c)
        throws SQLException
    {
        Key k = new Key(pool, handle, c);
        PreparedStatement s = STATEMENTS.get(k);
        if (s != null && s.isClosed()) {
            STATEMENTS.remove(k);
            return null;
        }
        return s;
    }

    public static synchronized void addCacheStatement(String pool, String handle, Connection c, PreparedStatement s)
    {
        STATEMENTS.put(new Key(pool, handle, c), s);
    }

    /** Every function is served by the pool of the same name, and every pool by the H2 driver. */
    public static IJDBCConnPoolAdmin getConnPoolAdmin()
    {
        // This admin answers from fixed names: each known function maps to the pool of the same
        // name, and each known pool maps to the driver alias "H2". The host server reads these
        // mappings from its configuration.
        return new IJDBCConnPoolAdmin() {
            public IJDBCFunctionConfig getFunctionConfig(final String functionalAlias)
            {
                if (!POOLS.containsKey(functionalAlias))
                    return null;
                return new IJDBCFunctionConfig() {
                    public String getConnPoolAlias()
                    {
                        return functionalAlias;
                    }
                };
            }

            public IJDBCConnPoolConfig getConnPoolConfig(String poolAlias)
            {
                if (!POOLS.containsKey(poolAlias))
                    return null;
                return new IJDBCConnPoolConfig() {
                    public String getDriverAlias()
                    {
                        return DRIVER_ALIAS;
                    }
                };
            }

            public IJDBCDriverConfig getDriverConfig(String driverAlias)
            {
                return DRIVER_ALIAS.equals(driverAlias) ? new IJDBCDriverConfig() { } : null;
            }
        };
    }

    private static void forget(String pool, Pool p, Connection c)
    {
        p.all.remove(c);
        p.free.remove(c);
        for (Iterator<Key> iter = STATEMENTS.keySet().iterator(); iter.hasNext();) {
            Key k = iter.next();
            if (k.pool.equals(pool) && k.conn == c)
                iter.remove();
        }
    }

    /** Runs /prt-schema.sql: statements end with ';' at line end; blank and "--" lines skipped. */
    private static void runSchema(Connection c) throws SQLException
    {
        InputStream in = JDBCConnectionManager.class.getResourceAsStream("/prt-schema.sql");
        if (in == null)
            return;
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                Statement st = c.createStatement();
                try {
                    StringBuffer sql = new StringBuffer();
                    for (String line; (line = r.readLine()) != null; ) {
                        String t = line.trim();
                        if (t.isEmpty() || t.startsWith("--"))
                            continue;
                        sql.append(line).append('\n');
                        if (t.endsWith(";")) {
                            st.execute(sql.substring(0, sql.lastIndexOf(";")));
                            sql.setLength(0);
                        }
                    }
                    if (sql.toString().trim().length() > 0)
                        st.execute(sql.toString());
                } finally {
                    st.close();
                }
            } finally {
                r.close();
            }
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
    }
}
