package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Response;

/**
 * The response of a service (or of the catalog) to a ServiceRequest.
 */
public class ServiceResponse
{
    public Response response;
}
