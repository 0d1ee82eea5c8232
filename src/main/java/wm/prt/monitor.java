package wm.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.StatusManager;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Services that change process instances on behalf of the administration services.
 */
public final class monitor
{
    private static final String IFC = "wm.prt.monitor";

    private monitor()
    {
    }

    /**
     * Carries out an action on one process instance.
     *
     * @param pipe input Action (suspend, resume, cancel or fail) and ProcessInstanceID (with or
     * without its iteration; without it, the last iteration). Output status ("OK", or "ERROR" when
     * the action is unknown, the instance unknown or its status does not allow the action) and
     * message.
     */
    public static void changeProcessStatus(IData pipe) throws ServiceException
    {
        IDataCursor pipeCursor = pipe.getCursor();
        try {
            String act = ServiceUtils.getRequiredParam(pipe, "Action");
            String pid = ServiceUtils.getRequiredParam(pipe, "ProcessInstanceID");
            int action = PRTConstants.instanceAction(act);
            String status;
            String message;
            if (action < 1 || action > 4) {
                status = "ERROR";
                message = MessageUtil.getGeneralMsg(554, act);
            } else {
                String id = AuditLogging.getProcessID(pid);
                Integer iter = AuditLogging.hasIteration(pid) ? AuditLogging.getIteration(pid) : Integer.valueOf(Storage.getLastIter(pid));
                String fullPid = AuditLogging.combineIds(id, iter);
                IData evt = StatusManager.createChangeEvent(id, iter, Storage.getModelId(fullPid),
                        PRTConstants.instanceAction(action), null, null);
                if (StatusManager.handleChangeCommand(evt, null) > 0) {
                    status = "OK";
                    message = "Process instance " + fullPid + ": " + act + " done";
                } else {
                    status = "ERROR";
                    message = "Process instance " + fullPid + ": " + act + " not possible (unknown instance or status)";
                }
            }
            IDataUtil.put(pipeCursor, "status", status);
            IDataUtil.put(pipeCursor, "message", message);
        } catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "changeProcessStatus");
        } finally {
            pipeCursor.destroy();
        }
    }
}
