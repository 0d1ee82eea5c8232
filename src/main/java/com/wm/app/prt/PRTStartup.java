package com.wm.app.prt;

import com.wm.app.prt.audit.AuditAdmin;
import com.wm.app.prt.audit.OptimizeLogging;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageCleaner;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageProcLock;
import com.wm.app.prt.storage.StorageStepLock;
import com.wm.app.prt.timer.JoinTimeout;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.transport.TransportManager;
import com.wm.util.timer.TimerThread;

import java.util.ArrayList;
import java.util.List;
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
     * Reads the storage settings, drops this server's lock rows, starts the audit loggers,
     * transports, analytics client and storage cleaner, loads the fragments of every package,
     * rebuilds the persisted join timers of running instances, starts the timer thread and
     * schedules them.
     */
    public static void startup(Properties props) throws ProcessException
    {
        Storage.useAuditSubsystem = Boolean.parseBoolean(props.getProperty("watt.prt.useAuditSubsystem", "false"));
        Storage.isAuditLogProcessAtRest = Boolean.parseBoolean(props.getProperty("watt.prt.auditLogProcessAtRest", "false"));
        Storage.isInCluster = Boolean.parseBoolean(props.getProperty("watt.prt.inCluster", "false"));
        // lock rows this server left when it stopped last
        StorageProcLock.releaseAll();
        StorageStepLock.releaseAll();
        AuditAdmin.init();
        TransportManager.init(props);
        OptimizeLogging.init(props);
        StorageCleaner.init(props);
        ModelManager.loadAllPackages();
        // the timers are rebuilt before the timer thread runs, so it pops none of them before
        List<TimerEntry> rebuilt = new ArrayList<TimerEntry>();
        for (Object o : StorageJDBC.getRunningTimerEntries()) {
            TimerEntry entry = (TimerEntry) o;
            // only join timers, which belong to a step, have a handler
            if (entry.getStepId() == null) continue;
            PRTFragmentDef frag = ModelIndexer.getFragmentForStep(entry.getModelIdentifier(), entry.getStepId());
            if (frag == null) continue;
            JoinTimeout.restartJoinTimer(entry, frag);
            TimerEntry stored = Storage.getTimerEntry(entry.getProcessId(), entry.getStepId(), entry.getStepIter(), false,
                    Timeout.JOIN_TIMEOUT_TYPE);
            if (stored == null) continue;
            entry.setExpires(stored.getExpires());
            rebuilt.add(entry);
        }
        TimerThread.initialiseInProcess(props);
        for (TimerEntry entry : rebuilt) {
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
