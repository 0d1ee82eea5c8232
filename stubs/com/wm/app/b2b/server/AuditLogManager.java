// Stand-in for the host server's audit runtime: hands out audit runtimes and keeps what they publish.
package com.wm.app.b2b.server;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Gives out in-memory audit runtimes; every record they publish is kept in {@link #records}.
 */
public class AuditLogManager
{
    /** A published record with the context stack it was published under (bottom first). */
    public static final class Published
    {
        public final String[] contextStack;
        public final IData record;

        Published(String[] contextStack, IData record)
        {
            this.contextStack = contextStack;
            this.record = record;
        }
    }

    /** Every record published so far, in order. */
    public static final List<Published> records = Collections.synchronizedList(new ArrayList<Published>());

    /** Returns a fresh runtime with an empty context stack. */
    public static IAuditRuntime getAuditRuntime() throws AuditException
    {
        return new Runtime();
    }

    /**
     * A runtime holding its own context stack.
     */
    private static final class Runtime implements IAuditRuntime
    {
        private final List<String> stack = new ArrayList<String>();

        public synchronized String[] getContextStack()
        {
            return stack.toArray(new String[0]);
        }

        public synchronized String pushContext()
        {
            String id = UUID.randomUUID().toString();
            stack.add(id);
            return id;
        }

        public synchronized void setContextStack(String[] contextStack)
        {
            stack.clear();
            if (contextStack != null)
                stack.addAll(Arrays.asList(contextStack));
        }

        public void publishAudit(IData record) throws AuditException
        {
            String[] context = getContextStack();
            records.add(new Published(context, record));
            System.out.println("audit record published: context="
                + (context.length == 0 ? null : context[context.length - 1]) + " " + record);
        }

        public void publishAudit(IData[] records) throws AuditException
        {
            for (IData record : records)
                publishAudit(record);
        }
    }
}
