package com.esri.arcgis.discovery.admin.rediscovery.actors;

/**
 * The state of the geoprocessing job executor that the app server checks when it deploys,
 * undeploys, initializes and cleans services. Geoprocessing services run in service hosts like
 * every other service here, so the executor is always on: c() (running) holds, b() (disabled)
 * does not.
 */
public class GPJobExecutorSingleton
{
    static boolean c()
    {
        return true;
    }

    static boolean b()
    {
        return false;
    }
}
