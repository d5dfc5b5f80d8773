package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The statuses of the jobs of one geoprocessing service's jobs directory, as the directory cleaner
 * sees them. The statuses are kept in a file in that directory (job name = status code); the cleaner
 * reads it when it starts on the directory and writes it back with store().
 *
 * Status codes: -1 = the job is unknown, 0 to 3 = the job has not finished, above 3 = it has finished
 * (FAILED is what the cleaner writes for a job that ran past its time).
 */
public class GPJobsCleanerStatusCache
{
    public static final String STATUS_FILE_NAME = "jobstatus.properties";
    public static final int UNKNOWN = -1;
    public static final int FAILED = 4;

    private final File serviceDirectory;
    private final File statusFile;
    private final long maxFileAgeMillis;
    private final long jobTimeoutMillis;
    private final Properties statuses = new Properties();
    private boolean changed = false;

    /**
     * @param serviceDirectory the service's jobs directory (one sub-directory per job)
     * @param maxFileAgeMillis how long a finished job is kept
     * @param jobTimeoutMillis how long a job may run (0: as long as a finished job is kept)
     */
    public GPJobsCleanerStatusCache(File serviceDirectory, long maxFileAgeMillis, long jobTimeoutMillis)
    {
        this.serviceDirectory = serviceDirectory;
        this.statusFile = new File(serviceDirectory, STATUS_FILE_NAME);
        this.maxFileAgeMillis = maxFileAgeMillis;
        this.jobTimeoutMillis = jobTimeoutMillis > 0 ? jobTimeoutMillis : maxFileAgeMillis;
        try
        {
            statuses.putAll(FileUtil.readProperties(statusFile));
        }
        catch (IOException e)
        {
            // an unreadable status file counts as none
        }
    }

    /** The status code of a job, UNKNOWN if the file holds none for it. */
    public int getStatus(String jobName)
    {
        String value = statuses.getProperty(jobName);
        if (value == null)
        {
            return UNKNOWN;
        }
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return UNKNOWN;
        }
    }

    /**
     * Whether a job's directory was last changed longer ago than allowed: the job timeout for a job
     * that has not finished, the maximum file age for one that has.
     */
    public boolean isJobExpired(String jobName)
    {
        File jobDirectory = new File(serviceDirectory, jobName);
        if (!jobDirectory.exists())
        {
            return false;
        }
        long limit = getStatus(jobName) <= 3 ? jobTimeoutMillis : maxFileAgeMillis;
        return System.currentTimeMillis() - jobDirectory.lastModified() > limit;
    }

    public void markFailed(String jobName)
    {
        statuses.setProperty(jobName, Integer.toString(FAILED));
        changed = true;
    }

    public void remove(String jobName)
    {
        if (statuses.remove(jobName) != null)
        {
            changed = true;
        }
    }

    /** Writes the statuses back to the directory's status file if they changed. */
    public void store()
    {
        if (!changed)
        {
            return;
        }
        try
        {
            FileUtil.writeProperties(statusFile, statuses);
            changed = false;
        }
        catch (IOException e)
        {
            // the directory is not writable: the statuses are kept in memory only
        }
    }
}
