package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.security.HashUtil;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read and write locks on file system paths that hold across threads and across the processes of this
 * installation. Within this JVM a read-write lock per path orders the threads; across processes a file lock
 * does: shared for readers, exclusive for writers. The lock files live in the "locks" folder of the runtime
 * directory (named by a hash of the locked path), so no extra file appears beside the locked one; other
 * machines that share the locked directory are not excluded by them.
 *
 * The methods return null when the lock cannot be had within the wait time.
 */
public class LockManager
{
    private static final long POLL_MILLIS = 50L;
    private static final Map<String, PathLock> LOCKS = new HashMap<String, PathLock>();

    /** Shared lock on the path, waiting up to timeoutMillis. */
    public static Lock readLock(String path, long timeoutMillis)
    {
        return acquire(path, false, timeoutMillis);
    }

    /** Exclusive lock on the path, waiting up to timeoutMillis. */
    public static Lock writeLock(String path, long timeoutMillis)
    {
        return acquire(path, true, timeoutMillis);
    }

    /** Exclusive lock on the path without waiting. */
    public static Lock tryWriteLock(String path)
    {
        return acquire(path, true, 0L);
    }

    /**
     * Exclusive lock on a path that stands for a whole store (for example its tag file), waiting up to
     * timeoutMillis; it excludes every other holder of a lock on that same path, in any process.
     */
    public static Lock globalLock(String path, long timeoutMillis)
    {
        return acquire(path, true, timeoutMillis);
    }

    private static Lock acquire(String path, boolean exclusive, long timeoutMillis)
    {
        PathLock pathLock = pathLock(path);
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMillis);
        try
        {
            if (pathLock.acquire(exclusive, deadline))
            {
                return new Lock(pathLock, exclusive);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    private static PathLock pathLock(String path)
    {
        String key = new File(path).getAbsoluteFile().toPath().normalize().toString();
        synchronized (LOCKS)
        {
            PathLock lock = LOCKS.get(key);
            if (lock == null)
            {
                lock = new PathLock(key);
                LOCKS.put(key, lock);
            }
            return lock;
        }
    }

    private static File lockFileOf(String path)
    {
        return new File(PathFinder.getRuntimeDir(false) + File.separator + "locks", HashUtil.getSHAHash(path) + ".lock");
    }

    /** The locks of one path: the in-JVM read-write lock and the shared or exclusive file lock. */
    static final class PathLock
    {
        private final String path;
        private final ReentrantReadWriteLock local = new ReentrantReadWriteLock();
        private FileChannel channel;
        private FileLock fileLock;
        private int holders = 0;

        PathLock(String path)
        {
            this.path = path;
        }

        boolean acquire(boolean exclusive, long deadline) throws InterruptedException
        {
            long wait = Math.max(0L, deadline - System.currentTimeMillis());
            java.util.concurrent.locks.Lock lock = exclusive ? local.writeLock() : local.readLock();
            if (!lock.tryLock(wait, TimeUnit.MILLISECONDS))
            {
                return false;
            }
            try
            {
                if (lockFile(exclusive, deadline))
                {
                    return true;
                }
            }
            catch (IOException e)
            {
                // treated as not had
            }
            catch (InterruptedException e)
            {
                lock.unlock();
                throw e;
            }
            lock.unlock();
            return false;
        }

        void release(boolean exclusive)
        {
            synchronized (this)
            {
                holders--;
                if (holders == 0)
                {
                    closeFile();
                }
            }
            if (exclusive)
            {
                local.writeLock().unlock();
            }
            else
            {
                local.readLock().unlock();
            }
        }

        /** Takes the file lock for the first holder; later readers share it. */
        private synchronized boolean lockFile(boolean exclusive, long deadline) throws IOException, InterruptedException
        {
            if (holders > 0)
            {
                // only readers can be here together (the in-JVM lock keeps writers alone)
                holders++;
                return true;
            }
            File file = lockFileOf(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory())
            {
                parent.mkdirs();
            }
            channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
            try
            {
                while (true)
                {
                    fileLock = channel.tryLock(0L, Long.MAX_VALUE, !exclusive);
                    if (fileLock != null)
                    {
                        holders = 1;
                        return true;
                    }
                    if (System.currentTimeMillis() >= deadline)
                    {
                        closeFile();
                        return false;
                    }
                    Thread.sleep(POLL_MILLIS);
                }
            }
            catch (IOException | InterruptedException e)
            {
                closeFile();
                throw e;
            }
        }

        private void closeFile()
        {
            try
            {
                if (fileLock != null)
                {
                    fileLock.release();
                }
                if (channel != null)
                {
                    channel.close();
                }
            }
            catch (IOException e)
            {
                // the lock goes with the channel anyway
            }
            fileLock = null;
            channel = null;
        }
    }
}
