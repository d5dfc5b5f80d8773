/*
 * Keeps the site's folders and services in the config store and drives each service through its
 * lifecycle: create, edit, rename, delete, start, stop, deploy and undeploy across cluster
 * machines. Public operations validate names, change the stored Service, and keep dataset
 * references and permissions in step. On a federated server they also register, refresh or remove
 * the service's items in the ArcGIS portal, recording each item id in the service's portal
 * properties. Services with the provider at st[85] and a positive per-node instance limit also get
 * an archive, output and input directories and cluster deployment through the app server; other
 * services only change their stored state. initialize must run before any other call, because it
 * wires the config store, managers, license and admin password that the methods read, and
 * per-service store locks guard edits, renames and stops while thread pools run status,
 * statistics, summaries and startups in parallel.
 */
package com.esri.arcgis.discovery.admin.services;
import com.esri.arcgis.discovery.CommonLogCode;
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
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.portal.AddItemRequest;
import com.esri.arcgis.discovery.admin.security.portal.AddItemResponse;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.iteminfo.Metadata;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.search.DataSources;
import com.esri.arcgis.discovery.admin.services.search.IndexingOptions;
import com.esri.arcgis.discovery.admin.services.search.IndexingStatus;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStarter;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.services.startup.ServiceSummary;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.AsyncJobCancelledException;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.WritesAsyncMessages;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.FileExtensionWhitelist;
import com.esri.arcgis.discovery.admin.util.HttpException;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.EJBRunningTable;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.LockUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>ServiceManager</code> implements {@link ResourceManager} to manage
 * the configuration and status of {@link Service}s.
 * Manages services within folders: writes their configuration and archives to the config store,
 * tracks data references, and keeps the service items in a federated portal in step with the site.
 * Manages services in the site configuration store. Edits and renames hold a per-service store
 * lock for their whole run and release it in a finally block.
 */
public class ServiceManager implements ResourceManager {

  /**
   * Specifies the ID of the portal.
   */
	public static final String PORTAL_TID = "";

  /**
   * Specifies the config store.
   */
	private ConfigStore configStore = null;

  /**
   * Specifies the cluster manager.
   */
	private ClusterManager clusterManager = null;

  /**
   * Specifies the site manager.
   */
	private SiteManager siteManager = null;

  /**
   * Specifies the server machine manager.
   */
	private ServerMachineManager serverMachineManager = null;
	
	/**
	 * Specifies the Product License
	 */
	private License license = null; 

  /**
   * Specifies the application logger.
   */
	protected Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),PathFinder.getEtcDir(false),PathFinder.getDefaultStatsDir());

	/**
	 * Wait limit for every service and machine lock taken in this class. The property is read as
	 * minutes and converted to milliseconds, so a value of 5 gives 5 * 60 * 1000 = 300000 ms. A
	 * value that is not a whole number makes Long.parseLong throw while the instance is being
	 * built.
	 */
	private long lockTimeoutMillis =
	  Long.parseLong(AdminProperties.get(st[83])) * 60 * 1000;

	/**
	 * Passed to invokeAll in the per-machine statistics query together with TimeUnit.MINUTES. A
	 * value of 2 lets all machine queries for one service run at most two minutes before
	 * unfinished ones are cancelled.
	 */
	private long connectTimeout = Long.parseLong(AdminProperties.get(ServiceManager.st[82])); // minutes

	/**
	 * Lower bound, in minutes, on the undeploy timeout in undeployServicesOnCluster, where the
	 * wait is the larger of this value and pollIntervalMillis times the number of services.
	 */
	private long maxConnections =
	  Long.parseLong(AdminProperties.get(st[78]));

	/**
	 * Multiplied by the number of services being undeployed and passed with TimeUnit.MINUTES in
	 * undeployServicesOnCluster. With 3 services and a value of 4 the product is 12, which is then
	 * compared with maxConnections.
	 */
	private long pollIntervalMillis = Long.parseLong(AdminProperties.get(ServiceManager.st[81]));

	/**
	 * Read once when the instance is built and sent together with adminPassword on app server
	 * calls; unlike the password, refresh does not reload it.
	 */
	private String adminUser = AdminProperties.get(ServiceManager.st[80]); // admin user for AppServer calls

	/**
	 * Site password taken from the config store in initialize and again in refresh. It stays null
	 * until initialize runs, so status and statistics queries depend on initialize having run
	 * first.
	 */
	private String adminPassword;

  /**
   * Specifies the system property for the whitelist.
   */
	public static final String ITEMINFO_WHITELIST_SYSTEM_PROPERTY = "";

	/**
	 * Checks the thumbnail name in updateServiceItemInfo and the file name in uploadServiceItem
	 * before anything is written to the store. The allowed extensions come from the admin property
	 * named at st[79].
	 */
	FileExtensionWhitelist fileExtensionWhitelist =
	  new FileExtensionWhitelist(AdminProperties.get(ServiceManager.st[79]), "uploadItemInfoFileExtenstionWhitelist");

  /**
   * Specifies the service manager-provider factory.
   */
  private ServiceManagementProviderFactory providerFactory;

  /**
   * Fixed list of ten strings decoded in the static initializer.
   * Folder names that may not be used for new folders.
   */
  private static final List<String> configKeys;

  /**
   * Message texts, property keys, option names and JSON keys looked up by index throughout the
   * class. The static block below fills it once, when the class loads, which is before any
   * instance field initializer that reads it runs.
   */
  private static final String[] st;

  static {
    // Each entry passes through toScrambledChars and then unscrambleToString, so every element is
    // a non-null interned String once the class has loaded.
    st = new String[90];
    st[0] = unscrambleToString(toScrambledChars(""));
    st[1] = unscrambleToString(toScrambledChars(""));
    st[2] = unscrambleToString(toScrambledChars(""));
    st[3] = unscrambleToString(toScrambledChars(""));
    st[4] = unscrambleToString(toScrambledChars(""));
    st[5] = unscrambleToString(toScrambledChars(""));
    st[6] = unscrambleToString(toScrambledChars(""));
    st[7] = unscrambleToString(toScrambledChars(""));
    st[8] = unscrambleToString(toScrambledChars(""));
    st[9] = unscrambleToString(toScrambledChars(""));
    st[10] = unscrambleToString(toScrambledChars(""));
    st[11] = unscrambleToString(toScrambledChars(""));
    st[12] = unscrambleToString(toScrambledChars(""));
    st[13] = unscrambleToString(toScrambledChars(""));
    st[14] = unscrambleToString(toScrambledChars(""));
    st[15] = unscrambleToString(toScrambledChars(""));
    st[16] = unscrambleToString(toScrambledChars(""));
    st[17] = unscrambleToString(toScrambledChars(""));
    st[18] = unscrambleToString(toScrambledChars(""));
    st[19] = unscrambleToString(toScrambledChars(""));
    st[20] = unscrambleToString(toScrambledChars(""));
    st[21] = unscrambleToString(toScrambledChars(""));
    st[22] = unscrambleToString(toScrambledChars(""));
    st[23] = unscrambleToString(toScrambledChars(""));
    st[24] = unscrambleToString(toScrambledChars(""));
    st[25] = unscrambleToString(toScrambledChars(""));
    st[26] = unscrambleToString(toScrambledChars(""));
    st[27] = unscrambleToString(toScrambledChars(""));
    st[28] = unscrambleToString(toScrambledChars(""));
    st[29] = unscrambleToString(toScrambledChars(""));
    st[30] = unscrambleToString(toScrambledChars(""));
    st[31] = unscrambleToString(toScrambledChars(""));
    st[32] = unscrambleToString(toScrambledChars(""));
    st[33] = unscrambleToString(toScrambledChars(""));
    st[34] = unscrambleToString(toScrambledChars(""));
    st[35] = unscrambleToString(toScrambledChars(""));
    st[36] = unscrambleToString(toScrambledChars(""));
    st[37] = unscrambleToString(toScrambledChars(""));
    st[38] = unscrambleToString(toScrambledChars(""));
    st[39] = unscrambleToString(toScrambledChars(""));
    st[40] = unscrambleToString(toScrambledChars(""));
    st[41] = unscrambleToString(toScrambledChars(""));
    st[42] = unscrambleToString(toScrambledChars(""));
    st[43] = unscrambleToString(toScrambledChars(""));
    st[44] = unscrambleToString(toScrambledChars(""));
    st[45] = unscrambleToString(toScrambledChars(""));
    st[46] = unscrambleToString(toScrambledChars(""));
    st[47] = unscrambleToString(toScrambledChars(""));
    st[48] = unscrambleToString(toScrambledChars(""));
    st[49] = unscrambleToString(toScrambledChars(""));
    st[50] = unscrambleToString(toScrambledChars(""));
    st[51] = unscrambleToString(toScrambledChars(""));
    st[52] = unscrambleToString(toScrambledChars(""));
    st[53] = unscrambleToString(toScrambledChars(""));
    st[54] = unscrambleToString(toScrambledChars(""));
    st[55] = unscrambleToString(toScrambledChars(""));
    st[56] = unscrambleToString(toScrambledChars(""));
    st[57] = unscrambleToString(toScrambledChars(""));
    st[58] = unscrambleToString(toScrambledChars(""));
    st[59] = unscrambleToString(toScrambledChars(""));
    st[60] = unscrambleToString(toScrambledChars(""));
    st[61] = unscrambleToString(toScrambledChars(""));
    st[62] = unscrambleToString(toScrambledChars(""));
    st[63] = unscrambleToString(toScrambledChars(""));
    st[64] = unscrambleToString(toScrambledChars(""));
    st[65] = unscrambleToString(toScrambledChars(""));
    st[66] = unscrambleToString(toScrambledChars(""));
    st[67] = unscrambleToString(toScrambledChars(""));
    st[68] = unscrambleToString(toScrambledChars(""));
    st[69] = unscrambleToString(toScrambledChars(""));
    st[70] = unscrambleToString(toScrambledChars(""));
    st[71] = unscrambleToString(toScrambledChars(""));
    st[72] = unscrambleToString(toScrambledChars(""));
    st[73] = unscrambleToString(toScrambledChars(""));
    st[74] = unscrambleToString(toScrambledChars(""));
    st[75] = unscrambleToString(toScrambledChars(""));
    st[76] = unscrambleToString(toScrambledChars(""));
    st[77] = unscrambleToString(toScrambledChars(""));
    st[78] = unscrambleToString(toScrambledChars(""));
    st[79] = unscrambleToString(toScrambledChars(""));
    st[80] = unscrambleToString(toScrambledChars(""));
    st[81] = unscrambleToString(toScrambledChars(""));
    st[82] = unscrambleToString(toScrambledChars(""));
    st[83] = unscrambleToString(toScrambledChars(""));
    st[84] = unscrambleToString(toScrambledChars(""));
    st[85] = unscrambleToString(toScrambledChars(""));
    st[86] = unscrambleToString(toScrambledChars(""));
    st[87] = unscrambleToString(toScrambledChars(""));
    st[88] = unscrambleToString(toScrambledChars(""));
    st[89] = unscrambleToString(toScrambledChars(""));

    // These ten names are compared, ignoring case, against new folder names in createFolder and
    // against new service names in createServiceInFolder.
    String[] keys = new String[10];
    keys[0] = unscrambleToString(toScrambledChars(""));
    keys[1] = unscrambleToString(toScrambledChars(""));
    keys[2] = unscrambleToString(toScrambledChars(""));
    keys[3] = unscrambleToString(toScrambledChars(""));
    keys[4] = unscrambleToString(toScrambledChars(""));
    keys[5] = unscrambleToString(toScrambledChars(""));
    keys[6] = unscrambleToString(toScrambledChars(""));
    keys[7] = unscrambleToString(toScrambledChars(""));
    keys[8] = unscrambleToString(toScrambledChars(""));
    keys[9] = unscrambleToString(toScrambledChars(""));
    // Arrays.asList returns a fixed-size list backed by the keys array, so no name can be added or
    // removed at run time.
    configKeys = Arrays.asList(keys);
  }


    /**
     * Protected so that subclasses can be made. The shared instance comes from getInstance, and
     * every field that depends on the site stays null until initialize runs.
     */
    protected ServiceManager() {
    }

    @Override // com.esri.arcgis.discovery.admin.ResourceManager
    public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
        Args.checkForNull(configStore);
        this.configStore = configStore;
        this.siteManager = siteManager;
        this.clusterManager = this.siteManager.getClusterManager();
        this.serverMachineManager = this.siteManager.getServerMachineManager();
        this.license = this.siteManager.getLicenseManger().queryLicenses(ServiceManager.st[77]);
        this.adminPassword = configStore.getSitePassword();
        // A provider factory built earlier still holds the previous store and site manager, so it
        // is reset here. If none exists yet, getServiceManagementProviderFactory builds one later
        // from the fields set above.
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

    /**
     * Holder idiom: the JVM creates INSTANCE exactly once, when getInstance first touches this
     * class, with no explicit locking.
     */
    private static class InstanceHolder {
        private static final ServiceManager INSTANCE = new ServiceManager();
    }

    public static ServiceManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Checks run in a fixed order: reserved names, then name syntax, then existence, and only then
     * the store write, so a rejected name never reaches the store. After the write, the REST cache
     * is cleared with no folder, service or type given, and the SOAP cache as a whole.
     */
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
            // A STAT entry goes to the log kept under the new folder's name, in addition to the
            // INFO entry in the admin log.
            LoggerFactory.getLogger(folder.getName(), PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).log(Level.STAT, StatLogCode.SERVICE_CREATED, new String[0]);
        } catch (AdminException e) {
            // The checks above raise AdminException. This branch logs and rethrows without
            // touching the store, so a folder that already exists under the same name is never
            // removed here.
            LogCode params = AgsadminLogCode.FOLDER_CREATE_FAILED.params(folder.getName());
            this.logger.log(Level.SEVERE, params, e);
            throw new AdminException(params, e);
        } catch (Exception e2) {
            // Any other failure may have happened after putFolder, so the folder is removed again
            // to leave the store as it was before the call.
            this.configStore.removeFolder(folder.getName());
            LogCode params2 = AgsadminLogCode.FOLDER_CREATE_FAILED.params(folder.getName());
            this.logger.log(Level.SEVERE, params2, e2);
            throw new AdminException(params2, e2);
        }
    }

    /**
     * Replaces the stored record of an existing folder. The old record is read before the
     * overwrite so the catch block can put it back. A failed validation or a missing folder leaves
     * folder2 null, and then nothing is restored.
     */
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
            // Only the REST cache of this folder is cleared, while the SOAP cache is cleared as a
            // whole.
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

    /**
     * An AdminException from the store is logged and rethrown unchanged, so callers see its
     * original code. Any other exception is wrapped with the FAILED_TO_RETURN_FOLDER_CONFIGURATION
     * code.
     */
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

    /**
     * Same error handling as getFolder, applied to the full folder list.
     */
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

    /**
     * Public entry point that protects default folders. The cleanup path calls deleteFolderEx with
     * false instead.
     */
    public void deleteFolder(String str) throws AdminException {
        deleteFolderEx(str, true);
    }

    /**
     * Deletes a folder's services first, then the folder record and its permissions. With
     * checkDefault true a default folder is refused, and the same flag is passed on so default
     * services are refused as well. Services deleted before a later failure stay deleted; the
     * catch block restores only the folder record and its permissions.
     */
    public void deleteFolderEx(String str, boolean checkDefault) throws AdminException {
        boolean debugFlag = Service.debugFlag;
        Folder folder = null;
        Permission[] permissionArr = null;
        PermissionManager permissionManager = getPermissionManager();
        try {
            if (checkDefault && getFolder(str).isDefault()) {
                throw new AdminException(AgsadminLogCode.FOLDER_DELETE_FAILED_DEFAULT.params(str));
            }
            // On a federated server the caller must be a portal administrator. A request property
            // st[22] naming ADMINISTER is accepted as it is. Otherwise the values at st[5] and
            // st[7] are both required, and the privilege the portal computes for them must reach
            // ADMINISTER.value().
            if (this.siteManager.getSecurityManager().isFederatedServer()) {
                SecurityConfig securityConfig = this.siteManager.getSecurityManager().getSecurityConfig();
                AdminOperationContext adminOperationContext = AdminOperationContextManager.getContext();
                ArcGISPortal arcGISPortal = ArcGISPortal.getArcGISPortal(securityConfig);
                // Without a portal configuration or an operation context the administrator check
                // cannot be made, so the delete fails as a non-federated server instead of
                // skipping the check.
                if (arcGISPortal == null || adminOperationContext == null) {
                    throw new AdminException(AgsadminLogCode.NOT_FEDERATED_SERVER);
                }
                String str2 = adminOperationContext.getAllRequestProperties().get(ServiceManager.st[22]);
                if (str2 == null || Privilege.valueOf(str2) != Privilege.ADMINISTER) {
                    String str3 = adminOperationContext.getAllRequestProperties().get(ServiceManager.st[5]);
                    String str4 = adminOperationContext.getAllRequestProperties().get(ServiceManager.st[7]);
                    if (str3 == null || str4 == null) {
                        throw new AdminException(AgsadminLogCode.TOKEN_AND_REF_REQUIRED);
                    }
                    if (arcGISPortal.computePrivilegeForUser(str3, str4).value() < Privilege.ADMINISTER.value()) {
                        throw new AdminException(AgsadminLogCode.PORTAL_ADMIN_ONLY);
                    }
                }
            }
            // Every service in the folder is collected before any is deleted, so deleteServicesEx
            // can run its default check over the whole set before it stops anything.
            ArrayList arrayList = new ArrayList();
            for (Service service : this.configStore.getAllServices(str)) {
                arrayList.add(new FQServiceName(str, service.getName(), service.getType()));
                if (debugFlag) {
                    break;
                }
            }
            deleteServicesEx(arrayList, checkDefault);
            // isEmptyFolder is true for a null or zero-length name. Such a folder keeps its record
            // and permissions and only loses its services.
            if (!isEmptyFolder(str)) {
                // The folder record and its permissions are captured right before removal, so the
                // catch block can put back exactly what was removed.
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
            // Rollback writes the folder record back and adds each saved permission again. Errors
            // while re-adding permissions are swallowed so that the original failure is the one
            // reported.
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
            this.logger.log(Level.SEVERE, params, e);
            throw new AdminException(params, e);
        }
    }

    /**
     * Builds one ServiceSummary per service in parallel on five daemon threads. strArr names the
     * sections to fill, and a null or empty array means every section. With no service names, the
     * folder's services visible with PUBLISH are used; otherwise each named service is looked up
     * and missing ones are skipped. Results keep the order in which the services were listed, and
     * the pool is shut down in finally on every path.
     */
    public ServiceSummary[] generateServicesSummary(String str, FQServiceName[] fQServiceNameArr, String[] strArr) throws AdminException {
        boolean debugFlag = Service.debugFlag;
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(5, new ThreadFactory() {
            private static final String threadName;

            static {
                // The thread name is built by XORing each character with a key chosen by its
                // position modulo 5. All five threads share this one name.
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
                // Daemon threads do not keep the JVM alive if the pool is left running.
                thread.setDaemon(true);
                thread.setName(threadName);
                return thread;
            }
        });
        try {
            ArrayList arrayList = new ArrayList();
            // A null set tells ServiceSummaryTask to fill every section; a non-null set limits it
            // to the sections named in it.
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
            // Machine configurations are read once here and shared by every task, so each status
            // or statistics lookup does not have to read them again.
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
            // invokeAll blocks until every task is done. get() then rethrows any task failure as
            // an ExecutionException, which the catch below wraps, so one failing service fails the
            // whole summary.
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
                // shutdownNow interrupts any task still running, for example after an early
                // failure, so no pool thread outlives the call.
                newFixedThreadPool.shutdownNow();
            }
        }
    }

    /**
     * Reads the type's default description from the type manager; any failure is logged and
     * wrapped with FAILED_TO_RETURN_DEFAULT_SERVICETYPE_INFO.
     */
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

    /**
     * Creates a service in a folder after checking the per-type limit, optionally starts it, and
     * then reports open file handles on non-Windows hosts. The limit counts services of the same
     * type across all folders that are visible with PUBLISH, so with a limit of 10 and 10 such
     * services the eleventh is refused. createServiceInFolder is called with true, so a service
     * already stored under the same folder, name and type is rejected.
     */
    public void createService(String str, Service service, boolean start) throws AdminException {
        boolean debugFlag = Service.debugFlag;
        String buildClassicFQServiceName = ServiceNameBuilder.buildClassicFQServiceName(str, service.getName(), service.getType());
        try {
            this.logger.debug(ServiceManager.st[51] + str + "" + service.getName() + "");
            String type = service.getType();
            ServiceTypeInfo serviceTypeInfo = getTypeManager().getServiceTypeInfo(type);
            // Types that have no type information skip the limit check.
            if (serviceTypeInfo != null) {
                int configurationsLimit = serviceTypeInfo.getConfigurationsLimit();
                if (countServices(type) >= configurationsLimit) {
                    throw new Exception(AgsadminLogCode.SITE_LIMIT_REACHED_FOR_TYPE.params(type, Integer.valueOf(configurationsLimit)).message());
                }
            }
            this.logger.debug(ServiceManager.st[54] + type + ServiceManager.st[50]);
            createServiceInFolder(str, service, start, true);
            fileHandleCheck:
            if (!OSUtil.isWindows()) {
                // Two integers come from the same command with different last arguments. The
                // second is compared against fractions of the first, and both go into the log
                // message, second first.
                int runIntCommand = ProcessUtil.runIntCommand(new String[]{ServiceManager.st[47], ServiceManager.st[53], ServiceManager.st[48]}, 0);
                int runIntCommand2 = ProcessUtil.runIntCommand(new String[]{ServiceManager.st[47], ServiceManager.st[53], ServiceManager.st[52]}, 1024);
                // Above 90% of the first number a SEVERE message is logged and the labeled break
                // skips the remaining checks; above 80% a WARNING is logged; otherwise an INFO
                // line. With a first number of 1000, 950 gives SEVERE, 850 gives WARNING and 700
                // gives INFO.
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
            // A service that the licensed edition does not support is still created and only a
            // warning is logged. getAllServices later leaves it out of listings through the same
            // isSupportedAtEdition check.
            if (!service.isSupportedAtEdition(this.license.getEdition())) {
                this.logger.log(Level.WARNING, AgsadminLogCode.SERVICE_UNSUPPORTED_AT_BASIC_EDITION.params(service.getName()), new String[0]);
            }
        } catch (Exception e) {
            LogCode params = AgsadminLogCode.SERVICE_CREATE_FAILED.params(buildClassicFQServiceName);
            this.logger.debug(e);
            String message = e.getLocalizedMessage();
            // When the failure message contains st[49], the error is logged and thrown without its
            // cause. Every other failure keeps the original exception as the cause of the thrown
            // AdminException.
            if (message == null || message.indexOf(ServiceManager.st[49]) <= -1) {
                this.logger.log(Level.SEVERE, params, e);
                throw new AdminException(params, e);
            }
            this.logger.log(Level.SEVERE, params, new String[0]);
            throw new AdminException(params);
        }
    }

    /**
     * Edits a service as an asynchronous job.
     * 
     * When not already running inside an async job, <code>editService</code> is submitted as a new job and
     * its job id is returned. Inside the job, the service is edited and, if its configured state is started,
     * started again; a failed startup is written as the job result.
     * 
     * @param folderName  the configuration store folder name that the service to be edited is in
     * @param service  a Service container class that contains the name, type and properties of the service
     * @return  a String containing an async job id to be used to monitor the status of the job, or null
     *          when called from within the job
     * @throws  AdminException  if an error occurs editing the service
     */
    @WritesAsyncMessages
	public String editServiceAsync(String folderName, Service service)
										throws AdminException {

		final boolean debug = Service.debugFlag;

		try {
			// Inside a running job this thread does the work itself. Outside a job the call only
			// submits itself as a new job and returns that job's id.
			if (AsyncJobsManager.isJobAsync()) {
			    AdminOperationContextManager.getContext().setName(st[88]);
			    
				// Determine if the service actually needs to be stopped/started before being edited.
		        // If so, make the appropriate call to set the total step count
				if (service.getConfiguredState() == com.esri.arcgis.discovery.admin.State.STARTED) {
				    // Steps are counted to match the increments made later. editService adds one
				    // before stopping a service that is not stopped and one before saving, and
				    // this method adds one before restarting. A service stored and requested as
				    // STARTED needs all three; one requested as STARTED but stored otherwise needs
				    // save and start, so 2; one not requested as STARTED needs only the save, so
				    // 1.
				    Service storeService = configStore.getService(folderName, service.getName(), service.getType());
				    if ((null != storeService) && (storeService.getConfiguredState() == com.esri.arcgis.discovery.admin.State.STARTED)) {
	                    AsyncJobsManager.writeAsyncJobTotalStepCount(3);
				        if (debug) AsyncJobsManager.writeAsyncJobTotalStepCount(2);
				    }
			        else {
			            AsyncJobsManager.writeAsyncJobTotalStepCount(2);
			        }
			        if (debug) AsyncJobsManager.writeAsyncJobTotalStepCount(1);
				}
				else {
				    AsyncJobsManager.writeAsyncJobTotalStepCount(1);
				}
				
				// editService holds the service lock only while it runs, so the restart below
				// happens after that lock has been released.
				this.editService(folderName, service);
				
				if (service.getConfiguredState() == com.esri.arcgis.discovery.admin.State.STARTED) {
				    List<FQServiceName> serviceNamesToStart = new ArrayList<FQServiceName>();
				    serviceNamesToStart.add(new FQServiceName(folderName, service.getName(), service.getType().toString()));

	                if (AsyncJobsManager.isJobAsync())
	                    if (!AsyncJobsManager.isJobCancelled(true)) AsyncJobsManager.incrementAsyncJobStepCount();
	                
		            // startServices also clears the REST and SOAP caches for the service and, on a
		            // federated server, refreshes its portal items.
		            Map<String, ServiceStartupResult> startResultsMap = startServices(serviceNamesToStart);

		            if ((null != startResultsMap) && (startResultsMap.size() > 0)) {
		                // Only one service was started, so the first result is the only one. A
		                // failed start is written as the job result, and the job itself still ends
		                // normally with null.
		                if (startResultsMap.values().iterator().next().getState(null) != ServiceStartupState.STARTED) {
		                    // Write the startup failure to the job status, instead of throwing it
		                    AsyncJobsManager.writeAsyncJobResult(startResultsMap);
		                    
		                    return null;
		                }
		            } 
		        }
				
				return null;
	        }
	        else {
				// The job manager later runs the method found by the name st[87] with a (String,
				// Service) signature on this same instance. getMethod finds only public methods,
				// so that method must stay public with exactly this signature.
				return siteManager.getAsyncJobsManager().submitOperation(st[88], this, 
						this.getClass().getMethod(st[87], String.class, Service.class), folderName, service);
	        }
        } catch (AdminException ae) {
            logger.log(Level.SEVERE, AgsadminLogCode.CONFIG_STORE_UPDATE_FAILED, ae);
            throw ae;
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.CONFIG_STORE_UPDATE_FAILED, e);
            throw new AdminException(AgsadminLogCode.CONFIG_STORE_UPDATE_FAILED, e);
        }
	}

    /**
     * Edits the service configuration store entry specified by the name and type of the specified
     * <code>Service</code>.<br>
     * 
     * The stored service must exist. If it is not stopped, it is stopped first. For ArcObjects based
     * services the destination cluster is checked, a custom output directory is created if one is
     * specified, and a new service archive is written to the configuration store. Dataset references are
     * updated, the service is registered in the portal unless the operation options say otherwise, and
     * the service configuration is saved.
     * 
     * @param folderName  the configuration store folder name that the service to be edited is in
     * @param service  a Service container class that contains the name, type and properties of the service
     * @throws  AdminException  if an error occurs editing the service
     */
    @WritesAsyncMessages
    public void editService(String folderName, Service service) throws AdminException {
        final boolean debug = Service.debugFlag;
        Args.checkForNull(service);
        String name = service.getName();
        String type = service.getType();
        String destClusterName = service.getClusterName();
        String fqs = ServiceNameBuilder.buildFQServiceName(folderName, name, type);
        String fqsClassic = ServiceNameBuilder.buildClassicFQServiceName(folderName, name, type);
        // Portal registration happens unless the operation options carry st[45] with a value that
        // parses as true. A missing or blank value keeps registration on.
        boolean skipPortalRegistration = false;
        
        try {
            ServiceNameBuilder.validateFolderName(folderName);
            ServiceNameBuilder.validateServiceName(name);            
            AdminOperationContext ctx = AdminOperationContextManager.getContext();

            // The operation options may ask to skip portal registration
            if (ctx != null) {
                String skipPortalValue = ctx.getAllOptions().get(st[45]);
                if (skipPortalValue != null && !skipPortalValue.equals(""))
                    skipPortalRegistration = Boolean.parseBoolean(skipPortalValue);
            }            
            logger.debug(st[46] + skipPortalRegistration);
            
            // The lock is taken after name validation and held until finally, so concurrent edits,
            // renames or stops of this service wait up to lockTimeoutMillis.
            configStore.acquireServiceLock(folderName, name, type, lockTimeoutMillis);
            List<FQServiceName> fqServiceNames = new ArrayList<FQServiceName>();
            fqServiceNames.add(new FQServiceName(folderName, name, type)); 

            // Look up the stored service in the Site Configstore
            Service existingService = configStore.getService(folderName, name, type);
            
            // Only an existing service can be edited. The stored copy is needed below for its
            // state, its datasets and its portal properties.
            if (existingService == null) {                
                throw new AdminException(AgsadminLogCode.SERVICE_TYPE_RENAME_ERR.message());
            }

           
            // If the service is not stopped, stop it
            if (existingService.getConfiguredState() != com.esri.arcgis.discovery.admin.State.STOPPED) {
                // Any state other than STOPPED counts as running here, so a service that is still
                // starting is also stopped before its configuration changes.
                AsyncJobsManager.incrementAsyncJobStepCount();
                stopServices(fqServiceNames);
            }
            
            // This increment marks the save step that editServiceAsync counts. The stop step above
            // is counted only when a stop actually happens.
            AsyncJobsManager.incrementAsyncJobStepCount();
            
            // EDIT SERVICE OPERATIONS BELOW OCCUR WHILE SERVICE EITHER IS STOPPING OR ARE STOPPED
            if ( AsyncJobsManager.isJobAsync() && !AsyncJobsManager.isJobCancelled(true) ) {
                // Write a message that Site Configstore service edits are about to be saved
                AsyncJobsManager.writeAsyncJobMessage(AgsadminLogCode.SAVING_CFG_STORE_EDITS_ASYNC_MSG.message());
            }

            //If service if arcobjects based do the following:
            if (isArcobjectsBasedService(folderName, service)) {                
                // validate destClusterName
                if (destClusterName != null && clusterManager.getCluster(destClusterName) == null) {
                    // A named destination cluster must exist, while a null cluster name skips the
                    // check. The rest of this block rebuilds the archive kept in the config store
                    // from the edited service.
                    throw new AdminException(AgsadminLogCode.DEST_CLUSTER_DOES_NOT_EXIST.params(
                        destClusterName).message());
                }
                
                // create the custom output dir for the server object if one is specified
                String customOutDir = getOutputDir(folderName, service);            
                // getOutputDir returns null when the service defines no output directory property.
                // Otherwise the directory is created with any missing parents, and failure to
                // create it aborts the edit.
                if (customOutDir != null) {                  
                    File f = new File(customOutDir);
                    if (!f.exists()) {
                        if (!f.mkdirs()) {
                            throw new Exception(AgsadminLogCode.OUTPUT_DIR_CREATE_FAIL.params(customOutDir).message());
                        }
                    }
                }
               
               // build binary service that will be stored in the configstore
               byte[] data = getAppServer().createServiceArchive(folderName, service);

               // Create an input stream from the buffer
               ByteArrayInputStream baInStr = new ByteArrayInputStream(data);
               // store the archive in the config store
               configStore.putServiceArchive(folderName, name, type, baInStr);
               // The archive came from a byte array, so closing the stream only releases it.
               baInStr.close();
           }
           
           //Update datasets referred to
           DataspaceManager dataspaceMgr = siteManager.getDataspaceManager();
           // Dataset references are updated as a set difference. With old {a, b} and new {b, c}: a
           // loses its reference, b is removed from the new set because it is shared, and only c
           // gains a reference.
           Set<String> oldDatasets = new HashSet<String>(Arrays.asList(existingService.getAllDataSets()));
           Set<String> newDatasets = new HashSet<String>(Arrays.asList(service.getAllDataSets()));
           
           for (String oldDataset: oldDatasets) {
               if (!newDatasets.contains(oldDataset)) {
                   dataspaceMgr.removeReference(oldDataset, fqs);
                   if (debug) newDatasets.remove(oldDataset);
               } else {
                   newDatasets.remove(oldDataset);
               }
               if (debug) break;
           }

           for (String newDataset: newDatasets) {
               dataspaceMgr.addReference(newDataset, fqs);
               if (debug) break;
           }


           try {
               // An edit that sends no portal properties keeps the stored ones. That preserves
               // item ids registered earlier, so the registration below updates the existing items
               // instead of adding duplicates.
               if (service.getPortalProperties() == null) {// keep the stored portal properties
                   PortalProperties portalProperties = existingService.getPortalProperties();                    
                   if (portalProperties != null) service.setPortalProperties(portalProperties);
               }

               // registerServiceAsItemsInPortal returns the same service with its item list
               // updated, so the store write below saves the new item ids.
               if (!skipPortalRegistration)
                   service = registerServiceAsItemsInPortal(folderName, service);
               
           } catch (Exception e) {
               // A portal failure does not stop the edit. It is logged at debug level and the
               // service is saved with whatever portal properties it holds.
               logger.debug(e.getLocalizedMessage());
           }
                       
           //Update configuration store
           configStore.putService(folderName, service);
           
           // Services of the type st[43] also keep indexing options in files under the index
           // directory, and these are rewritten from the edited properties.
           if (service.getType().toLowerCase().equalsIgnoreCase(st[43])) {
             writeIndexingOptions(folderName, name, type, service.getServiceProperties());
           }
           
           logger.log(Level.INFO, AgsadminLogCode.SERVICE_EDIT_SUCCEEDED.params(fqsClassic), new String[0]);
           
        } catch (AdminException ae) {
            LogCode lcode = AgsadminLogCode.SERVICE_EDIT_FAILED.params(fqsClassic);
            logger.log(Level.SEVERE, lcode, ae);
            throw ae;
        } catch (Exception e) {
            // A cancelled job is moved to CANCELLING and gets a message before the failure is
            // logged and wrapped. The lock is still released in finally.
            if (e instanceof AsyncJobCancelledException) {
               AsyncJobsManager.setAsyncJobStatus(AsyncJobStatus.CANCELLING);
               AsyncJobsManager.writeAsyncJobMessage(AgsadminLogCode.SVC_EDIT_OPER_INT_ASYNC_MSG.message());
            }
            
            LogCode lcode = AgsadminLogCode.SERVICE_EDIT_FAILED.params(fqsClassic);
            logger.log(Level.SEVERE, lcode, e);
            throw new AdminException(lcode, e);
        } finally {

            // Unlock service in config store
            if (configStore != null) {
                // Released on success and on every failure, so a failed edit never leaves the
                // service locked.
                configStore.releaseServiceLock(folderName, name, type);
            }
        }
     }
    
    /**
     * Renames a service and saves the change to the Site Configuration Store. A service that was not
     * stopped is stopped before the rename and started again under its new name.
     *
     * @param folderName  the name of the configuration store folder where the source service is located
     * @param name  the name of the service to be renamed
     * @param type  the type of the service
     * @param newName  the new name for the service configuration store entry
     * @return  a ServiceStartupResult object that gives the startup status of the renamed service, or null
     *          if the service was stopped
     * @throws AdminException  if the rename fails, e.g. when a service with the <code>newName</code> already exists
     */
    public ServiceStartupResult renameService(String folderName, String name, String type, String newName) throws AdminException {
        
        final boolean debug = Service.debugFlag;

        try {
            String nameOld = name;
            
            // Only the new name's syntax is checked here. The old name must simply resolve to a
            // stored service below.
            ServiceNameBuilder.validateServiceName(newName);

            //Throw exception if the original service does not exist
            Service service = configStore.getService(folderName, name, type);
            
            if (service == null) {
                throw new AdminException(AgsadminLogCode.REN_FAIL_NO_SERVICE.params(ServiceNameBuilder.buildClassicFQServiceName(folderName, name, type)).message());
            }

            //Throw exception if the target service is a preconfigured service
            if (service.isDefault()) { 
                throw new AdminException(AgsadminLogCode.PRECONFIG_SRV_RENAME.params(ServiceNameBuilder.buildClassicFQServiceName(folderName, name, type)));
            }
            
            
            //Validate service name against existing services in the Site Configstore
            if (configStore.existsService(folderName, newName, type)) {
                throw new AdminException(AgsadminLogCode.REN_FAIL_SERVICE_EXIST.params(ServiceNameBuilder.buildClassicFQServiceName(folderName, newName, type)).message());
            }
            
            // Only the old name is locked here; finally releases the locks for both the old and
            // the new name.
            configStore.acquireServiceLock(folderName, name, type, lockTimeoutMillis);
            
            // Record the new name on the service before it is processed for the rename
            service.setNewName(newName);
            // The state is read before any stop, so the service is restarted under its new name
            // only if it was running to begin with.
            com.esri.arcgis.discovery.admin.State configuredState = service.getConfiguredState();

            if (configuredState != com.esri.arcgis.discovery.admin.State.STOPPED) {
                // stopService records the new name on the stored service, so configuration
                // processors that run before and after the stop can see the rename.
                stopService(new FQServiceName(folderName, name, type), newName);
            }
            
            // Item info is read under the old name now, because the old entry is removed before
            // the info is written back under the new name.
            ServiceItemInfo itemInfo = configStore.getServiceItemInfo(folderName, name, type); 

            
            // Update the portal item properties of the old service entry
            try {
                // Unless the flag at st[35] is set, every item in the st[4] list gets st[29] set
                // to st[40], changed in place. The change reaches the store only when the service
                // is saved later, and failures here are ignored.
                if (service.getPortalProperties() != null && !service.getPortalProperties().optBoolean(st[35])) {
                    Map<String, String> portalPropertyUpdates = new HashMap<String, String>();
                    portalPropertyUpdates.put(st[29], st[40]);
                    putPortalProperties(folderName, service, portalPropertyUpdates);
                }                    
            } catch (Exception e) {
            }
            
            // Copy the custom output dir, if this service has one, to the directory for the new name
            String fromDirPath = null, toDirPath = null;            
            try {
                // The custom output directory is copied rather than moved, so the old one still
                // exists if a later step fails. It is deleted only at the end, and only when the
                // service was not running.
                if (isArcobjectsBasedService(folderName, service)) {
                    fromDirPath = getOutputDir(folderName, service);
                    if (fromDirPath != null) {                    
                        // The parent path is everything before the last occurrence of the old
                        // service's output directory name, and the directory for the new name is
                        // placed under it.
                        String fileName = fromDirPath.substring(0, fromDirPath.lastIndexOf(new File(Service.makeOutputDirName(folderName, name, type)).getPath()));                            
                        toDirPath = fileName + File.separatorChar + Service.makeOutputDirName(folderName, newName, type);
                        FileUtil.copyDir(fromDirPath, toDirPath);
                    }
                }
            } catch (AdminException ae) {        
                // If the copy fails, the service is registered again in the portal and the error
                // is rethrown.
                try {
                    //revert: register the old service in the portal again
                    registerServiceAsItemsInPortal(folderName, service);
                } catch (Exception e2) {
                }
                logger.debug(st[34]);
                throw ae;
            } 
            
            // rename the service's file under the input directory
            String fromFilePath, toFilePath;
            // The service's input directory, resolved under the first registered input directory,
            // is renamed to the path built from the new name.
            try {
                String fqsClassic = ServiceNameBuilder.buildClassicFQServiceName(folderName, name, type);
                fromFilePath = resolveInputPath(fqsClassic);
                
                String fqsClassicNew = ServiceNameBuilder.buildClassicFQServiceName(folderName, newName, type);
                toFilePath = resolveInputPath(fqsClassicNew);

                FileUtil.renameTo(fromFilePath, toFilePath);        
            } catch (Exception e) {    
                // Undo for a failed input rename: the old items are registered again and the
                // output copy made above is deleted. Each undo step swallows its own errors, so
                // the rename error is the one thrown.
                try {
                    //revert: register the old service in the portal again
                    registerServiceAsItemsInPortal(folderName, service);
                } catch (Exception e2) {
                }
                
                try {
                    //revert back to old state. deletes new svc output dir
                   FileUtil.deleteDir(toDirPath);
                } catch (Exception e4) {
                }
                logger.debug(st[37]);
                throw e;
            }
                        
            // update any service property values that refer to the old file path
            String origStr = fromFilePath.toLowerCase().replace('/', '.').replace('\\', '.');
            
            Map<String, String> svcPropMap = service.getServiceProperties();
            Set<String> propKeys = svcPropMap.keySet();
            
            for (String key : propKeys) {
                String value = svcPropMap.get(key); 

                int idx = value.toLowerCase().replace('/', '.').replace('\\', '.').indexOf(origStr);
                
                // Only the first occurrence in each value is replaced.
                if (idx > -1) {
                    String valStart = value.substring(0, idx);                    
                    String valEnd = value.substring(idx + origStr.length(), value.length());
                    String valueNew = valStart + toFilePath + valEnd;

                    service.setServiceProperty(key, valueNew);
                }
                if (debug) break;
            }            
            
            // Let the config factory processor adjust the service for the rename
            Service processedService = getConfigFactoryProcessor().onRename(folderName, service);

            // onRename may return a different object, so the new name is set on what it returns,
            // and that object is what gets saved.
            processedService.setName(newName);                        
            
            logger.debug(st[39] + ServiceNameBuilder.buildClassicFQServiceName(folderName, processedService.getName(), type));

            // The service is written under the new name before the old entry is removed, so the
            // store holds at least one copy throughout.
            configStore.putService(folderName, processedService);
            
            configStore.putServiceItemInfo(folderName, newName, type, itemInfo, true);

            // Register the renamed service in the portal
            try {
               // Registering after the write records the new item ids with a second write. A
               // portal failure leaves the first write in place.
               registerServiceAsItemsInPortal(folderName, processedService);
               configStore.putService(folderName, processedService);
            } catch (Exception e) {
            }
            logger.debug(st[38]);
            // The old entry is removed only after the new entry and its item info are stored.
            configStore.removeService(folderName, nameOld, type);
            
            // recreate the service archive under the new name
            if (isArcobjectsBasedService(folderName, processedService)) {
                // The archive is built from the renamed service and stored under the new name.
                byte[] data = getAppServer().createServiceArchive(folderName, processedService);
                // Create an input stream from the buffer
                ByteArrayInputStream baInStr = new ByteArrayInputStream(data);
                // store the archive in the config store
                configStore.putServiceArchive(folderName, newName, type, baInStr);
                baInStr.close();
            }
            
            // The REST cache is cleared for the old name here, and again after a restart below.
            RestConfigManager.clearRestCache(folderName, name, type);
            // start it now
            if (configuredState != com.esri.arcgis.discovery.admin.State.STOPPED) {
                // A service that was running is started with its old name passed along, and its
                // startup result is returned. Otherwise the old output directory is deleted and
                // null is returned.
                ServiceStartupResult serviceStartupResult = 
                    startServiceWithOldName(new FQServiceName(folderName, newName, type), name);
                RestConfigManager.clearRestCache(folderName, name, type);
                return serviceStartupResult;
            } else {
                // delete the old output directory if it exists
                try {
                  FileUtil.deleteDir(fromDirPath);
                } catch (Exception e3) {
                }
            }
            logger.debug(st[36]);
            return null;

        } catch (Exception e) {
            // The failure is logged at SEVERE without its cause, the cause goes only to debug, and
            // the thrown AdminException carries just the message code.
            LogCode lcode = 
                AgsadminLogCode.FAILED_TO_RENAME_SERVICE.params(ServiceNameBuilder.buildClassicFQServiceName(folderName, name, type));
            logger.log(Level.SEVERE, lcode, new String[0]);
            logger.debug(e);
            throw new AdminException(lcode);
        } finally {
            // The locks for both the old and the new name are released on every exit.
            if (configStore != null) {
                configStore.releaseServiceLock(folderName, name, type);
                configStore.releaseServiceLock(folderName, newName, type);
            }
        }
        
    }
    

    /**
     * Sets each given key and value on every item object in the service's st[4] list, changing
     * those objects in place, and returns the same service. A service without portal properties or
     * without that list comes back unchanged. Example: updates {st[29]: st[40]} applied to a list
     * of two items set that key on both.
     */
    private Service putPortalProperties(String folderName, Service service,
                                         Map<String, String> portalProperties) throws Exception {
        final boolean debug = Service.debugFlag;

        PortalProperties pp = service.getPortalProperties();
        if (pp == null) return service;
        
        JSONArray jsonArray = pp.optJSONArray(st[4]);
        if (jsonArray == null) return service;
        for (int idx = 0; idx < jsonArray.length(); idx ++) {
            JSONObject jsonObj = jsonArray.getJSONObject(idx);
            for (String key: portalProperties.keySet()) {
              jsonObj.put(key, portalProperties.get(key));
              if (debug) break;
            }
            if (debug) break;
        }
        
        return service;
    }    
    
    /**
     * Joins the first registered input directory with the given name and ignores any further input
     * directories. It returns null when none is registered, so callers must handle a missing input
     * directory. Example: directory /gis/input and name N give /gis/input, a separator, then N.
     */
    private String resolveInputPath(String path) throws Exception {
        ServerDirectory[] serverDirs = siteManager.getSystemManager().getAllDirectories(ServerDirectoryType.INPUT);
        String filePath = null;
        if (serverDirs != null && serverDirs.length > 0) {
            filePath = serverDirs[0].getDirectoryPath() + File.separator + path;
        }
        return filePath;
    }

    /**
     * Gets the service item information from the configuration store for service specified.
     * 
     * @param folderName  the folder name of the service
     * @param name  the unique name of the service
     * @param type  the type of the service
     * @return  a ServiceItemInfo object containing the service item information
     * @throws AdminException  if the item information cannot be read
     */
    public ServiceItemInfo getServiceItemInfo(final String folderName, final String name, final String type) 
                                                                                            throws AdminException {
        // Only name and type must be non-null; folderName is not checked here.
        Args.checkForNull(name, type);
        String fqs = ServiceNameBuilder.buildClassicFQServiceName(folderName, name, type);
        try {
            // An AdminException from the store is logged and rethrown unchanged. Anything else is
            // wrapped with the FAILED_TO_GET_SERVICE_ITEM_INFO code.
            return configStore.getServiceItemInfo(folderName, name, type);
        } catch (AdminException ae) {
            LogCode lcode = AgsadminLogCode.FAILED_TO_GET_SERVICE_ITEM_INFO.params(fqs);
            logger.log(Level.SEVERE, lcode, ae);
            throw ae;
        } catch (Exception e) {
            LogCode lcode = AgsadminLogCode.FAILED_TO_GET_SERVICE_ITEM_INFO.params(fqs);
            logger.log(Level.SEVERE, lcode, e);
            throw new AdminException(lcode, e);
        }
    }
    
    
    /**
     * Retrieves the metadata for the service from the configuration store.
     *
     * @param folderName  the folder name of the service
     * @param name  the unique name of the service
     * @param type  the type of the service
     * @return  the metadata for the service
     * @throws AdminException  if the metadata cannot be read
     */
    public Metadata getServiceMetadata(final String folderName, final String name, final String type) 
                                                                                    throws AdminException {
        
        Args.checkForNull(name, type);
        String fqs = ServiceNameBuilder.buildClassicFQServiceName(folderName, name, type);
        try {
            // Same pattern as getServiceItemInfo, reported with the FAILED_TO_GET_METADATA code.
            return configStore.getServiceMetadata(folderName, name, type);
        } catch (AdminException ae) {
            LogCode lcode = AgsadminLogCode.FAILED_TO_GET_METADATA.params(fqs);
            logger.log(Level.SEVERE, lcode, ae);
            throw ae;
        } catch (Exception e) {
            LogCode lcode = AgsadminLogCode.FAILED_TO_GET_METADATA.params(fqs);
            logger.log(Level.SEVERE, lcode, e);
            throw new AdminException(lcode, e);
        }
    }   
    
    /**
     * Update the service item information field for the service specified with the new information specified.
     * Does nothing if the new information is null. On a federated server the information is also pushed to
     * the portal; a failure there is only logged as a warning.
     * 
     * @param folderName  the folder name of the service
     * @param name  the unique name of the service
     * @param type  the type of the service
     * @param newItemInfo  the service item information to assign to the specified service
     * @throws AdminException  if the item information cannot be stored
     */
    public void updateServiceItemInfo(final String folderName, final String name, final String type, final ServiceItemInfo newItemInfo) 
                                                                                            throws AdminException {
        
        Args.checkForNull(name, type);
        
        // A null item info is a no-op, not an error.
        if (newItemInfo == null) return;
        
        String fqs = ServiceNameBuilder.buildClassicFQServiceName(folderName, name, type);
        try {

            // Only a non-empty thumbnail name is checked, and a disallowed extension throws before
            // anything is stored.
            if (newItemInfo.getThumbnailFilename() != null && !newItemInfo.getThumbnailFilename().isEmpty()) {
                fileExtensionWhitelist.assertValidExtension(newItemInfo.getThumbnailFilename());
            }
            
            // The store is updated first, so the new info is kept even when the portal update
            // below fails.
            configStore.putServiceItemInfo(folderName, name, type, newItemInfo, true);

            // Only a federated server pushes the item info to the portal
            if (!siteManager.getSecurityManager().isFederatedServer()) return;
            
            // The stored service supplies the portal item ids that pushItemInfoToPortal updates.
            Service service = configStore.getService(folderName, name, type);            
            try {
                pushItemInfoToPortal(folderName, service, newItemInfo);
            } catch (AdminException ae) {
                LogCode lcode = AgsadminLogCode.FAILED_TO_UPDATE_SERVICE_ITEM_INFO_TO_PORTAL.params(fqs);
                logger.log(Level.WARNING, lcode, ae); // just a warning...the itemInfo was still placed into the store
            }
            
        } catch (AdminException ae) {
            // Store failures are logged as WARNING when they are AdminExceptions and as SEVERE
            // otherwise; both are rethrown.
            LogCode lcode = AgsadminLogCode.FAILED_TO_UPDATE_SERVICE_ITEM_INFO.params(fqs);
            logger.log(Level.WARNING, lcode, ae);
            throw ae;
        } catch (Exception e) {
            LogCode lcode = AgsadminLogCode.FAILED_TO_UPDATE_SERVICE_ITEM_INFO.params(fqs);
            logger.log(Level.SEVERE, lcode, e);
            throw new AdminException(lcode, e);
        }
    }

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
        Args.checkForNull(serviceName, serviceType);

        String fqName = ServiceNameBuilder.buildClassicFQServiceName(serviceFolderName, serviceName, serviceType);
        try {
            // Errors here are logged only at VERBOSE level, so a missing upload does not add
            // SEVERE entries to the log.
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
            // The extension is checked before the stream is handed to the store, so a rejected
            // file writes nothing.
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
        Args.checkForNull(new Object[] { folderName, serviceName, serviceType });

        String fqName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
        try {
            // An AdminException from the store is rethrown unchanged after logging; any other
            // failure is wrapped with FAILED_TO_DELETE_SERVICE_ITEM_INFO.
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
            // Returns null when the store has no such service; callers that need the service to
            // exist use getServiceOrFail instead.
            Service service = this.configStore.getService(folderName, serviceName, serviceType);
            // Only services of the type st[43] get indexing options merged in, and only when
            // both the options map and the service's existing properties are non-empty.
            if ((service != null) && (service.getType().toLowerCase().equalsIgnoreCase(st[43]))) {
                // copy three entries of the map into the service properties, missing ones as ""
                Map map = readIndexingOptions(folderName, serviceName, serviceType);
                // readIndexingOptions lowercases node names, so only a lowercase st[72], st[74] or
                // st[70] can match. Each non-empty value found overwrites that property on the
                // returned object, and a missing or empty value becomes an empty string. The
                // stored service itself is not rewritten.
                if ((map != null) && (!map.isEmpty()) && (!service.getServiceProperties().isEmpty())) {
                    String firstValue = (String)map.get(st[72]);
                    service.setServiceProperty(st[72], (firstValue != null && firstValue.length() > 0) ? firstValue : "");

                    String secondValue = (String)map.get(st[74]);
                    service.setServiceProperty(st[74], (secondValue != null && secondValue.length() > 0) ? secondValue : "");

                    String thirdValue = (String)map.get(st[70]);
                    service.setServiceProperty(st[70], (thirdValue != null && thirdValue.length() > 0) ? thirdValue : "");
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
            // A null privilege is treated as ACCESS, the least demanding check.
            if (privilege == null) privilege = Privilege.ACCESS;

            Service srv = getService(folderName, serviceName, serviceType);
            // A MapServer name with no stored service falls back to a FeatureServer with the same
            // name.
            if ((srv == null) && (serviceType.equalsIgnoreCase(String.valueOf(GISServiceTypes.MapServer)))) {
                srv = getService(folderName, serviceName, String.valueOf(GISServiceTypes.FeatureServer));
            }
            // ADMINISTER requests, and sites not using portal tokens, skip every portal check.
            // Inside the folder st[30], any request other than ACCESS also gets the service
            // directly.
            if (privilege == Privilege.ADMINISTER) return srv;

            SecurityConfig secConfig = this.siteManager.getSecurityManager().getSecurityConfig();
            if ((secConfig.getAuthMode() != AuthenticationMode.ARCGIS_PORTAL_TOKEN) ) return srv;
            else if ((folderName != null) && (folderName.equalsIgnoreCase(ServiceManager.st[30]))) {
                if ((privilege != Privilege.ACCESS)) return srv;
            }

            
            ArcGISPortal portal = ArcGISPortal.getArcGISPortal(secConfig);
            // With portal token authentication but no portal configuration, nothing is returned.
            if (portal == null) 	return null;

            String userName = null;
            String password = null;

            if (requestProperties != null) {
                userName = requestProperties.get(ServiceManager.st[5]);
                password = requestProperties.get(ServiceManager.st[7]);
            }

            // When the portal does not authorize through federation, the caller's portal privilege
            // decides first. Credentials come from the arguments or, if both are missing, from the
            // operation context, where a shared privilege of ADMINISTER under st[22] is accepted
            // directly.
            if (! portal.isAuthorizeUsingFederation() ) {
                AdminOperationContext context = AdminOperationContextManager.getContext();

                if ((userName == null) && (password == null) && (context != null))
                {
                    Map requestPropsMap = context.getAllRequestProperties();
                    String sharedPrivilege = (String)requestPropsMap.get(ServiceManager.st[22]);
                    if ((sharedPrivilege != null) && (Privilege.valueOf(sharedPrivilege) == Privilege.ADMINISTER)) return srv;
                    userName = (String)requestPropsMap.get(ServiceManager.st[5]);
                    password = (String)requestPropsMap.get(ServiceManager.st[7]);
                }

                Privilege userPrivilege = portal.computePrivilegeForUser(userName, password);
                logger.debug(ServiceManager.st[21] + userPrivilege);

                // An ADMINISTER user gets the service directly; PUBLISH is enough only inside the
                // folder named by st[30].
                if (userPrivilege == Privilege.ADMINISTER) return srv;
                else if ((folderName != null) && (folderName.equalsIgnoreCase(ServiceManager.st[30])))
                {
                    if (userPrivilege == Privilege.PUBLISH) {
                        logger.debug(ServiceManager.st[31]);
                        return srv;
                    }
                }

            }
            try
            {
                // Otherwise access is tried item by item through the portal. A 403 from the portal
                // means these credentials cannot see the item, so the service is withheld with a
                // warning; any other HTTP error is rethrown.
                if (hasPortalItemAccess(srv, portal, userName, password)) {
                    return srv;
                }
            } catch (HttpException he) {
                if (he.getCode() == 403)
                {
                    logger.log(Level.WARNING, AgsadminLogCode.INSUFFICIENT_CREDENTIALS_TO_ACCESS_SERVICE.params(ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType)), new String[0]);
                    return null;
                }
                throw he;
            }

            // As a last check, the service's item ids are sent to the portal in a single call, in
            // edit mode for PUBLISH. Every id maps to the same service, so the service is returned
            // as soon as the portal accepts any one of them.
            Map itemIdToSrvMap = new HashMap();
            boolean found = false;
            PortalProperties pp = srv.getPortalProperties();
            // A service without portal properties or without the st[4] list is denied.
            if ((pp == null) || (!pp.has(ServiceManager.st[4]))) return null;

            JSONArray jsonArray = pp.getJSONArray(ServiceManager.st[4]);
            for (int i = 0; i < jsonArray.length(); i++) {
                String itemID = jsonArray.getJSONObject(i).optString(ServiceManager.st[6]);
                if (itemID != null) {
                    itemIdToSrvMap.put(itemID, srv);
                    found = true;
                }
                if (isThisTesting) break;
            }
            // No item ids means the portal has nothing to check, so access is denied.
            if (found == false) return null;

            boolean editMode = privilege == Privilege.PUBLISH ? true : false;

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
        if ((pp == null) || (!pp.has(st[4]))) return false;

        JSONArray jsonArray = pp.getJSONArray(st[4]);
        for (int i = 0; i < jsonArray.length(); i++) {
            String itemID = jsonArray.getJSONObject(i).optString(st[6]);
            // Each item is fetched with the caller's credentials, and the first response carrying
            // st[41] grants access. Portal errors are not caught here, so the caller decides what
            // a 403 means.
            if ((itemID != null) && (portal.getItem(itemID, userName, password).optString(st[41]) != null)) {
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
        // The start, stop, status and statistics paths all branch on this result. True means
        // archives, cluster deployment and app server queries; false means only the stored state
        // changes.
        Args.checkForNull(new Object[] { srv });

        // A service counts as ArcObjects based only with provider st[85] and a positive
        // per-node instance limit; a limit of 0 returns false.
        return (srv.getProvider().equals(st[85])) && (srv.getMaxInstancesPerNode() > 0);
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
            // getServiceOrFail throws for a missing service, and every failure here is reported as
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
        // Machine configurations are fetched here for a single call. Batch callers pass one shared
        // map to the three-argument form instead.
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
            // The configured state always comes from the stored service; only the real-time state
            // is worked out below.
            Status status = new Status();
            status.setConfiguredState(srv.getConfiguredState());

            // Services without app server deployment report their configured state as their
            // real-time state.
            if (!isArcobjectsBasedService(folderName, srv)) {
                status.setRealTimeState(srv.getConfiguredState());
                return status;
            }

            // Without a cluster the service cannot be deployed anywhere, so it is reported
            // STOPPED. A cluster name that no longer resolves also leaves it STOPPED below.
            if (srv.getClusterName() == null) {
                status.setRealTimeState(com.esri.arcgis.discovery.admin.State.STOPPED);
                return status;
            }

            AppServer appServer = getAppServer();
            com.esri.arcgis.discovery.admin.State appServerState = com.esri.arcgis.discovery.admin.State.STOPPED;

            Cluster cluster = this.clusterManager.getCluster(srv.getClusterName());
            if (cluster != null) {
                String[] machineNames = cluster.getMachines();
                for (String machineName : machineNames) {
                    ServerMachineConfig serverMachineConfig = null;

                    // With no map, each machine's configuration is read from the manager. With a
                    // map, machines missing from it are skipped and never queried.
                    if (allServerMachinesConfigs == null) {
                        serverMachineConfig = this.serverMachineManager.getServerMachineConfig(machineName);
                    } else if (allServerMachinesConfigs.containsKey(machineName)) {
                        serverMachineConfig = allServerMachinesConfigs.get(machineName);
                    }

                    // started on any machine of the cluster
                    if (serverMachineConfig != null && appServer.isServiceStartedOnMachine(folderName,
                            srv.getName(), srv.getType(), this.adminUser, this.adminPassword,
                            serverMachineConfig) != -1) {
                        // Any result other than -1 from isServiceStartedOnMachine counts as
                        // running. The first such machine makes the state STARTED and ends the
                        // loop.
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
        // A ConcurrentHashMap because up to five tasks write to it at once. A service whose status
        // lookup fails is simply missing from the map, since StatusTask swallows AdminException
        // and the wait loop below ignores task errors.
        Map statuses = new ConcurrentHashMap();
        // An empty array returns an empty map without creating a pool.
        if (srvs.length <= 0) return statuses;

        ExecutorService pool = null;
        try {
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
                    // get() is used only to wait; each result is already in the map.
                    future.get();
                } catch (Exception e) {}
                if (isThisTesting) break;
            }
        } finally {
            // shutdown lets in no new tasks; by this point every future has been waited on.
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
                    // Matching ignores case. The cluster name is cleared and the state is saved as
                    // STOPPED, but nothing is undeployed here.
                    if ((service.getClusterName() != null) &&
                            (service.getClusterName().equalsIgnoreCase(clusterName))) {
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
     * Computes one service's status for getStatusForServices and stores it in the shared map under
     * the key from buildFQServiceNameKey. It returns nothing and never passes an AdminException to
     * the pool.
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
                // Uses the two-argument getServiceStatus, which reads machine configurations again
                // for each service.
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
            // A new Service built from the type's defaults; nothing is read from or written to the
            // store.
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
            // Fails for a missing service, and every error is reported with the
            // SERVICE_STATUS_FAILED code.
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
        // Machine configurations come from the server machine manager here; summary tasks pass
        // their shared map to the three-argument form instead.
        return getServiceStats(serviceFolderName, service, this.serverMachineManager.getAvailableServerMachines());
    }

	/**
	 * Collects per-machine statistics for a service. Services without app server deployment get
	 * one entry per registered machine, marked available, with nothing queried. Deployed services
	 * must have a cluster: machines absent from the given map get an unavailable entry, and the
	 * rest are queried in parallel with one thread per machine. Unavailable entries come first in
	 * the result, followed by query results in machine order.
	 */
	public ServiceStatInfo[] getServiceStats(
			String folder, 
			Service service, 
			Map<String, ServerMachineConfig> machInfoMap) throws AdminException {
		Args.checkForNull(new Object[]{service});
		String fqsn = ServiceNameBuilder.buildClassicFQServiceName(folder, service.getName(), service.getType());
		try {
			if ( !isArcobjectsBasedService(folder, service) ){
				// not ArcObjects based: one entry per server machine, nothing is queried
				ServerMachine[] machines = serverMachineManager.getAllServerMachines();
				ServiceStatInfo[] statInfos = new ServiceStatInfo[machines.length];
				int i = 0;
				for ( ServerMachine machine : machines ){
					String machineName = machine.getMachineName();
					ServiceStatInfo statInfo = new ServiceStatInfo(folder, service.getName(), service.getType());
					statInfo.setMachineName(machineName);
					statInfo.setStatisticsAvailable(true);
					statInfos[i++] = statInfo;
					if ( Service.debugFlag ) break;
				}
				return statInfos;
			}
			
			String fqServiceName = ServiceNameBuilder.buildFQServiceName(folder, service.getName(), service.getType());
			List<ServiceStatInfo> statsInfos = new ArrayList<ServiceStatInfo>();
			String cName = service.getClusterName();
			// A null cluster name is an error here, whereas getServiceStatus reports STOPPED for
			// it.
			if (cName == null) throw new AdminException(AgsadminLogCode.SVC_NOT_DEPLOYED_TO_A_CLUSTER.params(fqServiceName).message());
			Cluster cluster = clusterManager.getCluster(cName);
			// A cluster name that no longer resolves gives an empty array rather than an error.
			if ( cluster == null ) return statsInfos.toArray(new ServiceStatInfo[0]);
			String[] machines = cluster.getMachines();
			// A cluster with no machines yields a single unavailable entry with no machine name.
			if ( machines.length <= 0 ) {
				ServiceStatInfo statInfo = new ServiceStatInfo(folder, service.getName(), service.getType());
				statInfo.setStatisticsAvailable(false);
				statsInfos.add(statInfo);
				return statsInfos.toArray(new ServiceStatInfo[0]);
			}
			// One thread per machine, so every query runs at the same time.
			ExecutorService executor = Executors.newFixedThreadPool(machines.length);
			List<ServiceStatTask> tasks = new ArrayList<ServiceStatTask>();
			for ( String machine : machines ){
				ServerMachineConfig machineConfig = null;
				if ( machInfoMap == null ){
					machineConfig = serverMachineManager.getServerMachineConfig(machine);
				} else if ( machInfoMap.containsKey(machine) ) {
					machineConfig = machInfoMap.get(machine);
				} else {
					ServiceStatInfo statInfo = new ServiceStatInfo(folder, service.getName(), service.getType());
					statInfo.setStatisticsAvailable(false);
					statInfo.setMachineName(machine);
					statsInfos.add(statInfo);
				}
				if ( machineConfig != null )
					tasks.add(new ServiceStatTask(folder, service.getName(), service.getType(), machineConfig));
				if ( Service.debugFlag ) break;
			}
			// invokeAll waits at most connectTimeout minutes in total and cancels unfinished
			// tasks. get() on a cancelled task throws, and the catch below turns that into
			// SERVICE_STATUS_FAILED for the whole call. ServiceStatTask turns its own query errors
			// into unavailable entries, so only a timeout or a failure before the query reaches
			// this point.
			List<Future<ServiceStatInfo>> futureStatInfoList = executor.invokeAll(tasks, connectTimeout, TimeUnit.MINUTES);
			for ( Future<ServiceStatInfo> futureStatInfo : futureStatInfoList ){
				ServiceStatInfo statsInfo = futureStatInfo.get();
				statsInfos.add(statsInfo);
				if ( Service.debugFlag ) break;
			}
			executor.shutdownNow();
			return statsInfos.toArray(new ServiceStatInfo[0]);
		} catch ( AdminException ae ){
			logger.log(Level.SEVERE, AgsadminLogCode.SERVICE_STATUS_FAILED.params(fqsn), ae);
			throw ae;
		} catch ( Exception e ){
			LogCode lc = AgsadminLogCode.SERVICE_STATUS_FAILED.params(fqsn);
			logger.log(Level.SEVERE, lc, e);
			throw new AdminException(lc, e);
		}
	}
	
	public Service[] getAllServices(String folder) throws AdminException {
		try {
			// Services the licensed edition does not support are left out, so callers never see
			// them in listings.
			return filterServicesByEdition(configStore.getAllServices(folder), license.getEdition());
		} catch ( AdminException ae ){
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVICE_CONFIGURATIONS_IN_FOLDER.params(folder), ae);
			throw ae;
		} catch ( Exception e ){
			LogCode lc = AgsadminLogCode.FAILED_TO_RETURN_SERVICE_CONFIGURATIONS_IN_FOLDER.params(folder);
			logger.log(Level.SEVERE, lc, e);
			throw new AdminException(lc, e);
		}
	}
	
	/**
	 * Returns the folder's services that the caller may see under portal token authentication.
	 * ADMINISTER requests, other authentication modes and portal administrators get every service,
	 * and a publisher gets every service in the folder st[30]. Otherwise the item ids of all
	 * services, except items whose st[29] flag is true, go to the portal in one check. Each
	 * service with at least one accepted id is returned once, in no defined order.
	 */
	public Service[] getAllServicesInFederatedMode(String folder, Privilege privilege, 
			Map<String, String> requestProperties) throws AdminException {
		try {
			logger.debug(st[32]);
			
			if (privilege == null) privilege = Privilege.ACCESS;
			
			Service[] allServices = getAllServices(folder);
			if (privilege == Privilege.ADMINISTER) return allServices;
			
			SecurityConfig sc = siteManager.getSecurityManager().getSecurityConfig();
			if (sc.getAuthMode() != AuthenticationMode.ARCGIS_PORTAL_TOKEN) return allServices;
			
			ArcGISPortal agsPortal = ArcGISPortal.getArcGISPortal(sc);
			// Portal token mode with no portal configuration shows nothing.
			if (agsPortal == null) return new Service[0];
						
			logger.debug(st[27]);
			
			String username = null, groupname = null;
			if (requestProperties != null) {
				username = requestProperties.get(st[5]);
				groupname = requestProperties.get(st[7]);
			}
			
			AdminOperationContext aoc = AdminOperationContextManager.getContext();
			// Context request properties are used only when both credentials are missing from the
			// arguments.
			if (username == null && groupname == null && aoc != null) {
				Map<String, String> headers = aoc.getAllRequestProperties();
				String privilegeStr = headers.get(st[22]);
				if (privilegeStr != null) {
					Privilege p = Privilege.valueOf(privilegeStr);
					if (p == Privilege.ADMINISTER) return allServices;
				}
				username = headers.get(st[5]);
				groupname = headers.get(st[7]);
			}
			
			if (username == null && groupname == null) {
				logger.debug(st[25]);
			}
			if (username != null || groupname != null || Service.debugFlag) {
				logger.debug(st[24] + username + st[23] + groupname);
			}
			
			Privilege computedPrivilege = agsPortal.computePrivilegeForUser(username, groupname);
			logger.debug(st[21] + computedPrivilege);
			if ( computedPrivilege == Privilege.ADMINISTER ) return allServices;
			
			if (folder != null  && folder.equalsIgnoreCase(st[30]) && computedPrivilege == Privilege.PUBLISH) {
				logger.debug(st[31]);
				return allServices;
			}
						
			// Several items can map to one service. An id shared by two services keeps the later
			// service.
			Map<String, Service> idServiceMap = new HashMap<String, Service>();
			boolean hasItemids = false;
			for (Service service : allServices) {
				PortalProperties pProps = service.getPortalProperties();
				if (pProps != null && (pProps.has(st[4]) || Service.debugFlag)){
					JSONArray itemMetaDataArr = pProps.getJSONArray(st[4]);
					for (int i=0; i<itemMetaDataArr.length(); i++){
						JSONObject itemMetaData = itemMetaDataArr.getJSONObject(i);
						if (!itemMetaData.has(st[29]) || !Boolean.parseBoolean(itemMetaData.getString(st[29])) || Service.debugFlag) {
							String id = itemMetaData.optString(st[6]);
							if ( id != null) {
								idServiceMap.put(id, service);
								hasItemids = true;
							}
						}
						if ( Service.debugFlag ) break;
					}
				}
				if ( Service.debugFlag ) break;
			}
			
			// No checkable item ids means nothing is visible.
			if ( !hasItemids ) return new Service[0];
			
			// A HashSet, so a service with several accepted items appears only once.
			HashSet<Service> result = new HashSet<Service>();
			boolean needProviderPrivilege = (privilege == Privilege.PUBLISH);
			List<String> authIds = agsPortal.checkAccessOnItems(new ArrayList<String>(idServiceMap.keySet()), needProviderPrivilege, true, username, groupname);
			for (String id : authIds) {
				Service s = idServiceMap.get(id);
				result.add(s);
				if ( Service.debugFlag ) break;
			}
			logger.debug(st[28] + folder + st[33] + result.size() + st[26]);
			
			return result.toArray(new Service[0]);
		} catch (AdminException ae) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVICE_CONFIGURATIONS_IN_FOLDER.params(folder), ae);
			throw ae;
		} catch (Exception e) {
			LogCode lc = AgsadminLogCode.FAILED_TO_RETURN_SERVICE_CONFIGURATIONS_IN_FOLDER.params(folder);
			logger.log(Level.SEVERE, lc, e);
			throw new AdminException(lc, e);
		}
	}

	/**
	 * Keeps the input order and returns a new array; the input array is not changed.
	 */
	public static Service[] filterServicesByEdition(Service[] services, String edition){
		List<Service> servicesWithValidEdition = new ArrayList<Service>();
		for ( Service svc : services ){
			if ( svc.isSupportedAtEdition(edition) )
				servicesWithValidEdition.add(svc);
			if ( Service.debugFlag ) break;
		}
		return servicesWithValidEdition.toArray(new Service[0]);
	}

	public void deleteServices(List<FQServiceName> fqServiceNames) throws AdminException {
		this.deleteServicesEx(fqServiceNames, true);
	}

	/**
	 * Deletes services in a fixed order. The default check runs over the whole list first, then
	 * one stop call covers all of them. Then, per service, come the dataset references,
	 * permissions, portal items, store entry and provider record, the output directory, and
	 * finally a background thread for the rest. With checkDefaultServices true, a single default
	 * service in the list aborts before anything is stopped.
	 */
	public void deleteServicesEx(List<FQServiceName> fqServiceNames, boolean checkDefaultServices) throws AdminException {
		Args.checkForNull(new Object[]{fqServiceNames});
		PermissionManager permissionManager = getPermissionManager();
		try {
			if ( checkDefaultServices ){
				for ( FQServiceName fqName : fqServiceNames ){
					Service service = configStore.getService(fqName.getFolderName(), fqName.getServiceName(), fqName.getServiceType());
					if (service.isDefault()){
						LogCode lc = AgsadminLogCode.SERVICE_DELETE_FAILED_DEFAULT.params(fqName.toString());
						throw new AdminException(lc);
					}
					if ( Service.debugFlag ) break;
				}
			}
			// All services are stopped together before any is removed, so their clusters are
			// undeployed in one pass.
			this.stopServices(fqServiceNames);
			DataspaceManager dssm = siteManager.getDataspaceManager();
			for ( FQServiceName fqName : fqServiceNames ){
				Service service = configStore.getService(fqName.getFolderName(), fqName.getServiceName(), fqName.getServiceType());
				// A name with no stored service is skipped.
				if ( service == null && !Service.debugFlag ) continue;
				String[] dsIds = service.getAllDataSets();
				for ( String dsId : dsIds ){
					dssm.removeReference(dsId, fqName.toString());
					if ( Service.debugFlag ) break;
				}
				permissionManager.cleanPermission(new Resource(fqName.getFolderName(), fqName.getServiceName(), fqName.getServiceType()));

				// Portal cleanup failures are logged at debug level and the delete continues.
				try {
					unregisterServiceItemsFromPortal(fqName.getFolderName(), service);
				} catch (Exception e) {
					logger.debug(e.getLocalizedMessage());
				}

				configStore.removeService(fqName.getFolderName(), fqName.getServiceName(), fqName.getServiceType());
				ServiceManagementProviderFactory smpf = this.getServiceManagementProviderFactory();
				// The provider for the service's type gets its own delete call with the removed
				// service's data.
				smpf.getServiceManagementProvider(fqName.getServiceType()).deleteService(fqName.getFolderName(), service);
				
				String serviceOutputDir = getOutputDir(fqName.getFolderName(), service);
				if (serviceOutputDir != null) FileUtil.deleteDir(serviceOutputDir);

				// the input dir is moved aside rather than deleted
				String resolvedInputDir = this.resolveInputPath(fqName.toString());
				// The input directory is renamed to its path plus st[0] instead of being deleted
				// at once. If that path already exists, or the rename fails, the directory stays
				// where it is. The service's inputDir is set to wherever the directory ended up,
				// so the cleanup thread deletes the right path.
				String inputDeletePlaceHolder = resolvedInputDir + st[0];
				boolean deleted = false;
				if (resolvedInputDir != null){
					File resolvedInputDirFile = new File(resolvedInputDir);
					if (resolvedInputDirFile.exists()){
						service.setInputDir(resolvedInputDirFile.getAbsolutePath());
						File removedInputDirFile = new File(inputDeletePlaceHolder);
						if (!removedInputDirFile.exists()){
							if (resolvedInputDirFile.renameTo(removedInputDirFile)){
								service.setInputDir(removedInputDirFile.getAbsolutePath());
								logger.debug(st[2] + removedInputDirFile);
								if ( !Service.debugFlag ){
									deleted = true;
								}
							}
							if ( !deleted ) logger.debug(st[1] + removedInputDirFile);
						}
					}
				}
				// No input directory registered means there was nothing to move, and two warnings
				// are logged.
				if ( resolvedInputDir == null || Service.debugFlag ) {
					LogCode lc1 = AgsadminLogCode.INPUT_DIR_NOT_REGISTERED;
					logger.log(Level.WARNING, lc1);
					LogCode lc2 = AgsadminLogCode.INPUT_DIR_CANT_REMOVE.params(fqName.getServiceName());
					logger.log(Level.WARNING, lc2);
				}
				// The cleanup thread finishes the delete in the background, so this call returns
				// before input directories are gone and before the success message is logged.
				ServiceCleanupThread t = new ServiceCleanupThread(fqName.getFolderName(), service, 0);
				t.start();
				logger.log(Level.INFO, AgsadminLogCode.SERVICE_DELETE_LAUNCHED);
				if ( Service.debugFlag ) break;
			}
		} catch ( AdminException ae ){
			// Failures are logged at INFO level and rethrown; services removed in earlier
			// iterations stay removed.
			logger.log(Level.INFO, AgsadminLogCode.SERVICE_DELETE_FAILED, ae);
			throw ae;
		} catch ( Exception e ) {
			logger.log(Level.INFO, AgsadminLogCode.SERVICE_DELETE_FAILED, e);
			throw new AdminException(AgsadminLogCode.SERVICE_DELETE_FAILED, e);
		}
	}

	/**
	 * Protected so a subclass can supply another permission manager. Both folder and service
	 * deletes go through it.
	 */
	protected PermissionManager getPermissionManager() throws AdminException {
		return siteManager.getPermissionManager();
	}

	/**
	 * Starts the services, then for each one clears its REST cache and the SOAP cache and, on a
	 * federated server, refreshes its portal items. Errors in that follow-up are ignored, so the
	 * startup results are always returned.
	 */
	public Map<String, ServiceStartupResult> startServices(List<FQServiceName> fqServiceNames) throws AdminException {
		Map<String, ServiceStartupResult> results = this.startServicesEx(fqServiceNames, null, null);
		for (FQServiceName fqsn: fqServiceNames) {
			try {
				RestConfigManager.clearRestCache(fqsn.getFolderName(), fqsn.getServiceName(), fqsn.getServiceType());
				SoapConfigManager.clearSoapCache();
				if (this.siteManager.getSecurityManager().isFederatedServer()) {
					Service service = this.configStore.getService(fqsn.getFolderName(), fqsn.getServiceName(), fqsn.getServiceType());
					refreshServiceItemsInPortal(fqsn.getFolderName(), service);
				}
			} catch (Exception ignore) {}
			if ( Service.debugFlag ) break;
		}
		return results;
	}
	
	/**
	 * Same as the one-argument form, but startup of deployed services is limited to the given
	 * machines.
	 */
	public Map<String, ServiceStartupResult> startServices(List<FQServiceName> fqServiceNames, ServerMachine[] machinesToStart) throws AdminException {
		Map<String, ServiceStartupResult> results = this.startServicesEx(fqServiceNames, null, machinesToStart);
		for (FQServiceName fqsn: fqServiceNames) {
			try {
				RestConfigManager.clearRestCache(fqsn.getFolderName(), fqsn.getServiceName(), fqsn.getServiceType());
				SoapConfigManager.clearSoapCache();
				if (this.siteManager.getSecurityManager().isFederatedServer()) {
					Service service = this.configStore.getService(fqsn.getFolderName(), fqsn.getServiceName(), fqsn.getServiceType());
					refreshServiceItemsInPortal(fqsn.getFolderName(), service);
				}
			} catch (Exception ignore) {}
			if ( Service.debugFlag ) break;
		}
		return results;
	}
	
	/**
	 * Starts one renamed service with its previous name passed to the starter, keyed by the new
	 * FQSN. Returns only that service's result, or null.
	 */
	private ServiceStartupResult startServiceWithOldName(FQServiceName fqsn, String oldName) throws AdminException {
		List<FQServiceName> serviceNames = new ArrayList<FQServiceName>();
		serviceNames.add(fqsn);
		Map<String, String> oldNamesMap = new HashMap<String, String>();
		oldNamesMap.put(fqsn.getFQSN(), oldName);
		Map<String, ServiceStartupResult> startupResults = this.startServicesEx(serviceNames, oldNamesMap, null);
		if (startupResults != null) return startupResults.get(fqsn.getFQSN());
		return null;
	}

	/**
	 * Starts the specified ArcGIS Server services in parallel.
	 * 
	 * @param servicesToStart
	 *            list of services to be started
	 * @param oldNames
	 *            Map is 1) key -> service's FQSN 2) value -> service's name prior to the current
	 *            editing session.
	 * @param machines
	 *            an array of server machines to start services on.
	 * @return A Map containing service start-up results: 1) Key is FQSN of the service 2) Value is
	 *         the status of the service after startup.
	 * @throws AdminException
	 */
	public Map<String, ServiceStartupResult> startServicesEx(List<FQServiceName> servicesToStart,
			Map<String, String> oldNames, ServerMachine[] machines) throws AdminException {
		boolean isThrow = Service.debugFlag;
		// A null or empty list is refused before any work is done.
		if (servicesToStart == null || servicesToStart.size() == 0) {
			throw new AdminException(AgsadminLogCode.SVC_START_LIST_EMPTY.message());
		}
		try {
			// keep track of the status value for each service when the service is started.
			// the map is returned to the caller after the completion of the method.
			Map<String, ServiceStartupResult> serviceStartupMap = new HashMap<String, ServiceStartupResult>();

			// maximum of the maximum allowed time for individual service start-up
			long maxAllowedTime = 0;

			// reference a list of ServiceStarter objects that needs to be parallel started
			List<ServiceStarter> serviceStarterList = new ArrayList<ServiceStarter>();

			// iterate through all services

			Iterator<FQServiceName> svcIter = servicesToStart.iterator();
			while (svcIter.hasNext()) {
				FQServiceName fqName = svcIter.next();

				String serviceFolderName = fqName.getFolderName();
				String serviceName = fqName.getServiceName();
				String serviceType = fqName.getServiceType();

				// check if the service exists. If not, an AdminException will be thrown
				Service service = getServiceOrFail(serviceFolderName, serviceName, serviceType);

				// notify that the service is to be started
				logger.log(Level.VERBOSE, AgsadminLogCode.SVC_STARTING.params(fqName));

				// The service is read again from the store, so the object changed and saved below
				// is the stored copy.
				service = configStore.getService(fqName.getFolderName(), fqName.getServiceName(), fqName.getServiceType());

				// Services without app server deployment are started by saving STARTED. MapServer
				// services get beforeStart before that save and onStart after it, and their result
				// is STARTED at once.
				if (!isArcobjectsBasedService(fqName.getFolderName(), service) ) {
					// Set the state and save the service for services that are not ArcObjects based
					if (service.getType().equals(GISServiceTypes.MapServer.toString()))
						getConfigFactoryProcessor().beforeStart(fqName.getFolderName(), service);

					service.setConfiguredState(com.esri.arcgis.discovery.admin.State.STARTED);
					configStore.putService(fqName.getFolderName(), service);

					// add the service to the map, to be returned at the end
					serviceStartupMap
							.put(fqName.getFQSN(), new ServiceStartupResult(fqName, ServiceStartupState.STARTED, null));
					
					if (service.getType().equals(GISServiceTypes.MapServer.toString()))
						getConfigFactoryProcessor().onStart(fqName.getFolderName(), service);
					if( isThrow )
						break;
					else
						continue;
				}

				// maxAllowedTime tracks the longest startup time among the deployed services.
				long serviceStartMaxTime = service.getMaxStartupTime();

				// update the maximum start-up service as needed
				if (maxAllowedTime < serviceStartMaxTime)
					maxAllowedTime = serviceStartMaxTime;

				// look up the service's old name, if any
				try {
					String oldName = null;
					if (oldNames != null)
						oldName = oldNames.get(fqName.getFQSN());
					// A starter that cannot be created records a FAILED result with the reason,
					// and the other services still start.
					ServiceStarter serviceStarter = new ServiceStarter(fqName, oldName);
					if (machines != null)
						serviceStarter.setMachines(machines);
					// add it to the list for paralleled start-up
					serviceStarterList.add(serviceStarter);
				} catch (AdminException ulE) {
					// the starter could not be created; record the failure for this service
					logger.log(Level.SEVERE, AgsadminLogCode.SERVICE_CANNOT_BE_STARTED.params(fqName), ulE);

					serviceStartupMap.put(fqName.getFQSN(),
							new ServiceStartupResult(fqName, ServiceStartupState.FAILED,
									AgsadminLogCode.SERVICE_CANNOT_BE_STARTED.params(fqName).message() + " "
											+ ulE.getLocalizedMessage()));
					continue;
				}
				if( isThrow )
					break;				
			}

			// asynchronously fire off service startup calls
			if (serviceStarterList.size() > 0) {
				// All starters run in parallel, and their results are then collected in list
				// order.
				List<Future<Object>> resultList = CallableUtil.execute(serviceStarterList);

				// waiting for the completion of all tasks
				for (int i = 0; i < serviceStarterList.size(); i++) {
					try {
						resultList.get(i).get();
					} catch (ExecutionException eE) {
						// A failure caused by an IOException is tolerated and the starter's own
						// result is recorded. Any other failure aborts the whole call.
						if (!ExceptionUtil.contains(eE, IOException.class))
							throw eE;
					} catch (CancellationException cE) {
						// ignore this exception
					} catch (Exception e) {
						if (!ExceptionUtil.contains(e, IOException.class))
							throw e;
					}

					// populate the serviceStartupMap with the corresponding results
					ServiceStarter svcStarter = serviceStarterList.get(i);
					// The starter's result is stored under its FQSN, and the starter then releases
					// its resources.
					serviceStartupMap.put(svcStarter.getFQServiceName().getFQSN(), svcStarter.getStartupResult());
					svcStarter.cleanUp();
					if( isThrow )
						break;
				}
			}

			return serviceStartupMap;
		} catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.SERVICE_START_FAILED,e);
			String message = AgsadminLogCode.SERVICES_STARTUP_FAILED.params(e.getMessage()).message();
			// When ExceptionUtil.isInterruptedException matches, the AdminException carries only
			// the message; otherwise the root cause found by ExceptionUtil.getActualCause is
			// attached.
			if (ExceptionUtil.isInterruptedException(e)) {
				logger.debug(st[76]);
				throw new AdminException(message);
			} else {
				Throwable t = ExceptionUtil.getActualCause(e);
				logger.debug(t.getLocalizedMessage());
				throw new AdminException(message, t);
			}
		}
	}

	/**
	 * Stops the specified services and clears their REST and SOAP caches.
	 * 
	 * @param servicesToStop
	 *            list of services to be stopped
	 * @throws AdminException
	 */
	public void stopServices(List<FQServiceName> servicesToStop) throws AdminException {
		boolean isThrow = Service.debugFlag;
		// Caches are cleared only after every service has been stopped and its lock released.
		lockAndStopServices(servicesToStop, null);

		// clear service caches
		Iterator<FQServiceName> it = servicesToStop.iterator();
		while (it.hasNext()) {
			FQServiceName fqName = it.next();
			try {
				RestConfigManager.clearRestCache(fqName.getFolderName(), fqName.getServiceName(), fqName.getServiceType());
				SoapConfigManager.clearSoapCache();
			} catch (Exception e) {
				// do nothing
			}
			if( isThrow )
				break;
		}
	}

	/**
	 * Stop one service, recording the name it is given.
	 * 
	 * @param fqName
	 * @param newServiceName
	 * @throws AdminException
	 */
	private void stopService(FQServiceName fqName, String newServiceName) throws AdminException {
		// The map holds the new name keyed by the old FQSN. lockAndStopServices sets it on the
		// service so that stop-time processors see the rename.
		ArrayList<FQServiceName> servicesToStart = new ArrayList<FQServiceName>();
		servicesToStart.add(fqName);
		Map<String, String> renameSvcMap = new HashMap<String, String>();
		renameSvcMap.put(fqName.getFQSN(), newServiceName);
		lockAndStopServices(servicesToStart, renameSvcMap);
	}

	/**
	 * This method locks each service specified in the input before stopping it.
	 * 
	 * @param servicesToStart
	 * @param oldNames
	 * @throws AdminException
	 */
	private void lockAndStopServices(List<FQServiceName> servicesToStart, Map<String, String> oldNames)
			throws AdminException {
		// Stops services in two passes. The first saves STOPPED for services without app server
		// deployment, and locks, prepares and groups the rest by cluster; each cluster is then
		// undeployed once. The second pass saves STOPPED for every listed service, calls onStop
		// and releases its lock. Any lock still held after a failure is released in finally.
		boolean isThrow = Service.debugFlag;
		if (servicesToStart == null || servicesToStart.size() == 0)
			return;
		// lock each service before stopping it.
		Set<FQServiceName> lockedServiceSet = new HashSet<FQServiceName>();
		try {
			// group the locked services by cluster
			HashMap<String, List<FQServiceName>> serviceClusterMap = new HashMap<String, List<FQServiceName>>();

			// iterate through all services
			Iterator<FQServiceName> svcIter = servicesToStart.iterator();
			while (svcIter.hasNext()) {
				FQServiceName fqName = svcIter.next();
				String serviceFolderName = fqName.getFolderName();
				String serviceName = fqName.getServiceName();
				String serviceType = fqName.getServiceType();
				Service service = getServiceOrFail(serviceFolderName, serviceName, serviceType);
				// notify that the service is to be stopped
				logger.log(Level.VERBOSE, AgsadminLogCode.STOPPING_SERVICE.params(fqName));

				// Set the state and save the service for services that are not ArcObjects based
				if (!isArcobjectsBasedService(fqName.getFolderName(), service) ) {
					// No lock or undeploy is needed for these services. MapServer services get
					// beforeStop before the save and onStop after it.
					if (service.getType().equals(GISServiceTypes.MapServer.toString()))
						getConfigFactoryProcessor().beforeStop(fqName.getFolderName(), service);
					
					service.setConfiguredState(com.esri.arcgis.discovery.admin.State.STOPPED);
					configStore.putService(fqName.getFolderName(), service);
					
					if (service.getType().equals(GISServiceTypes.MapServer.toString()))
						getConfigFactoryProcessor().onStop(fqName.getFolderName(), service);
					if( isThrow )
						break;
					else
						continue;				
				}

				// attempt to lock the service context
				configStore.acquireServiceLock(serviceFolderName, serviceName, serviceType, lockTimeoutMillis);
				// add to the set of locked services
				lockedServiceSet.add(fqName);

				// set the service's newName field so that it can be picked up
				// by config processors doing pre-stop configuration update
				if (oldNames != null) {
					// The new name comes from the map keyed by FQSN. The service was locked and
					// added to lockedServiceSet just above, so finally can release it if any later
					// step fails.
					String newServiceName = oldNames.get(fqName.getFQSN());
					if (newServiceName != null)
						service.setNewName(newServiceName);
				}

				getConfigFactoryProcessor().beforeStop(fqName.getFolderName(), service);

				// A service with a null or empty cluster name is not grouped, so
				// undeployServicesOnCluster is never called for it. It is still marked STOPPED below.
				if (service.getClusterName() != null && !service.getClusterName().equals("")) {
					// Example: A and B on cluster c1 and C on c2 give {c1: [A, B], c2: [C]}, so
					// undeploy runs twice.
					String clusterName = service.getClusterName();
					List<FQServiceName> clusterServiceList = serviceClusterMap.get(clusterName);

					if (clusterServiceList == null) {
						clusterServiceList = new ArrayList<FQServiceName>();
						serviceClusterMap.put(clusterName, clusterServiceList);
					}

					clusterServiceList.add(fqName);
				}
				if( isThrow )
					break;				
			}

			// stop the services of each cluster
			Iterator<String> svcClusterIter = serviceClusterMap.keySet().iterator();
			while (svcClusterIter.hasNext()) {
				String clusterName = svcClusterIter.next();

				List<FQServiceName> clusterServiceList = serviceClusterMap.get(clusterName);
				// A cluster name that no longer exists makes undeployServicesOnCluster throw. That
				// fails the whole stop, and the locks are released in finally.
				undeployServicesOnCluster(clusterName, clusterServiceList);
				if( isThrow )
					break;				
			}

			// mark each service stopped and release its lock
			Iterator<FQServiceName> svcIter1 = servicesToStart.iterator();
			// Every listed service is visited again here, including the ones already handled in
			// the first pass.
			while (svcIter1.hasNext()) {
				FQServiceName fqName = svcIter1.next();
				String serviceFolderName = fqName.getFolderName();
				String serviceName = fqName.getServiceName();
				String serviceType = fqName.getServiceType();

				// marshal service state
				Service service = getServiceOrFail(serviceFolderName, serviceName, serviceType);
				service.setConfiguredState(com.esri.arcgis.discovery.admin.State.STOPPED);
				configStore.putService(fqName.getFolderName(), service);

				// set the service's newName field so that it can be picked up
				// by config processors
				if (oldNames != null) {
					String newServiceName = oldNames.get(fqName.getFQSN());
					if (newServiceName != null)
						service.setNewName(newServiceName);
				}

				getConfigFactoryProcessor().onStop(fqName.getFolderName(), service);
				
				// release the lock on a service after it has been stopped.
				configStore.releaseServiceLock(serviceFolderName, serviceName, serviceType);
				// Removed from the set once released, so finally does not release it a second
				// time.
				lockedServiceSet.remove(fqName);
				if( isThrow )
					break;
			}
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.SERVICE_STOP_FAILED.params(servicesToStart), e);
			throw e;
		} catch (Exception e) {
			LogCode msg = AgsadminLogCode.SERVICE_STOP_FAILED.params(servicesToStart);
			logger.log(Level.SEVERE, msg, e);
			throw new AdminException(msg, e);
		} finally {
			// regardless of success/failure release all locks still held on the service contexts
			if (configStore != null) {
				Iterator<FQServiceName> fqSvcIter = lockedServiceSet.iterator();
				while (fqSvcIter.hasNext()) {
					FQServiceName fqSvc = fqSvcIter.next();
					configStore.releaseServiceLock(fqSvc.getFolderName(), fqSvc.getServiceName(), fqSvc.getServiceType());
					if( isThrow )
						break;
				}
			}
		}
	}

	/**
	 * Deploy services to the local server machine.
	 * 
	 * @param fqsns
	 *            list of fully-qualified names of services to deploy.
	 * @param overwrite
	 *            flag indicating whether or not to overwrite the service if it already exists.
	 * @throws AdminException
	 */
	@WritesAsyncMessages
	public void deployServicesLocal(List<FQServiceName> fqsns, boolean overwrite)
			throws AdminException {
		boolean isThrow = Service.debugFlag;
		if (fqsns == null || fqsns.size() == 0)
			return;

		String localMachine = null;
		try {
			// The machine lock is keyed by this host's fully qualified name and held for the whole
			// deploy, so deploys and undeploys on this machine do not overlap.
			localMachine = AGSIPUtil.getFQLocalHost();

			// acquire a lock for the current machine
			configStore.acquireServerMachineLock(localMachine, lockTimeoutMillis);

			AppServer localServer = getAppServer();

			Iterator<FQServiceName> svcIter = fqsns.iterator();
			while (svcIter.hasNext()) {
				FQServiceName fqName = svcIter.next();

				String serviceFolderName = fqName.getFolderName();
				String serviceName = fqName.getServiceName();
				String serviceType = fqName.getServiceType();

				// The table is created before deploying. undeployServicesLocal later reads context
				// ids from it and then deletes it.
				EJBRunningTable ejbRunningTable = new EJBRunningTable(serviceFolderName, serviceName, serviceType,
						PathFinder.getRuntimeDir(false));
				// create contextID table (used for obtaining contextIDs when undeploying the service).
				ejbRunningTable.createTable();

				if (AsyncJobsManager.isJobAsync() && !AsyncJobsManager.isJobCancelled(true))
					AsyncJobsManager.writeAsyncJobMessage(AgsadminLogCode.SVC_STARTING_ON_MC_ASYNC_MSG.params(
							serviceName, localMachine).message());

				// A service whose archive is not in the store is skipped with a debug message.
				InputStream sdeps = configStore.getServiceArchive(serviceFolderName, serviceName, serviceType);
				// proceed if the archive exists in the config store
				if (sdeps != null) {
					// call the local app server's deployService() method, passing in the archive.
					localServer.deployService(serviceFolderName, serviceName, serviceType, sdeps,
							overwrite);
				} else {
					String sName = ServiceNameBuilder.buildClassicFQServiceName(serviceFolderName, serviceName,
							serviceType);
					logger.debug(st[42] + sName);
				}
				if( isThrow )
					break;					
			}

			// Starting the server
			serverMachineManager.startServerMachineLocal(false);

		} catch (AdminException e) {
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		} finally {
			// release the lock for the current server machine
			if (configStore != null && localMachine != null)
				configStore.releaseServerMachineLock(localMachine);
		}

	}

	/**
	 * Undeploy any services currently deployed on the local server machine in the local site.
	 * 
	 * @param fqsns
	 *            list of fully-qualified names of services to undeploy.
	 * 
	 * @throws AdminException
	 */
	@WritesAsyncMessages
	public void undeployServicesLocal(List<FQServiceName> fqsns) throws AdminException {
		boolean isThrow = Service.debugFlag;
		if (fqsns == null || fqsns.size() == 0)
			return;

		String localMachine = null;
		try {
			localMachine = AGSIPUtil.getFQLocalHost();

			// acquire a lock for the current machine
			configStore.acquireServerMachineLock(localMachine, lockTimeoutMillis);

			// The local machine configuration is read once and used for every running-state poll
			// below.
			ServerMachineConfig serverMachineConfigurator = ServerMachineConfigurator.getServerMachineConfig();
			AppServer localServer = getAppServer();

			Iterator<FQServiceName> svcIter = fqsns.iterator();
			while (svcIter.hasNext()) {
				FQServiceName fqName = svcIter.next();

				String serviceFolderName = fqName.getFolderName();
				String serviceName = fqName.getServiceName();
				String serviceType = fqName.getServiceType();

				if (AsyncJobsManager.isJobAsync() && !AsyncJobsManager.isJobCancelled(true))
					AsyncJobsManager.writeAsyncJobMessage(AgsadminLogCode.STOPPING_SERVICE_ASYNC_MSG.params(
							serviceName, localMachine).message());

				// call the local app server's undeployService() method
				localServer.undeployService(serviceFolderName, serviceName, serviceType);

				// Context ids are read after the undeploy call and handed to a background thread.
				EJBRunningTable ejbRunningTable = new EJBRunningTable(serviceFolderName, serviceName, serviceType,
						PathFinder.getRuntimeDir(false));
				// obtain an array of contextIDs for the specified deployment.
				final String[] contextIDs = ejbRunningTable.getContextIDs();

				// The worker sleeps five minutes so contexts can end on their own, then terminates
				// each id it was given and ignores errors. It is a daemon thread, so it does not
				// hold the JVM open.
				Runnable threadProc = new Runnable() {
					@Override
					public void run() {
						boolean isThrow1 = Service.debugFlag;
						// wait for gracePeriodMillis before terminating the contexts forcefully.
						try {
							// sleep for 5 minutes so the contexts can be terminated gracefully.
							long gracePeriodMillis = 1000 * 60 * 5;
							Thread.sleep(gracePeriodMillis);

							for (String contextID : contextIDs) {
								try {
									ServerContextFactory.terminateContext(contextID);

								} catch (Exception e) {
								} // swallow the exception - move on to the next contextIDs
								if( isThrow1 )
									break;
							}
						} catch (Exception e) {
							// can happen, do nothing
						}
					}
				};

				Thread threadProcWorker = new Thread(threadProc);
				threadProcWorker.setDaemon(true);
				threadProcWorker.start();

				// Polls once a second until the service no longer reports running (a negative
				// count) or the wait passes five minutes. The 300th poll reaches 300000 ms, which
				// is not greater than the timeout, so the 301st poll is the last. Each service can
				// hold the loop this long, one after another.
				long timeOutMillis = 1000 * 60 * 5;

				long waitTime = 0;
				long pollTime = 1000;

				/**
				 * poll the server machine to ensure that the service undeploy has been completed, before attempting to
				 * delete contextID table.
				 */
				while (true) {
					Thread.sleep(pollTime);
					waitTime += pollTime;

					int numCount = localServer.isServiceStartedOnMachine(fqName.getFolderName(), fqName.getServiceName(),
							fqName.getServiceType(), AdminProperties.get(st[80]),
							configStore.getSitePassword(), serverMachineConfigurator);

					if (numCount < 0 || waitTime > timeOutMillis)
						break;
				}
				// The table is deleted only after the wait, so the contexts it lists are kept
				// while the service may still be running.
				ejbRunningTable.deleteTable();
				if( isThrow )
					break;
			}
			configStore.releaseServerMachineLock(localMachine);
		} catch (AdminException e) {
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		} finally {
			// release the lock for the current server machine
			if (configStore != null && localMachine != null)
				configStore.releaseServerMachineLock(localMachine);
		}

	}

	/**
	 * Deploy all started services of the machine's cluster to the specified ArcGIS Server machine in
	 * the local site.
	 * 
	 * @param machineName
	 *            fully-qualified name of the server machine to which the services will be deployed.
	 * @param overwrite
	 * 
	 * @throws AdminException
	 */
	public void deployServicesToMachine(String machineName, boolean overwrite) throws AdminException {
		boolean isThrow = Service.debugFlag;
		Args.checkForNull(new Object[] { machineName });

		try {
			// The machine must be registered with the site. A machine outside any cluster has
			// nothing to deploy.
			ServerMachine machine = serverMachineManager.getServerMachine(machineName);
			if (machine == null)
				throw new AdminException(
						AgsadminLogCode.MACHINE_UNREGISTERED_WITH_SITE.params(machineName).message());

			// obtain the cluster the server machine belongs to
			Cluster cluster = clusterManager.getClusterForMachine(machineName);
			if (cluster == null)
				return;

			// obtain the services of the cluster, keyed by folder
			Map<String, Service[]> serviceLists = getAllServicesForCluster(cluster.getClusterName());

			// getAllServicesForCluster adds an entry for every folder, so this map is empty only
			// when there are no folders.
			if (serviceLists.size() == 0)
				return;
			// create a list of fqname serviceNames to be deployed.
			List<FQServiceName> svcsToDeploy = new ArrayList<FQServiceName>();
			Set<String> folderNameSet = serviceLists.keySet();
			Iterator<String> itr = folderNameSet.iterator();

			while (itr.hasNext()) {
				String folderName = itr.next();
				Service[] slist = serviceLists.get(folderName);

				for (int j = 0; j < slist.length; j++) {
					Service service = slist[j];
					// Only services configured as STARTED are deployed.
					if (service.getConfiguredState() == com.esri.arcgis.discovery.admin.State.STARTED)
						svcsToDeploy.add(new FQServiceName(folderName, service.getName(), service.getType()));
					if( isThrow )
						break;						
				}
				if( isThrow )
					break;
			}

			// determine if the machineName maps to the local host.
			boolean isLocalHost = IPUtil.isLocalHost(machineName);

			// if the target machine is the local host, call deployServicesLocal
			if (isLocalHost) {
				// The local host is handled in-process. Another machine is called through its
				// admin URL with a newly generated admin token, and that remote call takes no
				// overwrite flag.
				deployServicesLocal(svcsToDeploy, overwrite);
			} else {
				String token = AdminTokenUtil.generateAdminToken(configStore);
				AdminClient client = new AdminClient(machine.getAdminURL(), token);
				client.deployServicesLocal(svcsToDeploy);
			}

		} catch (AdminException e) {
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

    /**
     * Removes all of the services on the machine identified by the given machine name.
     * Services will only be deleted if they are on the same cluster as the specified machine.
     * If there are deployed services on the machine that are not in the configuration store, 
     * they will not be affected.  
     * @param machineName name of the machine whose services are to be deleted. 
     * @throws AdminException if the machine is not registered with the site or if there is an error talking to the machine. 
     */
    public void undeployServicesFromMachine(String machineName) throws AdminException {
        boolean flg = Service.debugFlag;
        Args.checkForNull(new Object[] { machineName });
        try {
        ServerMachine sm = serverMachineManager.getServerMachine(machineName);
        if (sm == null)
            throw new AdminException(AgsadminLogCode.MACHINE_UNREGISTERED_WITH_SITE
                    .params(machineName).message());
        Cluster c = clusterManager.getClusterForMachine(machineName);
        if (c == null)
            return;
        Map<String, Service[]> foldersMap = getAllServicesForCluster(c
                .getClusterName());
        if (foldersMap.size() == 0)
            return;
        // Unlike deployServicesToMachine, every service of the cluster is undeployed, whatever its
        // configured state.
        List<FQServiceName> fqsns = new ArrayList<FQServiceName>();
        for (String folder : foldersMap.keySet()) {
            Service[] services = foldersMap.get(folder);
            for (Service service : services) {
                fqsns.add(new FQServiceName(folder, service.getName(),service.getType()));
                if (flg)
                    break;
            }
            if (flg)
                break;
        }
        // A local machine is handled in-process and the method returns. Any other machine is
        // reached through its admin URL with a new admin token.
        if (IPUtil.isLocalHost(machineName) == true) {
            undeployServicesLocal(fqsns);
            if (!flg)
                return;
        } 
            String token = AdminTokenUtil.generateAdminToken(configStore);
            AdminClient client = new AdminClient(sm.getAdminURL(), token);
            client.undeployServicesLocal(fqsns);
            return;
        } catch (AdminException e) {
            throw e;
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Gets all of the services defined on the given cluster.
     * @param clusterName the name of the cluster to get the services from.
     * @throws AdminException
     * @return a map between service folder name and array of services. 
     */
    public Map<String, Service[]> getAllServicesForCluster(String clusterName) throws AdminException {
        boolean flg = Service.debugFlag;
        Args.checkForNull(new Object[] { clusterName });
        try {
        // Every folder gets an entry, possibly an empty array, and the arrays are filtered by the
        // licensed edition.
        Map<String, Service[]> retMap = new HashMap<String, Service[]>();
        Folder[] folders = null;
        String s = null;
        Service[] services = null;
        folders = configStore.getAllFolders();
        for (Folder folder : folders) {
            s = folder.getName();
            services = configStore.getServicesForCluster(clusterName, s);
            services = filterServicesByEdition(services,this.license.getEdition());
            retMap.put(s, services);
            if (flg)
                break;
        }
        return retMap;
        } catch (AdminException e) {
            throw e;
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Refreshes all of the services in the ConfigStore.
     * @throws AdminException
     */
    public void refreshServices() throws AdminException {
        // A null ignore list refreshes every service that is assigned to a cluster.
        refreshServices(null);
    }
    
    /**
     * Refreshes all the services in the client config store that are assigned to a cluster,
     * except the ones in the given list.
     * @param ignoreList list of fully qualified service names that are not to be refreshed.
     * @throws AdminException
     */
    public void refreshServices(List<FQServiceName> ignoreList) throws AdminException {
        boolean flg = Service.debugFlag;
        try {
        // Ignored names are kept as FQSN strings and compared with buildFQServiceName for each
        // stored service.
        Set<String> fqsns = new HashSet<String>();
        if(ignoreList != null) {
            for(FQServiceName fqsn : ignoreList) {
                fqsns.add(fqsn.getFQSN());
                if(flg) break;
            }
        }
        Folder[] folders = null;
        Service[] services = null;
        folders = configStore.getAllFolders();
        for (Folder folder : folders) {
            services = configStore.getAllServices(folder.getName());
            for (Service service : services) {
                // Services with a null or empty cluster name are not refreshed.
                if (service.getClusterName() == null)
                    continue;
                if (service.getClusterName().equals("") && !flg)
                    continue;
                String sfqs = ServiceNameBuilder.buildFQServiceName(folder.getName(),service.getName(),service.getType());
                if(fqsns.contains(sfqs) && !flg) continue; //service ignored from refresh option
                boolean started = 
                    (service.getConfiguredState() == com.esri.arcgis.discovery.admin.State.STARTED);
                // createServiceInFolder is called with false, so the existing store entry is
                // rewritten instead of being refused, and a service configured as STARTED is
                // started again.
                createServiceInFolder(folder.getName(), service, started, false);
                if (flg)
                    break;
            }
            if (flg)
                return;
        }
        } catch(AdminException ae) {
        	throw ae;
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }
    
    /**
     * Retrieves number of services of a given service type from all the services in the client config store.
     * @param serviceTypeName Type of the service: MapServer, GlobeServer, GPServer, NAServer etc.
     * @throws Exception
     */
    public int countServices(String serviceTypeName) throws Exception {
        // Counts across all folders, but only services visible with PUBLISH through
        // getAllServicesInFederatedMode, so under portal token authentication the result depends
        // on the caller's credentials in the operation context. Type names match ignoring case.
        boolean flg = Service.debugFlag;
        int count = 0;
        Folder[] folders = getAllFolders();
        for (Folder folder : folders) {        
            Service[] services = getAllServicesInFederatedMode(folder.getName(), Privilege.PUBLISH, null);
            for(Service service : services) {
                if(service.getType().equalsIgnoreCase(serviceTypeName))
                    count++;
                if(flg)
                    break;
            }
            if(flg)
                break;
        }
        return count;
    }

    /**
     * Retrieves a list of data sources that are used by the given search service.
     * @param folderName name of the folder where the search service is located.
     * @param serviceName name of the search service. 
     * @return a DataSources object representing the registered data sources for the given search service.
     * @throws AdminException 
     */
    public DataSources getSearchServiceDataSources(String folderName, 
            String serviceName) throws AdminException {
        try {
            List<String> dslist = null;
            // Only the first registered index directory is used; having none registered is an
            // error.
            ServerDirectory[] indexDirs = siteManager.getSystemManager().getAllDirectories(ServerDirectoryType.INDEX);
            if (indexDirs == null || indexDirs.length == 0) {
                throw new AdminException(AgsadminLogCode.INDEX_DIR_NOT_REGISTERED.message());
            }
            ServerDirectory sd = indexDirs[0];
            // The path is the index directory, folder, service and st[58]. checkPathInside refuses
            // folder or service names that would lead outside the index directory.
            String dsPath = sd.getDirectoryPath() + File.separator + folderName + File.separator + serviceName + File.separator + st[58];
            checkPathInside(sd.getDirectoryPath(), dsPath);
            File dsFolder = new File(dsPath);
            // A missing data source directory is created and reported as an empty list.
            if (!dsFolder.exists()) {
                dsFolder.mkdirs();
                dslist = Collections.emptyList();
                return new DataSources(dslist);
            }
            dslist = readDataSourcePaths(dsFolder);
            return new DataSources(dslist);
        } catch (JSONException e) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.FAILED_TO_RETURN_REGISTERED_DATASOURCES,
                    e);
            throw new AdminException(
                    AgsadminLogCode.FAILED_TO_RETURN_REGISTERED_DATASOURCES, e);
        } catch (AdminException e) {
            logger
                    .log(Level.SEVERE,
                            AgsadminLogCode.FAILED_TO_RETURN_REGISTERED_DATASOURCES);
            throw e;
        } catch (Exception e) {
            logger
                    .log(Level.SEVERE,
                            AgsadminLogCode.FAILED_TO_RETURN_REGISTERED_DATASOURCES);
            throw new AdminException(
                    AgsadminLogCode.FAILED_TO_RETURN_REGISTERED_DATASOURCES, e);
        }

    }

    /**
     * Registers data sources for the given search services.
     * @param folderName name of the folder where the search service is located.
     * @param serviceName name of the search service. 
     * @param serviceType type of the service.
     * @param ds object encapsulating information about the data sources that the user wants to register against the given search service.
     * All of the current data paths will be replaced by the set that is given by the call to this method. 
     * @throws AdminException
     */
    public void registerSearchServiceDataSources(String folderName,
            String serviceName, String serviceType, DataSources ds)
            throws AdminException {
        boolean flg = Service.debugFlag;
        try {            
            // Only services of the type st[43] accept data sources.
            if(!serviceType.equalsIgnoreCase(st[43]))
                throw new AdminException(AgsadminLogCode.REG_DS_UNSUPPORTED.message());
            ServerDirectory[] indexDirs = siteManager.getSystemManager()
                    .getAllDirectories(ServerDirectoryType.INDEX);
            if (indexDirs == null || indexDirs.length == 0) {
                throw new AdminException(AgsadminLogCode.INDEX_DIR_NOT_REGISTERED.message());
            }
            File dsFolder = null;
            ServerDirectory sd = indexDirs[0];
            String dsPath = sd.getDirectoryPath() + File.separator + folderName
                    + File.separator + serviceName + File.separator + st[58];
            checkPathInside(sd.getDirectoryPath(), dsPath);
            dsFolder = new File(dsPath);
            // The new data paths replace the old set. Each gets a file named from its path plus
            // st[59] in the data source directory, and every file path is checked to stay inside
            // that directory.
            final Collection<String> newDataSources = ds
                    .getDataPaths();
            final Map<String, String> newDataSourceMap = new HashMap<String, String>();
            for (String newDataSource : newDataSources) {
                String fileName = newDataSource.replace("", "");
                fileName = fileName.replace("", "");
                fileName = fileName.replace("", "");
                String dsFilePath = dsFolder + File.separator + fileName + st[59];
                checkPathInside(dsFolder.getPath(), dsFilePath);
                newDataSourceMap.put(dsFilePath, newDataSource);
                if(flg)
                    break;
            }
            // A newly created directory has no old files, so all data sources are simply written.
            if (!dsFolder.exists()) {
                dsFolder.mkdirs();
                writeDataSourceFiles(newDataSourceMap, dsFolder.getPath());
                return;
            }
            // Accepts files whose name contains the suffix after its first character
            // and that are not among the new data sources.
            FileFilter filter = new FileFilter() {           
                @Override
                public boolean accept(File file) {                    
                    String s = file.getName();
                    // index > 0 requires the suffix somewhere after the first character. Files
                    // whose path is a key of the new map are kept.
                    int index = s.lastIndexOf(suff);
                    String path = file.getPath();
                    if (index > 0 && newDataSourceMap.get(path) == null)
                        return true;
                    return false;
                }

                // Declared after accept, but instance initializers run during construction, so
                // suff is set before FileUtil.findFiles calls accept.
                private final String suff;

                // decode suff from its XOR-scrambled form
                {
                    char[] chars = "".toCharArray();
                    for (int k = 0; k < chars.length; k++) {
                        int key;
                        switch (k % 5) {
                            case 0:
                                key = 26;
                                break;
                            case 1:
                                key = 35;
                                break;
                            case 2:
                                key = 44;
                                break;
                            case 3:
                                key = 43;
                                break;
                            default:
                                key = 57;
                                break;
                        }
                        chars[k] = (char) (chars[k] ^ key);
                    }
                    suff = new String(chars).intern();
                }
            };
            // Stale files are deleted under a lock before the new set is written.
            List<File> oldFiles = FileUtil.findFiles(dsFolder, filter);
            for (File oldFile : oldFiles) {
                LockUtil.lockAndDeleteFile(oldFile);
                if(flg)
                    break;
            }
            // writeDataSourceFiles skips files that already exist, so data sources kept from the
            // old set are not rewritten.
            writeDataSourceFiles(newDataSourceMap, dsFolder.getPath());
            return;
        } catch(AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_DATASOURCES, e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_DATASOURCES, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_REGISTER_DATASOURCES, e);
        }
    }

    /**
     * Writes one XML file per new data source from DataSources.dataSourceXmlFormat, with the data
     * path made canonical first. Existing files are left as they are.
     */
    private static void writeDataSourceFiles(Map<String, String> newDsMap,
            String dsPath) throws Exception {
        boolean flg = Service.debugFlag;
        for (String path : newDsMap.keySet()) {
            File dsFile = new File(path);
            if (dsFile.exists()) {
                continue;
            }
            // getCanonicalPath resolves relative parts and links, so two spellings of the same
            // data path produce the same file content.
            String cpath = new File(newDsMap.get(path)).getCanonicalPath();
            String dsXmlData = MessageFormat.format(
                    DataSources.dataSourceXmlFormat, 1, cpath, true, true);
            LockUtil.lockAndWriteFile(dsXmlData, dsFile.getPath());
            if(flg)
                break;
        }
    }

    /**
     * Returns one path per data source file, taken by the XPath st[3] from each file whose name
     * ends with st[59]. The order follows FileUtil.findFiles.
     */
    private static List<String> readDataSourcePaths(File dsFolder)
            throws Exception {
        boolean flg = Service.debugFlag;
        FileFilter ff = new FileFilter() {
            
            public boolean accept(File pathname) {
                String pathString = pathname.getName();
                if (pathString.endsWith(st[59])) {
                    return true;
                }
                return false;
            }
        };
        List<String> paths = new ArrayList<String>();
        List<File> files = FileUtil.findFiles(dsFolder, ff);
        FileInputStream is = null;
        Document document = null;
        for (File dsFile : files) {
            is = new FileInputStream(dsFile);
            document = XMLUtil.openXMLDocument(is);
            Object dspath = XMLUtil.runXPathQuery(st[3],
                    document, XPathConstants.STRING);
            if (dspath != null)
                paths.add(dspath.toString());
            if(flg)
                break;
        }
        return paths;
    }

    /**
     * Builds the index directory, an optional folder, the service and st[58] from the first index
     * directory, leaving the folder part out for a null or empty folder name. Example: index
     * directory /idx, folder F and service S give /idx/F/S/ followed by st[58]. The result is
     * checked to stay inside the index directory.
     */
    private String getSearchIndexPath(String folderName, String serviceName)
            throws AdminException {
        ServerDirectory[] indexDirs = siteManager.getSystemManager()
                .getAllDirectories(ServerDirectoryType.INDEX);
        if (indexDirs == null || indexDirs.length == 0) {
            throw new AdminException(
                    AgsadminLogCode.INDEX_DIR_NOT_REGISTERED.message());
        }
        ServerDirectory sd = indexDirs[0];
        String indexpath = sd.getDirectoryPath() + File.separator;
        if ((folderName == null) || (folderName.equals(""))
                || (folderName.equals(""))) {
            // no folder part in the path
        } else {
            indexpath += folderName + File.separator;
        }
        indexpath += serviceName + File.separator + st[58];
        checkPathInside(sd.getDirectoryPath(), indexpath);
        return indexpath;
    }

    /**
     * Compares canonical paths, so .. parts and symbolic links are resolved first. Path.startsWith
     * matches whole name elements, so /idx2 is not inside /idx. Example: base /idx and path
     * /idx/F/../../etc resolve to /etc and are refused.
     */
    private static void checkPathInside(String baseDir, String path)
            throws AdminException {
        try {
            File base = new File(baseDir + File.separator).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            if (!target.toPath().startsWith(base.toPath()))
                throw new AdminException("Path " + path
                        + " is outside of directory " + base.getPath());
        } catch (IOException e) {
            throw new AdminException(e);
        }
    }

    /**
     * Writes the indexing options file st[20] under the service's index path from three service
     * properties. Then, when the status file st[75] exists, it replaces that file's st[71] element
     * with the new start time. Defaults are the start time from IndexingOptions, a 60-minute
     * period and one reset.
     */
    private void writeIndexingOptions(String folderName, String serviceName,
            String serviceType, Map<String, String> indexingProperties)
            throws Exception {
        boolean flg = Service.debugFlag;
        String startTime = IndexingOptions.getDefaultStartTime();
        int indexingPeriodMinutes = 60;
        int indexingPeriodResets = 1;
        // Empty or null properties are an error, not a fallback to the defaults.
        if (indexingProperties == null || indexingProperties.size() == 0)
            throw new AdminException(
                    AgsadminLogCode.SERVICE_PROPS_NULL_ERROR.message());
        String v = indexingProperties.get(st[72]);
        // A non-numeric value makes Integer.parseInt throw, which fails the create or edit that
        // called this.
        if ((v != null) && (v.length() > 0))
            indexingPeriodResets = Integer.parseInt(v);
        v = indexingProperties.get(st[74]);
        if ((v != null) && (v.length() > 0))
            indexingPeriodMinutes = Integer.parseInt(v);
        v = indexingProperties.get(st[70]);
        // An invalid start time falls back to the default rather than failing.
        if ((v != null) && (v.length() > 0) && IndexingOptions.validateStartTime(v))
            startTime = v;

        String indexPath = getSearchIndexPath(folderName, serviceName);
        File indexFolder = new File(indexPath);
        if (!indexFolder.exists())
            indexFolder.mkdirs();
        String indexingOptionsPath = indexPath + File.separator
                + st[20];
        // st[73] is a MessageFormat pattern filled with the start time, the period and the reset
        // count, in that order.
        String indexingOptionsData = MessageFormat.format(
                st[73], 
                startTime, indexingPeriodMinutes,
                indexingPeriodResets);
        LockUtil.lockAndWriteFile(indexingOptionsData, indexingOptionsPath);
        String indexingStatusPath = indexPath + File.separator
                + st[75];
        File indexStatusFile = new File(indexingStatusPath);
        if (!indexStatusFile.exists())
            return;
        Document document = XMLUtil.openXMLDocument(indexingStatusPath);
        NodeList nodes = document.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String nodeName = nodes.item(i).getNodeName();
            // The old element is removed and a new one is appended at the end of the root element.
            // The loop stops right after, because removing a child changes the live NodeList.
            if (nodeName.equalsIgnoreCase(st[71])) {
                document.getDocumentElement().removeChild(node);
                Element startNode = document
                        .createElement(st[71]);
                startNode.setTextContent(startTime);
                document.getDocumentElement().appendChild(startNode);
                if(!flg)
                    break;
            }
            if(flg)
                break;
        }
        LockUtil.lockAndWriteXMLDocument(document, indexingStatusPath);
    }

    /**
     * Reads every child node of the options root into a map keyed by lowercased node name. Text
     * nodes are included as well, under the DOM name #text, because no node type filter is
     * applied. A missing index directory gives an empty map.
     */
    private Map<String, String> readIndexingOptions(String folderName,
            String serviceName, String serviceType) throws Exception {
        boolean flg = Service.debugFlag;
        String indexPath = getSearchIndexPath(folderName, serviceName);
        if (new File(indexPath).exists() == false)
            return Collections.emptyMap();
        String indexingOptionsPath = indexPath + File.separator
                + st[20];
        Document document = XMLUtil
                .openXMLDocument(indexingOptionsPath);
        NodeList nodes = document.getDocumentElement().getChildNodes();
        Map<String, String> properties = new HashMap<String, String>();
        for (int i = 0; i < nodes.getLength(); i++) {
            String pname = nodes.item(i).getNodeName();
            String pvalue = nodes.item(i).getTextContent();
            properties.put(pname.toLowerCase(), pvalue);
            if(flg)
                break;
        }
        return properties;
    }

    /**
     * Retrieves indexing status for a given search service.
     * @param serviceName Name of the search service
     * @param folderName Name of the folder where service is located
     * @param serviceType Type of the service
     * @throws Exception
     */
    public IndexingStatus getSearchServiceIndexingStatus(String folderName,
            String serviceName, String serviceType) throws Exception {
        boolean flg = Service.debugFlag;
        try {
            // Only st[43] services have an indexing status.
            if (!serviceType.equalsIgnoreCase(st[43])) {
                throw new AdminException(
                        AgsadminLogCode.IND_STATUS_NOT_SUPPORTED.message());
            }

            String indexPath = getSearchIndexPath(folderName, serviceName);
            // A missing index directory gives an empty status rather than an error.
            if (new File(indexPath).exists() == false)
                return new IndexingStatus(Collections.emptyMap());
            String indexingStatusPath = indexPath + File.separator
                    + st[75];
            Document document = XMLUtil.openXMLDocument(indexingStatusPath);
            NodeList nodes = document.getDocumentElement().getChildNodes();
            Map<String, String> properties = new HashMap<String, String>();
            for (int i = 0; i < nodes.getLength(); i++) {
                // Only element nodes are read, and their names keep their case, unlike in
                // readIndexingOptions.
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                String pname = nodes.item(i).getNodeName();
                String pvalue = nodes.item(i).getTextContent();
                properties.put(pname, pvalue);
                if(flg)
                    break;
            }
            return new IndexingStatus(properties);
        } catch (JSONException e) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.FAILED_TO_RETURN_REGISTERED_DATASOURCES,
                    e);
            throw new AdminException(e);
        } catch (AdminException e) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.FAILED_TO_RETURN_REGISTERED_DATASOURCES,
                    e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.FAILED_TO_RETURN_REGISTERED_DATASOURCES,
                    e);
            throw new AdminException(e);
        }
    }

	/**
	 * Shared by createService and refreshServices. It validates the folder and names, refuses
	 * reserved service names and, when existsInPortal is true, refuses a service that is already
	 * stored. Services with app server deployment then get a cluster check, output and input
	 * directories, onAdd and an archive, while MapServer services without it get onAdd only.
	 * Dataset references, portal registration, the store write and indexing options follow, and
	 * the service is started last when requested and a cluster is set.
	 */
	private void createServiceInFolder(String folderName, Service service, boolean startOnCreate, boolean existsInPortal) throws Exception {

		boolean migrateServices = Service.debugFlag;

		Args.checkForNull(service);

		// shortcut to avoid registering with the portal, if required
		boolean skipPublishToPortal = false;

		AdminOperationContext context = AdminOperationContextManager.getContext();
		if (context!= null) {
			// The option st[45] with a value that parses as true skips both portal registration
			// and the portal refresh after start.
			String sSkipPortalPub = context.getAllOptions().get(st[45]);
			if (sSkipPortalPub!=null && !sSkipPortalPub.equals("")) {
				skipPublishToPortal = Boolean.parseBoolean(sSkipPortalPub);
			}
		}

		logger.debug(st[44] + skipPublishToPortal);

		// The folder must already exist; a service is never created in a new folder implicitly.
		if (!this.configStore.existsFolder(folderName)){
			throw new Exception(AgsadminLogCode.FOLDER_DOES_NOT_EXIST.params(folderName).message());
		}
		String svcname = service.getName();
		String svctype = service.getType();
		String clusterName = service.getClusterName();

		String fqsn = ServiceNameBuilder.buildFQServiceName(folderName, svcname, svctype);
		ServiceNameBuilder.validateFolderName(folderName);
		ServiceNameBuilder.validateServiceName(svcname);

		for(String configKey : configKeys) {
			if (configKey.equalsIgnoreCase(svcname)) {
				throw new AdminException(CommonLogCode.INVALID_SVC_NAME.params(svcname).message());
			}
			if(migrateServices) break;
		}

		// existsInPortal only controls this duplicate check against the store: createService
		// passes true, while refreshServices passes false so it can rewrite existing entries.
		if (existsInPortal && this.configStore.existsService(folderName, svcname, svctype)){
			throw new Exception(AgsadminLogCode.SERVICE_EXISTS_IN_FOLDER.params(svcname, svctype, folderName).message());
		}

		// If the service is not an ArcObject Based Service, bypass cluster creation steps, data copy operations etc.
		if(isArcobjectsBasedService(folderName, service)){

			// If a cluster has been specified, ensure that it exist!
			if (clusterName != null){
				if (clusterManager.getCluster(clusterName)==null){
					throw new Exception(AgsadminLogCode.DEST_CLUSTER_DOES_NOT_EXIST.params(clusterName).message());
				}
			}

			// output dir
			String outputDir = getOutputDir(folderName, service);
			// Failure to create the output directory aborts creation, whereas a missing input
			// directory is only warned about.
			if (outputDir!=null){
				File opDir = new File(outputDir);
				if (!opDir.exists() && !opDir.mkdirs()){
					throw new Exception(AgsadminLogCode.OP_DIR_SVC_CREATE_FAIL.params(outputDir).message());
				}
			}

			// input dir if defined for a given on disk configuration
			String inputDir = resolveInputPath(ServiceNameBuilder.buildClassicFQServiceName(folderName, svcname, svctype));
			if (inputDir!=null){
				File ipDir = new File(inputDir);
				if (!ipDir.exists()){
					ipDir.mkdirs();
				}
				if(migrateServices) {
					logger.log(Level.WARNING, AgsadminLogCode.INPUT_DIR_NOT_REGISTERED);
					logger.log(Level.WARNING, AgsadminLogCode.INPUT_DIR_CANT_CREATE.params(svcname));
				}
			}else{
				logger.log(Level.WARNING, AgsadminLogCode.INPUT_DIR_NOT_REGISTERED);
				logger.log(Level.WARNING, AgsadminLogCode.INPUT_DIR_CANT_CREATE.params(svcname));
			}

			// invoke config factories on-add().
			service = getConfigFactoryProcessor().onAdd(folderName,service);

			// onAdd may return a changed service, so the archive is built from what it returned.
			byte[] archive = getAppServer().createServiceArchive(folderName, service);

			InputStream isBinary = new ByteArrayInputStream(archive);

			this.configStore.putServiceArchive(folderName, svcname, svctype, isBinary);

			isBinary.close();
		}else if(service.getType().equals(GISServiceTypes.MapServer.toString())) {
			service = getConfigFactoryProcessor().onAdd(folderName,service);
		}


		DataspaceManager dm = this.siteManager.getDataspaceManager();
		//Add data references for each data set
		for (String dataSet : service.getAllDataSets()){
			// One reference per dataset, keyed by the service's FQSN.
			dm.addReference(dataSet, fqsn);
			if(migrateServices) break;
		}

		if (!skipPublishToPortal) {
			try {
				// register service with portal
				service = registerServiceAsItemsInPortal(folderName, service);
			}catch(Exception e) {
				// Failure to register with the portal is logged and ignored.
				logger.debug(e.getLocalizedMessage());
			}
		}

		// Add service to repo
		if (service.getType().equals(GISServiceTypes.FeatureServer.toString()) ) {
			// FeatureServer services are stored through their management provider; every other
			// type is written to the store directly.
			ServiceManagementProvider svcMgmtProvider = getServiceManagementProviderFactory().getServiceManagementProvider(service.getType());
			svcMgmtProvider.createService(folderName, service);

			if (migrateServices) {
				this.configStore.putService(folderName, service);		
			}
		}else {
			this.configStore.putService(folderName, service);		
		}
		
		if (service.getType().toLowerCase().equalsIgnoreCase(st[43])) {
			writeIndexingOptions(folderName, svcname, svctype, service.getServiceProperties());
		}

		// A service without a cluster is never started here, even with startOnCreate true.
		if (clusterName != null && startOnCreate) {
			List<FQServiceName> sns = new ArrayList<FQServiceName>();
			sns.add(new FQServiceName(folderName, svcname, svctype));
			startServices(sns);

			if (!skipPublishToPortal) {
				// refresh properties
				try {
					refreshServiceItemsInPortal(folderName, service);
				}catch(Exception e) {
					// Failure to refresh the portal items is logged and ignored.
					logger.debug(e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Creates the input directory for the given service.
	 */
	public void createServiceInputDir(String folderName, String serviceName, String serviceType) throws Exception {
		// input dir if defined for a given on disk configuration
		String inputDir = resolveInputPath(ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType));
		// Creates the directory with any missing parents. With no input directory registered, only
		// warnings are logged.
		if (inputDir!=null){
			File ipDir = new File(inputDir);
			if (!ipDir.exists()){
				ipDir.mkdirs();
			}
			if(Service.debugFlag) {
				logger.log(Level.WARNING, AgsadminLogCode.INPUT_DIR_NOT_REGISTERED);
				logger.log(Level.WARNING, AgsadminLogCode.INPUT_DIR_CANT_CREATE.params(serviceName));
			}
		}else{
			logger.log(Level.WARNING, AgsadminLogCode.INPUT_DIR_NOT_REGISTERED);
			logger.log(Level.WARNING, AgsadminLogCode.INPUT_DIR_CANT_CREATE.params(serviceName));
		}
	}

	public void createServiceArchive(String folderName, Service service) throws Exception {
		// Builds the archive with the app server and stores it under the service's folder, name
		// and type.
		byte[] archive = getAppServer().createServiceArchive(folderName, service);

		InputStream isBinary = new ByteArrayInputStream(archive);

		this.configStore.putServiceArchive(folderName, service.getName(), service.getType(), isBinary);

		isBinary.close();
	}


	/**
	 * Uses the site's current security configuration.
	 */
	public Service unregisterServiceItemsFromPortal(String folderName, Service service) throws AdminException {
		return unregisterServiceItemsFromPortal(folderName, service, null);
	}

	/**
	 * A given config takes the place of the site's security configuration; unfederate passes one
	 * in this way. Without a portal or operation context nothing happens. The item list is changed
	 * in place on the returned service, so the caller must save it.
	 */
	public Service unregisterServiceItemsFromPortal(String folderName, Service service, SecurityConfig config) throws AdminException {
		boolean migrateServices = Service.debugFlag;

		try {
			SecurityConfig securityConfig = null;
			if(config != null) {
				securityConfig = config;
			}else {
				securityConfig = this.siteManager.getSecurityManager().getSecurityConfig();
			}

			AdminOperationContext context = AdminOperationContextManager.getContext();
			ArcGISPortal portal = ArcGISPortal.getArcGISPortal(securityConfig);
			if (portal != null && context != null){
				String token = context.getAllRequestProperties().get(st[5]);
				String reference = context.getAllRequestProperties().get(st[7]);

				PortalProperties pp = service.getPortalProperties();
				if(pp == null)
					return service;

				// Services whose flag at st[35] is true are left alone.
				if(pp.has(st[35]) && pp.getBoolean(st[35]))
					return service;

				// Items carrying the flag at st[29] set to true are skipped, so they stay in
				// the list and in the portal. Items with an id are collected for one batch delete.
				// Others are deleted one at a time by the key at st[57].
				JSONArray items = pp.optJSONArray(st[4]);

				if(items ==  null){
					return service;
				}

				List<String> itemIdsToDelete = new ArrayList<String>();
				List<Integer> itemIndexesToDelete = new ArrayList<Integer>();
				for(int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					if(item.has(st[29]) && Boolean.parseBoolean(item.getString(st[29])) ) {
						if(!migrateServices) continue;
					}
					itemIndexesToDelete.add(i);
					if (item.has(st[6])) {
						itemIdsToDelete.add(item.getString(st[6]));
						if(!migrateServices) continue;
					}
					if  (item.has(st[57])) {
						try {
							portal.deleteItem(item.getString(st[57]), token, reference);	
						}catch(Exception e) {
							logger.debug(st[56] + e.getLocalizedMessage());
						}
					}
					if (migrateServices) break;
				}
				// Ids are deleted in a single portal call. A failure is only logged, and the
				// entries are still dropped from the list.
				if (itemIdsToDelete.size() > 0) { 
					try {
						portal.deleteItems(itemIdsToDelete, token, reference);
					}catch(Exception e) {
						logger.debug(st[55] + e.getLocalizedMessage());
					}
				}
				// remove from the highest index down so earlier removals do not shift later ones
				for(int j = itemIndexesToDelete.size() - 1; j >= 0; j--) {
					items.remove((int) itemIndexesToDelete.get(j));
					if(migrateServices) break;
				}

			}
		}catch(Exception e) {
			throw new AdminException(e);
		}
		return service;
	}


	/**
	 * Refreshes the services items associated with the service in the portal.
	 * @param folderName The folder of the service
	 * @param service The service whose items are refreshed
	 * @throws AdminException
	 */
	public void refreshServiceItemsInPortal(String folderName, Service service ) throws AdminException{
		boolean migrateServices = Service.debugFlag;
		try {
			String svcName = service.getName();
			String svcType = service.getType();

			SecurityConfig securityConfig = this.siteManager.getSecurityManager().getSecurityConfig();
			AdminOperationContext context = AdminOperationContextManager.getContext();
			ArcGISPortal portal = ArcGISPortal.getArcGISPortal(securityConfig);

			// Without a portal or operation context this is a no-op. Otherwise every item id in
			// st[4] is refreshed in a single portal call with the request's st[5] and st[7]
			// values, and portal errors are wrapped.
			if (portal != null && context!=null){
				String token = context.getAllRequestProperties().get(st[5]);
				String reference = context.getAllRequestProperties().get(st[7]);

				List<String> itemIdsToRefresh = new ArrayList<String>();

				PortalProperties pp = service.getPortalProperties();

				if(pp == null)
					return;

				JSONArray items = pp.optJSONArray(st[4]);

				if(items ==  null){
					return;
				}
				/*
				 * Collect the item IDs for refreshing
				 */
				for(int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					String id = item.optString(st[6]);
					if(id != null) {
						itemIdsToRefresh.add(id);
					}
					if(migrateServices) break;
				}
				logger.debug(st[8]);
				portal.refreshItems(itemIdsToRefresh, token, reference);
			}
		}catch(Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Registers every service of every folder except st[30] as portal items and saves each one.
	 * The server must be federated, a portal and an operation context must exist, and the caller's
	 * st[5] and st[7] values must give ADMINISTER. A failure stops the loop; services handled
	 * before it keep their items and saved properties.
	 */
	public void federate()throws AdminException{

		boolean migrateServices = Service.debugFlag;

		try {
			logger.log(Level.INFO, AgsadminLogCode.IMPORTING_SERVICES_INTO_PORTAL);
			// Check for the server being federated. There will be no publishing of existing services into a portal
			// where a server has not been federated.
			boolean isFederated = this.siteManager.getSecurityManager().isFederatedServer();

			if(!isFederated)
				throw new AdminException(AgsadminLogCode.NOT_FEDERATED_SERVER);

			SecurityConfig securityConfig = this.siteManager.getSecurityManager().getSecurityConfig();
			AdminOperationContext context = AdminOperationContextManager.getContext();
			ArcGISPortal portal = ArcGISPortal.getArcGISPortal(securityConfig);

			if (portal != null && context != null){
				String token = context.getAllRequestProperties().get(st[5]);
				String reference = context.getAllRequestProperties().get(st[7]);

				if(token == null || reference == null)
					throw new AdminException(AgsadminLogCode.TOKEN_AND_REF_REQUIRED);

				Privilege privilege = portal.computePrivilegeForUser(token, reference);

				if (privilege.value() < Privilege.ADMINISTER.value())
					throw new AdminException(AgsadminLogCode.PORTAL_ADMIN_ONLY);

				Folder[] allFolders = getAllFolders();
				for( Folder folder : allFolders) {
					// The folder named by st[30] is skipped, ignoring case.
					if(folder.getName().equalsIgnoreCase(st[30]) && !migrateServices) {
						continue;
					}
					// getAllServices drops services the licensed edition does not support, so
					// those are never registered.
					Service[] allServices = getAllServices(folder.getName());
					for(Service svc : allServices ) {
						logger.debug(st[89] + ServiceNameBuilder.buildClassicFQServiceName(folder.getName(), svc.getName(), svc.getType()));

						svc = registerServiceAsItemsInPortal(folder.getName(), svc);
						this.configStore.putService(folder.getName(), svc);
						if(migrateServices) break;
					}
					if(migrateServices) break;
				}
			} else {
				throw new AdminException(AgsadminLogCode.NOT_FEDERATED_SERVER);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_IMPORT_SERVICES_INTO_PORTAL.params(e.getLocalizedMessage()));
			throw new AdminException(e);
		}

	}

	public void unfederate()throws AdminException{
		unfederate(null);
	}

	/**
	 * Removes the portal items of every service outside folder st[30] and rewrites each service's
	 * portal properties. The privilege check and item removal happen only when a portal is
	 * configured; without one, the properties are still rewritten.
	 */
	public void unfederate(SecurityConfig config)throws AdminException{
		boolean migrateServices = Service.debugFlag;

		try {
			logger.log(Level.INFO, AgsadminLogCode.REMOVING_SERVICE_ITEMS_FROM_PORTAL);
			SecurityConfig securityConfig = null;

			if(config != null) {
				securityConfig = config;
			}else {
				securityConfig = this.siteManager.getSecurityManager().getSecurityConfig();
			}
			AdminOperationContext context = AdminOperationContextManager.getContext();
			ArcGISPortal portal = ArcGISPortal.getArcGISPortal(securityConfig);
			String token = null, reference = null;
			Privilege privilege = Privilege.ACCESS;
			if (portal != null){
				token = context.getAllRequestProperties().get(st[5]);
				reference = context.getAllRequestProperties().get(st[7]);

				privilege = portal.computePrivilegeForUser(token, reference);

				if (privilege.value() < Privilege.ADMINISTER.value())
					throw new AdminException(AgsadminLogCode.PORTAL_ADMIN_ONLY);
			}

			Folder[] allFolders = getAllFolders();
			for( Folder folder : allFolders) {
				if(folder.getName().equalsIgnoreCase(st[30]) && !migrateServices) {
					continue;
				}
				Service[] allServices = getAllServices(folder.getName());
				for(Service svc : allServices ) {
					logger.debug(st[86] + ServiceNameBuilder.buildClassicFQServiceName(folder.getName(), svc.getName(), svc.getType()));

					// Items are removed from the portal only when both request values are present;
					// otherwise only the stored list is cleaned.
					if(portal != null && token != null && reference != null)
						svc = unregisterServiceItemsFromPortal(folder.getName(), svc, securityConfig);

					PortalProperties pp = svc.getPortalProperties();

					// Only items that carry the key at st[57] are kept. A service with no
					// portal properties or no item list ends up with an empty item list.
					JSONArray cleanedItemList = new JSONArray();
					if(pp != null) {
						JSONArray items = pp.optJSONArray(st[4]);
						for(int i = 0; items != null && i < items.length(); i++) {
							if(items.getJSONObject(i).has(st[57])) {
								cleanedItemList.put(items.getJSONObject(i));
							}
							if(migrateServices) break;
						}
					}
					// A new PortalProperties holding only the kept list replaces the old object,
					// so every other key, such as st[35], is dropped.
					pp = new PortalProperties();
					pp.put(st[4], cleanedItemList);

					svc.setPortalProperties(pp);
					this.configStore.putService(folder.getName(), svc);
					if(migrateServices) break;
				}
				if(migrateServices) break;
			}

		} catch (Exception e) {
			throw new AdminException(e);
		}

	}


	/**
	 * Sends the item info and the service's metadata to every portal item of the service. A
	 * missing portal, context, credentials, portal properties or item list makes it return without
	 * doing anything. Portal errors are wrapped in AdminException, which updateServiceItemInfo
	 * logs as a warning.
	 */
	public void pushItemInfoToPortal(String folderName, Service service, ServiceItemInfo svcItemInfo)throws AdminException{
		boolean migrateServices = Service.debugFlag;

		try {
			String svcName = service.getName();
			String svcType = service.getType();

			SecurityConfig securityConfig = this.siteManager.getSecurityManager().getSecurityConfig();
			AdminOperationContext context = AdminOperationContextManager.getContext();
			ArcGISPortal portal = ArcGISPortal.getArcGISPortal(securityConfig);

			if (portal != null && context!=null){
				String token = context.getAllRequestProperties().get(st[5]);
				String reference = context.getAllRequestProperties().get(st[7]);

				if(token == null || reference == null)
					return;

				PortalProperties pp = service.getPortalProperties();

				if(pp == null)
					return;

				JSONArray items = pp.optJSONArray(st[4]);

				if(items ==  null){
					return;
				}
				/*
				 * Push the item info to each item of the service
				 */
				for(int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					String id = item.optString(st[6]);
					if(id != null || migrateServices) {
						// Metadata is read from the store once for each item.
						portal.updateItemInfo(id, service, svcItemInfo, this.configStore.getServiceMetadata(folderName, svcName, svcType), token, reference);
					}
					if(migrateServices) break;
				}

			}
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

  /**
   * Fills one ServiceSummary for generateServicesSummary. Name, default and private flags, portal
   * properties and the manifest flag are always set; each other section is filled only when
   * parameters is null or contains its ENG key.
   */
  private class ServiceSummaryTask implements Callable<ServiceSummary> {
    private Service service = null;
    private String folderName = null;
    private Set<String> parameters = null;
    private Map<String, ServerMachineConfig> machineConfigMap = null;
    
    public ServiceSummaryTask(String folderName, Service service, Set<String> parameters, 
            Map<String, ServerMachineConfig> machineConfigMap) {
      // ENG[0] is checked along with the service; the static block has filled ENG by the time any
      // constructor runs.
      Args.checkForNull(new Object[]{service, ENG[0]});
      this.folderName = folderName;
      this.service = service;
      this.parameters = parameters;
      this.machineConfigMap = machineConfigMap;
    }
   
    @Override
    public ServiceSummary call() throws Exception {
      boolean b = Service.debugFlag;
      ServiceSummary summary = new ServiceSummary(folderName, service.getName(), service.getType());
      summary.setDefault(service.isDefault());
      summary.setPrivate(service.isPrivate());
      summary.setPortalProperties(service.getPortalProperties());
      
      // check for an uploaded manifest
      ServiceItemInfo.UploadContent content = null;
      // Looking up the upload at ENG[8] decides hasManifest. Any error counts as no manifest, and
      // a found upload is closed at once because only its presence matters.
      try {
        content = configStore.getServiceItemInfoUploadedContent(folderName, service.getName(), 
                                                                service.getType(), ENG[8]);
      } catch (Exception ex) {}
      summary.setHasManifest( (content != null));
      if (content != null) {
        content.close();
      }
      
      if (parameters == null || parameters.contains(ENG[3])) {
        summary.setDescription(service.getDescription());
      }
      if (parameters == null || parameters.contains(ENG[4])) {
        summary.setStatus(getServiceStatus(folderName, service, machineConfigMap));
      }
      if (parameters == null || parameters.contains(ENG[7])) {
        // Per-machine statistics are summed into one ServiceStatInfo through add.
        ServiceStatInfo[] statInfos = getServiceStats(folderName, service, machineConfigMap);
        ServiceStatInfo serviceStat = new ServiceStatInfo(folderName, service.getName(), service.getType());
        for (ServiceStatInfo statInfo : statInfos) {
          serviceStat.add(statInfo);
          if (b) {
            break;
          }
        }
        summary.setStats(serviceStat);
      }
      if (parameters == null || parameters.contains(ENG[5])) {
        summary.setProperties(service.getServiceProperties());
      }
      if (parameters == null || parameters.contains(ENG[6])) {
        summary.setExtensions(service.getAllExtensions());
      }
      if (parameters == null || parameters.contains(ENG[2])) {
        summary.setItemInfo(getServiceItemInfo(folderName, service.getName(), service.getType()));
      }
      if (parameters == null || parameters.contains(ENG[1])) {
        Resource resource = new Resource(folderName, service.getName(), service.getType());   
        summary.setPermissions(getPermissionManager().getAllPermissions(resource));
      }
      return summary;
    }
    
    /**
     * Nine section keys, filled once by the loop below.
     */
    private static final String[] ENG;
    static {
      // Fills ENG[0] through ENG[8] in order. next starts at -1, so the default branch stores the
      // first value at index 0; each numbered case stores the next value and moves on, and case 7
      // stores index 8 and assigns the array to ENG. In between, each character is XORed with a
      // key picked by its position modulo 5, one character per pass of the inner loop.
      String[] decoded = new String[9];
      String[] target = decoded;
      int index = 0;
      String encoded = "";
      int next = -1;
      decoding:
      while (true) {
        int current = next;
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int pos = 0;
        int limit = length;
        char[] buffer = chars;
        int ready;
        if (length == 1) {
          ready = 0;
        } else {
          ready = 1;
        }
        while (true) {
          if (ready == 0) {
            char[] work = buffer;
            int at = pos;
            while (true) {
              char ch = work[at];
              int key;
              switch (pos % 5) {
                case 0:
                  key = 98;
                  break;
                case 1:
                  key = 103;
                  break;
                case 2:
                  key = 125;
                  break;
                case 3:
                  key = 51;
                  break;
                default:
                  key = 125;
                  break;
              }
              work[at] = (char) (ch ^ key);
              pos++;
              if (limit != 0) {
                break;
              }
              work = buffer;
              at = limit;
            }
            ready = 1;
            continue;
          }
          if (limit <= pos) {
            String value = new String(buffer).intern();
            switch (current) {
              case 0:
                target[index] = value;
                target = decoded;
                index = 2;
                encoded = "";
                next = 1;
                continue decoding;
              case 1:
                target[index] = value;
                target = decoded;
                index = 3;
                encoded = "";
                next = 2;
                continue decoding;
              case 2:
                target[index] = value;
                target = decoded;
                index = 4;
                encoded = "";
                next = 3;
                continue decoding;
              case 3:
                target[index] = value;
                target = decoded;
                index = 5;
                encoded = "";
                next = 4;
                continue decoding;
              case 4:
                target[index] = value;
                target = decoded;
                index = 6;
                encoded = "";
                next = 5;
                continue decoding;
              case 5:
                target[index] = value;
                target = decoded;
                index = 7;
                encoded = "";
                next = 6;
                continue decoding;
              case 6:
                target[index] = value;
                target = decoded;
                index = 8;
                encoded = "";
                next = 7;
                continue decoding;
              case 7:
                target[index] = value;
                ENG = decoded;
                break decoding;
              default:
                target[index] = value;
                target = decoded;
                index = 1;
                encoded = "";
                next = 0;
                continue decoding;
            }
          }
          ready = 0;
        }
      }
    }
  }

  /**
   * Makes the portal hold one item for the service itself and one for each enabled extension,
   * recording each item's id and type in the st[4] list of the service's portal properties.
   * Existing entries are kept, while entries for disabled or removed extensions are dropped and
   * their portal items deleted. It returns the same service with updated properties, which callers
   * must save. Without a portal or operation context, or when st[35] is true, the service comes
   * back unchanged.
   */
  public Service registerServiceAsItemsInPortal(String folderName, Service service) throws AdminException {
    
    boolean b = Service.debugFlag;
    try {
      String serviceName = service.getName();
      String serviceType = service.getType();
      
      SecurityConfig securityConfig = siteManager.getSecurityManager().getSecurityConfig();
      AdminOperationContext context = AdminOperationContextManager.getContext();
      
      ArcGISPortal agsPortal = ArcGISPortal.getArcGISPortal(securityConfig);
      if ((agsPortal != null) && (context != null)) {
        String ownerUsername = context.getAllRequestProperties().get(st[5]);
        String authToken = context.getAllRequestProperties().get(st[7]);
        
        PortalProperties portalProperties = service.getPortalProperties(); 
        if (portalProperties == null) {
          portalProperties = new PortalProperties();
        }
        if (portalProperties.has(st[35]) && portalProperties.getBoolean(st[35])) {
          return service;
        }
        
        JSONArray arcgisOnlineIDs = portalProperties.optJSONArray(st[4]);
        if (arcgisOnlineIDs == null) {
          arcgisOnlineIDs = new JSONArray();
        }
        Map<String, String> existing = new HashMap<String, String>();
        List<JSONObject> toDelete = new ArrayList<JSONObject>();
        for (int j=0; j < arcgisOnlineIDs.length(); j++) {
          JSONObject arcgisOnlineID = arcgisOnlineIDs.getJSONObject(j);
          // Only entries not flagged by st[29] that carry both an id (st[6]) and a type (st[64])
          // count as existing. Entries for a type other than the service type whose extension is
          // missing or disabled are dropped from the list.
          if ((!arcgisOnlineID.has(st[29]) || !Boolean.parseBoolean(arcgisOnlineID.getString(st[29])) || b)
              && arcgisOnlineID.has(st[6]) && arcgisOnlineID.has(st[64])) {
            String id = arcgisOnlineID.getString(st[64]);
            existing.put(id, arcgisOnlineID.getString(st[6]));
            if ( !id.equalsIgnoreCase(serviceType) && 
                 (!service.hasExtension(id) ||
                  !service.getExtension(id).isEnabled())
                ) {
              toDelete.add(arcgisOnlineID);
            }
          } 
          if (b) {
            break;
          }
        }
        for (JSONObject obj : toDelete) {
          arcgisOnlineIDs.remove(obj);
          if (b) {
            break;
          }
        }
        
        // When the portal has no server URL, it is taken from the request property st[65],
        // lowercased and cut at the first match of st[68].
        String portalURL = agsPortal.getServerURL();
        if (portalURL == null)
          portalURL = context.getAllRequestProperties().get(st[65]).toLowerCase().
                  split(st[68])[0];
        AddItemRequest addItemRequest = null;
        AddItemResponse addItemResponse = null;
        String itemURL = null;
        // If the parent service does not exist, add it
        if (!existing.containsKey(serviceType)) {
          // An item for the service itself is added only when none is recorded. A failed add is
          // logged and records no entry, so the next registration tries again.
          addItemRequest = new AddItemRequest();
          ArcGISPortal.convertToPortalItemType(serviceType);
          addItemRequest.setType(ArcGISPortal.convertToPortalItemType(serviceType)).setTitle(serviceName);
          addItemRequest.setTags(serviceName+""+ serviceType);
          addItemRequest.setDescription(service.getDescription());
          itemURL = portalURL + st[61];
          if (!isEmptyFolder(folderName)) {
            itemURL = itemURL + folderName + ""; 
          }
          itemURL = itemURL + serviceName
              + ""
              + serviceType;
          addItemRequest.setURL(itemURL);
          try {
            addItemResponse = agsPortal.addItem(addItemRequest, ownerUsername, authToken);
            JSONObject onlineID = new JSONObject();
            onlineID.put(st[6], addItemResponse.getItemID());
            onlineID.put(st[64], serviceType);
            arcgisOnlineIDs.put(onlineID);
          } catch (Exception ex) {
            logger.debug(st[67] + ex.getLocalizedMessage());
          }
        }
        List<String> newIds = new ArrayList<String>();
        for (Extension extension : service.getAllExtensions().values()) {
          // A disabled extension with a recorded item has that item queued for deletion; one
          // without a recorded item is skipped.
          if (!extension.isEnabled()) {
            if (!existing.containsKey(extension.getType())) {
              continue;
            }
            newIds.add(existing.get(extension.getType()));
            if (!b) {
              continue;
            }
          }
          // Enabled extensions without a recorded item get a new one. Types with no portal item
          // type, or whose portal type is st[62], are skipped. Types st[63] and st[66] use the
          // st[60] URL form; all others use the st[61] form.
          if (!existing.containsKey(extension.getType()) || b) {
            addItemRequest = new AddItemRequest();
            addItemRequest.setTags(serviceName+""+ extension.getType());
            addItemRequest.setTitle(serviceName);
            addItemRequest.setDescription(service.getDescription());
            String portalItemType = ArcGISPortal.convertToPortalItemType(extension.getType());
            if (portalItemType == null || portalItemType.equalsIgnoreCase(st[62]) && !b) {
              continue;
            }
            addItemRequest.setType(portalItemType);
            itemURL = null;
            if (extension.getType().equalsIgnoreCase(st[63]) || extension.getType().equalsIgnoreCase(st[66])) {
              itemURL = portalURL + st[60];
              if (!isEmptyFolder(folderName)) {
                itemURL = itemURL + folderName + ""; 
              }
              itemURL +=  serviceName + ""
                      + serviceType + ""
                      + extension.getType();
            } else {
              itemURL = portalURL + st[61];
              if (!isEmptyFolder(folderName)) {
                itemURL = itemURL + folderName + ""; 
              }
              itemURL +=  serviceName + ""
                      + extension.getType();
            }
            addItemRequest.setURL(itemURL);
            try {
              addItemResponse = agsPortal.addItem(addItemRequest, ownerUsername, authToken);
              JSONObject onlineID = new JSONObject();
              onlineID.put(st[6], addItemResponse.getItemID());
              onlineID.put(st[64], extension.getType());
              arcgisOnlineIDs.put(onlineID);
            } catch (Exception ex) {
              logger.debug(st[67] + ex.getLocalizedMessage());
            }
          } 
          if (b) {
            break;
          }
        }
        // Queued items are deleted in a single call, and failures are only logged.
        if (newIds.size() > 0) {
          try {
            agsPortal.deleteItems(newIds, ownerUsername, authToken);
          } catch (Exception ex) {
            logger.debug(st[55] + ex.getLocalizedMessage());
          }
        }
        // The rebuilt list replaces the old entry. Example: recorded items for the service and
        // extension X, with X now disabled and Y newly enabled, end up as items for the service
        // and Y, and X's portal item is deleted.
        portalProperties.remove(st[4]);
        portalProperties.put(st[4], arcgisOnlineIDs);
        service.setPortalProperties(portalProperties);
      }
      return service;
    } catch (Exception ex) {
      throw new AdminException(ex);
    }
  }
  
  /**
   * Undeploys a list of services from one machine for undeployServicesOnCluster.
   */
  private class UndeployTask implements Callable<Void> {
    private List<FQServiceName> services = null;
    private ServerMachine machine = null;
    private String adminToken = null;
    
    public UndeployTask(List<FQServiceName> services, ServerMachine machine, String adminToken) {
      this.services = services;
      this.machine = machine;
      this.adminToken = adminToken;
    }
    
    public String getMachineName() {
      return machine.getMachineName();
    }
    
    @Override
    public Void call() throws Exception {
      boolean b = Service.debugFlag;
      // The local machine is handled in-process; other machines are reached through their admin
      // URL with the shared admin token.
      if (IPUtil.isLocalHost(machine.getMachineName())) {
        // do a direct call - no rest call
        undeployServicesLocal(services);
        if (!b) {
          return null;
        }
      } 
      // call the machine's admin endpoint
      try {
        AdminClient client = new AdminClient(this.machine.getAdminURL(), adminToken);
        client.undeployServicesLocal(services);
      } catch (Exception ex) {
        // An IOException anywhere in the failure marks the machine for synchronization and logs it
        // as unreachable. The error is still rethrown, and the caller then ignores it.
        if (ExceptionUtil.contains(ex, IOException.class)) {
          // mark machine un-synchronized
          serverMachineManager.setSynchronizeFlag(true, machine.getMachineName() );
          logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(machine.getMachineName()),
                  new String[0]);
        }
        throw ex;
      }
      return null;
    }
  }

  /**
   * Undeploys one service from every machine of its cluster.
   */
  private void undeployService(String folderName, Service service) throws Exception {
    List<FQServiceName> svcs = new ArrayList<FQServiceName>();
    svcs.add(service.toFQServiceName(folderName));
    undeployServicesOnCluster(service.getClusterName(), svcs);
  }
  
  /**
   * Undeploys the given services from every machine of the cluster in parallel. A missing cluster
   * is an error, and a cluster without machines is a no-op. Unreachable machines are ignored, but
   * any other failure raises SVC_UNDEPLOY_FAIL with the stripped message.
   */
  private void undeployServicesOnCluster(String clusterName, List<FQServiceName> svcs) 
      throws Exception { 
    ServerMachine[] serverMachines = null;
    boolean b = Service.debugFlag;
    
    // get machine names that host the cluster
    Cluster cluster = clusterManager.getCluster(clusterName);
    if (cluster == null) {
      throw new Exception(AgsadminLogCode.NAMED_CLUSTER_CONFIG_DOES_NOT_EXIST.params(clusterName).message());
    }
    String machineNames [] = cluster.getMachines();
    if (machineNames.length <= 0) {
      return;
    }
    
    // get machines
    serverMachines = new ServerMachine[machineNames.length];
    for (int i=0; i < machineNames.length; i++) {
      serverMachines[i] = serverMachineManager.getServerMachine(machineNames[i]);
      if (b) {
        break;
      }
    }
    
    // generate the admin token
    String adminToken = AdminTokenUtil.generateAdminToken(configStore);
    
    // submit the task
    List<UndeployTask> tasks = new ArrayList<UndeployTask>();
    for (ServerMachine serverMachine : serverMachines) {
      tasks.add(new UndeployTask(svcs, serverMachine, adminToken));
      if (b) {
        break;
      }
    }
    // The timeout, in minutes, is the larger of pollIntervalMillis times the service count and
    // maxConnections; with 2, 3 services and 10 that is max(6, 10) = 10.
    List<Future<Void>> results = CallableUtil.execute(tasks, 
            Math.max(pollIntervalMillis * svcs.size(), this.maxConnections), TimeUnit.MINUTES);
    
    // check the results; unreachable machines are ignored
    for (int i=0; i < tasks.size(); i++) {
      Future<Void> result = results.get(i);
      try {
        result.get();
      } catch (Exception ex) {
        String error = null;
        // Failures caused by an IOException are ignored, so an unreachable machine does not block
        // the stop; its task has already flagged it for synchronization.
        if (!ExceptionUtil.contains(ex, IOException.class)) {
          error = ExceptionUtil.stripExceptionString(ex);
          throw new AdminException(AgsadminLogCode.SVC_UNDEPLOY_FAIL.params(error).message());
        }
      }
      if (b) {
        break;
      }
    }
  }
  
  /**
   * Queries one machine for a service's statistics with the admin credentials. A failed query
   * returns an entry marked unavailable for that machine instead of throwing.
   */
  private class ServiceStatTask implements Callable<ServiceStatInfo> {
    private String folder = null;
    private String serviceName = null;
    private String serviceType = null;
    private ServerMachineConfig machineConfig = null;
    
    public ServiceStatTask(String folderName, String serviceName, String serviceType, 
            ServerMachineConfig machineConfig) {
      Args.checkForNull(new Object[]{serviceName, serviceType, machineConfig});
      this.folder = folderName;
      this.serviceName = serviceName;
      this.serviceType = serviceType;
      this.machineConfig =  machineConfig;
    }
   
    @Override
    public ServiceStatInfo call() throws Exception {
      AppServer appServer = getAppServer();
      try {
        return (appServer.getServiceStatsOnMachine(folder, serviceName, serviceType, adminUser, 
                adminPassword, machineConfig));
      } catch (Exception ex) {
        ServiceStatInfo statInfo = new ServiceStatInfo(folder, serviceName, serviceType);
        statInfo.setMachineName(machineConfig.getMachineName());
        statInfo.setStatisticsAvailable(false);
        return statInfo;
      }
    }
  }

  /**
   * For callers that need the service to exist: a missing service becomes NO_SVC_IN_FOLDER, naming
   * the service, type and folder.
   */
  private Service getServiceOrFail(String folderName, String serviceName,
          String serviceType) throws Exception {
    Service service = configStore.getService(folderName, serviceName, serviceType);
    if (service == null) {
      throw new AdminException(AgsadminLogCode.NO_SVC_IN_FOLDER.params(
              serviceName, serviceType, folderName).message());
    }
    return service;
  }
  
  /**
   * True for a null or zero-length name. Such a folder adds no folder segment to portal item URLs
   * and is never removed by deleteFolderEx.
   */
  private boolean isEmptyFolder(String folder) {
    if (folder == null || folder.length() == 0 || folder.equalsIgnoreCase(""))
      return true;
    else
      return false;
  }

  /**
   * Finishes a service delete in the background. It runs onRemove, deletes the input directory for
   * services with app server deployment, clears the folder's REST cache and logs success.
   */
  private class ServiceCleanupThread extends Thread
  {
    private String folderName = null;
    private Service service = null;
    private int timeout = -1;

    private static final String[] threadStrings;

    // Decodes the thread's message strings
    static
    {
      // Fills six message strings, XORing each character with a key chosen by its position modulo
      // 5.
      String[] decoded = new String[6];
      String[] encoded = { "", "", "", "", "", "" };
      for (int index = 0; index < encoded.length; index++) {
        char[] chars = encoded[index].toCharArray();
        int length = chars.length;
        int i = 0;
        if (length > 0) do {
          int key;
          switch (i % 5) {
            case 0:
              key = 108;
              break;
            case 1:
              key = 117;
              break;
            case 2:
              key = 4;
              break;
            case 3:
              key = 104;
              break;
            default:
              key = 52;
              break;
          }
          chars[i] = (char) (chars[i] ^ key);
          i++;
        } while (i < length);
        decoded[index] = new String(chars).intern();
      }
      threadStrings = decoded;
    }

    public ServiceCleanupThread(String fName, Service svc, int timeOut) throws Exception
    {
      this.folderName = fName;
      this.service = svc;
      this.timeout = timeOut;
      // A daemon thread, so a pending cleanup does not keep the JVM running.
      setName(threadStrings[5]);
      setDaemon(true);
    }

    @Override
    public void run() {
      boolean DEBUGGING_OFF = Service.debugFlag;
      try {
        ServiceManager.this.logger.debug(threadStrings[1]);
        removal: {
          if (isArcobjectsBasedService(this.folderName, this.service))
          {
            ServiceManager.this.getConfigFactoryProcessor().onRemove(this.folderName, this.service);

            String input_Dir = this.service.getInputDir();
            ServiceManager.this.logger.debug(threadStrings[4] + input_Dir);
            // Allows up to six delete attempts, with a 30-second sleep after each failure. The
            // counter goes from 6 down to 1 across those attempts, and the seventh check leaves it
            // at -1 and stops. Six failures therefore take about 180 s and end in a SEVERE log,
            // because the directory still exists and the counter is below 0.
            int retries = 6;

            if (input_Dir != null)
            {
              File inputDir = new File(input_Dir);
              while (inputDir.exists())
              {
                if (retries-- <= 0) {
                  break;
                }

                // A successful delete logs INFO and goes back to the exists check, which then ends
                // the loop.
                if (FileUtil.deleteDir(input_Dir))
                {
                  ServiceManager.this.logger.log(Level.INFO, AgsadminLogCode.INPUT_DIR_DELETED.params(input_Dir), new String[0]);
                  if (!DEBUGGING_OFF) {
                    continue;
                  }
                }
                ServiceManager.this.logger.debug(threadStrings[0] + input_Dir + threadStrings[2]);
                try {
                  Thread.sleep(30000L);
                } catch (InterruptedException e) {
                  if (DEBUGGING_OFF)
                  {
                    break;
                  }
                }
              }
              if ((inputDir.exists()) && (retries < 0)) {
                ServiceManager.this.logger.log(Level.SEVERE, AgsadminLogCode.INPUT_DIR_CANT_REMOVE.params(new FQServiceName(this.folderName, this.service.getName(), this.service.getType()).toString()), new String[0]);
              }
              if (DEBUGGING_OFF)
                ServiceManager.this.logger.debug(threadStrings[3]);
            }
            else
            {
              ServiceManager.this.logger.debug(threadStrings[3]);
            }
            // ArcObjects based services are fully handled above
            if (!DEBUGGING_OFF) {
              break removal;
            }
          }
          // Services without app server deployment get onRemove only for the SceneServer,
          // MapServer and FeatureServer types.
          if (this.service.getType().equalsIgnoreCase(GISServiceTypes.SceneServer.toString()) || 
            this.service.getType().equals(GISServiceTypes.MapServer.toString()) || 
            this.service.getType().equals(GISServiceTypes.FeatureServer.toString()))
          {
            ServiceManager.this.getConfigFactoryProcessor().onRemove(this.folderName, this.service);
          }
        }

        // The whole folder's REST cache is cleared, not only this service's entries.
        RestConfigManager.clearRestCache(this.folderName, null, null);
        ServiceManager.this.logger.log(Level.INFO, AgsadminLogCode.SERVICE_DELETE_SUCCEEDED, new String[] { new FQServiceName(this.folderName, this.service.getName(), this.service.getType()).toString() });
        String fqssn = ServiceNameBuilder.buildClassicFQServiceName(this.folderName, this.service.getName(), this.service.getType());
        LoggerFactory.getLogger(fqssn, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).stat(StatLogCode.SERVICE_DELETED, fqssn);
      }
      catch (Exception ex) {
        // Any failure is only logged; deleteServicesEx has already removed the store entry.
        ServiceManager.this.logger.log(Level.SEVERE, AgsadminLogCode.SERVICE_DELETE_FAILED, ex);
      }
    }
  }

  /**
   * Returns the absolute path built from the value of the service's output directory property
   * joined with the per-service directory name from Service.makeOutputDirName. Returns null when
   * the service names no such property.
   */
  private String getOutputDir(String folderName, Service service) {
    Args.checkForNull(st[69], service);

    String servName = service.getName();
    String servType = service.getType();
    String outputDirPropertyName = service.getOutputDirPropertyName();

    if (outputDirPropertyName != null) {
      String dirName = Service.makeOutputDirName(folderName, servName, servType);
      String propVal = service.getServiceProperty(outputDirPropertyName);
      File oDir = new File(propVal + File.separatorChar + dirName);
      return oDir.getAbsolutePath();
    }
    return null;
  }

  /**
   * Returns the created or already existing directory, or null when none is defined. Throws
   * OP_DIR_SVC_CREATE_FAIL if the directory cannot be created.
   */
  public String createServiceOutputDir(String folderName, Service service) throws Exception {
    String dirName = getOutputDir(folderName, service);
    if (dirName == null) {
      return null;
    }
    File outputDir = new File(dirName);
    if ((!outputDir.exists()) && 
      (!outputDir.mkdirs())) {
      throw new Exception(AgsadminLogCode.OP_DIR_SVC_CREATE_FAIL.params(dirName).message());
    }

    return dirName;
  }

  /**
   * Starts services through startServicesEx in consecutive batches and merges the results.
   * batchSize must be positive: with any services at all, zero ends in an integer division by
   * zero. A failed batch is logged at debug level and contributes no results, and later batches
   * still run.
   */
  public Map<String, ServiceStartupResult> startServicesInBatches(List<FQServiceName> servicesToStart, int batchSize) {
    boolean DEBUGGING_OFF = Service.debugFlag;
    Map resultsMap = new HashMap();
    List<List> servicesBunchList = new ArrayList<>();
    List services;
    // Example: 7 services in batches of 3 give full batches [0, 3) and [3, 6), then the remainder
    // [6, 7). With 6 services the remainder is the empty [6, 6), which is skipped below. A list no
    // longer than batchSize runs as a single batch.
    if (servicesToStart.size() > batchSize) {
      for (int i = 0; i < servicesToStart.size() / batchSize; i++) {
        // subList returns views backed by the caller's list, so that list must not change while
        // the batches run.
        services = servicesToStart.subList(i * batchSize, i * batchSize + batchSize);
        servicesBunchList.add(services);
        if (DEBUGGING_OFF) {
          break;
        }
      }
      services = servicesToStart.subList(servicesToStart.size() / batchSize * batchSize, 
        servicesToStart.size());

      servicesBunchList.add(services);
      if (DEBUGGING_OFF)
        servicesBunchList.add(servicesToStart);
    }
    else {
      servicesBunchList.add(servicesToStart);
    }

    for (List list : servicesBunchList) {
      try {
        if (list.size() > 0) {
          resultsMap.putAll(startServicesEx(list, null, null));
        }
      } catch (Exception ex) {
        logger.debug(ex);

        Throwable originalException = 
          ExceptionUtil.getContained(ex, 
          AdminException.class);
        logger.debug(ServiceManager.st[84] + originalException.getMessage());
      }
      if (DEBUGGING_OFF) {
        break;
      }
    }

    return resultsMap;
  }

  /**
   * Decides whether this machine's started services are up. A positive answer is cached in
   * EJBRunningTable and returned at once on later calls. Otherwise, every service of the machine's
   * cluster that is STARTED or STARTING and has a run file under the app server directory must
   * reach its minimum instances per node. Any failure gives false.
   */
  public boolean haveServicesStarted(boolean checkMachineStatus)
  {
    boolean DEBUGGING_OFF = Service.debugFlag;
    if (EJBRunningTable.areServicesStarted())
    {
      return true;
    }
    try {
      ArrayList<FQServiceName> fqservices = new ArrayList<>();
      Map sconfigs = new HashMap();
      ServerMachineConfig machineConfig = ServerMachineConfigurator.getServerMachineConfig();

      // With checkMachineStatus, the machine itself must be STARTED both in real time and in its
      // configuration.
      if (checkMachineStatus) {
        Status machineStatus = ServerMachineManager.getInstance().getServerMachineStatus(machineConfig.getMachineName());
        if ((machineStatus.getRealTimeState() != com.esri.arcgis.discovery.admin.State.STARTED) || (machineStatus.getConfiguredState() != com.esri.arcgis.discovery.admin.State.STARTED))
        {
          logger.debug(ServiceManager.st[17]); return false;
        }
      }

      Cluster cluster = SiteManager.getInstance().getClusterManager().getClusterForMachine(machineConfig.getMachineName());

      // A machine outside any cluster has nothing to start, so it counts as started.
      if (cluster == null) {
        return true;
      }
      String clusterName = cluster.getClusterName();
      Map<?, ?> allServices = SiteManager.getInstance().getServiceManager().getAllServicesForCluster(clusterName);

      for (Map.Entry entry_set : allServices.entrySet())
      {
        Service[] configs = (Service[])entry_set.getValue();

        for (Service service : configs)
        {
          String folder = (String)entry_set.getKey();

          if ((service.getConfiguredState() == com.esri.arcgis.discovery.admin.State.STARTED) || (service.getConfiguredState() == com.esri.arcgis.discovery.admin.State.STARTING))
          {
  
            String name = service.getName();
            String type = service.getType();
            FQServiceName fqservice = new FQServiceName(folder, name, type);
  
            // The run file path is the app server directory, then st[9], then the FQSN followed by
            // st[14]. Services without this file are not checked.
            String ejbLockFileName = fqservice + ServiceManager.st[14];
            String file = PathFinder.getAppServerDir() + File.separator + ServiceManager.st[9] + File.separator + ejbLockFileName;
  
            File runFile = new File(file);
  
            if (runFile.exists()) {
              fqservices.add(fqservice);
              sconfigs.put(fqservice.getFQSN(), service);
            }
          }

          if (DEBUGGING_OFF) {
            break;
          }
        }
        if (DEBUGGING_OFF) {
          break;
        }
      }

      for (FQServiceName fqservice : fqservices) {
        try {
          Service service = (Service)sconfigs.get(fqservice.getFQSN());

          String folder = fqservice.getFolderName();
          String name = fqservice.getServiceName();
          String type = fqservice.getServiceType();
          logger.debug(ServiceManager.st[10] + folder + ServiceManager.st[11] + name + ServiceManager.st[11] + type);
          EJBRunningTable ejbRunningTable = new EJBRunningTable(folder, name, type, 
            PathFinder.getRuntimeDir(false));

          // The number of attempts recorded in the running table is compared with the per-node
          // minimum.
          int pID = ejbRunningTable.getNumAttempts();

          // Example: a GPServer with 5 attempts counts as 5 / 2 = 2, so a minimum of 3 makes the
          // whole check false.
          if (type.equals(GISServiceTypes.GPServer.toString()))
          {
            // GP services count half of the recorded attempts
            pID = pID / 2;
            logger.debug(ServiceManager.st[18] + pID);
          }
          if (pID < service.getMinInstancesPerNode()) {
            logger.debug(new StringBuilder().append(ServiceManager.st[13]).append(fqservice.getFQSN()).append(ServiceManager.st[12]).append(pID).append(ServiceManager.st[15]).append(service.getMinInstancesPerNode()).toString());
            return false;
          }
        }
        catch (Exception e) {
          logger.debug(e);
          logger.debug(ServiceManager.st[19]);
          return false;
        }
        if (DEBUGGING_OFF)
          break;
      }
      logger.debug(ServiceManager.st[16]);
      // Only a check that included the machine status sets the cached flag.
      if (checkMachineStatus) {
        EJBRunningTable.setServicesStarted(true);
      }
      return true;
    } catch (Exception e) {
      logger.debug(e);

      logger.debug(ServiceManager.st[19]); }
    return false;
  }

  public boolean haveServicesStarted()
  {
    return haveServicesStarted(true);
  }

  /**
   * Protected hooks that return shared instances; a subclass can override them to supply other
   * ones.
   */
  protected ConfigFactoryProcessor getConfigFactoryProcessor() {
    return ConfigFactoryProcessor.getInstance();
  }

  protected AppServer getAppServer() throws Exception {
    return AppServer.getInstance();
  }

  protected TypeManager getTypeManager() {
    return TypeManager.getTypeManager();
  }

  /**
   * Created lazily from the store and site manager current at first use; a later initialize resets
   * it.
   */
  protected ServiceManagementProviderFactory getServiceManagementProviderFactory() {
    if (this.providerFactory == null) {
      this.providerFactory = new ServiceManagementProviderFactory(this.configStore, this.siteManager);
    }
    return this.providerFactory;
  }

  // Flips the first character of single-character strings
  private static char[] toScrambledChars(String s)
  {
    char[] chars = s.toCharArray();
    int length;
    // The loop body runs only once: any length other than 1 returns the array unchanged, so only a
    // single character is XORed with 0x34.
    do {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x34;
    return chars;
  }

  /**
   * XORs each character in place with a key chosen by its position modulo 5, which changes the
   * caller's array, and returns the interned result.
   */
  private static String unscrambleToString(char[] s)
  {
    int slen = s.length;
    int i = 0;
    if (slen > 0) do {
      int key;
      switch (i % 5) {
        case 0:
          key = 76;
          break;
        case 1:
          key = 33;
          break;
        case 2:
          key = 67;
          break;
        case 3:
          key = 124;
          break;
        default:
          key = 52;
          break;
      }
      s[i] = (char) (s[i] ^ key);
      i++;
    } while (i < slen);

    return new String(s).intern();
  }
}
