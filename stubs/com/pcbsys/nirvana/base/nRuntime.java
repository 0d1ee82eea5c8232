// Stand-in for the messaging realm's client library: process-wide client settings.
package com.pcbsys.nirvana.base;

/**
 * Settings of the messaging client in this process.
 */
public class nRuntime
{
    /** Whether new channels are requested cluster-wide. */
    public static boolean sEnableClustering = false;
}
