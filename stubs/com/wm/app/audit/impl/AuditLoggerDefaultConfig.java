// Stand-in for the host server's audit runtime: the default settings of an audit logger.
package com.wm.app.audit.impl;

/**
 * The queue, destinations and delivery settings of a named audit logger.
 */
public class AuditLoggerDefaultConfig
{
    private final String loggerName;
    private String queueName;
    private boolean destinationDatabase;
    private boolean asynchronous;
    private boolean guaranteed;
    private int retries;
    private long backoff;
    private boolean enabled;
    private String dbDestinationName;
    private String dbDestinationUri;
    private String fsDestinationName;
    private String fsDestinationUri;

    public AuditLoggerDefaultConfig(String loggerName)
    {
        this.loggerName = loggerName;
    }

    public void setQueueName(String queueName)
    {
        this.queueName = queueName;
    }

    public void setDestinationDatabase(boolean destinationDatabase)
    {
        this.destinationDatabase = destinationDatabase;
    }

    public void setAsynchronous(boolean asynchronous)
    {
        this.asynchronous = asynchronous;
    }

    public void setGuaranteed(boolean guaranteed)
    {
        this.guaranteed = guaranteed;
    }

    public void setRetries(int retries)
    {
        this.retries = retries;
    }

    public void setBackoff(long backoff)
    {
        this.backoff = backoff;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setDBDestinationName(String dbDestinationName)
    {
        this.dbDestinationName = dbDestinationName;
    }

    public void setDBDestinationUri(String dbDestinationUri)
    {
        this.dbDestinationUri = dbDestinationUri;
    }

    public void setFSDestinationName(String fsDestinationName)
    {
        this.fsDestinationName = fsDestinationName;
    }

    public void setFSDestinationUri(String fsDestinationUri)
    {
        this.fsDestinationUri = fsDestinationUri;
    }

    public String toString()
    {
        return loggerName + "[queue=" + queueName + ", database=" + destinationDatabase + ", asynchronous=" + asynchronous
                + ", guaranteed=" + guaranteed + ", retries=" + retries + ", backoff=" + backoff + ", enabled=" + enabled
                + ", db=" + dbDestinationName + " " + dbDestinationUri + ", fs=" + fsDestinationName + " " + fsDestinationUri + "]";
    }
}
