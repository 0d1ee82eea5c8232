package com.wm.app.prt.timer;

import com.wm.app.prt.model.ModelIdentifier;

import java.util.Date;

/**
 * A stored timer: instance, step (null for a process-level timer), step iteration, model, expiry
 * and timer type. The type defaults to a join timeout, because running timers read back from the
 * database at start carry no type.
 */
public class TimerEntry
{
	private String			processId;
	private String			stepId;
	private int				stepIter;
	private ModelIdentifier	modelIdentifier;
	private Date			expires;
	private int				timeoutType = Timeout.JOIN_TIMEOUT_TYPE;

	public TimerEntry() {
	}

	public TimerEntry(String processId, String stepId, Integer stepIter, ModelIdentifier modelIdentifier, Date expires, int timeoutType) {
		this.processId = processId;
		this.stepId = stepId;
		this.stepIter = stepIter == null ? 0 : stepIter.intValue();
		this.modelIdentifier = modelIdentifier;
		this.expires = expires;
		this.timeoutType = timeoutType;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getStepId() {
		return stepId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
	}

	public int getStepIter() {
		return stepIter;
	}

	public void setStepIter(int stepIter) {
		this.stepIter = stepIter;
	}

	public ModelIdentifier getModelIdentifier() {
		return modelIdentifier;
	}

	public void setModelIdentifier(ModelIdentifier modelIdentifier) {
		this.modelIdentifier = modelIdentifier;
	}

	public Date getExpires() {
		return expires;
	}

	public void setExpires(Date expires) {
		this.expires = expires;
	}

	public int getTimeoutType() {
		return timeoutType;
	}

	public void setTimeoutType(int timeoutType) {
		this.timeoutType = timeoutType;
	}

	/** One line of the timer status. */
	@Override
	public String toString() {
		return "PID=" + processId + ",SID=" + stepId + ",ITER=" + stepIter
				+ ",Type=" + (timeoutType == Timeout.JOIN_TIMEOUT_TYPE ? "Join" : timeoutType == Timeout.STEP_TIMEOUT_TYPE ? "Step" : String.valueOf(timeoutType))
				+ ",Model=" + (modelIdentifier == null ? null : modelIdentifier.getModelId() + "/" + modelIdentifier.getModelVersion())
				+ ",Expires=" + expires;
	}
}
