package com.esri.arcgis.discovery.admin.rediscovery.util;

/**
 * The answer to a ManagementRequest: whether it succeeded, and what it gives back (the
 * statistics of a service as a JSONObject, or null).
 */
public class ManagementResponse
{
    public enum ResponseStatus
    {
        SUCCEEDED,
        FAILED
    }

    public ResponseStatus messageResponseStatus;
    public Object response;
}
