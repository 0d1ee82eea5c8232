package com.wm.app.prt.storage.cache;

/** The custom id given to a process instance (table PRA_PROCESSCUSTOM). */
public class ProcessCustomAudit extends AuditCacheRecord
{
    public ProcessCustomAudit(String pid, String customId)
    {
        super("PRA_PROCESSCUSTOM", "INSTANCEID,CUSTOMID", pid, customId);
    }
}
