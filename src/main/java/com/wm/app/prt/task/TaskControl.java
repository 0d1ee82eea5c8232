/*
 * Sends a lifecycle control word for a process instance's user tasks to the task client service.
 * Each public method passes its word to controlTasks, which skips fragments without user task
 * steps, logs the request, builds an input holding the instance ID and control, and invokes the
 * service.
 */
package com.wm.app.prt.task;

import com.wm.app.b2b.server.Service;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public final class TaskControl {
    private TaskControl() {}
    public static void completeTasks(PRTFragmentDef frag, String pid)
    {
        controlTasks(frag, pid, "complete");
    }
    public static void cancelTasks(PRTFragmentDef frag, String pid)
    {
        controlTasks(frag, pid, "cancel");
    }
    public static void failTasks(PRTFragmentDef frag, String pid)
    {
        controlTasks(frag, pid, "fail");
    }
    public static void stopTasks(PRTFragmentDef frag, String pid)
    {
        // Stop and restart map to the words suspend and resume, which are sent as the Control
        // value.
        controlTasks(frag, pid, "suspend");
    }
    public static void restartTasks(PRTFragmentDef frag, String pid)
    {
        controlTasks(frag, pid, "resume");
    }
    private static void controlTasks(PRTFragmentDef frag, String pid, String control) {
        if (frag.hasUserTaskSteps()) {
            MessageLogger.logExecution(frag.getModelIdentifier(), pid, 5, 2000, pid, control);
            IData input = IDataFactory.create();
            IDataCursor inputCur = input.getCursor();
            // The pid goes through AuditLogging.getProcessID rather than being sent as given.
            IDataUtil.put(inputCur, "ProcessInstanceID", AuditLogging.getProcessID(pid));
            IDataUtil.put(inputCur, "Control", control);
            // The cursor is released before the invoke.
            inputCur.destroy();
            try
            {
                Service.doInvoke("wm.task.taskclient", "controlTasks", input);
            }
            catch (Exception exc)
            {
                // Invocation failures are logged and swallowed, so callers never see them.
                MessageLogger.exceptionExecution(pid, 2001, exc, pid);
            }
        }
    }
}
