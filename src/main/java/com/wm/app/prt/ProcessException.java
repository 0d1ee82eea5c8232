package com.wm.app.prt;

/**
 * Checked exception of the process runtime. It carries a message key from
 * {@link com.wm.app.prt.resources.PRTExceptionConstants} and the key's arguments; the message is the
 * key followed by the arguments.
 */
public class ProcessException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ProcessException(String code, Object... args)
    {
        super(render(code, args));
    }

    public ProcessException(Throwable cause, String code, Object... args)
    {
        super(render(code, args), cause);
    }

    /**
     * The key, then ": " and the arguments joined by ", " when there are any.
     */
    private static String render(String code, Object[] args)
    {
        if (args == null || args.length == 0) {
            return code;
        }
        StringBuffer sb = new StringBuffer(String.valueOf(code)).append(": ");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(args[i]);
        }
        return sb.toString();
    }
}
