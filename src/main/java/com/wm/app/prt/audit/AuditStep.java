/*
 * Records step-instance status changes: most public methods log from level 5, or at level 4 only
 * for start steps, and then publish an EDA step event whatever that check decided. logStep writes
 * either an encoded IData record through AuditLogging or a ProcessStepAudit into
 * ProcessAuditCache, depending on Storage.useAuditSubsystem, and feeds OptimizeLogging when model
 * tracking is on. When a step starts or waits while AuditProcess.logProcessMap still holds the
 * deferred start records of its process, logProcessAndStep sends those records and the step record
 * as one batch. The process stack is put into the pipeline under "__stack" so the stored pipeline
 * carries it, and removed again before the caller continues.
 */
package com.wm.app.prt.audit;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.LoggedDocument;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.app.prt.storage.cache.ProcessStepAudit;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.List;

public final class AuditStep
{
    private AuditStep()
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    // ACE Standard PRT logging/tracking
    ///////////////////////////////////////////////////////////////////////////

    private static void logStep(int status, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, IData pipe, boolean systemIS, String subprocess)
            throws ProcessException
    {
        if (Storage.useAuditSubsystem)
        {
            IData entry = createStepAuditRecord(pid, sid, sIter, status, pipe, systemIS, subprocess);
            AuditLogging.publishAudit(entry);
        }
        else
        {
            // SYS_IS when systemIS is true and SYS_WF otherwise, the same choice
            // createStepAuditRecord makes.
            Integer system = AuditConstants.SYS_IS;
            if (!systemIS)
               system = AuditConstants.SYS_WF;

            ProcessAuditCache.put(new ProcessStepAudit(AuditLogging.getProcessID(pid),
                                        AuditLogging.getIteration(pid),
                                        sid,
                                        sIter,
                                        status,
                                        system,
                                        subprocess, 
                                        pipe));
        }
        
        if (Storage.isModelTrackingEnabled(modelIdentifier))
        {
            OptimizeLogging.logStep(pid, sid, sIter, status);
        }
    }

    /**
     * Returns null after reporting message 24 through MessageLogger when encoding the pipeline
     * throws; logProcessAndStep checks for that null and then logs nothing.
     */
    private static IData createStepAuditRecord(String pid, String sid, Integer sIter, int status, IData pipe, boolean systemIS, String subprocess) 
    {
        IData data      = IDataFactory.create();
        IDataCursor dataCur = data.getCursor();
        dataCur.insertAfter("AuditRecordType", "com.wm.app.prt.audit.schema.ProcessStepRecordType");
        dataCur.insertAfter("InstanceID", AuditLogging.getProcessID(pid));
        dataCur.insertAfter("InstanceIteration", AuditLogging.getIteration(pid));
        dataCur.insertAfter("StepID", sid);
        dataCur.insertAfter("StepIteration", sIter);
        dataCur.insertAfter("Status", status);

        if (systemIS)
            dataCur.insertAfter("System", AuditConstants.SYS_IS);
        else
            dataCur.insertAfter("System", AuditConstants.SYS_WF);

        if (subprocess != null)
            dataCur.insertAfter("SubprocessKey", subprocess);

        dataCur.insertAfter("GlobalDataFlag", AuditConstants.GLOBAL_DATA_FLAG_VAL);

        // PipelineFlag becomes 1 only when a pipe was given and binEncode returned bytes; a null
        // pipe or null bytes leave it 0, though the Pipeline key is inserted for null bytes too.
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
            catch (ProcessException e)
            {
                MessageLogger.exceptionExecutionStep(pid, sid, sIter, 24, e, new Object[] { pid, sid });
                // Destroyed on this exit as well, because the destroy below is skipped.
                dataCur.destroy();
                return null;
            }
        }
        dataCur.insertAfter("PipelineFlag", pipelineFlag);
        dataCur.destroy();

        return data;
    }

    /**
     * Reached only when logProcessMap holds the pid. Status is 1 for a step start and 16
     * otherwise. For example, with level 5 and the audit subsystem, the first step start appends
     * its record to [process record, optional association] and all go out in one AuditLogging.log
     * call keyed by the short process ID.
     */
    private static void logProcessAndStep(ModelIdentifier modelIdentifier,
                                          String pid,
                                          String sid,
                                          Integer sIter,
                                          IData pipe,
                                          boolean systemIS,
                                          boolean isStepStart,
                                          ProcessData stack)
    throws ProcessException
    {
        int status    = 16;
        if (isStepStart)
        {
            status  = 1;
            // addStackToPipe removes any existing __stack first, so adding it again after
            // logStepStart did leaves one entry.
            addStackToPipe(pipe, stack);
        }
        IData stepRecord = createStepAuditRecord(pid, sid, sIter, status, pipe, systemIS, null);
        
        // The stack was only added to the pipeline for a step start.
        if (isStepStart)
        {
            removeStackFromPipe(pipe);
        }
        
        // Returning before the remove below leaves the deferred process records in logProcessMap
        // for a later step.
        if (stepRecord == null)
            return;

        // remove rather than get lets only one caller take the list; if it is already gone, the
        // step record is published alone.
        List logList = (List)AuditProcess.logProcessMap.remove(pid);

        if (logList != null)
        {
            logList.add(stepRecord);
            IData[] logEntries = (IData[])logList.toArray(new IData[logList.size()]);
            AuditLogging.log(logEntries, AuditLogging.getProcessID(pid));
        }
        else
        {
            AuditLogging.publishAudit(stepRecord);
        }
        
        if (Storage.isModelTrackingEnabled(modelIdentifier)) 
        {
            OptimizeLogging.logStep(pid, sid, sIter, status);
        }
    }

    public static void logStepStart(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter)
    throws ProcessException
    {
        // Defaults to no pipeline, logged fields or stack, system IS and not a start step, so at
        // level 4 this overload logs nothing and only the event goes out.
        logStepStart(qos, modelIdentifier, pid, sid, sIter, null, null, true, false, null, null);
    }

    public static void logStepStart(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter,
            List<LoggedDocument> loggedInputFields, IData pipe, boolean systemIS, boolean isStartStep, String subprocess, ProcessData stack)
    throws ProcessException
    {
        if ((qos.getLoggingLevel() >= 5) || (qos.getLoggingLevel() == 4 && isStartStep))
        {
            IData pipelog = pipe;
            // The pipeline is left out of the audit record unless resubmission is enabled for this
            // step or the level is exactly 4. For example, level 5 with resubmission off logs no
            // pipeline data, while a level-4 start step keeps it.
            if (!qos.getEnableResubmissionValue(sid) && qos.getLoggingLevel() != 4)
            {
                pipelog = null;
            }
            
            addStackToPipe(pipelog, stack);
            // Pass in stack, so we can push it into document data
            if (AuditProcess.logProcessMap.containsKey(pid))
                logProcessAndStep(modelIdentifier, pid, sid, sIter, pipelog, systemIS, true, stack); 
            else
                logStep(1, modelIdentifier, pid, sid, sIter, pipelog, systemIS, subprocess);
            // Removed before the event below, which receives the original pipe rather than
            // pipelog, so __stack does not reach EDA.
            removeStackFromPipe(pipelog);
        }

        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, 1, loggedInputFields, pipe, qos.getEventLoggingLevel());
    }

    public static void logStepEnd(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter)
    throws ProcessException
    {
        logStepEnd(qos, modelIdentifier, pid, sid, sIter, null, null, true, false);
    }

    public static void logStepEnd(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, List<LoggedDocument> loggedOutputFields, IData pipe, boolean systemIS, boolean isStartStep)
    throws ProcessException
    {
        if ((qos.getLoggingLevel() >= 5)
                || ((qos.getLoggingLevel() == 4) && isStartStep))
            logStep(2, modelIdentifier, pid, sid, sIter, null, systemIS, null);

        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, 2, loggedOutputFields, pipe, qos.getEventLoggingLevel());
    }

    public static void logStepFail(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, IData pipe, boolean systemIS, ProcessData stack)
    throws ProcessException
    {
        // Failures are logged from level 2, with pipeline and stack whenever a pipe is given,
        // whatever the resubmission setting.
        if (qos.getLoggingLevel() >= 2)
        {
            addStackToPipe(pipe, stack);
            logStep(4, modelIdentifier, pid, sid, sIter, pipe, systemIS, null);
            removeStackFromPipe(pipe);
        }

        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, 4, qos.getEventLoggingLevel());
    }

    public static void logStepWait(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, boolean systemIS, boolean isStartStep, IData pipe)
    throws ProcessException
    {
        if ((qos.getLoggingLevel() >= 5)
                || ((qos.getLoggingLevel() == 4) && isStartStep))
        {
            // A wait can be the first logged step of a deferred process, so it also flushes
            // logProcessMap; that path drops the pipeline, while the plain path passes pipe.
            if (AuditProcess.logProcessMap.containsKey(pid))
                logProcessAndStep(modelIdentifier, pid, sid, sIter, null, systemIS, false, null);
            else
                logStep(16, modelIdentifier, pid, sid, sIter, pipe, systemIS, null);
        }

        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, 16, qos.getEventLoggingLevel());
    }

    public static void logStepExpire(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, boolean systemIS, boolean isStartStep)
    throws ProcessException
    {
        if ((qos.getLoggingLevel() >= 5)
                || ((qos.getLoggingLevel() == 4) && isStartStep))
            logStep(64, modelIdentifier, pid, sid, sIter, null, systemIS, null);

        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, 64, qos.getEventLoggingLevel());
    }

    public static void logStepInterrupted(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, boolean systemIS, boolean isStartStep)
    throws ProcessException
    {
        if ((qos.getLoggingLevel() >= 5)
                || ((qos.getLoggingLevel() == 4) && isStartStep))
            logStep(776, modelIdentifier, pid, sid, sIter, null, systemIS, null);

        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, 776, qos.getEventLoggingLevel());
    }

    public static void logStepTooManyTries(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, boolean systemIS, boolean isStartStep)
    throws ProcessException
    {
        if ((qos.getLoggingLevel() >= 5)
                || ((qos.getLoggingLevel() == 4) && isStartStep))
            logStep(512, modelIdentifier, pid, sid, sIter, null, systemIS, null);

        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, 512, qos.getEventLoggingLevel());
    }

    public static void logStepUnsatisfiedJoin(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, IData pipe, boolean systemIS, boolean isStartStep)
    throws ProcessException
    {
        if ((qos.getLoggingLevel() >= 5)
                || ((qos.getLoggingLevel() == 4) && isStartStep))
            logStep(768, modelIdentifier, pid, sid, sIter, pipe, systemIS, null);

        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, 768, qos.getEventLoggingLevel());
    }

    public static void logStepCanceled(QualityOfService qos, ModelIdentifier modelIdentifier, String pid, String sid, Integer sIter, IData pipe, boolean systemIS)
    throws ProcessException
    {
        // Canceled steps need level 5, with no level-4 start-step case.
        if (qos.getLoggingLevel() >= 5)
            logStep(1024, modelIdentifier, pid, sid, sIter, pipe, systemIS, null);

        EventPublish.publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, sIter, 1024, qos.getEventLoggingLevel());
    }
    
    /**
     * Writes into the caller's IData, so each call is paired with removeStackFromPipe; a null pipe
     * makes both do nothing.
     */
    private static void addStackToPipe(IData pipe, ProcessData stack)
    {
        // Store the stack on the pipeline so it is logged with the document data
        if (pipe != null)
        {
            IDataCursor pipeCur = pipe.getCursor();
            IDataUtil.remove(pipeCur, "__stack");
            IDataUtil.put(pipeCur, "__stack", stack);
            pipeCur.destroy();
        }
    }
    
    private static void removeStackFromPipe(IData pipe)
    {
        // Remove the stack from the pipeline now that the document data has been logged
        if (pipe != null)
        {
            IDataCursor pipeCur = pipe.getCursor();
            IDataUtil.remove(pipeCur, "__stack");
            pipeCur.destroy();
        }
    }
}
