// Stand-in for the analytics client library: the kinds of step control operation.
package com.webmethods.common.mapi;

/**
 * What happened to a process step.
 */
public enum StepControlOperationType
{
    START, STOP, LOG_BUSINESS_DATA
}
