package com.esri.arcgis.discovery.admin.services;
import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.EJBRunningTable;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceManager implements ResourceManager
{
  private ConfigStore configStore = null;
  private ClusterManager clusterManager = null;
  private SiteManager siteManager = null;
  private License license = null;

  protected Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
      PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
  private long pollIntervalMillis = Long.parseLong(AdminProperties.get(ServiceManager.stringTable[81]));

  private ServiceManagementProviderFactory providerFactory;

  private static final String[] stringTable;

  private class ServiceCleanupThread extends Thread
  {
    private String folderName = null;
    private Service service = null;
    private int timeout = -1;

    private static final String[] threadStrings;

    // Decodes the thread's message strings
    static
    {
      String[] decoded = new String[6];
      String[] encoded = { "", "", "", "", "", "" };
      for (int index = 0; index < encoded.length; index++) {
        char[] chars = encoded[index].toCharArray();
        int length = chars.length;
        int i = 0;
        do {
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
            int retries = 6;

            if (input_Dir != null)
            {
              File inputDir = new File(input_Dir);
              while (inputDir.exists())
              {
                if (retries-- <= 0) {
                  break;
                }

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
          if (this.service.getType().equalsIgnoreCase(GISServiceTypes.SceneServer.toString()) || 
            this.service.getType().equals(GISServiceTypes.MapServer.toString()) || 
            this.service.getType().equals(GISServiceTypes.FeatureServer.toString()))
          {
            ServiceManager.this.getConfigFactoryProcessor().onRemove(this.folderName, this.service);
          }
        }

        RestConfigManager.clearRestCache(this.folderName, null, null);
        ServiceManager.this.logger.log(Level.INFO, AgsadminLogCode.SERVICE_DELETE_SUCCEEDED, new String[] { new FQServiceName(this.folderName, this.service.getName(), this.service.getType()).toString() });
        String fqssn = ServiceNameBuilder.buildClassicFQServiceName(this.folderName, this.service.getName(), this.service.getType());
        LoggerFactory.getLogger(fqssn, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).stat(StatLogCode.SERVICE_DELETED, fqssn);
      }
      catch (Exception ex) {
        ServiceManager.this.logger.log(Level.SEVERE, AgsadminLogCode.SERVICE_DELETE_FAILED, ex);
      }
    }
  }

  private String getOutputDir(String folderName, Service service) {
    Args.checkForNull(stringTable[69], service);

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

  public Map<String, ServiceStartupResult> startServicesInBatches(List<FQServiceName> servicesToStart, int batchSize) {
    boolean DEBUGGING_OFF = Service.debugFlag;
    Map resultsMap = new HashMap();
    List<List> servicesBunchList = new ArrayList<>();
    List services;
    if (servicesToStart.size() > batchSize) {
      for (int i = 0; i < servicesToStart.size() / batchSize; i++) {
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
        logger.debug(ServiceManager.stringTable[84] + originalException.getMessage());
      }
      if (DEBUGGING_OFF) {
        break;
      }
    }

    return resultsMap;
  }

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

      if (checkMachineStatus) {
        Status machineStatus = ServerMachineManager.getInstance().getServerMachineStatus(machineConfig.getMachineName());
        if ((machineStatus.getRealTimeState() != com.esri.arcgis.discovery.admin.State.STARTED) || (machineStatus.getConfiguredState() != com.esri.arcgis.discovery.admin.State.STARTED))
        {
          logger.debug(ServiceManager.stringTable[17]); return false;
        }
      }

      Cluster cluster = SiteManager.getInstance().getClusterManager().getClusterForMachine(machineConfig.getMachineName());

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
  
            String ejbLockFileName = fqservice + ServiceManager.stringTable[14];
            String file = PathFinder.getAppServerDir() + File.separator + ServiceManager.stringTable[9] + File.separator + ejbLockFileName;
  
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
          logger.debug(ServiceManager.stringTable[10] + folder + ServiceManager.stringTable[11] + name + ServiceManager.stringTable[11] + type);
          EJBRunningTable ejbRunningTable = new EJBRunningTable(folder, name, type, 
            PathFinder.getRuntimeDir(false));

          int pID = ejbRunningTable.getNumAttempts();

          if (type.equals(GISServiceTypes.GPServer.toString()))
          {
            // GP services count half of the recorded attempts
            pID = pID / 2;
            logger.debug(ServiceManager.stringTable[18] + pID);
          }
          if (pID < service.getMinInstancesPerNode()) {
            logger.debug(new StringBuilder().append(ServiceManager.stringTable[13]).append(fqservice.getFQSN()).append(ServiceManager.stringTable[12]).append(pID).append(ServiceManager.stringTable[15]).append(service.getMinInstancesPerNode()).toString());
            return false;
          }
        }
        catch (Exception e) {
          logger.debug(e);
          logger.debug(ServiceManager.stringTable[19]);
          return false;
        }
        if (DEBUGGING_OFF)
          break;
      }
      logger.debug(ServiceManager.stringTable[16]);
      if (checkMachineStatus) {
        EJBRunningTable.setServicesStarted(true);
      }
      return true;
    } catch (Exception e) {
      logger.debug(e);

      logger.debug(ServiceManager.stringTable[19]); }
    return false;
  }

  public boolean haveServicesStarted()
  {
    return haveServicesStarted(true);
  }

  protected ConfigFactoryProcessor getConfigFactoryProcessor() {
    return ConfigFactoryProcessor.getInstance();
  }

  protected AppServer getAppServer() throws Exception {
    return AppServer.getInstance();
  }

  protected TypeManager getTypeManager() {
    return TypeManager.getTypeManager();
  }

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
    do {
      length = chars.length;
      if (length >= 2) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x34;
    return chars;
  }

  private static String unscrambleToString(char[] s)
  {
    int slen = s.length;
    int i = 0;
    do {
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
