/*
 * Builds one PRA_PROCESS row for ProcessAuditCache.put, which binds each value to the column at
 * the same position. The parent fields tie a subprocess instance to the step that started it.
 */
package com.wm.app.prt.storage.cache;

/** A process status record (table PRA_PROCESS). */
public class ProcessAudit extends AuditCacheRecord
{
    public ProcessAudit(String pid, Integer iter, String modelId, String modelVersion, int status,
                        String parentPid, Integer parentIter, String parentStepId, Integer parentStepIter,
                        Integer parentLoopIter, Integer parentStepType)
    {
        // The eleven values line up with the eleven column names, so adding a column means adding
        // its value at the same place; status is boxed to fit the Object array.
        super("PRA_PROCESS", "INSTANCEID,INSTANCEITERATION,PROCESSKEY,MODELVERSION,STATUS,PARENTINSTANCEID,"
              + "PARENTINSTANCEITERATION,PARENTSTEPID,PARENTSTEPITERATION,PARENTLOOPITERATION,PARENTSTEPTYPE",
              pid, iter, modelId, modelVersion, Integer.valueOf(status), parentPid, parentIter, parentStepId,
              parentStepIter, parentLoopIter, parentStepType);
    }
}
