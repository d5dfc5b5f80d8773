package com.esri.arcgis.discovery.admin.system.handlers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the in-memory cache of the SOAP handler's service configurations on this machine. The
 * managers clear it whenever services, clusters or machines change, so that the handler reads the
 * configurations afresh.
 */
public final class SoapConfigManager
{
    private static final Map<String, Object> soapCache = new ConcurrentHashMap<String, Object>();

    private SoapConfigManager()
    {
    }

    /** Drops every cached SOAP configuration. */
    public static void clearSoapCache()
    {
        soapCache.clear();
    }
}
