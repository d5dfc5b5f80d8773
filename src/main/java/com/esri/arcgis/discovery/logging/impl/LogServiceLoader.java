package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * Brings the logging service of this installation up and down: a LogService registered on the JMX platform
 * MBean server under the etc directory of the installation.
 */
public final class LogServiceLoader
{
    private LogServiceLoader()
    {
    }

    /**
     * Creates the logging service with those settings (the default ones when null), applies them and
     * registers it. Fails when one is registered already.
     */
    public static synchronized void createLogService(LogConfig config) throws Exception
    {
        LogService service = new LogService(PathFinder.getEtcDir(false), config);
        service.configure(service.getConfiguration());
        LogService.register(service);
    }

    /** Unregisters the logging service of this installation; nothing happens when none is registered. */
    public static synchronized void destroyLogService() throws Exception
    {
        LogService.unregister(PathFinder.getEtcDir(false));
    }
}
