package com.wm.app.prt;

import com.wm.app.prt.storage.StorageLock;

/**
 * The status of a process instance as read from storage, with the process lock taken for it (null
 * when none was taken). StorageJDBC.releaseStatus saves the status and frees the lock.
 */
public class ProcessStatus
{
    private final String pid;
    private final int status;
    private StorageLock lock;

    public ProcessStatus(String pid, int status)
    {
        this.pid = pid;
        this.status = status;
    }

    public String getPid()
    {
        return pid;
    }

    public int getStatus()
    {
        return status;
    }

    public StorageLock getLock()
    {
        return lock;
    }

    public void setLock(StorageLock lock)
    {
        this.lock = lock;
    }
}
