package com.wm.app.prt.storage;

/**
 * One suspension of an instance: the instance that created it (null for the instance itself) and
 * the step in that instance that created it.
 */
public class StepSuspension
{
    private final String subprocessInstanceId;
    private final String stepId;

    public StepSuspension(String subprocessInstanceId, String stepId)
    {
        this.subprocessInstanceId = subprocessInstanceId;
        this.stepId = stepId;
    }

    public String getSubprocessInstanceId()
    {
        return subprocessInstanceId;
    }

    public String getStepId()
    {
        return stepId;
    }
}
