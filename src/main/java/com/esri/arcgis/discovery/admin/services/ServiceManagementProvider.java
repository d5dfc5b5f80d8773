package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates and removes the services of a type on whatever runs them. ServiceManager hands
 * FeatureServer creation and every service removal to the provider that
 * ServiceManagementProviderFactory gives for the service type. A provider overrides the calls it
 * serves; the others do nothing.
 */
public interface ServiceManagementProvider
{
    /** Called once before the provider is used. */
    void initialize(ConfigStore configStore, DataspaceManager dataspaceManager);

    /** Creates the service in the folder; by default it is created with no extra parameters. */
    default void createService(String folderName, Service service) throws Exception
    {
        createService(folderName, service, new HashMap<String, Object>());
    }

    default void createService(String folderName, Service service, Map<String, Object> params) throws Exception
    {
    }

    default void deleteService(FQServiceName serviceName) throws Exception
    {
    }

    /** Called after the service has been removed from the config store. */
    default void deleteService(String folderName, Service service) throws Exception
    {
    }

    default void editService(String folderName, Service service) throws Exception
    {
    }

    default void startService(String folderName, Service service) throws Exception
    {
    }

    default void stopService(String folderName, Service service) throws Exception
    {
    }

    default void warmupService(String folderName, Service service) throws Exception
    {
    }
}
