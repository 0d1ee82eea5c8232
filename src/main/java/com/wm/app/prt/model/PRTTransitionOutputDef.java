package com.wm.app.prt.model;

/**
 * One transition of a step (or the process-level timeout transition of a fragment).
 * The condition is "normal", "timeout" or "error". The type is the log type the join timeout
 * reads: 2 is a step error transition, 1 goes to the start step of the container, 1 and 4 also
 * log to the container, 3 is not logged, 0 is an ordinary transition.
 */
public class PRTTransitionOutputDef
{
    public String condition;
    public int type;
    public String targetStepId;
    public String destination;

    public PRTTransitionOutputDef(String condition, int type, String targetStepId, String destination)
    {
        this.condition = condition;
        this.type = type;
        this.targetStepId = targetStepId;
        this.destination = destination;
    }
}
