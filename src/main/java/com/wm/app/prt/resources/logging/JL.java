package com.wm.app.prt.resources.logging;

import com.wm.app.prt.resources.MessageUtil;

/**
 * General log by message number. A message of level L is printed when L is at most the system
 * property watt.prt.logLevel (default 4).
 */
public final class JL
{
    private JL()
    {
    }

    public static boolean isLogExecutionEnabled(int level)
    {
        return level <= Integer.getInteger("watt.prt.logLevel", 4).intValue();
    }

    public static void logGeneral(int level, int msgId)
    {
        logGeneral(level, msgId, null);
    }

    public static void logGeneral(int level, int msgId, Object[] args)
    {
        if (isLogExecutionEnabled(level)) {
            System.out.println(MessageUtil.getGeneralMsg(msgId, args));
        }
    }
}
