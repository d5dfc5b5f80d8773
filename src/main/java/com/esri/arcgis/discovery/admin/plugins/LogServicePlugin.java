/*
 * Ties the log service to the node agent's lifecycle. It reads the log configuration from the
 * config store, creates a LogService when no management bean is registered, and pushes the
 * configuration through that bean. The upgraded flag decides when configuration happens:
 * beforeStart configures on a normal run, while afterStart reconfigures after an upgrade.
 * afterStop tears the service down.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceLoader;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.impl.StartupLogger;

import java.util.Map;

public class LogServicePlugin implements NodeAgentObserver {

  /**
   * Set in load. afterStop dereferences it, so load must run first.
   */
  private Logger logger;
  /**
   * Set only by upgrade. While true, beforeStart skips configuring and afterStart configures
   * instead.
   */
  private boolean upgraded = false;

  // XOR key used to decode the message strings
  private static final int[] MESSAGE_KEY = {79, 89, 125, 15, 44};

  private static final String[] MESSAGES = {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode("")
  };

  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      // Each char is XORed with the key entry at i modulo the key length, so index 7 uses key
      // entry 2.
      chars[i] = (char) (chars[i] ^ MESSAGE_KEY[i % MESSAGE_KEY.length]);
    }
    return new String(chars).intern();
  }

  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }

  @Override
  public void load(Map<String, String> configs, NodeAgentContext context) throws NodeAgentException {
    logger = context.getLogger();
  }

  @Override
  public void install() throws NodeAgentException {

  }

  @Override
  public boolean beforeStart() throws NodeAgentException {
    // May be null. Creation and configuration then share this one snapshot.
    LogConfig logConfig = loadLogConfig();
    if (isLogServiceMissing()) {
      startLogService(logConfig);
      // a LogService brought up now is already configured
      if (!ProcessMonitor.o) {
        return true;
      }
    }
    if (!upgraded) {
      configureLogService(logConfig);
    }
    return true;
  }

  private boolean isLogServiceMissing() {
    return LogService.getLogServiceMXBean() == null;
  }

  /**
   * A failure is logged and swallowed, so startup carries on without a service.
   */
  private void startLogService(LogConfig logConfig) {
    try {
      StartupLogger.sysout(MESSAGES[2]);
      LogServiceLoader.createLogService(logConfig);
    } catch (Exception e) {
      StartupLogger.error(MESSAGES[1], e);
    }
  }

  /**
   * Any store exception yields null. configureLogService then does nothing, and upgrade falls back
   * to defaults.
   */
  private LogConfig loadLogConfig() {
    LogConfig logConfig = null;
    try {
      logConfig = ConfigStoreFactory.getConfigStore().getLogConfig();
    } catch (Exception e) {
    }
    return logConfig;
  }

  @Override
  public void afterStart() throws NodeAgentException {
    if (upgraded) {
      // Rereads the store so the configuration applied after start reflects its current contents.
      LogConfig logConfig = loadLogConfig();
      configureLogService(logConfig);
    }
  }

  @Override
  public void beforeStop() throws NodeAgentException {
  }

  @Override
  public void afterStop() throws NodeAgentException {
    logger.debug(MESSAGES[4]);
    try {
      LogServiceLoader.destroyLogService();
    } catch (Exception e) {
      StartupLogger.error(MESSAGES[3], e);
    }
  }

  @Override
  public void beforeUninstall() throws NodeAgentException {
  }

  @Override
  public void afterUninstall() throws NodeAgentException {

  }

  @Override
  public void upgrade() throws NodeAgentException {
    upgraded = true;

    LogConfig logConfig = loadLogConfig();

    // A config whose level orders before VERBOSE is raised to VERBOSE. A null config, or a level
    // at or past VERBOSE, falls to defaults.
    if (logConfig != null && Level.VERBOSE.compareTo(logConfig.getLogLevel()) > 0) {
      logConfig.setLogLevel(Level.VERBOSE);
      if (ProcessMonitor.o) {
        logConfig = LogConfig.defaultLogConfig();
      }
    } else {
      logConfig = LogConfig.defaultLogConfig();
    }

    // if no LogService was brought up, then start LogService
    if (isLogServiceMissing()) {
      startLogService(logConfig);
    }
    // Runs even when the service was just created, so the chosen config is always pushed.
    configureLogService(logConfig);
  }

  private void configureLogService(LogConfig logConfig) {
    LogServiceMXBean logService = LogService.getLogServiceMXBean();
    // With no registered bean or a null config, this skips silently.
    if (logService != null && logConfig != null) {
      StartupLogger.sysout(MESSAGES[0] + logConfig.getLogLevel().toString() + "");
      logService.configure(logConfig);
    }
  }
}
