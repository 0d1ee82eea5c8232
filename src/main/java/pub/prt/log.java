package pub.prt;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/** 
 * Provides services for logging messages in the Process Tracker database
 * for any given process instance or a non-process service.
 * 
 */
public class log {

	/**
	 * Logs an activity message for a process instance, or for a non-process
	 * service when no ProcessData is given.
	 *
	 * @param pipe
	 * @throws ServiceException
	 */
    public static void logActivityMessages(IData pipe)
    	throws ServiceException
	{
    	try{
            // pipeline
            IDataCursor pipeCursor = pipe.getCursor();
            String fullMessage = IDataUtil.getString(pipeCursor, "FullMessage");
            String briefMessage = IDataUtil.getString(pipeCursor, "BriefMessage");
            IData processData = IDataUtil.getIData(pipeCursor, "ProcessData");
            pipeCursor.destroy();
            
            String entryTypeStr = ServiceUtils.getRequiredParam(pipe, "EntryType");
            int entryType = PRTConstants.getEntryType(entryTypeStr);
            String user= null;
            // When no user is attached to the current service call, the message is logged with a
            // null user.
            if (Service.getUser()!=null) {
                user = Service.getUser().getName();
            }
            // The presence of ProcessData selects the process path. Without it, the entry is
            // attributed to the parent service name.
            if (processData!=null) AuditLogging.logActivityMessage(entryType,briefMessage,fullMessage,user,processData);
            else AuditLogging.logActivityMessageForNonProcess(entryType,briefMessage,fullMessage,Service.getParentServiceName(),user);
    	}catch(ServiceException e){
    		// Only ServiceException is caught here. Other exceptions propagate unchanged.
    		ServiceUtils.rethrow(e, "pub.prt.log","logActivityMessages");
    	}
	}
    
    /**
     * Logs a custom ID for a process instance.
     * 
     * @param pipe
     * @throws ServiceException
     */
    public static void logCustomId(IData pipe)
		throws ServiceException
	{
    	try{
    		// Both inputs are required, and a missing one is reported through the same rethrow
    		// path as logging errors.
    		String pid = ServiceUtils.getRequiredParam(pipe, "ProcessInstanceID");
    		String customID = ServiceUtils.getRequiredParam(pipe, "customID");
    		
    		AuditLogging.logCustomId(pid, customID);
    	}catch(Exception e){
    		ServiceUtils.rethrow(e, "pub.prt.log", "logCustomId");
    	}
	}
	
}
