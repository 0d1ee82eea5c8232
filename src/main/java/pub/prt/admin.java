package pub.prt;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ModelManager;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.StatusManager;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** 
 * Provides services for administering Process Tracker. These services allow you to delete processes instances and
 * change the status of process instances.
 */
public final class admin
{
    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------

    /**
     * The name of this service interface.
     */
    private static final String IFC = "pub.prt.admin";

    // ---------------------------------------------------------------------
    // Services
    // ---------------------------------------------------------------------

    /**
     * Deletes the specified process run time instance from 
     * the Process Tracker database and removes its correlation.
     * 
     * @param pipe IData Pipeline containing the following input values:
     * 
     * <ul><li>ProcessInstanceID - @type String - the process instance ID.</li></ul>
     * 
     * The pipeline contains the following output values:

     * <ul><li>success - @type String - <code>true</code> when the service 
     * deletes the process instance.</li></ul> 
     * 
     * @throws ServiceException
     */
    public static void deleteProcess(IData pipe)
        throws ServiceException
    {
        // pipeline
        
        String pid = ServiceUtils.getRequiredParam(pipe, "ProcessInstanceID");
        
        // When no model identifier is found, the correlation is removed from both the volatile and
        // the persistent store, because it is unknown which one holds it.
        try {
            Storage.deleteProcess(pid);
            ModelIdentifier modelIdentifier = Storage.getModelId(pid);
            if ( modelIdentifier!=null ){
                boolean volatileTracking = Storage.getModelQoS(modelIdentifier).isVolatileTracking();
                CrossRef.unmap(pid,volatileTracking);
            } else {
                CrossRef.unmap(pid, true);
                CrossRef.unmap(pid, false);
            }
                        
            // prepare the outputs
            IDataCursor pipeCursor = pipe.getCursor();
            // Always "true" when the code gets this far. Failures reach the caller only through
            // rethrow.
            IDataUtil.put(pipeCursor, "success","true");
            pipeCursor.destroy();
            
        } catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "deleteProcess");
        }
    }

    /**
     * Changes the state of a process instance. Supported actions are passed on to
     * the monitor service; any other action yields an error message.
     * 
     * @param pipe IData Pipeline containing the following input values:
     * 
     * <ul>
     * 
     * <li>Action - @type String - The action name used to change the state of 
     * a process instance.</li>
     * 
     * <li>ProcessInstanceID - @type String - Identifier of the 
     * process instance that Process Tracker acts on when you invoke the 
     * changeProcessStatus service.</li>
     * 
     * </ul>
     * 
     * The pipeline contains the following output values maintained by the server:

     * <ul>
     * 
     * <li>message - @type String - Contains a text message that Process Tracker 
     * generates.</li>
     * 
     * <li>status - @type String - The result from changing the state. It has a 
     * value of "ERROR" when an error occurs.</li>
     * 
     * </ul>

     * @throws ServiceException
     */
    public static void changeProcessStatus(IData pipe)
    	throws ServiceException
    {
    	String message = null;
    	IDataCursor pipeCursor = pipe.getCursor();

        // pipeline
        try {
        	String act = ServiceUtils.getRequiredParam(pipe, "Action");
			int action = PRTConstants.instanceAction(act);
			// Actions 1 to 4 are passed on with the same pipeline to
			// wm.prt.monitor:changeProcessStatus. Any other action returns message 554 and status
			// ERROR instead of an exception.
			if(action == 3 
					|| action == 4 || action == 1 || action == 2){
				Service.doInvoke("wm.prt.monitor","changeProcessStatus", pipe);
			}else{
				message = MessageUtil.getGeneralMsg(554, act);
				IDataUtil.put(pipeCursor, "message", message);
				IDataUtil.put(pipeCursor, "status", "ERROR");
			}
        } catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "changeProcessStatus");
        }finally{
        	pipeCursor.destroy();
        }
    }
    
	/**
	 * Rereads a package and reports the state of its fragments.
	 * 
	 * @param pipe IData Pipeline with the following input values:
	 * 
     * <ul>
     * 
     * <li>Package - @type String - The name of the package to scan.</li>
     * 
     * </ul>
     *
     * The pipeline contains the following output values when package information is available:
     * 
     * <ul>
     * 
     * <li>ExistingFragments - fragments that already exist.</li>
     * 
     * <li>ModifiedFragments - fragments that are modified.</li>
     * 
     * <li>MissingFragments - fragments that are missing.</li>
     * 
     * <li>NewFragments - fragments that are new.</li>
     * 
     * </ul>
     * 
     * @throws ServiceException
     */
	public static void scanPackage(IData pipe)
		throws ServiceException
	{
		String pkg = ServiceUtils.getRequiredParam(pipe, "Package");
		
		try{
			Map pkgInfo = ModelManager.rereadPackage(pkg);
			
			// A null result leaves the pipeline without any of the four fragment outputs.
			if(pkgInfo != null){
				IDataCursor pipeCursor = pipe.getCursor();				
				IDataUtil.put(pipeCursor, "ExistingFragments", pkgInfo.get("ExistingFragments"));
				IDataUtil.put(pipeCursor, "ModifiedFragments", pkgInfo.get("ModifiedFragments"));
				IDataUtil.put(pipeCursor, "MissingFragments", pkgInfo.get("MissingFragments"));
				IDataUtil.put(pipeCursor, "NewFragments", pkgInfo.get("NewFragments"));
				pipeCursor.destroy();
			}
		}catch (Exception e){
			ServiceUtils.rethrow(e, IFC, "scanPackage");
		}
	}
	
	/**
	 * Suspends the process model or all process models.
	 * 
	 * @param pipe
	 * @throws ServiceException
	 */
	public static void suspendProcesses(IData pipe)
		throws ServiceException{
		String success = "true";
		String message = "";	
		IDataCursor pipeCursor = pipe.getCursor();
		try {
		    String mid = IDataUtil.getString(pipeCursor,"ProcessModelID");
		    // The model version is always "1" here.
		    String mversion = "1";
		    Boolean suspendAll= IDataUtil.getBoolean(pipeCursor,"SuspendAll");
		    
		    if(suspendAll){
		    	// When SuspendAll is set, "All" replaces any ProcessModelID given.
		    	mid="All";
		    }
		    
		    // The same action code 10 goes to both the suspend/resume flag and the change event.
		    // resumeProcesses uses 11 in both places.
		    StorageMemory.setSuspendResumeAllFlag(suspendAll,10);
		    ModelIdentifier modelIdentifier = new ModelIdentifier(mid,mversion);
		    Set frags=ModelIndexer.fragIdsForMid(mid,suspendAll);
		    
			IData evt = StatusManager.createChangeEvent("pid", Integer.valueOf(1), modelIdentifier, PRTConstants.instanceAction(10), null, null);
			
			// The change is applied locally only when the model has fragments. Whether to
			// broadcast is decided separately, and an empty set still broadcasts.
			if (frags != null && !frags.isEmpty()){
				StatusManager.handleChangeCommand(evt, null);
			}
				
			publishResumeOrSuspendAllEvent(frags,evt);
		    
		} catch (ProcessException e) {
		    ServiceUtils.rethrow(e, IFC, "suspendProcesses");
		    success = "Error";
		    message = e.getLocalizedMessage();
		}finally{
			// Written in finally, so success and message are put into the pipeline on every exit
			// path.
			IDataUtil.put(pipeCursor,"success",success);
			IDataUtil.put(pipeCursor,"message",message);
		    pipeCursor.destroy();
		}

	}
	

	/**
	 * Resumes the process model or all process models.
	 * @param pipe
	 * @throws ServiceException
	 */
	public static void resumeProcesses(IData pipe)
		throws ServiceException
	{
		String success = "true";
		String message = "";	
		IDataCursor pipeCursor = pipe.getCursor();
		try {
		    String mid = IDataUtil.getString(pipeCursor,"ProcessModelID");
		    String mversion = "1";
		    Boolean resumeAll= IDataUtil.getBoolean(pipeCursor,"ResumeAll");
		    if(resumeAll){
		    	mid="All";
		    }		    
		    // Mirrors suspendProcesses with code 11 and the ResumeAll input.
		    StorageMemory.setSuspendResumeAllFlag(resumeAll, 11);
		    ModelIdentifier modelIdentifier = new ModelIdentifier(mid,mversion);
		    Set frags=ModelIndexer.fragIdsForMid(mid,resumeAll);
		    
			IData evt = StatusManager.createChangeEvent("pid", Integer.valueOf(1), modelIdentifier, PRTConstants.instanceAction(11), null, null);
			
			if (frags != null && !frags.isEmpty()){
				StatusManager.handleChangeCommand(evt, null);
			}
			
			publishResumeOrSuspendAllEvent(frags,evt);
		    
		} catch (ProcessException e) {
		    ServiceUtils.rethrow(e, IFC, "resumeProcesses");
		    success = "Error";
		    message = e.getLocalizedMessage();
		}finally{
			IDataUtil.put(pipeCursor,"success",success);
			IDataUtil.put(pipeCursor,"message",message);
		    pipeCursor.destroy();
		}
	}
	/**
	 * Publish the suspend or resume event to all servers
	 * 
	 * @param fragsforMid
	 * @param evt
	 */
	private static void publishResumeOrSuspendAllEvent(Set fragsforMid, IData evt) throws ProcessException{
		boolean broadcast = false;
		boolean updateflag = false;     //set to true if want to update only the memory impl on the sending PE
		IDataCursor evtCursor = evt.getCursor();
		Iterator iter = fragsforMid.iterator();
		/*
		 * broadcast when any fragment is not restricted to a single server (or this server is
		 * in a cluster) and has no cancel data.
		 */
		while(iter.hasNext()){
			Map frags = (Map)iter.next();
    		Iterator<PRTFragmentDef> fragIter = frags.values().iterator();
    		while(fragIter.hasNext()){
    			PRTFragmentDef frag  = fragIter.next();       			
    			if(frag != null && (!frag.singleServer || Storage.isInCluster) && frag.getCancel() == null){
    				broadcast = true;
    				break;
    			}
    			
    		}
    		// Stops scanning the remaining maps once one fragment qualifies.
    		if(broadcast){
    			break;
    		}
		}
		if(fragsforMid.isEmpty()){
			broadcast = true;
			updateflag = false;
		}
		
		if(broadcast){
			// LocalUpdatesOnly is always false on this path. SERVERID identifies the sending
			// server to receivers.
			IDataUtil.put(evtCursor, "LocalUpdatesOnly", updateflag);
			IDataUtil.put(evtCursor, "SERVERID", StorageJDBC.getServerId());
    		EventPublish.broadcastControlEvent(evt, "wm.prt.status:ChangeCommand");
        }
		
		evtCursor.destroy();
	}
}
