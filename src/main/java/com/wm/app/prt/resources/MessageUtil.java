package com.wm.app.prt.resources;

import java.util.Arrays;
import java.util.Locale;

/**
 * Renders a message by number as "PRT &lt;number&gt;: &lt;arguments joined by ", "&gt;"
 * ("PRT &lt;number&gt;" when there are no arguments).
 */
public final class MessageUtil
{
    private MessageUtil()
    {
    }

    /**
     * The locale does not change the rendering.
     */
    public static String getGeneralMsg(Locale locale, int msgId)
    {
        return getGeneralMsg(msgId);
    }

    public static String getGeneralMsg(int msgId, Object... args)
    {
        StringBuffer sb = new StringBuffer("PRT ").append(msgId);
        if (args != null && args.length > 0) {
            sb.append(": ");
            for (int i = 0; i < args.length; i++) {
                if (i > 0) sb.append(", ");
                Object a = args[i];
                sb.append(a instanceof Object[] ? Arrays.deepToString((Object[]) a) : String.valueOf(a));
            }
        }
        return sb.toString();
    }
}
