package com.wm.app.prt.storage.cache;

import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Audit sink used when the audit subsystem is off: each record is inserted into its PRA_ table in
 * the ProcessAudit database at once. A failure is logged and not passed on.
 */
public final class ProcessAuditCache
{
    private ProcessAuditCache()
    {
    }

    public static void put(AuditCacheRecord record)
    {
        Connection conn = null;
        try {
            conn = StorageJDBC.connectToProcessAudit();
            StringBuffer sql = new StringBuffer("insert into ").append(record.table).append(" (")
                .append(StringUtils.stringArrayToString(record.columns, ',')).append(") values (");
            for (int i = 1; i < record.columns.length; i++)
                sql.append("?,");
            sql.append("?)");
            PreparedStatement stmt = StorageJDBC.getStatementFromProcessAudit(conn, sql.toString(), "INS_" + record.table);
            for (int i = 0; i < record.values.length; i++) {
                Object value = record.values[i];
                if (value instanceof Date && !(value instanceof Timestamp))
                    value = new Timestamp(((Date) value).getTime());
                stmt.setObject(i + 1, value);
            }
            StorageJDBC.executeUpdate(conn, stmt, true, record.table, 0);
        } catch (Exception e) {
            MessageLogger.exceptionGeneral(512, e);
        } finally {
            StorageJDBC.disposeProcessAuditConnection(conn, null);
        }
    }
}
