package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;

/**
 * Implements a storage-based step locking mechanism.
 *
 * Operations:
 *  - acquire step locks (one at a time)
 *  - release step locks (either one at a time, or all at once)
 *  - test whether step is locked or not
 */   
public class StorageStepLock extends StorageLock
{
  /**
   * Step locks are kept apart from PRTPROCLOCK, so holding a step lock never blocks the process
   * lock with the same ID.
   */
  private static final String INS_LOCK_STEP = 
    "insert into PRTSTEPLOCK (LOCKID,LOCKSTART,SERVERID) values (?,?,?)";
  
  private static final String DEL_LOCK_STEP =
    "delete from PRTSTEPLOCK where LOCKID = ?";
  
  /**
   * Deletes only rows with the given SERVERID; locks recorded under other server IDs stay.
   */
  private static final String DEL_ALL_LOCK_STEP =
    "delete from PRTSTEPLOCK where SERVERID = ?";
  
  private static final String SEL_LOCK_STEP = 
    "select LOCKID from PRTSTEPLOCK where LOCKID = ?";

  /**
   * Instantiates a new step-based lock for the specified lockID.
   */
  public StorageStepLock(String lockId) {
    super(lockId);
  }
  
  /**
   * Instantiates a new step-based lock for the specified process and step IDs.
   */
  public StorageStepLock(String pid, String sid) {
    super(createLockId(pid, sid));
  }
  
  public static void acquire(String lockId) throws ProcessException, ISRuntimeException {
    // Always passes a null connection; unlike process locks, callers cannot supply one.
    acquire(INS_LOCK_STEP, "INS_LOCK_STEP", lockId, null);
  }
  
  public void acquire() throws ProcessException, ISRuntimeException {
    acquire(lockId);
  }

  public static boolean isLocked(String lockId) throws ISRuntimeException {
    return isLocked(SEL_LOCK_STEP, "SEL_LOCK_STEP", lockId);
  }
  
  public static void release(String lockId) throws ISRuntimeException {
    release(DEL_LOCK_STEP, "DEL_LOCK_STEP", lockId);
  }
  
  @Override
  public void release() throws ISRuntimeException {
    // Deletes by ID alone, so the row goes whether or not this instance acquired it.
    release(lockId);
  }
  
  public static void releaseAll() throws ISRuntimeException {
    releaseAll(DEL_ALL_LOCK_STEP, "DEL_ALL_LOCK_STEP");
  }
}
