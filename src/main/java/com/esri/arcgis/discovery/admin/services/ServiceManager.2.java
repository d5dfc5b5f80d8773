package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.startup.ServiceSummary;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

public class ServiceManager implements ResourceManager {
    private ConfigStore configStore = null;
    private ClusterManager clusterManager = null;
    private SiteManager siteManager = null;
    private ServerMachineManager serverMachineManager = null;
    private License license = null;
    protected Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    private long pollIntervalMillis = Long.parseLong(AdminProperties.get(ServiceManager.stringTable[81]));

    private String adminPassword;

    private ServiceManagementProviderFactory providerFactory;

    // Folder names that may not be used for new folders.
    private static final List<String> configKeys;

    private static final String[] stringTable;

    protected ServiceManager() {
    }

    @Override // com.esri.arcgis.discovery.admin.ResourceManager
    public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
        Args.checkForNull(configStore);
        this.configStore = configStore;
        this.siteManager = siteManager;
        this.clusterManager = this.siteManager.getClusterManager();
        this.serverMachineManager = this.siteManager.getServerMachineManager();
        this.license = this.siteManager.getLicenseManger().queryLicenses(ServiceManager.stringTable[77]);
        this.adminPassword = configStore.getSitePassword();
        if (this.providerFactory != null) {
            this.providerFactory.reset();
        }
    }

    @Override // com.esri.arcgis.discovery.admin.ResourceManager
    public void refresh(ConfigStore configStore) throws AdminException {
        this.adminPassword = configStore.getSitePassword();
    }

    @Override // com.esri.arcgis.discovery.admin.ResourceManager
    public void cleanup() throws AdminException {
        boolean debugFlag = Service.debugFlag;
        try {
            for (Folder folder : this.configStore.getAllFolders()) {
                deleteFolderEx(folder.getName(), false);
                if (debugFlag) {
                    break;
                }
            }
            getConfigFactoryProcessor().shutdown();
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    @Override // com.esri.arcgis.discovery.admin.ResourceManager
    public ConfigStore getConfigStore() {
        return this.configStore;
    }

    private static class InstanceHolder {
        private static final ServiceManager INSTANCE = new ServiceManager();
    }

    public static ServiceManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void createFolder(Folder folder) throws AdminException {
        boolean debugFlag = Service.debugFlag;
        Args.checkForNull(folder);
        try {
            for (String str : configKeys) {
                if (str.equalsIgnoreCase(folder.getName())) {
                    throw new AdminException(CommonLogCode.INVALID_FOLDER_NAME.params(folder.getName()).message());
                }
                if (debugFlag) {
                    break;
                }
            }
            ServiceNameBuilder.validateFolderName(folder.getName());
            if (this.configStore.existsFolder(folder.getName())) {
                throw new AdminException(AgsadminLogCode.FOLDER_ALREADY_EXISTS.params(folder.getName()).message());
            }
            this.configStore.putFolder(folder);
            RestConfigManager.clearRestCache("", null, null);
            SoapConfigManager.clearSoapCache();
            this.logger.log(Level.INFO, AgsadminLogCode.FOLDER_CREATE_SUCCEEDED.params(folder.getName()), new String[0]);
            LoggerFactory.getLogger(folder.getName(), PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).log(Level.STAT, StatLogCode.SERVICE_CREATED, new String[0]);
        } catch (AdminException e) {
            LogCode params = AgsadminLogCode.FOLDER_CREATE_FAILED.params(folder.getName());
            this.logger.log(Level.SEVERE, params, e);
            throw new AdminException(params, e);
        } catch (Exception e2) {
            this.configStore.removeFolder(folder.getName());
            LogCode params2 = AgsadminLogCode.FOLDER_CREATE_FAILED.params(folder.getName());
            this.logger.log(Level.SEVERE, params2, e2);
            throw new AdminException(params2, e2);
        }
    }

    public void editFolder(Folder folder) throws AdminException {
        Args.checkForNull(folder);
        Folder folder2 = null;
        try {
            ServiceNameBuilder.validateFolderName(folder.getName());
            if (!this.configStore.existsFolder(folder.getName())) {
                this.logger.log(Level.WARNING, AgsadminLogCode.FOLDER_DOES_NOT_EXIST.params(folder.getName()), new String[0]);
                throw new AdminException(AgsadminLogCode.FOLDER_DOES_NOT_EXIST.params(folder.getName()));
            }
            folder2 = this.configStore.getFolder(folder.getName());
            this.configStore.putFolder(folder);
            RestConfigManager.clearRestCache(folder.getName(), null, null);
            SoapConfigManager.clearSoapCache();
        } catch (Exception e) {
            if (folder2 != null) {
                this.configStore.putFolder(folder2);
            }
            LogCode params = AgsadminLogCode.FAILED_TO_EDIT_FOLDER.params(folder.getName());
            this.logger.log(Level.SEVERE, params, e);
            throw new AdminException(params, e);
        }
    }

    public Folder getFolder(String str) throws AdminException {
        try {
            return this.configStore.getFolder(str);
        } catch (AdminException e) {
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_FOLDER_CONFIGURATION.params(str), e);
            throw e;
        } catch (Exception e2) {
            LogCode params = AgsadminLogCode.FAILED_TO_RETURN_FOLDER_CONFIGURATION.params(str);
            this.logger.log(Level.SEVERE, params, e2);
            throw new AdminException(params, e2);
        }
    }

    public Folder[] getAllFolders() throws AdminException {
        try {
            return this.configStore.getAllFolders();
        } catch (AdminException e) {
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_FOLDER_CONFIGURATIONS, e);
            throw e;
        } catch (Exception e2) {
            this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_FOLDER_CONFIGURATIONS, e2);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_FOLDER_CONFIGURATIONS, e2);
        }
    }

    public void deleteFolder(String str) throws AdminException {
        deleteFolderEx(str, true);
    }

    public void deleteFolderEx(String str, boolean checkDefault) throws AdminException {
        boolean debugFlag = Service.debugFlag;
        Folder folder = null;
        Permission[] permissionArr = null;
        PermissionManager permissionManager = getPermissionManager();
        try {
            if (checkDefault && getFolder(str).isDefault()) {
                throw new AdminException(AgsadminLogCode.FOLDER_DELETE_FAILED_DEFAULT.params(str));
            }
            if (this.siteManager.getSecurityManager().isFederatedServer()) {
                SecurityConfig securityConfig = this.siteManager.getSecurityManager().getSecurityConfig();
                AdminOperationContext adminOperationContext = AdminOperationContextManager.getContext();
                ArcGISPortal arcGISPortal = ArcGISPortal.getArcGISPortal(securityConfig);
                if (arcGISPortal == null || adminOperationContext == null) {
                    throw new AdminException(AgsadminLogCode.NOT_FEDERATED_SERVER);
                }
                String str2 = adminOperationContext.getAllRequestProperties().get(ServiceManager.stringTable[22]);
                if (str2 == null || Privilege.valueOf(str2) != Privilege.ADMINISTER) {
                    String str3 = adminOperationContext.getAllRequestProperties().get(ServiceManager.stringTable[5]);
                    String str4 = adminOperationContext.getAllRequestProperties().get(ServiceManager.stringTable[7]);
                    if (str3 == null || str4 == null) {
                        throw new AdminException(AgsadminLogCode.TOKEN_AND_REF_REQUIRED);
                    }
                    if (arcGISPortal.computePrivilegeForUser(str3, str4).value() < Privilege.ADMINISTER.value()) {
                        throw new AdminException(AgsadminLogCode.PORTAL_ADMIN_ONLY);
                    }
                }
            }
            ArrayList arrayList = new ArrayList();
            for (Service service : this.configStore.getAllServices(str)) {
                arrayList.add(new FQServiceName(str, service.getName(), service.getType()));
                if (debugFlag) {
                    break;
                }
            }
            deleteServicesEx(arrayList, checkDefault);
            if (!isEmptyFolder(str)) {
                folder = this.configStore.getFolder(str);
                Resource resource = new Resource(str);
                permissionArr = permissionManager.getAllPermissions(resource);
                permissionManager.cleanPermission(resource);
                this.configStore.removeFolder(str);
                RestConfigManager.clearRestCache("", null, null);
                SoapConfigManager.clearSoapCache();
            }
            LoggerFactory.getLogger(str, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).log(Level.STAT, StatLogCode.SERVICE_DELETED, new String[0]);
            this.logger.log(Level.INFO, AgsadminLogCode.FOLDER_DELETE_SUCCEEDED.params(str), new String[0]);
        } catch (Exception e) {
            if (folder != null) {
                this.configStore.putFolder(folder);
            }
            try {
                if (permissionArr != null) {
                    for (Permission permission : permissionArr) {
                        if (permission != null) {
                            permissionManager.addPermission(permission);
                        }
                        if (debugFlag) {
                            break;
                        }
                    }
                }
            } catch (Exception e2) {
            }
            LogCode params = AgsadminLogCode.FOLDER_DELETE_FAILED.params(str);
            this.logger.log(Level.SEVERE, params, str);
            throw new AdminException(params, e);
        }
    }

    public ServiceSummary[] generateServicesSummary(String str, FQServiceName[] fQServiceNameArr, String[] strArr) throws AdminException {
        boolean debugFlag = Service.debugFlag;
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(5, new ThreadFactory() {
            private static final String threadName;

            static {
                char[] charArray = "".toCharArray();
                for (int i = 0; i < charArray.length; i++) {
                    char c = charArray[i];
                    switch (i % 5) {
                        case 0:
                            c = (char) (c ^ 'J');
                            break;
                        case 1:
                            c = (char) (c ^ ',');
                            break;
                        case 2:
                            c = (char) (c ^ 26);
                            break;
                        case 3:
                            c = (char) (c ^ 'U');
                            break;
                        default:
                            c = (char) (c ^ 'v');
                            break;
                    }
                    charArray[i] = c;
                }
                threadName = new String(charArray).intern();
            }

            @Override // java.util.concurrent.ThreadFactory
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                thread.setName(threadName);
                return thread;
            }
        });
        try {
            ArrayList arrayList = new ArrayList();
            HashSet hashSet = (strArr == null || strArr.length == 0) ? null : new HashSet(Arrays.asList(strArr));
            ArrayList<ServiceSummaryTask> arrayList2 = new ArrayList();
            ArrayList arrayList3 = new ArrayList();
            if (fQServiceNameArr == null || fQServiceNameArr.length == 0) {
                arrayList3.addAll(Arrays.asList(getAllServicesInFederatedMode(str, Privilege.PUBLISH, null)));
            } else {
                for (FQServiceName fQServiceName : fQServiceNameArr) {
                    Service service = getService(fQServiceName.getFolderName(), fQServiceName.getServiceName(), fQServiceName.getServiceType());
                    if (service != null) {
                        arrayList3.add(service);
                    }
                    if (debugFlag) {
                        break;
                    }
                }
            }
            Map availableServerMachines = this.serverMachineManager.getAvailableServerMachines();
            Iterator it = arrayList3.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                arrayList2.add(new ServiceSummaryTask(str, (Service) it.next(), hashSet, availableServerMachines));
                if (debugFlag) {
                    break;
                }
            }
            Iterator it2 = newFixedThreadPool.invokeAll(arrayList2).iterator();
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                arrayList.add(((Future) it2.next()).get());
                if (debugFlag) {
                    break;
                }
            }
            return (ServiceSummary[]) arrayList.toArray(new ServiceSummary[0]);
        } catch (Exception e) {
            throw new AdminException(e);
        } finally {
            if (newFixedThreadPool != null) {
                newFixedThreadPool.shutdownNow();
            }
        }
    }

    public ServiceTypeInfo getDefaultServiceTypeInfo(String str) throws AdminException {
        Args.checkForNull(str);
        try {
            return getTypeManager().getServiceTypeInfo(str);
        } catch (Exception e) {
            LogCode params = AgsadminLogCode.FAILED_TO_RETURN_DEFAULT_SERVICETYPE_INFO.params(str);
            this.logger.log(Level.SEVERE, params, e);
            throw new AdminException(params, e);
        }
    }

    public void createService(String str, Service service, boolean start) throws AdminException {
        boolean debugFlag = Service.debugFlag;
        String buildClassicFQServiceName = ServiceNameBuilder.buildClassicFQServiceName(str, service.getName(), service.getType());
        try {
            this.logger.debug(ServiceManager.stringTable[51] + str + "" + service.getName() + "");
            String type = service.getType();
            ServiceTypeInfo serviceTypeInfo = getTypeManager().getServiceTypeInfo(type);
            if (serviceTypeInfo != null) {
                int configurationsLimit = serviceTypeInfo.getConfigurationsLimit();
                if (countServices(type) >= configurationsLimit) {
                    throw new Exception(AgsadminLogCode.SITE_LIMIT_REACHED_FOR_TYPE.params(type, Integer.valueOf(configurationsLimit)).message());
                }
            }
            this.logger.debug(ServiceManager.stringTable[54] + type + ServiceManager.stringTable[50]);
            registerService(str, service, start, true);
            fileHandleCheck:
            if (!OSUtil.isWindows()) {
                int runIntCommand = ProcessUtil.runIntCommand(new String[]{ServiceManager.stringTable[47], ServiceManager.stringTable[53], ServiceManager.stringTable[48]}, 0);
                int runIntCommand2 = ProcessUtil.runIntCommand(new String[]{ServiceManager.stringTable[47], ServiceManager.stringTable[53], ServiceManager.stringTable[52]}, 1024);
                if (runIntCommand2 > runIntCommand * 0.9d) {
                    this.logger.log(Level.SEVERE, AgsadminLogCode.TOO_MANY_OPEN_FILES.params(Integer.valueOf(runIntCommand2), Integer.valueOf(runIntCommand)), new String[0]);
                    if (!debugFlag) {
                        break fileHandleCheck;
                    }
                }
                if (runIntCommand2 > runIntCommand * 0.8d) {
                    this.logger.log(Level.WARNING, AgsadminLogCode.TOO_MANY_OPEN_FILES.params(Integer.valueOf(runIntCommand2), Integer.valueOf(runIntCommand)), new String[0]);
                    if (debugFlag) {
                        this.logger.log(Level.INFO, AgsadminLogCode.FILE_HANDLES_USED.params(Integer.valueOf(runIntCommand2), Integer.valueOf(runIntCommand)), new String[0]);
                    }
                } else {
                    this.logger.log(Level.INFO, AgsadminLogCode.FILE_HANDLES_USED.params(Integer.valueOf(runIntCommand2), Integer.valueOf(runIntCommand)), new String[0]);
                }
            }
            this.logger.log(Level.INFO, AgsadminLogCode.SERVICE_CREATE_SUCCEEDED.params(buildClassicFQServiceName), new String[0]);
            LoggerFactory.getLogger(buildClassicFQServiceName, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).stat(StatLogCode.SERVICE_CREATED, buildClassicFQServiceName);
            if (!service.isSupportedAtEdition(this.license.getEdition())) {
                this.logger.log(Level.WARNING, AgsadminLogCode.SERVICE_UNSUPPORTED_AT_BASIC_EDITION.params(service.getName()), new String[0]);
            }
        } catch (Exception e) {
            LogCode params = AgsadminLogCode.SERVICE_CREATE_FAILED.params(buildClassicFQServiceName);
            this.logger.debug(e);
            String message = e.getLocalizedMessage();
            if (message == null || message.indexOf(ServiceManager.stringTable[49]) <= -1) {
                this.logger.log(Level.SEVERE, params, e);
                throw new AdminException(params, e);
            }
            this.logger.log(Level.SEVERE, params, new String[0]);
            throw new AdminException(params);
        }
    }
}
