// Stand-in for the analytics client library: a change of a process step's state, or its business data.
package com.webmethods.common.mapi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A step control operation for the analytics collector.
 */
public class StepControlOperation
{
    private StepControlOperationType operation;
    private ProcessInstanceId processInstanceId;
    private Date timestamp;
    private Integer processIteration;
    private String stepExternalId;
    private int stepIteration;
    private ProcessInstanceId parentProcessInstanceId;
    private final List<Event> businessData = new ArrayList<Event>();

    public void setOperation(StepControlOperationType operation)
    {
        this.operation = operation;
    }

    public void setProcessInstanceId(ProcessInstanceId processInstanceId)
    {
        this.processInstanceId = processInstanceId;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void setProcessIteration(Integer processIteration)
    {
        this.processIteration = processIteration;
    }

    public void setStepExternalId(String stepExternalId)
    {
        this.stepExternalId = stepExternalId;
    }

    public void setStepIteration(int stepIteration)
    {
        this.stepIteration = stepIteration;
    }

    public void setParentProcessInstanceId(ProcessInstanceId parentProcessInstanceId)
    {
        this.parentProcessInstanceId = parentProcessInstanceId;
    }

    public void addBusinessData(Event event)
    {
        businessData.add(event);
    }

    public String toString()
    {
        return "StepControlOperation[operation=" + operation + ", instance=" + processInstanceId + ", iteration="
                + processIteration + ", step=" + stepExternalId + ", stepIteration=" + stepIteration + ", timestamp="
                + timestamp + ", parent=" + parentProcessInstanceId + ", businessData=" + businessData + "]";
    }
}
