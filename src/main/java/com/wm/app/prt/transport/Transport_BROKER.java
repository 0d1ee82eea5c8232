package com.wm.app.prt.transport;

import com.wm.app.prt.ProcessException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/**
 * The built-in transport: documents are published and replied to through the server's own
 * publish services.
 */
public class Transport_BROKER extends Transport
{
    /** the service that publishes a document */
    private static final NSName SEND_SVC = NSName.create("pub.publish:publish");

    /** the service that replies to a received document */
    private static final NSName REPLY_SVC = NSName.create("pub.publish:reply");

    public String getName()
    {
	return TransportManager.BROKER;
    }

    /**
     * dest is not used; subscribers find the document by its type.
     */
    public void send(String dest, String type, IData doc) throws ProcessException
    {
	IData in = IDataFactory.create();
	IDataCursor c = in.getCursor();
	IDataUtil.put(c, "documentTypeName", type);
	IDataUtil.put(c, "document", doc);
	c.destroy();

	TransportManager.invoke(SEND_SVC, in);
    }

    public void reply(IData note, String type, IData doc) throws ProcessException
    {
	IData in = IDataFactory.create();
	IDataCursor c = in.getCursor();
	IDataUtil.put(c, "receivedDocument", note);
	IDataUtil.put(c, "documentTypeName", type);
	IDataUtil.put(c, "document", doc);
	c.destroy();

	TransportManager.invoke(REPLY_SVC, in);
    }
}
