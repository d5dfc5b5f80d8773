package com.esri.arcgis.discovery.admin.services;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.iteminfo.Metadata;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.AsyncJobCancelledException;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.WritesAsyncMessages;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.util.FileExtensionWhitelist;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages services in the site configuration store. Edits and renames hold a per-service store
 * lock for their whole run and release it in a finally block.
 */
public class ServiceManager implements ResourceManager {
    
    private ConfigStore configStore = null;
        
	private ClusterManager clusterManager = null;
	
	private SiteManager siteManager = null;
	
	private License license = null;
	
	protected Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    /**
     * The property value is in minutes and is turned into milliseconds here, so 5 gives 5 * 60 *
     * 1000 = 300000. A value that is not a whole number makes Long.parseLong throw while the
     * manager is being constructed.
     */
    private long lockTimeoutMillis = 
        Long.parseLong(AdminProperties.get(encodedStrings[83])) * 60 * 1000;
    
    FileExtensionWhitelist fileExtensionWhitelist =
        new FileExtensionWhitelist(AdminProperties.get(encodedStrings[79]), "uploadItemInfoFileExtenstionWhitelist");

    private static final String[] encodedStrings;

    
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

		// When Service.debugFlag is set, the loops and step counts in these methods stop early or
		// take other values, so behaviour differs from a normal run.
		final boolean debug = Service.debugFlag;

		try {
			// Inside a job the edit runs here directly. Outside one, this method submits itself as
			// a new job, which calls back in with isJobAsync true and takes this branch.
			if (AsyncJobsManager.isJobAsync()) {
			    AdminOperationContextManager.getContext().setName(encodedStrings[88]);
			    
				// Determine if the service actually needs to be stopped/started before being edited.
		        // If so, make the appropriate call to set the total step count
				if (service.getConfiguredState() == com.esri.arcgis.discovery.admin.State.STARTED) {
				    Service storeService = configStore.getService(folderName, service.getName(), service.getType());
				    if ((null != storeService) && (storeService.getConfiguredState() == com.esri.arcgis.discovery.admin.State.STARTED)) {
	                    // There are three steps: the stop, the edit and the restart. This count
	                    // must match the incrementAsyncJobStepCount calls in editService and
	                    // below, or the job progress will not add up.
	                    AsyncJobsManager.writeAsyncJobTotalStepCount(3);
				        if (debug) AsyncJobsManager.writeAsyncJobTotalStepCount(2);
				    }
			        else {
			            // The stored service is not running, so no stop happens and only the edit
			            // and the restart are counted.
			            AsyncJobsManager.writeAsyncJobTotalStepCount(2);
			        }
			        if (debug) AsyncJobsManager.writeAsyncJobTotalStepCount(1);
				}
				else {
				    // The edited service will not be started, so only the edit step is counted.
				    AsyncJobsManager.writeAsyncJobTotalStepCount(1);
				}
				
				this.editService(folderName, service);
				
				if (service.getConfiguredState() == com.esri.arcgis.discovery.admin.State.STARTED) {
				    List<FQServiceName> serviceNamesToStart = new ArrayList<FQServiceName>();
				    serviceNamesToStart.add(new FQServiceName(folderName, service.getName(), service.getType().toString()));

	                if (AsyncJobsManager.isJobAsync())
	                    if (!AsyncJobsManager.isJobCancelled(true)) AsyncJobsManager.incrementAsyncJobStepCount();
	                
		            Map<String, ServiceStartupResult> startResultsMap = startServices(serviceNamesToStart);

		            if ((null != startResultsMap) && (startResultsMap.size() > 0)) {
		                // Only one service was passed to startServices, so the first result is the
		                // one for this service.
		                if (startResultsMap.values().iterator().next().getState(null) != ServiceStartupState.STARTED) {
		                    // Write the startup failure to the job status, instead of throwing it
		                    AsyncJobsManager.writeAsyncJobResult(startResultsMap);
		                    
		                    // A failed start does not throw. Callers inside the job learn of it
		                    // only from the job result written above.
		                    return null;
		                }
		            } 
		        }
				
				return null;
	        }
	        else {
				// getMethod finds only public methods. The named method must be public and take
				// (String, Service), otherwise NoSuchMethodException is thrown and wrapped as
				// CONFIG_STORE_UPDATE_FAILED.
				return siteManager.getAsyncJobsManager().submitOperation(encodedStrings[88], this, 
						this.getClass().getMethod(encodedStrings[87], String.class, Service.class), folderName, service);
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
        boolean skipPortalRegistration = false;
        
        try {
            ServiceNameBuilder.validateFolderName(folderName);
            ServiceNameBuilder.validateServiceName(name);            
            AdminOperationContext ctx = AdminOperationContextManager.getContext();

            // The operation options may ask to skip portal registration
            if (ctx != null) {
                String skipPortalValue = (String) ctx.getAllOptions().get(encodedStrings[45]);
                if (skipPortalValue != null && !skipPortalValue.equals(""))
                    skipPortalRegistration = Boolean.parseBoolean(skipPortalValue);
            }            
            logger.debug(encodedStrings[46] + skipPortalRegistration);
            
            // The lock is taken before the stored entry is read, so the read, stop and writes
            // below act on one entry. It is released in the finally block on every exit.
            configStore.acquireServiceLock(folderName, name, type, lockTimeoutMillis);
            List<FQServiceName> fqServiceNames = new ArrayList<FQServiceName>();
            fqServiceNames.add(new FQServiceName(folderName, name, type)); 

            // Look up the stored service in the Site Configstore
            Service existingService = configStore.getService(folderName, name, type);
            
            // Editing needs an existing stored entry. A missing one fails the edit before anything
            // is stopped or written.
            if (existingService == null) {                
                throw new AdminException(AgsadminLogCode.SERVICE_TYPE_RENAME_ERR.message());
            }

           
            // If the service is not stopped, stop it
            if (existingService.getConfiguredState() != com.esri.arcgis.discovery.admin.State.STOPPED) {
                // Stopping counts as a job step only when a stop actually happens, which matches
                // the total set in editServiceAsync.
                AsyncJobsManager.incrementAsyncJobStepCount();
                stopServices(fqServiceNames);
            }
            
            // This is the edit step. It is counted whether or not the service was stopped.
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
                    // A named cluster must already exist. A null cluster name skips this check.
                    throw new AdminException(AgsadminLogCode.DEST_CLUSTER_DOES_NOT_EXIST.params(
                        destClusterName).message());
                }
                
                // create the custom output dir for the server object if one is specified
                String customOutDir = getOutputDir(folderName, service);            
                if (customOutDir != null) {                  
                    File f = new File(customOutDir);
                    // An existing output directory is reused. mkdirs returning false means it
                    // could not be created, and the edit fails before the archive is written.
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
               baInStr.close();
           }
           
           //Update datasets referred to
           DataspaceManager dataspaceMgr = siteManager.getDataspaceManager();
           // Datasets found in both sets are removed from newDatasets. After the first loop,
           // newDatasets holds only datasets missing from oldDatasets, and the second loop adds
           // references for just those.
           Set<String> oldDatasets = new HashSet<String>(Arrays.asList(existingService.getAllDataSets()));
           Set<String> newDatasets = new HashSet<String>(Arrays.asList(existingService.getAllDataSets()));
           
           for (String oldDataset: oldDatasets) {
               if (!newDatasets.contains(oldDataset)) {
                   // A dataset dropped from the service loses its reference to this fully
                   // qualified service name.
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


           // Portal errors are only logged at debug level, so the configuration is still saved
           // when portal registration fails.
           try {
               // An incoming service without portal properties keeps the stored ones, so the
               // portal item link is not lost by the edit.
               if (service.getPortalProperties() == null) {// keep the stored portal properties
                   PortalProperties portalProperties = existingService.getPortalProperties();                    
                   if (portalProperties != null) service.setPortalProperties(portalProperties);
               }

               if (!skipPortalRegistration)
                   service = registerServiceAsItemsInPortal(folderName, service);
               
           } catch (Exception e) {
               logger.debug(e.getLocalizedMessage());
           }
                       
           //Update configuration store
           configStore.putService(folderName, service);
           
           // Indexing options are written only for this one service type, and only after the
           // service entry has been saved.
           if (service.getType().toLowerCase().equalsIgnoreCase(encodedStrings[43])) {
             writeIndexingOptions(folderName, name, type, service.getServiceProperties());
           }
           
           logger.log(Level.INFO, AgsadminLogCode.SERVICE_EDIT_SUCCEEDED.params(fqsClassic), new String[0]);
           
        } catch (AdminException ae) {
            LogCode lcode = AgsadminLogCode.SERVICE_EDIT_FAILED.params(fqsClassic);
            logger.log(Level.SEVERE, lcode, ae);
            throw ae;
        } catch (Exception e) {
            // A cancelled job is marked CANCELLING and given a message before the failure is
            // rethrown as an AdminException.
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
                // The lock is released on success and on failure, including cancellation.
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
            
            // The new name is validated before any state changes, so a bad name fails without
            // stopping the service.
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
            
            // The lock is taken only after the checks above pass. The finally block releases locks
            // for both the old and the new name.
            configStore.acquireServiceLock(folderName, name, type, lockTimeoutMillis);
            
            // Record the new name on the service before it is processed for the rename
            service.setNewName(newName);
            // The state is captured before the service is stopped, so the service is restarted
            // later only if it was running before the rename.
            com.esri.arcgis.discovery.admin.State configuredState = service.getConfiguredState();

            if (configuredState != com.esri.arcgis.discovery.admin.State.STOPPED) {
                stopService(new FQServiceName(folderName, name, type), newName);
            }
            
            // The item info is read while the old entry still exists. It is written under the new
            // name before the old entry is removed.
            ServiceItemInfo itemInfo = configStore.getServiceItemInfo(folderName, name, type); 

            
            // Update the portal item properties of the old service entry
            try {
                // The portal item properties change only when the flag read here is false. Any
                // failure is ignored and the rename continues.
                if (service.getPortalProperties() != null && !service.getPortalProperties().optBoolean(encodedStrings[35])) {
                    Map<String, String> portalPropertyUpdates = new HashMap<String, String>();
                    portalPropertyUpdates.put(encodedStrings[29], encodedStrings[40]);
                    putPortalProperties(folderName, service, portalPropertyUpdates);
                }                    
            } catch (Exception e) {
            }
            
            // Copy the custom output dir, if this service has one, to the directory for the new name
            String fromDirPath = null, toDirPath = null;            
            try {
                if (isArcobjectsBasedService(folderName, service)) {
                    fromDirPath = getOutputDir(folderName, service);
                    if (fromDirPath != null) {                    
                        // This keeps the part of fromDirPath before the service's own output-dir
                        // name. With fromDirPath "/out/dirA" and a name part of "dirA", the base
                        // is "/out/". fromDirPath must contain that name part.
                        String fileName = fromDirPath.substring(0, fromDirPath.lastIndexOf(new File(Service.makeOutputDirName(folderName, name, type)).getPath()));                            
                        toDirPath = fileName + File.separatorChar + Service.makeOutputDirName(folderName, newName, type);
                        FileUtil.copyDir(fromDirPath, toDirPath);
                    }
                }
            } catch (AdminException ae) {        
                // Only an AdminException from the copy triggers the portal re-registration below.
                // Other exceptions go to the outer handler.
                try {
                    //revert: register the old service in the portal again
                    registerServiceAsItemsInPortal(folderName, service);
                } catch (Exception e2) {
                }
                logger.debug(encodedStrings[34]);
                throw ae;
            } 
            
            // rename the service's file under the input directory
            String fromFilePath, toFilePath;
            // The input file is renamed after the output dir is copied. On failure the copied
            // directory is deleted; toDirPath is still null if nothing was copied.
            try {
                String fqsClassic = ServiceNameBuilder.buildClassicFQServiceName(folderName, name, type);
                fromFilePath = resolveInputPath(fqsClassic);
                
                String fqsClassicNew = ServiceNameBuilder.buildClassicFQServiceName(folderName, newName, type);
                toFilePath = resolveInputPath(fqsClassicNew);

                FileUtil.renameTo(fromFilePath, toFilePath);        
            } catch (Exception e) {    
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
                logger.debug(encodedStrings[37]);
                throw e;
            }
                        
            // update any service property values that refer to the old file path
            String origStr = fromFilePath.toLowerCase().replace('/', '.').replace('\\', '.');
            
            Map<String, String> svcPropMap = service.getServiceProperties();
            Set<String> propKeys = svcPropMap.keySet();
            
            for (String key : propKeys) {
                String value = svcPropMap.get(key); 

                int idx = value.toLowerCase().replace('/', '.').replace('\\', '.').indexOf(origStr);
                
                if (idx > -1) {
                    String valStart = value.substring(0, idx);                    
                    String valEnd = value.substring(idx + origStr.length(), value.length());
                    // Only the matched part is replaced, and the new path is inserted exactly as
                    // resolveInputPath returned it.
                    String valueNew = valStart + toFilePath + valEnd;

                    service.setServiceProperty(key, valueNew);
                }
                if (debug) break;
            }            
            
            // Let the config factory processor adjust the service for the rename
            Service processedService = getConfigFactoryProcessor().onRename(folderName, service);

            // The new name is set after onRename, so the processor sees the service under its old
            // name.
            processedService.setName(newName);                        
            
            logger.debug(encodedStrings[39] + ServiceNameBuilder.buildClassicFQServiceName(folderName, processedService.getName(), type));

            // The entry under the new name is written before the old one is removed, so the
            // service is present in the store at every point.
            configStore.putService(folderName, processedService);
            
            configStore.putServiceItemInfo(folderName, newName, type, itemInfo, true);

            // Register the renamed service in the portal
            try {
               // The service is saved again after registration so the result of the registration
               // is stored. Failures are ignored and the service keeps the entry saved above.
               registerServiceAsItemsInPortal(folderName, processedService);
               configStore.putService(folderName, processedService);
            } catch (Exception e) {
            }
            logger.debug(encodedStrings[38]);
            configStore.removeService(folderName, nameOld, type);
            
            // recreate the service archive under the new name
            if (isArcobjectsBasedService(folderName, processedService)) {
                byte[] data = getAppServer().createServiceArchive(folderName, processedService);
                // Create an input stream from the buffer
                ByteArrayInputStream baInStr = new ByteArrayInputStream(data);
                // store the archive in the config store
                configStore.putServiceArchive(folderName, newName, type, baInStr);
                baInStr.close();
            }
            
            // The REST cache is cleared for the old name, both here and after the restart.
            RestConfigManager.clearRestCache(folderName, name, type);
            // start it now
            if (configuredState != com.esri.arcgis.discovery.admin.State.STOPPED) {
                ServiceStartupResult serviceStartupResult = 
                    startServiceWithOldName(new FQServiceName(folderName, newName, type), name);
                RestConfigManager.clearRestCache(folderName, name, type);
                return serviceStartupResult;
            } else {
                // delete the old output directory if it exists
                try {
                  // The old output directory is deleted only when the service is not restarted.
                  // Errors are ignored.
                  FileUtil.deleteDir(fromDirPath);
                } catch (Exception e3) {
                }
            }
            logger.debug(encodedStrings[36]);
            return null;

        } catch (Exception e) {
            // Every failure becomes FAILED_TO_RENAME_SERVICE. The cause is logged only at debug
            // level and is not attached to the thrown exception.
            LogCode lcode = 
                AgsadminLogCode.FAILED_TO_RENAME_SERVICE.params(ServiceNameBuilder.buildClassicFQServiceName(folderName, name, type));
            logger.log(Level.SEVERE, lcode, new String[0]);
            logger.debug(e);
            throw new AdminException(lcode);
        } finally {
            if (configStore != null) {
                configStore.releaseServiceLock(folderName, name, type);
                configStore.releaseServiceLock(folderName, newName, type);
            }
        }
        
    }
    

    /**
     * Sets every given key and value on each object in the array read from the portal properties.
     * The service is changed in place and returned. With no portal properties or no array, nothing
     * changes.
     */
    private Service putPortalProperties(String folderName, Service service,
                                         Map<String, String> portalProperties) throws Exception {
        final boolean debug = Service.debugFlag;

        PortalProperties pp = service.getPortalProperties();
        if (pp == null) return service;
        
        JSONArray jsonArray = pp.optJSONArray(encodedStrings[4]);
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
     * Resolves a path against the first configured input directory only. Returns null when no
     * input directory exists.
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
        Args.checkForNull(name, type);
        String fqs = ServiceNameBuilder.buildClassicFQServiceName(folderName, name, type);
        try {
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
        
        // Null item info is a no-op. Nothing is validated or stored.
        if (newItemInfo == null) return;
        
        String fqs = ServiceNameBuilder.buildClassicFQServiceName(folderName, name, type);
        try {

            // The extension is checked only when a thumbnail filename is given, and before
            // anything is stored.
            if (newItemInfo.getThumbnailFilename() != null && !newItemInfo.getThumbnailFilename().isEmpty()) {
                fileExtensionWhitelist.assertValidExtension(newItemInfo.getThumbnailFilename());
            }
            
            // The store is written before the portal push, so a portal failure leaves the stored
            // item info in place.
            configStore.putServiceItemInfo(folderName, name, type, newItemInfo, true);

            // Only a federated server pushes the item info to the portal
            if (!siteManager.getSecurityManager().isFederatedServer()) return;
            
            // The service is read only on a federated server, after the non-federated case has
            // already returned.
            Service service = configStore.getService(folderName, name, type);            
            try {
                pushItemInfoToPortal(folderName, service, newItemInfo);
            } catch (AdminException ae) {
                LogCode lcode = AgsadminLogCode.FAILED_TO_UPDATE_SERVICE_ITEM_INFO_TO_PORTAL.params(fqs);
                logger.log(Level.WARNING, lcode, ae); // just a warning...the itemInfo was still placed into the store
            }
            
        } catch (AdminException ae) {
            LogCode lcode = AgsadminLogCode.FAILED_TO_UPDATE_SERVICE_ITEM_INFO.params(fqs);
            // An AdminException is logged as a warning and rethrown. Other exceptions are logged
            // as severe and wrapped.
            logger.log(Level.WARNING, lcode, ae);
            throw ae;
        } catch (Exception e) {
            LogCode lcode = AgsadminLogCode.FAILED_TO_UPDATE_SERVICE_ITEM_INFO.params(fqs);
            logger.log(Level.SEVERE, lcode, e);
            throw new AdminException(lcode, e);
        }
    }

}
