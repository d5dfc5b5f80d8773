package com.esri.arcgis.discovery.admin.rediscovery.actors;

/**
 * The state of the geoprocessing job executor that the app server checks when it deploys,
 * undeploys, initializes and cleans services. Geoprocessing services run in service hosts like
 * every other service here, so the executor is always on: it is started and never disabled.
 */
public class GPJobExecutorSingleton
{
    static boolean isStarted()
    {
        return true;
    }

    static boolean isDisabled()
    {
        return false;
    }
}
