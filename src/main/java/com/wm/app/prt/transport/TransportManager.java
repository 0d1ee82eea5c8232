/*
 * Routes outgoing documents and replies to one of three transports, registered once in a static
 * map under the BROKER, JMS and EDA names. init picks the default transport from the given
 * properties and keeps those properties for getProperties, which returns null until init has run.
 * send and reply use that default when the protocol is null, look up the transport and delegate to
 * it. invoke is the service-call helper the JMS and EDA transports use for their actual sends.
 */
package com.wm.app.prt.transport;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.timer.TimerThread;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/*
 * Static transport manager class
 *
 */
public final class TransportManager
{
    /** the built-in transport identifer */
    public static final String BROKER = "BROKER";

    /** JMS transport identifier */
    public static final String JMS = "JMS";

    /** EDA transport identifier */
    public static final String EDA = "EDA";

    /** the default transport */
    public static String defaultTransport = BROKER;

    /** requested default transport that is not available */
    public static String requestedDefault;

    /** map of the available transports */
    private static ConcurrentMap xports;

    /** system properties */
    private static Properties sysprops;

    static {
	// Filled in the static initializer, so lookups work even before init is called.
	xports = new ConcurrentHashMap();
	xports.put(BROKER, new Transport_BROKER());
	xports.put(JMS, new Transport_JMS());
	xports.put(EDA, new Transport_EDA());
    }

    private TransportManager()
    {
	// does nothing
    }

    /*
     * Get a transport by name.
     */
    public static Transport getTransport(String name)
    {
	// Lookup is exact and case-sensitive; a null name throws NullPointerException because
	// ConcurrentHashMap rejects null keys.
	return (Transport)xports.get(name);
    }

    /*
     * Initialize the transport manager.
     */
    public static void init(Properties props)
    {
	String xp = props.getProperty("watt.prt.transport.default", BROKER);
	// An unregistered name such as "jms" leaves defaultTransport unchanged and is only recorded in
	// requestedDefault.
	if (xports.containsKey(xp)) {
	    JL.logGeneral(5, 153, new Object[]{xp});
	    defaultTransport = xp;
	} else {
	    JL.logGeneral(5, 154, new Object[]{xp});
	    requestedDefault = xp;
	}
	sysprops = props;
    }

    /*
     * Get habitat properties.
     */
    public static Properties getProperties()
    {
	return sysprops;
    }

    /*
     * a utility method to deal with thread/buffer invoke differences
     */
    public static void invoke(NSName sn, IData in) throws ProcessException
    {
	if (IntegrationServer.getTriggerName() == null) {

	    // A thread with no session, such as a timer thread, gets the timer's user and session so
	    // the service runs under an identity.
	    if (Service.getSession() == null) {
		InvokeState istate = new InvokeState();
		istate.setUser(TimerThread.getUser());
		istate.setSession(TimerThread.getSession());
		InvokeState.setCurrentState(istate);
	    }

	    try {
		Service.doThreadInvoke(sn, in, 1000L);
	    } catch (ISRuntimeException ex) {
		throw new ProcessException(ex, PRTExceptionConstants.EXC_SVCERR, sn.getFullName());
	    }

	} else {

	    try {
		// Under a trigger the service runs directly on the current thread, and any exception is
		// wrapped with the service name.
		Service.doInvoke(sn, in);
	    } catch (Exception ex) {
		throw new ProcessException(ex, PRTExceptionConstants.EXC_SVCERR, sn.getFullName());
	    }

	}
    }

    /*
     * Send data using the named protocol
     */
    public static void send(String proto, String dest, String type, IData data) throws NoSuchTransportException, ProcessException
    {
	if (proto == null) proto = defaultTransport;

	if (dest != null && !dest.equals("")) {
	    JL.logGeneral(5, 158, new Object[]{proto, dest, type});
	} else {
	    // A null or empty destination reaches the transport as a literal pair of quotes.
	    dest = "\"\"";
	    JL.logGeneral(5, 162, new Object[]{proto, type});
	}

	Transport tx = getTransport(proto);
	if (tx == null) throw new NoSuchTransportException(proto);
	tx.send(dest, type, data);
    }

    /*
     * Reply to the source data using the named protocol
     */
    public static void reply(String proto, IData note, String type, IData data) throws NoSuchTransportException, ProcessException
    {
	if (proto == null) proto = defaultTransport;
	// Reply logs with the same message as send, using a fixed destination label.
	JL.logGeneral(5, 158, new Object[]{proto, "simple-service-protocol", type});

	Transport tx = getTransport(proto);
	if (tx == null) throw new NoSuchTransportException(proto);
	tx.reply(note, type, data);
    }
}
