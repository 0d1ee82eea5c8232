// Stand-in for the platform auditing library: looks up audit field types by name.
package com.webmethods.sc.auditing.api;

/**
 * Knows the audit field types.
 */
public interface IWmAuditTypeManager
{
    /** The field type of that name, or null when unknown. */
    IWmAuditFieldType getAuditFieldType(String fieldTypeName);
}
