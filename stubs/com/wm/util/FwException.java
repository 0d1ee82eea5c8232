// Stand-in for the host server's API: exception helpers.
package com.wm.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception helpers.
 */
public class FwException
{
    /** The full stack trace of the throwable as text. */
    public static String stack(Throwable t)
    {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
