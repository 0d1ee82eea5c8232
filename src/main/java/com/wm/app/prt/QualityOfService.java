package com.wm.app.prt;

import com.wm.app.prt.model.ModelIdentifier;

/**
 * The quality of service of a process model: logging levels, transition logging, resubmission
 * and volatile storage. The int setters take the 0/1 values of the definition table's columns.
 * Defaults (a model with no definition row): logging level 3, event logging level 0, log
 * transitions on, resubmission off, nothing volatile, no local optimize logging.
 */
public class QualityOfService
{
    private final ModelIdentifier modelIdentifier;
    private boolean logTransitions;
    private int loggingLevel;
    private int eventLoggingLevel;
    private String enableResubmission;
    private boolean volatileTracking;
    private boolean volatileTransitions;
    private boolean optimizeLocally;

    public QualityOfService(ModelIdentifier modelIdentifier)
    {
        this.modelIdentifier = modelIdentifier;
        setDefaultValues(true);
    }

    /** True puts every value back to its default; false leaves them as they are. */
    public void setDefaultValues(boolean defaults)
    {
        if (!defaults) return;
        logTransitions = true;
        loggingLevel = 3;
        eventLoggingLevel = 0;
        enableResubmission = null;
        volatileTracking = false;
        volatileTransitions = false;
        optimizeLocally = false;
    }

    /** May be null. */
    public ModelIdentifier getModelIdentifier()
    {
        return modelIdentifier;
    }

    public boolean isLogTransitions()
    {
        return logTransitions;
    }

    /** 1 when transitions are logged, else 0. */
    public int getLogTransitions()
    {
        return logTransitions ? 1 : 0;
    }

    public void setLogTransitions(int logTransitions)
    {
        this.logTransitions = logTransitions != 0;
    }

    /** 2 and up logs failures, 3 and up the process and its transitions, 4 the start step only, 5 and up every step. */
    public int getLoggingLevel()
    {
        return loggingLevel;
    }

    public void setLoggingLevel(int loggingLevel)
    {
        this.loggingLevel = loggingLevel;
    }

    /** A bit mask of the kinds of events published. */
    public int getEventLoggingLevel()
    {
        return eventLoggingLevel;
    }

    public void setEventLoggingLevel(int eventLoggingLevel)
    {
        this.eventLoggingLevel = eventLoggingLevel;
    }

    /**
     * "true" (resubmission for every step), "false" or null (for none), or the ids of the steps
     * that allow it, separated by spaces or commas.
     */
    public String getEnableResubmissionString()
    {
        return enableResubmission;
    }

    public void setEnableResubmissionString(String enableResubmission)
    {
        this.enableResubmission = enableResubmission;
    }

    /** Whether the step's pipeline is kept for resubmission, as the resubmission string says. */
    public boolean getEnableResubmissionValue(String stepId)
    {
        if (enableResubmission == null) return false;
        String s = enableResubmission.trim();
        if (s.equalsIgnoreCase("true")) return true;
        if (s.isEmpty() || s.equalsIgnoreCase("false")) return false;
        for (String id : s.split("[\\s,]+")) {
            if (id.equals(stepId)) return true;
        }
        return false;
    }

    public boolean isVolatileTracking()
    {
        return volatileTracking;
    }

    public void setVolatileTracking(int volatileTracking)
    {
        this.volatileTracking = volatileTracking != 0;
    }

    public void setVolatileTracking(boolean volatileTracking)
    {
        this.volatileTracking = volatileTracking;
    }

    public boolean isVolatileTransitions()
    {
        return volatileTransitions;
    }

    public void setVolatileTransitions(int volatileTransitions)
    {
        this.volatileTransitions = volatileTransitions != 0;
    }

    public void setOptimizeLocally(int optimizeLocally)
    {
        this.optimizeLocally = optimizeLocally != 0;
    }
}
