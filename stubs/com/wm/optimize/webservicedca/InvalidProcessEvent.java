// Stand-in for the analytics client library: a process event the collector rejects.
package com.wm.optimize.webservicedca;

/**
 * Thrown when a pushed process event is not valid.
 */
public class InvalidProcessEvent extends Exception
{
    private static final long serialVersionUID = 1L;
}
