package pub.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Services that map correlation IDs to process instance IDs in the volatile or the persistent
 * cross-reference store.
 */
public class correlate
{
    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------

    /**
     * The name of this service interface.
     */
    private static final String IFC = "pub.prt.correlate";

    /**
     * The success string.
     */
    private static final String SUCCESS_STR = "success";    

    // ---------------------------------------------------------------------
    // Services
    // ---------------------------------------------------------------------
    
    /**
     * Establishes the correlation between a process instance ID and the input 
     * ProcessCorrelationID.
     * 
     * @param pipe IData Pipeline containing the following input values:
     * 
     * <ul>
     * <li>ProcessCorrelationID - @type String - The correlation identifier.</li>
     * <li>ProcessInstanceID - @type String - The process identifier you want to associate 
     * with the input ProcessCorrelationID value.</li>
     * <li>MappingType - @type String - optional, "TN" selects the TN mapping type.</li>
     * </ul>
     * 
     * The pipeline contains the following output values:
     *
     * <ul>
     * 
     * <li>success - @type: String - The return value is <code>true</code> when a correlation 
     * is established and <code>false</code> if the correlation is not established.</li>
     * 
     * </ul>
     * 
     * @throws ServiceException
     */
    public static final void establishCorrelation(IData pipe)
        throws ServiceException
    {
        IDataCursor pipeCursor = pipe.getCursor();
        
        // pipeline
        String eid = ServiceUtils.getRequiredParam(pipe, "ProcessCorrelationID");
        String pid = ServiceUtils.getRequiredParam(pipe, "ProcessInstanceID");
        String typ = IDataUtil.getString(pipeCursor,"MappingType");
        // Any MappingType other than "TN" (case-insensitive), including a missing one, selects
        // type 0.
        int mtype  = "TN".equalsIgnoreCase(typ) ? 1 : 0; // default is EID
        
        try {
        	/*
        	 * Correlate with the last iteration of the process. Its first fragment gives the
        	 * model identifier and whether the cross reference is tracked as volatile.
        	 */
        	boolean volatileTracking = false;
            
        	// The pid is combined with its last iteration, so the correlation points at the latest
        	// iteration rather than the bare pid.
        	String iterPid = AuditLogging.combineIds(pid,Storage.getLastIter(pid));
        	ModelIdentifier mid=null;
        	PRTFragmentDef frag = ModelIndexer.getFirstFragforPid(iterPid);
    		if ( frag!=null ){
    			volatileTracking=Storage.getModelQoS(frag.getModelIdentifier()).isVolatileTracking();
    			mid=frag.getModelIdentifier();
    		}
            
            // without a fragment, also map with volatile tracking
            if (frag==null) CrossRef.map(mtype,eid,iterPid,false,true,null);
            CrossRef.Result res = CrossRef.map(mtype,eid,iterPid,false,volatileTracking,mid);
            
            // define the service result
            IDataUtil.put(pipeCursor,SUCCESS_STR,(res != null && res.isnewpid) ? "true" : "false");
        } catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "establishCorrelation");
        }finally{
        	pipeCursor.destroy();
        }
    }
    
    /**
     * Gets the process instance ID for the correlation ID if the pair already 
     * exists in the Process Tracker database.
     * 
     * @param pipe IData Pipeline containing the following input values:
     * 
     * <ul>
     * <li>ProcessCorrelationID - @type String - The correlation identifier to look up.</li>
     * <li>MappingType - @type String - optional, "TN" selects the TN mapping type.</li>
     * </ul>
     * 
     * The pipeline contains the following output values:
     * 
     * <ul>
     * 
     * <li>ProcessInstanceID - @type String - The correlated process instance ID, if found.</li>
     * 
     * <li>success - @type String - The return value is <code>true</code> when a process instance ID for 
     * the correlation ID value exists and a <code>false</code> if a process instance 
     * ID for the correlation ID value does not exist.</li>
     * 
     * </ul>

     * @throws ServiceException
     */
    public static final void lookupCorrelation(IData pipe)
        throws ServiceException
    {
        IDataCursor pipeCursor = pipe.getCursor();
        
        // pipeline
        String eid = ServiceUtils.getRequiredParam(pipe, "ProcessCorrelationID");
        String typ = IDataUtil.getString(pipeCursor,"MappingType");
        int mtype  = "TN".equalsIgnoreCase(typ) ? 1 : 0; // default is EID

        try {
            // try volatile tracking first, then persistent
            CrossRef.Result xres = CrossRef.lookup(mtype,eid,true);
            // The persistent store is consulted only when the volatile store has no entry. The pid
            // comes from whichever store matched.
            if ( xres == null ) xres = CrossRef.lookup(mtype,eid,false);
            
            // define the service result
            if ( xres!=null ) {
                IDataUtil.put(pipeCursor,"ProcessInstanceID", xres.pid);
                IDataUtil.put(pipeCursor,SUCCESS_STR,"true");
            } else {
                IDataUtil.put(pipeCursor,SUCCESS_STR,"false");
            }
        } catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "lookupCorrelation");
        }finally{
        	pipeCursor.destroy();
        }
    }

    /**
     * Deletes the correlation of a process instance ID.
     * 
     * @param pipe IData Pipeline containing the following input values:
     * 
     * <ul><li>ProcessInstanceID - @type String - The process instance identifier of the process instance to which 
     * you want to delete the correlation.</li></ul>
     * 
     * The return pipeline contains the following output values:
     * 
     * <ul>
     * 
     * <li>success - A <code>true</code> value is return when the correlation 
     * value is deleted and a <code>false</code> value is returned when the deletion is not 
     * successful.</li>
     * 
     * </ul>
     * 
     * @throws ServiceException
     */
    public static final void deleteCorrelation(IData pipe)
        throws ServiceException
    {
        String pid = ServiceUtils.getRequiredParam(pipe, "ProcessInstanceID");

        try {
        	String usePid = pid;
        	// A pid without an iteration is extended with its last iteration for the QoS lookup.
        	// unmap still receives the pid as given.
        	if (!AuditLogging.hasIteration(pid)) usePid = AuditLogging.combineIds(pid,Storage.getLastIter(pid));
            
            boolean returnValue = false;
            QualityOfService qos = Storage.getModelQoS(usePid);
            // When the QoS has no model identifier, nothing is unmapped and success is false.
            if ( qos.getModelIdentifier()!=null ) returnValue = CrossRef.unmap(pid,qos.isVolatileTracking());
            
            // prepare the outputs
            IDataCursor pipeCursor = pipe.getCursor();
            IDataUtil.put(pipeCursor, SUCCESS_STR, returnValue);
            pipeCursor.destroy();
        } catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "deleteCorrelation");
        }
    }
}
