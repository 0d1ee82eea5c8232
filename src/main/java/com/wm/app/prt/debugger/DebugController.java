package com.wm.app.prt.debugger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The debugger's state in this server: the steps held for the debugger (by instance, step, loop
 * iteration and step iteration) and the log of step statuses of debugged instances.
 */
public final class DebugController
{
	private static final DebugController INSTANCE = new DebugController();

	/** Held steps: key instance/step/loop iteration/step iteration. */
	private final Map<String, DebugStepContext> heldSteps = new HashMap<String, DebugStepContext>();

	/** Step status log, one entry per logged status, oldest first. */
	private final List<String> stepLog = new ArrayList<String>();

	private DebugController() {
	}

	public static DebugController getInstance() {
		return INSTANCE;
	}

	/**
	 * Whether the step is to stop for the debugger: it is when it is already held for the debugger.
	 *
	 * @param isLoop whether the step runs inside a loop
	 */
	public synchronized boolean shouldInterrupt(String pid, String sid, String loopIteration, String stepIteration, boolean isLoop) {
		return heldSteps.containsKey(key(pid, sid, loopIteration, stepIteration));
	}

	/** Holds the step for the debugger with what is needed to run it later. */
	public synchronized void markEligibleStep(String pid, String sid, DebugStepContext context, String loopIteration, String stepIteration) {
		heldSteps.put(key(pid, sid, loopIteration, stepIteration), context);
	}

	/**
	 * Logs a status of a step of a debugged instance.
	 *
	 * @param isLoop whether the step runs inside a loop
	 * @param startTime start of the status in epoch milliseconds (0 if none)
	 * @param endTime end of the status in epoch milliseconds (0 if none)
	 * @param status the step status code
	 */
	public synchronized void logStepStatus(String pid, String sid, String loopCounter, String stepCounter, boolean isLoop,
			long startTime, long endTime, int status) {
		stepLog.add(key(pid, sid, loopCounter, stepCounter) + " status=" + status + " start=" + startTime + " end=" + endTime);
	}

	private static String key(String pid, String sid, String loopIteration, String stepIteration) {
		return pid + "/" + sid + "/" + loopIteration + "/" + stepIteration;
	}
}
