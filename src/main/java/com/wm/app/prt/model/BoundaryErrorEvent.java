package com.wm.app.prt.model;

import java.util.List;

/**
 * The error event attached to the boundary of a step: the transitions taken when it catches an
 * error of the step.
 */
public class BoundaryErrorEvent
{
    private final List<PRTTransitionOutputDef> transitions;

    BoundaryErrorEvent(List<PRTTransitionOutputDef> transitions)
    {
        this.transitions = transitions;
    }

    public List<PRTTransitionOutputDef> getTransitions()
    {
        return transitions;
    }
}
