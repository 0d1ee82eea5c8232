// Stand-in for the host server's audit runtime: the registry of audit loggers by record type.
package com.wm.app.audit.impl;

import com.webmethods.sc.auditing.api.config.WmAuditConfigException;
import com.wm.app.audit.AuditException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the logger configuration registered for each audit record type.
 */
public class AuditLoggerRegistrar
{
    /** Registered loggers: record type to configuration, in registration order. */
    public static final Map<String, AuditLoggerDefaultConfig> loggers =
            Collections.synchronizedMap(new LinkedHashMap<String, AuditLoggerDefaultConfig>());

    /** Registers (or replaces) the logger of a record type. */
    public static void registerLogger(String recordType, AuditLoggerDefaultConfig config)
        throws AuditException, WmAuditConfigException
    {
        loggers.put(recordType, config);
        System.out.println("audit logger registered: " + recordType + " -> " + config);
    }
}
