/*
 * Registers the audit loggers for the process and service-activity record types, then caches the
 * column lengths of three audit field types so other code can trim values before it logs them.
 * init does the registration first and then fills in the three static lengths. Until init has run,
 * or when the type manager has no such field type, each getter returns -1. AuditCustomData reads
 * the string value length to trim logged text.
 */
package com.wm.app.prt.audit;

import com.webmethods.sc.auditing.api.IWmAuditFieldType;
import com.webmethods.sc.auditing.api.IWmAuditTypeManager;
import com.webmethods.sc.auditing.api.WmAuditingComponent;
import com.webmethods.sc.auditing.api.config.WmAuditConfigException;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.prt.log.MessageLogger;

public final class AuditAdmin {
    /**
     * Each length stays -1 until init sets it, and is also -1 when the type manager does not know
     * the field type.
     */
    private static int stringValueLen = -1;
    private static int errorMessageLen = -1;
    private static int stackTraceLen = -1;

    private AuditAdmin() {
    }

    /**
     * registerLoggers catches and logs its own registration failures, so init always goes on to
     * read the three field lengths.
     */
    public static void init() {
        registerLoggers();
        stringValueLen = getFieldLength("com.wm.app.prt.audit.schema.StringValueFieldType");
        errorMessageLen = getFieldLength("com.wm.app.b2b.server.audit.type.ErrorMessageFieldType");
        stackTraceLen = getFieldLength("com.wm.app.b2b.server.audit.type.StackTraceFieldType");
    }

    private static void registerLoggers() {
        try {
            // All eight process-related record types share this one config object, so they all use
            // the same queue and database destination.
            final AuditLoggerDefaultConfig processConfig = createConfigDefaults(
                    "Process Logger", "ProcessAuditQueue", "ProcessAuditDBDest", "java:webmethods/jdbc/ProcessAudit");
            AuditLoggerRegistrar.registerLogger(AuditConstants.RECTYPE_PROCESS, processConfig);
            AuditLoggerRegistrar.registerLogger(AuditConstants.RECTYPE_PROCESSATREST, processConfig);
            AuditLoggerRegistrar.registerLogger(AuditConstants.RECTYPE_PROCESSSTEP, processConfig);
            AuditLoggerRegistrar.registerLogger(AuditConstants.RECTYPE_PROCESSSTEPLOOP, processConfig);
            AuditLoggerRegistrar.registerLogger(AuditConstants.RECTYPE_PROCESSTRANSITION, processConfig);
            AuditLoggerRegistrar.registerLogger(AuditConstants.RECTYPE_PROCESSASSOC, processConfig);
            AuditLoggerRegistrar.registerLogger(AuditConstants.RECTYPE_CUSTOMPROCESSDATA, processConfig);
            AuditLoggerRegistrar.registerLogger(AuditConstants.RECTYPE_CUSTOMLOOPDATA, processConfig);

            final AuditLoggerDefaultConfig coreServiceConfig = createConfigDefaults(
                    "Service Logger", "ServiceAuditQueue", "CoreAuditDBDest", "java:webmethods/jdbc/ISCoreAudit");
            AuditLoggerRegistrar.registerLogger(AuditConstants.RECTYPE_SERVICEACTIVITY, coreServiceConfig);
        } catch (AuditException e) {
            MessageLogger.exceptionGeneral(35, e, false, (Object[]) null);
        } catch (WmAuditConfigException e) {
            MessageLogger.exceptionGeneral(35, e, false, (Object[]) null);
        }
    }

    /**
     * Both loggers get identical delivery settings: database output on, asynchronous, not
     * guaranteed, 3 retries with a backoff of 5000, enabled, and no file-system destination. They
     * differ only in name, queue and database destination.
     */
    private static AuditLoggerDefaultConfig createConfigDefaults(final String loggerName, final String queueName,
            final String destinationName, final String destinationUri) {
        final AuditLoggerDefaultConfig cfg = new AuditLoggerDefaultConfig(loggerName);
        cfg.setQueueName(queueName);
        cfg.setDestinationDatabase(true);
        cfg.setAsynchronous(true);
        cfg.setGuaranteed(false);
        cfg.setRetries(3);
        cfg.setBackoff(5000L);
        cfg.setEnabled(true);
        cfg.setDBDestinationName(destinationName);
        cfg.setDBDestinationUri(destinationUri);
        cfg.setFSDestinationName(null);
        cfg.setFSDestinationUri(null);
        return cfg;
    }

    /**
     * Asks the auditing component's type manager for the named field type and returns its length,
     * or -1 when the manager returns no type.
     */
    private static int getFieldLength(final String fieldName) {
        final IWmAuditTypeManager atm = WmAuditingComponent.getTypeManager();
        final IWmAuditFieldType fieldType = atm.getAuditFieldType(fieldName);
        int len = -1;
        if (fieldType != null) {
            len = fieldType.getLength();
        }
        return len;
    }

    public static int getStringValueLen() {
        return stringValueLen;
    }

    public static int getErrorMessageLen() {
        return errorMessageLen;
    }

    public static int getStackTraceLen() {
        return stackTraceLen;
    }
}
