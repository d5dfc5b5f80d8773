package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.util.WebAppConfig;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.store.ConfigStoreType;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.HashUtil;
import com.esri.arcgis.discovery.security.KeyGen;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * This class manages the default system directories, web adaptors, etc. of the ArcGIS Server on
 * this machine.
 */
public class SystemManager implements ResourceManager {
  /** The JOBREGISTRY server directory sub directory name. */
  public static final String JOB_REG_DIR = "";

  /** The sub directory created inside the job registry directory. */
  public static final String JMS_DIR = "";

  private static final long TIMEOUT_MINUTES = 3L;

  private ConfigStore configStore = null;

  private Logger logger =
      LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
          PathFinder.getDefaultStatsDir());

  private License license = null;

  private static final String[] strings;
  static {
    String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "" };
    String[] init = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      init[n] = xorDecode(encoded[n], 14, 6, 46, 43, 106);
    }
    strings = init;
  }

  /**
   * Reverses the XOR obfuscation of a string literal using a repeating key.
   */
  private static String xorDecode(String encoded, int... key) {
    char[] encChars = encoded.toCharArray();
    for (int i = 0; i < encChars.length; i++) {
      encChars[i] = (char) (encChars[i] ^ key[i % key.length]);
    }
    return new String(encChars).intern();
  }

  @Override
  public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
    Args.checkForNull(configStore);
    this.configStore = configStore;
  }

  @Override
  public void refresh(ConfigStore configStore) throws AdminException {}

  @Override
  public void cleanup() throws AdminException {
    ServerDirectory[] allServerDirs = configStore.getAllServerDirs();
    unstampServerDirectories(allServerDirs);
  }

  @Override
  public ConfigStore getConfigStore() {
    return configStore;
  }

  private static class InstanceHolder {
    private static final SystemManager instance = new SystemManager();
  }

  /**
   * Gets the unique instance of the <code>SystemManager</code> class.
   * 
   * @return The unique instance of the <code>SystemManager</code> class. <br>
   */
  public static SystemManager getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * Sets the properties of this site.
   * 
   * @param properties The properties of this site.
   * @throws AdminException Failed to set the properties of this site.<br>
   */
  public void setProperties(SystemProperties properties) throws AdminException {
    Args.checkForNull(properties);
    try {
      this.configStore.putSystemProperties(properties);
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(e);
    }
  }

  /**
   * Gets the properties of this site.
   * 
   * @return The properties of this site.<br>
   * @throws AdminException Failed to get the properties of this site.<br>
   */
  public SystemProperties getProperties() throws AdminException {
    try {
      return this.configStore.getSystemProperties();
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(e);
    }
  }

  /**
   * Registers a web adaptor configuration in the site.
   * 
   * @param webAdaptor The web adaptor configuration to be registered..
   * @return The web adaptor configuration information. <br>
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error while
   *         registering a web adaptor.<br>
   */
  public WebAdaptorConfig registerWebAdaptor(WebAdaptor webAdaptor) throws AdminException {
    Args.checkForNull(webAdaptor);
    try {
      configStore.putWebAdaptor(webAdaptor);
      WebAdaptorConfig config = configStore.getWebAdaptorConfig();
      if (config == null || config.getSharedKey() == null
          || config.getSharedKey().length() == 0) {
        config = new WebAdaptorConfig(KeyGen.generateRandomAESKey());
        configStore.putWebAdaptorConfig(config);
      }
      logger.log(Level.INFO,
          AgsadminLogCode.WEB_ADAPTOR_REGISTERED.params(webAdaptor.getURL()),
          new String[0]);
      return config;
    } catch (Exception e) {
      LogCode code = AgsadminLogCode.FAILED_TO_REGISTER_WEBADAPTER.params(webAdaptor.getURL());
      logger.log(Level.SEVERE, code, e);
      throw new AdminException(code, e);
    }
  }

  /**
   * Unregisters a web adaptor configuration from the site.
   * 
   * @param id The unique identifier of the web adaptor configuration.
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error while
   *         unregistering a web adaptor.<br>
   */
  public void unregisterWebAdaptor(String id) throws AdminException {
    Args.checkForNull(id);
    try {
      configStore.removeWebAdaptor(id);
      logger.log(Level.INFO, AgsadminLogCode.WEB_ADAPTOR_UNREGISTERED.params(id),
          new String[0]);
    } catch (Exception e) {
      LogCode code = AgsadminLogCode.FAILED_TO_UNREGISTER_WEBADAPTER.params(id);
      logger.log(Level.SEVERE, code, e);
      throw new AdminException(code, e);
    }
  }

  /**
   * Returns the web adaptor configuration information for the specified web adaptor unique
   * identifier.
   * 
   * @param id The unique identifier of the web adaptor configuration.
   * @return The web adaptor configuration information. <br>
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error while
   *         returning the web adaptor configuration.<br>
   */
  public WebAdaptor getWebAdaptor(String id) throws AdminException {
    Args.checkForNull(id);
    try {
      return configStore.getWebAdaptor(id);
    } catch (Exception e) {
      LogCode code = AgsadminLogCode.FAILED_TO_RETURN_WEBADAPTER_CONFIGURATION.params(id);
      logger.log(Level.SEVERE, code, e);
      throw new AdminException(code, e);
    }
  }

  /**
   * Returns the configuration information of all web adaptors registered in the site.
   * 
   * @return The configuration information of all the web adaptors registered in the site. <br>
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error while
   *         returning the web adaptor configurations.<br>
   */
  public WebAdaptor[] getAllWebAdaptors() throws AdminException {
    try {
      return configStore.getAllWebAdaptors();
    } catch (Exception e) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_WEBADAPTER_CONFIGURATIONS
          .params(e.getLocalizedMessage()), e);
      throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_WEBADAPTER_CONFIGURATIONS
          .params(e.getLocalizedMessage()), e);
    }
  }

  /**
   * Returns the configuration information for the Web Adaptor.
   * 
   * @return The configuration information for the Web adaptors. <br>
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error while
   *         returning the web adaptor configuration.<br>
   */
  public WebAdaptorConfig getWebAdaptorConfig() throws AdminException {
    try {
      return configStore.getWebAdaptorConfig();
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Stores the web adaptor configuration and redeploys the web application handlers when the
   * site authenticates at the web adaptor tier.
   * 
   * @param config The web adaptor configuration.
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error while
   *         updating the web adaptors configuration.<br>
   */
  public void updateWebAdaptorConfig(WebAdaptorConfig config) throws AdminException {
    try {
      configStore.putWebAdaptorConfig(config);
      AuthenticationTier tier =
          SiteManager.getInstance().getSecurityManager().getSecurityConfig().getAuthTier();
      if (tier != null && tier == AuthenticationTier.WEB_ADAPTOR) {
        WebAppConfig webAppConfig = new WebAppConfig();
        webAppConfig.redeployHandlers();
      }
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Stamps the server directories with the site identifier. The server directory has no write
   * access if an exception is thrown when stamping.
   * 
   * @param directories The server directories to stamp.
   * @throws Exception If there occurs an error while stamping.
   */
  public void stampServerDirectories(ServerDirectory... directories) throws Exception {
    Args.checkForNull(new Object[] { directories });
    for (ServerDirectory sd : directories) {
      if (!new File(
          sd.getDirectoryPath() + File.separator + strings[21]).exists()) {
        new File(
            sd.getDirectoryPath() + File.separator + strings[21])
            .mkdirs();
      }
      FileUtil.writeStringToFile(sd.getDirectoryPath() + File.separator
          + strings[21] + File.separator
          + HashUtil.getSHAHash(this.configStore.getSiteKey()) + strings[22],
          "", true);
    }
  }

  /**
   * Check if the specified server directory path is a part of the site.
   * 
   * @param siteStamp The site stamp.
   * @param serverDirPath The server directory path.
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error.
   * @throws Exception
   */
  public static void validateServerDirectoryPath(String siteStamp, String serverDirPath)
      throws Exception {
    Args.checkForNull(serverDirPath);
    String FileName = serverDirPath + File.separator + strings[21] + File.separator
        + siteStamp + strings[22];
    if (!new File(FileName).exists()) {
      throw new AdminException(AgsadminLogCode.DIR_ACCESS_FAIL
          .params(serverDirPath).message());
    }
    if (!FileUtil.canWrite(serverDirPath)) {
      throw new AdminException(AgsadminLogCode.SERVER_DIR_HAS_NO_WRITE_ACCESS
          .params(serverDirPath));
    }
  }

  /**
   * Check if one of the server directories already carries a site stamp, i.e. belongs to a site.
   * 
   * @param directories The server directories to check.
   * @return true if one of the server directories belongs to a site. <br>
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error.
   */
  public boolean checkServerDirectoriesBelongToASite(ServerDirectory... directories)
      throws AdminException {
    for (ServerDirectory sd : directories) {
      String SiteStamp = sd.getDirectoryPath() + File.separator + strings[21];
      File[] files = new File(SiteStamp).listFiles();
      if (files != null) {
        for (File file : files) {
          if (file.getName().toLowerCase().endsWith(strings[24])) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Checks for write access on all the server directories for the current logged in user.
   * 
   * @param directories Array of server directories to check for write access.
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error.<br>
   */
  public void checkServerDirectoriesHaveWriteAccess(ServerDirectory... directories)
      throws AdminException {
    for (ServerDirectory sd : directories) {
      String dirPath = sd.getDirectoryPath();
      if (!FileUtil.canWrite(dirPath)) {
        throw new AdminException(AgsadminLogCode.SERVER_DIR_HAS_NO_WRITE_ACCESS
            .params(dirPath.substring(0, dirPath.lastIndexOf(File.separator))));
      }
    }
  }

  /**
   * Removes the site identifier from the server directory.
   * 
   * @param directories The server directories to remove the site identifier from.
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error.<br>
   */
  public void unstampServerDirectories(ServerDirectory... directories) throws AdminException {
    try {
      Args.checkForNull(new Object[] { directories });
      List<String> stampFilesToDelete = new ArrayList<String>();
      String stampFullName = File.separator + strings[21] + File.separator
          + HashUtil.getSHAHash(this.configStore.getSiteKey()) + strings[22];
      for (ServerDirectory sd : directories) {
        String dirPath = sd.getDirectoryPath();
        stampFilesToDelete.add(dirPath + stampFullName);
        // If the system Dir is about to be edited need to delete other
        // stamp fies also
        if (sd.getDirectoryType() == ServerDirectoryType.SYSTEM) {
          stampFilesToDelete.add(dirPath + File.separator + strings[0]
              + stampFullName);
          stampFilesToDelete.add(dirPath + File.separator + strings[11]
              + stampFullName);
          stampFilesToDelete.add(dirPath + File.separator + strings[10]
              + stampFullName);
          stampFilesToDelete.add(dirPath + File.separator + strings[8]
              + stampFullName);
          stampFilesToDelete.add(dirPath + File.separator + strings[7]
              + stampFullName);
        }
      }
      FileUtil.deleteFiles(stampFilesToDelete.toArray(new String[0]));
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Registers a server directory. If the server directory already exists, it will be verified to
   * ensure it is a valid server directory.
   * 
   * @param directory The server directory.
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error while
   *         registering the server directories. The error could be with the path to the server
   *         directory or with the site.
   */
  public void registerDirectory(ServerDirectory directory) throws AdminException {
    Args.checkForNull(directory);
    boolean stamped = false;
    try {
      ServerDirectoryType directoryType = directory.getDirectoryType();
      if (configStore.existsServerDirType(directoryType)
          && (directoryType == ServerDirectoryType.JOBREGISTRY
              || directoryType == ServerDirectoryType.INPUT
              || directoryType == ServerDirectoryType.UPLOADS || directoryType == ServerDirectoryType.KML)) {
        throw new AdminException(AgsadminLogCode.DUPLICATE_DIR_REG_ERROR.params(
            directory.getName(), directoryType).message());
      }
      String dirPath = directory.getDirectoryPath();
      if (dirPath == null || dirPath.equals("")) {
        throw new AdminException(AgsadminLogCode.DIR_PATH_EMPTY.message());
      }
      File dir = new File(dirPath);
      dirPath = dir.getAbsolutePath();
      directory.setDirectoryPath(dirPath);
      if (configStore.getServerDirByName(directory.getName()) != null) {
        throw new AdminException(AgsadminLogCode.SERVER_DIRNAME_EXISTS.params(
            directory.getName()).message());
      }
      // server dir should not exist for the site
      ServerDirectory[] sds = this.configStore.getAllServerDirs();
      for (ServerDirectory sd : sds) {
        if (FileUtil.isSameDir(dir, new File(sd.getDirectoryPath()))) {
          throw new AdminException(
              AgsadminLogCode.SERVER_DIRPATH_EXISTS.params(dirPath).message());
        }
      }
      if (!dir.exists()) {
        if (!dir.mkdirs()) {
          throw new AdminException(AgsadminLogCode.SERVER_DIR_HAS_NO_WRITE_ACCESS
              .params(directory.getDirectoryPath().substring(
                  0,
                  directory.getDirectoryPath().lastIndexOf(
                      File.separator))));
        }
        if (!FileUtil.canWrite(dirPath)) {
          throw new AdminException(AgsadminLogCode.SERVER_DIR_HAS_NO_WRITE_ACCESS
              .params(directory.getDirectoryPath().substring(
                  0,
                  directory.getDirectoryPath().lastIndexOf(
                      File.separator))));
        }
      }
      // If the server directory is not a sharable one and the directory
      // is existing, make sure the directory doesn't belong to another
      // site.
      else {
        if (!directory.getDirectoryType().isSharable()
            && checkServerDirectoriesBelongToASite(new ServerDirectory[] { directory })) {
          throw new AdminException(AgsadminLogCode.SERVER_DIR_BELONGS_TO_ANOTHER_SITE
              .params(directory.getDirectoryPath()));
        }
      }

      // stamp server directory
      stamped = true;
      stampServerDirectories(new ServerDirectory[] { directory });
      // Set virtual directory path
      directory.setVirtualPath(strings[12] + directory.getName());
      // create jobregistry
      if (directory.getDirectoryType() == ServerDirectoryType.JOBREGISTRY) {
        if (configStore.existsServerDirType(directory.getDirectoryType())) {
          throw new Exception(AgsadminLogCode.SERVER_DIR_FOR_TYPE_EXISTS.params(
              ServerDirectoryType.JOBREGISTRY).message());
        }
        // create the sub directories of the job registry
        ArrayList<String> arrDirs = new ArrayList<String>();
        arrDirs.add(dir.getAbsolutePath() + File.separator + JMS_DIR);
        for (String dirpath : arrDirs) {
          File arrDir = new File(dirpath);
          if (!arrDir.exists()) {
            if (!arrDir.mkdirs()) {
              throw new Exception(AgsadminLogCode.SUBDIR_CREATE_FAIL.params(
                  arrDir.getAbsolutePath()).message());
            }
          }
          if (!arrDir.canWrite()) {
            throw new Exception(AgsadminLogCode.NO_WRITE_PERM_FOR_DIR.params(
                arrDir.getAbsolutePath()).message());
          }
        }
      }

      // Validate all the other machines accessibility to the server
      // directory
      ServerMachine[] serverMachines = SiteManager.getInstance().getServerMachineManager()
          .getAllServerMachines();
      String adminToken =
          AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getConfigStore());
      List<ValidateDirTask> tasks = new ArrayList<ValidateDirTask>();
      for (ServerMachine tempServer : serverMachines) {
        if (!IPUtil.isLocalHost(tempServer.getMachineName())) {
          tasks.add(new ValidateDirTask(tempServer, adminToken, directory.getDirectoryPath()));
        }
      }
      if (tasks.size() > 0) {
        List<Future<Void>> results =
            CallableUtil.execute(tasks, TIMEOUT_MINUTES, TimeUnit.MINUTES);
        for (Future<Void> result : results) {
          try {
            result.get();
          } catch (Exception e) {
            if (e.getCause() instanceof AdminClientException) {
              throw new AdminException(((AdminClientException) e.getCause()).getMessage());
            } else {
              throw new AdminException(AgsadminLogCode.DIR_VALIDATION_FAIL.message());
            }
          }
        }
      }
      configStore.putServerDir(directory);

      RestConfigManager.clearRestCache(null, null, null);

      logger.log(Level.INFO, AgsadminLogCode.SERVER_DIR_REGISTERED
          .params(directory.getName()), new String[0]);
    } catch (Exception e) {
      // undo only what this call did: a refused name or path belongs to a directory already registered
      if (stamped) {
        configStore.removeServerDir(directory.getName());
        unstampServerDirectories(new ServerDirectory[] { directory });
      }
      LogCode code = AgsadminLogCode.SERVER_DIR_UNREGISTERED.params(directory.getName());
      logger.log(Level.SEVERE, code, e);
      throw new AdminException(code, e);
    }
  }

  /**
   * Edits a server directory. EditedDir should have the same directory type and name as originalDir
   * does.
   * 
   * @param editedDir The edited server directory.
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error while editing
   *         the server directory.<br>
   */
  public void editDirectory(ServerDirectory editedDir) throws AdminException {

    Args.checkForNull(editedDir);

    List<FQServiceName> servicesToStop = new ArrayList<FQServiceName>();

    String DeleteTargetDirs = strings[6];
    String StartAllServices = strings[1];
    String UpdateTargetDirs = strings[9];
    String UnstampOriginalDirs = strings[3];
    String contextName = strings[4];

    Stack<String> rollbackSteps = new Stack<String>();
    List<ServerDirectory> originalDirs = new ArrayList<ServerDirectory>();
    List<ServerDirectory> targetDirs = new ArrayList<ServerDirectory>();
    List<ServerDirectory> createdDirs = new ArrayList<ServerDirectory>();

    AdminOperationContext ctx = new AdminOperationContext(contextName);
    AdminOperationContextManager.registerContext(ctx);

    ServiceManager svcMgr = SiteManager.getInstance().getServiceManager();

    try {
      ServerDirectory originalDir = configStore.getServerDirByName(editedDir.getName());

      if (originalDir == null) {
        throw new Exception(AgsadminLogCode.DIR_DOES_NOT_EXIST.params(editedDir.getName())
            .message());
      }

      File targetDir = new File(editedDir.getDirectoryPath());
      boolean dirPathChanged = false;

      String virtualpath = editedDir.getVirtualPath();
      if (virtualpath == null || virtualpath.equals("")) {
        virtualpath = strings[12] + editedDir.getName();
        editedDir.setVirtualPath(virtualpath);
      }

      if (!originalDir.getDirectoryPath().equalsIgnoreCase(editedDir.getDirectoryPath())) {
        dirPathChanged = true;
      }

      if (dirPathChanged) {
        if (targetDir.getName().contains("") == true) {
          throw new IllegalArgumentException(AgsadminLogCode.INVALID_DIR_PATH.params(
              editedDir.getDirectoryPath()).message());
        }
        if (!targetDir.getPath().equals(targetDir.getAbsolutePath())) {
          throw new IllegalArgumentException(AgsadminLogCode.SERVER_DIR_NOT_ABSOLUTE.message());
        }
        editedDir.setDirectoryPath(targetDir.getAbsolutePath());

        ServerDirectory[] sds = this.configStore.getAllServerDirs();
        for (ServerDirectory sd : sds) {
          if ((!sd.getName().equals(originalDir.getName()))
              && FileUtil.isSameDir(new File(sd.getDirectoryPath()), targetDir)) {
            throw new AdminException(AgsadminLogCode.SERVER_DIRPATH_EXISTS.params(editedDir
                .getDirectoryPath()));
          }
        }

        if (!FileUtil.isSameDir(targetDir, new File(originalDir.getDirectoryPath()))) {
          // If it is not a sharable server directory,
          // check if the new directory belongs to another
          // site.
          if (!editedDir.getDirectoryType().isSharable()
              && checkServerDirectoriesBelongToASite(new ServerDirectory[] { editedDir })) {
            throw new AdminException(AgsadminLogCode.SERVER_DIR_BELONGS_TO_ANOTHER_SITE
                .params(editedDir.getDirectoryPath()));
          }
        }

        originalDirs.add(originalDir);
        targetDirs.add(editedDir);

        // If system directory is going to be changed, create all other
        // system sub directories.
        if (editedDir.getDirectoryType() == ServerDirectoryType.SYSTEM) {
          ServerDirectory orginalInputDir =
              getAllDirectories(ServerDirectoryType.INPUT)[0];
          ServerDirectory targetInputDir = getAllDirectories(ServerDirectoryType.INPUT)[0];
          targetInputDir.setDirectoryPath(editedDir.getDirectoryPath() + File.separator
              + strings[11]);
          originalDirs.add(orginalInputDir);
          targetDirs.add(targetInputDir);

          ServerDirectory orginalIndexDir =
              getAllDirectories(ServerDirectoryType.INDEX)[0];
          ServerDirectory targetIndexDir = getAllDirectories(ServerDirectoryType.INDEX)[0];
          targetIndexDir.setDirectoryPath(editedDir.getDirectoryPath() + File.separator
              + strings[10]);
          originalDirs.add(orginalIndexDir);
          targetDirs.add(targetIndexDir);

          ServerDirectory orginalKmlDir = getAllDirectories(ServerDirectoryType.KML)[0];
          ServerDirectory targetKmlDir = getAllDirectories(ServerDirectoryType.KML)[0];
          targetKmlDir.setDirectoryPath(editedDir.getDirectoryPath() + File.separator
              + strings[7]);
          originalDirs.add(orginalKmlDir);
          targetDirs.add(targetKmlDir);

          ServerDirectory origanlUploadsDir =
              getAllDirectories(ServerDirectoryType.UPLOADS)[0];
          ServerDirectory targetUploadsDir = getAllDirectories(ServerDirectoryType.UPLOADS)[0];
          targetUploadsDir.setDirectoryPath(editedDir.getDirectoryPath() + File.separator
              + strings[8]);
          originalDirs.add(origanlUploadsDir);
          targetDirs.add(targetUploadsDir);

          ServerDirectory orginalJobRegDir =
              getAllDirectories(ServerDirectoryType.JOBREGISTRY)[0];
          ServerDirectory targetJobRegDir =
              getAllDirectories(ServerDirectoryType.JOBREGISTRY)[0];
          targetJobRegDir.setDirectoryPath(editedDir.getDirectoryPath() + File.separator
              + strings[0]);
          originalDirs.add(orginalJobRegDir);
          targetDirs.add(targetJobRegDir);

          // Update the stat folder when the system folder is changed
          try {
            MetricManager metricManager = MetricManager.getInstance();
            StatConfig statConfig = metricManager.getStatConfig();
            statConfig.setStatisticsDir(editedDir.getDirectoryPath());
            metricManager.updateStatConfig(statConfig);
          } catch (Exception statsEx) {
            logger.debug(strings[13]);
            logger.debug(statsEx);
          }
        }

        for (ServerDirectory sd : targetDirs) {
          if (!new File(sd.getDirectoryPath()).exists()) {
            if (!new File(sd.getDirectoryPath()).mkdirs()) {
              throw new AdminException(AgsadminLogCode.FOLDER_CREATE_FAILED
                  .params(sd.getDirectoryPath()));
            }

            if (!FileUtil.canWrite(sd.getDirectoryPath())) {
              throw new AdminException(AgsadminLogCode.SERVER_DIR_HAS_NO_WRITE_ACCESS
                  .params(sd.getDirectoryPath()));
            }
            createdDirs.add(sd);
            rollbackSteps.push(DeleteTargetDirs);
          } else // dir exists
          {
            if (!new File(sd.getDirectoryPath()).isDirectory()) {
              throw new IllegalArgumentException(AgsadminLogCode.INVALID_DIR_PATH.params(
                  sd.getDirectoryPath()).message());
            }

            ServerDirectory[] dirs = this.configStore.getAllServerDirs();
            for (ServerDirectory dir : dirs) {
              if (dir.getDirectoryPath().equals(sd.getDirectoryPath())) {
                throw new IllegalArgumentException(AgsadminLogCode.SERVER_DIR_USED_BY_TYPE.params(
                    sd.getDirectoryPath(), dir.getDirectoryType()).message());
              }
            }
          }
        }
        stampServerDirectories(targetDirs.toArray(new ServerDirectory[0]));

        // Validate all the other machines accessibility to the server
        // directory
        ServerMachine[] serverMachines = SiteManager.getInstance().getServerMachineManager()
            .getAllServerMachines();
        String adminToken =
            AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getConfigStore());
        List<ValidateDirTask> tasks = new ArrayList<ValidateDirTask>();
        for (ServerMachine tempServer : serverMachines) {
          if (!IPUtil.isLocalHost(tempServer.getMachineName())) {
            tasks.add(new ValidateDirTask(tempServer, adminToken, editedDir.getDirectoryPath()));
          }
        }
        if (tasks.size() > 0) {
          List<Future<Void>> results =
              CallableUtil.execute(tasks, TIMEOUT_MINUTES, TimeUnit.MINUTES);
          for (Future<Void> result : results) {
            try {
              result.get();
            } catch (Exception e) {
              if (e.getCause() instanceof AdminClientException) {
                throw new AdminException(((AdminClientException) e.getCause()).getMessage());
              } else {
                throw new AdminException(AgsadminLogCode.DIR_VALIDATION_FAIL.message());
              }
            }
          }
        }

        configStore.acquireSiteLock(SiteManager._maxLockWaitTime);

        // Unstamp the original directory
        if (!FileUtil.isSameDir(new File(originalDir.getDirectoryPath()), new File(
            editedDir.getDirectoryPath()))) {
          unstampServerDirectories(originalDirs.toArray(new ServerDirectory[0]));
          rollbackSteps.push(UnstampOriginalDirs);
        }

        for (ServerDirectory sd : targetDirs) {
          this.configStore.putServerDir(sd);
        }
        rollbackSteps.push(UpdateTargetDirs);

        Folder[] folders = this.configStore.getAllFolders();
        for (Folder folder : folders) {
          Service[] services = this.configStore.getAllServices(folder.getName());

          for (Service service : services) {
            // Only running services are stopped and restarted.
            if (svcMgr.getServiceStatus(folder.getName(), service.getName(), service.getType())
                .getRealTimeState() == State.STOPPED) {
              continue;
            }
            if (!(service.getType().equals(GISServiceTypes.GPServer.toString())
                && service.getName().equals(strings[5]))) {
              // If the edited directory type is
              // JOBS, restart only Geoprocessing
              // services.
              if (editedDir.getDirectoryType() == ServerDirectoryType.JOBS) {
                if (service.getType().equals(GISServiceTypes.GPServer.toString()) == false) {
                  continue;
                }

                // Add the service to the list of
                // services or applications to
                // start.
                servicesToStop
                    .add(new FQServiceName(folder.getName(), service.getName(), service.getType()));
              } else {
                // Add the service to the list of
                // services or applications to
                // start.
                servicesToStop
                    .add(new FQServiceName(folder.getName(), service.getName(), service.getType()));
              }
            }
            if (service.getType().equals(GISServiceTypes.GPServer.toString())) {
              SiteManager.getInstance().getServiceManager().createServiceArchive(
                  folder.getName(), service);
            }
          }
        }

        svcMgr.stopServices(servicesToStop);
        rollbackSteps.push(StartAllServices);

        // Copy the content of original dir to the new dir
        if (originalDir.getDirectoryType() != ServerDirectoryType.CACHE
            && !FileUtil.isSameDir(new File(originalDir.getDirectoryPath()), new File(editedDir
                .getDirectoryPath()))) {
          if (originalDir.getDirectoryType() == ServerDirectoryType.SYSTEM) {
            // Exclude the filtered files from copying.
            FileUtil.copyDir(originalDir.getDirectoryPath(), editedDir.getDirectoryPath(), true,
                new ExcludeFilter());
          } else {
            FileUtil.copyDir(originalDir.getDirectoryPath(), editedDir.getDirectoryPath(), true);
          }
        }

        // Update the server configuration files when a system directory
        // is changed.
        if (editedDir.getDirectoryType() == ServerDirectoryType.SYSTEM) {
          // replace the the path in server config
          replacePathsInServerConfig(editedDir.getDirectoryPath() + File.separator + strings[11],
              originalDir.getDirectoryPath(), editedDir.getDirectoryPath());
          ConfigStoreConnection configStoreConnection =
              ConfigStoreFactory.getConfigStoreConnection();
          if (configStoreConnection.getType() == ConfigStoreType.FILESYSTEM) {
            // replace the path in shared directory
            String sharedConfigStoreRoot = configStoreConnection.getConnectionString();
            replacePathsInSharedConfig(sharedConfigStoreRoot + File.separator + strings[2],
                originalDir.getDirectoryPath(), editedDir.getDirectoryPath());
          }
        }

        configStore.releaseSiteLock();

        // Start the service or application.
        if (servicesToStop.size() > 0) {
          Map<String, ServiceStartupResult> serviceStartupResults =
              svcMgr.startServicesInBatches(servicesToStop, 10);
          for (Map.Entry<String, ServiceStartupResult> entry : serviceStartupResults
              .entrySet()) {
            ServiceStartupState serviceStartupState = entry.getValue().getState(null);
            if (serviceStartupState != ServiceStartupState.STARTED) {
              logger.log(Level.SEVERE, AgsadminLogCode.SERVICE_START_FAILED, new String[] { entry
                  .toString() });
            }
          }
        }
      } else // Only some property in server directory is changed.
      {
        // Put the new server dir.
        configStore.acquireSiteLock(SiteManager._maxLockWaitTime);
        configStore.putServerDir(editedDir);
        rollbackSteps.push(UpdateTargetDirs);
      }

      if (editedDir.getDirectoryType() == ServerDirectoryType.SYSTEM) {
        ServerDirectory uploadsDir =
            configStore.getAllServerDirs(ServerDirectoryType.UPLOADS)[0];
        uploadsDir.setCleanupMode(editedDir.getCleanupMode());
        uploadsDir.setMaxFileAge(editedDir.getMaxFileAge());
        configStore.putServerDir(uploadsDir);

        ServerDirectory systemDir =
            configStore.getAllServerDirs(ServerDirectoryType.SYSTEM)[0];
        systemDir.setCleanupMode(ServerDirectoryCleanupMode.NONE);
        systemDir.setMaxFileAge(0L);
        configStore.putServerDir(systemDir);
      }

      RestConfigManager.clearRestCache(null, null, null);

      logger.log(Level.INFO,
          AgsadminLogCode.SERVER_DIR_EDITED.params(editedDir.getName()), new String[0]);
    } catch (Exception e) {
      try {
        while (!rollbackSteps.empty()) {
          String rollbackStep = rollbackSteps.pop();

          if (rollbackStep == UnstampOriginalDirs) {
            for (ServerDirectory sd : originalDirs) {
              stampServerDirectories(new ServerDirectory[] { sd });
            }
          } else if (rollbackStep == UpdateTargetDirs) {
            for (ServerDirectory sd : originalDirs) {
              this.configStore.putServerDir(sd);
            }
          } else if (rollbackStep == StartAllServices) {
            if (servicesToStop.size() > 0) {
              svcMgr.startServices(servicesToStop);
            }
          } else if (rollbackStep == DeleteTargetDirs) {
            for (ServerDirectory sd : createdDirs) {
              FileUtil.deleteDir(sd.getDirectoryPath());
            }
          }
        }

        RestConfigManager.clearRestCache(null, null, null);

      } catch (Exception e2) {
        logger.log(Level.SEVERE, AgsadminLogCode.SERVER_DIR_ROLLBACK_FAILED, e2);
      }
      // Log stack trace
      if (e instanceof AdminException) {
        logger.log(Level.SEVERE,
            AgsadminLogCode.SERVER_DIR_EDIT_FAILED.params(editedDir.getName()), e);
        throw (AdminException) e;
      } else {
        LogCode code = AgsadminLogCode.SERVER_DIR_EDIT_FAILED.params(editedDir.getName());
        logger.log(Level.SEVERE, code, e);
        throw new AdminException(code, e);
      }
    } finally {
      this.configStore.releaseSiteLock();
      AdminOperationContextManager.unregisterContext();
    }
  }

  class ExcludeFilter implements FileFilter {
    private static final String suffix = xorDecode("", 52, 76, 43, 11, 32);

    @Override
    public boolean accept(File pathname) {
      // Skip files ending with the excluded suffix.
      if (pathname.getAbsolutePath().toLowerCase().endsWith(suffix) == true) {
        return false;
      }
      return true;
    }
  }

  private static void replacePathsInSharedConfig(String dirname, String oldUncUrl,
      String newUncUrl) {
    if (!OSUtil.isWindows()) {
      oldUncUrl = strings[15] + oldUncUrl.replace('/', '\\');
      newUncUrl = strings[15] + newUncUrl.replace('/', '\\');
    }
    File dirFile = new File(dirname);
    if (!dirFile.exists() || !dirFile.isDirectory()) {
      return;
    }
    for (File file : dirFile.listFiles()) {
      if (file.isDirectory()) {
        String configPath = file.getAbsolutePath();
        if (configPath.indexOf("") != -1 && configPath.endsWith(strings[18])) {
          String gsjPath =
              configPath + File.separator + strings[19] + File.separator + strings[20];
          File gsjDir = new File(gsjPath);
          if (gsjDir.exists()) {
            String gsjFileName = gsjPath + File.separator + strings[16];
            String gsjJsonName = gsjPath + File.separator + strings[17];
            File gsjFile = new File(gsjFileName);
            File gsjJsonFile = new File(gsjJsonName);
            if (gsjFile.exists()) {
              replacePathInTextFile(gsjFileName, oldUncUrl, newUncUrl);
            }
            if (gsjJsonFile.exists()) {
              replacePathInJsonFile(gsjJsonName, oldUncUrl, newUncUrl);
            }
          }
        } else {
          replacePathsInSharedConfig(file.getAbsolutePath(), oldUncUrl, newUncUrl);
        }
      }
    }
  }

  private static void replacePathsInServerConfig(String dirname, String oldUncUrl, String newUncUrl) {
    if (!OSUtil.isWindows()) {
      oldUncUrl = strings[15] + oldUncUrl.replace('/', '\\');
      newUncUrl = strings[15] + newUncUrl.replace('/', '\\');
    }

    File dirFile = new File(dirname);
    if (!dirFile.exists() || !dirFile.isDirectory()) {
      return;
    }

    for (File file : dirFile.listFiles()) {
      if (file.isDirectory()) {
        String configPath = file.getAbsolutePath();
        if (configPath.indexOf("") != -1 && configPath.endsWith(strings[18])) {
          String gsjPath = configPath + File.separator + strings[14];
          File gsjDir = new File(gsjPath);
          if (gsjDir.exists()) {
            String gsjFileName = gsjPath + File.separator + strings[16];
            String gsjJsonName = gsjPath + File.separator + strings[17];
            File gsjFile = new File(gsjFileName);
            File gsjJsonFile = new File(gsjJsonName);
            if (gsjFile.exists()) {
              replacePathInTextFile(gsjFileName, oldUncUrl, newUncUrl);
            }
            if (gsjJsonFile.exists()) {
              replacePathInJsonFile(gsjJsonName, oldUncUrl, newUncUrl);
            }
          }
        } else {
          replacePathsInServerConfig(file.getAbsolutePath(), oldUncUrl, newUncUrl);
        }
      }
    }

  }

  private static void replacePathInTextFile(String filePathName, String oldUncUrl, String newUncUrl) {
    // Read the text file and replace the old UNC urls with new ones
    try {
      String content = FileUtil.readFileAsString(filePathName);
      if (content.contains(oldUncUrl)) {
        content = content.replace(oldUncUrl, newUncUrl);
        FileUtil.writeStringToFile(filePathName, content, true);
      }
    } catch (Exception e) {
      // Ignore the exception.
    }
  }

  private static void replacePathInJsonFile(String filePathName, String oldUncUrl, String newUncUrl) {
    try {
      boolean updated = false;
      JSONObject mainjsonObject = new JSONObject(FileUtil.readFileAsString(filePathName));
      Iterator keyIter = mainjsonObject.keys();
      while (keyIter.hasNext()) {
        String fieldSectionKey = ((String) keyIter.next()).toString();
        JSONArray fieldSectionkeyArray = mainjsonObject.getJSONArray(fieldSectionKey);
        for (int i = 0; i < fieldSectionkeyArray.length(); i++) {
          JSONObject jo1 = fieldSectionkeyArray.getJSONObject(i);
          Iterator keyIter1 = jo1.keys();
          while (keyIter1.hasNext()) {
            String key2 = (String) keyIter1.next();
            String value2 = jo1.getString(key2);
            if (value2.contains(oldUncUrl)) {
              value2 = value2.replace(oldUncUrl, newUncUrl);
              jo1.put(key2, value2);
              updated = true;
            }
          }
        }
      }

      if (updated) {
        FileUtil.writeStringToFile(filePathName, mainjsonObject.toString(), true);
      }
    } catch (Exception e) {
      // Ignore the exception.
    }
  }

  /**
   * Adds the server directories specified to the server. Logs the errors encountered in adding
   * these server directories and throws an exception.
   * 
   * @param directories Array of <code>ServerDirectory</code> objects to add.
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs an error while
   *         registering the server directories.<br>
   */
  public void registerDirectories(ServerDirectory[] directories) throws AdminException {
    Args.checkForNull((Object[]) directories);
    try {
      ArrayList<ServerDirectory> dirsAdded = new ArrayList<ServerDirectory>();
      Exception dirException = null;
      for (ServerDirectory dir : directories) {
        try {
          logger.log(Level.INFO, AgsadminLogCode.REGISTERING_SERVER_DIR.params(dir
              .getName()), new String[0]);
          registerDirectory(dir);
          dirsAdded.add(dir);
        } catch (AdminException e) {
          logger.log(Level.INFO, AgsadminLogCode.FAILED_TO_REGISTER_SERVER_DIR
              .params(dir.getName()), e);
          dirException = e;
          break;
        }
      }
      if (dirException != null) {
        for (ServerDirectory dir : dirsAdded) {
          unregisterDirectory(dir.getName());
        }
        throw new AdminException(dirException.getMessage());
      }
    } catch (AdminException e) {
      logger.debug(e.getLocalizedMessage());
      throw e;
    } catch (Exception e) {
      logger.debug(e.getLocalizedMessage());
      throw new AdminException(e);
    }
  }

  /**
   * Unregister a server directory from the site. A server directory is deemed to be in use if it is
   * referenced by one of the services.
   * 
   * @param dirName The name of the server directory to be unregistered. Once unregistered, the
   *          server directory is made available for use.
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error while
   *         unregistering the server directories.<br>
   */
  public void unregisterDirectory(String dirName) throws AdminException {
    Args.checkForNull(dirName);
    ServerDirectory dir = null;
    try {
      dir = getDirectory(dirName);
      if (dir == null) {
        throw new AdminException(AgsadminLogCode.SERVER_DIR_DOES_NOT_EXIST
            .params(dirName).message());
      }

      String dirPath = dir.getDirectoryPath();
      // use "." to avoid A backslash does not mean a path separator means
      // something different.
      // e.g. \a.22\b means folder "a" and file "22\b" in *nix system.
      dirPath = dirPath.toLowerCase().replace('/', '.').replace('\\', '.');
      ServiceManager svcMgr = SiteManager.getInstance().getServiceManager();
      Map<String, Service> services = new HashMap<String, Service>();
      Folder[] folders = svcMgr.getAllFolders();
      for (Folder folder : folders) {
        String folderName = folder.getName();
        for (Service service : svcMgr.getAllServices(folderName)) {
          services.put(service.toFQServiceName(folderName).getFQSN(), service);
        }
      }
      String serviceNames = "";
      int iCheck = 0;

      for (String svcName : services.keySet()) {
        Service service = services.get(svcName);
        Map<String, String> props = service.getServiceProperties();

        for (String propValue : props.values()) {
          if (propValue.toLowerCase().replace('/', '.').replace('\\', '.').indexOf(dirPath) > -1) {
            if (iCheck > 0) {
              serviceNames += strings[23];
            }
            serviceNames += svcName.substring(0, svcName.lastIndexOf('.'));
            iCheck++;
            break;
          }
        }
      }

      if (iCheck > 0) {
        LogCode code = AgsadminLogCode.SERVER_DIR_USED_BY.params(iCheck, serviceNames);
        throw new AdminException(code);
      }

      this.configStore.removeServerDir(dirName);

      RestConfigManager.clearRestCache(null, null, null);

      unstampServerDirectories(new ServerDirectory[] { dir });
    } catch (Exception e) {
      if (dir != null) {
        this.configStore.putServerDir(dir);
      }
      LogCode code = AgsadminLogCode.FAILED_TO_UNREGISTER_SERVER_DIRECTORY.params(dirName);
      logger.log(Level.SEVERE, code, e);
      throw new AdminException(code, e);
    }
  }

  /**
   * Returns the server directory of the specified name.
   * 
   * @param dirName The name of the server directory to retrieve.
   * @return The <code>ServerDirectory</code> object of the specified name. <br>
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error while
   *         returning the server directory.<br>
   */
  public ServerDirectory getDirectory(String dirName) throws AdminException {
    Args.checkForNull(dirName);
    try {
      return this.configStore.getServerDirByName(dirName);
    } catch (AdminException ae) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIR.params(dirName),
          ae);
      throw ae;
    } catch (Exception e) {
      LogCode code = AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIR.params(dirName);
      logger.log(Level.SEVERE, code, e);
      throw new AdminException(code, e);
    }
  }

  /**
   * Returns the server directory for the specified name and type.
   * 
   * @param dirName The name of the server directory to retrieve.
   * @param dirType The type of the server directory to retrieve.
   * @return The <code>ServerDirectory</code> object of the specified name. <br>
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error while
   *         returning the server directory.<br>
   */
  public ServerDirectory getDirectoryByNameAndType(String dirName, ServerDirectoryType dirType)
      throws AdminException {
    Args.checkForNull(new Object[] { dirName, dirType });
    try {
      ServerDirectory[] allDirs = this.configStore.getAllServerDirs();
      for (ServerDirectory dir : allDirs) {
        // The name is compared case-insensitively.
        if (dirName.equalsIgnoreCase(dir.getName()) && dirType == dir.getDirectoryType()) {
          return dir;
        }
      }
      return null;
    } catch (AdminException ae) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIR.params(dirName),
          ae);
      throw ae;
    } catch (Exception e) {
      LogCode code = AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIR.params(dirName);
      logger.log(Level.SEVERE, code, e);
      throw new AdminException(code, e);
    }
  }

  /**
   * Returns all the server directories in the site.
   * 
   * @return The array of all the server directories in the site. <br>
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error while
   *         returning the server directories.<br>
   */
  public ServerDirectory[] getAllDirectories() throws AdminException {
    try {
      return configStore.getAllServerDirs();
    } catch (AdminException ae) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIRS
          .params(ae.getLocalizedMessage()), ae);
      throw ae;
    } catch (Exception e) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIRS
          .params(e.getLocalizedMessage()), e);
      throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIRS.params(e
          .getLocalizedMessage()), e);
    }
  }

  /**
   * Returns all the website accessible server directories in the site.
   * 
   * @return The array of all the website accessible server directories in the site. <br>
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error while
   *         returning the server directories.<br>
   */
  public ServerDirectory[] getAllPublicDirectories() throws AdminException {
    List<ServerDirectory> sds = new ArrayList<ServerDirectory>();
    try {
      for (ServerDirectory sd : configStore.getAllServerDirs()) {
        if (sd.getDirectoryType() == ServerDirectoryType.OUTPUT
            || sd.getDirectoryType() == ServerDirectoryType.JOBS
            || sd.getDirectoryType() == ServerDirectoryType.CACHE
            || sd.getDirectoryType() == ServerDirectoryType.SYSTEM) {
          sds.add(sd);
        }
      }
    } catch (AdminException ae) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIRS
          .params(ae.getLocalizedMessage()), ae);
      throw ae;
    } catch (Exception e) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIRS
          .params(e.getLocalizedMessage()), e);
      throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIRS.params(e
          .getLocalizedMessage()), e);
    }
    return sds.toArray(new ServerDirectory[0]);
  }

  /**
   * Returns all the server directories in the site of a particular server directory type.
   * 
   * @param type The type of the server directory.
   * @return The array of all the server directories of the specified type. <br>
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error while
   *         returning the server directories.<br>
   */
  public ServerDirectory[] getAllDirectories(ServerDirectoryType type) throws AdminException {
    Args.checkForNull(type);
    try {
      return configStore.getAllServerDirs(type);
    } catch (AdminException ae) {
      logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIR_TYPE.params(type),
          ae);
      throw ae;
    } catch (Exception e) {
      LogCode code = AgsadminLogCode.FAILED_TO_RETURN_SERVER_DIR_TYPE.params(type);
      logger.log(Level.SEVERE, code, e);
      throw new AdminException(code, e);
    }
  }

  public Event[] getAllEvents() throws AdminException {
    throw new AdminException(AgsadminLogCode.UNIMPLEMENTED_MSG.message());
  }

  /**
   * Returns the configuration information for the GIS server machines.
   * 
   * @return The configuration information for the GIS server machines. <br>
   * @throws com.esri.arcgis.discovery.admin.AdminException If there occurs some error while
   *         returning the server machine configuration.<br>
   */
  public DeploymentConfig getDeploymentConfig() throws AdminException {
    return this.configStore.getDeploymentConfig();
  }

  /**
   * Sets the configuration information for the host server machine.
   * 
   * @param deploymentConfig Information about the host server machine. <br>
   * @throws Exception
   */
  public void setDeploymentConfig(DeploymentConfig deploymentConfig) throws Exception {
    this.configStore.putDeploymentConfig(deploymentConfig);
  }

  private class ValidateDirTask implements Callable<Void> {
    private ServerMachine machine = null;
    private String adminToken = null;
    private String dirPath = null;

    public ValidateDirTask(ServerMachine tempServer, String adminToken2, String directoryPath) {
      Args.checkForNull(new Object[] { tempServer, adminToken2 });
      this.machine = tempServer;
      this.adminToken = adminToken2;
      this.dirPath = directoryPath;
    }

    @Override
    public Void call() throws Exception {
      AdminClient adminClient = new AdminClient(this.machine.getAdminURL(), this.adminToken);
      try {
        adminClient.validateServerDirLocal(this.dirPath);
      } catch (Exception e) {
        // Rethrow the exception to the caller
        throw e;
      }
      return null;
    }
  }
}
