package com.wm.app.prt;

import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryErrorEvent;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;

/**
 * Boundary error events: the event that catches a step's error, and the sending of its
 * transitions.
 */
public final class BoundaryEventHandler
{
	private BoundaryEventHandler() {
	}

	/** The step's boundary error event; null when it has none. */
	public static BoundaryErrorEvent getBoundaryErrorEvent(BaseStep step) {
		return step.getBoundaryErrorEvent();
	}

	/**
	 * The instance the boundary event's transitions run in: the instance of the step.
	 */
	public static String getBoundaryPid(String sid, String pid, BoundaryErrorEvent event, ProcessData stack, PRTFragmentDef frag) {
		return pid;
	}

	/**
	 * Sends each transition of the boundary event, with the pipeline, from the step the event is
	 * attached to (looked up in the fragment; the contained step when none is found).
	 */
	public static void handleTransitions(PRTFragmentDef frag, String boundaryPid, BaseStep containedStep,
			BoundaryErrorEvent event, IData pipe, QualityOfService qos, boolean isDebug) throws ProcessException {
		String src = containedStep != null ? containedStep.getStepId() : null;
		for (BaseStep step : frag.getSteps()) {
			if (step.getBoundaryErrorEvent() == event) {
				src = step.getStepId();
				break;
			}
		}
		for (PRTTransitionOutputDef tx : event.getTransitions()) {
			EventPublish.sendTx(boundaryPid, frag.getModelIdentifier(), frag, src, frag.fragmentId, tx.targetStepId,
					tx.destination, pipe, qos.isVolatileTransitions(), true, null);
		}
	}
}
