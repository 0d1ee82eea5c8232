// Stand-in for the analytics client library: a change of a process instance's state.
package com.webmethods.common.mapi;

import java.util.Date;

/**
 * A process control operation for the analytics collector.
 */
public class ProcessControlOperation
{
    private ProcessControlOperationType operation;
    private ProcessInstanceId processInstanceId;
    private String processExternalId;
    private Integer processIteration;
    private Date timestamp;
    private ProcessInstanceId parentProcessInstanceId;

    public void setOperation(ProcessControlOperationType operation)
    {
        this.operation = operation;
    }

    public void setProcessInstanceId(ProcessInstanceId processInstanceId)
    {
        this.processInstanceId = processInstanceId;
    }

    public void setProcessExternalId(String processExternalId)
    {
        this.processExternalId = processExternalId;
    }

    public void setProcessIteration(Integer processIteration)
    {
        this.processIteration = processIteration;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setParentProcessInstanceId(ProcessInstanceId parentProcessInstanceId)
    {
        this.parentProcessInstanceId = parentProcessInstanceId;
    }

    public String toString()
    {
        return "ProcessControlOperation[operation=" + operation + ", instance=" + processInstanceId
                + ", externalId=" + processExternalId + ", iteration=" + processIteration + ", timestamp=" + timestamp
                + ", parent=" + parentProcessInstanceId + "]";
    }
}
