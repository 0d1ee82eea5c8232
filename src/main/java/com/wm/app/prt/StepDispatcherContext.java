package com.wm.app.prt;

import com.wm.app.prt.event.Event;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.List;
import java.util.Set;

/**
 * The context of one step of one instance as the dispatcher sees it: its step state, and the
 * pipeline built from the events queued for the step.
 */
public class StepDispatcherContext
{
	private final String			pid;
	private final String			sid;
	private final QualityOfService	qos;
	private StepState				stepState;

	/**
	 * @param pid the instance
	 * @param frag the fragment of the step
	 * @param step the step definition
	 * @param sid the step id
	 * @param retry whether the step runs again after a failure
	 * @param event the event that started the step, if any
	 * @param qos the model's quality of service
	 * @param inputExec whether the step's input is executed
	 */
	public StepDispatcherContext(String pid, PRTFragmentDef frag, BaseStep step, String sid, boolean retry,
			Event event, QualityOfService qos, boolean inputExec) {
		this.pid = pid;
		this.sid = sid;
		this.qos = qos;
	}

	/** The step state, read from storage on first use. */
	public StepState getStepState() throws ProcessException {
		if (stepState == null) {
			stepState = Storage.getStepState(pid, sid, qos.isVolatileTracking());
		}
		return stepState;
	}

	/**
	 * The step's pipeline: the data documents of the events at the head of the step's queue,
	 * merged in queue order into one document.
	 */
	public static IData getPipe(String pid, String sid, QualityOfService qos, StepState stepState, PRTFragmentDef frag)
			throws ProcessException {
		return createStepPipe(null, false, qos, pid, sid, frag, stepState.getTryCount(), stepState.getLoopCounter(), false, null);
	}

	/**
	 * Builds a step's pipeline from the events at the head of its queue: each event's data
	 * document is merged into the pipeline, later values replacing earlier ones.
	 *
	 * @param pipe the pipeline to merge into; null starts an empty one
	 * @param withStack also put the instance's process stack under "__stack"
	 * @param tryCount the step's iteration
	 * @param loopCounter the step's loop counter
	 * @param dequeue remove the events read from the queue
	 * @param eventSet the EventIdentifiers of the events to read; null reads every one
	 */
	public static IData createStepPipe(IData pipe, boolean withStack, QualityOfService qos, String pid, String sid,
			PRTFragmentDef frag, int tryCount, int loopCounter, boolean dequeue, Set eventSet)
			throws ProcessException {
		boolean vol = qos.isVolatileTracking();
		if (pipe == null) {
			pipe = IDataFactory.create();
		}
		List events = Storage.getStepEventData(pid, sid, eventSet, vol);
		IDataCursor target = pipe.getCursor();
		for (Object o : events) {
			IData data = ((Event) o).getData();
			if (data == null) {
				continue;
			}
			IDataCursor source = data.getCursor();
			if (source.first()) {
				do {
					IDataUtil.put(target, source.getKey(), source.getValue());
				} while (source.next());
			}
			source.destroy();
		}
		if (withStack) {
			IDataUtil.put(target, "__stack", Storage.getProcessStack(pid, vol));
		}
		target.destroy();
		if (dequeue) {
			Storage.dequeueStepEvents(pid, sid, eventSet, vol);
		}
		return pipe;
	}
}
