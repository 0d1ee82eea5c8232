// Stand-in for the platform auditing library: a failure in the audit configuration.
package com.webmethods.sc.auditing.api.config;

/**
 * Thrown when an audit logger configuration is rejected.
 */
public class WmAuditConfigException extends Exception
{
    private static final long serialVersionUID = 1L;
}
