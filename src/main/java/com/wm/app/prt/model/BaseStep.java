package com.wm.app.prt.model;

import java.util.List;

import org.w3c.dom.Element;

/**
 * A step of a fragment, read from a step element of the fragment file (see ModelManager for the
 * format). A step with an event name is a message-throw step (an IMessageThrow).
 */
public class BaseStep
{
    private final PRTFragmentDef fragment;
    private final String stepId;
    private final String stepType;
    private final String stepLabel;
    private final boolean isStart;
    private final String logSid;
    private final String containerId;
    private final String timeoutType;
    private final long joinTimeout;
    private final String joinTimeoutField;
    private final List<PRTTransitionOutputDef> transitions;
    private final BoundaryErrorEvent boundaryErrorEvent;

    BaseStep(Element e, PRTFragmentDef fragment)
    {
        this.fragment = fragment;
        stepId = PRTFragmentDef.attr(e, "id");
        String type = PRTFragmentDef.attr(e, "type");
        stepType = type != null ? type : "Step";
        stepLabel = PRTFragmentDef.attr(e, "label");
        isStart = Boolean.parseBoolean(PRTFragmentDef.attr(e, "start"));
        String log = PRTFragmentDef.attr(e, "logStepId");
        logSid = log != null ? log : stepId;
        containerId = PRTFragmentDef.attr(e, "container");
        timeoutType = PRTFragmentDef.attr(e, "timeoutType");
        String timeout = PRTFragmentDef.attr(e, "timeout");
        joinTimeout = timeout != null ? Long.parseLong(timeout.trim()) : 0L;
        joinTimeoutField = PRTFragmentDef.attr(e, "timeoutField");
        transitions = PRTFragmentDef.transitions(e);
        List<Element> boundary = PRTFragmentDef.children(e, "boundaryError");
        boundaryErrorEvent = boundary.isEmpty() ? null
                : new BoundaryErrorEvent(PRTFragmentDef.transitions(boundary.get(0)));
    }

    /** A message-throw step when the element names an event, else a plain step. */
    static BaseStep create(Element e, PRTFragmentDef fragment)
    {
        return PRTFragmentDef.attr(e, "eventName") != null ? new MessageThrowStep(e, fragment) : new BaseStep(e, fragment);
    }

    public String getStepId()
    {
        return stepId;
    }

    /** "Step" when the file gives no type. */
    public String getStepType()
    {
        return stepType;
    }

    public String getStepLabel()
    {
        return stepLabel;
    }

    public boolean getIsStart()
    {
        return isStart;
    }

    /** The step id used in the logs; the step id unless the file gives another. */
    public String getLogSid()
    {
        return logSid;
    }

    /** The id of the containing step, null at the top level. */
    public String getContainerId()
    {
        return containerId;
    }

    /** "relative", "absolute" or null when the step has no join timeout. */
    public String getTimeoutType()
    {
        return timeoutType;
    }

    /** The relative join timeout in milliseconds (0 when none is given). */
    public long getJoinTimeout()
    {
        return joinTimeout;
    }

    /** The pipeline field holding the join timeout of a dynamic timeout, null for a static one. */
    public String getJoinTimeoutField()
    {
        return joinTimeoutField;
    }

    public boolean hasDynamicJoinTimeout()
    {
        return joinTimeoutField != null;
    }

    /** All transitions of the step, in file order. */
    public List<PRTTransitionOutputDef> getTransitions()
    {
        return transitions;
    }

    /** Null when the step has no boundary error event. */
    public BoundaryErrorEvent getBoundaryErrorEvent()
    {
        return boundaryErrorEvent;
    }

    /** The step's own timeout transition, null if it has none. */
    public PRTTransitionOutputDef getTimeoutTransition()
    {
        return first("timeout");
    }

    /** The step's timeout transition, else the fragment's process-level one (null if neither). */
    public PRTTransitionOutputDef getStepOrProcTimeoutTrans()
    {
        PRTTransitionOutputDef t = getTimeoutTransition();
        return t != null ? t : fragment.getProcessTimeoutTransition();
    }

    /** The step's first error transition, null if it has none. */
    public PRTTransitionOutputDef getErrorTransitionPrioritized()
    {
        return first("error");
    }

    /** The start step of this step's container: the step with the same container id and the start flag. */
    public BaseStep getContainerStartStep()
    {
        for (BaseStep s : fragment.getSteps()) {
            if (s.isStart && (s.containerId == null ? containerId == null : s.containerId.equals(containerId))) return s;
        }
        return null;
    }

    private PRTTransitionOutputDef first(String condition)
    {
        for (PRTTransitionOutputDef t : transitions) {
            if (condition.equals(t.condition)) return t;
        }
        return null;
    }

    /** A step that throws a message as an event. */
    static class MessageThrowStep extends BaseStep implements IMessageThrow
    {
        private final String edaEventName;
        private final String docType;

        MessageThrowStep(Element e, PRTFragmentDef fragment)
        {
            super(e, fragment);
            edaEventName = PRTFragmentDef.attr(e, "eventName");
            docType = PRTFragmentDef.attr(e, "docType");
        }

        public String getEdaEventName()
        {
            return edaEventName;
        }

        public String getDocType()
        {
            return docType;
        }
    }
}
