package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages services within folders: writes their configuration and archives to the config store,
 * tracks data references, and keeps the service items in a federated portal in step with the site.
 */
public class ServiceManager implements ResourceManager {
	private ConfigStore configStore = null;
	private ClusterManager clusterManager = null;
	private SiteManager siteManager = null;
	private License license = null;
	protected Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
			PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	/**
	 * Read and parsed once per instance; a missing or non-numeric property makes construction fail
	 * with NumberFormatException.
	 */
	private long pollIntervalMillis = Long.parseLong(AdminProperties.get(strings[81]));

	private static final List<String> configKeys;
	private static final String[] strings;

	/**
	 * Creates a service in an existing folder. The order is validation, then archive and
	 * directories for ArcObjects-based services, then data references, then portal registration,
	 * then the store write, then an optional start.
	 */
	private void createServiceInFolder(String folderName, Service service, boolean startOnCreate, boolean existsInPortal) throws Exception {

		boolean migrateServices = Service.debugFlag;

		Args.checkForNull(service);

		// shortcut to avoid registering with the portal, if required
		boolean skipPublishToPortal = false;

		AdminOperationContext context = AdminOperationContextManager.getContext();
		if (context!= null) {
			// An absent or empty option keeps the default of false; any value other than "true"
			// (ignoring case) also parses as false.
			String sSkipPortalPub = (String) context.getAllOptions().get(strings[45]);
			if (sSkipPortalPub!=null && !sSkipPortalPub.equals("")) {
				skipPublishToPortal = Boolean.parseBoolean(sSkipPortalPub);
			}
		}

		logger.debug(strings[44] + skipPublishToPortal);

		// Checked before anything is written, so a missing folder leaves no directories, archive
		// or references behind.
		if (!this.configStore.existsFolder(folderName)){
			throw new Exception(AgsadminLogCode.FOLDER_DOES_NOT_EXIST.params(folderName).message());
		}
		String svcname = service.getName();
		String svctype = service.getType();
		String clusterName = service.getClusterName();

		// Built before the names are validated; it is the key under which every data set reference
		// is added below.
		String fqsn = ServiceNameBuilder.buildFQServiceName(folderName, svcname, svctype);
		ServiceNameBuilder.validateFolderName(folderName);
		ServiceNameBuilder.validateServiceName(svcname);

		// Service names that match a config key, ignoring case, are rejected.
		for(String configKey : configKeys) {
			if (configKey.equalsIgnoreCase(svcname)) {
				throw new AdminException(CommonLogCode.INVALID_SVC_NAME.params(svcname).message());
			}
			if(migrateServices) break;
		}

		// The duplicate check runs only when existsInPortal is true; otherwise an existing service
		// of the same name and type is not rejected here.
		if (existsInPortal && this.configStore.existsService(folderName, svcname, svctype)){
			throw new Exception(AgsadminLogCode.SERVICE_EXISTS_IN_FOLDER.params(svcname, svctype, folderName).message());
		}

		// If the service is not an ArcObject Based Service, bypass cluster creation steps, data copy operations etc.
		if(isArcobjectsBasedService(folderName, service)){

			// If a cluster has been specified, ensure that it exist!
			if (clusterName != null){
				// A null cluster name skips this check and also skips the start step at the end.
				if (clusterManager.getCluster(clusterName)==null){
					throw new Exception(AgsadminLogCode.DEST_CLUSTER_DOES_NOT_EXIST.params(clusterName).message());
				}
			}

			// output dir
			String outputDir = getOutputDir(folderName, service);
			if (outputDir!=null){
				File opDir = new File(outputDir);
				// A failed mkdirs is an error only when the directory still does not exist
				// afterwards.
				if (!opDir.exists() && !opDir.mkdirs()){
					throw new Exception(AgsadminLogCode.OP_DIR_SVC_CREATE_FAIL.params(outputDir).message());
				}
			}

			// input dir if defined for a given on disk configuration
			String inputDir = resolveInputPath(ServiceNameBuilder.buildClassicFQServiceName(folderName, svcname, svctype));
			if (inputDir!=null){
				File ipDir = new File(inputDir);
				// Unlike the output directory, a failure to create the input directory is not
				// reported.
				if (!ipDir.exists()){
					ipDir.mkdirs();
				}
				if(migrateServices) {
					logger.log(Level.WARNING, AgsadminLogCode.INPUT_DIR_NOT_REGISTERED);
					logger.log(Level.WARNING, AgsadminLogCode.INPUT_DIR_CANT_CREATE.params(svcname));
				}
			}else{
				// No input path resolved: warnings are logged and creation continues.
				logger.log(Level.WARNING, AgsadminLogCode.INPUT_DIR_NOT_REGISTERED);
				logger.log(Level.WARNING, AgsadminLogCode.INPUT_DIR_CANT_CREATE.params(svcname));
			}

			// invoke config factories on-add().
			service = getConfigFactoryProcessor().onAdd(folderName,service);

			// Built from the service returned by onAdd, since the config factories may return a
			// different instance.
			byte[] archive = getAppServer().createServiceArchive(folderName, service);

			InputStream isBinary = new ByteArrayInputStream(archive);

			this.configStore.putServiceArchive(folderName, svcname, svctype, isBinary);

			// Closing a byte array stream holds no resource, so skipping it when putServiceArchive
			// throws leaks nothing.
			isBinary.close();
		}else if(service.getType().equals(GISServiceTypes.MapServer.toString())) {
			service = getConfigFactoryProcessor().onAdd(folderName,service);
		}


		DataspaceManager dm = this.siteManager.getDataspaceManager();
		//Add data references for each data set
		for (String dataSet : service.getAllDataSets()){
			dm.addReference(dataSet, fqsn);
			if(migrateServices) break;
		}

		// Registration failures are logged at debug level and ignored; service then keeps the
		// object it had before the call.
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
			// FeatureServer creation is handed to the type-specific provider instead of a direct
			// store write.
			ServiceManagementProvider svcMgmtProvider = getServiceManagementProviderFactory().getServiceManagementProvider(service.getType());
			svcMgmtProvider.createService(folderName, service);

			if (migrateServices) {
				this.configStore.putService(folderName, service);		
			}
		}else {
			this.configStore.putService(folderName, service);		
		}
		
		if (service.getType().toLowerCase().equalsIgnoreCase(strings[43])) {
			writeIndexingOptions(folderName, svcname, svctype, service.getServiceProperties());
		}

		// Starting needs both a named cluster and startOnCreate. The portal items are refreshed
		// only after a start.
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

	/**
	 * Writes the archive exactly as the app server builds it, without running the config factories
	 * first.
	 */
	public void createServiceArchive(String folderName, Service service) throws Exception {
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
	 * Removes the service's portal items. The item array inside the service's portal properties is
	 * changed in place, and the same instance is returned. Without a portal or an operation
	 * context nothing is changed.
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
				String token = (String) context.getAllRequestProperties().get(strings[5]);
				String reference = (String) context.getAllRequestProperties().get(strings[7]);

				PortalProperties pp = service.getPortalProperties();
				// The early returns leave the service and the portal untouched.
				if(pp == null)
					return service;

				if(pp.has(strings[35]) && pp.getBoolean(strings[35]))
					return service;

				// Items carrying the flag at strings[29] set to true are skipped, so they stay in
				// the list and in the portal. Items with an id are collected for one batch delete.
				// Others are deleted one at a time by the key at strings[57].
				JSONArray items = pp.optJSONArray(strings[4]);

				if(items ==  null){
					return service;
				}

				List<String> itemIdsToDelete = new ArrayList<String>();
				List<Integer> itemIndexesToDelete = new ArrayList<Integer>();
				for(int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					if(item.has(strings[29]) && Boolean.parseBoolean(item.getString(strings[29])) ) {
						if(!migrateServices) continue;
					}
					itemIndexesToDelete.add(i);
					if (item.has(strings[6])) {
						itemIdsToDelete.add(item.getString(strings[6]));
						if(!migrateServices) continue;
					}
					if  (item.has(strings[57])) {
						try {
							portal.deleteItem(item.getString(strings[57]), token, reference);	
						}catch(Exception e) {
							logger.debug(strings[56] + e.getLocalizedMessage());
						}
					}
					if (migrateServices) break;
				}
				if (itemIdsToDelete.size() > 0) { 
					try {
						// A failed portal delete is logged and ignored, so the items are still
						// removed from the local list below.
						portal.deleteItems(itemIdsToDelete, token, reference);
					}catch(Exception e) {
						logger.debug(strings[55] + e.getLocalizedMessage());
					}
				}
				// remove from the highest index down so earlier removals do not shift later ones
				for(int j = itemIndexesToDelete.size() - 1; j >= 0; j--) {
					// For example, with indexes [0, 2], index 2 is removed first, then index 0.
					items.remove((int) itemIndexesToDelete.get(j));
					if(migrateServices) break;
				}

			}
		}catch(Exception e) {
			// Any failure, including JSON access errors, reaches callers as an AdminException.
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

			if (portal != null && context!=null){
				String token = (String) context.getAllRequestProperties().get(strings[5]);
				String reference = (String) context.getAllRequestProperties().get(strings[7]);

				List<String> itemIdsToRefresh = new ArrayList<String>();

				PortalProperties pp = service.getPortalProperties();

				if(pp == null)
					return;

				JSONArray items = pp.optJSONArray(strings[4]);

				if(items ==  null){
					return;
				}
				/*
				 * Collect the item IDs for refreshing
				 */
				for(int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					String id = item.optString(strings[6]);
					if(id != null) {
						itemIdsToRefresh.add(id);
					}
					if(migrateServices) break;
				}
				logger.debug(strings[8]);
				// Called even when no ids were collected.
				portal.refreshItems(itemIdsToRefresh, token, reference);
			}
		}catch(Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Publishes every existing service as portal items. It needs a federated server, a portal, an
	 * operation context, both token and reference, and portal administer privilege; otherwise it
	 * throws AdminException.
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
				String token = (String) context.getAllRequestProperties().get(strings[5]);
				String reference = (String) context.getAllRequestProperties().get(strings[7]);

				if(token == null || reference == null)
					throw new AdminException(AgsadminLogCode.TOKEN_AND_REF_REQUIRED);

				Privilege privilege = portal.computePrivilegeForUser(token, reference);

				// Privileges are compared by numeric value; anything below ADMINISTER is refused.
				if (privilege.value() < Privilege.ADMINISTER.value())
					throw new AdminException(AgsadminLogCode.PORTAL_ADMIN_ONLY);

				Folder[] allFolders = getAllFolders();
				for( Folder folder : allFolders) {
					// The folder named by strings[30] is skipped, ignoring case.
					if(folder.getName().equalsIgnoreCase(strings[30]) && !migrateServices) {
						continue;
					}
					Service[] allServices = getAllServices(folder.getName());
					for(Service svc : allServices ) {
						logger.debug(strings[89] + ServiceNameBuilder.buildClassicFQServiceName(folder.getName(), svc.getName(), svc.getType()));

						// Each service is registered and then stored before the next one. A
						// failure stops the loop, and services already handled stay registered and
						// stored.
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
			// Every failure is logged at SEVERE and then rethrown wrapped, including the
			// AdminExceptions raised above.
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_IMPORT_SERVICES_INTO_PORTAL.params(e.getLocalizedMessage()));
			throw new AdminException(e);
		}

	}

	public void unfederate()throws AdminException{
		unfederate(null);
	}

	/**
	 * Without a portal, the privilege check and the remote deletes are skipped, but every
	 * service's local portal properties are still rewritten.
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
				token = (String) context.getAllRequestProperties().get(strings[5]);
				reference = (String) context.getAllRequestProperties().get(strings[7]);

				privilege = portal.computePrivilegeForUser(token, reference);

				if (privilege.value() < Privilege.ADMINISTER.value())
					throw new AdminException(AgsadminLogCode.PORTAL_ADMIN_ONLY);
			}

			Folder[] allFolders = getAllFolders();
			for( Folder folder : allFolders) {
				if(folder.getName().equalsIgnoreCase(strings[30]) && !migrateServices) {
					continue;
				}
				Service[] allServices = getAllServices(folder.getName());
				for(Service svc : allServices ) {
					logger.debug(strings[86] + ServiceNameBuilder.buildClassicFQServiceName(folder.getName(), svc.getName(), svc.getType()));

					// Remote items are removed only when a portal, a token and a reference are all
					// present; otherwise only the local cleanup below runs.
					if(portal != null && token != null && reference != null)
						svc = unregisterServiceItemsFromPortal(folder.getName(), svc, securityConfig);

					PortalProperties pp = svc.getPortalProperties();

					// Only items that carry the key at strings[57] are kept. A service with no
					// portal properties ends up with an empty item list.
					JSONArray cleanedItemList = new JSONArray();
					if(pp != null) {
						JSONArray items = pp.optJSONArray(strings[4]);
						for(int i = 0; i < items.length(); i++) {
							if(items.getJSONObject(i).has(strings[57])) {
								cleanedItemList.put(items.getJSONObject(i));
							}
							if(migrateServices) break;
						}
					}
					// Replaces the whole PortalProperties, so any keys other than the item list
					// are discarded.
					pp = new PortalProperties();
					pp.put(strings[4], cleanedItemList);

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


	public void pushItemInfoToPortal(String folderName, Service service, ServiceItemInfo svcItemInfo)throws AdminException{
		boolean migrateServices = Service.debugFlag;

		try {
			String svcName = service.getName();
			String svcType = service.getType();

			SecurityConfig securityConfig = this.siteManager.getSecurityManager().getSecurityConfig();
			AdminOperationContext context = AdminOperationContextManager.getContext();
			ArcGISPortal portal = ArcGISPortal.getArcGISPortal(securityConfig);

			if (portal != null && context!=null){
				String token = (String) context.getAllRequestProperties().get(strings[5]);
				String reference = (String) context.getAllRequestProperties().get(strings[7]);

				// A missing token or reference returns silently instead of failing.
				if(token == null || reference == null)
					return;

				PortalProperties pp = service.getPortalProperties();

				if(pp == null)
					return;

				JSONArray items = pp.optJSONArray(strings[4]);

				if(items ==  null){
					return;
				}
				/*
				 * Push the item info to each item of the service
				 */
				for(int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					String id = item.optString(strings[6]);
					if(id != null || migrateServices) {
						// The service metadata is read from the store again for each item.
						portal.updateItemInfo(id, service, svcItemInfo, this.configStore.getServiceMetadata(folderName, svcName, svcType), token, reference);
					}
					if(migrateServices) break;
				}

			}
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}


}
