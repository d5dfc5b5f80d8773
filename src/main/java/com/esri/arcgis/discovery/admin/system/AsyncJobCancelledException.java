package com.esri.arcgis.discovery.admin.system;

/**
 * Thrown inside an asynchronous job when the job has been cancelled. It is unchecked: it passes the
 * {@code catch (AdminException)} blocks of the job's steps and reaches their {@code catch (Exception)}
 * blocks, which mark the job {@link AsyncJobStatus#CANCELLING}.
 */
public class AsyncJobCancelledException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public AsyncJobCancelledException(String jobId)
    {
        super(jobId);
    }
}
