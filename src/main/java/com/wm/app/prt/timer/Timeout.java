package com.wm.app.prt.timer;

import com.wm.app.prt.event.Event;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.util.timer.TimerThread;

import java.util.Date;

/**
 * Base of the timers the in-process timer thread pops. getTimeout turns a stored timer entry into
 * the timeout that handles it; schedule brings the timer thread's next wake-up forward.
 */
public abstract class Timeout
{
	/** Timer type of a step timeout. */
	public static final int STEP_TIMEOUT_TYPE = 1;
	/** Timer type of a join timeout. */
	public static final int JOIN_TIMEOUT_TYPE = 2;

	protected String			processId;
	protected ModelIdentifier	modelIdentifier;

	protected Timeout(String processId, ModelIdentifier modelIdentifier) {
		this.processId = processId;
		this.modelIdentifier = modelIdentifier;
	}

	/**
	 * The timeout that handles the entry: a JoinTimeout for a join timer of a step whose instance
	 * has a known model. Any other entry has no handler here and gives null.
	 */
	public static Timeout getTimeout(TimerEntry entry) {
		if (entry == null || entry.getTimeoutType() != JOIN_TIMEOUT_TYPE
				|| entry.getStepId() == null || entry.getModelIdentifier() == null) {
			return null;
		}
		return new JoinTimeout(entry);
	}

	/** Handles the expiry of the timer. */
	public abstract void pop();

	/** One line describing the timer. */
	public abstract String render();

	@Override
	public String toString() {
		return "PID=" + processId + ",Model="
				+ (modelIdentifier == null ? null : modelIdentifier.getModelId() + "/" + modelIdentifier.getModelVersion());
	}

	/**
	 * Wakes the in-process timer thread earlier when the expiry comes before its next wake-up.
	 * Does nothing while no timer thread runs.
	 */
	protected static void schedule(Date expires) {
		TimerThread timerThread = TimerThread.getInProcess();
		if (timerThread != null && expires != null) {
			timerThread.schedule(expires);
		}
	}

	/**
	 * Runs the handler of the timeout type ("joinTimeout": JoinTimeout.handle). A failure is logged,
	 * not thrown, so the timer thread goes on.
	 *
	 * @param loopIteration the loop iteration the timeout belongs to (join steps: the top loop)
	 * @param event the event that came with the timeout, if any
	 */
	protected void invokeHandleTimeout(String pid, String sid, String loopIteration, ModelIdentifier mid,
			String timeoutType, Event event) {
		try {
			if ("joinTimeout".equals(timeoutType)) {
				JoinTimeout.handle(mid, pid, sid);
			}
		} catch (Exception e) {
			MessageLogger.exceptionExecutionStep(pid, sid, null, 1312, e, new Object[] { pid, sid });
		}
	}
}
