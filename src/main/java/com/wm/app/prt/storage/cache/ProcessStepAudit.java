package com.wm.app.prt.storage.cache;

import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;

/**
 * A status change of a step (table PRA_PROCESSSTEP). The pipeline is stored binary-encoded; a
 * pipeline that cannot be encoded is stored as null.
 */
public class ProcessStepAudit extends AuditCacheRecord
{
    public ProcessStepAudit(String pid, Integer iter, String sid, Integer stepIter, int status, Integer system,
                            String subprocess, IData pipe)
    {
        super("PRA_PROCESSSTEP", "INSTANCEID,INSTANCEITERATION,STEPID,STEPITERATION,STATUS,SYSTEM,SUBPROCESS,PIPELINE",
              pid, iter, sid, stepIter, Integer.valueOf(status), system, subprocess, encode(pipe));
    }

    private static byte[] encode(IData pipe)
    {
        try {
            return pipe == null ? null : IDataCodingUtil.binEncode(pipe);
        } catch (Exception e) {
            return null;
        }
    }
}
