package com.esri.arcgis.discovery.admin.services;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
			PathFinder.getDefaultStatsDir()
			);
	
	private long connectTimeout = Long.parseLong(AdminProperties.get(ServiceManager.STRINGS[82])); // minutes
	private long pollIntervalMillis = Long.parseLong(AdminProperties.get(ServiceManager.STRINGS[81]));
	private static final String[] STRINGS;
	
	private class ServiceStatTask implements Callable<ServiceStatInfo> {
		
		private String folder = null;
		private String serviceName = null;
		private String serviceType = null;
		private ServerMachineConfig machineConfig = null;
		
		public ServiceStatTask(String folder, String serviceName, String serviceType, ServerMachineConfig machineConfig){
			Args.checkForNull(new Object[]{serviceName, serviceType, machineConfig});
			this.folder  = folder;
			this.serviceName = serviceName;
			this.serviceType = serviceType;
			this.machineConfig = machineConfig;
		}
		
		public ServiceStatInfo call() throws Exception {
			AppServer appServer = getAppServer();
			try {
				return appServer.getServiceStatsOnMachine(folder, serviceName, serviceType, adminUser, adminPassword, machineConfig);
			} catch ( Exception e ){
				ServiceStatInfo statInfo = new ServiceStatInfo(folder, serviceName, serviceType);
				statInfo.setMachineName(machineConfig.getMachineName());
				statInfo.setStatisticsAvailable(false);
				return statInfo;
			}
		}
	}
	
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
					if ( Service.DEBUG ) break;
				}
				return statInfos;
			}
			
			String fqServiceName = ServiceNameBuilder.buildFQServiceName(folder, service.getName(), service.getType());
			List<ServiceStatInfo> statsInfos = new ArrayList<ServiceStatInfo>();
			String cName = service.getClusterName();
			if (cName == null) throw new AdminException(AgsadminLogCode.SVC_NOT_DEPLOYED_TO_A_CLUSTER.params(fqServiceName).message());
			Cluster cluster = clusterManager.getCluster(cName);
			if ( cluster == null ) return statsInfos.toArray(new ServiceStatInfo[0]);
			String[] machines = cluster.getMachines();
			if ( machines.length <= 0 ) {
				ServiceStatInfo statInfo = new ServiceStatInfo(folder, service.getName(), service.getType());
				statInfo.setStatisticsAvailable(false);
				statsInfos.add(statInfo);
				return statsInfos.toArray(new ServiceStatInfo[0]);
			}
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
				if ( Service.DEBUG ) break;
			}
			List<Future<ServiceStatInfo>> futureStatInfoList = executor.invokeAll(tasks, connectTimeout, TimeUnit.MINUTES);
			for ( Future<ServiceStatInfo> futureStatInfo : futureStatInfoList ){
				ServiceStatInfo statsInfo = futureStatInfo.get();
				statsInfos.add(statsInfo);
				if ( Service.DEBUG ) break;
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
	
	public Service[] getAllServicesInFederatedMode(String folder, Privilege privilege, 
			Map<String, String> requestProperties) throws AdminException {
		try {
			logger.debug(STRINGS[32]);
			
			if (privilege == null) privilege = Privilege.ACCESS;
			
			Service[] allServices = getAllServices(folder);
			if (privilege == Privilege.ADMINISTER) return allServices;
			
			SecurityConfig sc = siteManager.getSecurityManager().getSecurityConfig();
			if (sc.getAuthMode() != AuthenticationMode.ARCGIS_PORTAL_TOKEN) return allServices;
			
			ArcGISPortal agsPortal = ArcGISPortal.getArcGISPortal(sc);
			if (agsPortal == null) return new Service[0];
						
			logger.debug(STRINGS[27]);
			
			String username = null, groupname = null;
			if (requestProperties != null) {
				username = requestProperties.get(STRINGS[5]);
				groupname = requestProperties.get(STRINGS[7]);
			}
			
			AdminOperationContext aoc = AdminOperationContextManager.getContext();
			if (username == null && groupname == null && aoc != null) {
				Map<String, String> headers = aoc.getAllRequestProperties();
				String privilegeStr = headers.get(STRINGS[22]);
				if (privilegeStr != null) {
					Privilege p = Privilege.valueOf(privilegeStr);
					if (p == Privilege.ADMINISTER) return allServices;
				}
				username = headers.get(STRINGS[5]);
				groupname = headers.get(STRINGS[7]);
			}
			
			if (username == null && groupname == null) {
				logger.debug(STRINGS[25]);
			}
			if (username != null || groupname != null || Service.DEBUG) {
				logger.debug(STRINGS[24] + username + STRINGS[23] + groupname);
			}
			
			Privilege computedPrivilege = agsPortal.computePrivilegeForUser(username, groupname);
			logger.debug(STRINGS[21] + computedPrivilege);
			if ( computedPrivilege == Privilege.ADMINISTER ) return allServices;
			
			if (folder != null  && folder.equalsIgnoreCase(STRINGS[30]) && computedPrivilege == Privilege.PUBLISH) {
				logger.debug(STRINGS[31]);
				return allServices;
			}
						
			Map<String, Service> idServiceMap = new HashMap<String, Service>();
			boolean hasItemids = false;
			for (Service service : allServices) {
				PortalProperties pProps = service.getPortalProperties();
				if (pProps != null && (pProps.has(STRINGS[4]) || Service.DEBUG)){
					JSONArray itemMetaDataArr = pProps.getJSONArray(STRINGS[4]);
					for (int i=0; i<itemMetaDataArr.length(); i++){
						JSONObject itemMetaData = itemMetaDataArr.getJSONObject(i);
						if (!itemMetaData.has(STRINGS[29]) || !Boolean.parseBoolean(itemMetaData.getString(STRINGS[29])) || Service.DEBUG) {
							String id = itemMetaData.optString(STRINGS[6]);
							if ( id != null) {
								idServiceMap.put(id, service);
								hasItemids = true;
							}
						}
						if ( Service.DEBUG ) break;
					}
				}
				if ( Service.DEBUG ) break;
			}
			
			if ( !hasItemids ) return new Service[0];
			
			HashSet<Service> result = new HashSet<Service>();
			boolean needProviderPrivilege = (privilege == Privilege.PUBLISH);
			List<String> authIds = agsPortal.checkAccessOnItems(new ArrayList<String>(idServiceMap.keySet()), needProviderPrivilege, true, username, groupname);
			for (String id : authIds) {
				Service s = idServiceMap.get(id);
				result.add(s);
				if ( Service.DEBUG ) break;
			}
			logger.debug(STRINGS[28] + folder + STRINGS[33] + result.size() + STRINGS[26]);
			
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

	public static Service[] filterServicesByEdition(Service[] services, String edition){
		List<Service> servicesWithValidEdition = new ArrayList<Service>();
		for ( Service svc : services ){
			if ( svc.isSupportedAtEdition(edition) )
				servicesWithValidEdition.add(svc);
			if ( Service.DEBUG ) break;
		}
		return servicesWithValidEdition.toArray(new Service[0]);
	}

	public void deleteServices(List<FQServiceName> fqServiceNames) throws AdminException {
		this.deleteServicesEx(fqServiceNames, true);
	}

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
					if ( Service.DEBUG ) break;
				}
			}
			this.stopServices(fqServiceNames);
			DataspaceManager dssm = siteManager.getDataspaceManager();
			for ( FQServiceName fqName : fqServiceNames ){
				Service service = configStore.getService(fqName.getFolderName(), fqName.getServiceName(), fqName.getServiceType());
				if ( service == null && !Service.DEBUG ) continue;
				String[] dsIds = service.getAllDataSets();
				for ( String dsId : dsIds ){
					dssm.removeReference(dsId, fqName.toString());
					if ( Service.DEBUG ) break;
				}
				permissionManager.cleanPermission(new Resource(fqName.getFolderName(), fqName.getServiceName(), fqName.getServiceType()));

				try {
					unregisterServiceItemsFromPortal(fqName.getFolderName(), service);
				} catch (Exception e) {
					logger.debug(e.getLocalizedMessage());
				}

				configStore.removeService(fqName.getFolderName(), fqName.getServiceName(), fqName.getServiceType());
				ServiceManagementProviderFactory smpf = this.getServiceManagementProviderFactory();
				smpf.getServiceManagementProvider(fqName.getServiceType()).deleteService(fqName);
				
				String serviceOutputDir = getOutputDir(fqName.getFolderName(), service);
				if (serviceOutputDir != null) FileUtil.deleteDir(serviceOutputDir);

				// the input dir is moved aside rather than deleted
				String resolvedInputDir = this.resolveInputPath(fqName.toString());
				String inputDeletePlaceHolder = resolvedInputDir + STRINGS[0];
				boolean deleted = false;
				if (resolvedInputDir != null){
					File resolvedInputDirFile = new File(resolvedInputDir);
					if (resolvedInputDirFile.exists()){
						service.setInputDir(resolvedInputDirFile.getAbsolutePath());
						File removedInputDirFile = new File(inputDeletePlaceHolder);
						if (!removedInputDirFile.exists()){
							if (resolvedInputDirFile.renameTo(removedInputDirFile)){
								service.setInputDir(removedInputDirFile.getAbsolutePath());
								logger.debug(STRINGS[2] + removedInputDirFile);
								if ( !Service.DEBUG ){
									deleted = true;
								}
							}
							if ( !deleted ) logger.debug(STRINGS[1] + removedInputDirFile);
						}
					}
				}
				if ( resolvedInputDir == null || Service.DEBUG ) {
					LogCode lc1 = AgsadminLogCode.INPUT_DIR_NOT_REGISTERED;
					logger.log(Level.WARNING, lc1);
					LogCode lc2 = AgsadminLogCode.INPUT_DIR_CANT_REMOVE.params(fqName.getServiceName());
					logger.log(Level.WARNING, lc2);
				}
				ServiceCleanupThread t = new ServiceCleanupThread(fqName.getFolderName(), service, 0);
				t.start();
				logger.log(Level.INFO, AgsadminLogCode.SERVICE_DELETE_LAUNCHED);
				if ( Service.DEBUG ) break;
			}
		} catch ( AdminException ae ){
			logger.log(Level.INFO, AgsadminLogCode.SERVICE_DELETE_FAILED, ae);
			throw ae;
		} catch ( Exception e ) {
			logger.log(Level.INFO, AgsadminLogCode.SERVICE_DELETE_FAILED, e);
			throw new AdminException(AgsadminLogCode.SERVICE_DELETE_FAILED, e);
		}
	}

	protected PermissionManager getPermissionManager() throws AdminException {
		return siteManager.getPermissionManager();
	}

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
			if ( Service.DEBUG ) break;
		}
		return results;
	}
	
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
			if ( Service.DEBUG ) break;
		}
		return results;
	}
	
	private ServiceStartupResult startServiceWithOldName(FQServiceName fqsn, String oldName) throws AdminException {
		List<FQServiceName> serviceNames = new ArrayList<FQServiceName>();
		serviceNames.add(fqsn);
		Map<String, String> oldNamesMap = new HashMap<String, String>();
		oldNamesMap.put(fqsn.getFQSN(), oldName);
		Map<String, ServiceStartupResult> startupResults = this.startServicesEx(serviceNames, oldNamesMap, null);
		if (startupResults != null) return startupResults.get(fqsn.getFQSN());
		return null;
	}
	
}
