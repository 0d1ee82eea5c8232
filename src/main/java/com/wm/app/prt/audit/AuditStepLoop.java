package com.wm.app.prt.audit;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.LoggedDocument;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.app.prt.storage.cache.ProcessStepLoopAudit;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.List;

/**
 * Static helpers that record the start and end of one loop iteration inside a process step. The
 * class is never instantiated.
 */
final public class AuditStepLoop {
    
    private AuditStepLoop() {}
    
    public static void logStepLoopStart(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, 
            Integer sIter, Integer lIter, List<LoggedDocument> loggedInputFields, IData pipe, boolean systemIS)
    {
        // The audit entry is written only at logging level 5 or above. The EDA event below is
        // published at every level and is filtered by the event logging level instead.
        if (qos.getLoggingLevel() >= 5)
            logStepLoop(1,pid, sid, sIter, lIter, pipe, systemIS);
        
        // Status 1 marks a loop start and logStepLoopEnd passes 2, the same codes written to the
        // audit record's Status field.
        EventPublish.publishEDAProcessStepLoopInstanceChange(modelIdentifier, pid, sid, sIter, lIter,
                                                             1, 
                                                             loggedInputFields, pipe, qos.getEventLoggingLevel());
    }
    
    public static void logStepLoopEnd(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid,
            Integer sIter, Integer lIter, List<LoggedDocument> loggedOutputFields, IData pipe, boolean systemIS)
    {
        if (qos.getLoggingLevel() >= 5)
            logStepLoop(2,pid, sid, sIter, lIter, pipe, systemIS);
        
        EventPublish.publishEDAProcessStepLoopInstanceChange(modelIdentifier, pid, sid, sIter, lIter,
                2, 
                loggedOutputFields, pipe, qos.getEventLoggingLevel());
    }
    
    
    /**
     * Creates an entry in the audit log for a step loop. 
     *
     * @param status The status code for the entry.
     * @param pid The Business Instance ID
     * @param sid The step ID for the entry
     * @param sIter The step iteration for the entry.
     * @param lIter The loop iteration for the entry.
     * @param pipe The pipeline at the time of the step entry to the audit log
     * @param systemIS {@code true} if the process is system generated to be attributed to webMethods Integration Server,
     * {@code false} for all other processes
     */
    private static void logStepLoop(int status, String pid, String sid, Integer sIter, Integer lIter, IData pipe, boolean systemIS)
    {
        // With the audit subsystem, the full record is published, including the encoded pipeline
        // and the system marker. Otherwise only the identifiers and the status are cached, and
        // pipe and systemIS go unused.
        if (Storage.useAuditSubsystem) 
        {
            // entry is null when the pipeline could not be encoded.
            IData entry = createStepLoopAuditRecord(pid, sid, sIter, lIter, status, pipe, systemIS);
            AuditLogging.publishAudit(entry);
        }
        else
        {
            // pid is split into process ID and iteration, the same pair stored as InstanceID and
            // InstanceIteration in the audit record.
            ProcessAuditCache.put(new ProcessStepLoopAudit(AuditLogging.getProcessID(pid),
                                                           AuditLogging.getIteration(pid),
                                                           sid,
                                                           sIter,
                                                           lIter,
                                                           status));
        }
        
    }
    
    
    /**
     * Creates an IData corresponding to an entry in the Process Steps loop Audit logs.
     * 
     * @param pid
     * @param sid
     * @param status
     * @param pipe
     * @param systemIS
     * @return IData if successful record created. Otherwise, null is returned.
     */
    private static IData createStepLoopAuditRecord(String pid, 
                                         String sid, 
                                         Integer sIter,
                                         Integer lIter,
                                         int status, 
                                         IData pipe, 
                                         boolean systemIS)
    {
        IData data = IDataFactory.create();
        IDataCursor dataCur = data.getCursor();
               
        dataCur.insertAfter("AuditRecordType", "com.wm.app.prt.audit.schema.ProcessStepLoopRecordType");
        dataCur.insertAfter("InstanceID", AuditLogging.getProcessID(pid));
        dataCur.insertAfter("InstanceIteration", AuditLogging.getIteration(pid));
        dataCur.insertAfter("StepID", sid);
        dataCur.insertAfter("StepIteration", sIter);
        dataCur.insertAfter("LoopIteration", lIter);
        dataCur.insertAfter("Status", status);
        
        if (systemIS)
            dataCur.insertAfter("System", AuditConstants.SYS_IS);        
        else
        	dataCur.insertAfter("System", AuditConstants.SYS_WF);
        
        dataCur.insertAfter("GlobalDataFlag", AuditConstants.GLOBAL_DATA_FLAG_VAL);
        
        // Stays 0 when pipe is null or encoding yields no bytes, and becomes 1 only when encoded
        // bytes exist.
        int pipelineFlag = 0;
        if (pipe != null)
        {
            try
            {
                byte[] bytes = IDataCodingUtil.binEncode(pipe);
                if (bytes != null)
                    pipelineFlag = 1;
                
              dataCur.insertAfter("Pipeline", bytes);
            }
            catch( ProcessException e )
            {
               MessageLogger.exceptionExecutionStep(pid,  sid, sIter, 24,  e,
                                                    new Object[]{pid,sid});
               // The cursor is released before the early return as well as on the normal path.
               dataCur.destroy();
               return null; // no record is created when the pipeline cannot be encoded
            } 
            
        }
        
       
        // Written after the optional Pipeline key. A null pipe gives a record with PipelineFlag 0
        // and no Pipeline key.
        dataCur.insertAfter("PipelineFlag", pipelineFlag);

        dataCur.destroy();
        
        return data;
    }

}
