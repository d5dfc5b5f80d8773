package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.ArcGISDataStore;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.logging.query.LogQuery;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryResponse;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Provides convenience methods for querying, setting and clean logs
 * 
 */
public class LogManager {

  private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  public static final int DEFAULT_MAX_COUNT = 1000;

  // Strings are kept encoded and decoded when the class is loaded.
  private static final String[] STRINGS = decode(new String[] {"", "", "", "", "", "", "", "", "", ""},
      21, 74, 111, 78, 4);
  private static final String UPDATER_STRING = decode(new String[] {""}, 118, 125, 57, 9, 125)[0];

  /**
   * Decodes each string by XOR-ing its characters with a repeating five-value key.
   */
  private static String[] decode(String[] encoded, int k0, int k1, int k2, int k3, int k4) {
    String[] decoded = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 5) {
          case 0:
            key = k0;
            break;
          case 1:
            key = k1;
            break;
          case 2:
            key = k2;
            break;
          case 3:
            key = k3;
            break;
          default:
            key = k4;
            break;
        }
        chars[i] = (char) (chars[i] ^ key);
      }
      decoded[n] = new String(chars).intern();
    }
    return decoded;
  }
  
  /**
   * Gets log messages from the local machine.
   * 
   * @param request LogQueryRequest
   * @return LogQueryResponse
   */
  public LogQueryResponse queryLocal(LogQueryRequest request) {
    LogQueryResponse response = null;
    try {
      LogQuery query = new LogQuery(request, getLogHomeDir(), PathFinder.getEtcDir(false));
      response = query.execute();
    } catch (Exception e) {
      response = new LogQueryResponse(new ArrayList<>());
    }
    return response;
  }

  /**
   * Get logs from all machines and data stores of the site
   * 
   * @param request LogQueryRequest
   * @return LogQueryResponse
   * @throws AdminException
   */
  public LogQueryResponse query(LogQueryRequest request) throws AdminException {

    LogQueryFilter filter = new LogQueryFilter(request.getFilterString());
    Set<String> allMachines = new TreeSet<String>();
    List<Callable<LogQueryResponse>> workers = new ArrayList<Callable<LogQueryResponse>>();

    try {
      ServerMachine[] machines = getAllServerMachines2();
      for (ServerMachine m : machines) {
        allMachines.add(m.getMachineName());
      }
    } catch (AdminException ignoreMe) {
      // assume there are none
    }

    Set<String> allowMachines = filter.getMachineNames();
    if (allowMachines.isEmpty()) {
      allowMachines.addAll(allMachines);
    } else {
      Set<String> orig = new HashSet<String>(allowMachines);
      allowMachines.clear();
      for (String name : orig) {
        allowMachines.add(StringUtil.normalize(name, StringUtil.UPPER));
      }
      
      Iterator<String> wantedIt = allowMachines.iterator();
      while (wantedIt.hasNext()) {
        String wanted = wantedIt.next();
        if (!allMachines.contains(wanted)) {
          wantedIt.remove();
        }
      }
    }

    // Iterate through all non-EGDB machines
    if (!allowMachines.isEmpty()) {
      for (String machine: allowMachines) {
        workers.add(new MachineLogQuery(machine, request));
      }
    }

    // Get searched for DataStore item
    List<DataItem> foundItems = null;
    try {
      foundItems = getEGDBItemByDataStoreProvider();
      if (foundItems.size() > 0) {
        LogQueryFilter filterObj = new LogQueryFilter(request.getFilterString());
        Set<String> allowMachines2 = filterObj.getMachineNames();
        if (!allowMachines2.isEmpty()) {
          Iterator<DataItem> itemIt = foundItems.iterator();
          while (itemIt.hasNext()) {
            DataItem dataItem = itemIt.next();
            if (!(allowMachines2.contains(DataspaceManager.getPrimaryMachine(dataItem).toUpperCase()) || (DataspaceManager.getStandbyMachine(dataItem)!= null && allowMachines2.contains(DataspaceManager.getStandbyMachine(dataItem).toUpperCase())))) {
              itemIt.remove();
            }
          }
        }
      }
      if (foundItems.size() > 0) {
        for (DataItem dataItem : foundItems) {
          workers.add(new DataStoreLogQuery(dataItem, request));
        }
      }
    } catch (Exception e) {
      logger.debug(e);
    }
    if (allowMachines.isEmpty() && foundItems.isEmpty()) {
      throw new AdminException(AgsadminLogCode.MACHINES_LIST_EMPTY.message());
    }

    try {
      QueryResponseConsolidator consolidator = new QueryResponseConsolidator(request.getPageLimit());
      List<Future<LogQueryResponse>> futures = CallableUtil.execute(workers, 10*60, TimeUnit.SECONDS);

      for (Future<LogQueryResponse> f : futures) {
        try {
          LogQueryResponse response = f.get();
          consolidator.add(response);
        } catch (Exception e) {
          // ignore
        }          
        
        
      }
      return consolidator.consolidate();
    } catch (Exception e) {
      logger.debug(STRINGS[4] + e.getLocalizedMessage());
      throw new AdminException(AgsadminLogCode.LOG_CONSOLIDATION_ERROR.message());
    }    
  }

  /**
   * Updates the server-log configuration of the local server machine.
   * 
   * @param config LogConfig
   * @return boolean always false
   */
  public boolean updateLogSettingsLocal(LogConfig config) {
	  logger.debug(STRINGS[3]);
    
    LogServiceMXBean logServiceMXBean = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
    if (logServiceMXBean != null) {
      logServiceMXBean.configure(config);
    } else {
      logger.log(Level.SEVERE, AgsadminLogCode.LOG_SERVICE_INACCESSIBLE);
    }
    return false;
  }

  /**
   * Updates the server-log settings on all MachineBean nodes of the server
   * site.
   * 
   * @param logSettings LogConfig
   * @throws AdminException
   */
  public void updateLogSettings(LogConfig logSettings)
      throws AdminException {
    ServerMachine[] machines = getAllServerMachines2();
    List<ServerMachine> serverMachines = Arrays.asList(machines);
    updateLogSettings(serverMachines, logSettings);
  }

  /**
   * Updates the server-log settings.
   * 
   * @param serverMachines List<ServerMachine>
   * @param logSettings LogConfig
   * @throws AdminException
   */
  public void updateLogSettings(List<ServerMachine> serverMachines,
      LogConfig logSettings) throws AdminException {
    List<Callable<SettingsUpdater>> workers = new ArrayList<Callable<SettingsUpdater>>();
    try {
      ConfigStoreFactory.getConfigStore().putLogConfig(logSettings);
    } catch (Exception e) {
      AgsadminLogCode log = AgsadminLogCode.LOGSETTING_SAVE_FAIL;
      logger.log(Level.WARNING, log, e);
      throw new AdminException(log, e);
    }
    String localHost = STRINGS[8];
    try {
      localHost = AGSIPUtil.getFQLocalHost();
    } catch (Exception e) {
      // ignore
    }
    
    // Update settings for the non EGDB DataStore Machines
    for (ServerMachine machine : serverMachines) {
      SettingsUpdater updater = new SettingsUpdater(machine, logSettings, localHost, null);
      workers.add(updater);
    }

    List<DataItem> dataItems = null;
    // Get all EGDB DataStore Primary Machine Items
    try {
      dataItems = getEGDBItemByDataStoreProvider();
      if (dataItems.size() > 0) {
        for (DataItem dataItem : dataItems) {
          SettingsUpdater updater = new SettingsUpdater(new ServerMachine(DataspaceManager.getPrimaryMachine(dataItem)), logSettings, localHost, dataItem);
          workers.add(updater);
        }
      }
    } catch (Exception e) {
      logger.debug(e);
    }

    if (workers.size() > 0) {
      try {
        List<Future<SettingsUpdater>> futures = CallableUtil.execute(workers, 2*60, TimeUnit.SECONDS);
        for (Future<SettingsUpdater> f : futures) {
          try {
            SettingsUpdater updater = f.get();
            Exception ex = updater.getException();
            if (ex != null) {
              boolean restart = true;
              // failures on the local machine are only reported for DataStore items
              if (updater.machineName.equalsIgnoreCase(localHost)) {
                if (updater.getDataItem() != null) {
            	  logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS_IN_DATASTORE.params(updater.machineName));
                }
            	  restart = false;
              }
              if (restart && updater.getDataItem() == null) {
                logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(updater.machineName), ex);
                SiteManager.getInstance().getServerMachineManager().setSynchronizeFlag(true, updater.machineName);
              } else if (restart && updater.getDataItem() != null) {
                  logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS_IN_DATASTORE.params(updater.machineName));
              }
            }
          } catch (Exception ignore) {
            // ignore
          }
        }
      } catch (InterruptedException e) {
        logger.log(Level.WARNING, AgsadminLogCode.LOG_CONFIG_UDPATE_INTERRUPTED, e);
      }    
    }
  }

  /**
   * Validates a new log directory.
   * 
   * @param logDir String
   * @return boolean
   * @throws Exception
   */
  public boolean validateLogLocation(String logDir) throws Exception {
    boolean result = LogConfig.isValidLogDir(logDir);
    // check validity on local machine is successful, check other machines
    if (!result) {
      return false;
    }

    List<String> machines = this.getMachineNames2();
    machines.remove(AGSIPUtil.getFQLocalHost());

    List<Callable<Boolean>> workers = new ArrayList<Callable<Boolean>>();
    for (String machine : machines) {
      LocationValidator validateLogLocation = new LocationValidator(logDir, machine);
      workers.add(validateLogLocation);
    }

    if (workers.size() > 0) {
      List<Future<Boolean>> futures = CallableUtil.execute(workers, 2*60, TimeUnit.SECONDS);

      for (Future<Boolean> f : futures) {
        boolean r = true;
        try {
          r = f.get();              
          result = result && r;
        } catch (Exception e) {
          // ignore
        }
      }
    }
    return result;
  }

  /**
   * Gets the current server log configuration of this server machine.
   * 
   * @param machineName String
   * @return LogConfig log configuration.
   * @throws Exception
   */
  public LogConfig getLogSettingsOnMachine(String machineName)
      throws Exception {
    if (machineName == null) {
      return ConfigStoreFactory.getConfigStore().getLogConfig();
    } 
    
    if (machineName.equalsIgnoreCase(AGSIPUtil.getFQLocalHost())) {
      LogServiceMXBean logServiceMXBean = LogService.getLogServiceMXBean(null);
      return logServiceMXBean.getConfiguration();
    } else {
      AdminClient adminClient = getAdminClient(machineName);

      return adminClient.getLogSettingsLocal();
    }
  }

  /**
   * Gets error-report count on the local machine.
   * 
   * @return ErrorReportsCounter
   */
  private ErrorReportsCounter countLocalErrorReports() throws Exception {
    try {
      String logDir = logger.getConfig().getLogDir();
      if (!logDir.endsWith(File.separator)) {
        logDir = logDir + File.separator;
      }
      String errRepDirName = logDir + AGSIPUtil.getFQLocalHost() + File.separator + STRINGS[2];
      File errReportsDir = new File(errRepDirName);
      if (!errReportsDir.isDirectory()) {
        throw new Exception(AgsadminLogCode.ERROR_REP_DIR_MISSING.message());
      }

      long count = 0L;
      File files[] = errReportsDir.listFiles(new LogFileFilter());
      if (files != null) {
        count = files.length;
      } 
      
      ErrorReportsCounter errReportCounter = new ErrorReportsCounter(
          AGSIPUtil.getFQLocalHost(), count);
      return errReportCounter;
    } catch (Exception e) {
      ErrorReportsCounter errReportCounter = new ErrorReportsCounter(
          AGSIPUtil.getFQLocalHost(), e.getLocalizedMessage());
      return errReportCounter;
    }
  }

  /**
   * Counts the error-reports on the indicated machine.
   * 
   * @param machineName String
   * @return ErrorReportsCounter
   * @throws Exception
   */
  public ErrorReportsCounter countErrorReportsOnMachine(String machineName)
      throws Exception {
    if ((machineName != null)
        && (!machineName.equalsIgnoreCase(AGSIPUtil.getFQLocalHost()))) {
      AdminClient adminClient = getAdminClient(machineName);
      try {
        ErrorReportsCounter errReportCounter = adminClient.countErrorReportsLocal();
        return errReportCounter;
      } catch (Exception e) {
        if (ExceptionUtil.contains(e, IOException.class)) {
          LogCode log = AgsadminLogCode.NODE_IS_UNREACHABLE.params(machineName);
          logger.log(Level.WARNING, log);
          return new ErrorReportsCounter(machineName, log.message());
        } else
          throw e;
      }
    } else {
      return countLocalErrorReports();
    }
  }

  /**
   * Cleans all server logs from all nodes in this server site.
   * 
   * @throws Exception
   */
  public void cleanAllLogs() throws Exception {
    ServerMachine[] machines = getAllServerMachines2();
    List<Callable<Void>> workers = new ArrayList<Callable<Void>>();
    for (ServerMachine m : machines) {
      if (m.getMachineName().equalsIgnoreCase(AGSIPUtil.getFQLocalHost())) {
        this.cleanAllLogsLocal();
      } else {
        workers.add(new MachineLogCleaner(m.getMachineName()));
      }
    }

    // Is EGDB DataStore enabled and any available items ? Work through the available items
    List<DataItem> foundItems = null;
    try {
      foundItems = getEGDBItemByDataStoreProvider();
      if (foundItems.size() > 0) {
        for (DataItem dataItem : foundItems) {
          workers.add(new DataStoreLogCleaner(dataItem));
        }
      }
    } catch (Exception e) {
      logger.debug(e);
    }

    if (workers.size() > 0) {
      CallableUtil.execute(workers, 2*60, TimeUnit.SECONDS);
    }
  }

  /**
   * Cleans server logs on the local machine.
   * 
   * @throws AdminException
   */
  public void cleanAllLogsLocal() throws AdminException {
    try {
      boolean deleted = true;
      File logDir = new File(this.getLogHomeDir());
      List<File> files = FileUtil.findFiles(logDir, STRINGS[7]);
      files.addAll(FileUtil.findFiles(logDir, STRINGS[9]));
      for (File file : files) {
        if (STRINGS[5].equalsIgnoreCase(file.getName())) {
          continue;
        }
        if(file.exists()) {
          boolean status = file.delete();
          deleted = status && deleted;
        }
      }

      if (!deleted) {
        logger.log(Level.WARNING,AgsadminLogCode.UNABLE_TO_CLEAN_LOGFILES);
      }
      
      LogServiceMXBean logServiceMXBean = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
      if(logServiceMXBean != null) {
        logServiceMXBean.resetCurrentLog();
      } else {
        throw (new AdminException(AgsadminLogCode.UNABLE_TO_CLEAN_LOGFILES));
      }  
    } catch (Exception e) {
      if (e instanceof AdminException) {
        throw (AdminException) e;
      } else {
        logger.log(Level.WARNING, AgsadminLogCode.UNABLE_TO_CLEAN_LOGFILES, e);
        throw new AdminException(AgsadminLogCode.UNABLE_TO_CLEAN_LOGFILES, e);
      }
    }
  }

  /**
   * Gets an AdminClient for the indicated machine name.
   * 
   * @param machineName String
   * @return AdminClient, or null if the site is not configured
   * @throws Exception
   */
  private AdminClient getAdminClient(String machineName)
      throws Exception {
    AdminClient adminClient = null;
    SiteManager site = SiteManager.getInstance();
    if (!site.isSiteConfigured()) {
      return adminClient;
    }
    ServerMachine machine = site.getServerMachineManager().getServerMachine(machineName);

    adminClient = new AdminClient(machine.getAdminURL(),
        AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore()));
    return adminClient;
  }

  /**
   * Gets all the machine names in this server site.
   * 
   * @return List<String> The machine names
   * @throws AdminException
   */
  private ArrayList<String> getMachineNames2() throws AdminException {
    ArrayList<String> machineNames = new ArrayList<String>();
    ServerMachine[] machines = getAllServerMachines2();
    for (ServerMachine m : machines) {
      machineNames.add(m.getMachineName());
    }
    return machineNames;
  }

  /**
   * Gets all the machine objects in this server site.
   * 
   * @return ServerMachine[]
   * @throws AdminException 
   */
  private ServerMachine[] getAllServerMachines2() throws AdminException {
    return SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
  }  
    
  /**
   * Gets log-directory on this server machine.
   * 
   * @return logDir String
   * @throws Exception
   */
  public static String getLogHomeDir() throws Exception {
    return PathFinder.getLogHomeDir();
  }

  /**
   * Move log-directory on this server machine.
   * 
   * @param oldLogDir String
   * @param newLogDir String
   */
  public void moveLogs(String oldLogDir, String newLogDir) {
    // Use same folder with different casing in case insensitive system
    if (oldLogDir.equals(newLogDir)) {
      return;
    } else if (OSUtil.isWindows() && oldLogDir.equalsIgnoreCase(newLogDir)) {
      return;
    }

    boolean ok = true;    
    File oldDir = new File(oldLogDir);
    File newDir = new File(newLogDir);
    List<File> files = FileUtil.findFiles(oldDir, STRINGS[7]);
    for (File file : files) {
      if (STRINGS[5].equalsIgnoreCase(file.getName())) {
        continue;
      }
      // Could get very expensive operation
      String newName = file.getPath().replace(oldDir.getPath(), "");
      int i = 0;
      while (new File((newDir.getPath() + File.separator + newName)).exists()) {
        newName = newName.replace(Integer.toString(i) + STRINGS[6], Integer.toString(i + 1) + STRINGS[6]);
        i++;
      }
      File newLogFile = new File(newDir.getAbsolutePath() + File.separator + newName);
      newLogFile.getParentFile().mkdirs();
      try {
        FileUtil.copyFile(file.getAbsolutePath(), newLogFile.getAbsolutePath(), false);
      } catch (Exception e) {
        ok = false;
        logger.log(Level.WARNING, AgsadminLogCode.UNABLE_TO_MOVE_LOGS.params(oldLogDir, newLogFile), e);
      }
    }

    // Create the Data Store Error Report Directory
    try {
    	// Get and create directory for the error reports
        String errorReportDir = ConfigStoreFactory.getConfigStore().getLogConfig().getErrorReportsDirOnMachine(IPUtil.getFQLocalHost());
        File f = new File(errorReportDir);
        if (!f.exists()) {
          f.mkdirs();
        }
    } catch (Exception e) {
      logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CREATE_ERROR_REPORTS_FOLDER.params(oldLogDir), e);
    }
    
    // Delete the old directory if successful.
    if (ok) {
      FileUtil.deleteDir(oldLogDir);
    }
  }
  
  /**
   * The Callable class that helps in updating the log settings using separate threads and allows use of
   * timeout operation.
   * 
   * 
   */
  private class SettingsUpdater implements Callable<SettingsUpdater> {
    private LogConfig logConfig;
    private String machineName;
    private Exception exception = null;
    private String localHost;
    private DataItem dataItem = null;

    /**
     * SettingsUpdater implements the Callable interface
     * 
     * @param machine ServerMachine
     * @param logSettings LogConfig
     * @param localHost String
     * @param dataItem DataItem
     */
    SettingsUpdater(ServerMachine machine, LogConfig logSettings, String localHost, DataItem dataItem) {
      super();
      machineName = machine.getMachineName();
      this.logConfig = logSettings;
      this.localHost = localHost;
      this.dataItem = dataItem;
    }

    /**
     * Returns the exception if encountered.
     * 
     * @return Exception encountered when trying to process this thread.
     */
    public Exception getException() {
      return exception;
    }

	/**
	 * Returns the DataItem for handling the error
	 * 
	 * @return the dataItem
	 */
	public DataItem getDataItem() {
		return dataItem;
	}
  
    /*
     * (non-Javadoc) @see java.util.concurrent.Callable#call()
     */
    @Override
    public SettingsUpdater call() {
      try {
    	if (dataItem != null) {
  	      // Handle configurations stored to the specified DataStore from local machine
    		new ArcGISDataStore(dataItem).updateLogSettings(logConfig);
    	} else if (machineName.equalsIgnoreCase(localHost)){
    	  // Handle configurations stored to the specified local machine (MachineBean)
    	  updateLogSettingsLocal(logConfig);
    	} else {
    	  // Handle configurations stored to the specified remote machine (MachineBean)
    	  logger.debug(UPDATER_STRING + machineName);
          AdminClient adminClient = getAdminClient(machineName);
          adminClient.updateLogSettingsLocal(logConfig);
    	}        
      } catch (Exception e) {
        exception = e;
      }
      return this;
    }
  }
  
  /**
   * Merges the query responses of several machines into one page of messages.
   * 
   */
  public class QueryResponseConsolidator {

    private int maxCount;
    private List<LogQueryResponse> responses = new ArrayList<LogQueryResponse>();

    public QueryResponseConsolidator(Integer maxCount) {
      if(maxCount != null) {
        this.maxCount = maxCount;
      } else {
        this.maxCount = DEFAULT_MAX_COUNT;
      }
    }

    public void add(LogQueryResponse response) {
      responses.add(response);
    }

    public LogQueryResponse consolidate() {
      LogQueryResponse finalResponse = null;
      List allMessages = new ArrayList();
      boolean hasMore = false;
      for (LogQueryResponse r: responses) {
        allMessages.addAll(r.getMessages());
        hasMore = r.isHasMore() || hasMore;
      }
      Collections.sort(allMessages);
      if (allMessages.size() > maxCount) {
        finalResponse = new LogQueryResponse(allMessages.subList(0, maxCount));
        finalResponse.setMessageCount(maxCount);
        finalResponse.setHasMore(true);
      } else {
        finalResponse = new LogQueryResponse(allMessages);
        finalResponse.setMessageCount(allMessages.size());
        finalResponse.setHasMore(hasMore);
      }
      return finalResponse;
    }
  }

  /**
   * Extending the FilenameFilter class to perform log file filter.
   * 
   * 
   */
  private static class LogFileFilter implements FilenameFilter {
    private static final String[] SUFFIXES = decode(new String[] {"", ""}, 11, 39, 60, 1, 18);

    @Override
    public boolean accept(File dir, String name) {
      boolean tr = false;
      String fileName = name.toLowerCase();
      if (fileName.endsWith(SUFFIXES[0]) || fileName.endsWith(SUFFIXES[1]))
        tr = true;
      return tr;
    }
  } 
  
  /**
   * The Callable class that helps in querying logs from a machine and allows use of
   * timeout operation.
   * 
   */
  private class MachineLogQuery implements Callable<LogQueryResponse> {

    private String machineName;
    private LogQueryRequest request;

    public MachineLogQuery(String machineName, LogQueryRequest request) {
      this.machineName = machineName;
      this.request = request;
    }

    public LogQueryResponse call() {
      LogQueryResponse response;
      try {
        String local = "";
        try {
          local = AGSIPUtil.getFQLocalHost();
        } catch (Exception ignore) {
          // ignore
        }
        if (local.equalsIgnoreCase(machineName)) {
          response = queryLocal(request);
        } else {
          AdminClient adminClient = getAdminClient(machineName);
          response = adminClient.logQueryLocal(request);
        }
      } catch (Exception e) {
        logger.log(Level.WARNING, AgsadminLogCode.UNABLE_TO_QUERY_LOGS_ON_MACHINE.params(machineName), e);
        response = new LogQueryResponse(new ArrayList<>());
      }
      return response;
    }
  }

  /**
   * The Callable class that helps in querying logs from a DataStore and allows use of
   * timeout operation.
   * 
   */
  private class DataStoreLogQuery implements Callable<LogQueryResponse> {

    private DataItem dataItem;
    private LogQueryRequest request;

    public DataStoreLogQuery(DataItem dataItem, LogQueryRequest request) {
      this.dataItem = dataItem;
      this.request = request;
    }

    public LogQueryResponse call() {
      LogQueryResponse response;
      try {
        response = new ArcGISDataStore(dataItem).logQueryLocal(request);
      } catch (Exception e) {
        try {
          logger.log(Level.WARNING, AgsadminLogCode.UNABLE_TO_QUERY_LOGS_ON_DATASTORE.params(DataspaceManager.getPrimaryMachine(dataItem)));
        } catch (Exception ignore) {
          // ignore
        }
        // return empty response
        response = new LogQueryResponse(new ArrayList<>());
      }
      return response;
    }
  }

  /**
   * The Callable class that helps in cleaning logs on a machine and allows use of
   * timeout operation.
   * 
   */
  private class MachineLogCleaner implements Callable<Void> {

    private String machineName;

    public MachineLogCleaner(String machineName) {
      this.machineName = machineName;
    }

    @Override
    public Void call() throws Exception {
      AdminClient adminClient = getAdminClient(machineName);
      adminClient.cleanAllLogsLocal();
      return null;
    }
  }
  
  /**
   * The Callable class that helps in cleaning  logs from a DataStore and allows use of
   * timeout operation.
   * 
   */
  private class DataStoreLogCleaner implements Callable<Void> {

    private DataItem dataItem;

    public DataStoreLogCleaner(DataItem dataItem) {
      this.dataItem = dataItem;
    }

    @Override
    public Void call() throws Exception {
      new ArcGISDataStore(dataItem).cleanLogs();
      return null;
    }
  }

  /**
   * The Callable class that helps in validating log-locations on a machine and allows use of
   * timeout operation.
   * 
   */
  private class LocationValidator implements Callable<Boolean> {

    private String machineName;
    private String logDir;

    private LocationValidator(String logDir, String machineName) {
      this.logDir = logDir;
      this.machineName = machineName;
    }

    @Override
	public Boolean call() throws Exception {
      AdminClient adminClient = getAdminClient(machineName);
      return adminClient.validateLogLocationLocal(logDir);
    }
  }

  // Using the Data Store, get the EGDB Items
  public static List<DataItem> getEGDBItemByDataStoreProvider() {
	List<DataItem> egdbItems = new ArrayList<DataItem>();
    // Try to get the EGDB DataStore items by DataStore provider
    try {
      Iterator<DataItem> it = getDataItems(STRINGS[0], DataItemType.EGDB).iterator();
      while (it.hasNext()) {
        DataItem item = it.next();
        if (item.getProvider().equals(STRINGS[1])) {
          egdbItems.add(item);
        }
      }
    } catch (Exception ignore) {
      // ignore exception here
    }
    return egdbItems;
  }
  
  private static List<DataItem> getDataItems(String pid, DataItemType dataStoreType) throws AdminException {
	ArrayList<DataItem> dataItems = new ArrayList<DataItem>();
    SiteManager.getInstance().getDataspaceManager().getAllItems(pid, dataStoreType, dataItems);
	return dataItems;
  }  
}
