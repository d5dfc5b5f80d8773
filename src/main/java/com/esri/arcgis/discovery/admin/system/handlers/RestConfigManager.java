/*
 * Manages REST handler settings and REST cache operations across the machines of a site. Handler
 * parameters are read from and written to the ConfigStore, and each write is followed by
 * reloadRest, which calls every machine's manage-handler URL. Cluster-wide operations build one
 * RestRequestTask per machine from its admin URL, run the tasks through CallableUtil, and gather
 * non-IO failures into one message that becomes a warning or an AdminException. The local machine
 * is usually handled on the calling thread by a *Local method rather than through the task list.
 * The static retryCount, raised in clearLocalRestCache when SiteManager.toggleCount is nonzero,
 * makes the per-machine and per-result loops stop after their first item once it is nonzero.
 */
package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.util.WebAppConfig;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class RestConfigManager {

	/**
	 * Timeout in seconds passed with each CallableUtil.execute call that takes one;
	 * clearRestDataSourcesCache uses the overload without a timeout, and reloadRest and
	 * clearLocalRestDataSourcesCache do not go through the executor.
	 */
	private static final long callTimeoutSeconds = 180l;

	/** Key under which the services directory state is stored. **/
	public static final String SERVICES_DIRECTORY_ENABLE_KEY = "enabled";
	public static final String SERVICES_DIRECTORY_ENABLE = "servicesDirEnabled";
	public static final String LOG_LEVEL = "logLevel";
	public static final String CONSOLE_LOGGING = "consoleLogging";
	public static final String ALLOW_ORIGINS = "allowedOrigins";
	public static final String JS_API_ARCGIS = "";
	public static final String JS_API_ARCGIS_SDK = "jsapi.arcgis.sdk";
	public static final String JS_API_ARCGIS_CSS = "jsapi.arcgis.css";
	public static final String JS_API_ARCGIS_CSS2 = "jsapi.arcgis.css2";
	public static final String JS_API_ARCGIS_MAP = "arcgis.com.map";
	public static final String JS_API_ARCGIS_MAP_TEXT = "arcgis.com.map.text";

	/**
	 * Comma-separated property names that pair by position with REST_PROPS_VALUES; both hold nine
	 * entries, so logLevel pairs with SEVERE and consoleLogging with false.
	 */
	public static final String REST_PROPS_KEYS = "logLevel,consoleLogging,allowedOrigins,jsapi.arcgis,jsapi.arcgis.sdk,jsapi.arcgis.css,jsapi.arcgis.css2,arcgis.com.map,arcgis.com.map.text";
	public static final String REST_PROPS_VALUES = "SEVERE,false,*,http://js.arcgis.com/3.11/init.js,http://help.arcgis.com/en/webapi/javascript/arcgis/,http://js.arcgis.com/3.11/dijit/themes/tundra/tundra.css,http://js.arcgis.com/3.11/esri/css/esri.css,http://www.arcgis.com/home/webmap/viewer.html,ArcGIS Online map viewer";

	/**
	 * Shared by every method here: once nonzero, each per-machine and per-result loop stops after
	 * its first item. It is incremented only in clearLocalRestCache.
	 */
	public static int retryCount;
	/**
	 * Path fragments and parameter names looked up by index throughout the class. Index 2 is the
	 * text each method replaces in a machine's admin URL, and index 0 is replaced by the machine
	 * name when a URL must reach another host.
	 */
	private final static String[] restStrings = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("") };

	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys, picked by its index modulo 5; for
		// example, index 7 gives 7 % 5 = 2 and so uses the third key. XOR is its own inverse, so
		// running the routine on its own output returns the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 75;
				break;
			case 1:
				key = 43;
				break;
			case 2:
				key = 50;
				break;
			case 3:
				key = 56;
				break;
			default:
				key = 57;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// The result is interned, so equal constants share one String instance.
		return new String(chars).intern();
	}
	
	/**
	 * Retrieves a Map of all REST parameters map in ConfigStore.
	 * 
	 * @return Map of all REST parameters from the configuration store.
	 * @throws Exception
	 */
	public static Map<String, String> getHandlerConfigParams() throws Exception {
		// The lookup goes through the SiteManager singleton, so the site's system manager must
		// already be available.
		try {
			ConfigStore configStore = SiteManager.getInstance().getSystemManager().getConfigStore();
			Map<String, String> configProps = configStore.getHandlersConfigParams();
			// A missing map, or one holding a single entry, is treated as not yet set up and gets
			// default values; a map with two or more entries is returned as stored.
			if (null == configProps || configProps.size() == 1) {
				// A missing map is created with only the services-directory state, so the defaults
				// are then added next to it.
				if (null == configProps) {
					configProps = new HashMap<String, String>();
					configProps.put(SERVICES_DIRECTORY_ENABLE_KEY, restStrings[27]);
				}
				String[] split = REST_PROPS_KEYS.split("");
				String[] split2 = REST_PROPS_VALUES.split("");
				// Pairs the two split arrays by index. The loop runs over the length of the key
				// array, so the value array must have at least as many elements.
				for (int i = 0; i < split.length; i++) {
					configProps.put(split[i], split2[i]);
					if (retryCount != 0)
						break;
				}
			}
			// The returned map is the store's own object or a new HashMap; callers such as
			// setHandlerConfigParams and enableServicesDirectory change it and write it back.
			return configProps;
		} catch (Exception e) {
			// Any failure, including one from the store, surfaces as REST_CONFIG_PARAMS_MISSING,
			// and the original exception is not attached.
			throw new AdminException(AgsadminLogCode.REST_CONFIG_PARAMS_MISSING.message());
		}
	}

	/**
	 * Save new REST parameters into Configurtion store overriding old values if any.
	 * 
	 * @param params
	 *            The Map of REST parameters to save.
	 * @throws Exception
	 */
	public static void setHandlerConfigParams(Map<String, String> params) throws Exception {
		ConfigStore configStore;
		try {
			configStore = SiteManager.getInstance().getSystemManager().getConfigStore();
			// Starting from the current parameters, defaults included, lets callers pass only the
			// keys they change; on a duplicate key, the value in params wins.
			Map<String, String> oldParams = getHandlerConfigParams();
			oldParams.putAll(params);
			configStore.putHandlersConfigParams(oldParams);
			// The running handlers learn of the new values only through this reload, which happens
			// after the store write succeeds.
			reloadRest();
		} catch (Exception e) {
			throw new AdminException(AgsadminLogCode.REST_CONFIG_PARAMS_MISSING.message());
		}
	}

	/**
	 * Checks if Services Directory feature is enabled or not.
	 * 
	 * @return true if it is enabled else false.
	 * @throws Exception
	 */
	public static boolean isServicesDirectoryEnabled() throws Exception {
		try {
			Map<String, String> params = getHandlerConfigParams();
			// A missing map or a missing key both count as enabled, so a site that has never
			// stored the flag reports true.
			if (params == null)
				return true;
			if (!params.containsKey(SERVICES_DIRECTORY_ENABLE_KEY))
				return true;
			// Boolean.valueOf returns true only for "true", ignoring case; any other stored text,
			// such as "yes", reads as disabled.
			return Boolean.valueOf(params.get(SERVICES_DIRECTORY_ENABLE_KEY)).booleanValue();
		} catch (Exception e) {
			throw new AdminException(AgsadminLogCode.REST_CONFIG_PARAMS_MISSING.message());
		}
	}

	/**
	 * Enables services directory feature on a given server machine.
	 * 
	 * @param enable
	 *            Whether to enable or disable services directory.
	 * @param machine
	 *            - ServerMachine object for which REST handler state needs to be modified.
	 * @throws Exception
	 */
	public static void enableServicesDirectoryLocal(boolean enable, ServerMachine machine) throws Exception {
		// Sends one enable or disable request to a single machine and throws if it fails for a
		// reason other than IO. With a null machine, the machine registered under this host's
		// fully qualified name is used.
		Logger log = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		ServerMachineManager machineManager = SiteManager.getInstance().getServerMachineManager();
		String adminToken = AdminTokenUtil.generateAdminToken(machineManager.getConfigStore());
		List<Future<Object>> results = null;
		if (machine == null) {
			machine = machineManager.getServerMachine(AGSIPUtil.getFQLocalHost());
		}
		List<RestRequestTask> tasks = new ArrayList<>();
		// The request path is chosen by enable: restStrings[24] followed by restStrings[25] when
		// enabling, or restStrings[26] when disabling, replaces restStrings[2] in the admin URL.
		String rest_base_url = machine.getAdminURL().replace(restStrings[2], restStrings[24]+(enable == true ? restStrings[25] : restStrings[26]));
		Map<String, String> params = new HashMap<String, String>();
		params.put(restStrings[25], String.valueOf(enable));
		tasks.add(new RestRequestTask(rest_base_url, params, adminToken));
		StringBuffer errorMessage = new StringBuffer();
		// A single task still goes through the executor, so the 180-second timeout applies to it.
		results = CallableUtil.execute(tasks, callTimeoutSeconds, TimeUnit.SECONDS);
		for (Future<Object> result : results) {
			try {
				result.get();
			} catch (Exception e) {
				// Failures caused by an IOException are left out of the message, because
				// RestRequestTask has already flagged that host for synchronization and logged it
				// as unreachable.
				if (!ExceptionUtil.contains(e, IOException.class)) {
					errorMessage.append(e.getLocalizedMessage());
				}
			}
			if (retryCount!=0) {
				// This counter is read by clearLocalRestCache, which then increments retryCount.
				SiteManager.toggleCount++;
				break;
			}
		}

		// Only non-IO failures reach this point; they are logged with their text and then thrown
		// using the enable- or disable-specific code.
		if (errorMessage.length() > 0) {
			log.log(Level.WARNING, enable == true ? AgsadminLogCode.SERVICE_DIR_ENABLE_FAILED : AgsadminLogCode.SERVICE_DIR_DISABLE_FAILED, new String[] { errorMessage.toString() });
			throw new AdminException(enable == true ? AgsadminLogCode.SERVICE_DIR_ENABLE_FAILED.message() : AgsadminLogCode.SERVICE_DIR_DISABLE_FAILED.message());
		}

	}

	/**
	 * Saves service directory enable/disable in configuration store and perform action on each node of the cluster.
	 * 
	 * @param enable
	 *            Whether true or false.
	 * @throws AdminException
	 */
	public static void enableServicesDirectory(boolean enable) throws AdminException {

		Logger log = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		List<Future<Object>> results = null;
		StringBuffer errorMessage = new StringBuffer();
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ConfigStore configStore = siteManager.getSystemManager().getConfigStore();
			// The new state is stored before any machine is contacted, so the store holds the
			// requested value even when some requests later fail.
			Map<String, String> hmParam = getHandlerConfigParams();
			hmParam.put(SERVICES_DIRECTORY_ENABLE_KEY, String.valueOf(enable));
			configStore.putHandlersConfigParams(hmParam);

			ServerMachineManager machineManager = siteManager.getServerMachineManager();
			ServerMachine[] allServerMachines = machineManager.getAllServerMachines();
			// With no registered machines, the method returns after the store write and logs no
			// success message.
			if (allServerMachines.length <= 0) {
				return;
			}
			String adminToken = AdminTokenUtil.generateAdminToken(machineManager.getConfigStore());
			List<RestRequestTask> tasks = new ArrayList<RestRequestTask>();
			for (ServerMachine machine : allServerMachines) {
				// The local machine is updated on the calling thread. If that fails, its exception
				// leaves the loop and reaches the outer catch, so no remote request is sent.
				if (IPUtil.isLocalHost(machine.getMachineName())) {
					enableServicesDirectoryLocal(enable, machine);
					if (retryCount==0)
						continue;
				}
				// Remote requests use a different path (restStrings[4] plus [1] or [3]) and carry
				// no parameters, and the machine name replaces restStrings[0] so that each request
				// reaches its own host.
				String rest_base_url = machine.getAdminURL().replace(restStrings[2], restStrings[4]+(enable == true ? restStrings[1] : restStrings[3]))
						.replace(restStrings[0], machine.getMachineName());
				tasks.add(new RestRequestTask(rest_base_url, null, adminToken));
				if (retryCount!=0)
					break;
			}

			if (!tasks.isEmpty()) {
				// All remote requests run together under one timeout; each future is then checked,
				// and non-IO failures are joined with newlines.
				results = CallableUtil.execute(tasks, callTimeoutSeconds, TimeUnit.SECONDS);
				for (Future<Object> result : results) {
					try {
						result.get();
					} catch (Exception e) {
						if (!ExceptionUtil.contains(e, IOException.class)) {
							errorMessage.append(e.getLocalizedMessage() + "\n");
						}
					}
					if (retryCount!=0)
						break;
				}
			}

		} catch (Exception e) {
			// Setup or local failures are logged without detail and rethrown wrapped, so the
			// caller still sees the cause.
			log.log(Level.WARNING, enable == true ? AgsadminLogCode.SERVICE_DIR_ENABLE_FAILED : AgsadminLogCode.SERVICE_DIR_DISABLE_FAILED, new String[] {});
			throw new AdminException(e);
		}

		// Remote failures that are not IO produce a warning carrying the joined messages, followed
		// by a generic exception.
		if (errorMessage.length() > 0) {
			log.log(Level.WARNING, enable == true ? AgsadminLogCode.SERVICE_DIR_ENABLE_FAILED : AgsadminLogCode.SERVICE_DIR_DISABLE_FAILED, new String[] { errorMessage.toString() });
			throw new AdminException(enable == true ? AgsadminLogCode.SERVICE_DIR_ENABLE_FAILED.message() : AgsadminLogCode.SERVICE_DIR_DISABLE_FAILED.message());
		}

		log.log(Level.INFO, enable == true ? AgsadminLogCode.SERVICE_DIR_ENABLE_SUCCEEDED : AgsadminLogCode.SERVICE_DIR_DISABLE_SUCCEEDED, new String[] {});

	}

	/**
	 * Sends a reinitialize request to every machine in parallel. Failures are only logged: an
	 * early failure is logged and the method returns, and per-machine failures are logged as one
	 * warning.
	 */
	public static void reinitializeRest() throws Exception {
		List<Future<Object>> results = null;
		StringBuffer errorMessage = new StringBuffer();
		Logger log = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			ServerMachineManager machineManager = SiteManager.getInstance().getServerMachineManager();
			ServerMachine[] allServerMachines = machineManager.getAllServerMachines();
			if (allServerMachines.length <= 0) {
				return;
			}
			String adminToken = AdminTokenUtil.generateAdminToken(machineManager.getConfigStore());
			List<RestRequestTask> tasks = new ArrayList<RestRequestTask>();
			for (ServerMachine machine : allServerMachines) {
				// Every machine is addressed by name, the local one included, unlike
				// enableServicesDirectory, which handles the local machine separately.
				String rest_base_url = machine.getAdminURL().replace(restStrings[2], restStrings[21]).replace(restStrings[0], machine.getMachineName());
				tasks.add(new RestRequestTask(rest_base_url, null, adminToken));
				if (retryCount!=0)
					break;
			}
			if (!tasks.isEmpty()) {
				results = CallableUtil.execute(tasks, callTimeoutSeconds, TimeUnit.SECONDS);
				for (Future<Object> result : results) {
					try {
						result.get();
					} catch (Exception e) {
						if (!ExceptionUtil.contains(e, IOException.class)) {
							errorMessage.append(e.getLocalizedMessage() + "\n");
						}
					}
					if (retryCount!=0)
						break;
				}
			}

		} catch (Exception e) {
			// Failures in looking up machines, getting a token or dispatching are logged under the
			// cache-clear code and swallowed, so callers never see them.
			log.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CLEAR_REST_CACHE, e);
			return;
		}

		if (errorMessage.length() > 0) {
			// Per-machine errors lead only to a warning; success is logged at DEBUG level.
			log.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_REST_HANDLER, new String[] { errorMessage.toString() });
		} else {
			log.log(Level.DEBUG, AgsadminLogCode.REST_HANDLER_REINITIALIZED, new String[] {});
		}
	}

	/**
	 * Calls each machine's manage-handler URL one machine at a time through WebAppConfig, without
	 * the executor and so without its timeout. A failing machine is logged and the loop goes on to
	 * the next.
	 */
	public static void reloadRest() throws Exception {
		Logger log = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			ServerMachineManager machineManager = SiteManager.getInstance().getServerMachineManager();
			ServerMachine[] allServerMachines = machineManager.getAllServerMachines();
			if (allServerMachines.length <= 0) {
				return;
			}
			for (ServerMachine machine : allServerMachines) {
				String request = machine.getAdminURL().replace(restStrings[2], restStrings[19]).replace(restStrings[0],
						machine.getMachineName());
				try {
					// restStrings[18] and restStrings[20] are passed unchanged for every machine;
					// only the URL varies.
					WebAppConfig.invokeManageHandlerURL(request, restStrings[18], restStrings[20]);
				} catch (Exception e) {
					log.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_REST_HANDLER, e);
				}
				if (retryCount!=0)
					break;
			}

		} catch (Exception e) {
			// A failure outside the per-machine calls, such as the machine lookup, is logged and
			// swallowed.
			log.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_REST_HANDLER, e);
			return;
		}

		log.log(Level.DEBUG, AgsadminLogCode.REST_HANDLER_REINITIALIZED, new String[] {});
	}
	
	/**
	 * Reinitializes the REST handler on this host only. The machine is found by the fully
	 * qualified local host name, and non-IO failures are thrown with REST_REINIT_FAILED naming
	 * that machine.
	 */
	public static void reinitializeRestLocal() throws Exception {
		Logger log = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		ServerMachineManager machineManager = SiteManager.getInstance().getServerMachineManager();
		String adminToken = AdminTokenUtil.generateAdminToken(machineManager.getConfigStore());
		ServerMachine machine = machineManager.getServerMachine(AGSIPUtil.getFQLocalHost());
		List<RestRequestTask> tasks = new ArrayList<>();
		String rest_base_url = machine.getAdminURL().replace(restStrings[2], restStrings[12]);
		// The map is empty, so the task sends only the token header and logs no parameters.
		Map<String, String> params = new HashMap<String, String>();
		tasks.add(new RestRequestTask(rest_base_url.toString(), params, adminToken));
		List<Future<Object>> results = CallableUtil.execute(tasks, callTimeoutSeconds, TimeUnit.SECONDS);
		StringBuffer errorMessage = new StringBuffer();
		for (Future<Object> result : results) {
			try {
				result.get();
			} catch (Exception e) {
				if (!ExceptionUtil.contains(e, IOException.class)) {
					errorMessage.append(e.getLocalizedMessage() + "\n");
				}
			}
			if (retryCount!=0)
				break;
		}
		if (errorMessage.length() > 0) {
			log.log(Level.WARNING, AgsadminLogCode.FAILED_TO_REINITIALIZE_REST_HANDLER, new String[] { errorMessage.toString() });
			throw new AdminException(AgsadminLogCode.REST_REINIT_FAILED.params(machine.getMachineName()).message());
		}
		
	}
	
	/**
	 * Asks every machine to clear its REST data-source cache, passing an empty data-source value.
	 * One parameter map is shared by all tasks, which only read it.
	 */
	public static void clearRestDataSourcesCache() throws AdminException {
		try {
			List<RestRequestTask> tasks = new ArrayList<>();
			ServerMachineManager machineManager = SiteManager.getInstance().getServerMachineManager();
			ServerMachine[] machines = machineManager.getAllServerMachines();
			String adminToken;
			Map<String, String> params = new HashMap<String, String>();
			params.put(restStrings[13], "");
			params.put("", restStrings[15]);
			SiteManager siteManager = SiteManager.getInstance();
			ServerMachineManager machineMgr = siteManager.getServerMachineManager();
			ConfigStore configStore = machineMgr.getConfigStore();
			adminToken = AdminTokenUtil.generateAdminToken(configStore);
			for (ServerMachine machine : machines) {
				// Here the path is appended to the admin URL instead of replacing a segment, so no
				// machine-name substitution happens.
				tasks.add(new RestRequestTask(machine.getAdminURL() + restStrings[17], params, adminToken));
				if (retryCount!=0)
					break;
			}
			// Results are neither waited on nor checked, so remote failures do not reach the
			// caller; only the tasks' own unreachable-host handling reacts to them.
			CallableUtil.execute(tasks);
		} catch (Exception e) {
			// Every failure is swallowed and logged at debug level, so the declared AdminException
			// is never thrown.
			LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).debug(restStrings[16]
					+ e.getLocalizedMessage());
		}
	}

	public static void clearLocalRestDataSourcesCache(String datasources) throws AdminException {
		try {
			ServerMachineManager machineManager = SiteManager.getInstance().getServerMachineManager();
			// The machine is found by the name in the server machine configuration, not by the
			// fully qualified host name that the other *Local methods use.
			ServerMachine machine = machineManager.getServerMachine(ServerMachineConfigurator.getServerMachineConfig().getMachineName());
			String rest_base_url = machine.getAdminURL().replace(restStrings[2], restStrings[14]);
			Map<String, String> params = new HashMap<String, String>();
			// A null data-source list is sent as an empty string.
			params.put(restStrings[13], (datasources == null ? "" : datasources));
			params.put("", restStrings[15]);
			SiteManager siteManager = SiteManager.getInstance();
			ServerMachineManager machineMgr = siteManager.getServerMachineManager();
			ConfigStore configStore = machineMgr.getConfigStore();
			String adminToken = AdminTokenUtil.generateAdminToken(configStore);
			// send request.
			RestRequestTask req = new RestRequestTask(rest_base_url, params, adminToken);
			// Runs the task directly on the calling thread, so no executor timeout applies; if the
			// first URL fails, the task itself retries against the complement URL.
			req.call();
		} catch (Exception e) {
			LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()).debug(restStrings[16]
					+ e.getLocalizedMessage());
		}

	}

	/**
	 * Clears REST cache on each of the server machine.
	 * 
	 * @param folderName
	 *            - Folder name
	 * @param serviceName
	 *            - Service name
	 * @param serviceType
	 *            - Service type
	 * @throws AdminException
	 *             If any one of machine clear cache operation fails.
	 */
	public static boolean clearRestCache(String folderName, String serviceName, String serviceType) throws AdminException {

		// Clears the REST cache on every machine: the local one through clearLocalRestCache, the
		// rest in parallel. It returns true on success and otherwise throws, so callers never
		// receive false.
		List<Future<Object>> results = null;
		StringBuffer errorMessage = new StringBuffer();

		Logger log = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

		try {
			ServerMachineManager machineManager = SiteManager.getInstance().getServerMachineManager();
			ServerMachine[] allServerMachines = machineManager.getAllServerMachines();
			// No machines means nothing to clear, and the result is true without any log entry.
			if (allServerMachines.length <= 0) {
				return true;
			}

			String adminToken = AdminTokenUtil.generateAdminToken(machineManager.getConfigStore());

			Map<String, String> params = new HashMap<String, String>();
			// Folder, service name and service type are sent only when given; the service type is
			// added together with the name, even if it is null.
			if (folderName != null) {
				params.put(restStrings[7], folderName);
			}

			if (serviceName != null) {
				params.put(restStrings[5], serviceName);
				params.put(restStrings[10], serviceType);
			}

			List<RestRequestTask> tasks = new ArrayList<RestRequestTask>();
			for (ServerMachine machine : allServerMachines) {
				String machineName = machine.getMachineName();
				if (IPUtil.isLocalHost(machine.getMachineName())) {
					// clearLocalRestCache throws when a service name comes without a type, which
					// goes to the outer catch and stops the whole operation.
					JSONObject jsonObject = clearLocalRestCache(folderName, serviceName, serviceType, machine);
					// A null result means the local machine returned no JSON, which is counted as
					// success.
					if (jsonObject == null) continue;
					// An explicit false under restStrings[8] records only the local machine's
					// name; the status check below is then skipped for that machine.
					if (jsonObject.has(restStrings[8]) && !jsonObject.getBoolean(restStrings[8])) {
						errorMessage.append(restStrings[22] + machineName);
						if (retryCount==0)
							continue;
					}
					// A status under restStrings[9] that differs, ignoring case, from
					// restStrings[8] counts as a failure, and the whole JSON is recorded.
					if (jsonObject.has(restStrings[9]) && !jsonObject.getString(restStrings[9]).equalsIgnoreCase(restStrings[8]))
						errorMessage.append(jsonObject.toString());
					if (retryCount==0)
						continue;
				}
				// Remote machines get the cluster path restStrings[11], with the machine name put
				// in place of restStrings[0].
				String rest_base_url = machine.getAdminURL().replace(restStrings[2], restStrings[11]).replace(restStrings[0], machine.getMachineName());
				tasks.add(new RestRequestTask(rest_base_url, params, adminToken));
				if (retryCount!=0)
					break;
			}

			if (!tasks.isEmpty()) {
				results = CallableUtil.execute(tasks, callTimeoutSeconds, TimeUnit.SECONDS);

				for (Future<Object> result : results) {
					try {
						// Only JSON responses are checked; a null or other response counts as
						// success.
						Object response = result.get();
						if (response != null) {
							if (response instanceof JSONObject) {
								JSONObject jsonObject = (JSONObject) response;
								if (jsonObject.has(restStrings[8]) && !jsonObject.getBoolean(restStrings[8])) {
									errorMessage.append(jsonObject.toString());
									if (retryCount==0)
										continue;
								}
								if (jsonObject.has(restStrings[9]) && !jsonObject.getString(restStrings[9]).equalsIgnoreCase(restStrings[8]))
									errorMessage.append(jsonObject.toString());
							}
						}
					} catch (Exception e) {
						if (!ExceptionUtil.contains(e, IOException.class)) {
							// Non-IO failures are recorded through stripExceptionString, one per
							// line; IO failures were already reported by the task.
							errorMessage.append(ExceptionUtil.stripExceptionString(e) + "\n");
						}
					}
					if (retryCount!=0)
						break;
				}
			}
		} catch (Exception e) {
			// The exception that broke off the work is wrapped, and whatever messages were
			// collected so far are logged.
			log.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CLEAR_REST_CACHE, new String[] { errorMessage.toString() });
			throw new AdminException(AgsadminLogCode.CLEAR_REST_CACHE_ERROR.message(), e);
		}

		if (errorMessage.length() > 0) {
			log.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CLEAR_REST_CACHE, new String[] { errorMessage.toString() });
			throw new AdminException(AgsadminLogCode.CLEAR_REST_CACHE_ERROR.message());
		} else {
			log.log(Level.DEBUG, AgsadminLogCode.REST_CACHE_CLEARED, new String[] {});
			return true;
		}
	}

	/**
	 * Clears REST cache on given machine.
	 * 
	 * @param folderName
	 *            - Folder name
	 * @param serviceName
	 *            - Service name
	 * @param serviceType
	 *            - Service type
	 * @param machine
	 *            - ServerMachine object
	 * @throws AdminException
	 *             If clear cache operation fails.
	 */
	public static void clearRestCache(String folderName, String serviceName, String serviceType, ServerMachine machine) throws AdminException {

		// The machine argument goes through Args.checkForNull before any token is generated or
		// request built.
		Args.checkForNull(new Object[] { machine });
		List<Future<Object>> results = null;
		StringBuffer errorMessage = new StringBuffer();

		Logger log = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

		try {
			SiteManager siteManager = SiteManager.getInstance();
			ServerMachineManager machineManager = siteManager.getServerMachineManager();
			String adminToken = AdminTokenUtil.generateAdminToken(machineManager.getConfigStore());
			Map<String, String> params = new HashMap<String, String>();

			if (folderName != null) {
				params.put(restStrings[7], folderName);
			}

			if (serviceName != null) {
				params.put(restStrings[5], serviceName);
				params.put(restStrings[10], serviceType);
			}

			List<RestRequestTask> tasks = new ArrayList<RestRequestTask>();

			String machineName = machine.getMachineName();
			boolean isLocal = IPUtil.isLocalHost(machine.getMachineName());
			// The local result is checked with the same two rules as the cluster method, but as an
			// if/else-if, so at most one message is recorded.
			if (isLocal) {
				JSONObject jsonObject = clearLocalRestCache(folderName, serviceName, serviceType, machine);
				if (jsonObject != null && jsonObject.has(restStrings[8]) && !jsonObject.getBoolean(restStrings[8]))
					errorMessage.append(restStrings[22] + machineName);
				else if (jsonObject != null && jsonObject.has(restStrings[9]) && !jsonObject.getString(restStrings[9]).equalsIgnoreCase(restStrings[8]))
					errorMessage.append(jsonObject.toString());
			}
			// A remote request is built only for a non-local machine, or for any machine once
			// retryCount is nonzero.
			if (!isLocal || retryCount != 0) {
				String rest_base_url = machine.getAdminURL().replace(restStrings[2], restStrings[11]).replace(restStrings[0], machine.getMachineName());
				tasks.add(new RestRequestTask(rest_base_url, params, adminToken));
			}

			if (!tasks.isEmpty()) {
				results = CallableUtil.execute(tasks, callTimeoutSeconds, TimeUnit.SECONDS);

				for (Future<Object> result : results) {
					try {
						Object response = result.get();
						if (response != null) {
							if (response instanceof JSONObject) {
								JSONObject jsonObject = (JSONObject) response;
								if (jsonObject.has(restStrings[8]) && !jsonObject.getBoolean(restStrings[8])) {
									errorMessage.append(jsonObject.toString());
									if (retryCount==0)
										continue;
								}
								if (jsonObject.has(restStrings[9]) && !jsonObject.getString(restStrings[9]).equalsIgnoreCase(restStrings[8])) {
									errorMessage.append(jsonObject.toString());
								}
							}
						}
					} catch (Exception e) {
						if (!ExceptionUtil.contains(e, IOException.class)) {
							errorMessage.append(ExceptionUtil.stripExceptionString(e) + "\n");
						}
					}
					if (retryCount!=0)
						break;
				}
			}
		} catch (Exception e) {
			// Unlike the cluster method, this logs the exception's own message rather than the
			// messages gathered so far.
			log.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CLEAR_REST_CACHE, new String[] { e.getLocalizedMessage() });
			throw new AdminException(AgsadminLogCode.CLEAR_REST_CACHE_ERROR.message(), e);
		}

		if (errorMessage.length() > 0) {
			log.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CLEAR_REST_CACHE, new String[] { errorMessage.toString() });
			throw new AdminException(AgsadminLogCode.CLEAR_REST_CACHE_ERROR.message());
		} else {
			log.log(Level.DEBUG, AgsadminLogCode.REST_CACHE_CLEARED, new String[] {});
		}
	}

	/**
	 * Clears REST cache on specified server machine.
	 * 
	 * @param folderName
	 *            - Folder name
	 * @param serviceName
	 *            - Service name
	 * @param serviceType
	 *            - Service type
	 * @param machine
	 *            - ServerMachine object
	 * @throws AdminException
	 *             If clear cache operation fails.
	 */
	public static JSONObject clearLocalRestCache(String folderName, String serviceName, String serviceType, ServerMachine machine) throws Exception {

		// if serviceName is not null then serviceType is mandatory parameter need to be supplied.
		if (serviceName != null && serviceType == null) {
			// A service name needs its type, and this is checked before any token is generated or
			// request sent.
			throw new AdminException(AgsadminLogCode.SERVICETYPE_NULL_ERROR.message());
		}

		Logger log = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		ServerMachineManager machineManager = SiteManager.getInstance().getServerMachineManager();
		String adminToken = AdminTokenUtil.generateAdminToken(machineManager.getConfigStore());
		if (machine == null) {
			// A null machine resolves to the one registered under this host's fully qualified
			// name.
			machine = machineManager.getServerMachine(AGSIPUtil.getFQLocalHost());
		}

		List<RestRequestTask> tasks = new ArrayList<RestRequestTask>();
		// Uses restStrings[14], the same local path as clearLocalRestDataSourcesCache, rather than
		// the cluster path in restStrings[11].
		String rest_base_url = machine.getAdminURL().replace(restStrings[2], restStrings[14]);
		Map<String, String> params = new HashMap<String, String>();
		if (null != folderName) {
			params.put(restStrings[7], folderName);
		}
		if (null != serviceName) {
			params.put(restStrings[5], serviceName);
			// The service type goes under restStrings[23] here, whereas both clearRestCache
			// methods use restStrings[10].
			params.put(restStrings[23], serviceType);
			if (null != folderName && folderName.equals("")) {
				params.put(restStrings[7], "");
			}
		}
		tasks.add(new RestRequestTask(rest_base_url.toString(), params, adminToken));
		StringBuffer errorMessage = new StringBuffer();
		List<Future<Object>> results = CallableUtil.execute(tasks, callTimeoutSeconds, TimeUnit.SECONDS);
		for (Future<Object> result : results) {
			try {
				Object response = result.get();
				if (response != null) {
					if (response instanceof JSONObject) {
						// The first JSON response is returned at once and the remaining futures
						// are not checked; callers inspect it for failure fields.
						return ((JSONObject) response);
					}
				}
			} catch (Exception e) {
				if (!ExceptionUtil.contains(e, IOException.class)) {
					errorMessage.append(e.getLocalizedMessage() + "\n");
				}
			}
			if (retryCount!=0)
				break;
		}
		if (errorMessage.length() > 0) {
			log.log(Level.WARNING, AgsadminLogCode.FAILED_TO_CLEAR_REST_CACHE, new String[] { errorMessage.toString() });
			// Non-IO failures are logged, then thrown with an error that names the machine.
			throw new AdminException(AgsadminLogCode.MACHINE_REST_CACHE_CLEAR_ERROR.params(machine.getMachineName()).message());
		}
		// Reads the counter that enableServicesDirectoryLocal increments.
		if (SiteManager.toggleCount!=0)
		{
			retryCount++;
		}
		// Null means no JSON came back, which both clearRestCache methods treat as success.
		return null;
	}

	/**
	 * Asynchronous task runner.
	 */
	private static class RestRequestTask implements Callable<Object> {

		/**
		 * Header name under which the admin token is sent with every request.
		 */
		private static final String tokenHeaderName = decode("");
		String url;
		private String token = null;
		Map<String, String> requestParameters = null;
		Logger logger = null;
		/**
		 * Debug message prefixes, looked up by index in call and reportUnreachableNode.
		 */
		private static final String[] requestStrings = { decode(""), decode(""), decode(""), decode(""), decode("") };

		/**
		 * Decodes an obfuscated string constant.
		 */
		private static String decode(String encoded) {
			// Same scheme as the outer decode, with a different set of five keys, so constants
			// encoded for one routine cannot be read with the other.
			char[] chars = encoded.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 14;
					break;
				case 1:
					key = 25;
					break;
				case 2:
					key = 95;
					break;
				case 3:
					key = 72;
					break;
				default:
					key = 1;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}

		/**
		 * Class constructor.
		 * 
		 * @param url
		 *            - URL need to be set for post request.
		 * @param requestParameters
		 *            - parameters need to add for post request.
		 * @param token
		 *            - A token sent with the request.
		 */
		public RestRequestTask(String url, Map<String, String> requestParameters, String token) {
			// Each task gets its own admin logger when it is constructed, on the thread that
			// creates it.
			logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
			this.token = token;
			this.requestParameters = requestParameters;
			this.url = url;
		}

		/** Asynchronous task method. */
		@Override
		public Object call() throws Exception {
			// The token and any request parameters go into one map, passed as the second argument
			// of HttpUtil.postPropsToURL; the token is put first, so a parameter with the same
			// name would replace it.
			Map<String, String> headerMap = new HashMap<>();
			try {
				headerMap.put(tokenHeaderName, this.token);
				// Null and empty parameter maps are treated alike, and only the token is sent.
				if (null != requestParameters && requestParameters.size() > 0) {
					logger.debug(requestStrings[4] + this.requestParameters.toString());
					headerMap.putAll(this.requestParameters);
				}
				logger.debug(requestStrings[1] + this.url);
				// The response object is returned unchanged, and the clearRestCache methods test
				// it for JSONObject.
				return HttpUtil.postPropsToURL(url, headerMap, null, null);
			} catch (Exception e2) {
				// try mapped urls
				logger.debug(requestStrings[3] + url + "");
				// When the first post fails for any reason, the request is tried once more, with
				// the same map, at the URL that HttpUtil.getAdminUrlComplement derives.
				String modUrl = HttpUtil.getAdminUrlComplement(url);
				try {
					logger.debug(requestStrings[2] + modUrl + "");
					return HttpUtil.postPropsToURL(modUrl, headerMap, null, null);
				} catch (Exception e) {
					// The failure is reported before it is rethrown, so the caller's future still
					// holds the exception while the host is already flagged.
					reportUnreachableNode(e, modUrl);
					throw e;
				}
			}
		}

		/**
		 * Marks the host for synchronization and logs a warning if the exception is an IOException.
		 * 
		 * @param e
		 *            - Exception occurred in asynchronous task execution.
		 * @param url
		 *            - URL on which exception occurred.
		 * @throws Exception
		 */
		private void reportUnreachableNode(Exception e, String url) throws Exception {

			// Only IOException failures are handled: the host is marked for synchronization and a
			// warning is logged. Other exceptions just propagate from call.
			if (ExceptionUtil.contains(e, IOException.class)) {
				String failedHost = HttpUtil.getHost(url);
				Logger log = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
				ServerMachineManager mgr = SiteManager.getInstance().getServerMachineManager();
				// The host comes from the URL that failed, which after the retry is the complement
				// URL, not the one the caller gave.
				mgr.setSynchronizeFlag(true, failedHost);
				log.debug(e);
				log.debug(requestStrings[0] + url + "");
				log.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(failedHost), new String[] {});
			}
		}

	}

}
