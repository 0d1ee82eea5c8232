// Stand-in for the host server's API: the state of the service call running on a thread.
package com.wm.app.b2b.server;

import com.wm.app.audit.IAuditRuntime;
import com.wm.lang.ns.NSService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Per-thread call state: user, session, audit runtime and the stack of running services.
 */
public class InvokeState
{
    private static final ThreadLocal<InvokeState> CURRENT = new ThreadLocal<InvokeState>();

    private User user;
    private Session session;
    private IAuditRuntime auditRuntime;
    private final Deque<NSService> services = new ArrayDeque<NSService>();

    public static void setCurrentState(InvokeState state)
    {
        if (state == null)
            CURRENT.remove();
        else
            CURRENT.set(state);
    }

    public static InvokeState getCurrentState()
    {
        return CURRENT.get();
    }

    /** The service running on this thread, or null. */
    public static NSService getCurrentService()
    {
        InvokeState state = CURRENT.get();
        return state == null ? null : state.services.peek();
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    public void setSession(Session session)
    {
        this.session = session;
    }

    public IAuditRuntime getAuditRuntime()
    {
        return auditRuntime;
    }

    public void setAuditRuntime(IAuditRuntime auditRuntime)
    {
        this.auditRuntime = auditRuntime;
    }

    User getUser()
    {
        return user;
    }

    Session getSession()
    {
        return session;
    }

    void enter(NSService service)
    {
        services.push(service);
    }

    void leave()
    {
        services.poll();
    }

    /** The service that called the running one, or null. */
    NSService getParentService()
    {
        Iterator<NSService> it = services.iterator();
        if (!it.hasNext())
            return null;
        it.next();
        return it.hasNext() ? it.next() : null;
    }
}
