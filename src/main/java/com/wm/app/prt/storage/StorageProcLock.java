package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;

import java.sql.Connection;

/**
 * Implements a storage-based process locking mechanism.
 *
 * Operations:
 *  - acquire process locks (one at a time)
 *  - release process locks (either one at a time, or all at once)
 *  - test whether process is locked or not
 */   
public class StorageProcLock extends StorageLock
{
  /**
   * Process locks and step locks live in separate tables, so the same lock ID can be held in both
   * at once.
   */
  private static final String INS_LOCK_PROC = 
    "insert into PRTPROCLOCK (LOCKID,LOCKSTART,SERVERID) values (?,?,?)";
  
  private static final String DEL_LOCK_PROC =
    "delete from PRTPROCLOCK where LOCKID = ?";
  
  /**
   * Removes every lock row with the given SERVERID, including ones not taken through this
   * instance.
   */
  private static final String DEL_ALL_LOCK_PROC =
    "delete from PRTPROCLOCK where SERVERID = ?";
  
  private static final String SEL_LOCK_PROC = 
    "select LOCKID from PRTPROCLOCK where LOCKID = ?";

  /**
   * Instantiates a new process-based lock for the specified lockID.
   */
  public StorageProcLock(String lockId) {
    super(lockId);
  }
  
  /**
   * Instantiates a new process-based lock for the specified process and step IDs.
   */
  public StorageProcLock(String pid, String sid) {
    // The ID comes from the shared createLockId, so a pid/sid pair gives the same key here as in
    // StorageStepLock.
    super(createLockId(pid, sid));
  }

  // Note: connection can be null
  public static void acquire(String lockId, Connection conn) throws ProcessException, ISRuntimeException {
    // The connection is passed through unchanged, so a caller may supply one or pass null.
    acquire(INS_LOCK_PROC, "INS_LOCK_PROC", lockId, conn);
  }
  
  // Note: connection can be null
  public void acquire(Connection conn) throws ProcessException, ISRuntimeException {
    acquire(lockId, conn);
  }

  public static boolean isLocked(String lockId) throws ISRuntimeException {
    return isLocked(SEL_LOCK_PROC, "SEL_LOCK_PROC", lockId);
  }
  
  public static void release(String lockId) throws ISRuntimeException {
    release(DEL_LOCK_PROC, "DEL_LOCK_PROC", lockId);
  }

  @Override
  public void release() throws ISRuntimeException {
    release(lockId);
  }
  
  public static void releaseAll() throws ISRuntimeException {
    releaseAll(DEL_ALL_LOCK_PROC, "DEL_ALL_LOCK_PROC");
  }
}
