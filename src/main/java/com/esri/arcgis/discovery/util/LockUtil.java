package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;

/**
 * File reads, writes and deletes under a {@link LockManager} lock on the file.
 */
public class LockUtil
{
    /** How long to wait for a lock, in milliseconds. */
    private static final long LOCK_WAIT_MILLIS = 60000L;

    /** Reads the whole file; null when there is no such file (callers treat that as "nothing stored"). */
    public static String lockAndReadFileAsString(String path) throws IOException
    {
        Lock lock = lockOrThrow(LockManager.readLock(path, LOCK_WAIT_MILLIS), path);
        try
        {
            if (!new File(path).isFile())
            {
                return null;
            }
            return FileUtil.readFileAsString(path);
        }
        finally
        {
            lock.release();
        }
    }

    public static void lockAndWriteFile(String content, String path) throws IOException
    {
        Lock lock = lockOrThrow(LockManager.writeLock(path, LOCK_WAIT_MILLIS), path);
        try
        {
            FileUtil.writeStringToFile(path, content, true);
        }
        finally
        {
            lock.release();
        }
    }

    /** Writes the XML document to the file (see XMLUtil.writeXMLDocument). */
    public static void lockAndWriteXMLDocument(Document document, String path) throws Exception
    {
        Lock lock = lockOrThrow(LockManager.writeLock(path, LOCK_WAIT_MILLIS), path);
        try
        {
            XMLUtil.writeXMLDocument(document, path);
        }
        finally
        {
            lock.release();
        }
    }

    /** Deletes the file; returns true when it is gone. */
    public static boolean lockAndDeleteFile(File file) throws IOException
    {
        Lock lock = lockOrThrow(LockManager.writeLock(file.getPath(), LOCK_WAIT_MILLIS), file.getPath());
        try
        {
            return !file.exists() || file.delete();
        }
        finally
        {
            lock.release();
        }
    }

    private static Lock lockOrThrow(Lock lock, String path) throws IOException
    {
        if (lock == null)
        {
            throw new IOException("Timed out waiting for a lock on " + path);
        }
        return lock;
    }
}
