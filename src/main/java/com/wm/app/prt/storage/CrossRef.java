package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.ModelIdentifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Correlation ids mapped to process instances, per mapping type (0 = EID, 1 = TN). A correlation
 * id maps to one instance. Persistent mappings are rows of WMPRTXREF, volatile ones live in
 * StorageMemory.
 */
public class CrossRef
{
    private static final String XREF_SEL
    = "select INSTANCEID from WMPRTXREF where EXTERNALID = ? and MAPPINGTYPE = ?";
    private static final String XREF_INS
    = "insert into WMPRTXREF (EXTERNALID,INSTANCEID,MAPPINGTYPE) values (?,?,?)";
    /** The second parameter is the pid followed by ":%", so a pid without an iteration matches all its iterations. */
    private static final String XREF_DEL
    = "delete from WMPRTXREF where INSTANCEID = ? or INSTANCEID like ?";

    private static final String WM_PRT_XREF = "WmPRTXref";

    /** Correlation id to the object that map synchronizes on. */
    private static final Map<String, Object> syncvars = Collections.synchronizedMap(new HashMap<String, Object>());

    /** The outcome of a map or lookup. */
    public static class Result
    {
        /** The instance the correlation id is mapped to. */
        public String pid;
        /** True when map has just mapped the correlation id; false when it was mapped already. */
        public boolean isnewpid;

        Result(String pid, boolean isnewpid)
        {
            this.pid = pid;
            this.isnewpid = isnewpid;
        }
    }

    private CrossRef()
    {
    }

    /**
     * Maps the correlation id eid to pidWithIter unless it is mapped already; in that case the
     * result holds the pid it has, with isnewpid false. The given callers pass false for the fourth
     * argument and it is not used; the model identifier is not used either.
     */
    public static Result map(int mappingType, String eid, String pidWithIter, boolean unused,
                             boolean volatileTracking, ModelIdentifier modelIdentifier)
        throws ProcessException, ISRuntimeException
    {
        if (volatileTracking) {
            String old = StorageMemory.mapCorrelation(mappingType, eid, pidWithIter);
            return old == null ? new Result(pidWithIter, true) : new Result(old, false);
        }
        Object sync;
        synchronized (syncvars) {
            sync = syncvars.get(eid);
            if (sync == null) {
                sync = new Object();
                syncvars.put(eid, sync);
            }
        }
        synchronized (sync) {
            String old = (String) Storage.runOnProcessEngine(WM_PRT_XREF, XREF_SEL, "XREF_SEL", 2, eid, Integer.valueOf(mappingType));
            if (old != null)
                return new Result(old.trim(), false);
            Storage.runOnProcessEngine(WM_PRT_XREF, XREF_INS, "XREF_INS", 0, eid, pidWithIter, Integer.valueOf(mappingType));
            return new Result(pidWithIter, true);
        }
    }

    /** The instance the correlation id is mapped to, or null. */
    public static Result lookup(int mappingType, String eid, boolean volatileTracking)
        throws ProcessException, ISRuntimeException
    {
        String pid = volatileTracking ? StorageMemory.lookupCorrelation(mappingType, eid)
            : (String) Storage.runOnProcessEngine(WM_PRT_XREF, XREF_SEL, "XREF_SEL", 2, eid, Integer.valueOf(mappingType));
        return pid == null ? null : new Result(pid.trim(), false);
    }

    /**
     * Removes the correlations of pid (of all its iterations when pid has none). True when one was
     * removed. The persistent form also drops the in-memory copy that establishCorrelation makes
     * for an instance whose model has no fragment loaded.
     */
    public static boolean unmap(String pid, boolean volatileTracking) throws ProcessException, ISRuntimeException
    {
        boolean inMemory = StorageMemory.unmapCorrelation(pid);
        if (volatileTracking)
            return inMemory;
        return ((Integer) Storage.runOnProcessEngine(WM_PRT_XREF, XREF_DEL, "XREF_DEL", 3, pid, pid + ":%")).intValue() > 0 || inMemory;
    }

    /** Forgets the synchronization object of a correlation id whose rows were removed. */
    public static void removeSyncVar(String cid)
    {
        syncvars.remove(cid);
    }
}
