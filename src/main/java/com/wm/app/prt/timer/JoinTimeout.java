package com.wm.app.prt.timer;

import com.wm.app.prt.BoundaryEventHandler;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ExceptionTransition;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StepDispatcherAgent;
import com.wm.app.prt.StepDispatcherContext;
import com.wm.app.prt.audit.AuditStep;
import com.wm.app.prt.debugger.DebugController;
import com.wm.app.prt.debugger.DebugStepContext;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryErrorEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.util.ArrayUtils;

import java.util.Date;

/**
 * Timeout for Join Steps
 */
public class JoinTimeout extends Timeout
{
	private final String		stepId;
	private final Integer		stepIter;
	private final Date			expires;

	public JoinTimeout(String processId, ModelIdentifier modelIdentifier, String stepId, Integer stepIter, Date expires) {
		super(processId, modelIdentifier);
		this.stepId = stepId;
		this.stepIter = stepIter;
		this.expires = expires;
	}

	public JoinTimeout(TimerEntry entry) {
		this(entry.getProcessId(), entry.getModelIdentifier(), entry.getStepId(), entry.getStepIter(), entry.getExpires());
	}

	@Override
	public String toString() {
		return super.toString() + ",Type=Join, SID=" + stepId + ",ITER=" + stepIter + ",Expires=" + expires;
	}

	public Date getExpires() {
		return expires;
	}

  /**
   * Static and synchronized: starts are serialized across all join timers, and expiry is whatever
   * the entry holds.
   */
  public static synchronized void start(TimerEntry entry)
  {
    ModelIdentifier mid = entry.getModelIdentifier();
    String          pid = entry.getProcessId();
    String          sid = entry.getStepId();  

    MessageLogger.logExecution(mid, pid, 5, 124, pid, sid, entry.getExpires().toString());
    schedule(entry.getExpires());
  }
  
	@Override
	public synchronized void pop() {
		MessageLogger.logExecution(modelIdentifier, processId, 5, 1303, processId, stepId);
		try {
			// Has the step timed out already?
			if (!Storage.hasTimerEntry(processId, stepId, stepIter, Storage.getModelQoS(modelIdentifier).isVolatileTracking(), JOIN_TIMEOUT_TYPE)) {
				return;
			}
		} catch (ProcessException x) {
			MessageLogger.exceptionExecutionStep(processId, stepId, stepIter, 122, x, new Object[]{processId, stepId});
		}

		try {
			// Under a debugger breakpoint the timeout is parked for the debugger instead of
			// handled. A failing debug check is logged and handling goes on.
			if (Storage.isDebug(processId, modelIdentifier) 
	              && DebugController.getInstance().shouldInterrupt(processId, stepId, "0", String.valueOf(stepIter), false)) {
				storeContextForDebug();
				return;
			}
		} catch (Exception e) {
			MessageLogger.exceptionDebugger(5004, e, processId, stepId);
		}

		invokeHandleTimeout(processId, stepId, null, modelIdentifier, "joinTimeout", null);
	}

  // timer expired, so make sure to tag the step to have it matched to the debugger control
	private void storeContextForDebug() {
		DebugStepContext dctx = new DebugStepContext();
		dctx.setProcessId(processId);
		dctx.setModelId(modelIdentifier.getModelId());
		dctx.setModelVersion(modelIdentifier.getModelVersion());
		dctx.setTargetStepId(stepId);
		dctx.setUseOptVolTracking(true);
		dctx.setInputExec(true);
		dctx.setEvent(null);
		// join step will always be found under the top loop
		dctx.setLoopIteration("0");
		dctx.setStepIteration(String.valueOf(stepIter));
		dctx.setTimeoutType("joinTimeout");
		DebugController.getInstance().markEligibleStep(processId, stepId, dctx, "0", String.valueOf(stepIter));
	}

	@Override
	public synchronized String render() {
		return toString();
	}

	public static void handle(ModelIdentifier modelIdentifier, String pid, String sid)
    throws ProcessException
  {
  	// Every path, including early returns, passes through the finally block, so the step lock is
  	// always released.
  	MessageLogger.logExecution(modelIdentifier, pid, 5, 431, pid, sid);
		QualityOfService qos = Storage.getModelQoS(modelIdentifier);
    boolean volatileTracking = qos.isVolatileTracking();
    ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
    boolean isDebug = stack.isDebug();
    try {
	    // Lock the step
			Storage.setStepLocked(pid, sid);
	
			// It is possible that, by the time we got here, the step has been 
			// started (thereby invalidating the timeout timer)
			StepState stepState = Storage.getStepState(pid, sid, volatileTracking);
			// tryCount is read before the increment below; the timer lookup, removal, audit and
			// transition all use this pre-increment value.
			Integer tryCount = stepState.getTryCount();
			if (Storage.hasTimerEntry(pid, sid, tryCount, volatileTracking, JOIN_TIMEOUT_TYPE)) {
	
				PRTFragmentDef frag = ModelIndexer.getFragmentForStep(modelIdentifier, sid);
	
				BaseStep stepDef  = frag.getStep(sid);
				String logsid = stepDef.getLogSid();
					
				// Log the expiration of the timer
				AuditStep.logStepExpire(qos, modelIdentifier, pid, logsid, tryCount, true, stepDef.getIsStart());
	      
	               // Log timer in StepLog for step monitor if this is a debug process
	      if (isDebug){
	        String loopCounter = "0";
	        try{
	            // If the counters cannot be read, the step log falls back to loop "0" and try "1".
	            loopCounter = String.valueOf(stepState.getLoopCounter());
	          }catch (Exception e)
	          {
	            loopCounter = "0";
	          }
	          String stepCounter = "1";
	          try{
	              stepCounter = String.valueOf(stepState.getTryCount());
	            }catch (Exception e)
	            {
	              stepCounter = "1";
	            }
	          // log the fact that timer expired to step log
	        DebugController.getInstance().logStepStatus(pid, sid, loopCounter, stepCounter, false, (new Date()).getTime(), 0l, 1);
	        // log the fact that timer was removed from storage right away
	        DebugController.getInstance().logStepStatus(pid, sid, loopCounter, stepCounter, false,0l,(new Date()).getTime(),64);
	      }
	      //Increment the try count
	      stepState.setTryCount(stepState.getTryCount() + 1);
			// The try count is saved before the timer is removed. A later pop then finds no entry
			// at the old count and does nothing.
			Storage.saveStepState(stepState, volatileTracking);
	      
				// Zap the timer
				Storage.removeTimerEntry(pid, sid, tryCount, qos.isVolatileTracking(), JOIN_TIMEOUT_TYPE);
	
				// Create the pipeline from the step events.
				IData pipe = StepDispatcherContext.getPipe(pid, logsid, qos, stepState, frag);

				pipe = ExceptionTransition.addExceptionInfoToPipe(pipe, "JoinTimeout", logsid, tryCount, null);
	
				// If there is a timeout transition defined, take it, log and fail if there is
				// no timeout transition specified
				boolean takeTimeoutTransition = false;                      
				boolean takeStepErrorTransition = false;
                                  boolean logtrans = true;  // whether to log transition
	
				PRTTransitionOutputDef transOutputDef = stepDef.getStepOrProcTimeoutTrans();
						
				// Order of choice: step or process timeout transition, then a boundary error
				// event, then a prioritized error transition. If none exists, the process is
				// failed.
				if (transOutputDef == null) {

					BoundaryErrorEvent boundaryEvent = BoundaryEventHandler.getBoundaryErrorEvent(stepDef); 

					if (boundaryEvent != null) {
						String boundaryEventPid = BoundaryEventHandler.getBoundaryPid(sid, pid, boundaryEvent, stack, frag);
						BaseStep containedStepDef = stepDef.getContainerId() != null ? stepDef : null;
						BoundaryEventHandler.handleTransitions(frag, boundaryEventPid, containedStepDef, boundaryEvent, pipe, qos, isDebug);
						// The boundary handler takes over the transition, so nothing below runs;
						// the finally block still unlocks the step.
						return;
					}
					
					// This might be an error transition for the step
				transOutputDef = stepDef.getErrorTransitionPrioritized();
				if (transOutputDef == null) {

							MessageLogger.exceptionExecutionStep(pid, sid, tryCount, 1312,
				                    new ProcessException(PRTExceptionConstants.EXC_PT_JOINTIMEOUT, ArrayUtils.ary(modelIdentifier.getModelId(), pid, sid)),
				                    new Object[] { pid, sid });
				
							InstanceManager.requestFail(pid, modelIdentifier, frag.escalateUnhandledFailures(), pipe);
					return;
				} else {
                                              // Type 2 is a step error transition, types 1 and 4
                                              // also log to the container, and type 3 is not
                                              // logged.
                                              if (transOutputDef.type == 2) {
                                                takeStepErrorTransition = true;
                                              }     

                                              if (transOutputDef.type == 1 
                                                              || transOutputDef.type == 4) {
						  logsid = stepDef.getContainerId();	// log to parent
						takeStepErrorTransition = true;
                                              }
                                              // don't log this transition
                                              if (transOutputDef.type == 3)
                                                logtrans = false;    
				}
				} else {
					// A timeout transition from getStepOrProcTimeoutTrans counts as one only when
					// the step itself defines it. Otherwise the plain dead-path handling below
					// applies.
					if (stepDef.getTimeoutTransition() != null)
						takeTimeoutTransition = true;
				}
	
				// Dequeue any events that have already been sent for this step
				Storage.dequeueStepEvents(pid, sid, null, qos.isVolatileTracking());

						// log the transition
                      if (logtrans)
                        TimeoutUtils.handleLogTransition(modelIdentifier, pid, qos, tryCount, logsid, transOutputDef); 
	
				String pipeSid = sid;
						// transition to the start step of the container
						if (transOutputDef.type == 1) {
							// For type 1 the pipe is rebuilt from the container start step's
							// state. That step, not the timed-out one, goes to handleDeadPath.
							stepDef = stepDef.getContainerStartStep();
							pipeSid = stepDef.getStepId();
					stepState = Storage.getStepState(pid, pipeSid, volatileTracking);
					pipe = StepDispatcherContext.getPipe(pid, pipeSid, qos, stepState, frag);
					pipe = ExceptionTransition.addExceptionInfoToPipe(pipe, "JoinTimeout", logsid, stepState.getTryCount(), null);
				}
					
				// Resume job by sending transition
			  EventPublish.sendTx(pid, modelIdentifier, frag, pipeSid, frag.fragmentId, transOutputDef.targetStepId, transOutputDef.destination, pipe, 
				                  qos.isVolatileTransitions(), true, tryCount);
		    
				if (takeTimeoutTransition) {
	
	        StepDispatcherAgent.handleDeadPath(false, true, false, false, null, pid, stepDef, qos, isDebug);
					return;
				}
	
				if (takeStepErrorTransition) {
	        StepDispatcherAgent.handleDeadPath(true, false, false, false, null, pid, stepDef, qos, isDebug);
					return;
				}
	
	      StepDispatcherAgent.handleDeadPath(false, false, false, false, null, pid, stepDef, qos, isDebug);
			} 
		} finally {
			// always unlock the step, also when an exception was thrown
			Storage.setStepUnlocked(pid, sid);
		}
	}

	public static void restartJoinTimer(TimerEntry timerEntry, PRTFragmentDef frag)
      throws ProcessException
  {
	  String pid = timerEntry.getProcessId();
	  String sid = timerEntry.getStepId();
	  Integer stepIter = timerEntry.getStepIter();
	  ModelIdentifier mid = timerEntry.getModelIdentifier();
	  // only timers expiring before this cutoff are rebuilt
	  if (timerEntry.getExpires().getTime() < 946713600000L) {
	    BaseStep sdef = frag.getStep(sid);
	    if (sdef == null) return;
	    
	    QualityOfService qos = Storage.getModelQoS(mid);
	    
	    StepDispatcherContext ctx = new StepDispatcherContext(pid, frag, sdef, sid, false, null, qos, true);
	    
	    IData pipe = null;
	    // Only dynamic timeouts need a pipe; otherwise null is passed to the expiration
	    // computation.
	    if (sdef.hasDynamicJoinTimeout())
	      pipe = StepDispatcherContext.createStepPipe(null, false, qos, pid, sid, frag, ctx.getStepState().getTryCount(), ctx.getStepState().getLoopCounter(), false, null);
	    
	    // remove it and re-build
	    Storage.removeTimerEntry(pid, sid, stepIter, qos.isVolatileTracking(), JOIN_TIMEOUT_TYPE);
	    // The entry must be removed first. Otherwise createJoinTimer would find the old entry and
	    // reuse its expiry.
	    createJoinTimer(pid, frag, sdef, stepIter, pipe, qos);
	  }
  }
	
  /**
   * Create a timeout entry for a step that has a predefined join timeout.
   */
  public static void createJoinTimer(String pid, PRTFragmentDef frag, BaseStep stepDef, Integer stepIter, IData pipe, QualityOfService qos) 
  	throws ProcessException
  {
    ModelIdentifier modelIdentifier = frag.getModelIdentifier();
    String sid = stepDef.getStepId();
  
    String             timerType = stepDef.getTimeoutType();
 
  	// Absolute or relative join timer?
		if (timerType != null) {
	  	// Only "relative" creates a timer. "absolute" is just logged, and any other non-null type
	  	// does nothing.
	  	if (timerType.equals("relative")) { 
	      // log Start of create of timer
	      MessageLogger.logExecution(modelIdentifier, pid, 5, 448, pid, sid);
				TimerEntry timerEntry = null;
				// 	Has a timer for this step already been set? If yes, reuse it
                                  timerEntry = Storage.getTimerEntry(pid, sid, stepIter, qos.isVolatileTracking(), JOIN_TIMEOUT_TYPE);
				// An existing entry keeps its original expiry, so a repeated call does not push
				// the deadline back.
				if (timerEntry == null) {
					// Determine the expiration date
                                      Date expires = TimeoutUtils.computeJoinExpiration(pipe, stepDef);
                                      
					// Create the timer entry
                                      timerEntry = new TimerEntry(pid, sid, stepIter, modelIdentifier, expires, JOIN_TIMEOUT_TYPE);
                                      // set the timer
                                      Storage.setTimerEntry(timerEntry, qos.isVolatileTracking());
				} 

        // Runs for reused entries too, so a rebuilt or repeated timer is rescheduled.
        JoinTimeout.start(timerEntry);
			} else if (timerType.equals("absolute")) {

	      // log Not supported yet - timers are relative only
				MessageLogger.logExecution(modelIdentifier, pid, 5, 451, pid, sid);
                        }
		} else {
	    // log missing timer type
			MessageLogger.logExecution(modelIdentifier, pid, 5, 148, pid, sid);
		}
  }
}
