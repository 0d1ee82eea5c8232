// Stand-in for the analytics client library: the collector process events are pushed to.
package com.webmethods.common.mapi;

import com.wm.optimize.webservicedca.InvalidProcessEvent;

/**
 * Receives process and step operations and execution errors.
 */
public interface IProcessDataCollector
{
    void pushProcessControlOperation(ProcessControlOperation operation) throws InvalidProcessEvent;

    void pushStepControlOperation(StepControlOperation operation) throws InvalidProcessEvent;

    void pushExecutionError(ExecutionError error) throws InvalidProcessEvent;
}
