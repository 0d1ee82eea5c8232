package com.wm.app.prt;

import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;

/**
 * The dispatcher's handling of dead paths: the transitions of a step that were not taken are sent
 * as dead-path transitions, so the steps they lead to do not wait for them.
 */
public final class StepDispatcherAgent
{
	private StepDispatcherAgent() {
	}

	/**
	 * Sends a dead-path transition on each transition of the step that was not taken. With the
	 * error transition taken, the normal and timeout ones are dead; with the timeout transition
	 * taken, the normal and error ones; with no flag set, every one but the transition a join
	 * timeout takes by its order of choice: the step's or process's timeout transition, else the
	 * prioritized error transition.
	 *
	 * @param errorTaken an error transition of the step was taken
	 * @param timeoutTaken the timeout transition of the step was taken
	 * @param boundaryTaken a boundary error event took over: every transition of the step is dead
	 * @param normalDead the normal transitions are dead as well
	 * @param pipe the pipeline the dead-path transitions carry (may be null)
	 */
	public static void handleDeadPath(boolean errorTaken, boolean timeoutTaken, boolean boundaryTaken, boolean normalDead,
			IData pipe, String pid, BaseStep step, QualityOfService qos, boolean isDebug) throws ProcessException {
		ModelIdentifier mid = qos.getModelIdentifier() != null ? qos.getModelIdentifier() : Storage.getModelId(pid);
		PRTFragmentDef frag = ModelIndexer.getFragmentForStep(mid, step.getStepId());
		if (frag == null) {
			return; // the step's fragment is not loaded: there is nowhere to send from
		}
		PRTTransitionOutputDef taken = null;
		if (!errorTaken && !timeoutTaken && !boundaryTaken && !normalDead) {
			taken = step.getStepOrProcTimeoutTrans();
			if (taken == null) {
				taken = step.getErrorTransitionPrioritized();
			}
		}
		for (PRTTransitionOutputDef tx : step.getTransitions()) {
			boolean dead;
			if (taken != null) {
				dead = tx != taken;
			} else if ("error".equals(tx.condition)) {
				dead = boundaryTaken || !errorTaken;
			} else if ("timeout".equals(tx.condition)) {
				dead = boundaryTaken || !timeoutTaken;
			} else {
				dead = boundaryTaken || normalDead || errorTaken || timeoutTaken;
			}
			if (dead) {
				EventPublish.sendTx(pid, mid, frag, step.getStepId(), frag.fragmentId, tx.targetStepId, tx.destination,
						pipe, qos.isVolatileTransitions(), true, false, null);
			}
		}
	}
}
