package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.ProcessData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static storage facade. Members with a volatileTracking flag use StorageMemory when it is true
 * and StorageJDBC when it is false. The package start sets the three settings fields.
 */
public class Storage
{
    /** True: audit records go to the audit subsystem; false: to ProcessAuditCache. */
    public static boolean useAuditSubsystem = false;
    /** True: ended, failed and canceled instances also get an at-rest audit record. */
    public static boolean isAuditLogProcessAtRest = false;
    /** True when this server runs in a cluster: no volatile tracking, step locks in the database. */
    public static boolean isInCluster = false;

    /** Model identifier to QoS. */
    private static final Map<ModelIdentifier, QualityOfService> qosCache = new HashMap<ModelIdentifier, QualityOfService>();
    /** Step locks held outside a cluster: [pid, sid] to the holding thread. */
    private static final Map<List<String>, Thread> stepLocks = new HashMap<List<String>, Thread>();

    private Storage()
    {
    }

    // ----- models and QoS -----

    /** The model of an instance, from the pid-to-model cache or else the database; null if unknown. */
    public static ModelIdentifier getModelId(String pid) throws ProcessException, ISRuntimeException
    {
        ModelIdentifier mid = StorageMemory.getMidByPid(pid);
        return mid != null ? mid : StorageJDBC.getModelId(pid);
    }

    /** The model's QoS, cached; for a null model identifier the default QoS. */
    public static QualityOfService getModelQoS(ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException
    {
        if (modelIdentifier == null)
            return defaultQoS(null);
        QualityOfService qos;
        synchronized (qosCache) {
            qos = qosCache.get(modelIdentifier);
        }
        if (qos == null) {
            qos = StorageJDBC.getModelQoS(modelIdentifier);
            refreshQoSCache(qos);
        }
        return qos;
    }

    /**
     * The QoS of an instance's model. Never null: for an unknown instance the default QoS with a
     * null model identifier.
     */
    public static QualityOfService getModelQoS(String pid) throws ProcessException, ISRuntimeException
    {
        return getModelQoS(getModelId(pid));
    }

    /** The QoS of the model's first fragment, or the default QoS when it has none. */
    public static QualityOfService getQoSFromFrag(ModelIdentifier modelIdentifier)
    {
        PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
        if (frag != null && frag.qos != null)
            return frag.qos;
        return defaultQoS(modelIdentifier);
    }

    private static QualityOfService defaultQoS(ModelIdentifier modelIdentifier)
    {
        QualityOfService qos = new QualityOfService(modelIdentifier);
        qos.setDefaultValues(true);
        return qos;
    }

    /** Caches qos under its model identifier. */
    public static void refreshQoSCache(QualityOfService qos)
    {
        if (qos == null || qos.getModelIdentifier() == null)
            return;
        synchronized (qosCache) {
            qosCache.put(qos.getModelIdentifier(), qos);
        }
    }

    /** Drops the model's cached QoS, so that the next read follows its reloaded fragments. */
    public static void removeQoSFromCache(ModelIdentifier modelIdentifier)
    {
        synchronized (qosCache) {
            qosCache.remove(modelIdentifier);
        }
    }

    public static boolean isModelTrackingEnabled(ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException
    {
        return StorageJDBC.isModelTrackingEnabled(modelIdentifier);
    }

    // ----- instances -----

    public static ProcessData getProcessStack(String pid, boolean volatileTracking) throws ProcessException, ISRuntimeException
    {
        return volatileTracking ? StorageMemory.getProcessStack(pid) : StorageJDBC.getProcessStack(pid);
    }

    /** Whether the instance runs under the debugger, as its process stack says. */
    public static boolean isDebug(String pid, ModelIdentifier modelIdentifier) throws ProcessException, ISRuntimeException
    {
        ProcessData stack = getProcessStack(pid, getModelQoS(modelIdentifier).isVolatileTracking());
        return stack != null && stack.isDebug();
    }

    /** Deletes the instance's rows and its in-memory state. */
    public static boolean deleteProcess(String pid) throws ProcessException, ISRuntimeException
    {
        return StorageJDBC.deleteProcess(pid);
    }

    public static int getLastIter(String pid) throws ProcessException, ISRuntimeException
    {
        return StorageJDBC.getLastIter(pid);
    }

    // ----- timers (a null sid is a process-level timer) -----

    public static boolean hasTimerEntry(String pid, String sid, Integer stepIter, boolean volatileTracking, int timeoutType)
        throws ProcessException, ISRuntimeException
    {
        return getTimerEntry(pid, sid, stepIter, volatileTracking, timeoutType) != null;
    }

    public static TimerEntry getTimerEntry(String pid, String sid, Integer stepIter, boolean volatileTracking, int timeoutType)
        throws ProcessException, ISRuntimeException
    {
        if (volatileTracking)
            return StorageMemory.getTimerEntry(pid, sid, stepIter, timeoutType);
        return StorageJDBC.getTimerEntry(pid, sid, stepIter, timeoutType);
    }

    public static void setTimerEntry(TimerEntry entry, boolean volatileTracking) throws ProcessException, ISRuntimeException
    {
        if (volatileTracking)
            StorageMemory.setTimerEntry(entry);
        else
            StorageJDBC.setTimerEntry(entry);
    }

    public static void removeTimerEntry(String pid, String sid, Integer stepIter, boolean volatileTracking, int timeoutType)
        throws ProcessException, ISRuntimeException
    {
        if (volatileTracking)
            StorageMemory.removeTimerEntry(pid, sid, stepIter, timeoutType);
        else
            StorageJDBC.removeTimerEntry(pid, sid, stepIter, timeoutType);
    }

    /** The earliest expiry at or after now in either store, or null. */
    public static Date getNextExpiry(long now) throws ProcessException, ISRuntimeException
    {
        Date mem = StorageMemory.getNextExpiry(now);
        Date db = StorageJDBC.getNextExpiry(now);
        if (mem == null)
            return db;
        if (db == null)
            return mem;
        return mem.before(db) ? mem : db;
    }

    // ----- step state -----

    public static StepState getStepState(String pid, String sid, boolean volatileTracking) throws ProcessException, ISRuntimeException
    {
        return volatileTracking ? StorageMemory.getStepState(pid, sid) : StorageJDBC.getStepState(pid, sid);
    }

    public static void saveStepState(StepState state, boolean volatileTracking) throws ProcessException, ISRuntimeException
    {
        if (volatileTracking)
            StorageMemory.saveStepState(state);
        else
            StorageJDBC.saveStepState(state);
    }

    // ----- step queue -----

    /** Dequeues the given events of the head position; a null eventSet dequeues the whole head. */
    public static void dequeueStepEvents(String pid, String sid, Set eventSet, boolean volatileTracking)
        throws ProcessException, ISRuntimeException
    {
        if (volatileTracking)
            StorageMemory.dequeueStepEvents(pid, sid, eventSet);
        else
            StorageJDBC.dequeueStepEvents(pid, sid, eventSet);
    }

    /** The events of the head position; a null eventSet gives all of them. */
    public static List getStepEventData(String pid, String sid, Set eventSet, boolean volatileTracking)
        throws ProcessException, ISRuntimeException
    {
        return volatileTracking ? StorageMemory.getStepEventData(pid, sid, eventSet)
            : StorageJDBC.getStepEventData(pid, sid, eventSet);
    }

    // ----- step locks -----

    /**
     * Locks the step, waiting while another thread (in a cluster: another server) holds it.
     * Outside a cluster the lock is kept in memory, in a cluster in PRTSTEPLOCK.
     */
    public static void setStepLocked(String pid, String sid) throws ProcessException, ISRuntimeException
    {
        if (isInCluster) {
            StorageStepLock lock = new StorageStepLock(pid, sid);
            while (true) {
                try {
                    lock.acquire();
                    return;
                } catch (ProcessException e) {
                    // a failed insert with no lock row is a database failure, not a held lock
                    if (!StorageStepLock.isLocked(lock.lockId))
                        throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        }
        List<String> key = Arrays.asList(pid, sid);
        synchronized (stepLocks) {
            while (stepLocks.containsKey(key) && stepLocks.get(key) != Thread.currentThread()) {
                try {
                    stepLocks.wait();
                } catch (InterruptedException e) {
                }
            }
            stepLocks.put(key, Thread.currentThread());
        }
    }

    public static void setStepUnlocked(String pid, String sid) throws ProcessException, ISRuntimeException
    {
        if (isInCluster) {
            new StorageStepLock(pid, sid).release();
            return;
        }
        synchronized (stepLocks) {
            stepLocks.remove(Arrays.asList(pid, sid));
            stepLocks.notifyAll();
        }
    }

    /**
     * Runs one statement of CrossRef or the locks on the ProcessEngine pool with StorageJDBC's
     * retries, binding args in order; table names it for the timings. operation is 2 for a query,
     * which returns the first column of the first row (null if none); 0 (insert) or 3 (delete)
     * return the update count.
     */
    static Object runOnProcessEngine(String table, String sql, String handle, int operation, Object... args)
        throws ProcessException, ISRuntimeException
    {
        for (int exc = 0; exc < StorageJDBC.MAX_DB_RETRIES; exc++) {
            Connection conn = null;
            ResultSet set = null;
            try {
                conn = StorageJDBC.connectToProcessEngine();
                PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, sql, handle);
                for (int i = 0; i < args.length; i++) {
                    if (args[i] instanceof Integer)
                        stmt.setInt(i + 1, ((Integer) args[i]).intValue());
                    else
                        stmt.setString(i + 1, (String) args[i]);
                }
                if (operation != 2)
                    return Integer.valueOf(StorageJDBC.executeUpdate(conn, stmt, true, table, operation));
                set = StorageJDBC.executeQuery(stmt, table);
                return set.next() ? set.getString(1) : null;
            } catch (SQLException e) {
                if (!StorageJDBC.checkProcessEngineDBStatus(conn)) {
                    StorageJDBC.removeConnectionFromPool(conn, StorageJDBC.PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (exc + 1 == StorageJDBC.MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                StorageJDBC.wrapDBException(e);
            } finally {
                StorageJDBC.disposeProcessEngineConnection(conn, set);
            }
        }
        return null;
    }
}
