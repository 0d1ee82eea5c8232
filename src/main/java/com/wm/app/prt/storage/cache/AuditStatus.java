package com.wm.app.prt.storage.cache;

/**
 * Status codes of process, step and loop audit records, and their names.
 */
public final class AuditStatus
{
    /** The status of a failed process whose failure is escalated. */
    public static final int FAILED_ESCALATED_INT = 33030;

    /** The status of the service record written with an activity message outside a process. */
    public static final int ACTIVITY_INT = 128;

    private AuditStatus()
    {
    }

    /** The name of a status code, or null for a code this class does not know. */
    public static String codeToString(int code)
    {
        switch (code) {
        case 1: return "STARTED";
        case 2: return "COMPLETED";
        case 4: return "FAILED";
        case 8: return "SUSPENDED";
        case 16: return "WAITING";
        case 64: return "EXPIRED";
        case ACTIVITY_INT: return "ACTIVITY";
        case 512: return "TOO_MANY_TRIES";
        case 768: return "UNSATISFIED_JOIN";
        case 776: return "INTERRUPTED";
        case 1024: return "CANCELED";
        case 2048: return "RESUMED";
        case 12288: return "VERSION_CHANGED";
        case 32768: return "RESUBMITTED";
        case FAILED_ESCALATED_INT: return "FAILED_ESCALATED";
        default: return null;
        }
    }
}
