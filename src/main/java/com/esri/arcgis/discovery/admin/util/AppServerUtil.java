/*
 * Stores and reads the app-server setting in two places: a JSON file under the etc directory on
 * the local machine, and the deployment config held by the system manager. The keys, file names
 * and app-server values these methods use are set once in the static initializer through decode.
 * The static initializer also creates the shared logger. The save, get and reinitialize methods
 * log any exception at debug level. The save and get methods then throw an AdminException, while
 * the delete and reinitialize methods only log, so their callers cannot tell whether they failed.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.SystemManager;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class AppServerUtil
{
  public static final String APP_SERVER = "";
  public static final String APP_SERVER_OPTIMIZED = "";
  public static final String APP_SERVER_LEGACY = "";
  private static final String appServerValue;
  private static Logger logger;
  /**
   * Holds the twelve decoded values, indexed 0 to 11, that the methods below use as JSON keys,
   * file names and app-server values; the static initializer fills it on first use of the class,
   * before any method can read it.
   */
  private static final String[] strings;
  
  static
  {
    String[] strArray = new String[12];
    appServerValue = decode("");
    strArray[0] = decode("");
    strArray[1] = decode("");
    strArray[2] = decode("");
    strArray[3] = decode("");
    strArray[4] = decode("");
    strArray[5] = decode("");
    strArray[6] = decode("");
    strArray[7] = decode("");
    strArray[8] = decode("");
    strArray[9] = decode("");
    strArray[10] = decode("");
    strArray[11] = decode("");
    strings = strArray;
    
    // The logger is created after the strings are decoded, using the default log home, etc and
    // stats directories.
    logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  }
  
  // Strings are stored XOR-masked with a five-character rotating key
  private static String decode(String masked)
  {
    // XOR is its own inverse, so running decode twice on a string gives back that string; the key
    // slot repeats every five characters, so index 6 uses the same key character as index 1.
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      char c;
      switch (i % 5)
      {
        case 0: 
          c = '&';
          break;
        case 1: 
          c = '5';
          break;
        case 2: 
          c = 'q';
          break;
        case 3: 
          c = 'w';
          break;
        default: 
          c = 'V';
      }
      chars[i] = ((char)(chars[i] ^ c));
    }
    // Interning lets equal decoded values share one instance.
    return new String(chars).intern();
  }
  
  public static void saveAppServerInfoLocalMachine()
    throws AdminException
  {
    try
    {
      ConfigStore configStore = ConfigStoreFactory.getConfigStore();
      // Nothing is written unless both a config store and a deployment config exist; otherwise the
      // method returns quietly.
      if (configStore != null)
      {
        DeploymentConfig deploymentConfig = SiteManager.getInstance().getSystemManager().getDeploymentConfig();
        if (deploymentConfig != null)
        {
          String appServerValue = deploymentConfig.getAppServer();
          String confFileLoc = PathFinder.getEtcDir(false) + File.separator + strings[11];
          if (StringUtils.isBlank(confFileLoc)) {
            return;
          }
          JSONObject jobj = new JSONObject();
          jobj.put(strings[10], appServerValue);
          FileUtil.writeStringToFile(confFileLoc, jobj.toString(), true);
        }
      }
    }
    catch (Exception e)
    {
      logger.debug(e);
      throw new AdminException(AgsadminLogCode.FAILED_TO_CONFIGURE_APP_SERVER);
    }
  }
  
  public static void saveAppServerInfoInConfigStore()
    throws AdminException
  {
    try
    {
      ConfigStore configStore = ConfigStoreFactory.getConfigStore();
      SystemManager systemManager = SiteManager.getInstance().getSystemManager();
      DeploymentConfig deploymentConfig = systemManager.getDeploymentConfig();
      if (configStore != null)
      {
        DeploymentConfig storedConfig = configStore.getDeploymentConfig();
        // With no stored deployment config the cluster is treated as optimized, so a fresh store
        // takes the optimized branch.
        boolean isOptimized = true;
        if (storedConfig != null) {
          isOptimized = storedConfig.optimizedClusterEnabled();
        }
        String appServerInfo = "";
        try
        {
          SystemProperties systemProperties = configStore.getSystemProperties();
          if (systemProperties != null) {
            appServerInfo = systemProperties.optString(strings[0], "");
          }
        }
        catch (Exception e) {}
        // Optimized with an empty value or a strings[1] match gives strings[5]; optimized with a
        // strings[2] match gives strings[3]; optimized with any other value leaves the app server
        // unchanged; not optimized always gives strings[4].
        if (isOptimized)
        {
          if ((appServerInfo.isEmpty()) || (appServerInfo.equalsIgnoreCase(strings[1]))) {
            deploymentConfig.setAppServer(strings[5]);
          } else if ((appServerInfo != null) && (appServerInfo.equalsIgnoreCase(strings[2]))) {
            deploymentConfig.setAppServer(strings[3]);
          }
        }
        else
        {
          deploymentConfig.setAppServer(strings[4]);
        }
        // The deployment config is written back through the system manager even when no branch
        // above changed it.
        systemManager.setDeploymentConfig(deploymentConfig);
      }
    }
    catch (Exception e)
    {
      logger.debug(e);
      throw new AdminException(AgsadminLogCode.FAILED_TO_CONFIGURE_APP_SERVER);
    }
  }
  
  public static String getAppServerInfoFromConfigStore()
    throws AdminException
  {
    // Stays null when there is no config store or no deployment config, and that null is returned
    // to the caller.
    String appServer = null;
    try
    {
      ConfigStore configStore = ConfigStoreFactory.getConfigStore();
      if (configStore != null)
      {
        DeploymentConfig deploymentConfig = SiteManager.getInstance().getSystemManager().getDeploymentConfig();
        if (deploymentConfig != null) {
          appServer = deploymentConfig.getAppServer();
        }
      }
    }
    catch (Exception e)
    {
      logger.debug(e);
      throw new AdminException(AgsadminLogCode.FAILED_TO_GET_APP_SERVER);
    }
    return appServer;
  }
  
  public static String getAppServerInfoFromLocalMachine()
    throws AdminException
  {
    String appServer = null;
    try
    {
      String confFileLoc = PathFinder.getEtcDir(false) + File.separator + strings[8];
      if (StringUtils.isBlank(confFileLoc)) {
        return appServer;
      }
      // A missing file or blank content leaves appServer null, so the default at strings[6] is
      // returned instead.
      if (new File(confFileLoc).exists())
      {
        String content = FileUtil.readFileAsString(confFileLoc);
        if (!StringUtils.isBlank(content)) {
          // The app server is read from the file's JSON content under the strings[7] key.
          appServer = new JSONObject(content).optString(strings[7]);
        }
      }
      if (appServer == null) {
        appServer = strings[6];
      }
      return appServer;
    }
    catch (Exception e)
    {
      logger.debug(e);
      throw new AdminException(AgsadminLogCode.FAILED_TO_GET_APP_SERVER);
    }
  }
  
  /**
   * Errors are only logged at debug and never propagate, so the caller cannot tell whether the
   * file was removed.
   */
  public static void deleteAppServerInfoLocalMachine()
  {
    try
    {
      String confFileLoc = PathFinder.getEtcDir(false) + File.separator + strings[9];
      if (StringUtils.isBlank(confFileLoc)) {
        return;
      }
      File confFile = new File(confFileLoc);
      if (confFile.exists()) {
        confFile.delete();
      }
    }
    catch (Exception e)
    {
      logger.debug(e);
    }
  }
  
  /**
   * Fetches the AppServer instance and then calls initialize, in that order; any exception from
   * either call is logged at debug and swallowed.
   */
  public static void reintializeAppServer()
  {
    try
    {
      AppServer.getInstance();
      AppServer.initialize();
    }
    catch (Exception e)
    {
      logger.debug(e);
    }
  }
}
