// Stand-in for the analytics client library: the client connection to the analytics server.
package com.webmethods.optimize.management;

import com.webmethods.common.mapi.ExecutionError;
import com.webmethods.common.mapi.IProcessDataCollector;
import com.webmethods.common.mapi.ProcessControlOperation;
import com.webmethods.common.mapi.StepControlOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An in-memory analytics client: its collector keeps everything pushed to it in the public lists.
 */
public class Mapi
{
    /** Process control operations pushed so far. */
    public static final List<ProcessControlOperation> processOperations =
            Collections.synchronizedList(new ArrayList<ProcessControlOperation>());

    /** Step control operations pushed so far. */
    public static final List<StepControlOperation> stepOperations =
            Collections.synchronizedList(new ArrayList<StepControlOperation>());

    /** Execution errors pushed so far. */
    public static final List<ExecutionError> errors = Collections.synchronizedList(new ArrayList<ExecutionError>());

    private final String url;

    private final IProcessDataCollector collector = new IProcessDataCollector() {
        public void pushProcessControlOperation(ProcessControlOperation operation)
        {
            processOperations.add(operation);
            System.out.println("analytics " + url + ": " + operation);
        }

        public void pushStepControlOperation(StepControlOperation operation)
        {
            stepOperations.add(operation);
            System.out.println("analytics " + url + ": " + operation);
        }

        public void pushExecutionError(ExecutionError error)
        {
            errors.add(error);
            System.out.println("analytics " + url + ": " + error);
        }
    };

    public Mapi(String url)
    {
        this.url = url;
        System.out.println("analytics client started: " + url);
    }

    /** The process data collector of this client. */
    public IProcessDataCollector getProcessDC()
    {
        return collector;
    }

    /** Stops the client. */
    public void stop(boolean force)
    {
        System.out.println("analytics client stopped: " + url);
    }
}
