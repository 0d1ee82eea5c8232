package com.wm.app.prt.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Utility class for EDA-specific methods.
 *
 */
public final class EDAUtils
{
	private static final String EDA_EVENT = "<eda:Event";
	/**
	 * Each event kind is one bit of the logging level, e.g. level 0x21 (33) enables process change
	 * and log message events. All masks are below the sign bit, so the "> 0" tests below are
	 * exact.
	 */
	private static final int BITMASK_PROCESS_CHANGE_EVENT = 0x00000001;
	private static final int BITMASK_STEP_CHANGE_EVENT = 0x00000002;
	private static final int BITMASK_STEP_LOOP_CHANGE_EVENT = 0x00000004;
	private static final int BITMASK_STEP_TRANSITION_EVENT = 0x00000008;
	private static final int BITMASK_LOG_CUSTOM_ID_EVENT = 0x00000010;
	private static final int BITMASK_LOG_MESSAGE_EVENT = 0x00000020;
	private static final int BITMASK_ERROR_EVENT = 0x00000040;
	private static final int BITMASK_STEP_ERROR_EVENT = 0x00000080;

	/**
	 * Get an event type from a JMS-formatted pipeline.
	 */
	public static String getEventType(IData pipeline)
	{
		// Returns null when JMSMessage, its properties or the $Event$Type value is absent.
		String docType = null;

		// navigate to the message
		IDataCursor c = pipeline.getCursor();
		IData jmsMessage = IDataUtil.getIData(c, "JMSMessage");
		c.destroy();

		if (jmsMessage != null) {

			// navigate to the properties doc
			c = jmsMessage.getCursor();
			IData props = IDataUtil.getIData(c, "properties");
			c.destroy();

			if (props != null) {

				// get the property
				c = props.getCursor();
				docType = IDataUtil.getString(c, "$Event$Type");
				c.destroy();

			}

		}

		return docType;
	}

	/**
	 * Get an event message from a JMS-formatted pipeline.
	 */
	public static String getEventMessage(IData pipeline)
	{
		// Returns null when JMSMessage, body or the body's "string" value is absent.
		String edaEventMsg = null;

		// navigate to the message
		IDataCursor c = pipeline.getCursor();
		IData jmsMessage = IDataUtil.getIData(c, "JMSMessage");
		c.destroy();

		if (jmsMessage != null) {

			// navigate to the body
			c = jmsMessage.getCursor();
			IData body = IDataUtil.getIData(c, "body");
			c.destroy();
			if (body != null) {
				c = body.getCursor();
				edaEventMsg = IDataUtil.getString(c, "string");
				c.destroy();
			}

		}

		return edaEventMsg;
	}

	/**
	 * Method to check if the message is EDA or not
	 */
	public static boolean checkIfEDA(String msg){
		// msg must be non-null; any occurrence of the tag counts, not only at the start.
		if(msg.contains(EDA_EVENT)){
			return true;
		}
		return false;
	}

	/**
	 * Method to retrieve the webmethods concept document type name
	 * from the EDA document type name
	 */
	public static String getDocTypeFromEventType(String eventTypeId){

		if(eventTypeId == null)
			return null;

		// The order matters. The namespace URI is replaced first, before its own dots become
		// underscores. Dots become underscores before slashes become dots, so the two stay
		// distinct. For "{<namespace>/proc/Step.Done}Evt" the result is
		// "EventTypes.proc.Step_Done:Evt".
		String docType = eventTypeId.replace("http://namespaces.softwareag.com/EDA", "EventTypes");
		docType = docType.replace(".", "_");
		docType = docType.replace("/", ".");
		docType = docType.replace("}", ":");
		docType = docType.replace("{", "");
		return docType;

	}

	/**
	 * get the data inside the EDA envelope
	 */
	public static IData getData(IData edaDoc)
	{
		IDataCursor pipeCursor = edaDoc.getCursor();
		IData doc = null;

		// Returns null when evt:Event is missing or null, or when it has no evt:Body.
		if(pipeCursor.first("evt:Event")){
			IData event = (IData)pipeCursor.getValue();
			pipeCursor.destroy();
			if (event == null) return null;
			pipeCursor = event.getCursor();
			if(pipeCursor.first("evt:Body"))
				doc = (IData)pipeCursor.getValue();
		}
		pipeCursor.destroy();
		return doc;
	}

	/**
	 * get the event namespace (the part before the last '/').
	 */
	public static String getEDAEventNS(String edaEventName)
	{
		// The name must contain '/'. Otherwise lastIndexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException. For "a/b/C" this returns "a/b".
		return edaEventName.substring(0, edaEventName.lastIndexOf('/'));
	}

	/**
	 * get the event local name (the part after the last '/').
	 */
	public static String getEDAEventLocalName(String edaEventName)
	{
		// Without '/', lastIndexOf gives -1 and the whole name is returned. For "a/b/C" the result
		// is "C".
		return edaEventName.substring(edaEventName.lastIndexOf('/')+1);
	}

	/**
	 * Method to get the EDA envelope to publish to EDA service
	 */
	public static IData constructMessage(IData dataDocument, String eventTypeName)
	{
		IData message = IDataFactory.create();
		IDataCursor messageCur = message.getCursor();

		IData header = IDataFactory.create();
		IDataCursor headerCur = header.getCursor();
		// A null eventTypeName is stored as the header Type without any check.
		IDataUtil.put( headerCur, "Type", eventTypeName );
		headerCur.destroy();

		//insert header
		IDataUtil.put( messageCur, "header", header );
		//Add the payload
		IDataUtil.put( messageCur, "body", dataDocument );
		messageCur.destroy();
		return message;
	}

	/**
	 * Method to check if the eventPayload logging level is set for Process Change Event
	 */
	public static boolean isPublishProcessChangeEvents(int eventLoggingLevel){
		return ((eventLoggingLevel & BITMASK_PROCESS_CHANGE_EVENT) > 0) ? true : false;
	}

	/**
	 * Method to check if the eventPayload logging level is set for Step Change Event
	 */
	public static boolean isPublishStepChangeEvents(int eventLoggingLevel){
		return ((eventLoggingLevel & BITMASK_STEP_CHANGE_EVENT) > 0) ? true : false;
	}

	/**
	 * Method to check if the eventPayload logging level is set for Step Loop Change Event
	 */
	public static boolean isPublishStepLoopChangeEvents(int eventLoggingLevel){
		return ((eventLoggingLevel & BITMASK_STEP_LOOP_CHANGE_EVENT) > 0) ? true : false;
	}

	/**
	 * Method to check if the eventPayload logging level is set for Step Transition Event
	 */
	public static boolean isPublishStepTransitionEvents(int eventLoggingLevel){
		return ((eventLoggingLevel & BITMASK_STEP_TRANSITION_EVENT) > 0) ? true : false;
	}

	/**
	 * Method to check if the eventPayload logging level is set for Log Custom Id Event
	 */
	public static boolean isPublishLogCustomIdEvents(int eventLoggingLevel){
		return ((eventLoggingLevel & BITMASK_LOG_CUSTOM_ID_EVENT) > 0) ? true : false;
	}

	/**
	 * Method to check if the eventPayload logging level is set for Log Message Event
	 */
	public static boolean isPublishLogMessageEvents(int eventLoggingLevel){
		return ((eventLoggingLevel & BITMASK_LOG_MESSAGE_EVENT) > 0) ? true : false;
	}

	/**
	 * Method to check if the eventPayload logging level is set for Error Event
	 */
	public static boolean isPublishErrorEvents(int eventLoggingLevel){
		return ((eventLoggingLevel & BITMASK_ERROR_EVENT) > 0) ? true : false;
	}

	/**
	 * Method to check if the eventPayload logging level is set for Step Error Event
	 */
	public static boolean isPublishStepErrorEvents(int eventLoggingLevel){
		return ((eventLoggingLevel & BITMASK_STEP_ERROR_EVENT) > 0) ? true : false;
	}
}
