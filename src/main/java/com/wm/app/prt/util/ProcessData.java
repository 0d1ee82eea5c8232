package com.wm.app.prt.util;

import com.wm.app.prt.model.ModelIdentifier;

import java.io.Serializable;
import java.util.Date;

/**
 * The process stack of an instance: the chain of parent instances and steps that started it, with
 * the iterations of the parent steps. The last element of each stack is the direct parent.
 */
public class ProcessData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String rootInstanceId;
    private final String[] parentInstanceIdStack;
    private final ModelIdentifier parentModel;
    private final String[] parentStepIdStack;
    private final int parentStepType;
    private final String[] requiredDocs;
    private final int subprocessIndex;
    private final boolean needsReply;
    private final Integer[] subprocessStepIterStack;
    private final Integer[] subprocessLoopIterStack;
    private final int retryCount;
    private final Date createTime;
    private final boolean debug;

    public ProcessData(String rootInstanceId, String[] parentInstanceIdStack, ModelIdentifier parentModel,
            String[] parentStepIdStack, int parentStepType, String[] requiredDocs, int subprocessIndex,
            boolean needsReply, Integer[] subprocessStepIterStack, Integer[] subprocessLoopIterStack,
            int retryCount, Date createTime, boolean isDebug)
    {
        this.rootInstanceId = rootInstanceId;
        this.parentInstanceIdStack = parentInstanceIdStack;
        this.parentModel = parentModel;
        this.parentStepIdStack = parentStepIdStack;
        this.parentStepType = parentStepType;
        this.requiredDocs = requiredDocs;
        this.subprocessIndex = subprocessIndex;
        this.needsReply = needsReply;
        this.subprocessStepIterStack = subprocessStepIterStack;
        this.subprocessLoopIterStack = subprocessLoopIterStack;
        this.retryCount = retryCount;
        this.createTime = createTime;
        this.debug = isDebug;
    }

    /**
     * Name of a parent step type: 1 "Subprocess", 2 "CallActivity", anything else "Step".
     */
    public static String stepTypeToString(int stepType)
    {
        switch (stepType) {
        case 1:
            return "Subprocess";
        case 2:
            return "CallActivity";
        default:
            return "Step";
        }
    }

    /** the direct parent instance (pid:iteration), or null for a top-level instance */
    public String getParentInstance()
    {
        return top(parentInstanceIdStack);
    }

    /** the step of the direct parent that started this instance, or null */
    public String getParentStep()
    {
        return top(parentStepIdStack);
    }

    /** the iteration of the parent step, or null */
    public Integer getParentSubprocessStepIter()
    {
        return top(subprocessStepIterStack);
    }

    /** the loop iteration of the parent step, or null */
    public Integer getParentSubprocessLoopIter()
    {
        return top(subprocessLoopIterStack);
    }

    public int getParentStepType()
    {
        return parentStepType;
    }

    public ModelIdentifier getParentModelId()
    {
        return parentModel;
    }

    public String[] getParentInstanceStack()
    {
        return parentInstanceIdStack;
    }

    public String[] getParentStepStack()
    {
        return parentStepIdStack;
    }

    public String[] getRequiredDocs()
    {
        return requiredDocs;
    }

    public int getSubprocessIndex()
    {
        return subprocessIndex;
    }

    public Integer[] getSubprocessStepIterStack()
    {
        return subprocessStepIterStack;
    }

    public Integer[] getSubprocessLoopIterStack()
    {
        return subprocessLoopIterStack;
    }

    public boolean isNeedsReply()
    {
        return needsReply;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public String getRootInstance()
    {
        return rootInstanceId;
    }

    public boolean isDebug()
    {
        return debug;
    }

    public Date getCreateTime()
    {
        return createTime;
    }

    private static <T> T top(T[] stack)
    {
        return stack == null || stack.length == 0 ? null : stack[stack.length - 1];
    }
}
