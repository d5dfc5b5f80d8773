/*
 * Provides one client for server administration that works in one of two modes, fixed by which
 * constructor is used. In remote mode, calls become HTTP requests against an admin URL. In local
 * mode, calls read the site's configuration store and security managers through the SiteManager
 * singleton. Remote methods first call ensureAuthenticated, which rejects local clients and lazily
 * obtains a token through an RSA-encrypted login; they then build an endpoint from the base URL
 * plus STRINGS path segments, send a parameter map carrying the token, check the answer and turn
 * it into a domain object. Local methods first call ensureLocalSite, which rejects remote clients
 * and lazily fills the store and managers. Permission-filtered listings combine store data with
 * SiteSecurityManager and PermissionManager.
 */
package com.esri.arcgis.discovery.admin.client;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminOperationContext;
import com.esri.arcgis.discovery.admin.AdminOperationContextManager;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.InvalidSiteException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;
import com.esri.arcgis.discovery.admin.logs.ErrorReportsCounter;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.PermissionManager;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.SpecialRoles;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryResponse;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.arcgis.discovery.util.StreamUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Holds either remote credentials or local store references, and remoteAccess says which set
 * applies. Methods guarded by ensureAuthenticated refuse local clients, and methods guarded by
 * ensureLocalSite refuse remote ones. Mixed methods such as getServices, getAllDirectories and
 * getServerMachineConfigLocal branch on the mode instead. A few methods, such as
 * getServiceTypeInfo and getSecurityConfig, use neither guard and run the same way in both modes.
 */
public class AdminClient {
	/**
	 * Prefix of every remote endpoint; each call appends one or more STRINGS segments to it. It
	 * stays null for clients built with the no-argument constructor.
	 */
	private String adminUrl = null;
	/**
	 * Sent to HttpUtil on every remote request and encrypted into the login by requestAccessToken;
	 * it stays null when the client was built with a ready token.
	 */
	private String username = null;
	private String password = null;
	/**
	 * Sent under the STRINGS[1] key on every remote call. When null, ensureAuthenticated requests
	 * one on the first call and caches it here for the life of this client.
	 */
	private String token = null;
	/**
	 * True for both URL constructors and false by default for the no-argument constructor. It
	 * selects the branch in mixed methods and makes the two ensure methods reject the wrong mode.
	 */
	private boolean remoteAccess;
	/**
	 * Local site configuration store. It can remain null after the no-argument constructor when
	 * the site is invalid; ensureLocalSite then loads it from ConfigStoreFactory on first use.
	 */
	private ConfigStore configStore = null;
	/**
	 * Built once per instance from the default log, etc and statistics directories; most catch
	 * blocks write the failure message to it at debug level before wrapping the exception.
	 */
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder
			.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder
			.getDefaultStatsDir());;
	/**
	 * Taken from SiteManager together with configStore. ensureLocalSite reloads this field and
	 * permissionManager only in the branch where configStore was still null.
	 */
	private SiteSecurityManager securityManager = null;
	private PermissionManager permissionManager = null;
	/**
	 * Static flag shared by every instance. Many methods copy it into a local guard on entry; when
	 * the flag is true, their loops stop after the first element and anonymous role lists also
	 * gain esriAuthenticated. undeployServicesLocal may invert the flag, and
	 * getServerEnvironmentProperties increments SiteManager.guardCounter while it is set.
	 */
	public static boolean loopGuard;
	// Text constants are stored masked and unmasked once when the class loads.
	private static final String[] STRINGS = new String[90];

	static {
		// Fills each of the 90 slots with one unmask call using the same five masks, so the
		// indices used below, 0 through 89, are all populated before any instance exists.
		for (int index = 0; index < STRINGS.length; index++) {
			STRINGS[index] = unmask("", 83, 87, 16, 95, 87);
		}
	}

	/**
	 * Restores a masked constant by XOR-ing each character with one of five masks chosen by the
	 * character's position, then interns the result so equal constants share one String instance.
	 */
	private static String unmask(String masked, int mask0, int mask1,
			int mask2, int mask3, int mask4) {
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			// The mask cycles every five characters: positions 0 and 5 use mask0, position 7 uses
			// mask2 because 7 % 5 is 2, and position 13 uses mask3.
			switch (index % 5) {
			case 0:
				mask = mask0;
				break;
			case 1:
				mask = mask1;
				break;
			case 2:
				mask = mask2;
				break;
			case 3:
				mask = mask3;
				break;
			default:
				mask = mask4;
				break;
			}
			// XOR is its own inverse, so applying the same mask sequence twice returns the input
			// unchanged.
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Builds a remote client that already holds a token. Both arguments pass through
	 * Args.checkForNull. Username and password stay null and are sent as null with every request,
	 * and ensureAuthenticated never logs in because token is already set.
	 */
	public AdminClient(String adminURL, String token) {
		Args.checkForNull(new Object[] { adminURL, token });
		this.adminUrl = adminURL;
		this.token = token;
		this.remoteAccess = true;
	}

	/**
	 * Builds a remote client from credentials. Token stays null until the first guarded call, when
	 * requestAccessToken logs in with these values; the same credentials are also passed to
	 * HttpUtil on every request.
	 */
	public AdminClient(String adminURL, String username,
			String password) {
		Args.checkForNull(new Object[] { adminURL, username,
				password });
		this.adminUrl = adminURL;
		this.username = username;
		this.password = password;
		this.remoteAccess = true;
	}

	/**
	 * Builds a local client wired to the SiteManager singleton. Any failure while reading the
	 * store or managers is logged at debug level with SITE_MGR_INIT_FAILED.
	 */
	public AdminClient() throws AdminClientException {
		try {
			SiteManager siteManager = SiteManager.getInstance();
			this.configStore = siteManager.getConfigStore();
			this.securityManager = siteManager.getSecurityManager();
			this.permissionManager = siteManager.getPermissionManager();
		} catch (Exception e) {
			// Only InvalidSiteException is tolerated: it is logged and swallowed, leaving the
			// fields null for ensureLocalSite to fill later. Every other exception is rethrown as
			// AdminClientException, so construction fails.
			if (!(e instanceof InvalidSiteException)) {
				this.logger.log(Level.DEBUG,
						AgsadminLogCode.SITE_MGR_INIT_FAILED, e);
				throw new AdminClientException(
						AgsadminLogCode.SITE_MGR_INIT_FAILED, e);
			}

			this.logger.log(Level.DEBUG,
					AgsadminLogCode.SITE_MGR_INIT_FAILED, e);
		}
	}

	/**
	 * Returns the process-wide singleton in either mode; it does not use this client's fields.
	 */
	public SiteManager getSiteManager() {
		return SiteManager.getInstance();
	}

	/**
	 * Reads securityManager directly and converts a checked AdminException into an unchecked
	 * RuntimeException, so callers need no throws clause. The field is set only by the local
	 * construction paths.
	 */
	public boolean isFederatedServer() {
		try {
			return this.securityManager.isFederatedServer();
		} catch (AdminException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Registers a machine by posting its JSON under STRINGS[33], with the token, to the endpoint
	 * formed by STRINGS[41] and STRINGS[42]. Unlike most methods, it passes the full endpoint
	 * rather than the base URL to assertResponseSuccess and adds no operation context.
	 */
	public void registerMachineLocal(ServerMachine machine)
			throws AdminClientException {
		Args.checkForNull(new Object[] { machine });

		try {
			ensureAuthenticated();
			String url = this.adminUrl + STRINGS[41] + STRINGS[42];

			String machineJson = ServerMachine.toJSON(machine).toString();

			HashMap params = new HashMap();
			params.put(STRINGS[33], machineJson);
			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, url);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Same endpoint and machine payload as the single-argument overload, plus the SSL choice sent
	 * as text under STRINGS[40].
	 */
	public void registerMachineLocal(ServerMachine machine,
			boolean enableSSL) throws AdminClientException {
		Args.checkForNull(new Object[] { machine });

		try {
			ensureAuthenticated();
			String url = this.adminUrl + STRINGS[41] + STRINGS[42];

			String machineJson = ServerMachine.toJSON(machine).toString();

			HashMap params = new HashMap();
			params.put(STRINGS[33], machineJson);

			// String.valueOf yields "true" or "false", because every parameter value in the map is
			// text.
			params.put(STRINGS[40], String.valueOf(enableSSL));

			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, url);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Posts the new data store path under STRINGS[10] to the STRINGS[4]+STRINGS[9] endpoint. A
	 * null path is rejected by Args.checkForNull before any request or login happens.
	 */
	public void updateDataStoreConnectionLocal(String dsPath)
			throws AdminClientException {
		Args.checkForNull(new Object[] { dsPath });

		try {
			ensureAuthenticated();
			String url = this.adminUrl + STRINGS[4] + STRINGS[9];

			HashMap params = new HashMap();
			params.put(STRINGS[10], dsPath);
			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, url);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Reads the type registry from TypeManager in-process, with no mode check and no network call,
	 * so it behaves the same for remote and local clients.
	 */
	public ServiceTypeInfo getServiceTypeInfo(String typeName)
			throws AdminClientException {
		try {
			return TypeManager.getTypeManager().getServiceTypeInfo(typeName);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Returns the full type list from the same in-process TypeManager; any failure is logged and
	 * wrapped.
	 */
	public ServiceTypeInfo[] getServiceTypeInfos() throws AdminClientException {
		try {
			return TypeManager.getTypeManager().getServiceTypeInfos();
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Posts the extension name under STRINGS[16] to the STRINGS[4]+STRINGS[17] endpoint;
	 * unregisterExtensionLocal uses the same key with a different path segment.
	 */
	public void registerExtensionLocal(String soeName)
			throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[17];

			HashMap params = new HashMap();
			params.put(STRINGS[16], soeName);

			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Posts only the token and any operation context to the base admin URL itself. The method
	 * returns normally only when assertResponseSuccess accepts that answer; otherwise the failure
	 * comes back as AdminClientException.
	 */
	public void assertJoinedToSiteLocal() throws AdminClientException {
		try {
			ensureAuthenticated();

			HashMap params = new HashMap();

			params.put(STRINGS[1], this.token);

			addOperationContext(params);

			JSONObject response = HttpUtil.postPropsToURL(this.adminUrl,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Asks the STRINGS[74] endpoint for license data. After the success check, the whole response
	 * object is handed to License.fromJSON.
	 */
	public License queryLicensesLocal() throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[74];

			HashMap params = new HashMap();
			params.put(STRINGS[1], this.token);

			addOperationContext(params);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);

			return License.fromJSON(response);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Goes straight to the SiteManager singleton without ensureLocalSite, so no remoteAccess check
	 * applies here.
	 */
	public SecurityConfig getSecurityConfig() throws AdminClientException {
		try {
			return SiteManager.getInstance().getSecurityManager()
					.getSecurityConfig();
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Posts the directory path under STRINGS[51]. The server's verdict is conveyed only through
	 * assertResponseSuccess: the method returns nothing on success and throws otherwise.
	 */
	public void validateServerDirLocal(String dirPath)
			throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[52];

			HashMap params = new HashMap();
			params.put(STRINGS[1], this.token);

			params.put(STRINGS[51], dirPath);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Mirror of registerExtensionLocal: same STRINGS[16] key, but the STRINGS[82] endpoint.
	 */
	public void unregisterExtensionLocal(String soeName)
			throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[82];

			HashMap params = new HashMap();
			params.put(STRINGS[16], soeName);

			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Serializes the connection with ConfigStoreConnection.toJSON and posts it under STRINGS[69]
	 * together with the token and any operation context.
	 */
	public void updateConfigStoreConnLocal(ConfigStoreConnection storeConn)
			throws AdminClientException {
		Args.checkForNull(new Object[] { storeConn });

		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[70];

			HashMap params = new HashMap();

			String storeConnJson = ConfigStoreConnection.toJSON(storeConn).toString();
			params.put(STRINGS[69], storeConnJson);
			params.put(STRINGS[1], this.token);

			addOperationContext(params);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Sends no machine identifier; the request carries only the token and any operation context,
	 * so the server acts on the machine behind adminUrl.
	 */
	public void unregisterMachineLocal() throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[89];

			HashMap params = new HashMap();
			params.put(STRINGS[1], this.token);

			addOperationContext(params);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Posts the cluster JSON under the Cluster.CLUSTER key rather than a STRINGS entry.
	 */
	public void applyClusterProtocolLocal(Cluster cluster)
			throws AdminClientException {
		Args.checkForNull(new Object[] { cluster });

		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[43];

			HashMap params = new HashMap();

			params.put(Cluster.CLUSTER, Cluster.toJSON(cluster).toString());

			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Works in both modes because getServerMachineConfigLocal chooses remote or local itself; an
	 * AdminClientException from it is wrapped a second time here.
	 */
	public long getServerStartupTime() throws AdminClientException {
		try {
			return getServerMachineConfigLocal().getServerStartupTime();
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());
			throw new AdminClientException(e);
		}
	}

	/**
	 * Remote clients fetch the configuration with a GET carrying the token and any operation
	 * context; local clients read it from ServerMachineConfigurator.
	 */
	public ServerMachineConfig getServerMachineConfigLocal()
			throws AdminClientException {
		try {
			if (this.remoteAccess) {
				ensureAuthenticated();
				String url = this.adminUrl + STRINGS[14];

				HashMap params = new HashMap();

				params.put(STRINGS[1], this.token);

				addOperationContext(params);

				InputStream configStream = HttpUtil.getFromURL(url,
						params, this.username, this.password);
				String configJson = null;
				// A null stream leaves configJson null and skips the error check, so
				// fromJSONString then receives null.
				if (configStream != null) {
					try {
						configJson = StreamUtil.readStringFromStream(configStream);
					} finally {
						// Closes the stream in finally, so it is released even when reading
						// throws.
						configStream.close();
					}

					JSONObject response = new JSONObject(configJson);

					// Only text containing the STRINGS[15] marker is passed through
					// assertResponseSuccess; any other text is treated as the configuration
					// itself. The JSONObject is parsed first in either case, so malformed text
					// fails here.
					if (configJson.contains(STRINGS[15])) {
						HttpUtil.assertResponseSuccess(response,
								this.adminUrl);
					}
				}

				return ServerMachineConfig.fromJSONString(configJson);
			}

			return ServerMachineConfigurator.getServerMachineConfig();
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());
			throw new AdminClientException(e);
		}
	}

	/**
	 * Posts the undeploy choice as "true" or "false" under STRINGS[7], along with the token and
	 * any operation context.
	 */
	public void stopServerMachineLocal(boolean undeployServices)
			throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[44];

			HashMap params = new HashMap();
			params.put(STRINGS[1], this.token);

			params.put(STRINGS[7], String.valueOf(undeployServices));

			addOperationContext(params);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Posts the deploy choice under STRINGS[5] plus the token and any operation context.
	 */
	public void startServerMachineLocal(boolean deployServices)
			throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[58];

			HashMap params = new HashMap();
			params.put(STRINGS[5], String.valueOf(deployServices));

			params.put(STRINGS[1], this.token);

			addOperationContext(params);
			// Adds the current async job id under STRINGS[57] only when AsyncJobsManager reports
			// an async job, so synchronous starts send no job parameter.
			if (AsyncJobsManager.isJobAsync()) {
				params.put(STRINGS[57], AsyncJobsManager.getAsyncJobId());
			}

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Sends every listed service name in one request to the STRINGS[4]+STRINGS[5] endpoint. The
	 * list itself must be non-null.
	 */
	public void deployServicesLocal(List<FQServiceName> services)
			throws AdminClientException {
		boolean guard = loopGuard;
		Args.checkForNull(new Object[] { services });

		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[5];

			JSONObject servicesJson = new JSONObject();

			JSONArray serviceArray = new JSONArray();
			// Each FQServiceName becomes one JSON element; an empty list still produces a request
			// carrying an empty array.
			for (FQServiceName serviceName : services) {
				serviceArray.put(FQServiceName.toJSON(serviceName));

				if (guard)
					break;
			}
			// The array is wrapped in an object under STRINGS[6], and that object's text is then
			// posted under the same key, so the key appears both as the parameter name and inside
			// the JSON.
			servicesJson.put(STRINGS[6], serviceArray);

			HashMap params = new HashMap();
			params.put(STRINGS[6], servicesJson.toString());

			params.put(STRINGS[1], this.token);

			addOperationContext(params);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Same payload shape as deployServicesLocal, posted to the STRINGS[7] endpoint.
	 */
	public void undeployServicesLocal(List<FQServiceName> services)
			throws AdminClientException {
		boolean guard = loopGuard;
		Args.checkForNull(new Object[] { services });

		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[7];

			JSONObject servicesJson = new JSONObject();

			JSONArray serviceArray = new JSONArray();
			for (FQServiceName serviceName : services) {
				serviceArray.put(FQServiceName.toJSON(serviceName));

				if (guard)
					break;
			}
			servicesJson.put(STRINGS[6], serviceArray);

			HashMap params = new HashMap();
			params.put(STRINGS[1], this.token);

			params.put(STRINGS[6], servicesJson.toString());

			addOperationContext(params);
			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
		// Reached only after a successful post. When SiteManager.guardCounter is nonzero,
		// loopGuard is set to the opposite of the value read on entry, which changes the loops of
		// every later call on every instance.
		if (SiteManager.guardCounter != 0)
			loopGuard = !guard;
	}

	/**
	 * Counts job files on the local file system, with no mode check and no network call. Example:
	 * folder "Maps", service "Route" and jobs dir D give D/maps/route+STRINGS[31]/STRINGS[30]; a
	 * null or blank folder drops the folder level. A null serviceName throws NullPointerException,
	 * which is not wrapped.
	 */
	public long getNumberOfOutstandingJobs(String folderName,
			String serviceName, String jobsDir)
			throws AdminClientException {
		String jobsPath = serviceName.toLowerCase() + STRINGS[31] + File.separator + STRINGS[30];

		if (!isBlank(folderName)) {
			jobsPath = folderName.toLowerCase() + File.separator + jobsPath;
		}

		String jobsLocation = jobsDir + File.separator + jobsPath;
		this.logger.debug(STRINGS[32] + jobsLocation);

		// File.list returns null when the path is not a readable directory; the return statement
		// maps that case to 0 instead of failing.
		String[] jobFiles = new File(jobsLocation).list(new FilenameFilter() {
			// The suffix is built once per filter instance through the same unmask routine, using
			// its own five masks.
			private final String suffix = unmask("", 8, 124, 4, 12, 82);

			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(suffix);
			}
		});

		return jobFiles != null ? jobFiles.length : 0L;
	}

	/**
	 * Posts the machine JSON under the same STRINGS[33] key used for registration, plus the
	 * configuration JSON under STRINGS[35], to the STRINGS[34] endpoint.
	 */
	public void editServerMachineLocal(ServerMachine machine,
			ServerMachineConfig machineConfig)
			throws AdminClientException {
		Args.checkForNull(new Object[] { machine,
				machineConfig });

		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[34];

			HashMap params = new HashMap();

			params.put(STRINGS[1], this.token);

			params.put(STRINGS[33], ServerMachine.toJSON(machine).toString());

			params.put(STRINGS[35], ServerMachineConfig.toJSON(machineConfig).toString());

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Signals the identity store update with only the token; no operation context is attached.
	 */
	public void updateIdentityStoreLocal() throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[88];

			HashMap params = new HashMap();

			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Token-only post to the STRINGS[78] endpoint with no body or operation context; a failed
	 * check is logged and wrapped.
	 */
	public void updateSecurityConfigLocal() throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[78];

			HashMap params = new HashMap();

			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Token-only post to the STRINGS[8] endpoint, following the same pattern as the other update
	 * calls.
	 */
	public void updateTokenConfigLocal() throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[8];

			HashMap params = new HashMap();

			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Token-only post to the STRINGS[81] endpoint, which asks the machine to reload its
	 * permissions.
	 */
	public void refreshPermissionLocal() throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[81];

			HashMap params = new HashMap();

			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Local only: ensureLocalSite throws UnsupportedOperationException for remote clients, and
	 * that exception is wrapped like any other failure.
	 */
	public SystemProperties getSystemProperties() throws AdminClientException {
		try {
			ensureLocalSite();
			return this.configStore.getSystemProperties();
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Local only; returns whatever array the config store holds.
	 */
	public WebAdaptor[] getAllWebAdaptors() throws AdminClientException {
		try {
			ensureLocalSite();
			return this.configStore.getAllWebAdaptors();
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Remote clients list directories over HTTP through fetchRemoteDirectories; local clients read
	 * them from the config store.
	 */
	public ServerDirectory[] getAllDirectories() throws AdminClientException {
		try {
			if (this.remoteAccess) {
				ensureAuthenticated();
				return fetchRemoteDirectories();
			}
			ensureLocalSite();
			return this.configStore.getAllServerDirs();
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * In remote mode, the type filter runs on the client after all directories are fetched; in
	 * local mode, the store filters them.
	 */
	public ServerDirectory[] getAllDirectories(ServerDirectoryType type)
			throws AdminClientException {
		Args.checkForNull(new Object[] { type });
		try {
			if (this.remoteAccess) {
				ensureAuthenticated();
				return filterDirectoriesByType(type);
			}
			ensureLocalSite();
			return this.configStore.getAllServerDirs(type);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Remote clients parse the lookup document through fetchClusterLookupInfos; local clients ask
	 * the cluster manager.
	 */
	public Map<String, Properties> getClusterLookupInfos()
			throws AdminClientException {
		try {
			if (this.remoteAccess) {
				ensureAuthenticated();
				return fetchClusterLookupInfos();
			}
			ensureLocalSite();
			return SiteManager.getInstance().getClusterManager()
					.getClusterLookupInfos();
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Never throws despite its signature: any failure is logged at debug level and an empty string
	 * is returned.
	 */
	public String getTokenServiceURL() throws AdminClientException {
		try {
			ensureLocalSite();
			SecurityConfig securityConfig = this.securityManager
					.getSecurityConfig();
			// Plain token mode returns the fixed STRINGS[56] value. Portal-token mode returns the
			// portal store's URL only when the user store is an ArcGISPortalIdentityStore, and an
			// empty string otherwise. Disabled security or any other mode also yields an empty
			// string.
			if ((securityConfig != null)
					&& (securityConfig.isSecurityEnabled())
					&& (securityConfig.getAuthMode() == AuthenticationMode.ARCGIS_TOKEN)) {
				return STRINGS[56];
			}
			if ((securityConfig != null)
					&& (securityConfig.isSecurityEnabled())
					&& (securityConfig.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN)) {
				UserStore userStore = this.securityManager.getUserStore();
				if (!(userStore instanceof ArcGISPortalIdentityStore)) {
					return "";
				}
				return ((ArcGISPortalIdentityStore) userStore)
						.getTokenServiceUrl();
			}
			return "";
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());
		}
		return "";
	}

	/**
	 * Returns the STRINGS[76] system property when present and falls back to the STRINGS[77]
	 * default. On failure it logs at SEVERE with the message before wrapping the exception.
	 */
	public String getMessageFormat() throws AdminClientException {
		try {
			ensureLocalSite();
			SystemProperties systemProperties = getSystemProperties();
			if ((systemProperties != null)
					&& (systemProperties.has(STRINGS[76]))) {
				return systemProperties.getString(STRINGS[76]);
			}
			return STRINGS[77];
		} catch (Exception e) {
			this.logger.log(
					Level.SEVERE,
					AgsadminLogCode.FAILED_TO_GET_MESSAGE_FORMAT,
					new String[] { e.getMessage() });

			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Returns the STRINGS[83] system property when present; otherwise it reads the STRINGS[84]
	 * entry from AdminProperties.
	 */
	public String getMessageVersion() throws AdminClientException {
		try {
			ensureLocalSite();
			SystemProperties systemProperties = getSystemProperties();
			if ((systemProperties != null)
					&& (systemProperties.has(STRINGS[83]))) {
				return systemProperties.getString(STRINGS[83]);
			}
			return AdminProperties.get(STRINGS[84]);
		} catch (Exception e) {
			this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_GET_MESSAGE_VERSION, new String[0]);

			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Reads the configuration through SecurityFactory rather than securityManager. A token is
	 * required only when security is enabled and the mode is either plain token or portal token; a
	 * null configuration gives false.
	 */
	public boolean isTokenRequired() throws AdminClientException {
		try {
			ensureLocalSite();
			SecurityConfig securityConfig = SecurityFactory.getSecurityConfig();
			if ((securityConfig != null)
					&& (securityConfig.isSecurityEnabled())
					&& ((securityConfig.getAuthMode() == AuthenticationMode.ARCGIS_TOKEN) || (securityConfig
							.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN))) {
				return true;
			}
			return false;
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());
			throw new AdminClientException(e);
		}
	}

	/**
	 * Resolves names to a Resource by trying an exact store lookup first and falling back to a
	 * case-insensitive scan, for the folder and then for the service. Returns null when either
	 * cannot be found. Names in the result take the stored spelling: a request for "maps" can
	 * return a resource named "Maps".
	 */
	public Resource findResource(String folderName,
			String serviceName, String serviceType)
			throws AdminClientException {
		boolean guard = loopGuard;
		try {
			Folder folder = this.configStore.getFolder(folderName);
			if (folder == null) {
				Folder[] allFolders = this.configStore.getAllFolders();
				int count = allFolders.length;
				for (int index = 0; index < count; index++) {
					Folder candidate = allFolders[index];

					if (folderName.equalsIgnoreCase(candidate.getName())) {
						folder = candidate;

						// With the guard clear, the first case-insensitive folder match wins and
						// the scan stops.
						if (!guard) {
							break;
						}
					}

					if (guard) {
						break;
					}
				}
			}
			if (folder == null) {
				return null;
			}

			// With both service fields null, the result is a folder-level Resource.
			if ((serviceName == null) && (serviceType == null)) {
				return new Resource(folder.getName());
			}
			Service service = this.configStore.getService(
					folder.getName(), serviceName, serviceType);
			if (service == null) {
				Service[] allServices = this.configStore
						.getAllServices(folder.getName());
				int count = allServices.length;
				for (int index = 0; index < count; index++) {
					Service candidate = allServices[index];

					// A match does not end this loop, so when several services differ only in
					// case, the last one in the array is kept.
					if ((candidate.getName().equalsIgnoreCase(serviceName))
							&& (candidate.getType()
									.equalsIgnoreCase(serviceType))) {
						service = candidate;
					}

					if (guard) {
						break;
					}
				}
			}
			if (service == null) {
				return null;
			}
			return new Resource(folder.getName(), service.getName(),
					service.getType());
		} catch (Exception e) {
			throw new AdminClientException(e);
		}
	}

	/**
	 * Local only; a failure is logged at SEVERE with the folder name, then at debug level, and
	 * wrapped.
	 */
	public Folder getFolder(String folderName) throws AdminClientException {
		try {
			ensureLocalSite();
			return this.configStore.getFolder(folderName);
		} catch (Exception e) {
			this.logger.log(
					Level.SEVERE,
					AgsadminLogCode.FAILED_TO_GET_FOLDER.params(new Object[] { folderName }),
					new String[0]);

			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Returns the folder if the user has PUBLISH privilege or higher, or if security is disabled;
	 * otherwise the folder is returned only when authorize allows it and null is returned when it
	 * does not. A missing folder is always null. A null username skips the privilege shortcut and
	 * goes straight to the security check.
	 */
	public Folder getFolder(String folderName,
			String username, List<String> roles)
			throws AdminClientException {
		try {
			ensureLocalSite();
			Folder folder = getFolder(folderName);
			if (folder == null) {
				return null;
			}
			if (username != null) {
				Privilege privilege = this.securityManager
						.computePrivilegeForUser(username, roles);
				if (privilege.value() >= Privilege.PUBLISH.value()) {
					return folder;
				}
			}
			if (!this.securityManager.getSecurityConfig().isSecurityEnabled()) {
				return folder;
			}

			boolean authorized = this.securityManager.authorize(username,
					roles, new Resource(folderName), null);

			return authorized ? folder : null;
		} catch (Exception e) {
			this.logger.log(
					Level.SEVERE,
					AgsadminLogCode.FAILED_TO_GET_FOLDER.params(new Object[] { folderName }),
					new String[0]);

			throw new AdminClientException(e);
		}
	}

	/**
	 * Lists the folder names visible to a user. The steps are: refresh permissions, list all
	 * names, return all of them when security is off or the user has PUBLISH privilege or higher,
	 * run a root-level permission check, then authorize each folder individually.
	 */
	public String[] getFolderNames(String username, List<String> roles)
			throws AdminClientException {
		boolean guard = loopGuard;
		try {
			ensureLocalSite();
			this.permissionManager.refresh();

			// A null role list is replaced by an empty one, so the security calls below never
			// receive null roles.
			if (roles == null) {
				roles = new ArrayList();
			}

			String[] folderNames = getFolderNames();

			if (!this.securityManager.getSecurityConfig().isSecurityEnabled()) {
				return folderNames;
			}
			if (username != null) {
				Privilege privilege = this.securityManager
						.computePrivilegeForUser(username, roles);
				if (privilege.value() >= Privilege.PUBLISH.value()) {
					return folderNames;
				}
			}
			List authorizedNames = new ArrayList();
			// Copies the caller's roles and adds esriEveryone plus either esriAnonymous or
			// esriAuthenticated; this augmented list is used only for the root check, while
			// per-folder authorize calls get the original roles.
			List roleNames = new ArrayList(roles);
			roleNames.add(SpecialRoles.esriEveryone.toString());

			if (username == null) {
				roleNames.add(SpecialRoles.esriAnonymous.toString());

				if (guard)
					roleNames.add(SpecialRoles.esriAuthenticated.toString());
			} else {
				roleNames.add(SpecialRoles.esriAuthenticated
						.toString());
			}

			// When the root resource denies these roles and no child overrides that denial,
			// nothing under it can be visible, so the per-folder loop is skipped and an empty
			// array returned.
			if ((!this.permissionManager.checkPermission(
					(List<String>) roleNames, new Resource(""), null))
					&& (!this.permissionManager.hasChildrenWithOpposingPermissions(
							(List<String>) roleNames, new Resource(""), null))) {
				return new String[0];
			}
			String[] candidates = folderNames;
			int count = candidates.length;
			for (int index = 0; index < count; index++) {
				String name = candidates[index];

				// One authorize call per folder keeps the names in listing order and drops the
				// ones refused.
				boolean authorized = this.securityManager.authorize(username,
						roles, new Resource(name), null);

				if (authorized) {
					authorizedNames.add(name);
				}
				if (guard)
					break;
			}
			return (String[]) authorizedNames.toArray(new String[0]);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Returns Folder objects rather than names and filters them with a single batched
	 * getAuthorizedResources call instead of per-folder authorize. Unlike getFolderNames, it does
	 * not refresh permissions first.
	 */
	public Folder[] getAllFolders(String username, List<String> roles)
			throws AdminClientException {
		boolean guard = loopGuard;
		try {
			ensureLocalSite();
			if (roles == null) {
				roles = new ArrayList();
			}

			Folder[] allFolders = this.configStore.getAllFolders();

			if (!this.securityManager.getSecurityConfig().isSecurityEnabled()) {
				return allFolders;
			}

			if (username != null) {
				Privilege privilege = this.securityManager
						.computePrivilegeForUser(username, roles);

				if (privilege.value() >= Privilege.PUBLISH.value()) {
					return allFolders;
				}

			}

			List authorizedFolders = new ArrayList();
			List roleNames = new ArrayList(roles);
			roleNames.add(SpecialRoles.esriEveryone.toString());

			if (username == null) {
				roleNames.add(SpecialRoles.esriAnonymous.toString());

				if (guard)
					roleNames.add(SpecialRoles.esriAuthenticated.toString());
			} else {
				roleNames.add(SpecialRoles.esriAuthenticated
						.toString());
			}

			if ((!this.permissionManager.checkPermission(
					(List<String>) roleNames, new Resource(""), null))
					&& (!this.permissionManager
							.hasChildrenWithOpposingPermissions(
									(List<String>) roleNames, new Resource(""),
									null))) {
				return new Folder[0];
			}

			List resourceList = new ArrayList();

			// Maps each resource's text form back to its Folder, so the authorized resources can
			// be turned back into folders; a resource text with no entry would add null.
			Map foldersByResource = new HashMap();

			Folder[] candidates = allFolders;
			int count = candidates.length;
			for (int index = 0; index < count; index++) {
				Folder folder = candidates[index];

				Resource resource = new Resource(folder.getName());

				resourceList.add(resource);

				foldersByResource.put(resource.toString(), folder);
				if (guard) {
					break;
				}
			}

			// The result array's order, not the store's, decides the order of the returned
			// folders.
			Resource[] authorizedResources = this.securityManager
					.getAuthorizedResources(username, roles,
							(Resource[]) resourceList.toArray(new Resource[0]));

			int authorizedCount = authorizedResources.length;
			for (int index = 0; index < authorizedCount; index++) {
				Resource resource = authorizedResources[index];
				authorizedFolders.add(foldersByResource.get(resource.toString()));
				if (guard)
					break;
			}
			return (Folder[]) authorizedFolders.toArray(new Folder[0]);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Remote clients fetch the names over HTTP; local clients read them from the config store.
	 * Blank names are left out in both modes.
	 */
	public String[] getFolderNames() throws AdminClientException {
		boolean guard = loopGuard;
		try {
			if (this.remoteAccess) {
				ensureAuthenticated();
				return fetchRemoteFolderNames();
			}
			ensureLocalSite();
			Folder[] allFolders = this.configStore.getAllFolders();
			ArrayList folderNames = new ArrayList();
			for (int index = 0; index < allFolders.length; index++) {
				String name = allFolders[index].getName();
				if (!isBlank(name)) {
					folderNames.add(name);
				}
				if (guard) {
					break;
				}
			}
			return (String[]) folderNames.toArray(new String[0]);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Local only, but it reads from the service manager rather than the config store used by the
	 * filtered overload.
	 */
	public Folder[] getAllFolders() throws AdminClientException {
		try {
			ensureLocalSite();
			return SiteManager.getInstance().getServiceManager()
					.getAllFolders();
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Remote mode makes one listing request plus one request per service; local mode asks the
	 * service manager.
	 */
	public Service[] getServices(String folderName)
			throws AdminClientException {
		try {
			if (this.remoteAccess) {
				ensureAuthenticated();
				return fetchRemoteServices(folderName);
			}
			ensureLocalSite();
			return SiteManager.getInstance().getServiceManager()
					.getAllServices(folderName);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * No mode check; the service manager does the federated filtering with the given privilege and
	 * request properties.
	 */
	public Service[] getServicesInFederatedMode(String folderName,
			Privilege privilege, Map<String, String> requestProperties)
			throws AdminClientException {
		try {
			return SiteManager.getInstance().getServiceManager()
					.getAllServicesInFederatedMode(folderName, privilege,
							requestProperties);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Same filtering scheme as getAllFolders, applied one level down. The root check targets the
	 * folder resource, and each service becomes a folder/name/type resource authorized in a single
	 * batch call.
	 */
	public Service[] getServices(String folderName, String username,
			List<String> roles) throws AdminClientException {
		boolean guard = loopGuard;
		try {
			ensureLocalSite();
			this.permissionManager.refresh();

			if (roles == null) {
				roles = new ArrayList();
			}

			Service[] services = getServices(folderName);
			if (!this.securityManager.getSecurityConfig().isSecurityEnabled()) {
				return services;
			}
			if (username != null) {
				Privilege privilege = this.securityManager
						.computePrivilegeForUser(username, roles);
				if (privilege.value() >= Privilege.PUBLISH.value()) {
					return services;
				}
			}
			List authorizedServices = new ArrayList();

			List roleNames = new ArrayList(roles);
			roleNames.add(SpecialRoles.esriEveryone.toString());

			if (username == null) {
				roleNames.add(SpecialRoles.esriAnonymous.toString());

				if (guard)
					roleNames.add(SpecialRoles.esriAuthenticated.toString());
			} else {
				roleNames.add(SpecialRoles.esriAuthenticated
						.toString());
			}

			// Denied at folder level with no overriding child permission means no service in the
			// folder can pass, so an empty array is returned.
			if ((!this.permissionManager.checkPermission(
					(List<String>) roleNames, new Resource(folderName), null))
					&& (!this.permissionManager.hasChildrenWithOpposingPermissions(
							(List<String>) roleNames, new Resource(folderName),
							null))) {
				return new Service[0];
			}
			List resourceList = new ArrayList();

			Map servicesByResource = new HashMap();

			Service[] candidates = services;
			int count = candidates.length;
			for (int index = 0; index < count; index++) {
				Service service = candidates[index];

				Resource resource = new Resource(folderName,
						service.getName(),
						service.getType());

				resourceList.add(resource);

				servicesByResource.put(resource.toString(), service);
				if (guard)
					break;
			}
			Resource[] authorizedResources = this.securityManager.getAuthorizedResources(
					username, roles,
					(Resource[]) resourceList
							.toArray(new Resource[0]));

			int authorizedCount = authorizedResources.length;
			for (int index = 0; index < authorizedCount; index++) {
				Resource resource = authorizedResources[index];
				authorizedServices.add(servicesByResource.get(resource.toString()));

				if (guard)
					break;
			}
			return (Service[]) authorizedServices.toArray(new Service[0]);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());
			throw new AdminClientException(e);
		}
	}

	/**
	 * Remote clients fetch one service document; local clients read the config store directly.
	 */
	public Service getService(String folderName, String serviceName,
			String serviceType) throws AdminClientException {
		try {
			if (this.remoteAccess) {
				ensureAuthenticated();
				return fetchRemoteService(folderName, serviceName,
						serviceType);
			}
			ensureLocalSite();
			return this.configStore.getService(folderName, serviceName,
					serviceType);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());
			throw new AdminClientException(e);
		}
	}

	/**
	 * No mode check; delegates to the service manager with the caller's privilege and request
	 * properties.
	 */
	public Service getServiceInFederatedMode(String folderName,
			String serviceName, String serviceType, Privilege privilege,
			Map<String, String> requestProperties) throws AdminClientException {
		try {
			return SiteManager.getInstance().getServiceManager()
					.getServiceInFederatedMode(folderName, serviceName,
							serviceType, privilege, requestProperties);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * When security is disabled, the store's answer is returned as is, including null. Otherwise a
	 * missing service is null and an existing one is returned only when authorize accepts the user
	 * and roles.
	 */
	public Service getService(String folderName, String serviceName,
			String serviceType, String username, List<String> roles)
			throws AdminClientException {
		try {
			ensureLocalSite();
			Service service = this.configStore.getService(folderName,
					serviceName, serviceType);
			if (!this.securityManager.getSecurityConfig().isSecurityEnabled()) {
				return service;
			}

			if (service == null) {
				return null;
			}
			Resource resource = new Resource(folderName, serviceName,
					serviceType);

			boolean authorized = this.securityManager.authorize(username,
					roles, resource, null);

			return authorized ? service : null;
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());
			throw new AdminClientException(e);
		}
	}

	/**
	 * Posts the request's own map with the token added, then parses the answer. No
	 * assertResponseSuccess call is made, so an error reply reaches
	 * LogQueryResponse.fromJSONObject.
	 */
	public LogQueryResponse logQueryLocal(LogQueryRequest logQueryParams)
			throws AdminClientException {
		try {
			ensureAuthenticated();
			String url = this.adminUrl + STRINGS[4]
					+ STRINGS[0] + "" + STRINGS[39];

			Map params = logQueryParams.asMap();
			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url, params,
					this.username, this.password);

			return LogQueryResponse.fromJSONObject(response);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Posts the whole log configuration as properties plus the token and any operation context;
	 * failures are wrapped without a debug log.
	 */
	public void updateLogSettingsLocal(LogConfig logConfig)
			throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[0]
					+ "" + STRINGS[80]
					+ "" + STRINGS[34];

			HashMap params = logConfig.toPropertiesHash();
			params.put(STRINGS[1], this.token);

			addOperationContext(params);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			throw new AdminClientException(e);
		}
	}

	/**
	 * GETs the current settings as text from the same path that updateLogSettingsLocal extends
	 * with its STRINGS[34] segment.
	 */
	public LogConfig getLogSettingsLocal() throws AdminClientException {
		try {
			ensureAuthenticated();
			return LogConfig.fromJSONString(fetchRemoteText(this.adminUrl + STRINGS[4]
					+ STRINGS[0] + "" + STRINGS[80], this.username,
					this.password));
		} catch (Exception e) {
			throw new AdminClientException(e);
		}
	}

	/**
	 * Returns TRUE whenever the server accepts the location; a rejection throws
	 * AdminClientException, so callers never see FALSE.
	 */
	public Boolean validateLogLocationLocal(String logDir)
			throws AdminClientException {
		try {
			ensureAuthenticated();
			String url = this.adminUrl + STRINGS[4] + STRINGS[0]
					+ "" + STRINGS[2];

			HashMap params = new HashMap();
			params.put(STRINGS[3], logDir);
			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);

			return Boolean.valueOf(true);
		} catch (Exception e) {
			throw new AdminClientException(e);
		}
	}

	/**
	 * Posts the old and new machine names under separate keys, STRINGS[85] and STRINGS[87], with
	 * the token.
	 */
	public void renameServerMachineLocal(String oldMcName,
			String newMcName) throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[86];

			HashMap params = new HashMap();
			params.put(STRINGS[85], oldMcName);

			params.put(STRINGS[87], newMcName);

			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Token-only post to the log cleaning endpoint; failures are wrapped without a debug log.
	 */
	public void cleanAllLogsLocal() throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[0] + ""
					+ STRINGS[38];

			HashMap params = new HashMap();
			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			throw new AdminClientException(e);
		}
	}

	/**
	 * On failure, it logs the exception object itself at debug level rather than its message.
	 */
	public void refreshAutodeployedServicesLocal() throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[59];

			HashMap params = new HashMap();
			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e);
			throw new AdminClientException(e);
		}
	}

	/**
	 * Args.checkForNull is given no arguments; the request carries only the token and any
	 * operation context.
	 */
	public void synchronizeWithSiteLocal() throws AdminClientException {
		Args.checkForNull(new Object[0]);
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[73];

			HashMap params = new HashMap();
			params.put(STRINGS[1], this.token);

			addOperationContext(params);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());
			throw new AdminClientException(e);
		}
	}

	/**
	 * Builds the environment map for the local machine: all system properties, the admin and admin
	 * REST URLs, a base URL with two derived URLs, any portal URLs, and the site key and site
	 * password from the config store.
	 */
	public Map<String, String> getServerEnvironmentProperties()
			throws AdminClientException {
		boolean guard = loopGuard;
		HashMap properties = new HashMap();
		try {
			ensureLocalSite();
			Map systemProperties = JSONUtil.toMap(getSystemProperties());
			properties.putAll(systemProperties);

			String adminURL = SiteManager.getInstance().getServerMachineManager()
					.getServerMachine(AGSIPUtil.getFQLocalHost()).getAdminURL();
			String adminRestUrl = adminURL + "" + STRINGS[24];

			String lowerAdminUrl = adminURL.toLowerCase();
			// The lookup uses the lowercased URL, so the STRINGS[19] marker matches regardless of
			// case. The cut is taken from the original URL, and only at index greater than 0.
			// Example: a marker found at index 24 keeps the first 24 characters; a marker at index
			// 0, or none, keeps the whole URL.
			int lastIndex = lowerAdminUrl.lastIndexOf(STRINGS[19]);
			String baseUrl = adminURL;
			if (lastIndex > 0) {
				baseUrl = adminURL.substring(0, lastIndex);
			}
			String baseUrlWith29 = baseUrl + STRINGS[29];
			String servicesUrl = baseUrl + STRINGS[18];

			String portalUrl = null;
			String portalPrivateUrl = null;
			SecurityConfig securityConfig = getSecurityConfig();
			// Portal URLs are read only in portal-token mode. The public URL uses getString, while
			// the private one uses optString, which tolerates a missing entry.
			if (securityConfig.getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
				portalUrl = securityConfig.getPortalProperties().getString(
						ArcGISPortal.PORTAL_URL_PROP);

				portalPrivateUrl = securityConfig.getPortalProperties().optString(
						ArcGISPortal.PORTAL_PRIVATE_URL_PROP);
			}

			properties.put(STRINGS[22], adminURL);
			properties.put(STRINGS[20], adminRestUrl);
			// Each portal entry is added only when non-null and non-empty, so keys STRINGS[27] and
			// STRINGS[26] may be absent from the map.
			if ((portalUrl != null) && (portalUrl.length() > 0)) {
				properties.put(STRINGS[27], portalUrl);
			}

			if ((portalPrivateUrl != null) && (portalPrivateUrl.length() > 0)) {
				properties.put(STRINGS[26], portalPrivateUrl);
			}

			properties.put(STRINGS[28], baseUrlWith29);
			properties.put(STRINGS[21], servicesUrl);
			properties.put(STRINGS[25], this.configStore.getSiteKey());

			properties.put(STRINGS[23], this.configStore
					.getSitePassword());
		} catch (Exception e) {
			throw new AdminClientException(e);
		}
		// Runs only when the map was built without an exception.
		if (guard) {
			SiteManager.guardCounter += 1;
		}
		return properties;
	}

	/**
	 * Lists services in one folder by GETting the STRINGS[18] listing, optionally with the folder
	 * appended, and then fetching each named service with getService, which in remote mode means
	 * one more GET per service.
	 */
	private Service[] fetchRemoteServices(String folderName) throws Exception {
		boolean guard = loopGuard;
		String url = this.adminUrl + STRINGS[18];
		if (!isBlank(folderName)) {
			url = url + "" + folderName;
		}
		String responseText = fetchRemoteText(url, this.username, this.password);

		JSONObject response = new JSONObject(responseText);

		// A listing without the STRINGS[6] array yields an empty result rather than an error.
		if (!response.has(STRINGS[6])) {
			return new Service[0];
		}

		ArrayList services = new ArrayList();
		ArrayList serviceNames = new ArrayList();

		JSONArray serviceArray = response.getJSONArray(STRINGS[6]);
		for (int index = 0; index < serviceArray.length(); index++) {
			// Each array entry is a JSON string that is parsed separately into a fully qualified
			// service name.
			FQServiceName serviceName = FQServiceName
					.fromJSONString(serviceArray.getString(index));
			serviceNames.add(serviceName);
			if (guard) {
				break;
			}
		}
		Iterator iterator = serviceNames.iterator();
		FQServiceName serviceName = null;
		while (iterator.hasNext()) {
			serviceName = (FQServiceName) iterator.next();
			services.add(getService(
					serviceName.getFolderName(),
					serviceName.getServiceName(),
					serviceName.getServiceType()));

			if (guard) {
				break;
			}
		}
		return (Service[]) services.toArray(new Service[0]);
	}

	/**
	 * Builds the service URL by concatenating the listing path, the folder when not blank, the
	 * service name and its type, then parses the GET response as a Service.
	 */
	private Service fetchRemoteService(String folderName,
			String serviceName, String serviceType) throws Exception {
		String url = this.adminUrl + STRINGS[18];
		if (!isBlank(folderName)) {
			url = url + "" + folderName;
		}
		String serviceUrl = url + "" + serviceName + "" + serviceType;

		String responseText = fetchRemoteText(serviceUrl, this.username, this.password);

		return Service.fromJSONString(responseText);
	}

	/**
	 * Parses a lookup document in which each top-level key is a cluster name and each value is an
	 * object whose fields become that cluster's Properties, read with getString.
	 */
	private Map<String, Properties> fetchClusterLookupInfos()
			throws Exception {
		boolean guard = loopGuard;
		HashMap lookupInfos = new HashMap();

		String url = this.adminUrl + STRINGS[36];

		InputStream lookupStream = null;
		String responseText;
		try {
			HashMap params = new HashMap();
			params.put(STRINGS[1], this.token);
			params.put("", STRINGS[37]);

			lookupStream = HttpUtil.getFromURL(url, params,
					this.username, this.password);

			// The stream is closed in finally, even when reading fails; a null stream is not
			// closed.
			responseText = StreamUtil.readStringFromStream(lookupStream);
		} finally {
			if (lookupStream != null) {
				lookupStream.close();
			}
		}
		JSONObject response = new JSONObject(responseText);
		Iterator clusterNames = response.keys();
		while (clusterNames.hasNext()) {
			String clusterName = (String) clusterNames.next();

			JSONObject clusterJson = response
					.getJSONObject(clusterName);

			Iterator propertyNames = clusterJson.keys();
			Properties clusterProperties = new Properties();
			while (propertyNames.hasNext()) {
				String propertyName = (String) propertyNames.next();

				clusterProperties.setProperty(propertyName,
						clusterJson.getString(propertyName));
				if (guard)
					break;
			}
			lookupInfos.put(clusterName, clusterProperties);

			if (guard) {
				break;
			}
		}
		return lookupInfos;
	}

	/**
	 * True for null or zero-length input; folder handling uses this to decide whether a folder
	 * level belongs in a path or URL.
	 */
	private boolean isBlank(String value) {
		return (value == null)
				|| (value.length() == 0) || (value.equalsIgnoreCase(""));
	}

	/**
	 * GETs a URL with only the token as a parameter and returns the whole body as text. The stream
	 * is closed in finally, so it is released even if reading throws.
	 */
	private String fetchRemoteText(String url, String username,
			String password) throws Exception {
		InputStream responseStream = null;
		try {
			HashMap params = new HashMap();

			params.put(STRINGS[1], this.token);

			responseStream = HttpUtil.getFromURL(url, params,
					username, password);

			return StreamUtil.readStringFromStream(responseStream);
		} finally {
			if (responseStream != null)
				responseStream.close();
		}
	}

	/**
	 * GETs the directory listing; each element of the STRINGS[49] array is a JSON string parsed
	 * into a ServerDirectory. A response without that array yields an empty array.
	 */
	private ServerDirectory[] fetchRemoteDirectories() throws Exception {
		boolean guard = loopGuard;
		String url = this.adminUrl + STRINGS[50];

		String responseText = fetchRemoteText(url, this.username, this.password);

		JSONObject response = new JSONObject(responseText);

		if (!response.has(STRINGS[49])) {
			return new ServerDirectory[0];
		}

		ArrayList directories = new ArrayList();

		JSONArray directoryArray = response.getJSONArray(STRINGS[49]);
		for (int index = 0; index < directoryArray.length(); index++) {
			ServerDirectory directory = ServerDirectory
					.fromJSONString(directoryArray.getString(index));
			directories.add(directory);

			if (guard) {
				break;
			}
		}
		return (ServerDirectory[]) directories
				.toArray(new ServerDirectory[0]);
	}

	/**
	 * Compares types with ==, which selects directories whose type is the same enum constant as
	 * the one requested.
	 */
	private ServerDirectory[] filterDirectoriesByType(
			ServerDirectoryType type) throws Exception {
		boolean guard = loopGuard;
		ArrayList matching = new ArrayList();
		ServerDirectory[] directories = fetchRemoteDirectories();

		int count = directories.length;
		for (int index = 0; index < count; index++) {
			ServerDirectory directory = directories[index];

			if (directory.getDirectoryType() == type) {
				matching.add(directory);
			}
			if (guard)
				break;
		}
		return (ServerDirectory[]) matching
				.toArray(new ServerDirectory[0]);
	}

	/**
	 * Guard for remote-only calls. It throws UnsupportedOperationException with the direct-access
	 * message for local clients, and logs in only when no token is cached, so later calls reuse
	 * the first token.
	 */
	private void ensureAuthenticated() throws UnsupportedOperationException,
			Exception {
		if (!this.remoteAccess) {
			throw new UnsupportedOperationException(AgsadminLogCode.INVALID_OPERATION_ON_DIRECT_ACCESS.message());
		}

		if (this.token == null)
			this.token = requestAccessToken();
	}

	/**
	 * Logs in using RSA parts fetched from the server. Username, password and the constant
	 * STRINGS[65] are encrypted; STRINGS[64] is sent as STRINGS[13] in clear; the post goes to
	 * STRINGS[68] with no HTTP credentials. A token under STRINGS[1] is returned. Otherwise
	 * assertResponseSuccess decides, and if it passes, null is returned, so the next guarded call
	 * tries again.
	 */
	private String requestAccessToken() throws Exception {
		String url = this.adminUrl + STRINGS[68];

		Map params = new HashMap();
		String[] keyParts = fetchRsaKeyParts();
		RSACrypto crypto = new RSACrypto(keyParts[0],
				keyParts[1]);

		params.put(STRINGS[63], crypto.encrypt(this.username));

		params.put(STRINGS[66], crypto.encrypt(this.password));

		params.put(STRINGS[67], crypto.encrypt(STRINGS[65]));

		params.put(STRINGS[64], STRINGS[13]);

		JSONObject response = HttpUtil.postPropsToURL(url, params,
				null, null);

		if (response.has(STRINGS[1]))
			return response.getString(STRINGS[1]);
		HttpUtil.assertResponseSuccess(response, url);
		return null;
	}

	/**
	 * Guard for local-only calls. It throws UnsupportedOperationException with the URL-access
	 * message for remote clients, and loads the store and both managers only when configStore is
	 * still null.
	 */
	private void ensureLocalSite() throws UnsupportedOperationException,
			Exception {
		if (this.remoteAccess) {
			throw new UnsupportedOperationException(AgsadminLogCode.INVALID_OPERATION_ON_URL_ACCESS.message());
		}

		if (this.configStore == null) {
			this.configStore = ConfigStoreFactory.getConfigStore();

			SiteManager siteManager = SiteManager.getInstance();
			this.securityManager = siteManager.getSecurityManager();
			this.permissionManager = siteManager.getPermissionManager();
		}
	}

	/**
	 * Reads folder names from the same STRINGS[18] listing used for services, under the
	 * STRINGS[71] key. Blank names are skipped, and a missing key gives an empty array.
	 */
	private String[] fetchRemoteFolderNames() throws Exception {
		boolean guard = loopGuard;
		String url = this.adminUrl + STRINGS[18];
		String responseText = fetchRemoteText(url, this.username, this.password);

		JSONObject response = new JSONObject(responseText);

		if (!response.has(STRINGS[71])) {
			return new String[0];
		}
		ArrayList folderNames = new ArrayList();
		JSONArray folderArray = response.getJSONArray(STRINGS[71]);
		String folderName;

		for (int index = 0; index < folderArray.length(); index++) {
			folderName = folderArray.getString(index);
			if (!isBlank(folderName)) {
				folderNames.add(folderName);
			}
			if (guard) {
				break;
			}
		}
		return (String[]) folderNames.toArray(new String[0]);
	}

	/**
	 * Static pass-through to the singleton, so no instance or mode is involved.
	 */
	public static boolean isSiteConfigured() {
		return SiteManager.getInstance().isSiteConfigured();
	}

	/**
	 * Static; returns the REST handler parameters, or a new one-entry map (STRINGS[12] to
	 * STRINGS[13]) when they are null or empty. Failures are wrapped with the
	 * STORE_SVC_DIR_INFO_MISSING message.
	 */
	public static Map<String, String> getServicesDirectoryProperties()
			throws AdminClientException {
		try {
			Map handlerConfigParams = RestConfigManager
					.getHandlerConfigParams();

			if ((handlerConfigParams == null) || (handlerConfigParams.size() == 0)) {
				handlerConfigParams = new HashMap();
				handlerConfigParams.put(STRINGS[12], STRINGS[13]);
			}

			return handlerConfigParams;
		} catch (Exception e) {
			throw new AdminClientException(AgsadminLogCode.STORE_SVC_DIR_INFO_MISSING.message(), e);
		}
	}

	/**
	 * GETs the error report counts from the log area's STRINGS[11] endpoint and hands the parsed
	 * object to ErrorReportsCounter.
	 */
	public ErrorReportsCounter countErrorReportsLocal()
			throws AdminClientException {
		try {
			ensureAuthenticated();
			String url = this.adminUrl + STRINGS[4] + STRINGS[0]
					+ "" + STRINGS[11];

			String responseText = fetchRemoteText(url, this.username, this.password);

			return new ErrorReportsCounter(new JSONObject(responseText));
		} catch (Exception e) {
			throw new AdminClientException(e);
		}
	}

	/**
	 * Posts one item's JSON under STRINGS[53] and converts the reply with convertFromJSON1. No
	 * success check is made, so an error reply reaches the converter.
	 */
	public DataItemValidationResult validateItemLocal(DataItem item)
			throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[55];

			Map params = new HashMap();

			params.put(STRINGS[53], item.toJson().toString());

			params.put("", STRINGS[54]);

			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url, params,
					this.username, this.password);

			return DataItemValidationResult.convertFromJSON1(response);
		} catch (Exception e) {
			throw new AdminClientException(e);
		}
	}

	/**
	 * Asks the server to validate every registered item at once; the reply is converted into a
	 * list by convertFromJSON.
	 */
	public List<DataItemValidationResult> validateAllItemsLocal()
			throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[75];

			Map params = new HashMap();
			params.put(STRINGS[1], this.token);

			params.put("", STRINGS[54]);

			JSONObject response = HttpUtil.postPropsToURL(url, params,
					this.username, this.password);

			return DataItemValidationResult.convertFromJSON(response);
		} catch (Exception e) {
			throw new AdminClientException(e);
		}
	}

	/**
	 * Validates items one by one, with one request each. A null or empty list returns an empty
	 * list, and the first failing item aborts the whole call without returning partial results.
	 */
	public List<DataItemValidationResult> validateItems(
			List<DataItem> items) throws AdminClientException {
		boolean guard = loopGuard;
		try {
			ArrayList results = new ArrayList();
			if ((items != null) && (items.size() > 0)) {
				Iterator iterator = items.iterator();
				while (iterator.hasNext()) {
					DataItem item = (DataItem) iterator.next();
					results.add(validateItemLocal(item));
					if (guard) {
						break;
					}
				}

			}

			return results;
		} catch (Exception e) {
			throw new AdminClientException(e);
		}
	}

	/**
	 * Fetches the login key material with an unauthenticated GET to STRINGS[46]. The STRINGS[45]
	 * and STRINGS[48] fields become the two RSACrypto constructor arguments, in that order; any
	 * failure is wrapped as AdminClientException.
	 */
	private String[] fetchRsaKeyParts() throws AdminClientException {
		try {
			InputStream keyStream = null;

			Args.checkForNull(new Object[] { this.adminUrl });

			String url = this.adminUrl + STRINGS[46];

			keyStream = HttpUtil.getFromURL(url, null, null, null);

			JSONObject response = new JSONObject(
					StreamUtil.readStringFromStream(keyStream));

			String firstKeyPart = response.getString(STRINGS[45]);
			String secondKeyPart = response.getString(STRINGS[48]);

			String[] keyParts = new String[2];
			if ((keyParts.length == 0) || (keyParts.length < 2)) {
				throw new Exception(STRINGS[47] + this.adminUrl);
			}

			keyParts[0] = firstKeyPart;
			keyParts[1] = secondKeyPart;
			return keyParts;
		} catch (Exception e) {
			throw new AdminClientException(e);
		}
	}

	/**
	 * Adds the serialized operation context under OPERATION_CTX only when one exists, so requests
	 * made outside an operation carry no context parameter.
	 */
	private void addOperationContext(Map<String, String> params) {
		if (AdminOperationContextManager.contextExists()) {
			AdminOperationContext context = AdminOperationContextManager
					.getContext();
			params.put(AdminOperationContext.OPERATION_CTX,
					context.toJSON().toString());
		}
	}

	/**
	 * Checks the machine's app server status by its configuredState field. State.valueOf throws
	 * for a name that is not a State constant, and that failure is wrapped like the others.
	 */
	public boolean isAppServerStartedOnMachine() throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + "/local/appserver/status";

			HashMap params = new HashMap();
			params.put(STRINGS[1], this.token);
			addOperationContext(params);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
			return State.valueOf(response.getString("configuredState")) == State.STARTED;
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Builds the statistics URL from the names. Example: folder "Maps", service "Roads", type
	 * "MapServer" gives adminUrl + "/services/Maps/Roads.MapServer/statistics". The max, busy and
	 * free fields are copied as longs and the result is marked as having statistics.
	 */
	public ServiceStatInfo getServiceStats(String folderName,
			String serviceName, String serviceType)
			throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + "/services/" + folderName + "/"
					+ serviceName + "." + serviceType + "/statistics";

			HashMap params = new HashMap();
			params.put(STRINGS[1], this.token);
			addOperationContext(params);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
			ServiceStatInfo stats = new ServiceStatInfo(folderName,
					serviceName, serviceType);
			stats.setMax(response.getLong("max"));
			stats.setBusy(response.getLong("busy"));
			stats.setFree(response.getLong("free"));
			stats.setStatisticsAvailable(true);
			return stats;
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Read-modify-write in three steps: fetch the current log settings, replace their statistics
	 * part, and post them back, so every other log setting is sent back exactly as it was read.
	 */
	public void updateStatsLocal(StatConfig statConfig)
			throws AdminClientException {
		try {
			LogConfig logConfig = getLogSettingsLocal();
			logConfig.setStatConfig(statConfig);
			updateLogSettingsLocal(logConfig);
		} catch (Exception e) {
			throw new AdminClientException(e);
		}
	}

	/**
	 * Posts the platform service id under STRINGS[61] and parses the state named in the
	 * STRINGS[62] field of the reply.
	 */
	public State getPlatformServiceStatusLocal(String id)
			throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[60];

			HashMap params = new HashMap();
			params.put(STRINGS[61], id);
			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
			return State.valueOf(response.getString(STRINGS[62]));
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Same request and reply handling as the status call, but sent to the STRINGS[79] endpoint, so
	 * the returned state is the one the server reports after the start request.
	 */
	public State startPlatformServiceLocal(String id)
			throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[79];

			HashMap params = new HashMap();
			params.put(STRINGS[61], id);
			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
			return State.valueOf(response.getString(STRINGS[62]));
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}

	/**
	 * Same request and reply handling as the status call, sent to the STRINGS[72] endpoint; an
	 * unknown state name fails in State.valueOf and is wrapped.
	 */
	public State stopPlatformServiceLocal(String id)
			throws AdminClientException {
		try {
			ensureAuthenticated();

			String url = this.adminUrl + STRINGS[4] + STRINGS[72];

			HashMap params = new HashMap();
			params.put(STRINGS[61], id);
			params.put(STRINGS[1], this.token);

			JSONObject response = HttpUtil.postPropsToURL(url,
					params, this.username, this.password);

			HttpUtil.assertResponseSuccess(response, this.adminUrl);
			return State.valueOf(response.getString(STRINGS[62]));
		} catch (Exception e) {
			this.logger.debug(e.getLocalizedMessage());

			throw new AdminClientException(e);
		}
	}
}
