package com.wm.app.prt.storage.cache;

/** A status change of one loop iteration of a step (table PRA_PROCESSSTEPLOOP). */
public class ProcessStepLoopAudit extends AuditCacheRecord
{
    public ProcessStepLoopAudit(String pid, Integer iter, String sid, Integer stepIter, Integer loopIter, int status)
    {
        super("PRA_PROCESSSTEPLOOP", "INSTANCEID,INSTANCEITERATION,STEPID,STEPITERATION,LOOPITERATION,STATUS",
              pid, iter, sid, stepIter, loopIter, Integer.valueOf(status));
    }
}
