package com.esri.arcgis.discovery.admin.rediscovery.util;

/**
 * Asks the services manager to act on one service or on all of them.
 */
public class ManagementRequest
{
    /** What the request acts on. */
    public enum Resource
    {
        SERVICE,
        SERVICES_MANAGER
    }

    /** What the request asks for. */
    public enum Event
    {
        START,
        STOP,
        STATS,
        INITIALIZE,
        INITIALIZE_TEST
    }

    public String folderName;
    public String serviceName;
    public String serviceType;
    public Resource resource;
    public Event event;
    /** The id the request is logged under; null when the caller has none. */
    public String requestID;
}
