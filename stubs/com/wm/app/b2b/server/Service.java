// Stand-in for the host server's API: invoking services by name.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Invokes services: "a.b.c:svc" calls the public static method svc(IData) of class a.b.c.
 */
public class Service
{
    public static IData doInvoke(String ifc, String svc, IData pipe) throws ServiceException
    {
        return doInvoke(NSName.create(ifc + ":" + svc), pipe);
    }

    /** Runs the service on this thread and returns the pipeline. */
    public static IData doInvoke(NSName name, IData pipe) throws ServiceException
    {
        String full = name.getFullName();
        int colon = full.lastIndexOf(':');
        Method m;
        try {
            m = Class.forName(full.substring(0, colon)).getMethod(full.substring(colon + 1), IData.class);
        } catch (ClassNotFoundException e) {
            throw new ServiceException("service not found: " + full, e);
        } catch (NoSuchMethodException e) {
            throw new ServiceException("service not found: " + full, e);
        } catch (IndexOutOfBoundsException e) {
            throw new ServiceException("service not found: " + full, e);
        }
        if (!Modifier.isStatic(m.getModifiers()))
            throw new ServiceException("service not found: " + full);

        InvokeState prev = InvokeState.getCurrentState();
        InvokeState state = prev != null ? prev : new InvokeState();
        if (prev == null)
            InvokeState.setCurrentState(state);
        state.enter(new NSService(name));
        try {
            m.invoke(null, pipe);
            return pipe;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ServiceException)
                throw (ServiceException) cause;
            if (cause instanceof ISRuntimeException)
                throw (ISRuntimeException) cause;
            throw new ServiceException(cause);
        } catch (IllegalAccessException e) {
            throw new ServiceException(e);
        } finally {
            state.leave();
            if (prev == null)
                InvokeState.setCurrentState(null);
        }
    }

    /**
     * Runs the service on another thread with the caller's user and session, waits for it and
     * returns the pipeline. Failures surface as ISRuntimeException. The last argument is not used.
     */
    public static IData doThreadInvoke(final NSName name, final IData pipe, long unused)
    {
        final InvokeState caller = InvokeState.getCurrentState();
        final Throwable[] failure = new Throwable[1];
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                InvokeState state = new InvokeState();
                if (caller != null) {
                    state.setUser(caller.getUser());
                    state.setSession(caller.getSession());
                }
                InvokeState.setCurrentState(state);
                try {
                    doInvoke(name, pipe);
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }
        }, name.getFullName());
        t.setDaemon(true);
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ISRuntimeException(e);
        }
        if (failure[0] instanceof ISRuntimeException)
            throw (ISRuntimeException) failure[0];
        if (failure[0] != null)
            throw new ISRuntimeException(failure[0]);
        return pipe;
    }

    /** Session of this thread's call state, or null. */
    public static Session getSession()
    {
        InvokeState state = InvokeState.getCurrentState();
        return state == null ? null : state.getSession();
    }

    /** User of this thread's call state, or null. */
    public static User getUser()
    {
        InvokeState state = InvokeState.getCurrentState();
        return state == null ? null : state.getUser();
    }

    /** Name of the service that called the running one, or null. */
    public static String getParentServiceName()
    {
        InvokeState state = InvokeState.getCurrentState();
        NSService parent = state == null ? null : state.getParentService();
        return parent == null ? null : parent.toString();
    }
}
