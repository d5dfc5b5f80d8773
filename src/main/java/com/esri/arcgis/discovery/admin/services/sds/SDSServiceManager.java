package com.esri.arcgis.discovery.admin.services.sds;

import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The site's side of the spatial data store's service catalog: the data store is handed this
 * manager when it starts and keeps in it the feature services it has read from the config store.
 * SDSServiceProvider clears a service's entry before the service is created or after it is deleted.
 */
public class SDSServiceManager
{
    private static final SDSServiceManager INSTANCE = new SDSServiceManager();

    private final Map<String, Service> serviceCache = new ConcurrentHashMap<String, Service>();

    private ConfigStore configStore;

    private SDSServiceManager()
    {
    }

    public static SDSServiceManager getInstance()
    {
        return INSTANCE;
    }

    /** Takes the config store the services are read from; services cached so far are dropped. */
    public synchronized void initialize(ConfigStore configStore)
    {
        this.configStore = configStore;
        this.serviceCache.clear();
    }

    public void clearServiceCache(String folderName, String serviceName)
    {
        this.serviceCache.remove(folderName + "/" + serviceName);
    }
}
