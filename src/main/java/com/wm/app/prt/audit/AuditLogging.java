package com.wm.app.prt.audit;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.storage.cache.ProcessActionAudit;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.app.prt.storage.cache.ProcessCustomAudit;
import com.wm.app.prt.storage.cache.StepMessageAudit;
import com.wm.app.prt.storage.cache.StepTransitionAudit;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSService;
import com.wm.util.ArrayUtils;
import com.wm.util.FwException;
import com.wm.util.text.UUID;

/**
 * Static helpers that write process audit records, either through the audit runtime or into
 * ProcessAuditCache depending on Storage.useAuditSubsystem, and publish the matching events.
 */
public final class AuditLogging {
    private AuditLogging() {
    }

    /**
     * @param data the audit records to publish
     * @param pid the audit context
     */
    public static void log(IData[] data, String pid) {
        IAuditRuntime auditRuntime = null;
        try {
            auditRuntime = getRuntime();
        } catch (ProcessException ex) {
            MessageLogger.exceptionExecution(pid, 37, ex, false, true, new Object[] { pid });
            return;
        }
        // Pushes a context first if the stack is empty, so the stack saved below always holds at
        // least one entry.
        if ((auditRuntime.getContextStack() == null)
                || (auditRuntime.getContextStack().length == 0))
            auditRuntime.pushContext();
        // This saves the caller's context stack so it can be put back once the records are
        // published.
        String[] savedContext = auditRuntime.getContextStack();
        String[] tempContext = { pid };
        // The whole context stack is replaced with just this pid, so the records are published
        // under that process and not the caller's context.
        auditRuntime.setContextStack(tempContext);
        try {
            auditRuntime.publishAudit(data);
        } catch (AuditException e) {
            MessageLogger.exceptionGeneral(31,
                    e, false, (Object[]) data);
            auditRuntime.setContextStack(savedContext);
            return;
        }
        auditRuntime.setContextStack(savedContext);
    }

    public static void publishAudit(IData auditPayload) {
        IAuditRuntime auditRuntime = null;
        try {
            auditRuntime = getRuntime();
        } catch (ProcessException ex) {
            MessageLogger.exceptionGeneral(38, ex,
                    false, (Object[]) null);
            return;
        }
        // Pushes a context if the stack is empty, so the record is published with at least one
        // context.
        if ((auditRuntime.getContextStack() == null)
                || (auditRuntime.getContextStack().length == 0))
            auditRuntime.pushContext();
        try {
            auditRuntime.publishAudit(auditPayload);
        } catch (AuditException e) {
            MessageLogger.exceptionGeneral(31,
                    e, false, new Object[] { auditPayload });
        }
    }

    /**
     * used to map the audit entry to an external id
     * AuditRecordType=com.wm.app.prt.audit.schema.ProcessAssocRecordType
     * @param pid
     * @param cid
     */
    public static void logAssoc(String pid, String cid) {
        IAuditRuntime auditRuntime = null;
        try {
            auditRuntime = getRuntime();
        } catch (ProcessException ex) {
            MessageLogger.exceptionExecution(pid, 37, ex, false, true, new Object[] { pid });
            return;
        }
        String[] savedContext = auditRuntime.getContextStack();
        // The iteration is stripped here, so "abc:2" publishes under "abc". Callers may pass
        // either form.
        String[] tempContext = { getProcessID(pid) };
        auditRuntime.setContextStack(tempContext);
        IData entry = IDataFactory.create();
        IDataCursor cur = entry.getCursor();
        cur.insertAfter("AuditRecordType",
                "com.wm.app.prt.audit.schema.ProcessAssocRecordType");
        cur.insertAfter("ExternalID", cid);
        cur.destroy();
        // When an InvokeState exists, publishAudit gets the same cached runtime from getRuntime,
        // so the entry carries the temporary context set above.
        publishAudit(entry);
        auditRuntime.setContextStack(savedContext);
        // Keyed by the process id without its iteration, matching the key used in createAssocMap.
        AuditProcess.loggedAssocMap.put(getProcessID(pid), Boolean.TRUE);
    }

    /**
     * Create the IData entry for ProcessAssocRecordType audit entry.
     * @param pid
     * @param cid
     */
    public static IData createAssocMap(String pid, String cid) {
        IData entry = IDataFactory.create();
        IAuditRuntime auditRuntime = null;
        try {
            auditRuntime = getRuntime();
        } catch (ProcessException ex) {
            MessageLogger.exceptionExecution(pid, 37, ex, false, true, new Object[] { pid });
            // Returns an empty entry with no record type, and does not mark the association as
            // logged.
            return entry;
        }
        // The context stack is set to pid as given, with its iteration, and is not restored, so it
        // stays in place after this returns.
        String[] tempContext = { pid };
        auditRuntime.setContextStack(tempContext);
        IDataCursor cur = entry.getCursor();
        cur.insertAfter("AuditRecordType",
                "com.wm.app.prt.audit.schema.ProcessAssocRecordType");
        cur.insertAfter("ExternalID", cid);
        cur.destroy();
        // mark the association as logged for this process
        AuditProcess.loggedAssocMap.put(getProcessID(pid), Boolean.TRUE);
        return entry;
    }

    /**
     * @param lpid the SAL's process id with iteration
     * @param customID the user's id for the process.  
     */

    public static void logCustomId(String lpid, String customID) {
        // Splits "abc:3" into "abc" and 3. An id without a colon gets iteration 1, so "abc" is
        // looked up below as "abc:1".
        String pid = getProcessID(lpid);
        Integer iter = getIteration(lpid);
        ModelIdentifier modelIdentifier = null;
        QualityOfService qos = null;
        try {
            modelIdentifier = Storage.getModelId(combineIds(pid, iter));
            // A missing or null model counts as not found: it is logged and nothing is audited or
            // published.
            if (modelIdentifier == null || modelIdentifier.isNull())
                throw new ProcessException(
                        PRTExceptionConstants.EXC_PROC_NOT_FOUND, ArrayUtils
                                .ary(combineIds(pid, iter)));
            qos = Storage.getModelQoS(modelIdentifier);
        } catch (ProcessException e) {
            MessageLogger.exceptionExecution(pid,
                    36, e, pid);
            return;
        }
        if (Storage.useAuditSubsystem) {
            // Passes the id with its iteration, because logAssoc strips the iteration itself.
            logAssoc(lpid,customID);
        } else {
            ProcessAuditCache.put(new ProcessCustomAudit(getProcessID(pid), customID));
        }
        // The event is published whichever audit path was taken above.
        EventPublish.publishEDAProcessInstanceLogCustomId(modelIdentifier,
                pid, customID, qos.getEventLoggingLevel());
    }

    /**
     * @param qos the modelids qos
     * @param modelIdentifier
     * @param pid
     * @param sourceStepId
     * @param targetStepId
     * @param sourceStepIter
     */

    public static void logTransition(QualityOfService qos,
            ModelIdentifier modelIdentifier, String pid, String sourceStepId,
            String targetStepId, Integer sourceStepIter) {

        // The audit record is written only when transitions are enabled and the logging level is
        // at least 3. The event below is published either way.
        if (qos.isLogTransitions() && qos.getLoggingLevel() >= 3) {
            if (Storage.useAuditSubsystem) {
                IData entry = IDataFactory.create();
                IDataCursor cur = entry.getCursor();
                cur.insertAfter("AuditRecordType",
                        "com.wm.app.prt.audit.schema.ProcessTransitionRecordType");
                cur.insertAfter("InstanceID", getProcessID(pid));
                cur.insertAfter("InstanceIteration", getIteration(pid));
                cur.insertAfter("SourceStepID", sourceStepId);
                cur.insertAfter("TargetStepID", targetStepId);
                cur.insertAfter("SourceStepIteration", sourceStepIter);
                cur.destroy();
                publishAudit(entry);
            } else {
                ProcessAuditCache.put(new StepTransitionAudit(getProcessID(pid),getIteration(pid), sourceStepId, sourceStepIter, targetStepId));
            }
        }
        EventPublish.publishEDAProcessStepInstanceTransition(modelIdentifier,
                pid, sourceStepId, sourceStepIter, targetStepId, qos
                        .getEventLoggingLevel());
    }

    /**
     * Write an error record to the audit subsystem.
     *
     * @param  error  The Throwable object that wraps the error information.
     */
    public static void errorLog(Throwable error) {

        IData audit = IDataFactory.create();
        IDataCursor cursor = audit.getCursor();
        cursor.insertAfter("AuditRecordType",
            "com.wm.app.b2b.server.audit.type.ErrorRecordType");
        // A null error message passes through trimField as null.
        cursor.insertAfter("ErrStackTrace", trimField(FwException.stack(error), 
            AuditAdmin.getStackTraceLen()));
        cursor.insertAfter("ErrorMessage", trimField(error.getMessage(),
            AuditAdmin.getErrorMessageLen()));
        cursor.insertAfter("ServiceName", getCurrentServiceName());
        cursor.destroy();
        publishAudit(audit);
    }

    public static String getCurrentServiceName() {
        // Returns an empty string when there is no current invoke state or service.
        String serviceName = "";
        InvokeState invokeState = InvokeState.getCurrentState();
        if (invokeState != null) {
            NSService svc = InvokeState.getCurrentService();
            if (svc != null)
                serviceName = svc.toString();
        }
        return serviceName;
    }
    /** 
     * Write an activity log entry.
     *
     * @param  entryType  The entry type.
     * @param  briefMessage  The brief entry message.
     * @param  fullMessage  The full entry message.
     * @param  user  The entry user ID. This argument may be <code>null</code>.
     * @param  processData  The process information associated with the 
     *         <code>ACTIVITY</code> step that generated the activity log.
     */
    public static void logActivityMessage(int entryType, String briefMessage,
        String fullMessage, String user, IData processData) {
        String pid = null, sid = null, contextId = null; Integer stepIter = null;

        // Without processData, pid, sid, stepIter and contextId all stay null.
        if (processData != null) {
            IDataCursor processDataCursor = processData.getCursor();
            contextId = IDataUtil.getString(processDataCursor, 
                    "AuditContext");
            String lpid = IDataUtil.getString(processDataCursor, 
                    "ProcessInstanceID");
            String iter = IDataUtil.getString(processDataCursor, 
                    "ProcessIteration");
            sid = IDataUtil.getString(processDataCursor, 
                    "ProcessStepID");
            // Integer.valueOf throws NumberFormatException when TryCount or ProcessIteration is
            // missing or not numeric.
            stepIter = Integer.valueOf(IDataUtil.getString(processDataCursor, 
                    "TryCount"));
            pid = combineIds(lpid,Integer.valueOf(iter));
            // Builds "<AuditContext>:<stepId>". If AuditContext is absent, the result starts with
            // "null:".
            contextId = contextId + ":" + sid; 
            processDataCursor.destroy();

        } 
        ModelIdentifier modelIdentifier = null;
        QualityOfService qos = null;
        try {
            modelIdentifier = Storage.getModelId(pid);
            qos = Storage.getModelQoS(modelIdentifier);
        } catch (ProcessException e) {
            MessageLogger.exceptionExecution(pid,
                    36, e, pid);
        } 
       if (Storage.useAuditSubsystem) {
         serviceActivityLog(briefMessage, fullMessage, entryType, user, contextId);
        } else {
            ProcessAuditCache.put(new StepMessageAudit(getProcessID(pid), getIteration(pid), sid, stepIter, 
                    entryType, briefMessage, fullMessage));
        }
        // Without the model's QoS, after a failed lookup, no event is published.
        if (qos != null)
            EventPublish.publishEDAProcessInstanceLogMessage(
                modelIdentifier, pid, sid, stepIter,
                briefMessage, fullMessage,
                PRTConstants.getEntryTypeString(entryType),
                qos.getEventLoggingLevel());
    }

    /**
     * Write an activity log message for a non-process caller.
     *
     * @param  entryType  The type of this message.
     * @param  briefMessage  The brief message.
     * @param  fullMessage  The full message.
     * @param  service  The service name.
     * @param  user  The user ID. This argument may be <code>null</code>.
     */
    public static void logActivityMessageForNonProcess(int entryType, 
        String briefMessage, String fullMessage, String service, String user) {
        // No step context, because there is no process here. A ServiceRecordType entry with
        // ACTIVITY status is also written for the calling service.
        serviceActivityLog(briefMessage, fullMessage, entryType, user, null);
        parentServiceLog(service, user, AuditStatus.ACTIVITY_INT);
    }

    /**
     * Write an activity log entry.
     *
     * @param  entryType  The entry type.
     * @param  briefMessage  The brief entry message.
     * @param  fullMessage  The full entry message.
     * @param  user  The entry user ID. This argument may be <code>null</code>.
     * @param  contextId  The context. This is only meaningful for log messages
     *         issued within a process. This argument should be 
     *         <code>null</code> for a non-process message.
     */
    private static void serviceActivityLog(String briefMessage, 
        String fullMessage, int entryType, String user, String contextId) {
        IData audit = IDataFactory.create();
        IDataCursor cursor = audit.getCursor();
        cursor.insertAfter("AuditRecordType",
                "com.wm.app.b2b.server.audit.type.ServiceActivityRecordType");
        cursor.insertAfter("BriefMessage", briefMessage);
        cursor.insertAfter("FullMessage", fullMessage);
        cursor.insertAfter("EntryType", entryType);
        cursor.insertAfter("UserID", user);
        cursor.insertAfter("ProcessStepContext", contextId);
        cursor.destroy();
        publishAudit(audit);
    }


    /**
     * @param service the parent service name
     * @param user
     * @param status
     */
    private static void parentServiceLog(String service, String user,
            Integer status) {
        IData audit = IDataFactory.create();
        IDataCursor cursor = audit.getCursor();
        cursor.insertAfter("AuditRecordType",
                "com.wm.app.b2b.server.audit.type.ServiceRecordType");
        cursor.insertAfter("ServiceName", service);
        cursor.insertAfter("UserID", user);
        // This entry is never resubmittable and always carries a zero duration.
        cursor.insertAfter("Resubmittable", 0);
        cursor.insertAfter("Duration", 0);
        cursor.insertAfter("Status", status);
        cursor.destroy();
        publishAudit(audit);
    }

        /**
         * 
         * @param qos
         * @param pid
         * @param sid
         * @param stepIter
         * @param action
         * @param userName
         */

    public static void logProcessAction(QualityOfService qos, String pid,
            String sid, Integer stepIter, Integer action,
            String userName) {
            // Actions are cached only above logging level 1 and only when the audit subsystem is
            // off. With the subsystem on, nothing is written.
            if (qos.getLoggingLevel() > 1) {
                if (!Storage.useAuditSubsystem) {
                    ProcessAuditCache.put(new ProcessActionAudit(getProcessID(pid), getIteration(pid), 
                            sid,stepIter,action,userName));
                }
            }
    }
    
    public static String getContext() {
        IAuditRuntime auditRuntime = null;
        try {
            auditRuntime = getRuntime();
        } catch (ProcessException ex) {
            MessageLogger.exceptionGeneral(38, ex,
                    false, (Object[]) null);
            return null;
        }
        String[] contextStack = auditRuntime.getContextStack();
        // The top of the stack is the last element. Returns null when the stack is empty or the
        // runtime is unavailable.
        if ((contextStack != null) && (contextStack.length > 0))
            return contextStack[contextStack.length - 1];
        return null;
    }

    public static String newUniqueId() {
        return UUID.generate2();
    }

    /**
     * Combines a pid instance id and it's iteration.
     * ie: instanceId : iteration.
     * @param iteration
     * @param pid
     */
    public static String combineIds(String pid, Integer iteration) {
        // ("abc", 2) gives "abc:2". A null iteration throws NullPointerException.
        return pid + ":" + iteration.toString();
    }

    /**
     * Returns the id. It is the leading part of
     * the string before the last colon.
     * @param combinedId
     */
    public static String getProcessID(String combinedId) {
        if (combinedId == null)
            return null;
        // Splits on the last colon, so "a:b:3" gives "a:b", and an id without a colon is returned
        // whole.
        int lastIndex = combinedId.lastIndexOf(':');
        if (lastIndex != -1)
            return combinedId.substring(0, lastIndex);
        else
            return combinedId;
    }

    /**
     * Returns the iteration. It is usually the trailing part of
     * the string after the colon.
     * @param combinedId
     */
   public static Integer getIteration(String combinedId) {
        if (combinedId == null)
            return null;
        // Only outer whitespace is trimmed. A non-numeric part after the last colon throws
        // NumberFormatException. With no colon, the iteration is 1.
        combinedId=combinedId.trim();
        int lastIndex = combinedId.lastIndexOf(':');
        if (lastIndex != -1)
            return Integer.valueOf(combinedId.substring(lastIndex + 1));
        else
            return 1;
    }

    public static boolean hasIteration(String combinedId) {
        // A null id throws NullPointerException.
        int lastIndex = combinedId.lastIndexOf(':');
        return (lastIndex != -1);
    }

    public static IAuditRuntime getRuntime() throws ProcessException {
        // Prefers the runtime cached in the current InvokeState. Without an InvokeState, every
        // call fetches a new one from AuditLogManager and nothing is cached.
        InvokeState invokeState = InvokeState.getCurrentState();
        IAuditRuntime auditRuntime = invokeState == null ? null : invokeState
                .getAuditRuntime();
        if (auditRuntime == null) {
            try {
                auditRuntime = AuditLogManager.getAuditRuntime();
            } catch (AuditException e) {
                throw new ProcessException(
                        e, PRTExceptionConstants.EXC_AUDIT_LOG_GET_RUNTIME);
            } 
            // A fresh runtime gets one context pushed before it is cached, so later callers find a
            // non-empty stack.
            auditRuntime.pushContext();
            // store cached audit runtime in request-local InvokeState
            if (invokeState != null)
                invokeState.setAuditRuntime(auditRuntime);
        } 
        return auditRuntime;
    }

    /**
     * Trims a string field to the specified length.
     *
     * @param  field  The string to be trimmed.
     * @param  length  The length to which the string is to be trimmed. If
     *         this argument is less than or equal to zero, <code>field</code>
     *         is returned unmodified. 
     */
    public static String trimField(String field, int length) {
        // ("abcdef", 3) gives "abc". A length of zero or less, or a null field, returns the field
        // unchanged.
        if (length > 0 && field != null && field.length() > length)
            return field.substring(0, length);
        return field;
    }
}
