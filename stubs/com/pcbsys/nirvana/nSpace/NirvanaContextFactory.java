// Stand-in for the messaging realm's JNDI provider: the naming context of a realm.
package com.pcbsys.nirvana.nSpace;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Gives a naming context that binds names into the in-memory realm of the provider URL. The context supports bind,
 * lookup and close.
 */
public class NirvanaContextFactory implements InitialContextFactory
{
    /** The names bound in every realm: provider URL, then name, to the bound object. */
    public static final Map<String, Map<String, Object>> bindings = new ConcurrentHashMap<String, Map<String, Object>>();

    public Context getInitialContext(Hashtable<?, ?> environment)
    {
        final String url = String.valueOf(environment.get(Context.PROVIDER_URL));
        final Map<String, Object> names;
        synchronized (bindings) {
            Map<String, Object> bound = bindings.get(url);
            if (bound == null) {
                bound = new ConcurrentHashMap<String, Object>();
                bindings.put(url, bound);
            }
            names = bound;
        }
        return (Context) Proxy.newProxyInstance(NirvanaContextFactory.class.getClassLoader(), new Class<?>[] { Context.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                    {
                        switch (method.getName()) {
                        case "bind":
                            synchronized (names) {
                                if (names.containsKey(args[0].toString()))
                                    throw new NameAlreadyBoundException(args[0].toString());
                                // A null object cannot be bound in this stub, since
                                // ConcurrentHashMap rejects null values, whereas a JNDI context
                                // may bind null.
                                names.put(args[0].toString(), args[1]);
                            }
                            System.out.println("realm " + url + ": bound " + args[0] + " -> " + args[1]);
                            return null;
                        case "lookup":
                            Object bound = names.get(args[0].toString());
                            if (bound == null)
                                throw new NameNotFoundException(args[0].toString());
                            return bound;
                        case "close":
                            return null;
                        case "toString":
                            return "naming context of " + url;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        // Every other Context method, such as rebind, unbind or list, throws
                        // OperationNotSupportedException in this stub, unlike a full JNDI context,
                        // which carries them out on its bindings.
                        default:
                            throw new OperationNotSupportedException(method.getName());
                        }
                    }
                });
    }
}
