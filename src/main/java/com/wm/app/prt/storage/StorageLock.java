package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Base of the storage locks. A lock is a row in a lock table keyed by its lock ID; the table's
 * primary key makes a second insert of the same ID fail, so acquiring is one insert and a failed
 * insert means the lock is held. Every row carries this server's ID, so releaseAll can drop the
 * locks this server holds.
 */
public abstract class StorageLock
{
    protected String lockId;

    protected StorageLock(String lockId)
    {
        this.lockId = lockId;
    }

    /**
     * The lock ID of a process (sid null) or of a step of a process: the pid, or the pid and the
     * step ID separated by '/'.
     */
    protected static String createLockId(String pid, String sid)
    {
        return sid == null ? pid : pid + "/" + sid;
    }

    public abstract void release() throws ISRuntimeException;

    /**
     * Inserts the lock row, committed at once. A null connection means a ProcessEngine connection
     * is taken and released here. Throws ProcessException when the insert fails, that is when the
     * lock is held.
     */
    protected static void acquire(String insertSql, String handle, String lockId, Connection conn)
        throws ProcessException, ISRuntimeException
    {
        boolean ownConn = (conn == null);
        try {
            if (ownConn)
                conn = StorageJDBC.connectToProcessEngine();
            PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, insertSql, handle);
            stmt.setString(1, lockId);
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setString(3, StorageJDBC.getServerId());
            StorageJDBC.executeUpdate(conn, stmt, true, handle, 0);
        } catch (SQLException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE, lockId);
        } finally {
            if (ownConn)
                StorageJDBC.disposeProcessEngineConnection(conn, null);
        }
    }

    protected static boolean isLocked(String selectSql, String handle, String lockId) throws ISRuntimeException
    {
        return run(selectSql, handle, lockId, true) != null;
    }

    protected static void release(String deleteSql, String handle, String lockId) throws ISRuntimeException
    {
        run(deleteSql, handle, lockId, false);
    }

    /** Deletes every lock row of this server. */
    protected static void releaseAll(String deleteAllSql, String handle) throws ISRuntimeException
    {
        run(deleteAllSql, handle, StorageJDBC.getServerId(), false);
    }

    /** Runs a statement with one string parameter; a query gives the first column, or null with no row. */
    private static Object run(String sql, String handle, String value, boolean query) throws ISRuntimeException
    {
        try {
            return Storage.runOnProcessEngine(handle, sql, handle, query ? 2 : 3, value);
        } catch (ProcessException e) {
            throw new ISRuntimeException(e);
        }
    }
}
