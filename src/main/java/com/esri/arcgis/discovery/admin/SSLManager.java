package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.util.WebServerUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A utility class for managing SSL certificates and the SSL configuration of the server web applications.
 */
public class SSLManager {
	private static final long CALL_TIMEOUT_SECONDS = 180;
	public static String keytoolExePath;
	public static final String KEYSTORE_FILENAME = "arcgis.keystore";
	public static final String SELF_SIGNED_CERTIFICATE_DNAME = "cn=%s,o=SelfSignedCertificate";
	public static final String SELF_SIGNED_CERTIFICATE_ALIAS = "SelfSignedCertificate";
	public static final String ALIAS = "alias";
	public static final String KEYALG = "keyalg";
	public static final String KEYSIZE = "keysize";
	public static final String SIGALG = "sigalg";
	public static final String COMMONNAME = "commonName";
	public static final String ORGANIZATIONAL_UNIT = "organizationalUnit";
	public static final String ORGANIZATION = "organization";
	public static final String DNAME = "dname";
	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String COUNTRY = "country";
	public static final String VALIDITY = "validity";
	public static final String KEYPASSWORD = "keypassword";
	public static final String SELF_SIGNED = "selfSigned";
	public static final String ENABLE_SSL = "enableSSL";
	public static final String CA = "";
	public static final String CERTIFICATES = "certificates";
	public static final String CERT_INFO = "certificateInfo";
	public static final String CERT_CSR = "certificateSigningRequest";
	public static final String CA_CERT_FILE = "caSignedCertificate";
	public static final String ROOT_CA_CERT_ALIAS = "root";
	public static final String EXPORT_CERT = "exportCert";
	public static final String CERTFICATE_FILENAME = "certFilename";
	public static final String CERTFICATE_INPUTSTREAM = "certInputStream";
	public static final String IS_SSL_ENABLED = "";
	public static final String IS_DEFAULT_CERT = "defaultCert";
	public static final String CURRENT_KEYSTORE_PASS = "currentPassword";
	public static final String NEW_KEYSTORE_PASS = "newPassword";
	public static final int SELF_SIGNED_CERTIFICATE_VALIDITY = 12000;
	public static final String DEFAULT_KEY_ALGORITHM = "RSA";
	public static final String DEFAULT_SIGNATURE_ALGORITHM = "";
	public static final String CERT_FILE = "certFile";
	public static final String CERT_FORMAT = "certFormat";
	public static final String ROOT_CA_CERT_FILE = "rootCACertificate";
	public static final String IMPORT_SRC_STORE_FORMAT = "PKCS12";
	public static final String IMPORT_DEST_STORE_FORMAT = "";
	public static final String CERT_PASSWORD = "certPassword";
	public static final String CERT_INFO_ENTRYTYPE = "Entry type";
	public static final String CERT_INFO_ENTRYTYPE_TRUSTED = "trustedCertEntry";
	public static final String SUBJECT_ALTERNATIVE_NAME = "";
	private static Object LOCK;

	// XOR keys of the embedded string tables
	private static final int[] STRING_KEY = {81, 36, 19, 106, 46};
	private static final int[] KEYSTORE_RESTART_KEY = {16, 57, 121, 76, 9};
	private static final int[] TOMCAT_RESTART_KEY = {100, 87, 71, 38, 68};
	private static final int[] REQUEST_TASK_KEY = {60, 7, 55, 71, 24};

	private static final String[] STRINGS;
	private static final String[] KEYSTORE_RESTART_MESSAGES;
	private static final String[] TOMCAT_RESTART_MESSAGES;

	/**
	 * Initialization procedure for server startup. Optionally changes the keystore password on every machine,
	 * then re-enables SSL if it is enabled in the security configuration, otherwise (re)generates the default certificate.
	 * 
	 * @param oldKeyStorePassword keystore password.
	 * @param newKeyStorePassword keystore password.
	 * @return the resulting web server state.
	 */
	public static WebServerState intialize(String oldKeyStorePassword, String newKeyStorePassword) {
		boolean enableDebugMode = AgsadminLogCode.debugMode;
		boolean isSSLEnabled = false;
		boolean sslReenabled = false;
		WebServerState retValue = WebServerState.RUNNING;
		String oldKeyStorePasswordEnc = null;
		String newKeyStorePasswordEnc = null;
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ServerMachineManager serverMachineManager = siteManager.getServerMachineManager();
			ConfigStore store = siteManager.getConfigStore();
			ServerMachine[] sm = serverMachineManager.getAllServerMachines();
			isSSLEnabled = store.getSecurityConfig().isSslEnabled(); 
			for (ServerMachine ms: sm) {
				oldKeyStorePasswordEnc = null;
				newKeyStorePasswordEnc = null;
				if (oldKeyStorePassword != null && oldKeyStorePassword.length() > 0) {
					oldKeyStorePasswordEnc = new Cryptographer().encrypt(oldKeyStorePassword);
				}
				if (newKeyStorePassword != null && newKeyStorePassword.length() > 0) {
					newKeyStorePasswordEnc = new Cryptographer().encrypt(newKeyStorePassword);
				}
				if (!(oldKeyStorePassword == null || newKeyStorePassword == null || oldKeyStorePassword.length() <= 0 || newKeyStorePassword.length() <= 0) && !oldKeyStorePassword.equals(newKeyStorePassword) && oldKeyStorePasswordEnc != null && !oldKeyStorePasswordEnc.equalsIgnoreCase(newKeyStorePasswordEnc)) {
					// Change the keystore password first, independent of the SSL state
					store.changeKeyStorePassword(ms, keytoolExePath, KEYSTORE_FILENAME, oldKeyStorePasswordEnc, newKeyStorePasswordEnc);
				}
				if(isSSLEnabled) {
					enableSSL(true, ms);
					sslReenabled = true;
					if(enableDebugMode) {
						// in debug mode, generate a new certificate every time
						generateCertificate(null, null, -1, null, null, SELF_SIGNED_CERTIFICATE_VALIDITY, ms, true);
					}
				} else {
					// SSL disabled: keep the default certificate in sync
					generateCertificate(null, null, -1, null, null, SELF_SIGNED_CERTIFICATE_VALIDITY, ms, true);
				}
				if(enableDebugMode) {
					break;
				}
			}
			if(sslReenabled) {
				retValue = WebServerState.STARTING;
			}
		} catch (Exception e) {
			logger.debug(e.getLocalizedMessage());
			logger.log(Level.WARNING, AgsadminLogCode.ENABLE_SSL_FAILED);
		}		
		return retValue;
	}
	
	public static void cleanUp(ServerMachine ms) {
		try {
			enableSSL(false, ms);
		} catch (AdminException e) {
			// ignored
		}
	}

	/**
	 * Changes the keystore password on all machines of the site.
	 * 
	 * @param keyStoreOldPass old keystore password.
	 * @param keyStoreNewPass new keystore password.
	 * @throws AdminException
	 */
	public static void changeKeyStorePassword(String keyStoreOldPass, String keyStoreNewPass) throws Exception {
		boolean enableDebugMode = AgsadminLogCode.debugMode;
		StringBuffer bf = new StringBuffer();
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			if(keyStoreOldPass.equals(keyStoreNewPass)) { //no-op
				return;
			}
			SiteManager siteManager = SiteManager.getInstance();
			ServerMachine[] machines = siteManager.getServerMachineManager().getAllServerMachines();
			Map<String, String> props = new HashMap<String, String>();
			Cryptographer crypto = new Cryptographer();
			String keyStoreOldPassEnc = crypto.encrypt(keyStoreOldPass);
			String keyStoreNewPassEnc = crypto.encrypt(keyStoreNewPass);
			props.put(CURRENT_KEYSTORE_PASS, keyStoreOldPassEnc);
			props.put(NEW_KEYSTORE_PASS, keyStoreNewPassEnc);
			ConfigStore store = siteManager.getConfigStore();
			String adminToken = AdminTokenUtil.generateAdminToken(store);
			Callable<Object> callable = null;
			List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
			String urlReq = null;
			ServerMachine localMS = null;
			for (ServerMachine ms: machines) {
				store.changeKeyStorePassword(ms, keytoolExePath, KEYSTORE_FILENAME, keyStoreOldPassEnc, keyStoreNewPassEnc);
				if(IPUtil.isLocalHost(ms.getMachineName())) {
					localMS = ms; //the local machine is updated at the end
					if(!enableDebugMode) {
						continue;
					}
				}
				urlReq = ms.getAdminURL();
				urlReq = urlReq.replace(STRINGS[2], STRINGS[0]);				
				urlReq = urlReq.replace(STRINGS[1], ms.getMachineName());	
				callable = new AdminRequestTask(urlReq, props, adminToken);
				callables.add(callable);
				if(enableDebugMode) {
					break;
				}
			}
			if (!callables.isEmpty()) {
				List<Future<Object>> results = CallableUtil.execute(callables, CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
				for (Future<Object> result : results) {
					try {
						result.get();
					} catch (Exception e) {
						logger.log(Level.DEBUG, AgsadminLogCode.UPDATE_KEYSTORE_PASSWORD_FAILED, e.getLocalizedMessage());
						bf.append(e.getLocalizedMessage() + "\n");
					}
					if(enableDebugMode) {
						break;
					}
				}
			}
			if (bf.length() > 0) {
				throw new AdminException(AgsadminLogCode.UPDATE_KEYSTORE_PASSWORD_FAILED);
			} 
			// done with all non-local machines
			updateWebServerKeystoreConfig(keyStoreOldPassEnc, keyStoreNewPassEnc, localMS);
			logger.log(Level.INFO, AgsadminLogCode.UPDATE_KEYSTORE_PASSWORD_SUCCESS);
		} catch (Exception e) {
			logger.log(Level.WARNING, AgsadminLogCode.UPDATE_KEYSTORE_PASSWORD_FAILED);
			if(!(e instanceof AdminException)) {
				throw new AdminException(AgsadminLogCode.UPDATE_KEYSTORE_PASSWORD_FAILED.message());
			}
			throw (AdminException) e;
		}
	}

	/**
	 * Writes the new keystore password into the web server SSL configuration and restarts the web server
	 * in a background thread after 10 seconds.
	 * 
	 * @param keyStoreOldPassEnc old keystore password.
	 * @param keyStoreNewPassEnc new keystore password.
	 * @param localMS ServerMachine.
	 * @throws Exception
	 */
	public static void updateWebServerKeystoreConfig(String keyStoreOldPassEnc, String keyStoreNewPassEnc, final ServerMachine localMS) throws Exception {
		Args.checkForNull(keyStoreOldPassEnc, keyStoreNewPassEnc);
		final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			int iHttpsPort = TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false));
			if(iHttpsPort == -1) {// ssl not enabled.
				return;
			}
			TomcatUtil.disableSSL(iHttpsPort, PathFinder.getWebServerHomeDir(false));
			SiteManager siteManager = SiteManager.getInstance();
			ServerMachineManager serverMachineManager = siteManager.getServerMachineManager();
			ServerMachineConfig smc = serverMachineManager.getServerMachineConfig(AGSIPUtil.getFQLocalHost());
			String webServerCertAlias = smc.getWebServerCertificateAlias();
			ServerMachine ms = serverMachineManager.getServerMachine(smc.getMachineName());
			if(webServerCertAlias == null) {
				webServerCertAlias = SELF_SIGNED_CERTIFICATE_ALIAS;
				generateCertificate(SELF_SIGNED_CERTIFICATE_ALIAS, null, -1, null, null, -1, ms, true);
			}
			ConfigStore store = siteManager.getConfigStore();
			// update web server config with the password here
			store.updateWebServerSSLConfig(iHttpsPort, webServerCertAlias, ms, KEYSTORE_FILENAME, keyStoreNewPassEnc);
				
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						// wait before restarting the web server
						Thread.sleep(10000);
						logger.debug(KEYSTORE_RESTART_MESSAGES[2]);
						synchronized(LOCK) {
							WebServerUtil.stopServer(null, true, Integer.valueOf(ProcessUtil.getProcessID()).intValue(), PathFinder.getWebServerHomeDir(false), PathFinder.getPidsDir(false), PathFinder.getPathToPkillExe());
							WebServerUtil.startServer(PathFinder.getWebServerHomeDir(false));
						}
						logger.debug(KEYSTORE_RESTART_MESSAGES[0]);
					} catch (Exception e) {
						logger.debug(KEYSTORE_RESTART_MESSAGES[1] + e.getLocalizedMessage());
						throw new RuntimeException(e);
					}
				}
			};
			Thread t = new Thread(r);
			t.setDaemon(true);
			t.start();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Checks whether SSL is enabled on the local server.
	 * 
	 * @return Returns <code>true</code> if SSL is enabled on the local server, <code>false</code> otherwise.
	 * @throws Exception
	 */
	public static boolean isSSLEnabledLocal() throws Exception {
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		boolean isSSLEnabled = false;
		SiteManager siteManager = SiteManager.getInstance();
		try {
			isSSLEnabled = siteManager.getSecurityManager().getSecurityConfig().isSslEnabled();
		} catch (Exception e) {
			logger.debug(STRINGS[17] + e.getLocalizedMessage());
		}
		return isSSLEnabled;
	}

	/**
	 * Checks whether SSL is enabled on the server behind the given admin URL.
	 * 
	 * @param adminURL is the URL to the server administration endpoint.
	 * @return Returns <code>true</code> if SSL is enabled on that server, <code>false</code> otherwise.
	 * @throws Exception
	 */
	public static boolean isSSLEnabled(String adminURL) throws Exception {
		boolean enableDebugMode = AgsadminLogCode.debugMode;
		StringBuffer bf = new StringBuffer();
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		boolean isSSLEnabled = false;
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ConfigStore store = siteManager.getConfigStore();
			String adminToken = AdminTokenUtil.generateAdminToken(store);
			Callable<Object> callable = null;
			List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
			final URL url = new URL(adminURL);
			final String host = url.getHost();
			String urlReq = null;
			if (IPUtil.isLocalHost(host)) {
				isSSLEnabled = isSSLEnabledLocal();
				return isSSLEnabled;
			} else {
				urlReq = adminURL;
				urlReq = urlReq.replace(STRINGS[2], STRINGS[6]);
				urlReq = urlReq.replace(STRINGS[1], IPUtil.getFQHostName(host));
				callable = new AdminRequestTask(urlReq, null, adminToken);
				callables.add(callable);
			}
			Object obj = null;
			if (!callables.isEmpty()) {
				List<Future<Object>> results = CallableUtil.execute(callables, CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
				for (Future<Object> result : results) {
					try {
						obj = result.get();
						if (obj != null && obj instanceof JSONObject) {
							boolean isRemoteNodeSSLEnabled = ((JSONObject) obj).getBoolean(IS_SSL_ENABLED);
							isSSLEnabled = isRemoteNodeSSLEnabled;
							return isSSLEnabled;
						}
					} catch (Exception e) {
						logger.debug(STRINGS[8] + e.getLocalizedMessage());
						bf.append(e.getLocalizedMessage() + "\n");
					}
					if (enableDebugMode) {
						break;
					}
				}
			}			
		} catch (Exception e) {
			logger.debug(STRINGS[7] + e.getLocalizedMessage());
		}		
		if (bf.length() > 0) {
			logger.debug(STRINGS[7] + bf.toString());
		}
		return false;
	}
	
	/**
	 * Remove an existing SSL certificate.
	 * 
	 * @param alias is the alias of the SSL certificate.
	 * @param ms is the machine whose keystore holds the certificate.
	 * @throws Exception
	 */
	public static void removeCertificate(String alias, ServerMachine ms) throws Exception {
		Args.checkForNull(alias);
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		SiteManager siteManager = SiteManager.getInstance();
		ConfigStore store = siteManager.getConfigStore();
		User superUser = store.getSuperUser();
		String password = superUser.getPassword();
		String passwordEnc = new Cryptographer().encrypt(password);
		try { //remove cert
			String errorCause = store.deleteSSLCertificate(alias, ms.getMachineName(), keytoolExePath, KEYSTORE_FILENAME, passwordEnc, passwordEnc);
			if (errorCause != null && errorCause.length() != 0 && !errorCause.toLowerCase().contains(STRINGS[18])) {
				throw new AdminException(errorCause);
			}
			logger.log(Level.INFO, AgsadminLogCode.REMOVE_CERTIFICATE_SUCCESS);
		} catch (Exception e) {
			logger.debug(e);
			logger.log(Level.WARNING, AgsadminLogCode.REMOVE_CERTIFICATE_FAILED, e.getLocalizedMessage());
			throw new AdminException(AgsadminLogCode.REMOVE_CERTIFICATE_FAILED.message(), e);
		}
	}
	
	/**
	 * Copies the keystore and certificates of a machine to reflect a machine name change.
	 * 
	 * @param oldName old machine name
	 * @param newName new machine name
	 * @throws AdminException
	 */
	public static void rename(String oldName, String newName) throws AdminException {
		try {
			SiteManager siteManager = SiteManager.getInstance();
			siteManager.getConfigStore().copyKeyStoreAndCerts(oldName, newName);
		} catch (Exception e) {
			throw new AdminException(AgsadminLogCode.COPY_SSL_CONFIGURATION_FILES_FAILED.message(), e);
		}
	}

	/**
	 * Enable or disable SSL on all machines of the site.
	 * 
	 * @param enableSSL is a true/false value whether to enable SSL or not.
	 * @throws AdminException
	 */
	public static void enableSSL(boolean enableSSL) throws AdminException {
		boolean enableDebugMode = AgsadminLogCode.debugMode;
		StringBuffer bf = new StringBuffer();
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ServerMachineManager serverMachineManager = siteManager.getServerMachineManager();
			ServerMachine[] machines = serverMachineManager.getAllServerMachines();
			Map<String, String> props = new HashMap<String, String>();
			props.put(ENABLE_SSL, String.valueOf(enableSSL));
			ConfigStore store = siteManager.getConfigStore();
			String adminToken = AdminTokenUtil.generateAdminToken(store);
			if(enableSSL) { //Issue certs only when we are trying to enable ssl
				for (ServerMachine ms: machines) {
					ServerMachineConfig smc = serverMachineManager.getServerMachineConfig(ms.getMachineName());
					if(smc.getWebServerCertificateAlias() == null) {
						generateCertificate(null, null, -1, null, null, -1, ms, true);
					}
					if(enableDebugMode) {
						break;
					}
				}
			}
			List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
			Callable<Object> callable = null;
			String urlReq = null;
			ServerMachineConfig localSMC = null;
			ServerMachine localMS = null;
			for (ServerMachine ms: machines) {
				ServerMachineConfig smc = serverMachineManager.getServerMachineConfig(ms.getMachineName());
				if(IPUtil.isLocalHost(ms.getMachineName())) { //the local machine is handled last
					localSMC = smc;
					localMS = ms;
					if(!enableDebugMode) {
						continue;
					}
				}
				urlReq = ms.getAdminURL();
				urlReq = urlReq.replace(STRINGS[2], STRINGS[16]);				
				urlReq = urlReq.replace(STRINGS[1], ms.getMachineName());
				callable = new AdminRequestTask(urlReq, props, adminToken);
				callables.add(callable);
				if(enableDebugMode) {
					break;
				}
			}
			if (!callables.isEmpty()) {
				List<Future<Object>> results = CallableUtil.execute(callables, CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
				for (Future<Object> result : results) {
					try {
						result.get();
					} catch (Exception e) {
						logger.log(Level.DEBUG, AgsadminLogCode.ENABLE_SSL_FAILED, e.getLocalizedMessage());
						bf.append(e.getLocalizedMessage() + "\n");
					}
					if(enableDebugMode) {
						break;
					}
				}
			}
			if (bf.length() > 0) {
				logger.log(Level.WARNING, AgsadminLogCode.ENABLE_SSL_FAILED, bf.toString());
				throw new AdminException(AgsadminLogCode.ENABLE_SSL_FAILED.message());
			}
			// done with all non-local machines
			enableSSLLocal(enableSSL, localSMC.getWebServerCertificateAlias(), localMS, true);
			logger.log(Level.INFO, AgsadminLogCode.ENABLE_SSL_SUCCESS);
		} catch (Exception e) {
			logger.log(Level.WARNING, AgsadminLogCode.ENABLE_SSL_FAILED, e.getLocalizedMessage());
			throw new AdminException(AgsadminLogCode.ENABLE_SSL_FAILED.message(), e);
		}
	}

	/**
	 * Removes the SSL configuration from the given machine, locally or through its admin endpoint.
	 * 
	 * @param ms is the server machine.
	 * @param restartServers if true, restart the servers after removing the local configuration.
	 * @throws AdminException
	 */
	public static void removeSSLConfiguration(ServerMachine ms, boolean restartServers) throws AdminException {
		boolean enableDebugMode = AgsadminLogCode.debugMode;
		StringBuffer bf = new StringBuffer();
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			SiteManager siteManager = SiteManager.getInstance();
			Map<String, String> props = new HashMap<String, String>();
			ConfigStore store = siteManager.getConfigStore();
			String adminToken = AdminTokenUtil.generateAdminToken(store);			
			if(ms == null) {
				return;
			}
			Callable<Object> callable = null;
			List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
			String urlReq = null;
			if(IPUtil.isLocalHost(ms.getMachineName())) {
				removeSSLConfigurationLocal(restartServers);
				return;
			} else {
				urlReq = ms.getAdminURL();
				urlReq = urlReq.replace(STRINGS[2], STRINGS[12]);				
				urlReq = urlReq.replace(STRINGS[1], ms.getMachineName());
				callable = new AdminRequestTask(urlReq, props, adminToken);
				callables.add(callable);
			}
			if (!callables.isEmpty()) {
				List<Future<Object>> results = CallableUtil.execute(callables, CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
				for (Future<Object> result : results) {
					try {
						result.get();
					} catch (Exception e) {
						logger.log(Level.DEBUG, AgsadminLogCode.ENABLE_SSL_FAILED, e.getLocalizedMessage());
						bf.append(e.getLocalizedMessage() + "\n");
					}
					if(enableDebugMode) {
						break;
					}
				}
			}
			if (bf.length() > 0) {
				logger.log(Level.WARNING, AgsadminLogCode.ENABLE_SSL_FAILED, bf.toString());
				throw new AdminException(AgsadminLogCode.ENABLE_SSL_FAILED.message());
			}
			logger.log(Level.INFO, AgsadminLogCode.ENABLE_SSL_SUCCESS);
		} catch (Exception e) {
			logger.log(Level.WARNING, AgsadminLogCode.ENABLE_SSL_FAILED, e.getLocalizedMessage());
			throw new AdminException(AgsadminLogCode.ENABLE_SSL_FAILED.message(), e);
		}
	}

	/**
	 * Removes the SSL configuration from the local web server and re-enables HTTP.
	 * 
	 * @param restartServers if true, restart the local servers afterwards.
	 * @throws AdminException
	 */
	public static void removeSSLConfigurationLocal(boolean restartServers) throws AdminException {
		LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			int iHttpsPort = TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false));
			TomcatUtil.disableHttp(false, PathFinder.getWebServerHomeDir(false)); 
			if(iHttpsPort != -1) {//there is a port number to disable ssl on
				TomcatUtil.disableSSL(iHttpsPort, PathFinder.getWebServerHomeDir(false));
			}
			if(restartServers) {
				restartServersLocal();
			}
		} catch (Exception e) {
			throw new AdminException(AgsadminLogCode.SSL_CONFIG_DELETE_FAILED.params(e.getLocalizedMessage()).message(), e);
		}
	}
		
	/**
	 * Enable or disable SSL on all machines of the site.
	 * 
	 * @param enableSSL is a true/false value whether to enable SSL or not.
	 * @param httpEnabled is a true/false value whether HTTP stays enabled.
	 * @throws AdminException
	 */
	public static void enableSSL(boolean enableSSL, boolean httpEnabled) throws AdminException {
		boolean enableDebugMode = AgsadminLogCode.debugMode;
		StringBuffer bf = new StringBuffer();
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ServerMachineManager serverMachineManager = siteManager.getServerMachineManager();
			ServerMachine[] machines = serverMachineManager.getAllServerMachines();
			Map<String, String> props = new HashMap<String, String>();
			props.put(ENABLE_SSL, String.valueOf(enableSSL));
			props.put(STRINGS[15], String.valueOf(httpEnabled));
			props.put(STRINGS[10], STRINGS[11]);
			ConfigStore store = siteManager.getConfigStore();
			String adminToken = AdminTokenUtil.generateAdminToken(store);
			if(enableSSL) { //Issue certs only when we are trying to enable ssl
				boolean isCertExists = true;
				for (ServerMachine ms: machines) {
					ServerMachineConfig smc = serverMachineManager.getServerMachineConfig(ms.getMachineName());
					isCertExists = true;
					if(smc.getWebServerCertificateAlias() == null || smc.getWebServerCertificateAlias().length() == 0) {
						generateCertificate(null, null, -1, null, null, -1, ms, true);
					}
					List<String> certs = listCertificates(ms);
					if(certs.size() <= 0) {
						isCertExists = false;
						if(smc.getWebServerCertificateAlias().equalsIgnoreCase(SELF_SIGNED_CERTIFICATE_ALIAS)) {
							logger.log(Level.WARNING, AgsadminLogCode.DEFAULT_SERVER_CERTIFICATE_MISSING.params(ms.getMachineName()));
							if(enableDebugMode) {
								logger.log(Level.SEVERE, AgsadminLogCode.NON_DEFAULT_SERVER_CERTIFICATE_MISSING.params(ms.getMachineName(), smc.getWebServerCertificateAlias()));
							}
						} else {
							logger.log(Level.SEVERE, AgsadminLogCode.NON_DEFAULT_SERVER_CERTIFICATE_MISSING.params(ms.getMachineName(), smc.getWebServerCertificateAlias()));
						}
					}
					if(!isCertExists) {
						generateCertificate(null, null, -1, null, null, -1, ms, true);
					}
					if(enableDebugMode) {
						break;
					}
				}
			}
			List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
			Callable<Object> callable = null;
			String urlReq = null;
			ServerMachineConfig localSMC = null;
			ServerMachine localMS = null;
			for (ServerMachine ms: machines) {
				ServerMachineConfig smc = serverMachineManager.getServerMachineConfig(ms.getMachineName());
				if(IPUtil.isLocalHost(ms.getMachineName())) { //the local machine is handled last
					localSMC = smc;
					localMS = ms;
					if(!enableDebugMode) {
						continue;
					}
				}
				urlReq = ms.getAdminURL();
				urlReq = urlReq.replace(STRINGS[2], STRINGS[16]);				
				urlReq = urlReq.replace(STRINGS[1], ms.getMachineName());
				callable = new AdminRequestTask(urlReq, props, adminToken);
				callables.add(callable);
				if(enableDebugMode) {
					break;
				}
			}
			if (!callables.isEmpty()) {
				List<Future<Object>> results = CallableUtil.execute(callables, CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
				for (Future<Object> result : results) {
					try {
						result.get();
					} catch (Exception e) {
						logger.log(Level.DEBUG, AgsadminLogCode.ENABLE_SSL_FAILED, e.getLocalizedMessage());
						bf.append(e.getLocalizedMessage() + "\n");
					}
					if(enableDebugMode) {
						break;
					}
				}
			}
			if (bf.length() > 0) {
				logger.log(Level.WARNING, AgsadminLogCode.ENABLE_SSL_FAILED, bf.toString());
				throw new AdminException(AgsadminLogCode.ENABLE_SSL_FAILED.message());
			}
			// done with all non-local machines
			enableSSLLocal(enableSSL, localSMC.getWebServerCertificateAlias(), localMS, true, httpEnabled);
			logger.log(Level.INFO, AgsadminLogCode.ENABLE_SSL_SUCCESS);
		} catch (Exception e) {
			logger.log(Level.WARNING, AgsadminLogCode.ENABLE_SSL_FAILED, e.getLocalizedMessage());
			throw new AdminException(AgsadminLogCode.ENABLE_SSL_FAILED.message(), e);
		}
	}
	
	/**
	 * Enable or disable SSL for the local server, choosing whether HTTP stays enabled.
	 * 
	 * @param enableSSL is a true/false value whether to enable SSL or not.
	 * @param certAlias is the certificate alias for SSL connections.
	 * @param ms is the server machine object.
	 * @param restartServers if true, re-start all servers as part of completing the operation
	 * @param enableHttp is a true/false value whether HTTP stays enabled when SSL is enabled.
	 * @throws AdminException
	 */
	public static void enableSSLLocal(boolean enableSSL, String certAlias, ServerMachine ms, boolean restartServers, boolean enableHttp) throws AdminException {
		boolean enableDebugMode = AgsadminLogCode.debugMode;
		LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		String webServerCertAlias = null;
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ServerMachineManager serverMachineManager = siteManager.getServerMachineManager();
			ServerMachineConfig serverConfig = serverMachineManager.getServerMachineConfig(AGSIPUtil.getFQLocalHost());

			if(ms == null) {
				ms = serverMachineManager.getServerMachine(serverConfig.getMachineName());
			}
			if(certAlias == null) {
				webServerCertAlias = serverConfig.getWebServerCertificateAlias();
			} else {
				webServerCertAlias = certAlias;
			}
			if(webServerCertAlias == null) {
				webServerCertAlias = SELF_SIGNED_CERTIFICATE_ALIAS;
				generateCertificate(SELF_SIGNED_CERTIFICATE_ALIAS, null, -1, null, null, -1, ms, true);
			}
			serverConfig.setWebServerCertificateAlias(webServerCertAlias);
			serverConfig.setSSLEnabled(enableSSL);
			ConfigStore store = siteManager.getConfigStore();
			store.putServerMachineConfig(serverConfig);
			if (enableSSL) {
				int iHttpsPort = TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false));
				if(iHttpsPort == -1) { //use the default port number when none is configured
					iHttpsPort = TomcatUtil.DEFAULT_HTTPS_PORT_NUMBER;
					if(enableDebugMode) {
						TomcatUtil.disableSSL(iHttpsPort, PathFinder.getWebServerHomeDir(false));
					}
				} else { // clear the existing SSL configuration, http is left alone
					TomcatUtil.disableSSL(iHttpsPort, PathFinder.getWebServerHomeDir(false)); 
				}
				User superUser = store.getSuperUser();
				String password = superUser.getPassword();
				String passwordEnc = new Cryptographer().encrypt(password);
				store.updateWebServerSSLConfig(iHttpsPort, webServerCertAlias, ms, KEYSTORE_FILENAME, passwordEnc);
				TomcatUtil.disableHttp(!enableHttp, PathFinder.getWebServerHomeDir(false));
				String adminURL = ms.getAdminURL();
				URL url = new URL(adminURL);
				String urlProtocol = url.getProtocol().toLowerCase();
				if(urlProtocol.equals(STRINGS[14])) { //switch the admin url protocol
					adminURL = adminURL.replace(STRINGS[14], STRINGS[13]);
				}
				adminURL = adminURL.replace(String.valueOf(url.getPort()), String.valueOf(iHttpsPort));
				ms.setAdminURL(adminURL);
			}
			if (!enableSSL || enableDebugMode) { // SSL false case: reset the admin url to the http port
				int iHttpsPort = TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false));
				int iHttpPort = TomcatUtil.getHttpPortNumber(PathFinder.getWebServerHomeDir(false));
				String adminURL = ms.getAdminURL();
				URL url = new URL(adminURL);
				String urlProtocol = url.getProtocol().toLowerCase();
				if(urlProtocol.equals(STRINGS[13])) { //switch the admin url protocol back
					adminURL = adminURL.replace(STRINGS[13], STRINGS[14]);
				}
				adminURL = adminURL.replace(String.valueOf(url.getPort()), String.valueOf(iHttpPort));
				ms.setAdminURL(adminURL);
				TomcatUtil.disableHttp(false, PathFinder.getWebServerHomeDir(false));
				if(iHttpsPort != -1) {
					TomcatUtil.disableSSL(iHttpsPort, PathFinder.getWebServerHomeDir(false));
				}
			}
			store.putServerMachine(ms);
			if(restartServers) {
				restartServersLocal();
			}				
		} catch (Exception e) {
			throw new AdminException(AgsadminLogCode.ENABLE_SSL_FAILED.message(), e);
		}
	}

	/**
	 * Enable or disable SSL for the given machine.
	 * 
	 * @param enableSSL is a true/false value whether to enable SSL or not.
	 * @param ms is the server machine; the local machine if null.
	 * @throws AdminException
	 */
	public static void enableSSL(boolean enableSSL, ServerMachine ms) throws AdminException {
		enableSSL(enableSSL, ms, false);
	}

	/** 
	 * Enable or disable SSL for the given machine.
	 * 
	 * @param enableSSL is a true/false value whether to enable SSL or not.
	 * @param ms is the server machine; the local machine if null.
	 * @param forceRemoteCall if true, the machine is always called through its admin endpoint, even when it is local.
	 * @throws AdminException
	 */
	public static void enableSSL(boolean enableSSL, ServerMachine ms, boolean forceRemoteCall) throws AdminException {
		enableSSL(enableSSL, ms, forceRemoteCall, true);
	}
	
	/** 
	 * Enable or disable SSL for the given machine.
	 * 
	 * @param enableSSL is a true/false value whether to enable SSL or not.
	 * @param ms is the server machine; the local machine if null.
	 * @param forceRemoteCall if true, the machine is always called through its admin endpoint, even when it is local.
	 * @param restartServers if true, re-start all servers as part of completing the operation
	 * @throws AdminException
	 */
	public static void enableSSL(boolean enableSSL, ServerMachine ms, boolean forceRemoteCall, boolean restartServers) throws AdminException {
		boolean enableDebugMode = AgsadminLogCode.debugMode;
		StringBuffer bf = new StringBuffer();
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ServerMachineManager serverMachineManager = siteManager.getServerMachineManager();
			Map<String, String> props = new HashMap<String, String>();
			props.put(ENABLE_SSL, String.valueOf(enableSSL));
			ConfigStore store = siteManager.getConfigStore();
			SecurityConfig config = store.getSecurityConfig();
			props.put(STRINGS[15], String.valueOf(config.isHttpEnabled()));
			props.put(STRINGS[10], String.valueOf(restartServers));
			String adminToken = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
			if(ms == null) {
				ms = serverMachineManager.getServerMachine(AGSIPUtil.getFQLocalHost());
			}
			if(enableSSL) {
				ServerMachineConfig serverConfig = serverMachineManager.getServerMachineConfig(ms.getMachineName());
				if(serverConfig.getWebServerCertificateAlias() == null || serverConfig.getWebServerCertificateAlias().length() == 0) {
					generateCertificate(null, null, -1, null, null, SELF_SIGNED_CERTIFICATE_VALIDITY, ms, true);
				}
			}
			Callable<Object> callable = null;
			List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
			String urlReq = null;
			ServerMachineConfig localSMC = null;
			ServerMachine localMS = null;
			localSMC = serverMachineManager.getServerMachineConfig(ms.getMachineName());
			if (!forceRemoteCall && IPUtil.isLocalHost(ms.getMachineName())) {
				enableSSLLocal(enableSSL, localSMC.getWebServerCertificateAlias(), ms, restartServers);
			} else {
				urlReq = ms.getAdminURL();
				urlReq = urlReq.replace(STRINGS[2], STRINGS[16]);				
				urlReq = urlReq.replace(STRINGS[1], ms.getMachineName());
				callable = new AdminRequestTask(urlReq, props, adminToken);
				callables.add(callable);
			}
			if (!callables.isEmpty()) {
				List<Future<Object>> results = CallableUtil.execute(callables, CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
				for (Future<Object> result : results) {
					try {
						result.get();
					} catch (Exception e) {
						logger.log(Level.DEBUG, AgsadminLogCode.ENABLE_SSL_FAILED, e.getLocalizedMessage());
						bf.append(e.getLocalizedMessage() + "\n");
					}
					if(enableDebugMode) {
						break;
					}
				}
			}
			if (bf.length() > 0) {
				logger.log(Level.WARNING, AgsadminLogCode.ENABLE_SSL_FAILED, bf.toString());
				throw new AdminException(AgsadminLogCode.ENABLE_SSL_FAILED.message());
			}
			logger.log(Level.INFO, AgsadminLogCode.ENABLE_SSL_SUCCESS);
		} catch (Exception e) {
			logger.log(Level.WARNING, AgsadminLogCode.ENABLE_SSL_FAILED, e.getLocalizedMessage());
			throw new AdminException(AgsadminLogCode.ENABLE_SSL_FAILED.message(), e);
		}
	}
	
	/**
	 * Enable or disable SSL for the local server.
	 * 
	 * @param enableSSL is a true/false value whether to enable SSL or not.
	 * @param certAlias is the certificate alias for SSL connections.
	 * @param ms is the server machine object.
	 * @param restartServers if true, re-start all servers as part of completing the operation
	 * @throws AdminException
	 */
	public static void enableSSLLocal(boolean enableSSL, String certAlias, ServerMachine ms, boolean restartServers) throws AdminException {
		boolean enableDebugMode = AgsadminLogCode.debugMode;
		LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		String webServerCertAlias = null;
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ServerMachineManager serverMachineManager = siteManager.getServerMachineManager();
			ServerMachineConfig serverConfig = serverMachineManager.getServerMachineConfig(AGSIPUtil.getFQLocalHost());

			if(ms == null) {
				ms = serverMachineManager.getServerMachine(serverConfig.getMachineName());
			}
			if(certAlias == null) {
				webServerCertAlias = serverConfig.getWebServerCertificateAlias();
			} else {
				webServerCertAlias = certAlias;
			}
			if(webServerCertAlias == null || webServerCertAlias.length() == 0) {
				webServerCertAlias = SELF_SIGNED_CERTIFICATE_ALIAS;
				generateCertificate(SELF_SIGNED_CERTIFICATE_ALIAS, null, -1, null, null, -1, ms, true);
			}
			List<String> certs = listCertificate(webServerCertAlias, ms);
			String webServerCertInfoEntryType = "";
			for(String cert: certs) {
				if(cert.startsWith("Entry type")) { //in english
					String[] kvp = cert.split(":");
					if(kvp == null || kvp.length <= 0) {
						break;
					}
					webServerCertInfoEntryType = kvp[1].trim();
					break;
				}
				if(enableDebugMode) {
					break;
				}
			}
			if(webServerCertInfoEntryType.length() > 0 && webServerCertInfoEntryType.equalsIgnoreCase(CERT_INFO_ENTRYTYPE_TRUSTED)) {
				throw new AdminException(AgsadminLogCode.INVALID_WEBSERVER_CERT.message());
			} 
			serverConfig.setWebServerCertificateAlias(webServerCertAlias);
			serverConfig.setSSLEnabled(enableSSL);
			ConfigStore store = siteManager.getConfigStore();
			store.putServerMachineConfig(serverConfig);
			boolean httpEnabled = !store.getSecurityConfig().isHttpEnabled(); //inverse logic: true when http is disabled
			if (enableSSL) {
				int iHttpsPort = TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false));
				if(iHttpsPort == -1) { //use the default port number when none is configured
					iHttpsPort = TomcatUtil.DEFAULT_HTTPS_PORT_NUMBER;
					if(enableDebugMode) {
						TomcatUtil.disableSSL(iHttpsPort, PathFinder.getWebServerHomeDir(false));
					}
				} else { // clear the existing SSL configuration, http is left alone
					TomcatUtil.disableSSL(iHttpsPort, PathFinder.getWebServerHomeDir(false)); 
				}
				User superUser = store.getSuperUser();
				String password = superUser.getPassword();
				String passwordEnc = new Cryptographer().encrypt(password);
				store.updateWebServerSSLConfig(iHttpsPort, webServerCertAlias, ms, KEYSTORE_FILENAME, passwordEnc);
				TomcatUtil.disableHttp(httpEnabled, PathFinder.getWebServerHomeDir(false)); 
				String adminURL = ms.getAdminURL();
				URL url = new URL(adminURL);
				String urlProtocol = url.getProtocol().toLowerCase();
				if(urlProtocol.equals(STRINGS[14])) { //switch the admin url protocol
					adminURL = adminURL.replace(STRINGS[14], STRINGS[13]);
				}
				adminURL = adminURL.replace(String.valueOf(url.getPort()), String.valueOf(iHttpsPort));
				ms.setAdminURL(adminURL);
			}
			if (!enableSSL || enableDebugMode) { // SSL false case: reset the admin url to the http port
				int iHttpsPort = TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false));
				int iHttpPort = TomcatUtil.getHttpPortNumber(PathFinder.getWebServerHomeDir(false));
				String adminURL = ms.getAdminURL();
				URL url = new URL(adminURL);
				String urlProtocol = url.getProtocol().toLowerCase();
				if(urlProtocol.equals(STRINGS[13])) { //switch the admin url protocol back
					adminURL = adminURL.replace(STRINGS[13], STRINGS[14]);
				}
				adminURL = adminURL.replace(String.valueOf(url.getPort()), String.valueOf(iHttpPort));
				ms.setAdminURL(adminURL);
				TomcatUtil.disableHttp(false, PathFinder.getWebServerHomeDir(false));
				if(iHttpsPort != -1) {
					TomcatUtil.disableSSL(iHttpsPort, PathFinder.getWebServerHomeDir(false));
				}
			}
			store.putServerMachine(ms);
			if(restartServers) {
				restartServersLocal();
			}
		} catch (Exception e) {
			if(e instanceof AdminException) {
				throw (AdminException) e;
			}
			throw new AdminException(AgsadminLogCode.ENABLE_SSL_FAILED.message(), e);
		}
	}
	
	/**
	 * Restarts the servers on the given machine.
	 * 
	 * @param ms is the server machine.
	 * @throws AdminException
	 */
	public static void restartServers(ServerMachine ms) throws AdminException {
		boolean enableDebugMode = AgsadminLogCode.debugMode;
		StringBuffer bf = new StringBuffer();
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			Callable<Object> callable = null;
			List<Callable<Object>> callables = new ArrayList<Callable<Object>>();
			if(ms == null) {
				return;
			}
			String urlReq = null;
			if(IPUtil.isLocalHost(ms.getMachineName())) {
				restartServersLocal();
				return;
			} else {
				SiteManager siteManager = SiteManager.getInstance();
				Map<String, String> props = new HashMap<String, String>();
				props.put(STRINGS[10], STRINGS[11]);
				String adminToken = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
				urlReq = ms.getAdminURL();
				urlReq = urlReq.replace(STRINGS[2], STRINGS[9]);				
				urlReq = urlReq.replace(STRINGS[1], ms.getMachineName());
				callable = new AdminRequestTask(urlReq, props, adminToken);
				callables.add(callable);
			}
			if (!callables.isEmpty()) {
				List<Future<Object>> results = CallableUtil.execute(callables, CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
				for (Future<Object> result : results) {
					try {
						result.get();
					} catch (Exception e) {
						logger.log(Level.DEBUG, AgsadminLogCode.ENABLE_SSL_FAILED, e.getLocalizedMessage());
						bf.append(e.getLocalizedMessage() + "\n");
					}
					if(enableDebugMode) {
						break;
					}
				}
			}
			if (bf.length() > 0) {
				logger.log(Level.WARNING, AgsadminLogCode.ENABLE_SSL_FAILED, bf.toString());
				throw new AdminException(AgsadminLogCode.TOMCAT_RESTART_FAILED.message());
			}
			logger.log(Level.INFO, AgsadminLogCode.ENABLE_SSL_SUCCESS);
		} catch (Exception e) {
			logger.log(Level.WARNING, AgsadminLogCode.ENABLE_SSL_FAILED, e.getLocalizedMessage());
			throw new AdminException(AgsadminLogCode.TOMCAT_RESTART_FAILED.message(), e);
		}
	}

	/**
	 * Restarts the app server and the web server on the local machine.
	 */	
	public static void restartServersLocal() {
		restartAppServerLocal();
		restartTomcatLocal();			
	}
	
	/**
	 * Restarts the local web server in a background thread after 10 seconds.
	 */
	public static void restartTomcatLocal() {
		final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// wait before restarting the web server
					Thread.sleep(10000);
					logger.debug(TOMCAT_RESTART_MESSAGES[2]);
					synchronized(LOCK) {
						WebServerUtil.stopServer(null, true, Integer.valueOf(ProcessUtil.getProcessID()).intValue(), PathFinder.getWebServerHomeDir(false), PathFinder.getPidsDir(false), PathFinder.getPathToPkillExe());
						WebServerUtil.startServer(PathFinder.getWebServerHomeDir(false));
					}
					logger.debug(TOMCAT_RESTART_MESSAGES[1]);
				} catch (Exception e) {
					logger.debug(TOMCAT_RESTART_MESSAGES[0] + e.getLocalizedMessage());
					throw new RuntimeException(e);
				}
			}
		};
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();		
	}
	
	/**
	 * Stops and starts the local server machine; failures are logged.
	 */
	public static void restartAppServerLocal() {
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ServerMachineManager serverMachineManager = siteManager.getServerMachineManager();
			serverMachineManager.stopServerMachineLocal(false);
			serverMachineManager.startServerMachineLocal(false);
		} catch (AdminException ex) {		
			logger.debug(ex);
			logger.log(Level.SEVERE, AgsadminLogCode.APPSERVER_STARTUP_FAILED);
		}		
	}
	
	/**
	 * Generate a self-signed SSL certificate for the server on the machine
	 * 
	 * @param alias is the optional certificate alias.
	 * @param keyalg is the optional type of cryptographic algorithm to be used by the keystore.
	 * @param keysize is the optional size of the cryptographic keys used in the keystore.
	 * @param sigalg is the optional algorithm to be used to sign the certificate signing request.
	 * @param dname is the optional SSL distinguished name.
	 * @param ms is the server machine; the local machine if null.
	 * @param isDefaultCert is a true/false value whether the certificate thus generated is the default certificate.
	 * @throws Exception
	 */
	public static void generateCertificate(String alias, String keyalg, int keysize, String sigalg, String dname, int validity, ServerMachine ms, boolean isDefaultCert) throws Exception {
		generateCertificate(alias, keyalg, keysize, sigalg, dname, validity, ms, isDefaultCert, null);
	}
	
	/**
	 * Generate a self-signed SSL certificate for the server on the machine
	 * 
	 * @param alias is the optional certificate alias.
	 * @param keyalg is the optional type of cryptographic algorithm to be used by the keystore.
	 * @param keysize is the optional size of the cryptographic keys used in the keystore.
	 * @param sigalg is the optional algorithm to be used to sign the certificate signing request.
	 * @param dname is the optional SSL distinguished name.
	 * @param ms is the server machine; the local machine if null.
	 * @param isDefaultCert is a true/false value whether the certificate thus generated is the default certificate.
	 * @param subjectAlternativeName is the additional name associated with the certificate.
	 * @throws Exception
	 */
	public static void generateCertificate(String alias, String keyalg, int keysize, String sigalg, String dname, int validity, ServerMachine ms, boolean isDefaultCert, String subjectAlternativeName) throws Exception {
		if(alias == null) {
			alias = SELF_SIGNED_CERTIFICATE_ALIAS;
		}
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		SiteManager siteManager = SiteManager.getInstance();
		ConfigStore store = siteManager.getConfigStore();
		User superUser = store.getSuperUser();
		String password = superUser.getPassword();
		String passwordEnc = new Cryptographer().encrypt(password);
		ServerMachineManager sm = siteManager.getServerMachineManager();
		if(ms == null) {
			ms = sm.getServerMachine(AGSIPUtil.getFQLocalHost());
		}
		if(dname == null) {
			dname = String.format(SELF_SIGNED_CERTIFICATE_DNAME, ms.getMachineName());
			validity = SELF_SIGNED_CERTIFICATE_VALIDITY;
		}
		if(keyalg == null) {
			keyalg = DEFAULT_KEY_ALGORITHM;
		}
		if(sigalg == null) {
			sigalg = DEFAULT_SIGNATURE_ALGORITHM;
		}
		store.generateSSLCertificate(alias, keyalg, keysize, sigalg, dname, passwordEnc, passwordEnc, validity, ms, keytoolExePath, KEYSTORE_FILENAME, passwordEnc, passwordEnc, subjectAlternativeName); 
		if(!isDefaultCert) {
			return;
		}
		try { //set the certificate as default
			ServerMachineConfig serverConfig = sm.getServerMachineConfig(ms.getMachineName());
			String webServerCertificateAlias = serverConfig.getWebServerCertificateAlias();
			if((webServerCertificateAlias == null || !webServerCertificateAlias.equalsIgnoreCase(alias))) { //no need to re-set it again.
				serverConfig.setWebServerCertificateAlias(alias);
				serverConfig.setSSLEnabled(store.getSecurityConfig().isSslEnabled());
				store.putServerMachineConfig(serverConfig);
			}
			logger.log(Level.INFO, AgsadminLogCode.GENERATE_CERTIFICATE_SUCCESS);
		} catch (Exception e) {
			logger.log(Level.WARNING, AgsadminLogCode.GENERATE_CERTIFICATE_FAILED, e.getLocalizedMessage());
			throw new AdminException(AgsadminLogCode.GENERATE_CERTIFICATE_FAILED.message(), e);
		}
	}

	/**
	 * Returns a list of all certificates in the keystore of the given machine.
	 *  
	 * @param ms is the server machine.
	 * @return Returns the certificates.
	 * @throws Exception
	 */
	public static List<String> listCertificates(ServerMachine ms) throws Exception {
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ConfigStore store = siteManager.getConfigStore();
			User superUser = store.getSuperUser();
			String password = superUser.getPassword();
			String passwordEnc = new Cryptographer().encrypt(password);
			return store.listSSLCertificates(ms, keytoolExePath, KEYSTORE_FILENAME, passwordEnc);
		} catch (Exception e) {
			throw e;
		} 
	}

	/**
	 * Returns the list of certificates associated with the alias. 
	 * 
	 * @param ms is a server machine instance.
	 * @param alias is a certificate alias for which all the SSL certificates need to be listed.
	 * @return Returns the certificates in a list.
	 * @throws Exception
	 */
	public static List<String> listCertificate(String alias, ServerMachine ms) throws Exception {
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ConfigStore store = siteManager.getConfigStore();
			User superUser = store.getSuperUser();
			String password = superUser.getPassword();
			String passwordEnc = new Cryptographer().encrypt(password);
			return store.listSSLCertificate(alias, ms, keytoolExePath, KEYSTORE_FILENAME, passwordEnc);
		} catch (Exception e) {
			throw e;
		} 
	}
	
	/**
	 * Generate a certificate signing request for the server
	 * 
	 * @param certAlias is the certificate alias to be used to generate the certificate signing request.
	 * @param ms is the server machine.
	 * @return Returns the certificate signing request.
	 * @throws Exception
	 */
	public static String generateCSR(String certAlias, ServerMachine ms) throws Exception {
		Args.checkForNull(certAlias, ms);
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ConfigStore store = siteManager.getConfigStore();
			User superUser = store.getSuperUser();
			String password = superUser.getPassword();
			String passwordEnc = new Cryptographer().encrypt(password);
			return store.generateCSR(certAlias, ms, keytoolExePath, KEYSTORE_FILENAME, passwordEnc, passwordEnc);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Exports the certificate identified by the given alias for the server on the given machine.
	 * 
	 * @param alias is the certificate alias for the instance to be exported.
	 * @param ms is the server machine; the local machine if null.
	 * @return Returns the certificate
	 * @throws AdminException
	 */
	public static List<Object> exportCertificate(String alias, ServerMachine ms) throws Exception {
		Args.checkForNull(alias);
		Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		try {
			return exportCertificateLocal(alias, ms);
		} catch (Exception e) {
			logger.log(Level.WARNING, AgsadminLogCode.EXPORT_CERTIFICATE_FAILED, e.getLocalizedMessage());
			throw new AdminException(AgsadminLogCode.EXPORT_CERTIFICATE_FAILED.message(), e);
		}
	}
	
	/**
	 * Returns the certificate identified by the alias for the server on the given machine, read from the config store.
	 * 
	 * @param alias is the certificate alias for the instance to be exported.
	 * @param ms is the server machine; the local machine if null.
	 * @return Returns the certificate.
	 * @throws Exception
	 */
	public static List<Object> exportCertificateLocal(String alias, ServerMachine ms) throws Exception {
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ServerMachineManager serverMachineManager = siteManager.getServerMachineManager();
			ConfigStore store = siteManager.getConfigStore();
			if(ms == null) {
				ms = serverMachineManager.getServerMachine(AGSIPUtil.getFQLocalHost());
			}
			return store.exportSSLCertificate(alias, ms.getMachineName());
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Imports trusted certificate into the server's keystore.
	 * 
	 * @param alias is the certificate alias.
	 * @param ms is the target server machine.
	 * @param certsFIS is the file input stream that represents the certificate file.
	 * @param certFileName is the certificate file name.
	 * @throws Exception
	 */
	public static void importCACertificate(String alias, ServerMachine ms, InputStream certsFIS, String certFileName) throws Exception {
		Args.checkForNull(alias);
	    Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		SiteManager siteManager = SiteManager.getInstance();
		ConfigStore store = siteManager.getConfigStore();
		User superUser = store.getSuperUser();
		String password = superUser.getPassword();
		String passwordEnc = new Cryptographer().encrypt(password);
		try {
			String errorCause = store.importSSLCertificate(alias, ms, certsFIS, certFileName, keytoolExePath, KEYSTORE_FILENAME, passwordEnc, passwordEnc);
			if ((errorCause == null) || (errorCause.length() == 0) || (errorCause.toLowerCase().contains(STRINGS[3])) || (errorCause.toLowerCase().contains(STRINGS[4])) || (errorCause.toLowerCase().contains(STRINGS[5])) ) return;
			throw new AdminException(errorCause);
		} catch (Exception e) {
			logger.log(Level.DEBUG, AgsadminLogCode.IMPORT_CA_CERTIFICATE_FAILED, e.getLocalizedMessage());
			throw new AdminException(AgsadminLogCode.IMPORT_CA_CERTIFICATE_FAILED.message());
		}
	}
	
	/**
	 * Imports an existing PKCS12 certificate store into the server's keystore.
	 * 
	 * @param destAlias is the destination certificate alias.
	 * @param srcPassword is the password of the source certificate store.
	 * @param ms is the server machine.
	 * @param certsFIS is the file input stream that represents the certificate file.
	 * @param certFileName is the certificate file name.
	 * @throws Exception
	 */
	public static void importExistingCertificate(String destAlias, String srcPassword, ServerMachine ms, InputStream certsFIS, String certFileName) throws Exception {
		Args.checkForNull(destAlias);
		Args.checkForNull(srcPassword);
	    Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
		SiteManager siteManager = SiteManager.getInstance();
		ConfigStore store = siteManager.getConfigStore();
		User superUser = store.getSuperUser();
		String password = superUser.getPassword();
		String passwordEnc = new Cryptographer().encrypt(password);
		try {
			String errorCause = store.importKeyStore(destAlias, srcPassword, IMPORT_SRC_STORE_FORMAT, ms, certsFIS, certFileName, keytoolExePath, KEYSTORE_FILENAME, passwordEnc, IMPORT_DEST_STORE_FORMAT);
			if ((errorCause == null) || (errorCause.length() == 0) || (errorCause.toLowerCase().contains(STRINGS[4])) || (errorCause.toLowerCase().contains(STRINGS[5])) ) return;
			throw new AdminException(errorCause);
		} catch (Exception e) {
			logger.log(Level.DEBUG, AgsadminLogCode.IMPORT_CA_CERTIFICATE_FAILED, e.getLocalizedMessage());
			throw new AdminException(AgsadminLogCode.IMPORT_CA_CERTIFICATE_FAILED.message());
		}
	}

	/**
	 * Validates the keystore on the given machine.  
	 * 
	 * If the keystore is invalid or no web server certificate alias is configured, the default certificate is re-created.
	 * 
	 * @param ms is the server machine.
	 * @throws Exception
	 */
	public static void validateKeyStore(ServerMachine ms) throws Exception {
		try {
			SiteManager siteManager = SiteManager.getInstance();
			ConfigStore store = siteManager.getConfigStore();
			User superUser = store.getSuperUser();
			String password = superUser.getPassword();
			String passwordEnc = new Cryptographer().encrypt(password);
			ServerMachineConfig smc = store.getServerMachineConfig(ms.getMachineName());
			String webServerCertAlias = smc.getWebServerCertificateAlias();
			boolean isValidStore = store.validateKeyStore(ms, keytoolExePath, KEYSTORE_FILENAME, passwordEnc, true);
			if (!isValidStore || webServerCertAlias == null || webServerCertAlias.length() == 0) {
				generateCertificate(null, null, -1, null, null, SELF_SIGNED_CERTIFICATE_VALIDITY, ms, true);
				smc.setWebServerCertificateAlias(SELF_SIGNED_CERTIFICATE_ALIAS);
				store.putServerMachineConfig(smc);
			}
		} catch (Exception e) {
			if(e instanceof AdminException) {
				throw (AdminException) e;
			}
			throw new AdminException(AgsadminLogCode.FAILED_TO_RECREATE_KEYSTORE.message(), e);
		}
	}

	/**
	 * Applies the extra mask used on single-character embedded strings.
	 */
	private static char[] unmask(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x2e;
		}
		return chars;
	}

	/**
	 * Reverses the XOR masking of an embedded string with the given key.
	 */
	private static String decode(char[] chars, int[] key) {
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= key[i % key.length];
		}
		return new String(chars).intern();
	}


	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(unmask(encoded[i]), STRING_KEY);
		}
		STRINGS = strings;
		KEYSTORE_RESTART_MESSAGES = new String[] {
			decode("".toCharArray(), KEYSTORE_RESTART_KEY),
			decode("".toCharArray(), KEYSTORE_RESTART_KEY),
			decode("".toCharArray(), KEYSTORE_RESTART_KEY)
		};
		TOMCAT_RESTART_MESSAGES = new String[] {
			decode("".toCharArray(), TOMCAT_RESTART_KEY),
			decode("".toCharArray(), TOMCAT_RESTART_KEY),
			decode("".toCharArray(), TOMCAT_RESTART_KEY)
		};
		LOCK = new Object();
		try {
			StringBuilder sb = (OSUtil.isWindows()) ? new StringBuilder().append("\"").append(PathFinder.getRuntimeDir(false)).append(File.separator) : new StringBuilder().append(PathFinder.getRuntimeDir(false)).append(File.separator);
			sb = sb.append(decode(unmask(""), STRING_KEY)).append(File.separator);
			sb = sb.append(decode(unmask(""), STRING_KEY)).append(File.separator);
			sb = sb.append(decode(unmask(""), STRING_KEY));
			keytoolExePath = sb.toString();
		} catch (Exception e) {
			// keytoolExePath stays unset when the runtime directory cannot be resolved
		}
	}


	private static class AdminRequestTask
	implements Callable<Object>
	{
		private static final String TOKEN_KEY = decode("".toCharArray(), REQUEST_TASK_KEY);

		private static final String LOG_PREFIX = decode("".toCharArray(), REQUEST_TASK_KEY);

		private String token = null;
		Map<String, String> requestParameters = null;
		String url = null;
		private boolean hasInputStreams = false;
		private boolean useGet = false;
		Map<String, InputStream> inputStreams = null;

		public AdminRequestTask(String url, Map<String, String> requestParameters, String token)
		{
			this.token = token;
			this.requestParameters = requestParameters;
			this.url = url;
		}

		public AdminRequestTask(String url, Map<String, String> requestParameters, String token, boolean useGet) {
			this.token = token;
			this.requestParameters = requestParameters;
			this.url = url;
			this.useGet = useGet;
		}

		public AdminRequestTask(String url, Map<String, InputStream> inStreamsToPost, Map<String, String> requestParameters, String token) {
			this.token = token;
			this.requestParameters = requestParameters;
			this.url = url;
			this.inputStreams = inStreamsToPost;
			if ((inStreamsToPost != null) && (!inStreamsToPost.isEmpty()))
				this.hasInputStreams = true;
		}

		@Override
		public Object call()
				throws Exception
		{
			Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
			try
			{
				Map requestMap = new HashMap();
				requestMap.put(TOKEN_KEY, this.token);
				if ((this.requestParameters != null) && (this.requestParameters.size() > 0)) {
					requestMap.putAll(this.requestParameters);
				}
				// only the parameter names are logged, the values may hold passwords
				logger.debug(LOG_PREFIX + (this.requestParameters != null ? this.requestParameters.keySet() : null));

				if (!this.hasInputStreams)
					return HttpUtil.postPropsToURL(this.url, requestMap, null, null);

				if (this.useGet) {
					return HttpUtil.getFromURL(this.url, requestMap, null, null);
				}

				return HttpUtil.postInputStreamToURL(this.url, this.inputStreams, requestMap, null, null);
			}
			catch (Exception e)
			{
				if (ExceptionUtil.contains(e, IOException.class)) {
					String host = HttpUtil.getHost(this.url);
					logger.log(Level.WARNING, AgsadminLogCode.NODE_UNREACHABLE_WARN.params(host), new String[0]);

					if (SiteManager.getInstance().isSiteReady()) {
						SiteManager.getInstance().getServerMachineManager().setSynchronizeFlag(true, host);
					}
				} else {
					throw e;
				}
			}

			return null;
		}
	}
}
