package com.wm.app.prt.storage;

import java.util.HashMap;

/**
 * The state of one step of a process instance: the try count (the next step iteration, 1 before
 * the step has run), the loop counter and the join state. The join state is never null.
 */
public class StepState
{
    private final String instanceId;
    private final String stepId;
    private int tryCount = 1;
    private int loopCounter = 0;
    private HashMap joinState = new HashMap();

    public StepState(String instanceId, String stepId)
    {
        this.instanceId = instanceId;
        this.stepId = stepId;
    }

    public String getInstanceId()
    {
        return instanceId;
    }

    public String getStepId()
    {
        return stepId;
    }

    public int getTryCount()
    {
        return tryCount;
    }

    public void setTryCount(int tryCount)
    {
        this.tryCount = tryCount;
    }

    public int getLoopCounter()
    {
        return loopCounter;
    }

    public void setLoopCounter(int loopCounter)
    {
        this.loopCounter = loopCounter;
    }

    public HashMap getJoinState()
    {
        return joinState;
    }

    public void setJoinState(HashMap joinState)
    {
        this.joinState = joinState;
    }
}
