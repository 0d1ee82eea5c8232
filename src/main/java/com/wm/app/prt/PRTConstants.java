package com.wm.app.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.resources.PRTExceptionConstants;

/**
 * Codes of activity-message entry types and of instance actions, with their names.
 */
public final class PRTConstants
{
    /** activity message entry types by code (index) */
    private static final String[] ENTRY_TYPES = { null, "Information", "Warning", "Error" };

    /** instance action codes */
    private static final int[] ACTION_CODES = { 1, 2, 3, 4, 10, 11 };

    private PRTConstants()
    {
    }

    /**
     * Code of an entry type name ("Information" 1, "Warning" 2, "Error" 3), case-insensitive. An
     * unknown name throws ServiceException.
     */
    public static int getEntryType(String name) throws ServiceException
    {
        for (int i = 1; i < ENTRY_TYPES.length; i++) {
            if (ENTRY_TYPES[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new ServiceException("Unknown entry type " + name);
    }

    /**
     * Name of an entry type code; an unknown code gives its decimal text.
     */
    public static String getEntryTypeString(int entryType)
    {
        if (entryType > 0 && entryType < ENTRY_TYPES.length) {
            return ENTRY_TYPES[entryType];
        }
        return String.valueOf(entryType);
    }

    /**
     * Code of an instance action name, case-insensitive: "suspend" 1, "resume" 2, "cancel" 3,
     * "fail" 4, "suspendAll" 10, "resumeAll" 11. Any other name (or null) gives -1.
     */
    public static int instanceAction(String action)
    {
        if (action != null) {
            for (int code : ACTION_CODES) {
                if (actionName(code).equalsIgnoreCase(action.trim())) {
                    return code;
                }
            }
        }
        return -1;
    }

    /**
     * Name of an instance action code; an unknown code throws ProcessException.
     */
    public static String instanceAction(int action) throws ProcessException
    {
        String name = actionName(action);
        if (name == null) {
            throw new ProcessException(PRTExceptionConstants.EXC_INSTANCE_ACTION, Integer.valueOf(action));
        }
        return name;
    }

    private static String actionName(int code)
    {
        switch (code) {
        case 1:
            return "suspend";
        case 2:
            return "resume";
        case 3:
            return "cancel";
        case 4:
            return "fail";
        case 10:
            return "suspendAll";
        case 11:
            return "resumeAll";
        default:
            return null;
        }
    }
}
