package com.wm.app.prt.log;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.logging.JL;

/**
 * Execution and exception messages by number. Execution messages go to standard output when their
 * level is enabled (see {@link JL}) or instance logging is on for the model; exception messages go
 * to standard error with the stack trace. Nothing here throws.
 */
public final class MessageLogger
{
    private MessageLogger()
    {
    }

    public static void logExecution(ModelIdentifier modelIdentifier, String pid, int level, int msgId, Object... args)
    {
        if (JL.isLogExecutionEnabled(level) || isModelLogging(modelIdentifier)) {
            System.out.println(MessageUtil.getGeneralMsg(msgId, args));
        }
    }

    public static void exceptionGeneral(int msgId, Throwable t)
    {
        exception(msgId, t, null);
    }

    /**
     * The flag does not change what is printed.
     */
    public static void exceptionGeneral(int msgId, Throwable t, boolean flag, Object... args)
    {
        exception(msgId, t, args);
    }

    public static void exceptionExecution(String pid, int msgId, Throwable t, Object... args)
    {
        exception(msgId, t, args);
    }

    /**
     * The flags do not change what is printed.
     */
    public static void exceptionExecution(String pid, int msgId, Throwable t, boolean flagA, boolean flagB, Object[] args)
    {
        exception(msgId, t, args);
    }

    public static void exceptionExecutionStep(String pid, String sid, Integer stepIter, int msgId, Throwable t, Object[] args)
    {
        exception(msgId, t, args);
    }

    /**
     * The flags do not change what is printed.
     */
    public static void exceptionExecutionStep(String pid, String sid, Integer stepIter, int msgId, Throwable t,
            boolean flagA, boolean flagB, Object[] args)
    {
        exception(msgId, t, args);
    }

    public static void exceptionDebugger(int msgId, Throwable t, Object... args)
    {
        exception(msgId, t, args);
    }

    private static void exception(int msgId, Throwable t, Object[] args)
    {
        System.err.println(MessageUtil.getGeneralMsg(msgId, args));
        if (t != null) {
            t.printStackTrace();
        }
    }

    /**
     * Instance logging of the model; false when it cannot be read.
     */
    private static boolean isModelLogging(ModelIdentifier modelIdentifier)
    {
        try {
            return InstanceLogger.isModelLogging(modelIdentifier);
        } catch (Exception e) {
            return false;
        }
    }
}
