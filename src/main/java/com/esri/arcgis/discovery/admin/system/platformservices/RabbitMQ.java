/*
 * Runs a message-bus broker on the local machine as a platform service and drives it entirely
 * through shell scripts under rabbitHomePath. The static initializer runs once per class load. It
 * fills the strings table that the methods read their literals from, and computes the install,
 * data and config paths, the per-OS working directories and the shared environment map passed to
 * each script. initialize must be called before start, because getId and the apply steps read the
 * stored JSON. start chains cleanup, a status script, a status check, four configuration scripts
 * and a setup script, then clustering when the site has several machines, and finally
 * notifications; stop sends its notification first and then runs the stop script and kills
 * processes.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.notifications.NotificationManager;
import com.esri.arcgis.discovery.admin.notifications.Notifications;
import com.esri.arcgis.discovery.admin.notifications.NotificationsUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements PlatformService with type MESSAGE_BUS; start and stop are both supported, and status
 * only ever reports STARTED or STOPPED.
 */
public class RabbitMQ implements PlatformService {

	/**
	 * Shared by every instance and created from PathFinder's default log, etc and stats
	 * directories. It is declared before the static block, which uses it in its catch, so it is
	 * already set when that block runs.
	 */
	static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	/*
	 * START STATIC VARIABLES
	 */

	public static final String PROP_SSL = "ssl";
	public static final String PROP_PORT = "";
	public static final String PROP_USER = "";
	public static final String PROP_PASSWORD = "";
	public static final String PROP_TOPICS = "";
	public static final String PROP_VERSION = "";
	
	public static final String NAME = "";
	public static final String ALIAS = "";
	/**
	 * Four consecutive fixed port numbers; of these only SSL_PORT is read in this class.
	 */
	public static final int SSL_PORT = 27271;
	public static final int EPMD_PORT = 27272;
	public static final int DIST_PORT = 27273;
	public static final int MGTM_PORT = 27274;
	public static final String VERSION = "";
	/**
	 * All are assigned once in the static block. installDirName and installRootPath come straight
	 * from decodeString, while the others are built with Paths.get and made absolute, so they do
	 * not depend on the working directory at the time of later calls.
	 */
	static final String installRootPath;
	static final String installDirName;
	static final String erlangDirPath;

	static final String runtimeEtcPath;

	static final String runtimeDataPath;
	static final String rabbitHomePath;
	static final String arcgisHomePath;
	static final String envHomePath;
	static final String windowsDataPath;
	static final String dataPath;
	static final String secondaryConfigPath;
	static final String configFilePath;

	/**
	 * Each builder field holds the last command built by the method that assigns it and is
	 * replaced on every call; pingRemoteNode depends on pingProcess staying the same object
	 * through its finally block.
	 */
	private ProcessBuilder networkConfigProcess;
	private ProcessBuilder stopProcess;
	private ProcessBuilder maintenanceProcess;
	private ProcessBuilder clusterProcess;
	private ProcessBuilder pingProcess;
	private ProcessBuilder cleanupProcess;
	private ProcessBuilder killProcess;
	private ProcessBuilder checkStatusProcess;
	private ProcessBuilder installProcess;
	private ProcessBuilder setupProcess;
	private ProcessBuilder adminConfigProcess;
	private ProcessBuilder envConfigProcess;
	private ProcessBuilder pluginConfigProcess;
	private ProcessBuilder statusProcess;

	/**
	 * Static, so every instance and every script run shares one map; start() writes further
	 * entries into it on each call, replacing values under keys already present.
	 */
	static Map<String,String> environment;
	/**
	 * Working directories chosen per OS in the static block; the status script, the server scripts
	 * and the install script each run from their own directory.
	 */
	private static String statusWorkingDir;
	private static String serverWorkingDir;
	private static String installWorkingDir;

	/**
	 * Static, so at most one start() runs at a time across all instances. It is created after the
	 * static block's try, so it is set even when that block's environment setup throws.
	 */
	private static ReentrantLock startLock;

	/**
	 * Stays null until initialize; getId, getProvider and the apply steps in start dereference it,
	 * so they fail if called before initialize.
	 */
	JSONObject config = null;


	/**
	 * Protected: only code in this package or a subclass can create instances.
	 */
	protected RabbitMQ() {}

	@Override
	public JSONObject toJSON(Object... arguments) {
		return config;
	}

	@Override
	public void initialize(JSONObject configInfo) {
		// Keeps the reference as given and validates nothing, so a bad configuration only shows up
		// when start reads it.
		config = configInfo;

	}

	@Override
	public String getId() {

		// Read from the stored configuration under a fixed key from the strings table.
		return config.getString(strings[4]);
	}

	@Override
	public String getProvider() {

		return config.getString(strings[40]);
	}

	@Override
	public PlatformServiceType getType() {

		return PlatformServiceType.MESSAGE_BUS;
	}

	@Override
	public boolean supportsStart() {

		return true;
	}

	@Override
	public boolean supportsStop() {

		return true;
	}

	@Override
	public State start() throws AdminException {
		
		State status = null;
		try {
			// tryLock does not wait: if another thread is already starting, the caller gets
			// STARTING at once instead of blocking. The finally block checks isHeldByCurrentThread
			// because this early return passes through it without holding the lock.
			if (!startLock.tryLock()) {
				return State.STARTING;
			}
			
			logger.debug(strings[29] + AGSIPUtil.getFQLocalHost());
			// Each start refreshes a host-dependent entry in the shared environment from the fully
			// qualified local host name, so a changed host name reaches the scripts run below.
			environment.put(strings[25], strings[27] + AGSIPUtil.getFQLocalHost());
			
			// Which extra entry is added depends on whether the host name is a short name; the two
			// branches write different keys, and neither removes the key written by the other
			// branch on an earlier call.
			if(IPUtil.isShortName(AGSIPUtil.getFQLocalHost())) {
				environment.put(strings[30], strings[26]);
			}else {
				environment.put(strings[22], "");
			}
			
			// This local shadows the static arcgisHomePath field; it holds the plain home
			// directory and is used only as the replacement text in updateConfigFiles.
			String arcgisHomePath = PathFinder.getArcGISHomeDir();
			if (OSUtil.isWindows()) {
				// On Windows every match of a regular-expression pattern is removed from the path
				// before it is written into config files; replaceAll treats its first argument as
				// a regex.
				arcgisHomePath = arcgisHomePath.replaceAll(strings[23], "");
				logger.debug(arcgisHomePath);
			}
			
			// Only rewrite the configuration files when they still need it
			boolean needsReconfigure = needsReconfigure();
			
			// The config files and the install script are touched only when the main config file
			// still contains a marker (see needsReconfigure), so later starts skip the rewrite and
			// the reinstall.
			if(needsReconfigure) {
				updateConfigFiles(arcgisHomePath);
			}

			// Order matters: cleanup stops any running broker and deletes the data directory
			// before the status script runs, and the 15-second pause comes before status() is
			// checked.
			cleanupBeforeStart();
			logServerStatus();
			Thread.sleep(15000);

			status = status();
			// Anything but STARTED aborts the start; the RuntimeException is caught below and
			// wrapped in AdminException, so callers only see AdminException.
			if (!status.equals(State.STARTED)) {

				throw new RuntimeException();
			}
			// These run only after the status check has passed, in this fixed order; the first one
			// that throws ends start() with an AdminException and skips the rest, including
			// clustering and notifications.
			applyAdminConfig();
			applyEnvConfig();
			applyPluginConfig();
			applyNetworkConfig();
			runSetupCommands();

			// Clustering is done only when the site has more than one server machine; a
			// single-machine site goes straight to notifyStarted.
			ServerMachine[] serverMachines = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
			if (serverMachines.length > 1) {
				runClusterCommand();

				// The local machine is skipped by exact string comparison of the fully qualified
				// host name with the machine name, so a short or differently cased name is treated
				// as remote. The loop stops at the first remote node that pingRemoteNode reports
				// reachable; when none is reachable, every remote is tried.
				for (ServerMachine machine: serverMachines) {
					if (!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName())) {
						if (pingRemoteNode(machine.getMachineName())) {
							logger.debug(AGSIPUtil.getFQLocalHost() + strings[28] + machine.getMachineName());
							break;
						}
					}
				}
				// Runs whether or not any remote node answered the ping.
				runMaintenanceCommand();
			}
			notifyStarted();

		} catch (Exception e) {
			logger.debug(strings[24] + AGSIPUtil.getFQLocalHost());
			logger.debug(e);
			throw new AdminException(e);
		} finally {
			if (startLock.isHeldByCurrentThread()) {
				startLock.unlock();
			}
		}
		return State.STARTED;
	}


	/**
	 * Each of the two config files is rewritten only if it contains its own marker text, and in
	 * that case every match of a regular-expression pattern in it is replaced with the given home
	 * path.
	 */
	private void updateConfigFiles(String arcgisHomePath) throws Exception {
		try {
			String configFileData = FileUtil.readFileAsString(configFilePath);
			if(configFileData.contains(strings[6])) {
				// replaceAll also interprets its replacement: a backslash or dollar sign in
				// arcgisHomePath is read as an escape or group reference, not copied literally.
				configFileData = configFileData.replaceAll(strings[5], arcgisHomePath);
				FileUtil.writeStringToFile(configFilePath, configFileData, true);
				logger.debug(configFileData);
			}
		
			configFileData = FileUtil.readFileAsString(secondaryConfigPath);
			if(configFileData.contains(strings[8])) {
				configFileData = configFileData.replaceAll(strings[7], arcgisHomePath);
				FileUtil.writeStringToFile(secondaryConfigPath, configFileData, true);
				logger.debug(configFileData);
			}
			// On Windows, if a directory under the first environment variable does not exist, a
			// directory under a second one is created instead; createDirectories also creates
			// missing parents and does not fail when the directory already exists.
			if (OSUtil.isWindows()) {
				Path winserviceConfig = Paths.get(System.getenv(strings[10]), strings[12]);
				if (!Files.exists(winserviceConfig)) {
					winserviceConfig = Paths.get(System.getenv(strings[9]), strings[11]);
					Files.createDirectories(winserviceConfig);
				}
			}
			// The install script runs after the rewrite, so it sees the updated files; its failure
			// surfaces as AdminException through the rethrow below.
			runInstallCommand();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * True only when the main config file contains the marker; a read failure propagates and
	 * aborts start.
	 */
	private boolean needsReconfigure() throws Exception {
		boolean needsReconfigure = false;
		String configFileData = FileUtil.readFileAsString(configFilePath);

		if(configFileData.contains(strings[48])) {
			needsReconfigure = true;
		}
		return needsReconfigure;
	}

	@Override
	public State stop() throws AdminException {
		try {
			// Notifications go out and the notification connection is closed before the broker is
			// stopped.
			notifyStopped();
			logger.debug(strings[71] + AGSIPUtil.getFQLocalHost());

			// The stop script runs first. The two kills by name, using the pkill path from
			// PathFinder, run only when that script call returns without throwing.
			stopProcess = ProcessUtil.generateShellProcessBuilder(rabbitHomePath, serverWorkingDir,
					new String[] { strings[74]}, environment);
			ProcessUtil.waitForProcessExec(stopProcess);

			ProcessUtil.kill(strings[72], null, PathFinder.getPathToPkillExe());
			ProcessUtil.kill(strings[73], null, PathFinder.getPathToPkillExe());
		} catch (Exception e) {
			// Failures are only logged; stop returns STOPPED on every path.
			logger.debug(strings[75] + AGSIPUtil.getFQLocalHost());
			logger.debug(e);
		}
		return State.STOPPED;

	}

	@Override
	public State status() throws AdminException {
		try {
			// STOPPED when the check script's output contains the stopped marker, otherwise
			// STARTED; no other state is returned, and a failing script surfaces as
			// AdminException.
			if (isServerStopped()) {
				return State.STOPPED;
			}
		} catch (AdminException e) {
			throw e;
		}
		return State.STARTED;
	}


	/**
	 * Runs a script from statusWorkingDir and logs its command and output. start calls it between
	 * cleanup and the status check, and a failure here aborts start.
	 */
	private void logServerStatus() throws AdminException {
		try {
			statusProcess = ProcessUtil.generateShellProcessBuilder(rabbitHomePath, statusWorkingDir, new String[] { strings[39]},
					environment);
			logger.debug(statusProcess.command().toString());
			ByteArrayOutputStream processOutput = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(statusProcess, processOutput);
			// Captured output is turned into a String with the platform default charset; the other
			// script helpers do the same.
			String output = new String(processOutput.toByteArray());
			logger.debug(output);
		} catch (Exception e) {
			logger.debug(e);
			throw new AdminException(e);
		}

	}

	/**
	 * Runs one cluster script from the server directory; its output is captured but not logged,
	 * and a failure is logged and rethrown unchanged.
	 */
	private void runClusterCommand() throws Exception {
		try {
			clusterProcess = ProcessUtil.generateShellProcessBuilder(rabbitHomePath, serverWorkingDir, new String[] { strings[38]},
					environment);
			logger.debug(clusterProcess.command().toString());
			ByteArrayOutputStream processOutput = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(clusterProcess, processOutput);
		} catch (Exception e) {
			logger.debug(e);
			throw e;
		}
	}

	/**
	 * Same pattern as runClusterCommand with another script; start calls it after the ping loop.
	 */
	private void runMaintenanceCommand() throws Exception {
		try {
			maintenanceProcess = ProcessUtil.generateShellProcessBuilder(rabbitHomePath, serverWorkingDir, new String[] { strings[76]},
					environment);
			logger.debug(maintenanceProcess.command().toString());
			ByteArrayOutputStream processOutput = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(maintenanceProcess, processOutput);
		} catch (Exception e) {
			logger.debug(e);
			throw e;
		}
	}

	/**
	 * Runs one script with two fixed arguments; in start it is the last step before clustering.
	 */
	private void runSetupCommands() throws AdminException {
		try {
			setupProcess = ProcessUtil.generateShellProcessBuilder(rabbitHomePath, serverWorkingDir,
					new String[] { strings[2], strings[3] },
					environment);
			logger.debug(setupProcess.command().toString());
			ByteArrayOutputStream processOutput = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(setupProcess, processOutput);
			String output = new String(processOutput.toByteArray());
			logger.debug(output);
		} catch (Exception e) {
			logger.debug(e);
			throw new AdminException(e);
		}

	}

	/**
	 * Passes one value from a nested object in the configuration as the script argument. Reading
	 * the config and running the script share one catch, so a missing key and a failing script
	 * both end as AdminException.
	 */
	private void applyAdminConfig() throws AdminException {
		try {
			String server = config.getJSONObject(strings[68]).getString(strings[70]);

			adminConfigProcess = ProcessUtil.generateShellProcessBuilder(rabbitHomePath, serverWorkingDir,
					new String[] { strings[69], server},
					environment);
			logger.debug(adminConfigProcess.command().toString());
			ByteArrayOutputStream processOutput = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(adminConfigProcess, processOutput);
			String output = new String(processOutput.toByteArray());
			logger.debug(output);
		} catch (Exception e) {
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	private void applyEnvConfig() throws AdminException {
		try {
			// Two values are read, each from its own nested config object, and passed in that
			// order after a fixed first argument.
			String env = config.getJSONObject(strings[14]).getString(strings[13]);

			String configEnvKey = config.getJSONObject(strings[15]).getString(strings[16]);

			envConfigProcess = ProcessUtil.generateShellProcessBuilder(rabbitHomePath, serverWorkingDir,
					new String[] { strings[17], env, configEnvKey },
					environment);
			logger.debug(envConfigProcess.command().toString());
			ByteArrayOutputStream processOutput = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(envConfigProcess, processOutput);
			String output = new String(processOutput.toByteArray());
			logger.debug(output);
		} catch (Exception e) {
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	private void applyPluginConfig() throws AdminException {
		try {
			// The configured value is placed between two fixed arguments.
			String pluginCommand = config.getJSONObject(strings[18]).getString(strings[19]);
			pluginConfigProcess = ProcessUtil.generateShellProcessBuilder(rabbitHomePath, serverWorkingDir,
					new String[] { strings[21], pluginCommand, strings[20] },
					environment);
			logger.debug(pluginConfigProcess.command().toString());
			ByteArrayOutputStream processOutput = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(pluginConfigProcess, processOutput);
			String output = new String(processOutput.toByteArray());
			logger.debug(output);
		} catch (Exception e) {
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	private void applyNetworkConfig() throws AdminException {
		try {
			// One configured value is placed among fixed arguments; the array order is the order
			// the script receives its arguments in.
			String message = config.getJSONObject(strings[34]).getString(strings[36]);
			networkConfigProcess = ProcessUtil.generateShellProcessBuilder(rabbitHomePath, serverWorkingDir,

					new String[] { strings[31], strings[35], "", message, strings[32], strings[33], strings[37] },
					environment);
			logger.debug(networkConfigProcess.command().toString());
			ByteArrayOutputStream processOutput = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(networkConfigProcess, processOutput);
			String output = new String(processOutput.toByteArray());
			logger.debug(output);
		} catch (Exception e) {
			logger.debug(e);
			throw new AdminException(e);
		}
	}

	/**
	 * Runs from installWorkingDir rather than serverWorkingDir, with two fixed arguments; only
	 * updateConfigFiles calls it.
	 */
	private void runInstallCommand() throws AdminException {

		try {
			installProcess = ProcessUtil.generateShellProcessBuilder(rabbitHomePath, installWorkingDir,
					new String[] { strings[1], strings[0]},
					environment);
			logger.debug(installProcess.command().toString());
			ByteArrayOutputStream processOutput = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(installProcess, processOutput);
			String output = new String(processOutput.toByteArray());
			logger.debug(output);
		} catch (Exception e) {
			logger.debug(e);
			throw new AdminException(e);
		}

	}

	/**
	 * Reports whether the given remote node answers. The ping script's base command gets one extra
	 * argument made of a prefix and the host name, and the output is matched against three markers
	 * in turn: a failure marker gives false, a second marker triggers a repair attempt, and a
	 * success marker gives true. Output matching none of them also gives false.
	 */
	private boolean pingRemoteNode(String slaveHostName) throws Exception {
		boolean isReachable = false;
		List<String> currentCmdList = null;
		try {
			pingProcess = ProcessUtil.generateShellProcessBuilder(rabbitHomePath, serverWorkingDir,
					new String[] { strings[60]},
					environment);
			currentCmdList = pingProcess.command();
			logger.debug(pingProcess.command().toString());
			// A copy is built so the extra argument never goes into the list the builder first
			// returned; finally puts that original list back.
			List<String> newCommand = new ArrayList<String>();
			newCommand.addAll(currentCmdList);
			newCommand.add(strings[58] + slaveHostName);
			logger.debug(newCommand.toString());
			pingProcess.command(newCommand);
			ByteArrayOutputStream processOutput = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(pingProcess, processOutput);
			String output = new String(processOutput.toByteArray());

			// The failure marker is tested first, so output containing it counts as unreachable
			// even if it also contains the success marker.
			if (output.contains(strings[54])) {
				isReachable = false;
			} else {

				// Repair branch: a second command is run with arguments built from the remote and
				// local host names, then the ping is repeated. isReachable is never set here, so
				// this branch returns false and start moves on to the next machine.
				if (output.contains(strings[49])) {
					String localHost = AGSIPUtil.getFQLocalHost();

					ProcessBuilder serverHost = ProcessUtil
							.generateShellProcessBuilder(rabbitHomePath, serverWorkingDir,
									new String[] { strings[53], strings[55] + slaveHostName, strings[59],
											strings[50] + localHost },
									environment);

					logger.debug(String.format(strings[57], slaveHostName, localHost));
					processOutput = new ByteArrayOutputStream();
					ProcessUtil.waitForProcessExec(serverHost, processOutput);
					output = new String(processOutput.toByteArray());
					// processOutput is not reset before the repeat, so the check below sees the
					// repair command's output followed by the new ping output.
					ProcessUtil.waitForProcessExec(pingProcess, processOutput);
					output = new String(processOutput.toByteArray());
					if (!output.contains(strings[56])) {

						logger.debug(strings[51] + slaveHostName);
					}

				} else if (output.contains(strings[52])) {
					isReachable = true;
				}
			}

		} catch (Exception e) {
			logger.debug(e.getMessage());
			throw e;
		} finally {
			// currentCmdList is null only when building the ping command failed, so there is
			// nothing to restore.
			if (currentCmdList != null) {
				pingProcess.command(currentCmdList);
			}

		}
		return isReachable;
	}

	private List<String> newEmptyList() {
		return new ArrayList<String>();
	}

	private boolean waitForSslPort() throws InterruptedException {
		final CountDownLatch latch = new CountDownLatch(1);
		Timer timer = new Timer();
		try {
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					try {
						if (!IPUtil.isPortAvailable(SSL_PORT)) {
							latch.countDown();
						}
					}catch (Exception e){
						// the port is checked again on the next run
					}
				}
			}, 0, 5000);
		} catch (Exception e) {
			return !IPUtil.isPortAvailable(SSL_PORT);
		}

		boolean isSSLPortRunning = latch.await(45, TimeUnit.SECONDS);
		timer.cancel();
		return isSSLPortRunning;
	}

	/**
	 * Package-private and final. Runs the check script and answers true only when its output
	 * contains the stopped marker; output without it counts as not stopped. Any failure becomes
	 * AdminException.
	 */
	final boolean isServerStopped() throws AdminException {
		try {
			checkStatusProcess = ProcessUtil.generateShellProcessBuilder(rabbitHomePath, serverWorkingDir,
					new String[] { strings[61]}, environment);
			ByteArrayOutputStream processOutput = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(checkStatusProcess, processOutput);
			String output = new String(processOutput.toByteArray());
			if (!output.contains(strings[62])) {
				return false;
			}

		} catch (Exception e) {
			throw new AdminException(e);
		}

		return true;
	}

	private boolean isServerRunning() throws AdminException {
		try {
			ByteArrayOutputStream processOutput = new ByteArrayOutputStream();
			ProcessUtil.waitForProcessExec(checkStatusProcess, processOutput);
			String output = new String(processOutput.toByteArray());
			if (output.contains(strings[63])) {
				return false;
			}
		} catch (Exception e) {
			throw new AdminException(e);
		}
		return true;
	}

	/**
	 * Stops the broker only if the check says it is not stopped, then deletes the data directory
	 * for the current OS: windowsDataPath on Windows, dataPath elsewhere. stop() swallows its own
	 * errors, so a failed stop still leads to the delete.
	 */
	private void cleanupBeforeStart() throws Exception {
		try {
			if (!isServerStopped()) {
				stop();
			}
			if (OSUtil.isWindows()) {
				FileUtil.deleteDir(windowsDataPath);
			} else {
				FileUtil.deleteDir(dataPath);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	private State recoverState() throws Exception {
		try {
			if (isServerStopped()) {
				logServerStatus();
				if (waitForSslPort()) {
					cleanupBeforeStart();
					logServerStatus();
					if (waitForSslPort()) {
						logger.debug(strings[45] + AGSIPUtil.getFQLocalHost());
						return State.STOPPED;
					}
				}
			}else {
				return State.UNKNOWN;
			}
				
			ServerMachine[] serverMachines = SiteManager.getInstance().getServerMachineManager().getAllServerMachines();
			if (serverMachines.length > 1) {
				runClusterCommand();
					
				for (ServerMachine machine: serverMachines) {
					if (!AGSIPUtil.getFQLocalHost().equals(machine.getMachineName())) {
						if (pingRemoteNode(machine.getMachineName())) {
							logger.debug(AGSIPUtil.getFQLocalHost() + strings[47] + machine.getMachineName());
							break;
						}
					}
				}
				runMaintenanceCommand();
			}
			logger.debug(strings[46]);
			return State.STARTED;
		} catch (Exception e) {
			throw e;
		}
	}


	/**
	 * Waits another 15 seconds, so a full start sleeps at least 30 seconds in total. It then
	 * initializes the NotificationManager when one exists and announces PLATFORM_SERVICE_STARTED.
	 */
	private void notifyStarted() throws InterruptedException {

		Thread.sleep(15000);
		logger.debug(strings[42]);
		NotificationManager nm = NotificationManager.getInstance();
		if (nm != null) {
			nm.init();
		}
		NotificationsUtil.notify(Notifications.PLATFORM_SERVICE_STARTED, strings[43], strings[41]);
		logger.debug(strings[44]);

	}

	/**
	 * Sends PLATFORM_SERVICE_STOPPED first, then, if a NotificationManager exists, clears its
	 * subscribers and closes its connection; notifyStarted initializes it again on the next start.
	 */
	private void notifyStopped() {
		logger.debug(strings[65]);
		
		NotificationsUtil.notify(Notifications.PLATFORM_SERVICE_STOPPED, strings[64], strings[66]);
		NotificationManager nm = NotificationManager.getInstance();
		if (nm != null) {
			nm.clearAllSubscribers();
			nm.closeConnection();
		}
		logger.debug(strings[67]);
	}
	
	/**
	 * Table of literals filled once in the static block. Methods refer to entries only by index,
	 * so any change of index here must be matched at every use.
	 */
	private static final String[] strings;
	static {
		// The static block runs after the field initializers above in textual order, so logger is
		// already available to its catch.
		installDirName = decodeString(toCharsForDecoding(""));
		installRootPath = decodeString(toCharsForDecoding(""));

		// 77 entries, indexes 0 to 76; the highest index the methods read is 76, in
		// runMaintenanceCommand.
		String[] decodedStrings0 = new String[77];
		decodedStrings0[0] = decodeString(toCharsForDecoding(""));
		decodedStrings0[1] = decodeString(toCharsForDecoding(""));
		decodedStrings0[2] = decodeString(toCharsForDecoding(""));
		decodedStrings0[3] = decodeString(toCharsForDecoding(""));
		decodedStrings0[4] = decodeString(toCharsForDecoding(""));
		decodedStrings0[5] = decodeString(toCharsForDecoding(""));
		decodedStrings0[6] = decodeString(toCharsForDecoding(""));
		decodedStrings0[7] = decodeString(toCharsForDecoding(""));
		decodedStrings0[8] = decodeString(toCharsForDecoding(""));
		decodedStrings0[9] = decodeString(toCharsForDecoding(""));
		decodedStrings0[10] = decodeString(toCharsForDecoding(""));
		decodedStrings0[11] = decodeString(toCharsForDecoding(""));
		decodedStrings0[12] = decodeString(toCharsForDecoding(""));
		decodedStrings0[13] = decodeString(toCharsForDecoding(""));
		decodedStrings0[14] = decodeString(toCharsForDecoding(""));
		decodedStrings0[15] = decodeString(toCharsForDecoding(""));
		decodedStrings0[16] = decodeString(toCharsForDecoding(""));
		decodedStrings0[17] = decodeString(toCharsForDecoding(""));
		decodedStrings0[18] = decodeString(toCharsForDecoding(""));
		decodedStrings0[19] = decodeString(toCharsForDecoding(""));
		decodedStrings0[20] = decodeString(toCharsForDecoding(""));
		decodedStrings0[21] = decodeString(toCharsForDecoding(""));
		decodedStrings0[22] = decodeString(toCharsForDecoding(""));
		decodedStrings0[23] = decodeString(toCharsForDecoding(""));
		decodedStrings0[24] = decodeString(toCharsForDecoding(""));
		decodedStrings0[25] = decodeString(toCharsForDecoding(""));
		decodedStrings0[26] = decodeString(toCharsForDecoding(""));
		decodedStrings0[27] = decodeString(toCharsForDecoding(""));
		decodedStrings0[28] = decodeString(toCharsForDecoding(""));
		decodedStrings0[29] = decodeString(toCharsForDecoding(""));
		decodedStrings0[30] = decodeString(toCharsForDecoding(""));
		decodedStrings0[31] = decodeString(toCharsForDecoding(""));
		decodedStrings0[32] = decodeString(toCharsForDecoding(""));
		decodedStrings0[33] = decodeString(toCharsForDecoding(""));
		decodedStrings0[34] = decodeString(toCharsForDecoding(""));
		decodedStrings0[35] = decodeString(toCharsForDecoding(""));
		decodedStrings0[36] = decodeString(toCharsForDecoding(""));
		decodedStrings0[37] = decodeString(toCharsForDecoding(""));
		decodedStrings0[38] = decodeString(toCharsForDecoding(""));
		decodedStrings0[39] = decodeString(toCharsForDecoding(""));
		decodedStrings0[40] = decodeString(toCharsForDecoding(""));
		decodedStrings0[41] = decodeString(toCharsForDecoding(""));
		decodedStrings0[42] = decodeString(toCharsForDecoding(""));
		decodedStrings0[43] = decodeString(toCharsForDecoding(""));
		decodedStrings0[44] = decodeString(toCharsForDecoding(""));
		decodedStrings0[45] = decodeString(toCharsForDecoding(""));
		decodedStrings0[46] = decodeString(toCharsForDecoding(""));
		decodedStrings0[47] = decodeString(toCharsForDecoding(""));
		decodedStrings0[48] = decodeString(toCharsForDecoding(""));
		decodedStrings0[49] = decodeString(toCharsForDecoding(""));
		decodedStrings0[50] = decodeString(toCharsForDecoding(""));
		decodedStrings0[51] = decodeString(toCharsForDecoding(""));
		decodedStrings0[52] = decodeString(toCharsForDecoding(""));
		decodedStrings0[53] = decodeString(toCharsForDecoding(""));
		decodedStrings0[54] = decodeString(toCharsForDecoding(""));
		decodedStrings0[55] = decodeString(toCharsForDecoding(""));
		decodedStrings0[56] = decodeString(toCharsForDecoding(""));
		decodedStrings0[57] = decodeString(toCharsForDecoding(""));
		decodedStrings0[58] = decodeString(toCharsForDecoding(""));
		decodedStrings0[59] = decodeString(toCharsForDecoding(""));
		decodedStrings0[60] = decodeString(toCharsForDecoding(""));
		decodedStrings0[61] = decodeString(toCharsForDecoding(""));
		decodedStrings0[62] = decodeString(toCharsForDecoding(""));
		decodedStrings0[63] = decodeString(toCharsForDecoding(""));
		decodedStrings0[64] = decodeString(toCharsForDecoding(""));
		decodedStrings0[65] = decodeString(toCharsForDecoding(""));
		decodedStrings0[66] = decodeString(toCharsForDecoding(""));
		decodedStrings0[67] = decodeString(toCharsForDecoding(""));
		decodedStrings0[68] = decodeString(toCharsForDecoding(""));
		decodedStrings0[69] = decodeString(toCharsForDecoding(""));
		decodedStrings0[70] = decodeString(toCharsForDecoding(""));
		decodedStrings0[71] = decodeString(toCharsForDecoding(""));
		decodedStrings0[72] = decodeString(toCharsForDecoding(""));
		decodedStrings0[73] = decodeString(toCharsForDecoding(""));
		decodedStrings0[74] = decodeString(toCharsForDecoding(""));
		decodedStrings0[75] = decodeString(toCharsForDecoding(""));
		decodedStrings0[76] = decodeString(toCharsForDecoding(""));
		strings = decodedStrings0;

		// These paths are built from PathFinder's runtime and home directories after the strings
		// table exists; dataPath is built from erlangDirPath, so erlangDirPath must be assigned
		// first.
		runtimeEtcPath = Paths.get(PathFinder.getRuntimeDir(false), decodeString(toCharsForDecoding("")),
				decodeString(toCharsForDecoding(""))).toAbsolutePath().toString();
		runtimeDataPath = Paths.get(PathFinder.getRuntimeDir(false), decodeString(toCharsForDecoding("")),
				decodeString(toCharsForDecoding("")), decodeString(toCharsForDecoding("")),
				decodeString(toCharsForDecoding(""))).toAbsolutePath().toString();
		erlangDirPath = Paths.get(PathFinder.getRuntimeDir(false), decodeString(toCharsForDecoding("")))
				.toAbsolutePath().toString();
		rabbitHomePath = Paths.get(PathFinder.getRuntimeDir(false), decodeString(toCharsForDecoding("")),
				decodeString(toCharsForDecoding(""))).toAbsolutePath().toString();
		envHomePath = Paths.get(PathFinder.getRuntimeDir(false), decodeString(toCharsForDecoding("")),
				decodeString(toCharsForDecoding("")), decodeString(toCharsForDecoding("")))
				.toAbsolutePath().toString();
		arcgisHomePath = Paths.get(PathFinder.getArcGISHomeDir(), decodeString(toCharsForDecoding("")),
				decodeString(toCharsForDecoding("")), decodeString(toCharsForDecoding("")),
				decodeString(toCharsForDecoding("")), decodeString(toCharsForDecoding("")))
				.toAbsolutePath().toString();
		// Objects.toString substitutes a fallback when the environment variable is unset, so
		// Paths.get never receives null here.
		windowsDataPath = Paths.get(java.util.Objects.toString(System.getenv(decodeString(toCharsForDecoding(""))), ""),
				decodeString(toCharsForDecoding("")), decodeString(toCharsForDecoding("")))
				.toAbsolutePath().toString();
		dataPath = Paths.get(erlangDirPath, decodeString(toCharsForDecoding("")),
				decodeString(toCharsForDecoding("")), decodeString(toCharsForDecoding("")),
				decodeString(toCharsForDecoding(""))).toAbsolutePath().toString();
		secondaryConfigPath = Paths.get(PathFinder.getRuntimeDir(false), decodeString(toCharsForDecoding("")),
				decodeString(toCharsForDecoding("")), decodeString(toCharsForDecoding("")),
				decodeString(toCharsForDecoding(""))).toAbsolutePath().toString();
		configFilePath = Paths.get(PathFinder.getRuntimeDir(false), decodeString(toCharsForDecoding("")),
				decodeString(toCharsForDecoding("")), decodeString(toCharsForDecoding("")),
				decodeString(toCharsForDecoding(""))).toAbsolutePath().toString();

		// The map is created outside the try, so it exists even if filling it fails. An exception
		// inside the try is only logged, and working directories not yet assigned stay null.
		environment = new HashMap<>();
		try {
			// Environment handed to the broker's shell scripts
			if (OSUtil.isWindows()) {
				environment.put(decodeString(toCharsForDecoding("")), runtimeEtcPath);
				environment.put(decodeString(toCharsForDecoding("")), runtimeDataPath);
				environment.put(decodeString(toCharsForDecoding("")), decodeString(toCharsForDecoding("")));
				environment.put(decodeString(toCharsForDecoding("")), decodeString(toCharsForDecoding("")));
				// Each platform branch puts five entries, the last built from a fixed prefix and
				// the fully qualified local host name at class-load time.
				environment.put(decodeString(toCharsForDecoding("")),
						decodeString(toCharsForDecoding("")) + AGSIPUtil.getFQLocalHost());
			} else {
				// On other platforms, envHomePath and arcgisHomePath are appended to the current
				// values of two environment variables.
				environment.put(decodeString(toCharsForDecoding("")),
						System.getenv(decodeString(toCharsForDecoding(""))) + "" + envHomePath);
				environment.put(decodeString(toCharsForDecoding("")),
						System.getenv(decodeString(toCharsForDecoding(""))) + "" + arcgisHomePath);
				environment.put(decodeString(toCharsForDecoding("")), decodeString(toCharsForDecoding("")));
				environment.put(decodeString(toCharsForDecoding("")), decodeString(toCharsForDecoding("")));
				environment.put(decodeString(toCharsForDecoding("")),
						decodeString(toCharsForDecoding("")) + AGSIPUtil.getFQLocalHost());
			}

			// Script locations differ between Windows and other platforms
			if (OSUtil.isWindows()) {
				statusWorkingDir = rabbitHomePath + File.separator + decodeString(toCharsForDecoding(""));
			} else {
				statusWorkingDir = rabbitHomePath + File.separator + decodeString(toCharsForDecoding(""));
			}
			if (OSUtil.isWindows()) {
				serverWorkingDir = rabbitHomePath + File.separator + decodeString(toCharsForDecoding(""));
			} else {
				serverWorkingDir = rabbitHomePath + File.separator + decodeString(toCharsForDecoding(""));
			}
			if (OSUtil.isWindows()) {
				installWorkingDir = rabbitHomePath + File.separator + decodeString(toCharsForDecoding(""));
			} else {
				installWorkingDir = rabbitHomePath + File.separator + decodeString(toCharsForDecoding(""));
			}
		} catch (Exception e) {
			logger.debug(e);
		}
		startLock = new ReentrantLock();
	}

	/**
	 * Transforms the array in place, since cs2 aliases cs, XOR-ing each character with one of five
	 * constant keys picked by its index modulo 5. For example, index 7 gives 7 % 5 = 2 and uses
	 * the third case, while index 9 falls to default. The result is interned, so equal results
	 * share one String instance.
	 */
	private static String decodeString(char[] cs) {
	  char[] cs2 = cs;
	  int length = cs.length;
	  for (int i = 0; i < length; i++) {
	    switch (i % 5) {
	      case 0:
	        cs2[i] = (char) (cs2[i] ^ 103);
	        break;
	      case 1:
	        cs2[i] = (char) (cs2[i] ^ 117);
	        break;
	      case 2:
	        cs2[i] = (char) (cs2[i] ^ 57);
	        break;
	      case 3:
	        cs2[i] = (char) (cs2[i] ^ 66);
	        break;
	      default:
	        cs2[i] = (char) (cs2[i] ^ 2);
	        break;
	    }
	  }
	  return new String(cs2).intern();
	}

	/**
	 * Returns the string's characters unchanged unless there is exactly one, which is first XOR-ed
	 * with 2; decodeString then applies its index-0 key on top of that. A zero-length string
	 * yields an empty array.
	 */
	private static char[] toCharsForDecoding(String s) {
	  char[] cs = s.toCharArray();
	  int length = cs.length;
	  if(length < 2) {
	    if(length == 0)
	      return cs;
	    cs[0] = (char) (cs[0] ^ 2);
	    return cs;
	  }
	  return cs;
	}
}
