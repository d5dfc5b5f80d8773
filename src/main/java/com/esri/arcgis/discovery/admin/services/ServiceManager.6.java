package com.esri.arcgis.discovery.admin.services;
import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStarter;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupResult;
import com.esri.arcgis.discovery.admin.services.startup.ServiceStartupState;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.admin.system.WritesAsyncMessages;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.FileExtensionWhitelist;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.EJBRunningTable;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Manages ArcGIS services in the site.
 */
public class ServiceManager implements ResourceManager {

	private ConfigStore configStore = null;

	private ClusterManager clusterManager = null;

	private ServerMachineManager serverMachineManager = null;

	private License license = null;

	protected Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
			PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	/**
	 * The property value is in minutes; for example 2 gives 2 * 60 * 1000 = 120000 ms.
	 */
	private long lockTimeoutMillis = Long.parseLong(AdminProperties.get(ServiceManager.strings[83]))
			* 60L * 1000L; 

	private long pollIntervalMillis = Long.parseLong(AdminProperties.get(ServiceManager.strings[81]));

	FileExtensionWhitelist fileExtensionWhitelist = new FileExtensionWhitelist(
			AdminProperties.get(ServiceManager.strings[79]),
			"uploadItemInfoFileExtenstionWhitelist");

	private static final String[] strings;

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
		// Unlike lockAndStopServices, starting rejects a null or empty list with an exception.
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

				// The service is re-read from the config store, and the state change below is
				// applied to this copy.
				service = configStore.getService(fqName.getFolderName(), fqName.getServiceName(), fqName.getServiceType());

				// Services that are not ArcObjects based are not run by a ServiceStarter. Their
				// configured state is set to STARTED and saved directly, and they are reported as
				// STARTED at once. Only MapServer services get the beforeStart/onStart calls.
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

				// Only ArcObjects-based services count toward the largest start-up time.
				long serviceStartMaxTime = service.getMaxStartupTime();

				// update the maximum start-up service as needed
				if (maxAllowedTime < serviceStartMaxTime)
					maxAllowedTime = serviceStartMaxTime;

				// look up the service's old name, if any
				try {
					String oldName = null;
					if (oldNames != null)
						oldName = oldNames.get(fqName.getFQSN());
					// The old name is looked up by FQSN; it stays null when oldNames is null or
					// has no entry.
					ServiceStarter serviceStarter = new ServiceStarter(fqName, oldName);
					if (machines != null)
						serviceStarter.setMachines(machines);
					// add it to the list for paralleled start-up
					serviceStarterList.add(serviceStarter);
				} catch (AdminException ulE) {
					// the starter could not be created; record the failure for this service
					logger.log(Level.SEVERE, AgsadminLogCode.SERVICE_CANNOT_BE_STARTED.params(fqName), ulE);

					// A starter that cannot be created is reported as FAILED, and the remaining
					// services are still processed.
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
				List<Future<Object>> resultList = CallableUtil.execute(serviceStarterList);

				// waiting for the completion of all tasks
				for (int i = 0; i < serviceStarterList.size(); i++) {
					try {
						// get() blocks, so the method returns only after every starter has
						// finished or one has failed with an error not caused by an IOException.
						// Futures are read by index, so future i is taken to belong to starter i.
						resultList.get(i).get();
					} catch (ExecutionException eE) {
						// A failure caused by an IOException is tolerated, and that starter's own
						// result is still recorded below. Any other failure leaves the loop, so
						// later starters get no map entry and no cleanUp().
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
					// The result comes from the starter itself, not from the future's value.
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
			// For an interruption, the AdminException carries only the message and no cause.
			if (ExceptionUtil.isInterruptedException(e)) {
				logger.debug(strings[76]);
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
		// Services are stopped before their REST and SOAP caches are cleared. A failure while
		// clearing a cache is ignored, so it never fails the stop.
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
		ArrayList<FQServiceName> servicesToStart = new ArrayList<FQServiceName>();
		servicesToStart.add(fqName);
		Map<String, String> renameSvcMap = new HashMap<String, String>();
		// The map is keyed by FQSN; lockAndStopServices sets the value as the service's new name
		// before the config processors run.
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
		boolean isThrow = Service.debugFlag;
		// A null or empty list is a no-op here.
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
					// Services that are not ArcObjects based are stopped by saving STOPPED without
					// taking a service lock. They are still visited again by the final loop.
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
					String newServiceName = oldNames.get(fqName.getFQSN());
					if (newServiceName != null)
						service.setNewName(newServiceName);
				}

				getConfigFactoryProcessor().beforeStop(fqName.getFolderName(), service);

				// A service with a null or empty cluster name is not grouped, so
				// stopServicesInCluster is never called for it. It is still marked STOPPED below.
				if (service.getClusterName() != null && !service.getClusterName().equals("")) {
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
			// All services of a cluster are stopped with one call, after every lock has been
			// taken.
			while (svcClusterIter.hasNext()) {
				String clusterName = svcClusterIter.next();

				List<FQServiceName> clusterServiceList = serviceClusterMap.get(clusterName);
				stopServicesInCluster(clusterName, clusterServiceList);
				if( isThrow )
					break;				
			}

			// mark each service stopped and release its lock
			Iterator<FQServiceName> svcIter1 = servicesToStart.iterator();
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

				EJBRunningTable ejbRunningTable = new EJBRunningTable(serviceFolderName, serviceName, serviceType,
						PathFinder.getRuntimeDir(false));
				// create contextID table (used for obtaining contextIDs when undeploying the service).
				ejbRunningTable.createTable();

				if (AsyncJobsManager.isJobAsync() && !AsyncJobsManager.isJobCancelled(true))
					AsyncJobsManager.writeAsyncJobMessage(AgsadminLogCode.SVC_STARTING_ON_MC_ASYNC_MSG.params(
							serviceName, localMachine).message());

				// A service with no archive in the config store is skipped after a debug log,
				// without failing the batch.
				InputStream sdeps = configStore.getServiceArchive(serviceFolderName, serviceName, serviceType);
				// proceed if the archive exists in the config store
				if (sdeps != null) {
					// call the local app server's deployService() method, passing in the archive.
					localServer.deployService(serviceFolderName, serviceName, serviceType, sdeps,
							overwrite);
				} else {
					String sName = ServiceNameBuilder.buildClassicFQServiceName(serviceFolderName, serviceName,
							serviceType);
					logger.debug(strings[42] + sName);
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

				EJBRunningTable ejbRunningTable = new EJBRunningTable(serviceFolderName, serviceName, serviceType,
						PathFinder.getRuntimeDir(false));
				// obtain an array of contextIDs for the specified deployment.
				final String[] contextIDs = ejbRunningTable.getContextIDs();

				// This background thread waits 5 minutes (1000 * 60 * 5 = 300000 ms) and then
				// force-terminates every context ID read before the undeploy. A failure on one
				// context is swallowed so the rest are still tried.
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
				// As a daemon thread it does not keep the JVM alive during its 5-minute wait.
				threadProcWorker.setDaemon(true);
				threadProcWorker.start();

				// The poll below stops when the machine reports a negative count or after about
				// 300 polls of 1000 ms each. The contextID table is deleted either way, so a slow
				// undeploy can outlast the table.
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
							fqName.getServiceType(), AdminProperties.get(strings[80]),
							configStore.getSitePassword(), serverMachineConfigurator);

					if (numCount < 0 || waitTime > timeOutMillis)
						break;
				}
				// Deletion happens only after polling, because the table must stay readable until
				// the undeploy has finished.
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
			ServerMachine machine = serverMachineManager.getServerMachine(machineName);
			if (machine == null)
				throw new AdminException(
						AgsadminLogCode.MACHINE_UNREGISTERED_WITH_SITE.params(machineName).message());

			// obtain the cluster the server machine belongs to
			Cluster cluster = clusterManager.getClusterForMachine(machineName);
			// A machine that belongs to no cluster gets nothing deployed, and no error is raised.
			if (cluster == null)
				return;

			// obtain the services of the cluster, keyed by folder
			Map<String, Service[]> serviceLists = getAllServicesForCluster(cluster.getClusterName());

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
					// Only services whose configured state is STARTED are deployed.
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
				// On the local host an empty list makes deployServicesLocal return at once. The
				// remote branch still makes the call, and it does not pass the overwrite flag.
				deployServicesLocal(svcsToDeploy, overwrite);
			} else {
				// A remote machine is reached through its admin URL, using a token generated from
				// the config store.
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
}
