package com.wm.app.prt.transport;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.util.EDAUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/**
 *
 * Transport implementation that dispatches documents
 * via the 'pub.event.nerv:send' service. This transport provides
 * no reply mechanism.
 * 
 */
public class Transport_EDA extends Transport
{
	private static final NSName SEND_SVC = NSName.create("pub.event.nerv:send");
	private static final String KEY_EVENT = "event";


	public String getName()
	{
		return TransportManager.EDA;
	}

	/**
	 * dest is not used; routing comes from the document and the send service.
	 */
	public void send(String dest, String type, IData doc) throws ProcessException
	{
		IDataCursor c = doc.getCursor();
		String eventTypeName =  IDataUtil.getString(c, "eventTypeName");
		// Removed from the caller's document before wrapping, so the event body does not carry its
		// own type name.
		IDataUtil.remove(c, "eventTypeName");
		c.destroy();
		
			IData eventDataDoc =  EDAUtils.constructMessage(doc, eventTypeName);
	
			IData in = IDataFactory.create();
			IDataCursor cursor = in.getCursor();
			IDataUtil.put(cursor, "documentTypeName", type);
			IDataUtil.put(cursor, KEY_EVENT, eventDataDoc);
			
			cursor.destroy();

			// send the document into EDA
			TransportManager.invoke(SEND_SVC,in);

		
	}

	/**
	 * Always a no-op; it never invokes anything.
	 */
	public void reply(IData note, String type, IData doc)
	{
		// EDA has no "reply" mechanism... this is a "no-op"
	}

}
