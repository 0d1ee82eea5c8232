package com.wm.app.prt;

import com.wm.app.prt.resources.MessageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Health information of the process runtime kept in memory: messages recorded at startup and the
 * versions of the two databases.
 */
public final class HealthCheck
{
    /** source of the startup messages of the analytics client */
    public static final String MESSAGE_SOURCE_OPTIMIZE = "analytics";

    /** startup messages as "source: message" */
    private static final List<String> startupMessages = new ArrayList<String>();

    private static volatile int processEngineDBVersion;

    private static volatile int processAuditDBVersion;

    private HealthCheck()
    {
    }

    public static void addStartupMessage(String source, int msgId)
    {
        addStartupMessage(source, msgId, null);
    }

    public static void addStartupMessage(String source, int msgId, Object[] args)
    {
        synchronized (startupMessages) {
            startupMessages.add(source + ": " + MessageUtil.getGeneralMsg(msgId, args));
        }
    }

    public static void setProcessEngineDBVersion(int version)
    {
        processEngineDBVersion = version;
    }

    public static void setProcessAuditDBVersion(int version)
    {
        processAuditDBVersion = version;
    }

    /**
     * Status of one component: 1 ok, 2 not configured, 3 not initialised, with an explaining
     * message.
     */
    public static class HealthCheckStatus
    {
        private final int status;

        private final String message;

        public HealthCheckStatus(int status, String message)
        {
            this.status = status;
            this.message = message;
        }
    }
}
