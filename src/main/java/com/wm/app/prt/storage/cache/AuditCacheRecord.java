package com.wm.app.prt.storage.cache;

/**
 * Base of the records ProcessAuditCache stores: the table a record goes to, its column names and
 * the values in the same order.
 */
public abstract class AuditCacheRecord
{
    final String table;
    final String[] columns;
    final Object[] values;

    /**
     * @param columns the column names separated by commas
     */
    protected AuditCacheRecord(String table, String columns, Object... values)
    {
        this.table = table;
        this.columns = columns.split(",");
        this.values = values;
    }
}
