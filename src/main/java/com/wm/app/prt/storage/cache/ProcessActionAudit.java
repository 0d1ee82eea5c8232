package com.wm.app.prt.storage.cache;

/** An action taken on a process instance by a user (table PRA_PROCESSACTION). */
public class ProcessActionAudit extends AuditCacheRecord
{
    public ProcessActionAudit(String pid, Integer iter, String sid, Integer stepIter, Integer action, String userName)
    {
        super("PRA_PROCESSACTION", "INSTANCEID,INSTANCEITERATION,STEPID,STEPITERATION,ACTION,USERNAME",
              pid, iter, sid, stepIter, action, userName);
    }
}
