package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Request;

/**
 * A request for the service with the fully qualified name fqsn.
 */
public class ServiceRequest
{
    public String fqsn;
    public Request request;
}
