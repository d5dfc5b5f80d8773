package com.esri.arcgis.discovery.util;

/**
 * A lock held on a path, got from {@link LockManager}. Release it exactly once, in a finally block.
 */
public class Lock
{
    private final LockManager.PathLock pathLock;
    private final boolean exclusive;
    private boolean released = false;

    Lock(LockManager.PathLock pathLock, boolean exclusive)
    {
        this.pathLock = pathLock;
        this.exclusive = exclusive;
    }

    /** Gives the lock up; later calls do nothing. */
    public synchronized void release()
    {
        if (!released)
        {
            released = true;
            pathLock.release(exclusive);
        }
    }
}
