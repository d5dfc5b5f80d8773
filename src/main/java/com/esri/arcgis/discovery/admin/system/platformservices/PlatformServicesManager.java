package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * The site's platform services, as registered in the config store, and their start and stop on
 * this machine. The configured state of a service is the one the config store keeps; its real-time
 * state is what the service reports on this machine.
 */
public class PlatformServicesManager
{
    private static final PlatformServicesManager instance = new PlatformServicesManager();

    private final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
        PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    private PlatformServicesManager()
    {
    }

    public static PlatformServicesManager getInstance()
    {
        return instance;
    }

    /** Every platform service registered with the site. */
    public PlatformService[] getServices() throws AdminException
    {
        PlatformService[] services = SiteManager.getInstance().getConfigStore().getAllPlatformServices();
        return services == null ? new PlatformService[0] : services;
    }

    /**
     * The configured state (from the config store) and the real-time state (on this machine) of a
     * registered platform service.
     */
    public Status getServiceStatusById(String id) throws AdminException
    {
        PlatformService service = getService(id);
        Status status = new Status();
        status.setConfiguredState(SiteManager.getInstance().getConfigStore().getPlatformServiceStatus(id));
        status.setRealTimeState(service.status());
        return status;
    }

    /** Stops a registered platform service on this machine; its configured state is not changed. */
    public State stopServiceLocal(String id) throws AdminException
    {
        PlatformService service = getService(id);
        if (!service.supportsStop())
        {
            return service.status();
        }
        return service.stop();
    }

    /** Starts a registered platform service on this machine; its configured state is not changed. */
    public State startServiceLocal(String id) throws AdminException
    {
        PlatformService service = getService(id);
        if (!service.supportsStart())
        {
            return service.status();
        }
        return service.start();
    }

    /** Stops every registered platform service on this machine that can be stopped. */
    public void stopAllServiceLocal() throws AdminException
    {
        AdminException failure = null;
        for (PlatformService service : getServices())
        {
            try
            {
                if (service.supportsStop())
                {
                    service.stop();
                }
            }
            catch (AdminException e)
            {
                logger.debug(e);
                failure = e;
            }
        }
        if (failure != null)
        {
            throw failure;
        }
    }

    private PlatformService getService(String id) throws AdminException
    {
        PlatformService service = id == null ? null : SiteManager.getInstance().getConfigStore().getPlatformService(id);
        if (service == null)
        {
            throw new AdminException("No platform service with id " + id);
        }
        return service;
    }
}
