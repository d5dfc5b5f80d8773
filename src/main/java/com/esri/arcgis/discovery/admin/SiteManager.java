package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.impl.AdminTokenManager;
import com.esri.arcgis.discovery.admin.security.impl.FSPermissionManager;
import com.esri.arcgis.discovery.admin.services.ExtensionManager;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.LicenseManager;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The hub of the site. It opens the config store that its setting names (ConfigStoreFactory), creates
 * the site's managers and initializes each on that store, and hands them out to every part of the program.
 */
public class SiteManager
{
    /** How long, in milliseconds, a site-wide operation waits for a lock of the config store. */
    public static long _maxLockWaitTime = 5 * 60 * 1000;

    public static int guardCounter = 0;
    public static int branchFlag = 0;
    public static int toggleCount = 0;
    public static int flowCounter = 0;
    public static int flowControlCounter = 0;
    public static int toggleMode = 0;
    public static int flagCount = 0;
    public static int loopBreakFlag = 0;
    public static int A = 0;
    public static int y = 0;

    private static final SiteManager instance = new SiteManager();

    private final AtomicBoolean opened = new AtomicBoolean(false);
    private final Logger logger = LoggerFactory.getAdminLogger(
        PathFinder.getDefaultLogHomeDir(),
        PathFinder.getEtcDir(false),
        PathFinder.getDefaultStatsDir());
    private volatile ConfigStore configStore = null;
    private volatile boolean ready = false;
    private volatile long etag = 0;
    private PermissionManager permissionManager = null;
    private TokenManager adminTokenManager = null;
    private final AsyncJobsManager asyncJobsManager = new AsyncJobsManager();

    private SiteManager()
    {
    }

    /**
     * Returns the site, opening it on first use when the config store setting names a store.
     */
    public static SiteManager getInstance()
    {
        if (instance.opened.compareAndSet(false, true))
        {
            if (ConfigStoreFactory.isConnected())
            {
                instance.open();
            }
            else
            {
                instance.opened.set(false);
            }
        }
        return instance;
    }

    /**
     * Creates a site in the config store folder that the setting names: the folder and the site's
     * primary administrator; then opens the site.
     */
    public static SiteManager createSite(String username, String password) throws AdminException
    {
        ConfigStoreFactory.createConfigStoreRoot();
        User primarySiteAdministrator = new User(username);
        primarySiteAdministrator.setPassword(password);
        ConfigStoreFactory.getConfigStore().putSuperUser(primarySiteAdministrator);
        // a new site starts with the default security settings (SiteSecurityManager reads them once put)
        ConfigStoreFactory.getConfigStore().putSecurityConfig(new SecurityConfig());
        instance.disconnectFromSite();
        SiteManager site = getInstance();
        try
        {
            // a new site starts with the default REST handler settings
            site.getConfigStore().putHandlersConfigParams(RestConfigManager.getHandlerConfigParams());
        }
        catch (Exception e)
        {
            throw new AdminException(e);
        }
        return site;
    }

    private synchronized void open()
    {
        try
        {
            ConfigStore store = ConfigStoreFactory.getConfigStore();
            this.configStore = store;
            this.etag = System.currentTimeMillis();
            FSPermissionManager fsPermissionManager = new FSPermissionManager();
            this.permissionManager = fsPermissionManager;
            try
            {
                fsPermissionManager.initialize(store);
            }
            catch (Exception e)
            {
                logger.error(e);
            }
            AdminTokenManager tokenManager = new AdminTokenManager(store.getSiteKey());
            TokenManagerConfig tokenManagerConfig = store.getTokenManagerConfig();
            tokenManager.initialize(tokenManagerConfig == null ? null : tokenManagerConfig.getAllProperties(), null, null);
            this.adminTokenManager = tokenManager;
            for (ResourceManager manager : getResourceManagers())
            {
                try
                {
                    manager.initialize(store, this);
                }
                catch (Exception e)
                {
                    // a manager that can't start (e.g. ServiceManager without a licence) stays refused; the rest go on
                    logger.error(e);
                }
            }
            this.ready = true;
        }
        catch (Exception e)
        {
            this.ready = false;
            this.opened.set(false);
            logger.error(e);
        }
    }

    private ResourceManager[] getResourceManagers() throws AdminException
    {
        return new ResourceManager[] {
            getSystemManager(),
            getServerMachineManager(),
            getClusterManager(),
            getDataspaceManager(),
            getUploadsManager(),
            getSecurityManager(),
            getExtensionManager(),
            MetricManager.getInstance(),
            getServiceManager()
        };
    }

    /**
     * Opens the site again on the store that the setting names now, e.g. after this machine joined a site.
     */
    public synchronized void reinitialize() throws AdminException
    {
        disconnectFromSite();
        if (ConfigStoreFactory.isConnected() && opened.compareAndSet(false, true))
        {
            open();
        }
    }

    /**
     * Leaves the site: the managers keep no store until the site is opened again.
     */
    public synchronized void disconnectFromSite()
    {
        this.ready = false;
        this.configStore = null;
        this.opened.set(false);
    }

    /**
     * The config store of the site, or null while no site is open.
     */
    public ConfigStore getConfigStore()
    {
        return configStore;
    }

    public boolean isSiteConfigured()
    {
        return ConfigStoreFactory.isConnected();
    }

    public boolean isSiteReady()
    {
        return ready;
    }

    public boolean isSiteReadOnlyAndCopyLocal()
    {
        return false;
    }

    /**
     * Changes each time the site is opened, so that cached security state can tell it is stale.
     */
    public long getEtag()
    {
        return etag;
    }

    public ServerMachineManager getServerMachineManager()
    {
        return ServerMachineManager.getInstance();
    }

    public ClusterManager getClusterManager()
    {
        return ClusterManager.getInstance();
    }

    public SystemManager getSystemManager()
    {
        return SystemManager.getInstance();
    }

    public ServiceManager getServiceManager() throws AdminException
    {
        return ServiceManager.getInstance();
    }

    public DataspaceManager getDataspaceManager()
    {
        return DataspaceManager.getInstance();
    }

    public UploadsManager getUploadsManager()
    {
        return UploadsManager.getInstance();
    }

    public ExtensionManager getExtensionManager()
    {
        return ExtensionManager.getInstance();
    }

    public LicenseManager getLicenseManger()
    {
        return LicenseManager.getInstance();
    }

    public SiteSecurityManager getSecurityManager()
    {
        return SiteSecurityManager.getInstance();
    }

    public PlatformServicesManager getPlatformServicesManager()
    {
        return PlatformServicesManager.getInstance();
    }

    public AsyncJobsManager getAsyncJobsManager()
    {
        return asyncJobsManager;
    }

    public PermissionManager getPermissionManager()
    {
        return permissionManager;
    }

    public PermissionManager getPermissionManager(long siteEtag)
    {
        return permissionManager;
    }

    public TokenManager getAdminTokenManager()
    {
        return adminTokenManager;
    }
}
