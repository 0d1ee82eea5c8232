/*
 * Holds what is needed to run a held step later, filled through one setter per field.
 * DebugController.markEligibleStep stores it under the instance, step, loop iteration and step
 * iteration key.
 */
package com.wm.app.prt.debugger;

import com.wm.app.prt.event.Event;

/**
 * What the debugger needs to run a held step later: instance, model, step, iterations, and how
 * the step was reached.
 */
public class DebugStepContext
{
	private String	processId;
	private String	modelId;
	private String	modelVersion;
	private String	targetStepId;
	private boolean	useOptVolTracking;
	private boolean	inputExec;
	private Event	event;
	/**
	 * Kept as strings, like the loop and step iteration parts of DebugController's held-step key.
	 */
	private String	loopIteration;
	private String	stepIteration;
	private String	timeoutType;

	/**
	 * Every field stays null or false until its setter is called, and nothing here checks that one
	 * was.
	 */
	public DebugStepContext() {
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	public void setTargetStepId(String targetStepId) {
		this.targetStepId = targetStepId;
	}

	public void setUseOptVolTracking(boolean useOptVolTracking) {
		this.useOptVolTracking = useOptVolTracking;
	}

	public void setInputExec(boolean inputExec) {
		this.inputExec = inputExec;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public void setLoopIteration(String loopIteration) {
		this.loopIteration = loopIteration;
	}

	public void setStepIteration(String stepIteration) {
		this.stepIteration = stepIteration;
	}

	public void setTimeoutType(String timeoutType) {
		this.timeoutType = timeoutType;
	}
}
