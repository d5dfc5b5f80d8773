/*
 * Supervises the local server processes for a node agent plugin: an RMI activation daemon, a web
 * server and the site's application server. start() clears old pid files, brings up RMID, then the
 * web server, then the application server, and finally launches a daemon MonitorThread that
 * periodically restarts any of them found stopped. stop() halts the monitor, runs three stopper
 * tasks in parallel on LatchedThreads sharing one latch, and kills processes from the pid files if
 * they do not all finish in time. webServerLock and appServerLock keep start and stop calls from
 * the monitor and stop paths from overlapping.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.plugins.helpers.WebServerAvailability;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentLogCode;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.nodeagent.impl.Main;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.impl.RMIDPolicyChecker;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.RMIUtil;
import com.esri.arcgis.discovery.util.TomcatUtil;
import com.esri.arcgis.discovery.util.WebServerUtil;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * Plugin lifecycle as driven here: load() must run before start() or stop(), because those paths
 * log through the logger it sets; install, uninstall and the periodic-task hooks do nothing.
 */
public class ProcessMonitor implements NodeAgentPlugin {

	/**
	 * Milliseconds passed to acquireServerMachineLock by both the start and stop paths of the
	 * application server.
	 */
	private static final long LOCK_TIMEOUT_MILLIS = 20000L;
	static final boolean o = false; // read by LogServicePlugin.beforeStart/upgrade
	private static final String pluginName;
	private static final String intervalPropertyKey;
	/**
	 * Counted in NodeAgent.THREAD_KILL_WAIT_TIME_UNITS, not in milliseconds; it bounds how long
	 * stop() waits for its stopper threads.
	 */
	private static final long killWaitTime = 10L;
	/**
	 * Read once at class load from the web server home; loadPortNumbers falls back to it whenever
	 * the config store is not connected.
	 */
	private static final int defaultHttpPort = TomcatUtil.getHttpPortNumber(PathFinder.getWebServerHomeDir(false));
	
	private int httpPort = defaultHttpPort;
	private static final int defaultHttpsPort = TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false));
	
	private int httpsPort = defaultHttpsPort;
	private Logger logger = null;
	/**
	 * Sleep between monitor cycles, replaceable through load(); the default of 10 gives 10 * 60 *
	 * 1000 = 600000 ms.
	 */
	private long pollIntervalMinutes = 10L;
	private MonitorThread monitorThread = null;
	/**
	 * Held around every web server start and stop call, so a monitor restart cannot run during a
	 * stop.
	 */
	private Object webServerLock = new Object();
	/**
	 * Held for the whole of startAppServer and stopAppServer, so a monitor check cannot interleave
	 * with shutdown.
	 */
	private Object appServerLock = new Object();
	private boolean webServerStopped = false;
	private static final String rmiPortKey;
	private static final int DEFAULT_RMI_PORT = 1098;

	private static final int[] stringMask = { 15, 68, 15, 115, 123 };
	private static final int[] rmidStopMask = { 114, 32, 127, 97, 73 };
	private static final int[] executorMask = { 23, 18, 84, 5, 84 };
	private static final int[] monitorMask = { 6, 23, 111, 73, 108 };

	/**
	 * Eleven entries, filled in the static block and read by index throughout; index 7 names a
	 * file under the etc directory for RMID, and indices 3, 5 and 6 name processes killed on
	 * Windows.
	 */
	private static final String[] stringTable = new String[11];

	private static final String rmidStopMessagePrefix = decode("", rmidStopMask);
	private static final String executorThreadName = decode("", executorMask);
	private static final String monitorRmiPortKey = decode("", monitorMask);
	private static final String monitorThreadName = decode("", monitorMask);

	static {
		pluginName = decode("", stringMask);
		rmiPortKey = decode("", stringMask);
		intervalPropertyKey = decode("", stringMask);
		stringTable[0] = decode("", stringMask);
		stringTable[1] = decode("", stringMask);
		stringTable[2] = decode("", stringMask);
		stringTable[3] = decode("", stringMask);
		stringTable[4] = decode("", stringMask);
		stringTable[5] = decode("", stringMask);
		stringTable[6] = decode("", stringMask);
		stringTable[7] = decode("", stringMask);
		stringTable[8] = decode("", stringMask);
		stringTable[9] = decode("", stringMask);
		stringTable[10] = decode("", stringMask);
	}

	// Reverses the XOR masking of embedded strings.
	private static String decode(String masked, int[] mask) {
		// Each character is XORed with mask[index % 5], so the five-entry mask repeats; the result
		// is interned, and an empty input yields an empty result.
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			chars[index] = (char) (chars[index] ^ mask[index % 5]);
		}
		return new String(chars).intern();
	}

	public String getName() {
		return pluginName;
	}

	public void load(Map<String, String> props, NodeAgentContext context)
			throws NodeAgentException {
		logger = context.getLogger();
		// Only the interval is read from props; a value that is not a whole number makes
		// Long.parseLong throw NumberFormatException out of load.
		if (props.containsKey(intervalPropertyKey))
			pollIntervalMinutes = Long.parseLong(props.get(intervalPropertyKey));
	}

	public void install() throws NodeAgentException {
	}

	public void start()
		throws NodeAgentException{		
		try{
		// Old pid files are cleared first so that a forced kill during a later stop only targets
		// processes started by this run.
		deletePidFiles();		
		String myConfiguredFQDN= AGSIPUtil.getFQLocalHost();
		
		startRMID();
		
		// A web server failure is logged and start() returns without starting the application
		// server or the monitor thread.
		try
		{
			try {
				int httpPort = this.httpPort;
				int httpsPort = this.httpsPort;
				// Pushes the current port fields into the web server configuration; any failure
				// here is ignored and startup continues.
				TomcatUtil.updatePortNumbers(httpPort, httpsPort, PathFinder.getWebServerHomeDir(false)); } catch (Exception ignored) {
			}
			
			startWebServer(true);
		}
		catch (Exception e)
		{

			logger.log(Level.SEVERE, NodeAgentLogCode.WEB_SERVER_START_FAILED, e);
			return;
		}
		

		try
		{
			// Passing false makes startAppServer start the machine unconditionally; a failure is
			// logged but the monitor is still launched.
			startAppServer(false);
		}
		catch (Exception e)
		{

			logger.log(Level.SEVERE, NodeAgentLogCode.APP_SERVER_START_FAILED.params(new Object[] { myConfiguredFQDN }), e);
		}
		

		monitorThread = new MonitorThread();
		monitorThread.start();		
		}
		catch(Exception e){
			logger.debug(e.getLocalizedMessage());
			throw new NodeAgentException(e);
		}
	}

	public void stop()
		throws NodeAgentException{

		System.out.println(stringTable[4]);
		try {
			// stopThread only sets a flag, so the monitor may still be sleeping; its checks after
			// each step keep it from starting anything once the flag is set.
			if (monitorThread != null) {
				monitorThread.stopThread();
			}

			Runnable webstopper = new Runnable()
			{
				public void run() {
					try {
						stopWebServer();
					} catch (Exception e) {
						logger.log(Level.WARNING, NodeAgentLogCode.WEB_SERVER_STOP_FAILED, e);
					}
				}
			};
			// This stopper rethrows after logging, so its LatchedThread skips countDown, the latch
			// never reaches zero and the await below ends in the forced kill.
			Runnable appstopper = new Runnable()
			{
				public void run() {
					try {
						ProcessMonitor.this.stopAppServer();
					} catch (Exception e) {
						logger.log(Level.WARNING, NodeAgentLogCode.APP_SERVER_STOP_FAILED, e);
						throw new RuntimeException(e);
					}
				}
			};
			Runnable rmidstopper = new Runnable()
			{
				public void run()
				{
					try
					{
						stopRMID();
					} catch (Exception e) {
						logger.debug(rmidStopMessagePrefix + e.getLocalizedMessage());
					}
				}
			};
			// The await returns true only if all three stoppers return normally within
			// killWaitTime.
			CountDownLatch latch = new CountDownLatch(3); // one count per stopper thread below
			LatchedThread webthread = new LatchedThread(webstopper, latch);
			LatchedThread appthread = new LatchedThread(appstopper, latch);
			LatchedThread rmidthread = new LatchedThread(rmidstopper, latch);
			webthread.start();
			appthread.start();
			rmidthread.start();
			if (!latch.await(killWaitTime, NodeAgent.THREAD_KILL_WAIT_TIME_UNITS)) {
				logger.log(Level.VERBOSE, NodeAgentLogCode.FORCED_TERMINATING_PROCESSES, new String[0]);

				// Fallback when any stopper failed or is still running: kills every process
				// recorded in the pid directory.
				ProcessUtil.killProcessesFromPidFiles(PathFinder.getPidsDir(true), PathFinder.getPathToPkillExe());
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new NodeAgentException(e);
		}
		finally {
			// Runs whether the stop succeeded or threw; any failure in this cleanup is swallowed.
			try {
				if (OSUtil.isWindows())
				{
					ProcessUtil.kill(stringTable[3], null, PathFinder.getPathToPkillExe());
					ProcessUtil.kill(stringTable[6], null, PathFinder.getPathToPkillExe());
					ProcessUtil.kill(stringTable[5], null, PathFinder.getPathToPkillExe());
				}
				// Pid files are removed after the kills so that the next start() begins with an
				// empty pid directory.
				deletePidFiles();
			} catch (Exception ignored) {
			}
		}
	}

	public void uninstall() throws NodeAgentException {
	}

	public boolean isPeriodicTask() {
		return false;
	}

	public long getPeriodicInterval() {
		return 0L;
	}

	protected void stopRMID() throws Exception {
		Properties rmipropproperties = RMIUtil.readRMIProperties(Main.getEtcDir());

		// Without a recorded port there is nothing to stop; the daemon is also left alone if it is
		// not answering on the recorded port.
		if (rmipropproperties.containsKey(rmiPortKey)) {
			int port = Integer.parseInt(rmipropproperties.getProperty(rmiPortKey));
			if (RMIUtil.isRMIDRunning(port))
				RMIUtil.stopRMID(port, 
					Main.getEtcDir() + File.separator + stringTable[7], 
							PathFinder.getArcGISHomeDir(), 
							ServerContextFactory.getServerImplClassPath());
		}
	}				
	
	/**
	 * Port choice, traced: a recorded port with a running daemon means nothing to do. With no
	 * recorded port, probing starts at 1098; if 1098 is busy, 1099, 1100 and so on are tried, and
	 * the first free one is written back. A recorded port that is free is reused without rewriting
	 * the file.
	 */
	protected void startRMID() throws Exception {
		boolean shouldWriteToRMIproperties = false;
		int rmiport = -1;
		Properties rmipropproperties = RMIUtil.readRMIProperties(Main.getEtcDir());
    
		if (rmipropproperties.getProperty(rmiPortKey) != null) {
			rmiport = Integer.parseInt(rmipropproperties.getProperty(rmiPortKey));
			if (RMIUtil.isRMIDRunning(rmiport))
				return;
		} else {
			shouldWriteToRMIproperties = true;
			rmiport = DEFAULT_RMI_PORT;
		}

		while (!IPUtil.isPortAvailable(rmiport)) {
			rmiport++;
			shouldWriteToRMIproperties = true;
		}

		if (shouldWriteToRMIproperties) {
			RMIUtil.writePortToRMIProperties(rmiPortKey, rmiport, Main.getEtcDir());
		}

		RMIUtil.startRMID(rmiport, 
			Main.getEtcDir() + File.separator + stringTable[7], 
					PathFinder.getArcGISHomeDir(), 
					ServerContextFactory.getServerImplClassPath(), 
					RMIDPolicyChecker.class.getName());
	}

	private void startWebServer(boolean startup)
			throws Exception
	{
		loadPortNumbers();
		TomcatUtil.enableErrorValve(PathFinder.getWebServerHomeDir(false));
		TomcatUtil.updateShutdownCommand(PathFinder.getWebServerHomeDir(false));
		ConfigStore configStore = getConfigStore();
		SecurityConfig securityConfig = null;
		if (configStore != null) {
			securityConfig = configStore.getSecurityConfig();
		}

		// A non-positive https port counts as unavailable without being probed.
		boolean httpPortAvailable = IPUtil.isPortAvailable(httpPort);
		boolean httpsPortAvailable = (httpsPort > 0) && (IPUtil.isPortAvailable(httpsPort));

		WebServerAvailability webServerAvailability = new WebServerAvailability(httpPortAvailable, 
			httpsPortAvailable);
		// At startup the server is always started; from the monitor it starts only when
		// WebServerAvailability judges, from port availability and the security config (possibly
		// null), that it should be running.
		if ((startup) || (webServerAvailability.shouldStartWebServer(securityConfig))) {
			this.webServerStopped = false;
			if (startup) {
				logger.debug(stringTable[9]);
			} else {
				logger.log(Level.WARNING, NodeAgentLogCode.STOPPED_BUT_SHOULD_HAVE_BEEN_STARTED.params(new Object[] { stringTable[8] }), new String[0]);
			}

			synchronized (webServerLock) {
				WebServerUtil.startServer(PathFinder.getWebServerHomeDir(false));
			}
			logger.log(Level.INFO, NodeAgentLogCode.WEB_SERVER_START_SUCCEEDED, new String[0]);
		} else if (startup) {
			if ((securityConfig == null) || (!(securityConfig.isSslEnabled()))) {
				throw new NodeAgentException(NodeAgentLogCode.WEB_SERVER_PORT_IN_USE.params(new Object[] { Integer.valueOf(httpPort) }).message());
			}throw new NodeAgentException(NodeAgentLogCode.WEB_SERVER_PORT_IN_USE.params(new Object[] { Integer.valueOf(httpsPort) }).message());
		}
	}

	/**
	 * Returns null rather than throwing when no config store can be obtained, so the web server
	 * check still runs without a security config.
	 */
	private ConfigStore getConfigStore()
	{
		ConfigStore configStore = null;
		try {
			configStore = ConfigStoreFactory.getConfigStore();
		} catch (Exception ignored) {
		}
		return configStore;
	}

	private void loadPortNumbers() {
		// Ports are re-read from the web server configuration only while the config store is
		// connected; otherwise the class-load defaults are restored.
		if (ConfigStoreFactory.isConnected()) {
			httpPort = TomcatUtil.getHttpPortNumber(PathFinder.getWebServerHomeDir(false));
			httpsPort = TomcatUtil.getHttpsPortNumber(PathFinder.getWebServerHomeDir(false));
		} else {
			httpPort = defaultHttpPort;
			httpsPort = defaultHttpsPort;
		}
	}

	private void stopWebServer()
			throws Exception
	{
		logger.debug(stringTable[10]);
		System.out.println(stringTable[10]);
		synchronized (webServerLock) {
			WebServerUtil.stopServer(PathFinder.getWebServerHomeDir(false));
		}
		logger.log(Level.INFO, NodeAgentLogCode.WEB_SERVER_STOP_SUCCEEDED, new String[0]);
	}

	/**
	 * Returns null, without stopping anything, when the site is not ready, no machine is
	 * registered under the local fully qualified host name, or an AdminException occurs; otherwise
	 * it returns the stopped machine.
	 */
	private ServerMachine stopAppServer()
			throws Exception
	{
		synchronized (appServerLock) {
			SiteManager siteManager = SiteManager.getInstance();
			if (!siteManager.isSiteReady()) {
				return null;
			}
			String myConfiguredFQDN = AGSIPUtil.getFQLocalHost();
			ServerMachineManager serverMachineManager = siteManager
					.getServerMachineManager();
			ServerMachine serverMachine = serverMachineManager
					.getServerMachine(myConfiguredFQDN);
			
			if (serverMachine == null) {
				return null;
			}
			ConfigStore configStore = serverMachineManager.getConfigStore();
			try {
				logger.debug(stringTable[2]);
				
				configStore.acquireServerMachineLock(myConfiguredFQDN, 
					LOCK_TIMEOUT_MILLIS);
				// Runs only after the machine lock is acquired; the lock is released in finally
				// whether the stop succeeds or fails.
				serverMachineManager.stopServerMachineLocal(false);
				logger.log(Level.INFO, 
					NodeAgentLogCode.APP_SERVER_STOP_SUCCEEDED, new String[0]);
			} catch (AdminException e) {
				logger.debug(e.getLocalizedMessage());
				return null;
			} finally {
				configStore.releaseServerMachineLock(myConfiguredFQDN);
			}
			return serverMachine;
		}
	}

	/**
	 * With isMonitorThread false the local machine is started outright; with true it is started
	 * only when its configured state is STARTED but its real-time state is STOPPED. Either way
	 * null is returned if the site is not ready, there is no machine config, or the machine
	 * belongs to no cluster.
	 */
	private ServerMachine startAppServer(boolean isMonitorThread)
			throws Exception
	{
		synchronized (appServerLock) {
			SiteManager siteManager = SiteManager.getInstance();
			if (!siteManager.isSiteReady()) {
				return null;
			}
			ServerMachineConfig serverMachineConfig = ServerMachineConfigurator
					.getServerMachineConfig();
			if (serverMachineConfig == null)
			{
				return null;
			}
			ServerMachineManager serverMachineManager = SiteManager
					.getInstance().getServerMachineManager();
			// The manager is refreshed from the site's config store before lookups, so states
			// written by other nodes are seen.
			serverMachineManager.refresh(siteManager.getConfigStore());
			String serverMachineName = serverMachineConfig.getMachineName();
			ServerMachine serverMachine = serverMachineManager
					.getServerMachine(serverMachineName);
			
			if (SiteManager.getInstance().getClusterManager()
					.getClusterForMachine(serverMachineName) == null) {
				return null;
			}

			if (!(isMonitorThread))
			{
				logger.debug(stringTable[1]);

				
				serverMachineManager.startServerMachineLocal(true);
			} else {
				Status serverMachineStatus = serverMachineManager
						.getServerMachineStatus(serverMachineName);
				switch (serverMachineStatus.getConfiguredState()) {
				case STARTED:
					if (serverMachineStatus.getRealTimeState() != 
						com.esri.arcgis.discovery.admin.State.STOPPED) break;
					ConfigStore configStore = serverMachineManager
							.getConfigStore();
					try {
						configStore
								.acquireServerMachineLock(serverMachineName,
										LOCK_TIMEOUT_MILLIS);
						// Status is read again under the machine lock; if another holder started
						// the machine between the first check and the lock, this second check
						// skips the duplicate start.
						Status st = serverMachineManager
								.getServerMachineStatus(serverMachineName);
						switch (st.getConfiguredState()) {
						case STARTED:
							if (st.getRealTimeState() == com.esri.arcgis.discovery.admin.State.STOPPED) {
								logger.log(Level.WARNING, 
									NodeAgentLogCode.STOPPED_BUT_SHOULD_HAVE_BEEN_STARTED.params(new Object[] { stringTable[0] }), new String[0]);

								serverMachineManager
										.startServerMachineLocal(true);
								logger.log(Level.INFO, 
									NodeAgentLogCode.APP_SERVER_START_SUCCEEDED,
									new String[0]);
							}

							break;
						default:
							break;
						}
					} catch (AdminException e) {
						logger.debug(e.getLocalizedMessage());
						return null;
					} finally {
						configStore
								.releaseServerMachineLock(serverMachineName);
					}
					break;
				default:
					break;
				}
			}

			// This may still be null if the manager has no entry under the configured name; the
			// monitor skips its RMID check in that case.
			return serverMachine;
		}
	}

	private void deletePidFiles() {
		try {
			File pidDir = new File(PathFinder.getPidsDir(true));
			// listFiles returns null for a missing directory, and the resulting exception is
			// swallowed; individual delete failures are likewise ignored.
			File[] files = pidDir.listFiles();
			int count = files.length;
			for (int i = 0; i < count; i++) {
				File file = files[i];
				file.delete();
			}
		}
		catch (Exception ignored)
		{
		}
	}

	private class MonitorThread extends Thread {
		private volatile boolean stopRequested = false;

		private MonitorThread() { setName(monitorThreadName);
			// Marked daemon so that a monitor still sleeping does not keep the JVM alive.
			setDaemon(true);
		}

		public void stopThread() {
			this.stopRequested = true;
		}

		public void run()
		{
			try {
				while (!(this.stopRequested)) {
					try {
						// Each cycle waits first, so the first check happens one full interval
						// after start().
						Thread.sleep(pollIntervalMinutes * 60L * 1000L);

						if (this.stopRequested) {
							return;
						}
						startWebServer(false);

						if (this.stopRequested) {
							return;
						}
						// true selects the guarded restart that only acts when the machine should
						// be running but is stopped.
						ServerMachine serverMachine = startAppServer(true);

						if (this.stopRequested) {
							break;
						}if (serverMachine == null)
						{
							continue;
						}
						// Reads RMI properties from PathFinder.getEtcDir(false) and the key
						// monitorRmiPortKey, and restarts RMID with the scripts directory; this
						// path is separate from startRMID.
						Properties rmipropproperties = RMIUtil
								.readRMIProperties(PathFinder.getEtcDir(false));

						if (rmipropproperties == null)
						{
							continue;
						}
						if (!(rmipropproperties.containsKey(monitorRmiPortKey)))
						{
							continue;
						}
						int rmiport = Integer
								.parseInt(rmipropproperties
										.getProperty(monitorRmiPortKey));

						if (!(RMIUtil.isRMIDRunning(rmiport))) {
							RMIUtil.startRMID(rmiport, PathFinder
									.getEtcScriptsDir(false), PathFinder
									.getArcGISHomeDir(), ServerContextFactory
									.getServerImplClassPath(), RMIDPolicyChecker.class
									.getName());
						}
					} catch (Exception e) {
						// Any other failure is logged and the loop goes on to the next cycle; only
						// InterruptedException is rethrown, ending the thread through the outer
						// catch.
						logger.debug(e);
						if (e instanceof InterruptedException)
						{
							throw e;
						}
					}

				}

			}
			catch (InterruptedException ignored)
			{
			}
			catch (Exception ignored)
			{
			}
		}
	}

	private class LatchedThread extends Thread
	{
		private CountDownLatch latch = null;

		private LatchedThread(Runnable runnable, CountDownLatch latch)
		{
			// The wrapped runnable runs through super.run(); the latch is shared by all stopper
			// threads.
			super(runnable);
			this.latch = latch;
			setDaemon(true);
			setName(executorThreadName);
		}

		public void run()
		{
			try {
				super.run();
				// countDown is reached only when the runnable returns normally; a thrown exception
				// is swallowed and leaves the count unchanged.
				this.latch.countDown();
			} catch (Exception ignored) {
			}
		}
	}

}
