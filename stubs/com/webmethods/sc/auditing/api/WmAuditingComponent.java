// Stand-in for the platform auditing library: the entry point to the audit type manager.
package com.webmethods.sc.auditing.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the audit type manager, which knows the lengths of the field types the project trims to.
 */
public class WmAuditingComponent
{
    /** Field type name to its length. */
    private static final Map<String, Integer> LENGTHS = new HashMap<String, Integer>();

    static {
        LENGTHS.put("com.wm.app.prt.audit.schema.StringValueFieldType", 512);
        LENGTHS.put("com.wm.app.b2b.server.audit.type.ErrorMessageFieldType", 1024);
        LENGTHS.put("com.wm.app.b2b.server.audit.type.StackTraceFieldType", 4000);
    }

    private static final IWmAuditTypeManager TYPE_MANAGER = new IWmAuditTypeManager() {
        public IWmAuditFieldType getAuditFieldType(String fieldTypeName)
        {
            final Integer length = LENGTHS.get(fieldTypeName);
            if (length == null)
                return null;
            return new IWmAuditFieldType() {
                public int getLength()
                {
                    return length;
                }
            };
        }
    };

    /** The type manager; never null. */
    public static IWmAuditTypeManager getTypeManager()
    {
        return TYPE_MANAGER;
    }
}
