package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.sds.SDSServiceProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the service-management provider for a service type. Feature services are run by the
 * spatial data store, so FeatureServer gets the SDSServiceProvider. ServiceManager keeps the
 * services of every other type in the config store itself, so those types get the
 * NoOpServiceManagementProvider. A provider is initialized once, on first use, until reset.
 */
public class ServiceManagementProviderFactory
{
    private ConfigStore configStore;

    private final SiteManager siteManager;

    private final Map<String, ServiceManagementProvider> providers = new HashMap<String, ServiceManagementProvider>();

    public ServiceManagementProviderFactory(ConfigStore configStore, SiteManager siteManager)
    {
        this.configStore = configStore;
        this.siteManager = siteManager;
    }

    public synchronized ServiceManagementProvider getServiceManagementProvider(String serviceType)
    {
        ServiceManagementProvider provider = providers.get(serviceType);
        if (provider == null)
        {
            if (GISServiceTypes.FeatureServer.toString().equals(serviceType))
            {
                provider = SDSServiceProvider.getInstance();
            }
            else
            {
                provider = new NoOpServiceManagementProvider();
            }
            provider.initialize(configStore, siteManager.getDataspaceManager());
            providers.put(serviceType, provider);
        }
        return provider;
    }

    /**
     * Forgets the providers handed out so far; the next ones are initialized with the site's
     * current config store.
     */
    public synchronized void reset() throws AdminException
    {
        providers.clear();
        configStore = siteManager.getConfigStore();
    }
}
