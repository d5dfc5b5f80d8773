package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs admin operations as asynchronous jobs and keeps each job's status, step counts, messages and
 * result. A job runs the submitted method on its own thread; while it runs, that thread (and any thread
 * that adopts the job) sees the job through the static methods, which the job's steps use to report
 * progress and to learn of a cancellation.
 */
public class AsyncJobsManager
{
    private static final ThreadLocal<Job> currentJob = new ThreadLocal<Job>();
    private static final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();

    private final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
        PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable ->
    {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    public AsyncJobsManager()
    {
    }

    /**
     * Submits a method to run as a new job.
     *
     * @param name the operation's name
     * @param target the object the method is called on
     * @param method the method to run
     * @param args the method's arguments
     * @return the id of the new job
     * @throws AdminException if the job can't be submitted
     */
    public String submitOperation(String name, Object target, Method method, Object... args) throws AdminException
    {
        if (method == null)
        {
            throw new AdminException("No operation to submit");
        }
        final Job job = new Job(UUID.randomUUID().toString(), name);
        jobs.put(job.id, job);
        try
        {
            executor.submit(() -> run(job, target, method, args));
        }
        catch (RuntimeException e)
        {
            jobs.remove(job.id);
            throw new AdminException(e);
        }
        return job.id;
    }

    private void run(Job job, Object target, Method method, Object[] args)
    {
        currentJob.set(job);
        try
        {
            synchronized (job)
            {
                if (job.status == AsyncJobStatus.SUBMITTED)
                {
                    job.status = AsyncJobStatus.EXECUTING;
                }
            }
            Object result = method.invoke(target, args);
            synchronized (job)
            {
                if (result != null && job.result == null)
                {
                    job.result = result;
                }
                job.status = job.cancelled ? AsyncJobStatus.CANCELLED : AsyncJobStatus.COMPLETED;
            }
        }
        catch (Throwable t)
        {
            Throwable cause = t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
            synchronized (job)
            {
                if (job.cancelled || cause instanceof AsyncJobCancelledException)
                {
                    job.status = AsyncJobStatus.CANCELLED;
                }
                else
                {
                    job.status = AsyncJobStatus.FAILED;
                    job.messages.add(String.valueOf(cause.getLocalizedMessage()));
                }
            }
            logger.debug(cause);
        }
        finally
        {
            currentJob.remove();
        }
    }

    /**
     * Asks a job to stop: its next call of isJobCancelled(true) throws AsyncJobCancelledException.
     *
     * @return false if there is no unfinished job with that id
     */
    public boolean cancelJob(String jobId)
    {
        Job job = jobId == null ? null : jobs.get(jobId);
        if (job == null)
        {
            return false;
        }
        synchronized (job)
        {
            if (job.isDone())
            {
                return false;
            }
            job.cancelled = true;
            return true;
        }
    }

    /** Whether the calling thread runs inside an unfinished job. */
    public static boolean isJobAsync()
    {
        Job job = currentJob.get();
        if (job == null)
        {
            return false;
        }
        synchronized (job)
        {
            return !job.isDone();
        }
    }

    /** The id of the job the calling thread runs in, or null. */
    public static String getAsyncJobId()
    {
        Job job = currentJob.get();
        return job == null ? null : job.id;
    }

    /**
     * Makes the calling thread part of a job, so that the work it does for the job reports to it.
     */
    public static void adoptThread(String jobId)
    {
        Job job = jobId == null ? null : jobs.get(jobId);
        if (job == null)
        {
            currentJob.remove();
        }
        else
        {
            currentJob.set(job);
        }
    }

    /**
     * Whether the job of the calling thread was cancelled.
     *
     * @param throwIfCancelled throw AsyncJobCancelledException instead of returning true
     */
    public static boolean isJobCancelled(boolean throwIfCancelled)
    {
        Job job = currentJob.get();
        if (job == null)
        {
            return false;
        }
        boolean cancelled;
        synchronized (job)
        {
            cancelled = job.cancelled;
        }
        if (cancelled && throwIfCancelled)
        {
            throw new AsyncJobCancelledException(job.id);
        }
        return cancelled;
    }

    public static void setAsyncJobStatus(AsyncJobStatus status)
    {
        Job job = currentJob.get();
        if (job != null && status != null)
        {
            synchronized (job)
            {
                job.status = status;
            }
        }
    }

    public static void writeAsyncJobMessage(String message)
    {
        Job job = currentJob.get();
        if (job != null)
        {
            synchronized (job)
            {
                job.messages.add(message);
            }
        }
    }

    public static void writeAsyncJobResult(Object result)
    {
        Job job = currentJob.get();
        if (job != null)
        {
            synchronized (job)
            {
                job.result = result;
            }
        }
    }

    public static void writeAsyncJobTotalStepCount(int totalSteps)
    {
        Job job = currentJob.get();
        if (job != null)
        {
            synchronized (job)
            {
                job.totalSteps = totalSteps;
            }
        }
    }

    public static void incrementAsyncJobStepCount()
    {
        Job job = currentJob.get();
        if (job != null)
        {
            synchronized (job)
            {
                job.step++;
            }
        }
    }

    private static final class Job
    {
        final String id;
        final String name;
        AsyncJobStatus status = AsyncJobStatus.SUBMITTED;
        boolean cancelled = false;
        int totalSteps = 0;
        int step = 0;
        final List<String> messages = new ArrayList<String>();
        Object result = null;

        Job(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        boolean isDone()
        {
            return status == AsyncJobStatus.COMPLETED || status == AsyncJobStatus.FAILED
                || status == AsyncJobStatus.CANCELLED;
        }
    }
}
