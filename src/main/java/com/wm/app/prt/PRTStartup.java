package com.wm.app.prt;

import com.wm.app.prt.audit.AuditAdmin;
import com.wm.app.prt.audit.OptimizeLogging;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageCleaner;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.timer.JoinTimeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.transport.TransportManager;
import com.wm.util.timer.TimerThread;

import java.util.Properties;

/**
 * The package's start and shutdown, called by the host with the server's properties.
 */
public final class PRTStartup
{
    private PRTStartup()
    {
    }

    /**
     * Reads the storage settings, starts the audit loggers, transports, analytics client, storage
     * cleaner and timer thread, loads the fragments of every package and reschedules the persisted
     * join timers of running instances.
     */
    public static void startup(Properties props) throws ProcessException
    {
        Storage.useAuditSubsystem = Boolean.parseBoolean(props.getProperty("watt.prt.useAuditSubsystem", "false"));
        Storage.isAuditLogProcessAtRest = Boolean.parseBoolean(props.getProperty("watt.prt.auditLogProcessAtRest", "false"));
        Storage.isInCluster = Boolean.parseBoolean(props.getProperty("watt.prt.inCluster", "false"));
        AuditAdmin.init();
        TransportManager.init(props);
        OptimizeLogging.init(props);
        StorageCleaner.init(props);
        TimerThread.initialiseInProcess(props);
        ModelManager.loadAllPackages();
        for (Object o : StorageJDBC.getRunningTimerEntries()) {
            TimerEntry entry = (TimerEntry) o;
            // only join timers, which belong to a step, have a handler
            if (entry.getStepId() == null) continue;
            PRTFragmentDef frag = ModelIndexer.getFragmentForStep(entry.getModelIdentifier(), entry.getStepId());
            if (frag == null) continue;
            JoinTimeout.restartJoinTimer(entry, frag);
            JoinTimeout.start(entry);
        }
    }

    /**
     * Stops the storage cleaner, the timer thread and the analytics client.
     */
    public static void shutdown()
    {
        StorageCleaner.stop();
        TimerThread timerThread = TimerThread.getInProcess();
        if (timerThread != null) timerThread.shutdown();
        OptimizeLogging.shutdown();
    }
}
