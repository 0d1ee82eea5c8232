// Stand-in for the analytics client library: the kinds of process control operation.
package com.webmethods.common.mapi;

/**
 * What happened to a process instance.
 */
public enum ProcessControlOperationType
{
    START, STOP, CANCEL, SUSPEND, RESUME
}
