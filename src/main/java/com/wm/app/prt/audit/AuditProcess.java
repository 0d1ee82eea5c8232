/*
 * Records process-instance status changes for auditing. Each public log method compares the
 * logging level with its own threshold, passes a status code to logProcess, and then publishes an
 * EDA process-instance event with the same code whatever the level decided. logProcess writes
 * either an IData record through AuditLogging, when Storage.useAuditSubsystem is set, or a
 * ProcessAudit entry into ProcessAuditCache. It also notifies OptimizeLogging when model tracking
 * is on for the model. With the audit subsystem and a level above 3, a start record is parked in
 * logProcessMap until AuditStep sends it along with the first step, and end, failure, escalation
 * and cancel records are followed by an at-rest marker.
 */
package com.wm.app.prt.audit;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.storage.cache.ProcessAtRestAudit;
import com.wm.app.prt.storage.cache.ProcessAudit;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Static-only helper whose two maps are shared by every thread that logs, hence the concurrent map
 * implementations.
 */
public final class AuditProcess
{
    // Pending audit records of started processes, logged together with the
    // first step. logProcessMap key = process instance ID.
    static public ConcurrentMap logProcessMap = new ConcurrentHashMap();
    
    // key = shortPID, value = Boolean.TRUE
    static public ConcurrentMap loggedAssocMap = new ConcurrentHashMap();
    
    private AuditProcess()
    {
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // ACE Standard PRT logging/tracking
    ///////////////////////////////////////////////////////////////////////////

    private static void logProcess(String pid, ProcessData stack, ModelIdentifier modelIdentifier, int status, boolean logFriendlyId)
            throws ProcessException
    {
        if (Storage.useAuditSubsystem)
        {
            AuditLogging.publishAudit(createProcessAuditRecord(pid, stack, modelIdentifier, status));
            if (logFriendlyId)
            {
                String shortpid = AuditLogging.getProcessID(pid);
                if (loggedAssocMap.get(shortpid)== null)
                {
                    AuditLogging.logAssoc(shortpid, shortpid);
                }
            }
        }
        else
        {
            // With a null stack these all stay null and go into the cache entry as such.
            String ppid                 = null;
            String parentStepId         = null;
            Integer parentStepIteration = null;
            Integer parentLoopIteration = null;
            Integer parentStepType      = null;
            
            if (stack != null) {
                ppid                    = stack.getParentInstance();
                parentStepId            = stack.getParentStep();
                parentStepIteration     = stack.getParentSubprocessStepIter();
                parentLoopIteration     = stack.getParentSubprocessLoopIter();
                parentStepType          = stack.getParentStepType();
            }
            
            // Unlike the IData record, which omits parent keys when there is no parent, the cache
            // entry always carries the parent slots.
            ProcessAuditCache.put(new ProcessAudit(
                                    AuditLogging.getProcessID(pid),
                                    AuditLogging.getIteration(pid),
                                    modelIdentifier.getModelId(),
                                    modelIdentifier.getModelVersion(),
                                    status,
                                    AuditLogging.getProcessID(ppid),
                                    AuditLogging.getIteration(ppid),
                                    parentStepId,
                                    parentStepIteration,
                                    parentLoopIteration,
                                    parentStepType));
        }
        // Runs after either route, so model tracking sees the status even when the cache route is
        // used.
        if (Storage.isModelTrackingEnabled(modelIdentifier))
        {
            String ppid = null;
            if (stack != null) {
                ppid = stack.getParentInstance();
            }
            OptimizeLogging.logProcess(pid, ppid, modelIdentifier, status);
        }
    }
    
    /**
     * The marker carries only the instance ID and iteration, and nothing is written unless
     * Storage.isAuditLogProcessAtRest is set.
     */
    private static void logProcessAtRest(String pid)
    {
        if (Storage.isAuditLogProcessAtRest)
        {
            if (Storage.useAuditSubsystem)
            {
                IData atRestEntry = IDataFactory.create();
                IDataCursor cur = atRestEntry.getCursor();
                cur.insertAfter("AuditRecordType", "com.wm.app.prt.audit.schema.ProcessAtRestRecordType");
                cur.insertAfter("InstanceID", AuditLogging.getProcessID(pid));
                cur.insertAfter("InstanceIteration", AuditLogging.getIteration(pid));
                cur.destroy();

                AuditLogging.publishAudit(atRestEntry);
            }
            else
            {
                ProcessAuditCache.put(new ProcessAtRestAudit(AuditLogging.getProcessID(pid),
                                                             AuditLogging.getIteration(pid)));
            }
        }
    }
    
    /**
     * Builds the same records logProcess would send but stores them under the full pid instead of
     * publishing, so a second start for the same pid replaces the earlier list. Model tracking is
     * still told about the start at once rather than at the first step.
     */
    private static void createProcessMap(String pid, ProcessData stack, ModelIdentifier modelIdentifier, boolean logFriendlyId)
        throws ProcessException
    {
        List list =  new ArrayList();
        list.add(createProcessAuditRecord(pid, stack, modelIdentifier, 1));
        
        if (logFriendlyId)
        {
            String shortpid = AuditLogging.getProcessID(pid); 
            if (loggedAssocMap.get(shortpid)== null)
            {
                list.add(AuditLogging.createAssocMap(shortpid, shortpid));
            }
        }

        logProcessMap.put(pid, list);
        if (Storage.isModelTrackingEnabled(modelIdentifier))
        {
            String ppid = null;
            if (stack != null) {
                ppid = stack.getParentInstance();
            }
            OptimizeLogging.logProcess(pid, ppid, modelIdentifier, 1);
        }
    }
    
    
    /**
     * Keys are inserted one after another at the cursor, so the record reads type, instance,
     * model, status and then the optional parent block.
     */
    private static IData createProcessAuditRecord(String pid, ProcessData stack, ModelIdentifier modelIdentifier, int status)
    {
        IData procEntry                  = null;
        String ppid                      = null;
        String parentStepId              = null;
        Integer parentStepIteration      = null;
        Integer parentLoopIteration      = null;
        Integer parentStepType           = null;
        
        if (stack != null) 
        {
            ppid                   = stack.getParentInstance();
            parentStepId           = stack.getParentStep();
            parentStepIteration    = stack.getParentSubprocessStepIter();
            parentLoopIteration    = stack.getParentSubprocessLoopIter();
            parentStepType         = stack.getParentStepType();
        }

        procEntry = IDataFactory.create();
        IDataCursor cur = procEntry.getCursor();
        cur.insertAfter("AuditRecordType", "com.wm.app.prt.audit.schema.ProcessRecordType");
        cur.insertAfter("InstanceID", AuditLogging.getProcessID(pid));
        cur.insertAfter("InstanceIteration", AuditLogging.getIteration(pid));
        cur.insertAfter("ProcessKey", modelIdentifier.getModelId());
        cur.insertAfter("ModelVersion", modelIdentifier.getModelVersion());
        cur.insertAfter("Status", status);

        // Parent keys are written only when the stack names a parent instance; a top-level process
        // or a null stack gives a record with no Parent keys, while a parent without step data
        // gives those keys with null values.
        if (ppid != null) {
            cur.insertAfter("ParentInstanceID", AuditLogging.getProcessID(ppid));
            cur.insertAfter("ParentInstanceIteration", AuditLogging.getIteration(ppid));
            cur.insertAfter("ParentStepID", parentStepId);
            cur.insertAfter("ParentStepIteration", parentStepIteration);
            cur.insertAfter("ParentLoopIteration", parentLoopIteration);
            cur.insertAfter("ParentStepType", parentStepType);
        }
        cur.destroy();
        
        return procEntry;
    }

        
    /**
     * With L the logging level: without the audit subsystem, log now when logProcImmediately is
     * set or L >= 3. With it, log now when logProcImmediately is set or L == 3, defer to
     * logProcessMap when L > 3, and log nothing when L < 3. For example, subsystem on, L = 5, not
     * immediate: createProcessMap parks the record and the first step start or wait sends it.
     */
    public static void logProcessStarted(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier modelIdentifier, boolean logFriendlyId, boolean logProcImmediately)
    throws ProcessException
    {
        if (!Storage.useAuditSubsystem)
        {
            if (logProcImmediately || qos.getLoggingLevel() >= 3) 
                logProcess(pid, stack, modelIdentifier, 1, logFriendlyId);
        }
        else
        {
            if (logProcImmediately || qos.getLoggingLevel() == 3)
                logProcess(pid, stack, modelIdentifier, 1, logFriendlyId);
            else if (qos.getLoggingLevel() > 3)
                AuditProcess.createProcessMap(pid, stack, modelIdentifier, logFriendlyId);
        }

        // Sent even when the audit branches above logged nothing; its own level comes from
        // getEventLoggingLevel.
        EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid, 1, stack, qos.getEventLoggingLevel());
    }
    
    /**
     * Subprocess starts are audited only from level 5 up, are never deferred to logProcessMap and
     * never record a friendly-ID association.
     */
    public static void logSubProcessStarted(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier modelIdentifier)
    throws ProcessException
    {
        if (qos.getLoggingLevel() >= 5)
            logProcess(pid, stack, modelIdentifier, 1, false);
        
        EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid, 1, stack, qos.getEventLoggingLevel());
    }

    public static void logProcessEnded(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier modelIdentifier)
    throws ProcessException
    {
        // Ended needs level 3 and is followed by the at-rest marker.
        if (qos.getLoggingLevel() >= 3) {
            logProcess(pid, stack, modelIdentifier, 2, false);
            logProcessAtRest(pid);
        }        
        EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid, 2, stack, qos.getEventLoggingLevel());
    }

    public static void logProcessFailed(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier modelIdentifier)
    throws ProcessException
    {
        // Failures are kept from level 2, one below normal completion, so at level 2 the only
        // process records written here are failures and escalations, plus starts forced by
        // logProcImmediately.
        if (qos.getLoggingLevel() >= 2) {
            logProcess(pid, stack, modelIdentifier, 4, false);
            logProcessAtRest(pid);
        }
        EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid, 4, stack, qos.getEventLoggingLevel());
    }

    public static void logProcessFailedEscalated(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier modelIdentifier)
    throws ProcessException
    {
        // Same threshold and at-rest handling as logProcessFailed; only the status value differs,
        // taken from AuditStatus.
        if (qos.getLoggingLevel() >= 2) {
            logProcess(pid, stack, modelIdentifier, AuditStatus.FAILED_ESCALATED_INT, false);
            logProcessAtRest(pid);
        }
        EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid, AuditStatus.FAILED_ESCALATED_INT, stack, qos.getEventLoggingLevel());
    }
    
    public static void logProcessCanceled(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier modelIdentifier)
    throws ProcessException
    {
        // Handled like ended: level 3 and an at-rest marker.
        if (qos.getLoggingLevel() >= 3) {
            logProcess(pid, stack, modelIdentifier, 1024, false);
            logProcessAtRest(pid);
        }
        EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid, 1024, stack, qos.getEventLoggingLevel());
    }

    public static void logProcessSuspended(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier modelIdentifier)
    throws ProcessException
    {
        // Suspend, resume, resubmit and version change are logged from level 3 but get no at-rest
        // marker.
        if (qos.getLoggingLevel() >= 3)
            logProcess(pid, stack, modelIdentifier, 8, false);

        EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid, 8, stack, qos.getEventLoggingLevel());
    }

    public static void logProcessResumed(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier modelIdentifier)
    throws ProcessException
    {
        if (qos.getLoggingLevel() >= 3)
            logProcess(pid, stack, modelIdentifier, 2048, false);

        EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid, 2048, stack, qos.getEventLoggingLevel());
    }
    
    public static void logProcessResubmitted(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier modelIdentifier)
    throws ProcessException
    {
        if (qos.getLoggingLevel() >= 3)
            logProcess(pid, stack, modelIdentifier, 32768, false);

        EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid, 32768, stack, qos.getEventLoggingLevel());
    }

    public static void logProcessChangeVersion(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier modelIdentifier)
    throws ProcessException
    {
        if (qos.getLoggingLevel() >= 3)
            logProcess(pid, stack, modelIdentifier, 12288, false);

        EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid, 12288, stack, qos.getEventLoggingLevel());
    }

    public static void logProcessInterrupted(QualityOfService qos, String pid, ProcessData stack, ModelIdentifier modelIdentifier)
    throws ProcessException
    {
        // Interruptions need level 5 and add no at-rest marker.
        if (qos.getLoggingLevel() >= 5)
            logProcess(pid, stack, modelIdentifier, 776, false);

        EventPublish.publishEDAProcessInstanceChange(modelIdentifier, pid, 776, stack, qos.getEventLoggingLevel());
    }
}
