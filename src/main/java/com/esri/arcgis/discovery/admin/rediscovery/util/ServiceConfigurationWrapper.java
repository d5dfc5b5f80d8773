package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;

/**
 * Reads the configuration of a service from the site.
 */
public class ServiceConfigurationWrapper
{
    /**
     * Returns the service of the given folder, name and type, or null when the site has none.
     */
    public static Service getService(String folderName, String serviceName, String serviceType) throws Exception
    {
        return SiteManager.getInstance().getServiceManager().getService(folderName, serviceName, serviceType);
    }
}
