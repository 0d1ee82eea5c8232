/*
 * Builds one PRA_STEPMESSAGE row for ProcessAuditCache.put, keyed by instance, step and their
 * iterations.
 */
package com.wm.app.prt.storage.cache;

/** An activity message logged by a step (table PRA_STEPMESSAGE). */
public class StepMessageAudit extends AuditCacheRecord
{
    public StepMessageAudit(String pid, Integer iter, String sid, Integer stepIter, int entryType,
                            String briefMessage, String fullMessage)
    {
        // entryType is boxed for the Object array; the seven values follow the column order.
        super("PRA_STEPMESSAGE", "INSTANCEID,INSTANCEITERATION,STEPID,STEPITERATION,ENTRYTYPE,BRIEFMESSAGE,FULLMESSAGE",
              pid, iter, sid, stepIter, Integer.valueOf(entryType), briefMessage, fullMessage);
    }
}
