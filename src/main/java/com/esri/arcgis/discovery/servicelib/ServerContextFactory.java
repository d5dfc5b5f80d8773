package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.admin.rediscovery.util.ArcSOCManager;

/**
 * The server contexts of this machine: the service host processes the app server runs.
 */
public class ServerContextFactory
{
    /**
     * The class path the server's own processes run with: that of this process, which holds this
     * project's classes and the libraries they use.
     */
    public static String getServerImplClassPath()
    {
        return System.getProperty("java.class.path");
    }

    /**
     * Ends the service host process that has the given context id, when it still runs.
     */
    public static void terminateContext(String contextID) throws Exception
    {
        ArcSOCManager.terminate(contextID);
    }
}
