/*
 * Builds one PRA_STEPTRANSITION row, which records the step iteration a transition leaves and the
 * step it enters.
 */
package com.wm.app.prt.storage.cache;

/** A transition between two steps (table PRA_STEPTRANSITION). */
public class StepTransitionAudit extends AuditCacheRecord
{
    public StepTransitionAudit(String pid, Integer iter, String sourceStepId, Integer sourceStepIter, String targetStepId)
    {
        // The target step has no iteration column, only its id.
        super("PRA_STEPTRANSITION", "INSTANCEID,INSTANCEITERATION,SOURCESTEPID,SOURCESTEPITERATION,TARGETSTEPID",
              pid, iter, sourceStepId, sourceStepIter, targetStepId);
    }
}
