package com.wm.app.prt;

/**
 * What the process runtime asks about the server thread it runs on.
 */
public final class IntegrationServer
{
    /** the trigger running on this thread; the host runs no triggers, so it stays empty */
    private static final ThreadLocal<String> TRIGGER = new ThreadLocal<String>();

    private IntegrationServer()
    {
    }

    /**
     * Name of the trigger running on this thread, or null when the thread does not run one.
     */
    public static String getTriggerName()
    {
        return TRIGGER.get();
    }
}
