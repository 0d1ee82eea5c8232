package com.wm.app.prt.storage.cache;

/** A record of a process instance that has come to rest (table PRA_PROCESSATREST). */
public class ProcessAtRestAudit extends AuditCacheRecord
{
    public ProcessAtRestAudit(String pid, Integer iter)
    {
        super("PRA_PROCESSATREST", "INSTANCEID,INSTANCEITERATION", pid, iter);
    }
}
