// Stand-in for the platform auditing library: an audit field type.
package com.webmethods.sc.auditing.api;

/**
 * A field type of audit records.
 */
public interface IWmAuditFieldType
{
    /** The longest value the field holds. */
    int getLength();
}
