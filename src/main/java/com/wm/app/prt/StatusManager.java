package com.wm.app.prt;

import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.audit.AuditProcess;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.StepSuspension;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.task.TaskControl;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Changes the status of process instances. A change event names an action (PRTConstants action
 * names) and either one instance (suspend, resume, cancel, fail) or a model, "All" meaning every
 * model (suspendAll, resumeAll). Carrying out an action on an instance writes its status row
 * (suspend 1 to 2, resume 2 to 1, or a step-suspended 1 or 6 to 1 without its suspensions, cancel
 * to 5, fail to 3), writes the process audit record and the action record, controls the
 * instance's user tasks and, for cancel and fail, removes its timers.
 */
public final class StatusManager
{
	/** Latest timer expiry the timer removal reads (end of year 9999). */
	private static final long END_OF_TIME = 253402300799000L;

	private StatusManager() {
	}

	/**
	 * The change event: ProcessInstanceID, ProcessInstanceIteration, ProcessModelID,
	 * ProcessModelVersion, Action, StepID, StepIteration.
	 *
	 * @param pid the instance id without iteration (any text for a model-wide action)
	 * @param iteration the instance's iteration
	 * @param mid the model (for a model-wide action the model, id "All" for every model)
	 * @param action the action name
	 * @param stepId the step that asks for the change, if any
	 * @param stepIteration that step's iteration
	 */
	public static IData createChangeEvent(String pid, Integer iteration, ModelIdentifier mid, String action,
			String stepId, Integer stepIteration) {
		IData evt = IDataFactory.create();
		IDataCursor c = evt.getCursor();
		IDataUtil.put(c, "ProcessInstanceID", pid);
		IDataUtil.put(c, "ProcessInstanceIteration", iteration);
		IDataUtil.put(c, "ProcessModelID", mid == null ? null : mid.getModelId());
		IDataUtil.put(c, "ProcessModelVersion", mid == null ? null : mid.getModelVersion());
		IDataUtil.put(c, "Action", action);
		IDataUtil.put(c, "StepID", stepId);
		IDataUtil.put(c, "StepIteration", stepIteration);
		c.destroy();
		return evt;
	}

	/**
	 * Carries out the change event on the instances it names: the one instance, or every running
	 * (suspendAll) or suspended (resumeAll) instance of the model or of all models.
	 *
	 * @param userName the user the change is made for (recorded with the action)
	 * @return the number of instances changed
	 */
	public static int handleChangeCommand(IData evt, String userName) throws ProcessException {
		IDataCursor c = evt.getCursor();
		String pid = IDataUtil.getString(c, "ProcessInstanceID");
		Integer iteration = (Integer) IDataUtil.get(c, "ProcessInstanceIteration");
		String modelId = IDataUtil.getString(c, "ProcessModelID");
		int action = PRTConstants.instanceAction(IDataUtil.getString(c, "Action"));
		String stepId = IDataUtil.getString(c, "StepID");
		Integer stepIteration = (Integer) IDataUtil.get(c, "StepIteration");
		c.destroy();

		int changed = 0;
		if (action == 10 || action == 11) {
			List pids = "All".equals(modelId) ? StorageJDBC.getPIDsForStat(action) : StorageJDBC.getPIDsByMidForStat(modelId, action);
			for (Object p : pids) {
				if (changeStatus((String) p, null, action == 10 ? 1 : 2, false, null, null, userName)) {
					changed++;
				}
			}
		} else if (action >= 1 && action <= 4 && pid != null) {
			String fullPid = iteration == null ? pid : AuditLogging.combineIds(pid, iteration);
			if (changeStatus(fullPid, null, action, false, stepId, stepIteration, userName)) {
				changed++;
			}
		}
		return changed;
	}

	/**
	 * Carries out one action (1 suspend, 2 resume, 3 cancel, 4 fail) on one instance, when its
	 * stored status allows it (no stored status counts as allowing every action).
	 *
	 * @param mid the instance's model; null looks it up
	 * @param escalate a failure is audited as escalated
	 * @return false when the instance is unknown or its status does not allow the action
	 */
	static boolean changeStatus(String pid, ModelIdentifier mid, int action, boolean escalate, String sid,
			Integer stepIter, String userName) throws ProcessException {
		if (mid == null) {
			mid = Storage.getModelId(pid);
			if (mid == null) {
				return false;
			}
		}
		// a running instance that a step suspended is resumed as well
		List<StepSuspension> suspensions = action == 2 ? StorageJDBC.getSuspensionList(pid) : new ArrayList<StepSuspension>();
		ProcessStatus stat = StorageJDBC.getStatus(pid, true);
		int from = stat.getStatus();
		int to = targetStatus(action, from);
		if (to == -1 && !suspensions.isEmpty() && (from == 1 || from == 6)) {
			to = 1;
		}
		ProcessStatus next = new ProcessStatus(pid, to == -1 ? from : to);
		next.setLock(stat.getLock());
		stat.setLock(null);
		try {
			StorageJDBC.releaseStatus(next, null, to != -1);
		} finally {
			// frees the lock if saving failed
			StorageJDBC.releaseStatus(next, null, false);
		}
		if (to == -1) {
			return false;
		}

		QualityOfService qos = Storage.getModelQoS(mid);
		boolean vol = qos.isVolatileTracking();
		ProcessData stack = Storage.getProcessStack(pid, vol);
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(mid);
		switch (action) {
		case 1:
			AuditProcess.logProcessSuspended(qos, pid, stack, mid);
			if (frag != null) TaskControl.stopTasks(frag, pid);
			break;
		case 2:
			for (StepSuspension suspension : suspensions) {
				StorageJDBC.removeSuspendedSid(pid, suspension.getSubprocessInstanceId(), suspension.getStepId());
			}
			AuditProcess.logProcessResumed(qos, pid, stack, mid);
			if (frag != null) TaskControl.restartTasks(frag, pid);
			break;
		case 3:
			AuditProcess.logProcessCanceled(qos, pid, stack, mid);
			if (frag != null) TaskControl.cancelTasks(frag, pid);
			removeTimers(pid, vol);
			break;
		default:
			if (escalate) {
				AuditProcess.logProcessFailedEscalated(qos, pid, stack, mid);
			} else {
				AuditProcess.logProcessFailed(qos, pid, stack, mid);
			}
			if (frag != null) TaskControl.failTasks(frag, pid);
			removeTimers(pid, vol);
			break;
		}
		AuditLogging.logProcessAction(qos, pid, sid, stepIter, Integer.valueOf(action), userName);
		return true;
	}

	/** The status an action leads to from the given one; -1 when the action does not apply. */
	private static int targetStatus(int action, int from) {
		boolean running = from == 0 || from == 1 || from == 6;
		switch (action) {
		case 1:
			return running ? 2 : -1;
		case 2:
			return from == 0 || from == 2 ? 1 : -1;
		case 3:
			return running || from == 2 ? 5 : -1;
		case 4:
			return running || from == 2 ? 3 : -1;
		default:
			return -1;
		}
	}

	/** Removes every timer of the instance: the process-level ones and those of its steps. */
	private static void removeTimers(String pid, boolean vol) throws ProcessException {
		Storage.removeTimerEntry(pid, null, null, vol, Timeout.JOIN_TIMEOUT_TYPE);
		List<TimerEntry> entries = new ArrayList<TimerEntry>();
		if (vol) {
			entries.addAll(StorageMemory.getAllTimerEntries());
		} else {
			Connection conn = StorageJDBC.connectToProcessEngine();
			ResultSet set = null;
			try {
				set = StorageJDBC.getExpiredTimerEntries(conn, END_OF_TIME);
				TimerEntry entry;
				while ((entry = StorageJDBC.getNextEntry(set)) != null) {
					entries.add(entry);
				}
			} finally {
				StorageJDBC.disposeProcessEngineConnection(conn, set);
			}
		}
		for (TimerEntry entry : entries) {
			if (pid.equals(entry.getProcessId()) && entry.getStepId() != null) {
				Storage.removeTimerEntry(pid, entry.getStepId(), entry.getStepIter(), vol, entry.getTimeoutType());
			}
		}
	}
}
