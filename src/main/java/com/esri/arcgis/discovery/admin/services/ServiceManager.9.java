package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.portal.AddItemRequest;
import com.esri.arcgis.discovery.admin.security.portal.AddItemResponse;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.startup.ServiceSummary;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ServiceManager implements ResourceManager {
  private ConfigStore configStore = null;
  private ClusterManager clusterManager = null;
  private SiteManager siteManager = null;
  private ServerMachineManager serverMachineManager = null;
  private License license = null;
  protected Logger logger = LoggerFactory.getAdminLogger(
          PathFinder.getDefaultLogHomeDir(), 
          PathFinder.getEtcDir(false), 
          PathFinder.getDefaultStatsDir());
  private long maxConnections = Long.parseLong(
          AdminProperties.get(ServiceManager.STRINGS[78]));
  private long pollIntervalMillis = Long.parseLong(
          AdminProperties.get(ServiceManager.STRINGS[81]));
  private String adminUser = AdminProperties.get(ServiceManager.STRINGS[80]); // admin user for AppServer calls
  private String adminPassword;
  private static final String[] STRINGS;
  
  private class ServiceSummaryTask implements Callable<ServiceSummary> {
    private Service service = null;
    private String folderName = null;
    private Set<String> parameters = null;
    private Map<String, ServerMachineConfig> machineConfigMap = null;
    
    public ServiceSummaryTask(String folderName, Service service, Set<String> parameters, 
            Map<String, ServerMachineConfig> machineConfigMap) {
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
    
    private static final String[] ENG;
    static {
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
        if (length <= 1) {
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

  public Service registerServiceAsItemsInPortal(String folderName, Service service) throws AdminException {
    
    boolean b = Service.debugFlag;
    try {
      String serviceName = service.getName();
      String serviceType = service.getType();
      
      SecurityConfig securityConfig = siteManager.getSecurityManager().getSecurityConfig();
      AdminOperationContext context = AdminOperationContextManager.getContext();
      
      ArcGISPortal agsPortal = ArcGISPortal.getArcGISPortal(securityConfig);
      if ((agsPortal != null) && (context != null)) {
        String ownerUsername = (String)context.getAllRequestProperties().get(STRINGS[5]);
        String authToken = (String)context.getAllRequestProperties().get(STRINGS[7]);
        
        PortalProperties portalProperties = service.getPortalProperties(); 
        if (portalProperties == null) {
          portalProperties = new PortalProperties();
        }
        if (portalProperties.has(STRINGS[35]) && portalProperties.getBoolean(STRINGS[35])) {
          return service;
        }
        
        JSONArray arcgisOnlineIDs = portalProperties.optJSONArray(STRINGS[4]);
        if (arcgisOnlineIDs == null) {
          arcgisOnlineIDs = new JSONArray();
        }
        Map<String, String> existing = new HashMap<String, String>();
        List<JSONObject> toDelete = new ArrayList<JSONObject>();
        for (int j=0; j < arcgisOnlineIDs.length(); j++) {
          JSONObject arcgisOnlineID = arcgisOnlineIDs.getJSONObject(j);
          if ((!arcgisOnlineID.has(STRINGS[29]) || !Boolean.parseBoolean(arcgisOnlineID.getString(STRINGS[29])) || b)
              && arcgisOnlineID.has(STRINGS[6]) && arcgisOnlineID.has(STRINGS[64])) {
            String id = arcgisOnlineID.getString(STRINGS[64]);
            existing.put(id, arcgisOnlineID.getString(STRINGS[6]));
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
        
        String portalURL = agsPortal.getServerURL();
        if (portalURL == null)
          portalURL = ((String)(context.getAllRequestProperties().get(STRINGS[65]))).toLowerCase().
                  split(STRINGS[68])[0];
        AddItemRequest addItemRequest = null;
        AddItemResponse addItemResponse = null;
        String itemURL = null;
        // If the parent service does not exist, add it
        if (!existing.containsKey(serviceType)) {
          addItemRequest = new AddItemRequest();
          ArcGISPortal.convertToPortalItemType(serviceType);
          addItemRequest.setType(ArcGISPortal.convertToPortalItemType(serviceType)).setTitle(serviceName);
          addItemRequest.setTags(serviceName+""+ serviceType);
          addItemRequest.setDescription(service.getDescription());
          itemURL = portalURL + STRINGS[61];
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
            onlineID.put(STRINGS[6], addItemResponse.getItemID());
            onlineID.put(STRINGS[64], serviceType);
            arcgisOnlineIDs.put(onlineID);
          } catch (Exception ex) {
            logger.debug(STRINGS[67] + ex.getLocalizedMessage());
          }
        }
        List<String> newIds = new ArrayList<String>();
        for (Extension extension : service.getAllExtensions().values()) {
          if (!extension.isEnabled()) {
            if (!existing.containsKey(extension.getType())) {
              continue;
            }
            newIds.add(existing.get(extension.getType()));
            if (!b) {
              continue;
            }
          }
          if (!existing.containsKey(extension.getType()) || b) {
            addItemRequest = new AddItemRequest();
            addItemRequest.setTags(serviceName+""+ extension.getType());
            addItemRequest.setTitle(serviceName);
            addItemRequest.setDescription(service.getDescription());
            String portalItemType = ArcGISPortal.convertToPortalItemType(extension.getType());
            if (portalItemType == null || portalItemType.equalsIgnoreCase(STRINGS[62]) && !b) {
              continue;
            }
            addItemRequest.setType(portalItemType);
            itemURL = null;
            if (extension.getType().equalsIgnoreCase(STRINGS[63]) || extension.getType().equalsIgnoreCase(STRINGS[66])) {
              itemURL = portalURL + STRINGS[60];
              if (!isEmptyFolder(folderName)) {
                itemURL = itemURL + folderName + ""; 
              }
              itemURL +=  serviceName + ""
                      + serviceType + ""
                      + extension.getType();
            } else {
              itemURL = portalURL + STRINGS[61];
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
              onlineID.put(STRINGS[6], addItemResponse.getItemID());
              onlineID.put(STRINGS[64], extension.getType());
              arcgisOnlineIDs.put(onlineID);
            } catch (Exception ex) {
              logger.debug(STRINGS[67] + ex.getLocalizedMessage());
            }
          } 
          if (b) {
            break;
          }
        }
        if (newIds.size() > 0) {
          try {
            agsPortal.deleteItems(newIds, ownerUsername, authToken);
          } catch (Exception ex) {
            logger.debug(STRINGS[55] + ex.getLocalizedMessage());
          }
        }
        portalProperties.remove(STRINGS[4]);
        portalProperties.put(STRINGS[4], arcgisOnlineIDs);
        service.setPortalProperties(portalProperties);
      }
      return service;
    } catch (Exception ex) {
      throw new AdminException(ex);
    }
  }
  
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

  private void undeployService(String folderName, Service service) throws Exception {
    List<FQServiceName> svcs = new ArrayList<FQServiceName>();
    svcs.add(service.toFQServiceName(folderName));
    undeployServicesOnCluster(service.getClusterName(), svcs);
  }
  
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
    List<Future<Void>> results = CallableUtil.execute(tasks, 
            Math.max(pollIntervalMillis * svcs.size(), this.maxConnections), TimeUnit.MINUTES);
    
    // check the results; unreachable machines are ignored
    for (int i=0; i < tasks.size(); i++) {
      Future<Void> result = results.get(i);
      try {
        result.get();
      } catch (Exception ex) {
        String error = null;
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

  private Service getServiceOrFail(String folderName, String serviceName,
          String serviceType) throws Exception {
    Service service = configStore.getService(folderName, serviceName, serviceType);
    if (service == null) {
      throw new AdminException(AgsadminLogCode.NO_SVC_IN_FOLDER.params(
              serviceName, serviceType, folderName).message());
    }
    return service;
  }
  
  private boolean isEmptyFolder(String folder) {
    if (folder == null || folder.length() == 0 || folder.equalsIgnoreCase(""))
      return true;
    else
      return false;
  }

}
