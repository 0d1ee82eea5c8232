package com.wm.app.prt.transport;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.util.JMSUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/**
 * The JMS transport separates out sending and replying into two distinct
 * sequences of building the invocation pipeline and then invoking the
 * appropriate wrapper service.
 *
 * The incoming note contains various well-known special fields that provide 
 * Transport-specific JMS information.
 *
 */
public class Transport_JMS extends Transport
{
    /** the service to invoke to perform the JMS send */
    private static final NSName SEND_SVC = NSName.create("pub.jms:send");

    /** the service to invoke to perform the JMS reply (send) */
    private static final NSName REPLY_SVC = NSName.create("pub.jms:reply");

    /** key for JMS connection alias */
    private static final String KEY_CONNECTION = "connectionAliasName";

    /** key for embedded JMS destination name */
    private static final String KEY_DESTINATION = "destinationName";

    /** key for embedded JMS destination type */
    private static final String KEY_DESTINATION_TYPE = "destinationType";

    /** key for embedded JMS message */
    private static final String KEY_MESSAGE = "JMSMessage";

    /** key for the received JMS message that is replied to */
    private static final String KEY_RECEIVED = "JMSReceivedMessage";

    public String getName()
    {
	return TransportManager.JMS;
    }

    /**
     * dest is not used; the JMS destination comes from control keys in the document.
     */
    public void send(String dest, String type, IData doc) throws ProcessException
    {
	IDataCursor c = doc.getCursor();
	String connAlias = IDataUtil.getString(c, KEY_CONNECTION);
	String jmsDest = IDataUtil.getString(c, "_PRT_SUPER_SECRET_JMS_DESTINATION_KEY");
	String destType = IDataUtil.getString(c, "_PRT_SUPER_SECRET_JMS_DESTINATION_TYPE_KEY");
	IData props = IDataUtil.getIData(c, "_PRT_SUPER_SECRET_JMS_PROPERTIES_KEY");
	// The control keys are removed from the caller's document so JMSUtils does not put them into
	// the message. The CSQ key is removed without being read.
	IDataUtil.remove(c, "_PRT_SUPER_SECRET_USE_CSQ_KEY");
	IDataUtil.remove(c, KEY_CONNECTION);
	IDataUtil.remove(c, "_PRT_SUPER_SECRET_JMS_DESTINATION_KEY");
	IDataUtil.remove(c, "_PRT_SUPER_SECRET_JMS_DESTINATION_TYPE_KEY");
	IDataUtil.remove(c, "_PRT_SUPER_SECRET_JMS_PROPERTIES_KEY");
	c.destroy();

	IData in = IDataFactory.create();
	IData msg = JMSUtils.constructMessage(doc, type, props);
	c = in.getCursor();
	IDataUtil.put(c, KEY_MESSAGE, msg);
	// A null or empty alias falls back to the fixed non-transactional alias.
	if (connAlias == null || connAlias.equals("")) {
	    connAlias = "PE_NONTRANSACTIONAL_ALIAS";
	}
	IDataUtil.put(c, KEY_CONNECTION, connAlias);
	// The destination name and type are put even when null.
	IDataUtil.put(c, KEY_DESTINATION, jmsDest);
	IDataUtil.put(c, KEY_DESTINATION_TYPE, destType);
	c.destroy();

	// send the message into JMS
	TransportManager.invoke(SEND_SVC, in);
    }

    /**
     * Replies to the received message note by invoking the JMS reply service with doc as a message
     * of the given type.
     */
    public void reply(IData note, String type, IData doc) throws ProcessException
    {
	IData in = IDataFactory.create();
	IDataCursor c = in.getCursor();
	IDataUtil.put(c, KEY_RECEIVED, note);
	IDataUtil.put(c, KEY_MESSAGE, JMSUtils.constructMessage(doc, type, null));
	c.destroy();

	TransportManager.invoke(REPLY_SVC, in);
    }

    /**
     * Sends the data once for each destination, with that destination's name as the JMS destination.
     */
    public void broadcast(String[] dest, String type, IData doc) throws ProcessException
    {
	// An empty array sends nothing; a null array throws NullPointerException.
	// send removes the control keys from doc, so they are read once here and put back before each send.
	IDataCursor c = doc.getCursor();
	String connAlias = IDataUtil.getString(c, KEY_CONNECTION);
	String destType = IDataUtil.getString(c, "_PRT_SUPER_SECRET_JMS_DESTINATION_TYPE_KEY");
	IData props = IDataUtil.getIData(c, "_PRT_SUPER_SECRET_JMS_PROPERTIES_KEY");
	c.destroy();
	for (int i = 0; i < dest.length; i++) {
	    c = doc.getCursor();
	    IDataUtil.put(c, KEY_CONNECTION, connAlias);
	    IDataUtil.put(c, "_PRT_SUPER_SECRET_JMS_DESTINATION_KEY", dest[i]);
	    IDataUtil.put(c, "_PRT_SUPER_SECRET_JMS_DESTINATION_TYPE_KEY", destType);
	    IDataUtil.put(c, "_PRT_SUPER_SECRET_JMS_PROPERTIES_KEY", props);
	    c.destroy();
	    send(dest[i], type, doc);
	}
    }
}
