// Stand-in for the host server's audit runtime: publishes audit records under a context stack.
package com.wm.app.audit;

import com.wm.data.IData;

/**
 * An audit runtime. The context stack runs from bottom to top; the top is the last element.
 */
public interface IAuditRuntime
{
    /** The context stack, bottom first; empty before the first push. */
    String[] getContextStack();

    /** Pushes a new unique context id on top of the stack and returns it. */
    String pushContext();

    /** Replaces the whole context stack. */
    void setContextStack(String[] stack);

    /** Publishes one record under the current context stack. */
    void publishAudit(IData record) throws AuditException;

    /** Publishes each record under the current context stack. */
    void publishAudit(IData[] records) throws AuditException;
}
