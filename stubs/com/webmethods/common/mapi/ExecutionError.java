// Stand-in for the analytics client library: an error raised while a process step ran.
package com.webmethods.common.mapi;

import java.util.Date;

/**
 * A typed execution error of a process step.
 */
public class ExecutionError
{
    private String type;
    private ProcessInstanceId processInstanceId;
    private String stepName;
    private Date timestamp;
    private String message;

    public void setType(String type)
    {
        this.type = type;
    }

    public void setProcessInstanceId(ProcessInstanceId processInstanceId)
    {
        this.processInstanceId = processInstanceId;
    }

    public void setStepName(String stepName)
    {
        this.stepName = stepName;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String toString()
    {
        return "ExecutionError[type=" + type + ", instance=" + processInstanceId + ", step=" + stepName
                + ", timestamp=" + timestamp + ", message=" + message + "]";
    }
}
