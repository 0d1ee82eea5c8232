package com.wm.app.prt.audit;

import com.webmethods.common.mapi.Event;
import com.webmethods.common.mapi.ExecutionError;
import com.webmethods.common.mapi.IProcessDataCollector;
import com.webmethods.common.mapi.KeyValuePair;
import com.webmethods.common.mapi.ProcessControlOperation;
import com.webmethods.common.mapi.ProcessControlOperationType;
import com.webmethods.common.mapi.ProcessInstanceId;
import com.webmethods.common.mapi.StepControlOperation;
import com.webmethods.common.mapi.StepControlOperationType;
import com.webmethods.optimize.management.Mapi;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.optimize.webservicedca.InvalidProcessEvent;
import com.wm.util.ArrayUtils;
import com.wm.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Logs process and step events to the Optimize component through MAPI.
 */
final public class OptimizeLogging
{
    /** MAPI instance for sending data to optimize */
    private static Mapi optimizeMapi = null;

    /** process data collector used for logging events */
    private static IProcessDataCollector optimizeCollector = null;

    /**
     * This class is not intended to be instantiated
     */
    private OptimizeLogging()
    {
    }

    /**
     * Initializes the MAPI client. This method logs a message to the health check that the Optimize server is not
     * specified if a URL to the Optimize broker is not specified. It also logs a message to the health check and the
     * general messages log if the MAPI client fails to initialize for any reason.
     * 
     * @param props The set of properties for the pipeline engine. The
     *            <code>watt.prt.optimizeBrokerURL<code> property is used for initializing the MAPI instance, it
     *            identifies the URL to the Optimize Broker server.
     */
    public static void init(Properties props)
    {
        // Because a default URL is supplied, this branch runs only when the property is present
        // but set to an empty string.
        String optimizeURL = props.getProperty("watt.prt.optimizeBrokerURL", "nsp://localhost:9000");
        if (!StringUtils.neitherNullNorEmpty(optimizeURL))
        {
            JL.logGeneral(2, 1600);

            HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_OPTIMIZE,
                                          1600);
        }
        else
        {
            try
            {
                // If either call throws, optimizeCollector stays null, so every logging method
                // returns without sending and checkStatus reports status 3.
                optimizeMapi = new Mapi(optimizeURL);
                optimizeCollector = optimizeMapi.getProcessDC();
            }
            catch (Exception e)
            {
                JL.logGeneral(2, 1600);

                HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_OPTIMIZE,
                                              1601,
                                              ArrayUtils.ary(e.getMessage()));

                MessageLogger.exceptionGeneral(1601, e);
            }
        }
    }

    /**
     * Shuts down the Optimize component.
     */
    public static void shutdown()
    {
        // Only a client created by init is stopped. A failure to stop is logged and not rethrown.
        if (optimizeMapi != null)
        {
            try
            {
                optimizeMapi.stop(false);
            }
            catch (Exception e)
            {
                MessageLogger.exceptionGeneral(1602, e);
            }
        }
    }

    /**
     * Checks to see whether the communication with the Optimize server is working.
     * 
     * @param locale The locale for the message to be displayed.
     * @param props The set of properties for the pipeline engine. The
     *            <code>watt.prt.optimizeBrokerURL<code> property
     *            identifies the URL to the Optimize Broker server.
     * @return HealthCheckStatus status of the Optimize server, with a message explaining the problem if the
     *         feature is not configured or not initialized.
     */
    public static HealthCheck.HealthCheckStatus checkStatus(Locale locale, Properties props)
    {
        // Same property and default as init. An explicitly empty value reports status 2, a failed
        // init reports 3, and a working client reports 1.
        String optimizeURL = props.getProperty("watt.prt.optimizeBrokerURL", "nsp://localhost:9000");
        if (!StringUtils.neitherNullNorEmpty(optimizeURL))
        {
            return new HealthCheck.HealthCheckStatus(2,
                                                     MessageUtil.getGeneralMsg(locale,
                                                                               1779));
        }
        else if (optimizeMapi == null || optimizeCollector == null)
        {
            return new HealthCheck.HealthCheckStatus(3,
                                                     MessageUtil.getGeneralMsg(locale,
                                                                               1780));
        }
        else
        {
            return new HealthCheck.HealthCheckStatus(1, "");
        }
    }

    /**
     * Logs a process state change to Optimize as a process control operation.
     * 
     * @param pid The process id identifying a process.
     * @param ppid The parent process id, or null if the process is not nested.
     * @param modelIdentifier The model of the process.
     * @param status The process status being logged.
     */
    public static void logProcess(String pid, String ppid, ModelIdentifier modelIdentifier, int status)
    {
        ProcessControlOperation operation = null;
        // Without a collector, because Optimize is not configured or init failed, process events
        // are dropped silently.
        if (optimizeCollector == null)
        {
            return;
        }

        // map process to an optimize event
        operation = new ProcessControlOperation();

        // Only these statuses map to Optimize operations. Both 4 and 1024 become CANCEL, and any
        // other status returns without sending anything.
        switch (status)
        {
            case 1:
                operation.setOperation(ProcessControlOperationType.START);
                break;
            case 2:
                operation.setOperation(ProcessControlOperationType.STOP);
                break;
            case 4:
                operation.setOperation(ProcessControlOperationType.CANCEL);
                break;
            case 8:
                operation.setOperation(ProcessControlOperationType.SUSPEND);
                break;
            case 1024:
                operation.setOperation(ProcessControlOperationType.CANCEL);
                break;
            case 2048:
                operation.setOperation(ProcessControlOperationType.RESUME);
                break;
            default:
                return;
        }

        ProcessInstanceId processInstanceId = new ProcessInstanceId();
        // Only the process-ID part of pid is the instance key. The iteration is sent as a separate
        // field.
        processInstanceId.addKey("InstanceID", AuditLogging.getProcessID(pid));
        operation.setProcessInstanceId(processInstanceId);
        
        operation.setProcessExternalId(modelIdentifier.getModelId());
        operation.setProcessIteration(AuditLogging.getIteration(pid));
        operation.setTimestamp(new Date());

        // if we were called as part of a nested process set the parent id
        if (null != ppid)
        {
            ProcessInstanceId parentProcessInstanceId = new ProcessInstanceId();
            parentProcessInstanceId.addKey("InstanceID", AuditLogging.getProcessID(ppid));
            operation.setParentProcessInstanceId(parentProcessInstanceId);
        }
        // Only InvalidProcessEvent is caught and logged. Any other runtime exception from the
        // collector reaches the caller.
        try
        {
            // send the message
            optimizeCollector.pushProcessControlOperation(operation);
        }
        catch (InvalidProcessEvent e)
        {
            MessageLogger.exceptionExecution(pid, 34, e,
                                             new Object[] { pid, operation.toString() });
        }
    }

    /**
     * Logs a step state change to Optimize as a step control operation, or as an execution error for failed and
     * timed out steps.
     * 
     * @param pid The process id identifying a process.
     * @param sid The step ID.
     * @param stepIter The iteration number for the process step identified by the stepId.
     * @param status The step status being logged.
     */
    public static void logStep(String pid, String sid, int stepIter, int status)
    {

        StepControlOperation operation = null;
        if (optimizeCollector == null)
        {
            return;
        }

        // map the process step
        operation = new StepControlOperation();
        // Start and stop become step control operations. Status 4 (failed) and 64 (timed out) are
        // sent as execution errors instead, and every other status is ignored.
        switch (status)
        {
            case 1:
                operation.setOperation(StepControlOperationType.START);
                break;
            case 2:
                operation.setOperation(StepControlOperationType.STOP);
                break;
            case 4:
                logStepError(pid, sid, "PRT.STEP.FAILED", "Process step failed during execution");
                return;
            case 64:
                logStepError(pid, sid, "PRT.STEP.TIMEOUT", "Process step timed out");
                return;
            default:
                return;
        }

        ProcessInstanceId processInstanceId = new ProcessInstanceId();
        processInstanceId.addKey("InstanceID", AuditLogging.getProcessID(pid));
        operation.setProcessInstanceId(processInstanceId);
        operation.setTimestamp(new Date());
        operation.setProcessIteration(AuditLogging.getIteration(pid));
        operation.setStepExternalId(sid);
        operation.setStepIteration(stepIter);

        ProcessData stack = null;
        // The process stack is read through the model's QoS, which says whether tracking is
        // volatile. If any lookup fails, the error is logged and the operation is still sent, only
        // without a parent instance.
        try
        {

            ModelIdentifier modelIdentifier = Storage.getModelId(pid);
            QualityOfService qos = Storage.getModelQoS(modelIdentifier);

            // if we were called as part of a nested process set the parent id
            stack = Storage.getProcessStack(pid, qos.isVolatileTracking());
        }
        catch (ProcessException e)
        {
            MessageLogger.exceptionExecutionStep(pid, sid, stepIter, 39, e,
                                                 new Object[] { pid, sid, operation.toString() });
        }

        String ppid = null;
        if (stack != null)
        {
            ppid = stack.getParentInstance();
            if (null != ppid)
            {
                ProcessInstanceId parentProcessInstanceId = new ProcessInstanceId();
                parentProcessInstanceId.addKey("InstanceID", AuditLogging.getProcessID(ppid));
                operation.setParentProcessInstanceId(parentProcessInstanceId);
            }
        }

        try
        {
            // send the message
            optimizeCollector.pushStepControlOperation(operation);
        }
        catch (InvalidProcessEvent e)
        {
            MessageLogger.exceptionExecutionStep(pid, sid, stepIter, 39, e,
                                                 new Object[] { pid, sid, operation.toString() });
        }

    }

    /**
     * Sends a typed execution error for the step. It is reached only from logStep after its null
     * check, so optimizeCollector is non-null here, and no iteration is attached.
     */
    private static void logStepError(String pid, String sid, String errorType, String errorMessage)
    {
        ExecutionError error = new ExecutionError();

        error.setType(errorType);

        ProcessInstanceId processInstanceId = new ProcessInstanceId();
        processInstanceId.addKey("InstanceID", AuditLogging.getProcessID(pid));
        error.setProcessInstanceId(processInstanceId);
        error.setStepName(sid);
        error.setTimestamp(new Date());
        error.setMessage(errorMessage);

        try
        {
            optimizeCollector.pushExecutionError(error);
        }
        catch (InvalidProcessEvent e)
        {
            MessageLogger.exceptionExecutionStep(pid, sid, null, 39, e,
                                                 new Object[] { pid, sid, error.toString() });
        }

    }

    /**
     * Logs business data for a process to Optimize. This method expects a process part audit entry contains one or more
     * business critical fields. The business critical fields are mapped to an Event object in Optimize. The Event object
     * is a map of name/value pair values for a particular event type, i.e. if the path name of the audit record is
     * <code>Branch[2]</code>, then <code>Branch</code> is the event type and all of the name/value pair values of the
     * business critical fields associated with the audit record would be associated with the Event object having the
     * <code>Branch</code> event type. A key/value pair value within the event object consists of the name + value of
     * the business critical field, i.e. <code>Branch[2]/amount</code>=<code>5000</code> will generate a key/value pair
     * value with a key of <code>amount</code> and a value of <code>5000</code>. The event object with a key/value pair
     * of <code>Branch/amount</code>=<code>5000</code> corresponds to the event with event type of
     * <code>Branch[2]</code>. The name of the key used when the key is a document name is fixed and corresponds to the
     * name of the business critical field.
     * 
     * @param pid The process id identifying a process.
     * @param sid The step ID.
     * @param stepIter The iteration number for the process step identified by the stepId.
     * @param customFields An array of business critical log entries.
     */
    public static void logCustomData(String pid, String sid, int stepIter, IData[] customFields)
    {
        // A null array sends nothing. An empty array still sends a LOG_BUSINESS_DATA operation
        // that carries no business data.
        if ((optimizeCollector == null) || (customFields == null))
        {
            return;
        }
        Map eventMap = new HashMap();

        StepControlOperation operation = new StepControlOperation();

        ProcessInstanceId processInstanceId = new ProcessInstanceId();
        processInstanceId.addKey("InstanceID", AuditLogging.getProcessID(pid));
        operation.setProcessInstanceId(processInstanceId);

        operation.setOperation(StepControlOperationType.LOG_BUSINESS_DATA);
        operation.setStepExternalId(sid);
        operation.setProcessIteration(AuditLogging.getIteration(pid));
        operation.setStepIteration(stepIter);
        operation.setTimestamp(new Date());

        // map each logged field to an Event object. Each Event object is a map of
        // name/value pairs and the key fo the eventMap is the path name of the document
        // so all business critical fields for a particular document will be mapped to the
        // same event
        for (int i = 0; i < customFields.length; i++)
        {
            IData field = customFields[i];
            // fetch fields from LoggedDocument IData object
            IDataCursor fieldCur = field.getCursor();
            String path = IDataUtil.getString(fieldCur, "Path");
            String value = IDataUtil.getString(fieldCur, "StringValue");
            // The value comes from StringValue, then NumberValue, then DateValue, and stays null
            // if none is present.
            if (value == null)
            {
                value = IDataUtil.getString(fieldCur, "NumberValue");
            }
            if (value == null)
            {
                value = IDataUtil.getString(fieldCur, "DateValue");
            }
            fieldCur.destroy();

            // determine the index in the event map of this value
            // if it is a document value then the event type will be the path (i.e Branch[2])
            // if it is a business critical field then the event type will be
            // Branch[2]/DontRep.stock where Branch[2] is the event type and DontRep.stock
            // is used as a key value in the KeyValuePair map
            String eventType = null;
            // Path must be non-null. "Branch[2]" ends with ']' and is its own event type,
            // "Branch[2]/amount" gives "Branch[2]", and a path with neither form is used as is.
            if (path.endsWith("]"))
            { // document
                eventType = path;
            }
            else if (path.indexOf('/') > -1)
            { // business critical field
                eventType = path.substring(0, path.lastIndexOf('/'));
            }
            else
            {
                eventType = path;
            }

            List fieldList = (List) eventMap.get(eventType);
            if (fieldList == null)
            {
                fieldList = new ArrayList();
                eventMap.put(eventType, fieldList);
            }
            fieldList.add(field);
        }

        // for each eventMapType we add an event to the StepControlOperation
        for (Iterator iter = eventMap.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            String eventType = (String) entry.getKey();

            // need to remove [*] for lists
            eventType = eventType.replaceAll("\\[[0-9]*\\]", "");
            List fieldList = (List) entry.getValue();
            Event businessData = new Event();
            // Indexes are stripped only here, after grouping, so "Branch[1]" and "Branch[2]"
            // become two separate Events that are both typed "Branch". Empty brackets "[]" are
            // removed too.
            businessData.setEventType(eventType);
            // Every Event in one call carries the operation's timestamp, so business data and
            // operation share a single time.
            businessData.setTime(operation.getTimestamp().getTime());

            List keyValuePairs = new ArrayList();
            // for each required field add a KeyValuePair entry
            for (Iterator fieldIter = fieldList.iterator(); fieldIter.hasNext();)
            {
                IData field = (IData) fieldIter.next();
                // fetch fields from LoggedDocument IData object
                IDataCursor fieldCur = field.getCursor();
                String docName = IDataUtil.getString(fieldCur, "DocumentName");
                String fieldName = IDataUtil.getString(fieldCur, "FieldName");
                String path = IDataUtil.getString(fieldCur, "Path");
                String value = IDataUtil.getString(fieldCur, "StringValue");
                if (value == null)
                {
                    value = IDataUtil.getString(fieldCur, "NumberValue");
                }
                if (value == null)
                {
                    value = IDataUtil.getString(fieldCur, "DateValue");
                }
                fieldCur.destroy();

                // if it is a document then use document name as key otherwise
                // use businessData.fieldName as the key, The key value swill
                // uniquely identify the field and multuple fields will map to
                // the same Event object using this key naming convention
                // recall that the eventType is mapped to the document name
                // of the field.
                if (!StringUtils.neitherNullNorEmpty(fieldName))
                {
                    // A missing or empty FieldName falls back to DocumentName as the key.
                    fieldName = docName;
                }
                else if (fieldName.indexOf('/') > -1)
                { // business critical field
                    // When FieldName contains '/', the key is the last segment of Path, not of
                    // FieldName: Path "Branch[2]/amount" gives the key "amount". A FieldName
                    // without '/' is used unchanged.
                    fieldName = path.substring(path.lastIndexOf('/') + 1);
                }

                keyValuePairs.add(new KeyValuePair(fieldName, value));

            }

            // convert the List to an array of KeyValuePairs and set the pairs in the Event object.
            businessData.setPairs((KeyValuePair[]) keyValuePairs.toArray(new KeyValuePair[keyValuePairs.size()]));

            // associate the Event with the StepControlOperation
            operation.addBusinessData(businessData);
        }
        try
        {
            // send the message
            optimizeCollector.pushStepControlOperation(operation);
        }
        catch (InvalidProcessEvent e)
        {
            MessageLogger.exceptionExecutionStep(pid, sid, stepIter, 39, e,
                                                 new Object[] { pid, sid, operation.toString() });
        }
    }
}
