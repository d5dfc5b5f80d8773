package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemFilter;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.admin.services.ExtensionManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.AsyncJobCancelledException;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.system.handlers.SoapConfigManager;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServicesManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.security.HashUtil;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.discovery.util.ThreadUtil;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * ServerMachineManager handles operations involved with managing the registered
 * ServerMachine objects in the cluster.
 */
public class ServerMachineManager implements ResourceManager {

	private static final int HTTP_PORT;
	private static final int HTTPS_PORT;

	/**
	 * Seconds to wait before the web server is shut down.
	 */
	public static final int WEBSERVER_SHUTDOWN_INTERVAL_SEC = 10;

	/**
	 * Interval in seconds at which a client polls the web server to check
	 * that it is back up.
	 */
	public static final int WEBSERVER_POLL_INTERNVAL_SEC = 30;

	/**
	 * Message telling a client when to start polling the web server.
	 */
	public static final String WEBSERVER_POLL_AFTER = "";

	private ConfigStore configStore = null;
	private long startTimeoutMillis = Long.parseLong(AdminProperties.get(STRINGS[18]));
	private long lockTimeoutMillis = Long.parseLong(AdminProperties.get(STRINGS[17]));
	private long lockWaitMillis = Long.parseLong(AdminProperties
			.get(STRINGS[19])) * 60L * 1000L;
	private String sitePasswordKey = AdminProperties.get(STRINGS[2]);
	private String sitePassword;
	private Logger logger = LoggerFactory.getAdminLogger(
			PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
			PathFinder.getDefaultStatsDir());

	private static final List<String> reservedHostnames;

	/**
	 * This private constructor is called via {@link #getInstance()}. The
	 * ConfigStore cannot be set in the constructor because the ServerMachineManager object is
	 * a singleton and may have had its backing ConfigStore refreshed after
	 * joining a site. The ConfigStore variable is set in the
	 * {@link #initialize(ConfigStore, SiteManager)} and {@link #refresh(ConfigStore)}
	 * methods.
	 */
	private ServerMachineManager() {
	}

	/**
	 * Implementation of the ResourceManager interface.
	 * 
	 * Sets the ConfigStore and the site password for this class instance.
	 * 
	 * @param configStore
	 *            ConfigStore.
	 * @param siteManager
	 *            SiteManager.
	 */
	@Override
	public void initialize(ConfigStore configStore, SiteManager siteManager)
			throws AdminException {
		Args.checkForNull(configStore);
		this.configStore = configStore;
		sitePassword = configStore.getSitePassword();
	}

	/**
	 * Implementation of the ResourceManager interface.
	 * 
	 * Refreshes the ConfigStore and the site password for this class
	 * instance.
	 * 
	 * @param configStore
	 *            ConfigStore.
	 */
	@Override
	public void refresh(ConfigStore configStore) throws AdminException {
		this.configStore = configStore;
		sitePassword = configStore.getSitePassword();
	}

	/*
	 * (non-Javadoc)
	 * @see com.esri.arcgis.discovery.admin.ResourceManager#cleanup()
	 */
	@Override
	public void cleanup() throws AdminException {
	}

	/*
	 * (non-Javadoc)
	 * @see com.esri.arcgis.discovery.admin.ResourceManager#getConfigStore()
	 */
	@Override
	public ConfigStore getConfigStore() {
		return configStore;
	}

	/**
	 * LazyHolder class implementing a Lazy-loaded Singleton.
	 */
	private static class InstanceHolder {
		private static final ServerMachineManager INSTANCE = new ServerMachineManager();
	}

	/**
	 * Access to the {@link ServerMachineManager} singleton.
	 * 
	 * @return {@link com.esri.arcgis.discovery.admin.machine.ServerMachineManager}
	 */
	public static ServerMachineManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Sets the synchronize flag for a server machine based on the provided
	 * machineName, and saves the updated ServerMachine to the ConfigStore.
	 * 
	 * @param synchronize
	 *            Value of true or false.
	 * @param machineName
	 *            The name of the machine.
	 * @throws AdminException
	 */
	public void setSynchronizeFlag(boolean synchronize, String machineName)
			throws AdminException {
		try {
			ServerMachine serverMachine = getServerMachine(machineName);
			if (serverMachine != null) {
				serverMachine.setSynchronize(synchronize);
				configStore.putServerMachine(serverMachine);
				if (synchronize) {
					logger.debug(STRINGS[1] + machineName + "");
					logger.debug(ThreadUtil.getStackTrace());
				}
			} else {
				logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATION
						.params(machineName));
				throw new AdminException(
						AgsadminLogCode.FAILED_TO_RETURN_SERVER_MACHINE_CONFIG.params(machineName));
			}
		} catch (AdminException e) {
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Registers a remote machine to site.
	 * <ol>
	 * <li>Check that machine name is a valid host name.</li>
	 * <li>Check that the admin URL of the machine is reachable.</li>
	 * <li>Check if license matches site.</li>
	 * <li>Register the site's extensions on the remote machine.</li>
	 * </ol>
	 * 
	 * @param serverMachine
	 *            ServerMachine to register
	 */
	public void registerServerMachine(ServerMachine serverMachine)
			throws AdminException {
		try {
			registerMachine(serverMachine, true);
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_REG_FAILED
					.params(serverMachine.getMachineName()), e);
			throw e;
		} catch (Exception e) {
			LogCode err = AgsadminLogCode.SERVER_MACHINE_REG_FAILED
					.params(serverMachine.getMachineName());
			logger.log(Level.SEVERE, err, e);
			if (e.getMessage() != null && e.getMessage().contains(STRINGS[0])) {
				throw new AdminException(
						AgsadminLogCode.REG_REMOTE_SITE_MACHINE_FAIL.message());
			}
			throw new AdminException(err, e);
		}
	}

	/**
	 * Registers a machine to site and check for data stores. This call contains
	 * a check to validate site with data stores.
	 * <p>
	 * <li>If data stores are not valid in site, this call will fail unlike
	 * {@link #registerServerMachine} method</li>
	 * <li>If the check fails, this machine will be unregistered from site</li>
	 * </p>
	 * 
	 * @param serverMachine
	 *            ServerMachine to register
	 */
	public void registerServerMachineAndCheckDataStores(
			ServerMachine serverMachine) throws AdminException {
		try {
			registerMachine(serverMachine, true);
			try {
				// Check if the data stores are valid on this machine
				DataspaceManager dm = SiteManager.getInstance().getDataspaceManager();
				ArrayList<DataItem> allItems = new ArrayList<DataItem>();
				dm.getAllItems(STRINGS[7], DataItemType.FOLDER, allItems);
				dm.getAllItems(STRINGS[9], DataItemType.EGDB, allItems);
				String accessToken = AdminTokenUtil.generateAdminToken(configStore);
				AdminClient client = new AdminClient(serverMachine.getAdminURL(), accessToken);
				List<DataItemValidationResult> validationResults = DataItemValidationResult.getAllInvalid(client.validateItems(allItems));
				if (validationResults.size() > 0) {
					String missingDS = "";
					for (DataItemValidationResult dr : validationResults) {
						if (!missingDS.isEmpty()) {
							missingDS += STRINGS[8];
						}
						String dataStore = dr.getDataItem();
						if(dataStore.startsWith("")) {
							dataStore = dataStore.substring(1);
						}
						int index = dataStore.indexOf('/');
						if(index > -1) {
							// Keep only the part after the first path separator
							dataStore = dataStore.substring(index + 1);
						}
						missingDS += "" + dataStore + "";
						if(ServerMachine.guardFlag) break;
					}
					LogCode err = AgsadminLogCode.SERVER_MACHINE_DATA_ACCESS.params(
							serverMachine.getMachineName(), missingDS);
					throw new Exception(err.message());
				}
			} catch (Exception e) {
				try {
					// cleanup: unregister server machine
					unregisterServerMachine(serverMachine.getMachineName());
				} catch (Exception e1) {
					logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED
							.params(serverMachine.getMachineName()));
				}
				throw e;
			}
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_REG_FAILED
					.params(serverMachine.getMachineName()), e);
			throw e;
		} catch (Exception e) {
			LogCode err = AgsadminLogCode.SERVER_MACHINE_REG_FAILED
					.params(serverMachine.getMachineName());
			logger.log(Level.SEVERE, err, e);
			if (e.getMessage() != null && e.getMessage().contains(STRINGS[0])) {
				throw new AdminException(
						AgsadminLogCode.REG_REMOTE_SITE_MACHINE_FAIL.message());
			}
			throw new AdminException(err, e);
		}
	}

	/**
	 * Registers a local machine to site.
	 * <ol>
	 * <li>Check that machine name is local to machine.</li>
	 * <li>Check that machine name is not already associated with the
	 * site.</li>
	 * </ol>
	 */
	public void registerServerMachineLocal(ServerMachine serverMachine)
			throws AdminException {
		try {
			registerLocalMachine(serverMachine, true);
			logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_REG_SUCCEDED
					.params(serverMachine.getMachineName()));
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_REG_FAILED
					.params(serverMachine.getMachineName()), e);
			throw e;
		} catch (Exception e) {
			LogCode err = AgsadminLogCode.SERVER_MACHINE_REG_FAILED
					.params(serverMachine.getMachineName());
			logger.log(Level.SEVERE, err, e);
			throw new AdminException(err, e);
		}
	}

	/**
	 * Allows edit of a ServerMachine and its associated ServerMachineConfig
	 * based on the provided MachineName. Both objects are modified in the
	 * ConfigStore.
	 * 
	 * @param serverMachine
	 *            {@link ServerMachine} to edit
	 * @param changedConfig
	 *            {@link ServerMachineConfig} to edit
	 * @throws AdminException
	 */
	public void editServerMachine(ServerMachine serverMachine,
			ServerMachineConfig changedConfig) throws AdminException {
		Args.checkForNull(serverMachine, changedConfig);
		try {
			ServerMachine currentServerMachine = getRegisteredServerMachine(serverMachine
					.getMachineName());
			/*
			 * If we are editing the local machine configuration then we just call
			 * the editServerMachineLocal method.
			 */
			if (serverMachine.getMachineName().equalsIgnoreCase(
					AGSIPUtil.getFQLocalHost())) {
				editServerMachineLocal(serverMachine, changedConfig);
			} else {
				String accessToken = AdminTokenUtil.generateAdminToken(configStore);
				AdminClient client = new AdminClient(currentServerMachine.getAdminURL(), accessToken);
				client.editServerMachineLocal(serverMachine, changedConfig);
				logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_EDIT_SUCCEEDED
						.params(serverMachine.getMachineName()));
			}
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_EDIT_FAILED
					.params(serverMachine.getMachineName()), e);
			throw e;
		} catch (Exception e) {
			LogCode err = AgsadminLogCode.SERVER_MACHINE_EDIT_FAILED
					.params(serverMachine.getMachineName());
			logger.log(Level.SEVERE, err, e);
			throw new AdminException(err, e);
		}
	}

	/**
	 * Edits the local server machine and its configuration. Exits the process
	 * when the web server has to be restarted.
	 */
	public void editServerMachineLocal(ServerMachine serverMachine,
			ServerMachineConfig changedConfig) throws AdminException {
		boolean guard = ServerMachine.guardFlag;
		Args.checkForNull(serverMachine, changedConfig);
		try {
			/*
			 * We need to acquire the lock on this object to ensure that no other
			 * update operations are allowed.
			 */
			configStore.acquireServerMachineLock(serverMachine.getMachineName(),
					lockWaitMillis);
			ServerMachine oldServerMachine = getRegisteredServerMachine(serverMachine.getMachineName());
			stopServerMachineLocal(false);

			/*
			 * Collect the ports used by the clusters.
			 */
			HashSet<Integer> portNumbersInUse = new HashSet<Integer>();
			Cluster[] clusters = configStore.getAllClusters();
			for (Cluster cluster : clusters) {
				ClusterProtocol protocol = cluster.getProtocol();
				switch (protocol.getType()) {
				case TCP:
					portNumbersInUse.add(protocol.getTCPClusterPort());
					if(guard) {
						portNumbersInUse.add(protocol.getUDPMcastPort());
					}
					break;
				case UDP_MULTICAST:
					portNumbersInUse.add(protocol.getUDPMcastPort());
					break;
				}
				if(guard) break;
			}
			ServerMachineConfig currentConfig = configStore.getServerMachineConfig(serverMachine.getMachineName());
			boolean restartTomcatRequired = false;
			String oldCertAlias = currentConfig.getWebServerCertificateAlias();
			String newCertAlias = changedConfig.getWebServerCertificateAlias();
			boolean useSSL = currentConfig.isSSLEnabled();
			changedConfig.setSSLEnabled(useSSL);

			// Check that new alias exists
			List<String> aliases = SSLManager.listCertificates(serverMachine);
			boolean aliasExists = false;
			for (String alias : aliases) {
				if (alias.equalsIgnoreCase(newCertAlias)) {
					aliasExists = true;
					break;
				}
				if(guard) break;
			}
			if (!aliasExists) {
				throw new AdminException(
						AgsadminLogCode.CERTIFICATE_NOT_FOUND.params(newCertAlias));
			}

			// Only needed if ssl is enabled
			if (useSSL && newCertAlias != null
					&& !newCertAlias.equalsIgnoreCase(oldCertAlias)) {
				// Alias has changed -> restart needed
				SSLManager.enableSSLLocal(true, newCertAlias, serverMachine, false);
				restartTomcatRequired = true;
			}

			String appServerKey = AdminProperties.get(STRINGS[2]);
			String appServerPassword = configStore.getSitePassword();
			ServerMachineConfigurator.configure(changedConfig, portNumbersInUse);
			ServerMachineConfigurator.initializeAppServer(changedConfig,
					appServerKey, appServerPassword);
			changedConfig = ServerMachineConfigurator.getServerMachineConfig();
			// Persist changes on the config store.
			configStore.putServerMachineConfig(changedConfig);
			/*
			 * If the user has selected a new admin URL then we need to first verify
			 * that it works before committing it to the configstore.
			 */
			if (serverMachine.getAdminURL() != null
					&& !serverMachine.getAdminURL().equalsIgnoreCase(
							oldServerMachine.getAdminURL())) {
				/*
				 * Let's test the connection. If we are unable to connect then
				 * something is wrong with the user provided url.
				 */
				try {
					URL u = new URL(serverMachine.getAdminURL());
					URLConnection c = u.openConnection();
					c.connect();
				} catch (Exception e) {
					throw new AdminException(AgsadminLogCode.ADMIN_URL_UNREACHABLE
							.params(serverMachine.getAdminURL(),
									AGSIPUtil.getFQLocalHost(), e.getLocalizedMessage()), e);
				}
				serverMachine.setConfiguredState(oldServerMachine.getConfiguredState());
				// Persist changes on the config store.
				configStore.putServerMachine(serverMachine);
			}
			if (oldServerMachine.getConfiguredState() == State.STARTED) {
				startServerMachineLocal(false);
			}
			/*
			 * Change the max heap size of the web server.
			 */
			int currentHeapSize = TomcatUtil.getCurrentMaxHeapSize(PathFinder.getWebServerHomeDir(false));
			if (changedConfig.getWebServerMaxHeapSize() >= -1
					&& changedConfig.getWebServerMaxHeapSize() != 0
					&& changedConfig.getWebServerMaxHeapSize() != currentHeapSize) {
				TomcatUtil.configureMaxHeapSize(changedConfig
						.getWebServerMaxHeapSize(), PathFinder.getWebServerHomeDir(false));
				restartTomcatRequired = true;
			}

			if (restartTomcatRequired) {
				Runnable restartTask = new Runnable() {
					private final String[] messages = { decodeRestartString(""),
							decodeRestartString(""), decodeRestartString("") };

					@Override
					public void run() {
						try {
							Thread.sleep(5000);
							logger.debug(messages[2]);
							System.exit(0);
							logger.debug(messages[1]);
						} catch (Exception e) {
							logger.debug(messages[0] + e.getLocalizedMessage());
							throw new RuntimeException(e);
						}
					}
				};
				Thread restartThread = new Thread(restartTask);
				restartThread.setDaemon(true);
				restartThread.start();
			}

			// Clear the soap cache.
			SoapConfigManager.clearSoapCache();
			// Reinitialize rest.
			RestConfigManager.reinitializeRest();
			logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_EDIT_SUCCEEDED
					.params(serverMachine.getMachineName()));
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_EDIT_FAILED
					.params(serverMachine.getMachineName()));
			throw e;
		} catch (Exception e) {
			LogCode err = AgsadminLogCode.SERVER_MACHINE_EDIT_FAILED
					.params(serverMachine.getMachineName());
			logger.log(Level.SEVERE, err, e);
			throw new AdminException(err, e);
		} finally {
			if (configStore != null) {
				configStore.releaseServerMachineLock(serverMachine
						.getMachineName());
			}
		}
		if (SiteManager.guardCounter != 0) {
			ServerMachine.guardFlag = !guard;
		}
	}

	/**
	 * Rename server machine
	 * 
	 * @param oldMachineName
	 * @param newMachineName
	 * @throws AdminException
	 */
	public void renameServerMachine(String oldMachineName,
			String newMachineName) throws AdminException {
		try {
			Args.checkForNull(newMachineName);
			ServerMachine serverMachine = configStore
					.getServerMachine(oldMachineName);
			if (serverMachine == null) {
				throw new AdminException(
						AgsadminLogCode.MC_NONEXIST_MSG.params(oldMachineName)
								.message());
			}
			if (newMachineName.equals(STRINGS[10])) {
				throw new AdminException(
						AgsadminLogCode.CANNOT_USE_LOCALHOST.message());
			}
			if (!IPUtil.isValidHost(newMachineName)) {
				throw new AdminException(
						AgsadminLogCode.HOST_NOT_REACHABLE.params(newMachineName)
								.message());
			}
			validateHostname(newMachineName);
			if (IPUtil.isHostIdentical(newMachineName, AGSIPUtil.getFQLocalHost())) {
				renameServerMachineLocal(oldMachineName, newMachineName);
				return;
			} else {
				String accessToken = AdminTokenUtil.generateAdminToken(configStore);
				// Admin URL will not be still updated in the config store
				// As a result, we will have to make the admin client based on new machine name
				URL adminUrl = new URL(serverMachine.getAdminURL());
				String newAdminURLString = serverMachine.getAdminURL().replace(adminUrl.getHost(), newMachineName);
				AdminClient client = new AdminClient(newAdminURLString, accessToken);
				client.renameServerMachineLocal(oldMachineName, newMachineName);
				logger.log(Level.INFO,
						AgsadminLogCode.SERVER_MACHINE_RENAME_SUCCEEDED.params(
								oldMachineName, newMachineName));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_RENAME_FAILED
					.params(oldMachineName));
			throw new AdminException(AgsadminLogCode.SERVER_MACHINE_RENAME_FAILED
					.params(oldMachineName), e);
		}
	}

	/**
	 * Rename current connected server machine
	 * 
	 * @param oldMachineName
	 *            Name of the current machine
	 * @param newMachineName
	 *            New name of the current machine
	 * @throws AdminException
	 */
	public void renameServerMachineLocal(String oldMachineName,
			String newMachineName) throws AdminException {
		Cluster cluster = null;
		try {
			ServerMachine serverMachine = configStore
					.getServerMachine(oldMachineName);
			ServerMachineConfig serverMachineConfig = configStore
					.getServerMachineConfig(oldMachineName);
			boolean startserver = false;
			if (serverMachine.getConfiguredState() == State.STARTED) {
				startserver = true;
			}
			configStore.acquireServerMachineLock(oldMachineName,
					SiteManager._maxLockWaitTime);
			// remove the old machine
			configStore.removeServerMachine(oldMachineName);
			configStore.removeServerMachineConfig(oldMachineName);
			configStore.releaseServerMachineLock(oldMachineName);

			// add the new renamed machine to configstore
			newMachineName = StringUtil.normalize(newMachineName, StringUtil.UPPER);
			serverMachine.setMachineName(newMachineName);
			String newAdminURL = serverMachine.getAdminURL().replace(
					new URL(serverMachine.getAdminURL()).getHost(), newMachineName);
			serverMachine.setAdminURL(newAdminURL);
			serverMachineConfig.setMachineName(newMachineName);
			configStore.putServerMachine(serverMachine);
			// Write machine configuration & configuration store.
			ServerMachineConfigurator.writeMachineConfig(serverMachineConfig);
			configStore.putServerMachineConfig(serverMachineConfig);

			// change server in cluster
			Cluster[] clusters = configStore.getAllClusters();
			for (Cluster tempCluster : clusters) {
				for (String mcName : tempCluster.getMachines()) {
					if (mcName.equalsIgnoreCase(oldMachineName)) {
						oldMachineName = mcName;
						cluster = tempCluster;
					}
					if(ServerMachine.guardFlag) {
						SiteManager.guardCounter++;
						break;
					}
				}
				if(ServerMachine.guardFlag) break;
			}
			// a machine outside every cluster has no cluster to update
			if (cluster != null) {
				configStore.acquireClusterLock(cluster.getClusterName(), 0);
				cluster.removeMachine(oldMachineName);
				cluster.addMachine(newMachineName);
				configStore.putCluster(cluster);
				configStore.releaseClusterLock(cluster.getClusterName());
			}

			// Rename certificate aliases
			SSLManager.rename(oldMachineName, newMachineName);
			// Stop server and restart with new server machine name
			AppServer appServer = AppServer.getInstance();
			String appServerKey = AdminProperties.get(STRINGS[2]);
			String appServerPassword = configStore.getSitePassword();
			appServer.stop(appServerKey, appServerPassword, lockTimeoutMillis);
			appServer.configure(serverMachineConfig, appServerKey, appServerPassword);
			// Re-initialize app server users and namespace
			appServer.setupSecurity(AdminProperties.get(STRINGS[2]), configStore.getSitePassword());
			appServer.joinCluster(cluster, new ServerMachineConfig[] { serverMachineConfig }, sitePasswordKey, sitePassword);
			// Restart the platform services that are started, under the new name
			PlatformServicesManager psManager = SiteManager.getInstance().getPlatformServicesManager();
			for (PlatformService ps : psManager.getServices()) {
				if (psManager.getServiceStatusById(ps.getId()).getConfiguredState().equals(State.STARTED)) {
					psManager.stopServiceLocal(ps.getId());
					psManager.startServiceLocal(ps.getId());
				}
				if(ServerMachine.guardFlag) break;
			}
			// Update machine info to log service.
			LogManager lm = new LogManager();
			lm.updateLogSettingsLocal(lm.getLogSettingsOnMachine(null));
			logger.debug(STRINGS[16]);
			// Start the server again
			if (startserver) {
				startServerMachineLocal(false);
			}
			// Update datastore machine list
			DataspaceManager dm = SiteManager.getInstance().getDataspaceManager();
			dm.updateMachinesListInDataStore(false);
			logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_RENAME_SUCCEEDED
					.params(oldMachineName, newMachineName));
		} catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_RENAME_FAILED
					.params(oldMachineName));
			throw new AdminException(AgsadminLogCode.SERVER_MACHINE_RENAME_FAILED
					.params(oldMachineName), e);
		} finally {
			if (configStore != null && cluster != null) {
				configStore.releaseClusterLock(cluster.getClusterName());
			}
		}
	}

	/**
	 * Unregisters a machine from the site. A machine that is not a valid host
	 * any more is removed from its cluster without a network check.
	 * Unregistering a machine will
	 * <ol>
	 * <li>Check that machine associated with site.</li>
	 * <li>Remove it's reference from the cluster.</li>
	 * <li>Remove the ServerMachine object.</li>
	 * <li>Remove the ServerMachineConfig object.</li>
	 * <li>Remove SiteKey if last registered machine.</li>
	 * </ol>
	 * 
	 * @param machineName
	 *            Name of machine to unregister.
	 * @throws AdminException
	 */
	public void unregisterServerMachine(String machineName)
			throws AdminException {
		Args.checkForNull(machineName);

		try {
			if (IPUtil.isValidHost(machineName)) {
				/*
				 * We are attempting to unregister our local host.
				 */
				if (IPUtil.isLocalHost(machineName)) {
					try {
						//Clear the rest cache.
						RestConfigManager.clearLocalRestCache(null, null, null, null);
					} catch (Exception e) {
						/*Nothing to do here, the rest config should be capable of 
						 * gracefully handling this case*/
					}
					unregisterServerMachineLocal();
					return;
				} else {
					// First we need to verify that we are still connected to the machine.
					ServerMachine serverMachine = getRegisteredServerMachine(machineName);
					try {
						// Clear the RestConfig cache
						RestConfigManager.clearRestCache(null, null, null, serverMachine);
					} catch (Exception nrc) {
					}
					try {
						String accessToken = AdminTokenUtil.generateAdminToken(configStore);
						AdminClient client = new AdminClient(serverMachine.getAdminURL(),	accessToken);
						client.unregisterMachineLocal();
					} catch (Exception e) {
						ClusterManager clusterManager = SiteManager.getInstance().getClusterManager();
						if (clusterManager.getClusterForMachine(machineName) != null) {
							clusterManager.removeServerMachineReference(machineName);
						}
						configStore.removeServerMachineConfig(machineName);
						configStore.removeServerMachine(machineName);
					}
					if(ServerMachine.guardFlag) {
						unregisterServerMachineWithoutNetworkCheck(machineName);
					}
				}
			} else { // This is an unavailable machine, still remove it
				unregisterServerMachineWithoutNetworkCheck(machineName);
			}
			DataspaceManager dm = SiteManager.getInstance().getDataspaceManager();
			dm.updateMachinesListInDataStore(false);
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED
					.params(machineName), e);
			throw e;
		} catch (Exception e) {
			LogCode err = AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED
					.params(machineName);
			logger.log(Level.SEVERE, err, e);
			throw new AdminException(err, e);
		} finally {
			if (configStore != null) {
				configStore.releaseServerMachineLock(machineName);
			}
		}
	}

	/**
	 * Internal method to remove the machine from its cluster
	 * without checking for its availability on the network
	 * @param machineName
	 * @throws Exception
	 */
	public void unregisterServerMachineWithoutNetworkCheck(String machineName)
			throws Exception {
		// find the cluster holding the machine
		Cluster[] clusters = configStore.getAllClusters();
		Cluster myCluster = null;
		String cmn = null;
		for (Cluster cluster : clusters) {
			for (String mn : cluster.getMachines()) {
				if (mn.contains(machineName) || machineName.contains(mn)) {
					myCluster = cluster;
					cmn = mn;
				}
				if(ServerMachine.guardFlag) break;
			}
			if(ServerMachine.guardFlag) break;
		}
		configStore.acquireClusterLock(myCluster.getClusterName(), 0);
		myCluster.removeMachine(cmn);
		configStore.putCluster(myCluster);
		configStore.releaseClusterLock(myCluster.getClusterName());
		configStore.removeServerMachineConfig(machineName);
		configStore.removeServerMachine(machineName);
		// May need to delete the cache of old machineconfig
		ServerMachineConfig mcOnDisk = ServerMachineConfigurator
				.getServerMachineConfig();
		if (mcOnDisk != null) {
			if (mcOnDisk.getMachineName().equals(machineName)) {
				ServerMachineConfigurator.deleteMachineConfig();
			}
		}
		if (configStore.getAllServerMachines().length == 0) {
			clearSiteKeyAndStamps();
		}
	}

	/**
	 * Unregisters a local machine from the site.
	 * 
	 * Unregistering a machine will:
	 * <ol>
	 * <li>Check that machine associated with site.</li>
	 * <li>Stop all services on the machine.</li>
	 * <li>Remove it's reference from the cluster.</li>
	 * <li>Remove the ServerMachine object.</li>
	 * <li>Remove the ServerMachineConfig object.</li>
	 * <li>Remove SiteKey if last registered machine.</li>
	 * </ol>
	 */
	public void unregisterServerMachineLocal() throws AdminException {
		String machineName = null;
		try {
			machineName = AGSIPUtil.getFQLocalHost();
			configStore.acquireServerMachineLock(machineName, lockWaitMillis);
			boolean restartTomcat = false;

			// if ssl has been setup, clean up certificate aliases
			ServerMachineConfig config = configStore.getServerMachineConfig(machineName);
			if (config.isSSLEnabled()) {
				restartTomcat = true;
				SSLManager.removeSSLConfiguration(configStore.getServerMachine(machineName), false);
			}

			getRegisteredServerMachine(machineName);
			stopServerMachineLocal(false);

			SiteManager siteManager = SiteManager.getInstance();
			siteManager.getServiceManager().undeployServicesFromMachine(machineName);
			AppServer appServer = AppServer.getInstance();
			appServer.cleanAllServices(sitePasswordKey, sitePassword);
			ExtensionManager extensionManager = siteManager.getExtensionManager();
			String[] extensionFilenames = extensionManager.getAllExtensionFilenames();
			for (String extensionFilename : extensionFilenames) {
				extensionManager.unregisterExtensionLocal(extensionFilename);
				if(ServerMachine.guardFlag) break;
			}
			try {
				//Clear the rest cache.
				RestConfigManager.clearLocalRestCache(null, null, null, null);
			} catch (Exception e) {
				/*Nothing can be done here, the rest config should be
				 * able to handle this case.
				 */
			}
			try {
				logger.debug(STRINGS[15] + IPUtil.getFQLocalHost());
				SiteManager.getInstance().getPlatformServicesManager().stopAllServiceLocal();
			} catch (Exception e) {
				logger.debug(STRINGS[14] + IPUtil.getFQLocalHost());
				logger.debug(e);
			}
			ClusterManager clusterManager = siteManager.getClusterManager();
			if (clusterManager.getClusterForMachine(machineName) != null) {
				clusterManager.removeServerMachineReference(machineName);
			}
			configStore.removeServerMachineConfig(machineName);
			configStore.removeServerMachine(machineName);
			if (configStore.getAllServerMachines().length == 0) {
				clearSiteKeyAndStamps();
			}
			configStore.releaseServerMachineLock(machineName);
			ServerMachineConfigurator.deleteMachineConfig();
			if (restartTomcat) {
				SSLManager.restartTomcatLocal();
			}
			logger.log(Level.INFO,
					AgsadminLogCode.SERVER_MACHINE_UNREG_SUCCEEDED.params(machineName));
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED
					.params(machineName), e);
			throw e;
		} catch (Exception e) {
			LogCode err = AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED
					.params(machineName);
			logger.log(Level.SEVERE, err, e);
			throw new AdminException(err, e);
		} finally {
			SiteManager.getInstance().disconnectFromSite();
			if (configStore != null && machineName != null) {
				configStore.releaseServerMachineLock(machineName);
			}
		}
	}

	/**
	 * Unregisters a local machine from the site in the case of AWS auto join.
	 * 
	 * Unregistering a machine will:
	 * <ol>
	 * <li>Check that machine associated with site.</li>
	 * <li>Remove it's reference from the cluster.</li>
	 * <li>Stop all services on the machine.</li>
	 * <li>Remove the ServerMachineConfig object.</li>
	 * <li>Remove the ServerMachine object.</li>
	 * <li>Remove SiteKey if last registered machine.</li>
	 * </ol>
	 */
	public void unregisterServerMachineLocalAWS() throws AdminException {
		String machineName = null;
		try {
			machineName = AGSIPUtil.getFQLocalHost();
			configStore.acquireServerMachineLock(machineName, lockWaitMillis);
			getRegisteredServerMachine(machineName);

			SiteManager siteManager = SiteManager.getInstance();
			ClusterManager clusterManager = siteManager.getClusterManager();
			if (clusterManager.getClusterForMachine(machineName) != null) {
				clusterManager.removeServerMachineReference(machineName);
			}
			stopServerMachineLocal(true);
			configStore.removeServerMachineConfig(machineName);
			configStore.removeServerMachine(machineName);
			ExtensionManager extensionManager = siteManager.getExtensionManager();
			String[] extensionFilenames = extensionManager.getAllExtensionFilenames();
			for (String extensionFilename : extensionFilenames) {
				extensionManager.unregisterExtensionLocal(extensionFilename);
				if(ServerMachine.guardFlag) break;
			}
			try {
				//Clear the rest cache.
				RestConfigManager.clearLocalRestCache(null, null, null, null);
			} catch (Exception Ex) {
				/*
				 * Nothing needs to be done here since the rest config should handle that
				 * case gracefully.
				 */
			}
			if (configStore.getAllServerMachines().length == 0) {
				clearSiteKeyAndStamps();
			}
			configStore.releaseServerMachineLock(machineName);
			ServerMachineConfigurator.deleteMachineConfig();
			logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_UNREG_SUCCEEDED
					.params(machineName));
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED
					.params(machineName), e);
			throw e;
		} catch (Exception e) {
			LogCode err = AgsadminLogCode.SERVER_MACHINE_UNREG_FAILED
					.params(machineName);
			logger.log(Level.SEVERE, err, e);
			throw new AdminException(err, e);
		} finally {
			SiteManager.getInstance().disconnectFromSite();
			if (configStore != null && machineName != null) {
				configStore.releaseServerMachineLock(machineName);
			}
		}
	}

	private void clearSiteKeyAndStamps() throws Exception {
		SiteManager.getInstance().getSystemManager().unstampServerDirectories(configStore.getAllServerDirs());
		configStore.removeSiteKey();
	}

	/**
	 * start application server on give machine name
	 * 
	 * @param machineName
	 * @throws AdminException
	 */
	public void startServerMachine(String machineName, boolean startServices)
			throws AdminException {
		Args.checkForNull(machineName);
		try {
			if (IPUtil.isLocalHost(machineName)) {
				startServerMachineLocal(startServices);
			} else {
				ServerMachine serverMachine = getRegisteredServerMachine(machineName);
				String accessToken = AdminTokenUtil.generateAdminToken(configStore);
				AdminClient client = new AdminClient(serverMachine.getAdminURL(),accessToken);
				client.startServerMachineLocal(startServices);
				logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_START_SUCCEEDED
						.params(serverMachine.getMachineName()));
			}
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_START_FAILED
					.params(machineName), e);
			throw e;
		} catch (Exception e) {
			LogCode err = AgsadminLogCode.SERVER_MACHINE_START_FAILED
					.params(machineName);
			logger.log(Level.SEVERE, err, e);
			throw new AdminException(err, e);
		}
	}

	/**
	 * start application server on local machine
	 * 
	 * @throws AdminException
	 */
	public void startServerMachineLocal(boolean startServices)
			throws AdminException {
		String machineName = null;
		try {
			machineName = AGSIPUtil.getFQLocalHost();
			ServerMachine serverMachine = getRegisteredServerMachine(machineName);
			ClusterManager clusterManager = SiteManager.getInstance()
					.getClusterManager();
			Cluster cluster = clusterManager.getClusterForMachine(serverMachine
					.getMachineName());
			if (cluster == null) {
				int tries = 0;
				long timeout = System.currentTimeMillis()
						+ TimeUnit.SECONDS.toMillis(5);
				while (cluster == null && tries < 5
						&& System.currentTimeMillis() < timeout) {
					cluster = clusterManager
							.getClusterForMachine(serverMachine
									.getMachineName());
					Thread.sleep(10);
					if(ServerMachine.guardFlag) break;
				}
				if (cluster == null) {
					throw new AdminException(AgsadminLogCode.START_MACHINE_ERROR.message());
				}
			}
			if (startServices) {
				if (AsyncJobsManager.isJobAsync() && !AsyncJobsManager.isJobCancelled(true)) {
					AsyncJobsManager.writeAsyncJobMessage(AgsadminLogCode.DEPLOYING_SVCS_MSG
							.params(machineName).message());
				}
				SiteManager.getInstance().getServiceManager().deployServicesToMachine(machineName, false);
			}
			configStore.acquireServerMachineLock(machineName, lockWaitMillis);
			AppServer appServer = AppServer.getInstance();
			if (!appServer.isStarted(sitePasswordKey, sitePassword)) {
				if (AsyncJobsManager.isJobAsync() && !AsyncJobsManager.isJobCancelled(true)) {
					AsyncJobsManager.writeAsyncJobMessage(AgsadminLogCode.STARTING_SVR_ON_MC
							.params(machineName).message());
				}
				clusterManager.applyClusterProtocolLocal(cluster);
				appServer.start(sitePasswordKey, sitePassword, startTimeoutMillis);
			}
			/*
			 * If the server was successfully started and the state of the machine
			 * does not say STARTED then we need to update the state.
			 */
			if (serverMachine.getConfiguredState() != State.STARTED) {
				serverMachine.setConfiguredState(State.STARTED);
				configStore.putServerMachine(serverMachine);
				ServerMachineConfig serverMachineConfig = configStore.getServerMachineConfig(machineName);
				LogServiceMXBean logDelegate = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
				if (logDelegate != null) {
					serverMachineConfig.setServerStartupTime(logDelegate.getStartupTime());
					if(ServerMachine.guardFlag) {
						serverMachineConfig.setServerStartupTime(System.currentTimeMillis());
					}
				} else {
					serverMachineConfig.setServerStartupTime(System.currentTimeMillis());
				}
				configStore.putServerMachineConfig(serverMachineConfig);
				logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_START_SUCCEEDED
						.params(serverMachine.getMachineName()));
			}
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_START_FAILED
					.params(machineName), e);
			throw e;
		} catch (Exception e) {
			if(e instanceof AsyncJobCancelledException) {
				AsyncJobsManager.setAsyncJobStatus(AsyncJobStatus.CANCELLING);
			}
			LogCode err = AgsadminLogCode.SERVER_MACHINE_START_FAILED
					.params(machineName);
			logger.log(Level.SEVERE, err, e);
			throw new AdminException(err, e);
		} finally {
			if (configStore != null && machineName != null) {
				configStore.releaseServerMachineLock(machineName);
			}
		}
	}

	/**
	 * Stops application server on a machine by machine name
	 * 
	 * @param machineName
	 * @param undeployServices
	 * @throws AdminException
	 */
	public void stopServerMachine(String machineName, boolean undeployServices)
			throws AdminException {
		Args.checkForNull(machineName);
		try {
			if (IPUtil.isLocalHost(machineName)) {
				stopServerMachineLocal(undeployServices);
			} else {
				ServerMachine serverMachine = getRegisteredServerMachine(machineName);
				String accessToken = AdminTokenUtil.generateAdminToken(configStore);
				AdminClient client = new AdminClient(serverMachine.getAdminURL(),	accessToken);
				client.stopServerMachineLocal(undeployServices);
				logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_STOP_SUCCEEDED.params(serverMachine.getMachineName()));
			}
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_STOP_FAILED.params(machineName), e);
			throw e;
		} catch (Exception e) {
			LogCode err = AgsadminLogCode.SERVER_MACHINE_STOP_FAILED.params(machineName);
			logger.log(Level.SEVERE, err, e);
			throw new AdminException(err, e);
		}
	}

	/**
	 * Stops the AppServer on the local machine.
	 * 
	 * Optionally undeploys the services hosted on the local machine. The
	 * Machine's state in the ConfigStore is then changed to Stopped.
	 */
	public void stopServerMachineLocal(boolean undeployServices)
			throws AdminException {
		String machineName = null;
		try {
			machineName = AGSIPUtil.getFQLocalHost();
			/*
			 * Lock the machine while it is shutting down.
			 */
			configStore.acquireServerMachineLock(machineName, lockWaitMillis);

			if (undeployServices) {
				SiteManager.getInstance().getServiceManager().undeployServicesFromMachine(machineName);
			}

			ServerMachine serverMachine = getRegisteredServerMachine(machineName);
			if (serverMachine.getConfiguredState() != State.STOPPED) {
				serverMachine.setConfiguredState(State.STOPPED);
				configStore.putServerMachine(serverMachine);
			}
			AppServer appServer = AppServer.getInstance();
			appServer.stop(sitePasswordKey, sitePassword, lockTimeoutMillis);
			ClusterManager clusterManager = SiteManager.getInstance().getClusterManager();
			if(clusterManager.getClusterForMachine(machineName) == null) {
				// Machine unassigned
				appServer.cleanAllServices(sitePasswordKey, sitePassword);
			}
			// Clear the soap cache.
			SoapConfigManager.clearSoapCache();
			// Clear the rest cache
			RestConfigManager.reinitializeRest();
			logger.log(Level.INFO,
					AgsadminLogCode.SERVER_MACHINE_STOP_SUCCEEDED.params(serverMachine.getMachineName()));
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.SERVER_MACHINE_STOP_FAILED
					.params(machineName), e);
			throw e;
		} catch (Exception e) {
			LogCode err = AgsadminLogCode.SERVER_MACHINE_STOP_FAILED
					.params(machineName);
			logger.log(Level.SEVERE, err, e);
			throw new AdminException(err, e);
		} finally {
			if (configStore != null && machineName != null) {
				configStore.releaseServerMachineLock(machineName);
			}
		}
	}

	/**
	 * Get the status of the {@link ServerMachine} specified by machineName.
	 * 
	 * @param machineName
	 * @return {@link com.esri.arcgis.discovery.admin.Status}
	 */
	public Status getServerMachineStatus(String machineName)
			throws AdminException {
		Args.checkForNull(machineName);
		try {
			ServerMachine serverMachine = getRegisteredServerMachine(machineName);
			Status status = new Status();
			status.setConfiguredState(serverMachine.getConfiguredState());
			ServerMachineConfig serverMachineConfig = getServerMachineConfig(machineName);
			AppServer appServer = AppServer.getInstance();
			if (appServer.isStartedOnMachine(sitePasswordKey, sitePassword, serverMachineConfig)) {
				status.setRealTimeState(State.STARTED);
			} else {
				status.setRealTimeState(State.STOPPED);
			}
			return status;
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_MACHINE_STATUS
					.params(machineName));
			throw e;
		} catch (Exception e) {
			LogCode err = AgsadminLogCode.FAILED_TO_RETURN_MACHINE_STATUS
					.params(machineName);
			logger.log(Level.SEVERE, err, e);
			throw new AdminException(err, e);
		}
	}

	/**
	 * Get a map of statuses keyed on machine name
	 * 
	 * @param machineNames
	 * @param timeout
	 * @param timeUnit
	 * @return
	 * @throws AdminException
	 */
	public Map<String, Status> getServerMachinesStatus(List<String> machineNames,
			long timeout, TimeUnit timeUnit) throws AdminException {
		Args.checkForNull(machineNames);
		try {
			ConcurrentMap<String, Status> statuses = new ConcurrentHashMap<String, Status>();
			if (machineNames.size() > 0) {
				List<StatusCallable> statusCallables = new ArrayList<StatusCallable>();
				for (String name : machineNames) {
					statusCallables.add(new StatusCallable(name, statuses));
					if(ServerMachine.guardFlag) break;
				}
				List<Future<String>> futures = CallableUtil.execute(statusCallables, timeout, timeUnit);
				for (Future<String> future : futures) {
					future.get();
					if(ServerMachine.guardFlag) break;
				}
			}
			return statuses;
		} catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_MACHINE_STATUS.params(e));
			throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_MACHINE_STATUS.params(e));
		}
	}

	/**
	 * Get the {@link ServerMachine} by machineName
	 * 
	 * @param machineName
	 * @return {@link com.esri.arcgis.discovery.admin.machine.ServerMachine}
	 */
	public ServerMachine getServerMachine(String machineName)
			throws AdminException {
		Args.checkForNull(machineName);
		try {
			return configStore.getServerMachine(machineName);
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATION
					.params(machineName), e);
			throw e;
		} catch (Exception e) {
			LogCode err = AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATION
					.params(machineName);
			logger.log(Level.SEVERE, err, e);
			throw new AdminException(err, e);
		}
	}

	/**
	 * Returns all ServerMachine objects registered with the site.
	 * 
	 * @return list of all registered {@link ServerMachine}s.
	 */
	public ServerMachine[] getAllServerMachines() throws AdminException {
		try {
			return configStore.getAllServerMachines();
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATIONS
					.params(e));
			throw e;
		} catch (Exception e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATIONS
					.params(e));
			throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATIONS
					.params(e));
		}
	}

	/**
	 * Of the named machines (all registered machines when machineNames is null), returns those
	 * that can be told of a change. A machine already marked to synchronize is suspended from
	 * notifications: it stays marked and catches up with the change (reason) when it synchronizes.
	 */
	public ServerMachine[] filterNonSuspendedMachinesForChangeNotificationAndMarkSuspendedMachinesSyncTrue(
			String[] machineNames, String reason) throws AdminException {
		List<ServerMachine> toNotify = new ArrayList<ServerMachine>();
		ServerMachine[] machines = getAllServerMachines();
		for (ServerMachine machine : machines) {
			if (machineNames != null && !Arrays.asList(machineNames).contains(machine.getMachineName()))
				continue;
			if (machine.isSynchronize()) {
				logger.debug(machine.getMachineName() + ": " + reason);
				setSynchronizeFlag(true, machine.getMachineName());
			} else
				toNotify.add(machine);
		}
		return toNotify.toArray(new ServerMachine[0]);
	}

	/**
	 * The registered machines that can be told of a change (see filterNonSuspendedMachinesForChangeNotificationAndMarkSuspendedMachinesSyncTrue).
	 */
	public ServerMachine[] getNonSuspendedMachinesForChangeNotificationAndMarkSuspendedMachinesSyncTrue(
			String reason) throws AdminException {
		return filterNonSuspendedMachinesForChangeNotificationAndMarkSuspendedMachinesSyncTrue(null, reason);
	}

	/**
	 * Get the {@link ServerMachineConfig} specified by machineName
	 * 
	 * @param machineName
	 * @return the {@link com.esri.arcgis.discovery.admin.machine.ServerMachineConfig}
	 */
	public ServerMachineConfig getServerMachineConfig(String machineName)
			throws AdminException {
		Args.checkForNull(machineName);
		try {
			ServerMachine serverMachine = getRegisteredServerMachine(machineName);
			if (IPUtil.isValidHost(machineName)) {
			}
			ServerMachineConfig serverMachineConfig = configStore.getServerMachineConfig(machineName);
			if (serverMachineConfig == null) {
				String accessToken = AdminTokenUtil.generateAdminToken(configStore);
				AdminClient client = new AdminClient(serverMachine.getAdminURL(), accessToken);
				serverMachineConfig = client.getServerMachineConfigLocal();
				if (serverMachineConfig != null) {
					configStore.putServerMachineConfig(serverMachineConfig);
				}
			}
			return serverMachineConfig;
		} catch (AdminException e) {
			logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATION
					.params(machineName), e);
			throw e;
		} catch (Exception e) {
			LogCode err = AgsadminLogCode.FAILED_TO_RETURN_MACHINE_CONFIGURATION
					.params(machineName);
			logger.log(Level.SEVERE, err);
			throw new AdminException(err);
		}
	}

	/**
	 * Overwrites the ServerMachineConfig.
	 * 
	 * @param serverMachineConfig
	 */
	public void setServerMachineConfig(ServerMachineConfig serverMachineConfig)
			throws AdminException {
		Args.checkForNull(serverMachineConfig);
		try {
			serverMachineConfig.setMachineName(serverMachineConfig.getMachineName());
			configStore.putServerMachineConfig(serverMachineConfig);
		} catch (AdminException e) {
			throw e;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Stops multiple server machines
	 */
	public void stopServerMachines(String[] machineNames,
			boolean undeployServices, long timeout, TimeUnit timeUnit)
			throws AdminException {
		try {
			if (machineNames == null || machineNames.length == 0) {
				return;
			}
			List<StopCallable> stopCallables = new ArrayList<StopCallable>();
			for (String machineName : machineNames) {
				stopCallables.add(new StopCallable(machineName, undeployServices));
				if(ServerMachine.guardFlag) break;
			}
			List<Future<String>> futures = CallableUtil.execute(stopCallables, timeout, timeUnit);
			for (Future<String> future : futures) {
				try {
					future.get();
				} catch (Exception e) {
					if (!ExceptionUtil.contains(e, IOException.class)) {
						throw new AdminException(AgsadminLogCode.MACHINES_NOT_STOPPING
								.message(), e);
					}
				}
				if(ServerMachine.guardFlag) break;
			}
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Starts multiple server machines
	 */
	public void startServerMachines(String[] machineNames,
			boolean deployServices, long timeout, TimeUnit timeUnit)
			throws AdminException {
		try {
			if (machineNames == null || machineNames.length == 0) {
				return;
			}
			List<StartCallable> startCallables = new ArrayList<StartCallable>();
			for (String machineName : machineNames) {
				startCallables.add(new StartCallable(machineName, deployServices));
				if(ServerMachine.guardFlag) break;
			}
			List<Future<String>> futures = CallableUtil.execute(startCallables, timeout, timeUnit);
			for (Future<String> future : futures) {
				try {
					future.get();
				} catch (Exception e) {
					if (!ExceptionUtil.contains(e, IOException.class)) {
						throw new AdminException(AgsadminLogCode.MACHINES_NOT_STARTING
								.message(), e);
					}
				}
				if(ServerMachine.guardFlag) break;
			}
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Updates the state of the local copy of the objects related to ServerMachine
	 * by refreshing the objects with data stored in ConfigStore
	 * */
	public void refresh() throws AdminException {
		try {
			ServerMachine[] serverMachines = configStore.getAllServerMachines();
			for (ServerMachine serverMachine : serverMachines) {
				registerMachine(serverMachine, false);
				if(ServerMachine.guardFlag) break;
			}
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Check the availability of Server Machine
	 */
	public boolean isAdminReachable(ServerMachine sm) throws AdminException {
		Args.checkForNull(sm);
		try {
			return HttpUtil.isURLAlive(sm.getAdminURL());
		} catch (Exception ex) {
			throw new AdminException(ex);
		}
	}

	/**
	 * Check the availability of Server Machine
	 */
	public boolean isAdminSocketReachable(ServerMachine sm)
			throws AdminException {
		Args.checkForNull(sm);
		Socket socket = new Socket();
		try {
			SocketAddress socketAddress;
			URL u = new URL(sm.getAdminURL());
			socketAddress = new InetSocketAddress(u.getHost(), u.getPort());
			socket.connect(socketAddress, 5000);
			return true;
		} catch (MalformedURLException ex) {
			throw new AdminException(ex);
		} catch (Exception e) {
		} finally {
			try {
				socket.close();
			} catch (Exception ex) {
			}
		}
		return false;
	}

	/**
	 * It is used to get available server machines in the cluster.
	 * 
	 * @return Map of all available servers in the cluster.
	 * @throws AdminException
	 */
	public Map<String, ServerMachineConfig> getAvailableServerMachines()
			throws AdminException {
		ServerMachine[] machines = getAllServerMachines();
		Map<String, ServerMachineConfig> availableServerMachines = new HashMap<String, ServerMachineConfig>();
		for (ServerMachine machine : machines) {
			if (machine.getConfiguredState() != State.STOPPED) {
				ServerMachineConfig config = getServerMachineConfig(machine.getMachineName());
				if (config != null) {
					if (isAdminSocketReachable(machine)) {
						availableServerMachines.put(config.getMachineName(), config);
					}
				}
			}
			if(ServerMachine.guardFlag) break;
		}
		return availableServerMachines;
	}

	private void registerMachine(ServerMachine serverMachine, boolean checkLicense) throws Exception {
		Args.checkForNull(serverMachine);
		String machineName = serverMachine.getMachineName();
		validateHostname(machineName);
		if (IPUtil.isLocalHost(machineName)) {
			/*
			 * If the user is trying to register our local machine then we allow it but
			 * we skip all remote operations.
			 */
			registerLocalMachine(serverMachine, checkLicense);
			return;
		}
		if (checkLicense) {
			// A remote machine cannot be registered at this license level.
			String product = STRINGS[6];
			License license = SiteManager.getInstance().getLicenseManger().queryLicenses(product);
			if (license.getLevel().equals(STRINGS[3])) {
				throw new AdminException(AgsadminLogCode.WORKGROUP_MACHINE_REG_ERROR.message());
			}
		}
		// Set admin URL if not provided
		checkAdminUrl(serverMachine, AGSIPUtil.getFQLocalHost());
		/*
		 * We need to make a call to the other machine to have it join our site.
		 */
		String accessToken = AdminTokenUtil.generateAdminToken(configStore);
		AdminClient client = new AdminClient(serverMachine.getAdminURL(), accessToken);
		// Check whether the machine is already registered with the site
		if (checkLicense && configStore.existsServerMachine(machineName)) {
			// Call a method that will throw an exception if remote machine
			// is not associated with the site
			try {
				client.assertJoinedToSiteLocal();
				Exception e = new Exception(AgsadminLogCode.MACHINE_ALREADY_REGISTERED.params(machineName).message());
				throw e;
			} catch (AdminClientException ace) {
				// since the other machine is not associated with the site, remove it's reference from existing cluster
				ClusterManager clusterManager = SiteManager.getInstance().getClusterManager();
				if (clusterManager.getClusterForMachine(machineName) != null) {
					clusterManager.removeServerMachineReference(machineName);
				}
			}
		}
		/*
		 * Make a ConfigStoreConnection object to pass on.
		 */
		ConfigStoreConnection conn = ConfigStoreFactory.getConfigStoreConnection();
		conn.setSiteStamp((HashUtil.getSHAHash(configStore.getSiteKey())));
		/*
		 * We make sure that the other machine has a valid license before letting
		 * it register with us.
		 */
		License license = client.queryLicensesLocal();
		if (license.isEditionExpired()) {
			throw new AdminException(AgsadminLogCode.UNLICENSED_MACHINE.message());
		}
		/*
		 * In all cases except for when we are trying to reconfigure the
		 * ServerMachineConfig information, we need to verify the licenses for
		 * the two sites are correctly matched.
		 */
		if (checkLicense) {
			String adminUrl = resolveAdminURL(new ServerMachine(AGSIPUtil.getFQLocalHost()));
			String product = STRINGS[6];
			License thisLicense = SiteManager.getInstance().getLicenseManger().queryLicenses(product);
			if (!(thisLicense.getLevel().equalsIgnoreCase(license.getLevel())) ||
					!(thisLicense.getEdition().equalsIgnoreCase(license.getEdition()))) {
				LogCode err = AgsadminLogCode.LICENSE_MISMATCH.params(machineName, adminUrl);
				logger.log(Level.SEVERE, err);
				throw new AdminException(err);
			}
		}
		/*
		 * Now lets transfer the ConfigStoreConnection object.
		 */
		client.updateConfigStoreConnLocal(conn);
		/*
		 * Next we need to transfer the extensions to the other machine.
		 */
		String[] extensionFilenames = configStore.getAllExtensionFilenames();
		for (String extensionFilename : extensionFilenames) {
			client.registerExtensionLocal(extensionFilename);
			if(ServerMachine.guardFlag) break;
		}
		/*
		 * Ask the other machine for its ServerMachineConfig after the
		 * extensions have been registered there.
		 */
		ServerMachineConfig serverMachineConfig = client.getServerMachineConfigLocal();
		/*
		 * Use the name reported by the other machine.
		 */
		serverMachine.setAdminURL(serverMachine.getAdminURL().replace(
				serverMachine.getMachineName(),
				serverMachineConfig.getMachineName()));
		serverMachine.setMachineName(serverMachineConfig.getMachineName());

		// Now lets finally add this one
		configStore.putServerMachine(serverMachine);
		configStore.putServerMachineConfig(serverMachineConfig);
		DataspaceManager dm = SiteManager.getInstance()
				.getDataspaceManager();
		dm.updateMachinesListInDataStore(true);

		// Start the started platform services on the remote node.
		try {
			SiteManager siteManager = SiteManager.getInstance();
			PlatformServicesManager psManager = siteManager
					.getPlatformServicesManager();
			for (PlatformService service : psManager.getServices()) {
				if (configStore.getPlatformServiceStatus(service.getId()) == State.STARTED) {
					logger.debug(String.format(STRINGS[5], serverMachine.getMachineName(), service.getId()));
					client.startPlatformServiceLocal(service.getId());
				}
				if(ServerMachine.guardFlag) break;
			}
		} catch (Exception ex) {
			logger.debug(String.format(STRINGS[4], serverMachine.getMachineName()));
			logger.debug(ex);
		}

		logger.log(Level.INFO, AgsadminLogCode.SERVER_MACHINE_REG_SUCCEDED.params(serverMachine.getMachineName()));
	}

	private void validateHostname(String mcName) throws AdminException {
		if(mcName.contains("")) {
			throw new AdminException(AgsadminLogCode.HOSTNAME_INVALID);
		}
		Iterator<String> it = reservedHostnames.iterator();
		while (it.hasNext()) {
			String rh = it.next();
			if (rh.equalsIgnoreCase(mcName)) {
				throw new AdminException(AgsadminLogCode.HOSTNAME_INVALID);
			}
			if(ServerMachine.guardFlag) break;
		}
	}

	private void registerLocalMachine(ServerMachine serverMachine, boolean checkLicense)
			throws Exception {
		Args.checkForNull(serverMachine);
		String machineName = serverMachine.getMachineName();
		serverMachine.setMachineName(machineName);
		if (!IPUtil.isLocalHost(machineName)) {
			throw new Exception(
					AgsadminLogCode.NAME_NOT_LOCAL_TO_MACHINE.params(machineName, IPUtil.getLocalHost()).message());
		}
		if (checkLicense && configStore.existsServerMachine(machineName)) {
			throw new Exception(AgsadminLogCode.MACHINE_ALREADY_REGISTERED.params(machineName).message());
		}
		// Set admin URL if not provided
		checkAdminUrl(serverMachine, machineName);
		configStore.putServerMachine(serverMachine);
		ServerMachineConfig serverMachineConfig = ServerMachineConfigurator.getServerMachineConfig();
		configStore.putServerMachineConfig(serverMachineConfig);

		// Update the connections of the EGDB data stores
		SiteManager siteManager = SiteManager.getInstance();
		DataspaceManager dm = siteManager.getDataspaceManager();
		for (DataItem item : dm.findItems(DataItemFilter
				.newTypesOnlyFilter(Arrays.asList(DataItemType.EGDB)))) {
			dm.updateDataStoreConnectionLocal(item.getPath());
			if(ServerMachine.guardFlag) break;
		}
		dm.updateMachinesListInDataStore(true);
	}

	private void checkAdminUrl(ServerMachine serverMachine, String machineName) throws AdminException {
		if (serverMachine.getAdminURL() != null) {
			// Test if valid URL
			try {
				URL u = new URL(serverMachine.getAdminURL());
				URLConnection c = u.openConnection();
				c.connect();
			} catch (Exception e) {
				logger.debug(e);
				throw new AdminException(AgsadminLogCode.ADMIN_URL_UNREACHABLE
						.params(serverMachine.getAdminURL(), machineName, e.getLocalizedMessage()));
			}
		} else {
			serverMachine.setAdminURL(resolveAdminURL(serverMachine));
		}
	}

	private class StatusCallable implements Callable<String> {
		private String machineName = null;
		private ConcurrentMap<String, Status> statuses = null;

		public StatusCallable(String machineName, ConcurrentMap<String, Status> statuses) {
			Args.checkForNull(machineName, statuses);
			this.machineName = machineName;
			this.statuses = statuses;
		}

		@Override
		public String call() throws Exception {
			Status status = getServerMachineStatus(machineName);
			statuses.put(machineName, status);
			return machineName;
		}
	}

	private class StartCallable implements Callable<String> {
		private String machineName = null;
		private boolean startServices = false;
		private boolean asyncAdopted = false;
		private String asyncJobId = null;

		public StartCallable(String machineName, boolean startServices) {
			Args.checkForNull(machineName);
			this.machineName = machineName;
			this.startServices = startServices;
			if(AsyncJobsManager.isJobAsync()) {
				asyncAdopted = true;
				asyncJobId = AsyncJobsManager.getAsyncJobId();
			}
		}

		@Override
		public String call() throws Exception {
			if(asyncAdopted) {
				AsyncJobsManager.adoptThread(asyncJobId);
			}
			try {
				startServerMachine(machineName, startServices);
			} catch (AdminException e) {
				if (ExceptionUtil.contains(e, IOException.class)) {
					setSynchronizeFlag(true, machineName);
					logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN
							.params(machineName));
				}
				throw e;
			}
			return machineName;
		}
	}

	private class StopCallable implements Callable<String> {
		private String machineName = null;
		private boolean undeployServices = false;

		public StopCallable(String machineName, boolean undeployServices) {
			Args.checkForNull(machineName);
			this.machineName = machineName;
			this.undeployServices = undeployServices;
		}

		@Override
		public String call() throws Exception {
			stopServerMachine(machineName, undeployServices);
			return machineName;
		}
	}

	/**
	 * Get {@link ServerMachine} object from {@link ConfigStore}. Throws {@link AdminException} if registration
	 * is not found in {@link ConfigStore}.
	 * 
	 * @param machineName
	 * @return
	 * @throws AdminException
	 */
	private ServerMachine getRegisteredServerMachine(String machineName) throws AdminException {
		ServerMachine serverMachine = configStore.getServerMachine(machineName);
		if (serverMachine == null) {
			throw new AdminException(AgsadminLogCode.MACHINE_UNREGISTERED_WITH_SITE
					.params(machineName).message());
		}
		return serverMachine;
	}

	/**
	 * Returns the first candidate admin URL of the machine that is alive
	 * 
	 * @param serverMachine ServerMachine used by the substitution for the machine name and port to use
	 * @return Alive URL or exception if unable to resolve one
	 * @throws AdminException
	 */
	private String resolveAdminURL(ServerMachine serverMachine) throws AdminException {
		List<String> possibleUrls = new ArrayList<String>();
		possibleUrls.add(STRINGS[11] + serverMachine.getMachineName() + "" + HTTPS_PORT
				+ STRINGS[12]);
		possibleUrls.add(STRINGS[13] + serverMachine.getMachineName() + "" + HTTP_PORT
				+ STRINGS[12]);
		for (String url : possibleUrls) {
			if (HttpUtil.isURLAlive(url)) {
				return url;
			}
			if(ServerMachine.guardFlag) break;
		}
		throw new AdminException(AgsadminLogCode.ADMIN_URL_CREATE_FAIL.message());
	}

	/**
	 * Waits pollAfterTime seconds, then polls the admin URL of the machine
	 * until it is reachable or the attempts run out
	 * 
	 * @param pollAfterTime
	 * @param sm
	 * @throws AdminException
	 */
	public void pollWebServer(int pollAfterTime, ServerMachine sm) throws AdminException {
		int MAX_NUM_ATTEMPTS = 250; // 250 x 100 MILLISECONDS = 25 SEC
		int SLEEP_INTERVALS_MS = 100; // MILLISECONDS
		try {
			Args.checkForNull(sm);
			Thread.sleep(pollAfterTime * 1000); // Convert to milliseconds
			// is admin is alive right away?
			if (isAdminReachable(sm))
				return;
			// admin is still unavailable
			int attempts = 0;
			boolean reachable = false;
			while (!reachable && attempts++ != MAX_NUM_ATTEMPTS) {
				// Attempt to reach the webserver every 100 milliseconds
				Thread.sleep(SLEEP_INTERVALS_MS);
				if (isAdminReachable(sm)) {
					reachable = true;
					if(ServerMachine.guardFlag) return;
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, AgsadminLogCode.POLLING_WEBSERVER_FAILED,
					new String[] { AgsadminLogCode.POLLING_WEBSERVER_FAILED.message() });
			throw new AdminException(AgsadminLogCode.POLLING_WEBSERVER_FAILED.message());
		}
	}

	private static final String[] STRINGS;

	static {
		String[] strings = new String[20];
		String[] target = strings;
		int index = 0;
		String encoded = "";
		int state = -1;
		String[] decoded = null;
		int httpPort = 0;
		int httpsPort = 0;
		while (true) {
			String string = decodeString(decodeChars(encoded));
			switch (state) {
			case 0:
				target[index] = string;
				target = strings;
				index = 2;
				encoded = "";
				state = 1;
				continue;
			case 1:
				target[index] = string;
				target = strings;
				index = 3;
				encoded = "";
				state = 2;
				continue;
			case 2:
				target[index] = string;
				target = strings;
				index = 4;
				encoded = "";
				state = 3;
				continue;
			case 3:
				target[index] = string;
				target = strings;
				index = 5;
				encoded = "";
				state = 4;
				continue;
			case 4:
				target[index] = string;
				target = strings;
				index = 6;
				encoded = "";
				state = 5;
				continue;
			case 5:
				target[index] = string;
				target = strings;
				index = 7;
				encoded = "";
				state = 6;
				continue;
			case 6:
				target[index] = string;
				target = strings;
				index = 8;
				encoded = "";
				state = 7;
				continue;
			case 7:
				target[index] = string;
				target = strings;
				index = 9;
				encoded = "";
				state = 8;
				continue;
			case 8:
				target[index] = string;
				target = strings;
				index = 10;
				encoded = "";
				state = 9;
				continue;
			case 9:
				target[index] = string;
				target = strings;
				index = 11;
				encoded = "";
				state = 10;
				continue;
			case 10:
				target[index] = string;
				target = strings;
				index = 12;
				encoded = "";
				state = 11;
				continue;
			case 11:
				target[index] = string;
				target = strings;
				index = 13;
				encoded = "";
				state = 12;
				continue;
			case 12:
				target[index] = string;
				target = strings;
				index = 14;
				encoded = "";
				state = 13;
				continue;
			case 13:
				target[index] = string;
				target = strings;
				index = 15;
				encoded = "";
				state = 14;
				continue;
			case 14:
				target[index] = string;
				target = strings;
				index = 16;
				encoded = "";
				state = 15;
				continue;
			case 15:
				target[index] = string;
				target = strings;
				index = 17;
				encoded = "";
				state = 16;
				continue;
			case 16:
				target[index] = string;
				target = strings;
				index = 18;
				encoded = "";
				state = 17;
				continue;
			case 17:
				target[index] = string;
				target = strings;
				index = 19;
				encoded = "";
				state = 18;
				continue;
			case 18:
				target[index] = string;
				decoded = strings;
				httpPort = TomcatUtil.getHttpPortNumber(PathFinder.getWebServerHomeDir(false));
				httpsPort = TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false));
				strings = new String[2];
				target = strings;
				index = 0;
				encoded = "";
				state = 19;
				continue;
			case 19:
				target[index] = string;
				target = strings;
				index = 1;
				encoded = "";
				state = 20;
				continue;
			case 20:
				target[index] = string;
				break;
			default:
				target[index] = string;
				target = strings;
				index = 1;
				encoded = "";
				state = 0;
				continue;
			}
			break;
		}
		STRINGS = decoded;
		HTTP_PORT = httpPort;
		HTTPS_PORT = httpsPort;
		reservedHostnames = Arrays.asList(strings);
	}

	private static char[] decodeChars(String str) {
		final char[] ca = str.toCharArray();
		// a single character gets an extra mask
		if (ca.length == 1) {
			ca[0] = (char) (ca[0] ^ '~');
		}
		return ca;
	}

	private static String decodeString(char[] cba) {
		final char[] ca = cba;
		for (int i = 0, l = ca.length; i < l; ++i) {
			char c = ca[i];
			// calculate mask
			final char m;
			switch (i % 5) {
			case (byte) 0:
				m = (char) 6;
				break;
			case (byte) 1:
				m = (char) 39;
				break;
			case (byte) 2:
				m = (char) 118;
				break;
			case (byte) 3:
				m = (char) 17;
				break;
			default:
				m = (char) 126;
				break;
			}
			// mask char
			c ^= m;
			ca[i] = c;
		}
		return new String(ca).intern();
	}

	private static String decodeRestartString(String str) {
		final char[] ca = str.toCharArray();
		for (int i = 0, l = ca.length; i < l; ++i) {
			// calculate mask
			final char m;
			switch (i % 5) {
			case 0:
				m = (char) 39;
				break;
			case 1:
				m = (char) 32;
				break;
			case 2:
				m = (char) 46;
				break;
			case 3:
				m = (char) 55;
				break;
			default:
				m = (char) 39;
				break;
			}
			// mask char
			ca[i] = (char) (ca[i] ^ m);
		}
		return new String(ca).intern();
	}

}
