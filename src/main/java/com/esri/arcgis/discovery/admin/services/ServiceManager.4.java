package com.esri.arcgis.discovery.admin.services;
import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.admin.util.FileExtensionWhitelist;
import com.esri.arcgis.discovery.admin.util.HttpException;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * <code>ServiceManager</code> implements {@link ResourceManager} to manage
 * the configuration and status of {@link Service}s.
 */
public class ServiceManager implements ResourceManager
{
    private ConfigStore configStore                    = null;
    private ClusterManager clusterManager              = null;
    private SiteManager siteManager                    = null;
    private ServerMachineManager serverMachineManager  = null;
    private License license                            = null;
    protected Logger logger = LoggerFactory.getAdminLogger(
        PathFinder.getDefaultLogHomeDir(),
        PathFinder.getEtcDir(false),
        PathFinder.getDefaultStatsDir());
    /**
     * Read when the manager is constructed; a missing or non-numeric property makes Long.parseLong
     * throw a NumberFormatException.
     */
    private long pollIntervalMillis = Long.parseLong(AdminProperties.get(ServiceManager.strings[81]));
    private String adminUser = AdminProperties.get(ServiceManager.strings[80]);
    private String adminPassword;
    
    /**
     * Consulted by uploadServiceItem before anything is written to the store.
     */
    FileExtensionWhitelist fileExtensionWhitelist =
    	new FileExtensionWhitelist(AdminProperties.get(ServiceManager.strings[79]), "uploadItemInfoFileExtenstionWhitelist");

    private static final String[] strings;


    /**
     * Returns the uploaded content of a service item.
     * @param serviceFolderName the folder name of the service.
     * @param serviceName the service name.
     * @param serviceType the service type.
     * @param filepath path of the uploaded content.
     * @return the {@link ServiceItemInfo.UploadContent}.
     * @throws AdminException if the content could not be read.
     */
    public ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String serviceFolderName, String serviceName, String serviceType, String filepath)
    throws AdminException
    {
        // The folder name is not checked and may be null here, unlike in deleteServiceItemInfo.
        Args.checkForNull(serviceName, serviceType);

        String fqName = ServiceNameBuilder.buildClassicFQServiceName(serviceFolderName, serviceName, serviceType);
        try {
            return configStore.getServiceItemInfoUploadedContent(serviceFolderName, serviceName, serviceType, filepath);
        } catch (AdminException ae) {
            logger.log(Level.VERBOSE, AgsadminLogCode.FAILED_TO_GET_SERVICE_ITEM_INFO.params(fqName), ae);
            throw ae;
        } catch (Exception e) {
            LogCode lc = AgsadminLogCode.FAILED_TO_GET_SERVICE_ITEM_INFO.params(fqName);
            logger.log(Level.VERBOSE, lc, e);
            throw new AdminException(lc, e);
        }
    }


    /**
    * Uploads a data item of the {@link ServiceItemInfo} associated with a {@link Service}
    * into the given folder. The file name must have a whitelisted extension.
    * @param serviceFolderName the folder name of the service.
    * @param serviceName the service name.
    * @param serviceType the service type.
    * @param folderpath the folder path to the <i>folder</i> that contains the data item.
    * @param filename the name of the data item file.
    * @param finstream the <code>java.io.InputStream</code> that contains the bits associated with the data item.
    * @throws AdminException if the extension is not allowed or the upload fails.
    */
    public void uploadServiceItem(String serviceFolderName, String serviceName, String serviceType, String folderpath, String filename, InputStream finstream)
    throws AdminException
    {
        Args.checkForNull(new Object[] { serviceName, serviceType, folderpath, filename });

        String fqName = ServiceNameBuilder.buildClassicFQServiceName(serviceFolderName, serviceName, serviceType);
        try {
            // A disallowed extension throws here, before any data reaches the store, and is logged
            // as an upload failure.
            fileExtensionWhitelist.assertValidExtension(filename);
            this.configStore.uploadServiceItemInfoData(serviceFolderName, serviceName, serviceType, folderpath, filename, finstream, true);
        } catch (AdminException ae) {
            logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPLOAD_SERVICE_ITEM_INFO.params(filename, fqName), ae);
            throw ae;
        } catch (Exception e) {
            LogCode lc = AgsadminLogCode.FAILED_TO_UPLOAD_SERVICE_ITEM_INFO.params(filename, fqName);
            logger.log(Level.WARNING, lc, e);
            throw new AdminException(lc, e);
        }
    }

    /**
     * Deletes the item associated with a {@link ServiceItemInfo} of a {@link Service}.
     * @param folderName the folder name of the service; must not be <code>null</code>.
     * @param serviceName the service name.
     * @param serviceType the service type.
     * @throws AdminException if the item could not be deleted.
     */
    public void deleteServiceItemInfo(String folderName, String serviceName, String serviceType)
    throws AdminException
    {
        // All three parts are required, the folder included.
        Args.checkForNull(new Object[] { folderName, serviceName, serviceType });

        String fqName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
        try {
            this.configStore.deleteServiceItemInfo(folderName, serviceName, serviceType);
        } catch (AdminException ae) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_DELETE_SERVICE_ITEM_INFO.params(fqName), ae);
            throw ae;
        } catch (Exception e) {
            LogCode lc = AgsadminLogCode.FAILED_TO_DELETE_SERVICE_ITEM_INFO.params(fqName);
            logger.log(Level.SEVERE, lc, e);
            throw new AdminException(lc, e);
        }
    }

    /**
     * Returns a reference to a {@link Service} corresponding to the given name and type.
     * @param folderName the folder name of the service.
     * @param serviceName The service name.
     * @param serviceType The service type.
     * @return <code>com.esri.arcgis.discovery.admin.services.Service</code> reference to service
     * description.
     * @throws AdminException if the service could not be read.
     */
    public Service
    getService(String folderName, String serviceName, String serviceType)
    throws AdminException
    {
        Args.checkForNull(serviceName, serviceType);

        String fqName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
        try {
            Service service = this.configStore.getService(folderName, serviceName, serviceType);
            // Only services of the type strings[43] get indexing options merged in, and only when
            // both the options map and the service's existing properties are non-empty.
            if ((service != null) && (service.getType().toLowerCase().equalsIgnoreCase(strings[43]))) {
                // copy three entries of the map into the service properties, missing ones as ""
                Map map = readIndexingOptions(folderName, serviceName, serviceType);
                // Each of the three keys is always written when merging, so a missing or empty
                // option overwrites any existing property with "".
                if ((map != null) && (!map.isEmpty()) && (!service.getServiceProperties().isEmpty())) {
                    String firstValue = (String)map.get(strings[72]);
                    service.setServiceProperty(strings[72], (firstValue != null && firstValue.length() > 0) ? firstValue : "");

                    String secondValue = (String)map.get(strings[74]);
                    service.setServiceProperty(strings[74], (secondValue != null && secondValue.length() > 0) ? secondValue : "");

                    String thirdValue = (String)map.get(strings[70]);
                    service.setServiceProperty(strings[70], (thirdValue != null && thirdValue.length() > 0) ? thirdValue : "");
                }
            }
            return service;
        } catch (AdminException ae) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVICE_CONFIG.params(fqName), ae);
            throw ae;
        } catch (Exception e) {
            LogCode lc = AgsadminLogCode.FAILED_TO_RETURN_SERVICE_CONFIG.params(fqName);
            logger.log(Level.SEVERE, lc, e);
            throw new AdminException(lc, e);
        }
    }


    /**
     * Gets the service when the site uses {@link AuthenticationMode#ARCGIS_PORTAL_TOKEN}
     * authentication. With another authentication mode, or when ADMINISTER is requested,
     * the service is returned as is. Otherwise access is checked against the ArcGIS Portal,
     * with the privilege computed for the caller's credentials or through the portal items
     * listed in the service's portal properties.
     * @param folderName The folder name of the service.
     * @param serviceName the service name.
     * @param serviceType the service type.
     * @param requestedPriv the requested privilege; ACCESS when <code>null</code>.
     * @param requestProperties may contain entries for the user and password.
     * @return a {@link Service} reference if the credentials allow access to it, else <code>null</code>.
     * @throws AdminException if the service or the access could not be determined.
     */
    public Service
    getServiceInFederatedMode(String folderName, String serviceName, String serviceType, Privilege requestedPriv, Map<String, String> requestProperties)
    throws AdminException
    {
        boolean isThisTesting = Service.debugFlag;
        Args.checkForNull(serviceName, serviceType);

        String fqName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
        try {
            Privilege privilege = requestedPriv;
            if (privilege == null) privilege = Privilege.ACCESS;

            Service srv = getService(folderName, serviceName, serviceType);
            // When no MapServer of this name exists, a FeatureServer with the same folder and name
            // stands in for it, so the access checks below may apply to a FeatureServer.
            if ((srv == null) && (serviceType.equalsIgnoreCase(String.valueOf(GISServiceTypes.MapServer)))) {
                srv = getService(folderName, serviceName, String.valueOf(GISServiceTypes.FeatureServer));
            }
            // ADMINISTER requests skip every portal check and return whatever was found, including
            // null.
            if (privilege == Privilege.ADMINISTER) return srv;

            SecurityConfig secConfig = this.siteManager.getSecurityManager().getSecurityConfig();
            // Outside portal token authentication there is no per-service check here; the lookup
            // result is the answer.
            if ((secConfig.getAuthMode() != AuthenticationMode.ARCGIS_PORTAL_TOKEN) ) return srv;
            else if ((folderName != null) && (folderName.equalsIgnoreCase(ServiceManager.strings[30]))) {
                if ((privilege != Privilege.ACCESS)) return srv;
            }

            
            ArcGISPortal portal = ArcGISPortal.getArcGISPortal(secConfig);
            // Without a configured portal nothing can be verified, so access is denied by
            // returning null.
            if (portal == null) 	return null;

            String userName = null;
            String password = null;

            if (requestProperties != null) {
                userName = (String)requestProperties.get(ServiceManager.strings[5]);
                password = (String)requestProperties.get(ServiceManager.strings[7]);
            }

            // When the portal authorizes through federation, the caller's privilege is not
            // computed, and the decision rests only on the portal item checks below.
            if (! portal.isAuthorizeUsingFederation() ) {
                AdminOperationContext context = AdminOperationContextManager.getContext();

                // Credentials from the operation context are used only when the request properties
                // supplied neither a user name nor a password.
                if ((userName == null) && (password == null) && (context != null))
                {
                    Map requestPropsMap = context.getAllRequestProperties();
                    String sharedPrivilege = (String)requestPropsMap.get(ServiceManager.strings[22]);
                    // A shared privilege of ADMINISTER in the context grants access outright; a
                    // value that is not a Privilege name makes valueOf throw, and the outer
                    // handler wraps that as an AdminException.
                    if ((sharedPrivilege != null) && (Privilege.valueOf(sharedPrivilege) == Privilege.ADMINISTER)) return srv;
                    userName = (String)requestPropsMap.get(ServiceManager.strings[5]);
                    password = (String)requestPropsMap.get(ServiceManager.strings[7]);
                }

                Privilege userPrivilege = portal.computePrivilegeForUser(userName, password);
                logger.debug(ServiceManager.strings[21] + userPrivilege);

                // An ADMINISTER user gets the service directly; PUBLISH is enough only inside the
                // folder named by strings[30].
                if (userPrivilege == Privilege.ADMINISTER) return srv;
                else if ((folderName != null) && (folderName.equalsIgnoreCase(ServiceManager.strings[30])))
                {
                    if (userPrivilege == Privilege.PUBLISH) {
                        logger.debug(ServiceManager.strings[31]);
                        return srv;
                    }
                }

            }
            try
            {
                // A first pass asks the portal for each listed item with the caller's credentials;
                // one readable item is enough.
                if (hasPortalItemAccess(srv, portal, userName, password)) {
                    return srv;
                }
            } catch (HttpException he) {
                // A 403 from the portal is a plain denial, logged as a warning with null returned;
                // any other HTTP failure goes on to the outer handlers.
                if (he.getCode() == 403)
                {
                    logger.log(Level.WARNING, AgsadminLogCode.INSUFFICIENT_CREDENTIALS_TO_ACCESS_SERVICE.params(ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType)), new String[0]);
                    return null;
                }
                throw he;
            }

            // Every listed item id maps to the same service, so any id the portal confirms returns
            // that service.
            Map itemIdToSrvMap = new HashMap();
            boolean found = false;
            PortalProperties pp = srv.getPortalProperties();
            // A service without portal properties or without the strings[4] list is denied.
            if ((pp == null) || (!pp.has(ServiceManager.strings[4]))) return null;

            JSONArray jsonArray = pp.getJSONArray(ServiceManager.strings[4]);
            for (int i = 0; i < jsonArray.length(); i++) {
                String itemID = jsonArray.getJSONObject(i).optString(ServiceManager.strings[6]);
                if (itemID != null) {
                    itemIdToSrvMap.put(itemID, srv);
                    found = true;
                }
                // With Service.debugFlag set, only the first listed item is considered; the same
                // flag limits the other loops in this class to one pass.
                if (isThisTesting) break;
            }
            if (found == false) return null;

            // PUBLISH asks the portal for edit access on the items; every other privilege asks for
            // read access only.
            boolean editMode = privilege == Privilege.PUBLISH ? true : false;

            // The first returned id that was asked about grants access; an empty result denies it
            // with null.
            for (Iterator iter = portal.checkAccessOnItems(new ArrayList(itemIdToSrvMap.keySet()), editMode, false, userName, password).iterator(); iter.hasNext(); ) {
                String itemID = (String)iter.next();
                if (itemIdToSrvMap.containsKey(itemID)) return (Service)itemIdToSrvMap.get(itemID);
                if (isThisTesting) break;
            }
            return null;
        } catch (AdminException ae) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVICE_CONFIG.params(fqName), ae);
            throw ae;
        } catch (Exception e) {
            LogCode lc = AgsadminLogCode.FAILED_TO_RETURN_SERVICE_CONFIG.params(fqName);
            logger.log(Level.SEVERE, lc, e);
            throw new AdminException(lc, e);
        }
    }

    // True when the portal returns one of the service's items for these credentials.
    private boolean hasPortalItemAccess(Service srv, ArcGISPortal portal, String userName, String password)
    throws Exception
    {
        boolean isThisTesting = Service.debugFlag;
        PortalProperties pp = srv.getPortalProperties();
        if ((pp == null) || (!pp.has(strings[4]))) return false;

        JSONArray jsonArray = pp.getJSONArray(strings[4]);
        for (int i = 0; i < jsonArray.length(); i++) {
            String itemID = jsonArray.getJSONObject(i).optString(strings[6]);
            if ((itemID != null) && (portal.getItem(itemID, userName, password).optString(strings[41]) != null)) {
                return true;
            }
            if (isThisTesting) break;
        }
        return false;
    }

    /**
     * Checks to see if the {@link Service} is ArcObjects based.
     * @param folderName the folder which contains the service.
     * @param srv the {@link Service} that we check on
     * @return true if the service is an ArcObjects based service with instances per node.
     */
    public boolean isArcobjectsBasedService(String folderName, Service srv)
        throws AdminException
    {
        Args.checkForNull(new Object[] { srv });

        // A service counts as ArcObjects based only with provider strings[85] and a positive
        // per-node instance limit; a limit of 0 returns false.
        return (srv.getProvider().equals(strings[85])) && (srv.getMaxInstancesPerNode() > 0);
    }

    /**
     * Returns the {@link Status} for a Service.
     * @param folderName the folder name of the service.
     * @param serviceName contains the service name.
     * @param serviceType contains the service type.
     * @return com.esri.arcgis.discovery.admin.Status
     * @throws AdminException if the status could not be determined.
     */
    public Status
    getServiceStatus(String folderName, String serviceName, String serviceType)
    throws AdminException
    {
        Args.checkForNull(serviceName, serviceType);

        String fqName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);

        try {
            // Any failure here, AdminException included, is logged and wrapped again under
            // SERVICE_STATUS_FAILED.
            return getServiceStatus(folderName, getServiceOrFail(folderName, serviceName, serviceType));
        } catch (Exception e) {
            LogCode lc = AgsadminLogCode.SERVICE_STATUS_FAILED.params(fqName);
            logger.log(Level.SEVERE, lc, e);
            throw new AdminException(lc, e);
        }
    }

    /**
     * Returns the {@link Status} for the {@link Service}.
     * @param folderName the folder name.
     * @param srv the {@link Service} we are checking on.
     * @return the status.
     * @throws AdminException if the status could not be determined.
     */
    public Status
    getServiceStatus(String folderName, Service srv)
    throws AdminException
    {
        // Only machines the manager reports as available are consulted.
        return getServiceStatus(folderName, srv, this.serverMachineManager.getAvailableServerMachines());
    }

    /**
     * Returns the {@link Status} for the {@link Service}.
     * @param folderName the folder name.
     * @param srv the {@link Service} we are checking on.
     * @param allServerMachinesConfigs set of {@link ServerMachineConfig}s if available.
     * @return the status.
     * @throws AdminException if the status could not be determined.
     */
    public Status
    getServiceStatus(String folderName, Service srv, Map<String, ServerMachineConfig> allServerMachinesConfigs)
    throws AdminException
    {
        boolean isThisTesting = Service.debugFlag;
        Args.checkForNull(srv);

        String fqName = ServiceNameBuilder.buildClassicFQServiceName(folderName, srv.getName(), srv.getType());

        try {
            Status status = new Status();
            status.setConfiguredState(srv.getConfiguredState());

            // Other services report their configured state as the real-time state, without asking
            // any machine.
            if (!isArcobjectsBasedService(folderName, srv)) {
                status.setRealTimeState(srv.getConfiguredState());
                return status;
            }

            // An ArcObjects service with no cluster cannot be running anywhere, so it is reported
            // STOPPED.
            if (srv.getClusterName() == null) {
                status.setRealTimeState(com.esri.arcgis.discovery.admin.State.STOPPED);
                return status;
            }

            AppServer appServer = getAppServer();
            // Stays STOPPED when the cluster is unknown, has no machines, or no machine reports
            // the service started.
            com.esri.arcgis.discovery.admin.State appServerState = com.esri.arcgis.discovery.admin.State.STOPPED;

            Cluster cluster = this.clusterManager.getCluster(srv.getClusterName());
            if (cluster != null) {
                String[] machineNames = cluster.getMachines();
                for (String machineName : machineNames) {
                    ServerMachineConfig serverMachineConfig = null;

                    // With no machine map every cluster machine is looked up one by one; with a
                    // map, machines missing from it are skipped as if unavailable.
                    if (allServerMachinesConfigs == null) {
                        serverMachineConfig = this.serverMachineManager.getServerMachineConfig(machineName);
                    } else if (allServerMachinesConfigs.containsKey(machineName)) {
                        serverMachineConfig = allServerMachinesConfigs.get(machineName);
                    }

                    // started on any machine of the cluster
                    if (serverMachineConfig != null && appServer.isServiceStartedOnMachine(folderName,
                            srv.getName(), srv.getType(), this.adminUser, this.adminPassword,
                            serverMachineConfig) != -1) {
                        appServerState = com.esri.arcgis.discovery.admin.State.STARTED;
                        if (!isThisTesting) break;
                    }
                    if (isThisTesting) break;
                }
            }
            status.setRealTimeState(appServerState);
            return status;
        } catch (AdminException ae) {
            logger.log(Level.SEVERE, AgsadminLogCode.SERVICE_STATUS_FAILED.params(fqName), ae);
            throw ae;
        } catch (Exception e) {
            LogCode lc = AgsadminLogCode.SERVICE_STATUS_FAILED.params(fqName);
            logger.log(Level.SEVERE, lc, e);
            throw new AdminException(lc, e);
        }
    }

    /**
     * Returns the {@link Status} for the list of {@link Service}s.
     * @param folderName the name of the folder for the services.
     * @param srvs the {@link Service}s we are checking status on.
     * @return the Map that associates the service name key with the {@link Status}.
     * @throws AdminException
     */
    public Map<String, Status> getStatusForServices(String folderName, Service[] srvs)
    throws AdminException
    {
        boolean isThisTesting = Service.debugFlag;
        // Worker threads write into this map concurrently, so it must be a concurrent map.
        Map statuses = new ConcurrentHashMap();
        // An empty array returns an empty map without creating a pool.
        if (srvs.length <= 0) return statuses;

        ExecutorService pool = null;
        try {
            // At most five status queries run at the same time.
            pool = Executors.newFixedThreadPool(5);
            List futures = new ArrayList(srvs.length);
            for (Service service : srvs) {
                futures.add(pool.submit(new StatusTask(folderName, service, statuses)));
                if (isThisTesting) break;
            }
            for (Iterator iter = futures.iterator(); iter.hasNext(); ) {
                Future future = (Future)iter.next();
                try
                {
                    // Every task is awaited before returning; failures are ignored, so a service
                    // whose status failed has no entry in the result.
                    future.get();
                } catch (Exception e) {}
                if (isThisTesting) break;
            }
        } finally {
            // All tasks have been awaited by now, so shutdown only releases the worker threads.
            pool.shutdown();
        }
        return statuses;
    }

    /**
     * Removes all references to the specified cluster from service configurations
     * and marks those services as stopped.
     * @param clusterName the name of the {@link Cluster} to remove from service configurations.
     * @throws AdminException if the configurations could not be updated.
     */
    public void removeClusterReferences(String clusterName)
    throws AdminException
    {
        boolean isThisTesting = Service.debugFlag;
        Args.checkForNull(clusterName);

        try {
            Folder[] folders = this.configStore.getAllFolders();
            for (Folder folder : folders) {
                Service[] services = this.configStore.getAllServices(folder.getName());
                for (Service service : services) {
                    // Cluster names match without regard to case.
                    if ((service.getClusterName() != null) &&
                            (service.getClusterName().equalsIgnoreCase(clusterName))) {
                        // The reference is cleared to an empty string and the service is stopped,
                        // then each changed service is saved on its own, so a failure midway
                        // leaves earlier services already updated.
                        service.setClusterName("");
                        service.setConfiguredState(com.esri.arcgis.discovery.admin.State.STOPPED);
                        this.configStore.putService(folder.getName(), service);
                    }
                    if (isThisTesting) break;
                }
                if (isThisTesting) break;
            }
        } catch (AdminException ae) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_REMOVE_CLUSTER_REF_FROM_SERVICES.params(clusterName), ae);
            throw ae;
        } catch (Exception e) {
            LogCode lc = AgsadminLogCode.FAILED_REMOVE_CLUSTER_REF_FROM_SERVICES.params(clusterName);
            logger.log(Level.SEVERE, lc, e);
            throw new AdminException(lc, e);
        }
    }

    /**
     * Fills the shared map for one service; the key comes from buildFQServiceNameKey, not from the
     * classic name used in log messages.
     */
    private final class StatusTask implements Callable<Void> {
        String folderName = null;
        Service service   = null;
        Map<String, Status> statusMap = null;

        private StatusTask(String folderName, Service srv, Map<String, Status> statusMap) {
            this.folderName = folderName;
            this.service = srv;
            this.statusMap = statusMap;
        }

        @Override
        public Void call()
        {
            try {
                Status newStatus = ServiceManager.this.getServiceStatus(this.folderName, this.service);

                this.statusMap.put(ServiceNameBuilder.buildFQServiceNameKey(this.folderName, this.service.getName(), this.service.getType()), newStatus);
            }
            catch (AdminException e) {}
            return null;
        }

    }

    /**
     * Gives the default {@link Service} for the specified type.
     * @param serviceType the type of service required.
     * @return the default Service.
     * @throws AdminException if the type information could not be read.
     */
    public Service getDefaultService(String serviceType)
    throws AdminException
    {
        Args.checkForNull(new Object[] { serviceType });

        try {
            TypeManager typeManager = getTypeManager();
            // The default configuration is built from the registered type information; an unknown
            // type surfaces as an AdminException.
            return new Service(typeManager.getServiceTypeInfo(serviceType));
        } catch (Exception e) {
            LogCode lc = AgsadminLogCode.FAILED_TO_RETURN_DEF_SERVICE_CONFIGURATION.params(serviceType);
            logger.log(Level.SEVERE, lc, e);
            throw new AdminException(lc, e);
        }
    }

    /**
     * Gets the {@link ServiceStatInfo} for the named service on all available machines.
     * @throws AdminException
     */
    public ServiceStatInfo[] getServiceStats(String serviceFolderName, String serviceName, String serviceType)
    throws AdminException
    {
        Args.checkForNull(serviceName, serviceType);

        String fqName = ServiceNameBuilder.buildClassicFQServiceName(serviceFolderName, serviceName, serviceType);

        try {
            // Lookup failures, including a missing service, are logged under
            // SERVICE_STATUS_FAILED.
            return getServiceStats(serviceFolderName, getServiceOrFail(serviceFolderName, serviceName, serviceType));
        } catch (Exception e) {
            LogCode lc = AgsadminLogCode.SERVICE_STATUS_FAILED.params(fqName);
            logger.log(Level.SEVERE, lc, e);
            throw new AdminException(lc, e);
        }
    }

    /**
     * Gets the {@link ServiceStatInfo} for this {@link Service} on all available machines.
     * @param serviceFolderName the name of the folder corresponding to the service.
     * @param service the {@link Service} requested.
     * @throws AdminException
     */
    public ServiceStatInfo[] getServiceStats(String serviceFolderName, Service service)
    throws AdminException
    {
        // Statistics are gathered only from machines the manager reports as available.
        return getServiceStats(serviceFolderName, service, this.serverMachineManager.getAvailableServerMachines());
    }
 }
