package com.esri.arcgis.discovery.admin.system;

/**
 * The states of an asynchronous job kept by {@link AsyncJobsManager}.
 */
public enum AsyncJobStatus
{
    SUBMITTED,
    EXECUTING,
    CANCELLING,
    CANCELLED,
    COMPLETED,
    FAILED
}
