package com.wm.app.prt.resources;

/**
 * Message keys of {@link com.wm.app.prt.ProcessException}. Each key's value is its own name.
 */
public final class PRTExceptionConstants
{
    public static final String NO_MSG = "NO_MSG";
    public static final String EXC_STORAGE = "EXC_STORAGE";
    public static final String EXC_STORE_ERROR_MODEL_ENABLE = "EXC_STORE_ERROR_MODEL_ENABLE";
    public static final String EXC_STORE_ERROR_MODEL_DISABLE = "EXC_STORE_ERROR_MODEL_DISABLE";
    public static final String EXC_PROC_NOT_FOUND = "EXC_PROC_NOT_FOUND";
    public static final String EXC_AUDIT_LOG_GET_RUNTIME = "EXC_AUDIT_LOG_GET_RUNTIME";
    public static final String EXC_IM_NOCONN = "EXC_IM_NOCONN";
    public static final String EXC_IM_UPD = "EXC_IM_UPD";
    public static final String EXC_EP_SENDERR = "EXC_EP_SENDERR";
    public static final String EXC_SVCERR = "EXC_SVCERR";
    public static final String EXC_PT_JOINTIMEOUT = "EXC_PT_JOINTIMEOUT";
    /** an object could not be encoded or decoded */
    public static final String EXC_CODING = "EXC_CODING";
    /** an instance action code with no name */
    public static final String EXC_INSTANCE_ACTION = "EXC_INSTANCE_ACTION";

    private PRTExceptionConstants()
    {
    }
}
