/*
 * Runs a local Spark master and worker as a compute platform service. Configuration arrives as a
 * JSONObject through initialize, which must run before any other method reads config. start takes
 * a lock shared by all instances and launches whichever of the two processes is missing, each
 * through a shell script on its own thread, and it starts the master before the worker. The master
 * records a cluster URL in the site config store, and the worker later reads its master URL from
 * there. status and the isRunning checks find each process by searching Java command lines, and
 * stop kills both processes and deletes their PID files.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.ResourceUtilizationUtil;
import com.esri.arcgis.discovery.util.ResourceUtilizationUtil.STORAGE_UNIT;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class Spark implements PlatformService {
    /**
     * Shared by every instance and by the static helpers, and set once in the static block below.
     */
    static Logger logger = null;
    static {
        logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    }
    
    public static final String NAME = "";
    /**
     * Used both in the master's start arguments and after every host in the cluster URL, so the
     * two always name the same port.
     */
    public static final int SPARK_MASTER_PORT = 7077;
    public static final int SPARK_MASTER_WEB_UI_HTTP_PORT = 8080;
    public static final int SPARK_MASTER_WEB_UI_HTTPS_PORT = 8480;
    public static final String PROP_SSL ="ssl";
    public static final String PROP_MASTER ="";
    public static final String PROP_WORKER ="";
    public static final String PROP_CLUSTER_URL ="";
    public static final String PROP_ENABLE_WEB_UI ="";
    public static final String PROP_PRESERVE_SPARK_CONF ="";
    public static final String PROP_SECRET_KEY ="";
    public static final String PROP_VERSION ="";
    public static final String PROP_CORES ="";
    public static final String PROP_MEMORY ="";
    public static final String PROP_SCRATCH_SPACE ="";
    public static final String PROP_MINUTES_B4_RESTART ="";
    public static final String VERSION ="";
    public static final String MASTER = "";
    public static final String WORKER = "";
    public static final int DEFAULT_SLEEP_TIME =4;

    /**
     * Holds the JSON given to initialize and is returned unchanged by toJSON, so callers share the
     * same object.
     */
    private JSONObject config;
    /**
     * Milliseconds to sleep after each start script returns, because the script can exit before
     * the Java process it launches is running.
     */
    private static final int STARTUP_WAIT_MS = 2000;
    private static final String runtimeDir = PathFinder.getRuntimeDir(false);
    /**
     * The script path, the SPARK configuration directory and the work directory are all resolved
     * under the runtime directory when the class loads.
     */
    private static final String sparkDir =Paths.get(runtimeDir, "", "").toAbsolutePath().toString();
    private static final String sparkConfDir =Paths.get(runtimeDir, "").toAbsolutePath().toString();
    private static final String sparkWorkDir = Paths.get(runtimeDir, "").toAbsolutePath().toString();

    private static String sparkScript = null;
    /**
     * Static map passed to every process builder, so both starter threads read and change the same
     * map; they never run at the same time only because start joins each thread before it starts
     * the next.
     */
    static Map<String, String> environment =null;

    @SuppressWarnings("unused")
    private ProcessBuilder processBuilder;
    @SuppressWarnings("unused")
    private ProcessBuilder spareProcessBuilder;
    /**
     * Static, so calls to start on any instance in this JVM are serialized.
     */
    private static ReentrantLock lock=null;
    static {
        // Points the scripts at the conf and work directories under the runtime directory.
        environment = new HashMap<String, String>();
        environment.put("", sparkConfDir);
        environment.put("", sparkWorkDir);
        // The script name depends on the operating system; if the check throws, sparkScript stays
        // null and the error is only logged.
        try {
            if (OSUtil.isWindows()) {
                sparkScript = sparkDir +File.separator +"";
            }else {
                sparkScript = sparkDir +File.separator +"";
            }
        } catch (Exception e1) {
            logger.debug("" +AGSIPUtil.getFQLocalHost());
            logger.debug(e1);
        }
        lock=new ReentrantLock();
    }

    /**
     * Instances are created inside the package, and a new instance has no config until initialize
     * is called.
     */
    protected Spark() {

    }

    @Override
    public void initialize(JSONObject config) {
        this.config =config;
    }

    @Override
    public String getId() {
        // Reads a required key, so it throws if the key is missing or config is null.
        return config.getString(strings[53]);
    }

    @Override
    public String getProvider() {
        return config.getString(strings[47]);
    }

    @Override
    public PlatformServiceType getType() {
        return PlatformServiceType.COMPUTE_PLATFORM;
    }

    @Override
    public boolean supportsStart() {
        return true;
    }

    @Override
    public boolean supportsStop() {
        return true;
    }

    private String getSecretKey() {
        // The stored key is encrypted and is decrypted on each call; the starter threads put the
        // plain value into the shared process environment.
        return new Cryptographer().decryptWithPrefix(config.getJSONObject(strings[3]).getString(
                strings[4]));
    }

    private boolean isWebUiEnabled() {
        // optBoolean gives false when the flag is missing, so the web UI stays off by default.
        return config.getJSONObject(strings[45]).optBoolean(strings[46]);
    }

    private boolean isPreserveSparkConf() {
        // the property may be missing from older configurations
        try {
            // Checks that the key exists first, so older configurations without it return false.
            if(config.getJSONObject(strings[40]).has(strings[42])){
                return config.getJSONObject(strings[43]).optBoolean(strings[41]);
            } else {
                return false;
            }
        }
        catch (IndexOutOfBoundsException e) {
            throw e;
        }
    }

    @Override
    public State start() throws AdminException {
        try {

            try{
              lock.lock();
              // Checked under the lock, so two concurrent calls cannot both launch processes;
              // STARTED here means both processes are already running.
              if (status() == State.STARTED) {
                return State.STARTED;
              }else {
                  logger.debug(strings[33] +AGSIPUtil.getFQLocalHost());
                  // Example: 16 GB total gives 16 × 0.8 = 12.8, floored to 12.
                  final long MEMORY = (long) Math.floor(ResourceUtilizationUtil.getTotalMemory(STORAGE_UNIT.GIGABYTE)*.8);
                  final int CORES= ResourceUtilizationUtil.getNumberOfCores();
                  MasterStarter masterStarter = new MasterStarter();
                  WorkerStarter workerStarter = new WorkerStarter(MEMORY, CORES);
                  // ensuring the master is started before worker
                  if (!isWorkerRunning() && !isMasterRunning()) {
                      masterStarter.start();
                      // Joining makes sure the thread has set its success flag before it is read
                      // below.
                      masterStarter.join(); // its start script has ended
                      Thread.sleep(STARTUP_WAIT_MS); // give the master time to start
                      workerStarter.start();
                      workerStarter.join(); // its start script has ended
                      Thread.sleep(STARTUP_WAIT_MS); // give the worker time to start
                      // Success only means each script ran without an exception; whether the
                      // processes stayed up is checked later by status.
                      if (masterStarter.isSuccess() && workerStarter.isSuccess()) {
                          return State.STARTED;
                      } else {
                          return State.STOPPED;
                      }
                  }else if (!isWorkerRunning()) {
                      workerStarter.start();
                      workerStarter.join(); // its start script has ended
                      Thread.sleep(STARTUP_WAIT_MS); // give the worker time to start
                      if (workerStarter.isSuccess()) {
                          return State.STARTED;
                      } else {
                          return State.STOPPED;
                      }

                  }else if (!isMasterRunning()) {
                      masterStarter.start();
                      masterStarter.join(); // its start script has ended
                      Thread.sleep(STARTUP_WAIT_MS); // give the master time to start
                      if (masterStarter.isSuccess()) {
                          return State.STARTED;
                      } else {
                          return State.STOPPED;
                      }
                  }else {
                      // Reached when both processes are running although status did not report
                      // STARTED, for example when one came up between the two checks.
                      return State.STOPPED;
                  }

              }
          }catch (Exception e) {
                logger.debug(strings[10] +AGSIPUtil.getFQLocalHost());
                logger.debug(e);
                // Kills whatever part of the pair is running, so a failed start does not leave
                // only one of the two processes alive.
                stop(); // try and clean up any started process if issues come up
                return State.STOPPED;
          } finally {
              // Runs on every return path. The PID files are written after the lock is released,
              // using the first matching PID for each process that is running at that point.
              lock.unlock();
              if (isMasterRunning()) {
                try {
                      ProcessUtil.writePidFileForPlatformService(
                              Integer.toString(ProcessUtil.getJAVAProcessPIDUsingCommandLine(strings[26]).get(0)), strings[19],
                              PathFinder.getPidsDir(false));
                  } catch (Throwable t) {
                      logger.debug(t);
                  }
              }
              if (isWorkerRunning()) {
                  try {
                      ProcessUtil.writePidFileForPlatformService(
                              Integer.toString(ProcessUtil.getJAVAProcessPIDUsingCommandLine(strings[35]).get(0)), strings[32],
                              PathFinder.getPidsDir(false));
                  } catch (Throwable t) {
                      logger.debug(t);
                  }
              }
          }

        }catch (Exception e) {
            throw e;
        }
    }

    @Override
    public State stop() throws AdminException {
        // Both stops are always attempted, and the result is STOPPED unless stopMaster throws, in
        // which case stopWorker never runs.
        logger.debug(strings[70] +AGSIPUtil.getFQLocalHost());
        stopMaster();
        stopWorker();
        return State.STOPPED;

    }

    @Override
    public State status() throws AdminException {
        // the service counts as started only when both the master and the worker are running
        try {
            if(isMasterRunning() && isWorkerRunning()) {
                return State.STARTED;
            }else {
                return State.STOPPED;
            }
        }catch (Exception e) {
            // Any exception from the process checks counts as UNKNOWN rather than STOPPED.
            return State.UNKNOWN;
        }
    }

    private boolean isMasterRunning() {
        try {
            // Only the first PID whose command line matches is checked; if none matches, get(0)
            // throws and the catch returns false.
            return ProcessUtil.isProcessAlive(ProcessUtil.getJAVAProcessPIDUsingCommandLine(strings[52]).get(0));
        } catch (Exception e) {
            //ie if not running an exception will be thrown
            return false;
        }
    }

    private boolean isWorkerRunning() {
        try {
            return ProcessUtil.isProcessAlive(ProcessUtil.getJAVAProcessPIDUsingCommandLine(strings[60]).get(0));
        } catch (Exception e) {
            //ie if not running an exception will be thrown
            return false;
        }
    }
    @Override
    public JSONObject toJSON(Object... args) {
        return config;
    }

    /**
     * Each thread runs the start script once and must be joined before isSuccess is read. It also
     * assigns the outer processBuilder field.
     */
    private class MasterStarter extends Thread {
        /**
         * volatile so that the value written on this thread is visible to start, which reads it
         * after join.
         */
        private volatile boolean success =false;

        /**
         * @return the success
         */
        public boolean isSuccess() {
            return success;
        }

        @Override
        public void run() {
          try {
            // The Spark master configuration and the cluster URL are prepared before the script
            // runs, so the master starts with current settings.
            SparkConfig.configSparkMaster(isWebUiEnabled(), isPreserveSparkConf());
            ensureClusterUrl(AGSIPUtil.getFQLocalHost());
            environment.put("", getSecretKey());
            processBuilder = ProcessUtil.generateShellProcessBuilder(sparkDir, sparkScript, new String[] {
                    "", "", AGSIPUtil.getFQLocalHost(), "",
                    Integer.toString(SPARK_MASTER_PORT) }, environment);
            logger.debug(processBuilder.command().toString());
            @SuppressWarnings("resource")
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Blocks until the script exits and collects its output in bos, which is then logged.
            ProcessUtil.waitForProcessExec(processBuilder, bos);
            String results = new String(bos.toByteArray());
            logger.debug(results);
            // Reached only when no step threw; any exception leaves success false.
            success =true;
            return;
          }catch(Exception e) {
              logger.debug(e);
          }
          success =false;
        }
    }

    private class WorkerStarter extends Thread {
        private volatile boolean success =false;

        /**
         * @return the success
         */
        public boolean isSuccess() {
            return success;
        }

        @SuppressWarnings("unused")
        private long memoryGb;
        @SuppressWarnings("unused")
        private int cores;

        /**
         * The memory and core values start passes in are stored, while the script arguments use
         * calculateSparkMaxAllowedCores and calculateSparkMaxAllowedMemory instead.
         */
        WorkerStarter(long memoryGb, int cores){
          this.memoryGb = memoryGb;
          this.cores = cores;
        }

        @Override
        public void run() {
          try {
            environment.put("", getSecretKey());
            // Reads the master URL from the config store, so the master's record must already be
            // there, which start ensures by launching the master first.
            String workerToBindTo = getMasterUrl();
            // The core and memory limits are calculated again from site properties each time the
            // worker starts.
            processBuilder = ProcessUtil.generateShellProcessBuilder(sparkDir, sparkScript, new String[] {
                    "", workerToBindTo, "", Integer.toString(calculateSparkMaxAllowedCores()),
                    "",
                    Integer.toString(calculateSparkMaxAllowedMemory()) +""}, environment);
            logger.debug(processBuilder.command().toString());
            @SuppressWarnings("resource")
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ProcessUtil.waitForProcessExec(processBuilder, bos);
            String results = new String(bos.toByteArray());
            logger.debug(results);
            success =true;
            return;
          }catch(Exception e) {
              logger.debug(e);
          }
          success =false;
        }
      }


    /**
     * Returns the configured percentage of the total memory in GB, at least 1;
     * 80 percent of it if the property can't be read.
     *
     * @return
     */
    public static int calculateSparkMaxAllowedMemory(){
        // Total memory in whole gigabytes, converted to a percentage below.
        final long MEMORY = ResourceUtilizationUtil.getTotalMemory(STORAGE_UNIT.GIGABYTE);
        try {
            int masterMemPercentage = SiteManager.getInstance().getSystemManager().getProperties().getInt(strings[55]);
            // The long product is divided with integer division before Math.round, so the result
            // is truncated: 50 percent of 15 GB gives 750 / 100 = 7.
            int mem = Math.round(masterMemPercentage * MEMORY / 100);
            // A result of 0, for example 5 percent of 8 GB, is raised to 1 so the worker always
            // gets some memory.
            if (mem > 0) {
                return mem;
            } else {
                return 1;
            }
        } catch (Exception e) {
            logger.debug(e);
            // The 80 percent fallback has no minimum, so 1 GB total gives 80 / 100 = 0.
            return Math.round(80 * MEMORY / 100);
        }
    }

    public static int calculateSparkMaxAllowedCores() {
        final long CORES = ResourceUtilizationUtil.getNumberOfCores();
        try {
            int masterCpuPercentage = SiteManager.getInstance().getSystemManager().getProperties().getInt(strings[54]);
            // Truncated the same way as memory: 50 percent of 8 cores gives 4, and 25 percent of 3
            // cores gives 75 / 100 = 0, which then becomes 1.
            int cores = Math.round(masterCpuPercentage * CORES / 100);
            if (cores > 0) {
                return cores;
            } else {
                return 1;
            }
        } catch (Exception e) {
                logger.debug(e);
                // With 1 core the fallback gives 80 / 100 = 0, because this path has no minimum of
                // 1.
                return Math.round(80 * CORES / 100);
        }
    }

    private String getMasterUrl() throws AdminException {
        // Loads another platform service's record, whose id is stored in this config, and reads
        // the URL nested inside it.
        return SiteManager.getInstance().getConfigStore()
                .getPlatformService(config.getString(strings[1])).toJSON()
                .getJSONObject(strings[0]).getString(strings[2]);
    }

    private void ensureClusterUrl(String hostname) throws AdminException {
        JSONObject reJson = SiteManager.getInstance().getConfigStore()
                .getPlatformService(config.getString(strings[9])).toJSON();
        String originalUrl = reJson.getJSONObject(strings[8]).getString(strings[5]);
        // The URL is rebuilt only when this host is missing from it, so repeated starts on a host
        // that is already listed leave the store unchanged.
        if (!originalUrl.contains(hostname)) {
            // Built from all available server machines, not only this host, so every machine is
            // listed again.
            String clusterUrl =createClusterURL();
            reJson.getJSONObject(strings[6]).put(strings[7], clusterUrl);
            // The updated JSON is turned back into a service through the factory before it is
            // stored.
            SiteManager.getInstance().getConfigStore()
                    .putPlatformService(PlatformServiceFactory.getInstance().create(reJson));
        }
    }

    public static String createClusterURL() throws AdminException {
        // Hosts come from the key set of available server machines, so the order in the URL
        // follows that map's iteration order.
        Set<String> hosts = SiteManager.getInstance().getServerMachineManager()
                .getAvailableServerMachines().keySet();
        StringBuffer sbuf = new StringBuffer();

        // For hosts a and b the result is the prefix, then a:7077, then the separator literal,
        // then b:7077; with no hosts it is an empty string.
        for (String host : hosts) {
            // the prefix goes only before the first host
            if (sbuf.length() > 0) {
                sbuf.append("");
            } else {
                sbuf.append(strings[44]);
            }
            sbuf.append(host);
            sbuf.append(':');
            sbuf.append(SPARK_MASTER_PORT);
        }
        return sbuf.toString();
    }


    private void stopMaster() throws AdminException {
        Integer pid = null;
        try{
            // get(0) throws IndexOutOfBoundsException when no process matches, which the catch
            // below treats as already stopped.
            pid = ProcessUtil.getJAVAProcessPIDUsingCommandLine(strings[58]).get(0);
            // Tries pkill first and falls back to killProcess only if the master is still alive
            // afterwards.
            ProcessUtil.kill(pid, null, PathFinder.getPathToPkillExe());
            // fall back to an explicit kill if the process is still alive
            if (isMasterRunning()) {
                killProcess(pid, strings[59]);
            }
        }catch (IndexOutOfBoundsException indexException) {
            // this exception will arise if process is not running
            //  then there is no need to log anything here
        }
        catch (Exception e) {
            // Any other failure is logged and thrown as an AdminException, which ends stop before
            // the worker is stopped.
            logger.debug(strings[56] +AGSIPUtil.getFQLocalHost());
            throw new AdminException(strings[57]+e);
        }finally {
            try {
                // Deletes the PID file only if a PID was found and the process is now gone, so a
                // process that survived keeps its file.
                if (pid !=null && !isMasterRunning()) {
                    File pidFile = ProcessUtil.getPidFile(pid.toString(), PathFinder.getPidsDir(false));
                    if(pidFile.exists()) {
                        String[] filesToDelete = new String[] { pidFile.getAbsolutePath() };
                        FileUtil.deleteFiles(filesToDelete);
                    }
                }
            }catch (IndexOutOfBoundsException e) {
                throw e;
            }
        }
    }

    private void stopWorker() throws AdminException {
        Integer pid = null;

        try{
            // Same order as stopMaster: find the first matching PID, try pkill, then kill it
            // directly if it is still alive.
            pid = ProcessUtil.getJAVAProcessPIDUsingCommandLine(strings[50]).get(0);
            ProcessUtil.kill(pid, null, PathFinder.getPathToPkillExe());
            // fall back to an explicit kill if the process is still alive
            if (isWorkerRunning()) {
                killProcess(pid, strings[48]);
            }
        }catch (IndexOutOfBoundsException indexException) {
            // this exception will arise if process is not running
            //  then there is no need to log anything here
        }
        catch (Exception e) {
            logger.debug(strings[51] +AGSIPUtil.getFQLocalHost());
            throw new AdminException(strings[49]+e);
        }finally {
            try {
                // Same rule as for the master: the PID file goes only once the worker is confirmed
                // dead.
                if (pid !=null && !isWorkerRunning()) {
                    File pidFile = ProcessUtil.getPidFile(pid.toString(), PathFinder.getPidsDir(false));
                    if(pidFile.exists()) {
                        String[] filesToDelete = new String[] { pidFile.getAbsolutePath() };
                        FileUtil.deleteFiles(filesToDelete);
                    }
                }
            }catch (IndexOutOfBoundsException e) {
                throw e;
            }
        }
    }

    /**
     * Builds an OS-specific kill command for one PID and reports whether it worked. Any exception
     * from running it is logged and gives false.
     */
    protected static boolean killProcess(int tokill, String processName) {
        // answer a TRUE value if sucessful; otherwise false
        String command =strings[64] +tokill;
        boolean isWindows = OSUtil.isWindows();
        if (!isWindows) {
            command = strings[65] +tokill;
        }
        Process process = null;
        BufferedReader in = null;
        try {
            // Uses Runtime.exec with a single string, so the command is split on whitespace into
            // arguments.
            process = Runtime.getRuntime().exec(command);
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String tmp;
            StringBuilder out = new StringBuilder();

            // Reads all output before waitFor so that the process cannot block on a full output
            // pipe.
            while ((tmp = in.readLine()) != null) {
                out.append(tmp);
            }

            String results =out.toString().trim();
            int errorCode = process.waitFor();
            try {
                process.destroy();
                // On Windows failure is detected by a marker string in the output; on other
                // systems only the exit code is checked.
                if (isWindows && results.contains(strings[66])){
                    logger.debug(strings[62] +processName +strings[63] +AGSIPUtil.getFQLocalHost());
                    logger.debug(results);
                    return false;
                }else if (!isWindows && errorCode !=0 ){
                    logger.debug(strings[67] +processName +strings[68] +AGSIPUtil.getFQLocalHost());
                    logger.debug(results);
                    return false;
                }else {
                    return true;
                }
            } catch (Exception procDestroy) {
                throw procDestroy;
            }
        } catch(Exception e) {
            logger.debug(strings[69] +processName +strings[61] +AGSIPUtil.getFQLocalHost());
            return false;
        }
    }

      /**
       * Lookup table used by index for JSON keys, property names, log messages and command
       * prefixes throughout the class; changing an entry's position changes what every use of that
       * index refers to.
       */
      private static final String[] strings = {
              "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "",
              ""
              };
}
