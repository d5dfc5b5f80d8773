/*
 * Node-agent plugin that, once the site is configured, asks the local server machine's admin API
 * for its registered platform services, fetches each one's status, and starts or stops those
 * reported as STARTED through an AdminClient while holding the server-machine lock. afterStart and
 * the periodic run both start such services; run does so only while a fixed port is free.
 * beforeStop stops them instead. load must run first because it sets the logger every other method
 * uses, and install replaces a pattern in two runtime files with the install directory. All
 * literal text comes from string tables that are XOR-decoded when the class is initialized.
 */
package com.esri.arcgis.discovery.admin.plugins;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPeriodicTask;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Node agent plugin that starts and stops the registered platform services of the local server machine.
 */
public class PlatformServicesPluginObserver extends NodeAgentPeriodicTask implements NodeAgentObserver, NodeAgentPlugin {

    /**
     * Set only in load; every method that logs depends on load having run first.
     */
    private Logger logger;
    /**
     * Both paths are built once, at class initialization, under the runtime directory and made
     * absolute; install reads and rewrites these files.
     */
    static final String templatePath;
    static final String configPath;
    /**
     * One fixed port is checked in run for every service, whatever its id.
     */
    static final int platformServicesPort = 27271;
    /**
     * Static, so it is shared by every instance and a later load overwrites the value for all of
     * them; it stays 1 unless a load property replaces it.
     */
    static int periodicInterval = 1;

    public String getName(){
        // Returns entry 23, the last of the 24 table strings.
        return (strings[23]);
    }

    static{
        templatePath = Paths.get(PathFinder.getRuntimeDir(false), decodeStrings("", "", "", "")).toAbsolutePath().toString();
        configPath = Paths.get(PathFinder.getRuntimeDir(false), decodeStrings("", "", "", "")).toAbsolutePath().toString();
    }

    /**
     * Only the one optional property is read; a value that Integer.valueOf cannot parse throws
     * NumberFormatException out of load, leaving the interval unchanged.
     */
    public void load(Map<String, String> props, NodeAgentContext context) throws NodeAgentException {
        logger = context.getLogger();
        if (props.containsKey(strings[19])) {
            periodicInterval = Integer.valueOf(props.get(strings[19]));
        }
    }

    public void install() throws NodeAgentException {
        try {
            // On Windows, matches of a table pattern are removed from the home directory before it
            // is used.
            String installDir = PathFinder.getArcGISHomeDir();
            if (OSUtil.isWindows()) {
                installDir = installDir.replaceAll(strings[17], "");
            }
            String configContent = FileUtil.readFileAsString(configPath);
            // installDir is passed as the replacement argument of replaceAll, so any backslash or
            // dollar sign in it is interpreted by the regex engine rather than copied literally.
            configContent = configContent.replaceAll(strings[15], installDir);
            FileUtil.writeStringToFile(configPath, configContent, true);
            String templateContent = FileUtil.readFileAsString(templatePath);
            templateContent = templateContent.replaceAll(strings[15], installDir);
            FileUtil.writeStringToFile(templatePath, templateContent, true);
        } catch (Exception e) {
            // Any failure reading or writing either file is only logged at debug level, so install
            // never throws, and a failure on the template leaves the config file already
            // rewritten.
            logger.debug(strings[16]);
            logger.debug(e);
        }
    }

    public void start() throws NodeAgentException {
        //do nothing
    }

    public void stop() throws NodeAgentException {
        //do nothing
    }

    public void uninstall() throws NodeAgentException {
        //do nothing
    }

    public boolean isPeriodicTask() {
        return true;
    }

    public long getPeriodicInterval() {
        // Widened from int to long; this value is what the periodic scheduler receives.
        return periodicInterval;
    }

    public boolean beforeStart() throws NodeAgentException {
        return true;
    }

    public void afterStart() throws NodeAgentException {
        try {
            SiteManager siteManager = SiteManager.getInstance();
            // When the site is not configured, nothing is requested and no token is generated.
            if (SiteManager.getInstance().isSiteConfigured()) {
                String token = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
                ServerMachine machine = siteManager.getServerMachineManager().getServerMachine(AGSIPUtil.getFQLocalHost());
                //get the registered platform services from the admin API
                JSONObject object = getRegisteredPlatformServices(machine, token);
                // The list is read only when the response field matches the expected table value;
                // otherwise the whole pass is skipped without logging.
                if (object.getString(strings[2]).equals(strings[4])) {
                    JSONArray serviceArray = object.getJSONArray(strings[3]);
                    int i = 0;
                    while (i < serviceArray.length()) {
                        JSONObject serviceObj = serviceArray.getJSONObject(i);
                        String id = serviceObj.getString(strings[1]);
                        //get the status of the registered service
                        JSONObject statusObj = getPlatformServiceStatus(machine, token, id);
                        if (statusObj.getString(strings[2]).equals(strings[4])) {
                            // valueOf throws IllegalArgumentException for text that is not a State
                            // constant; the outer catch then ends the loop, so later services in
                            // the array are not visited.
                            State state = State.valueOf(statusObj.getString(strings[5]));
                            if (state == State.STARTED) {
                                logger.debug(strings[22] + machine.getMachineName() + strings[20]);
                                // run is called directly rather than on a thread, so each start
                                // finishes, including its lock acquire and release, before the
                                // next service is checked.
                                PlatformServiceTask task = new PlatformServiceTask(machine, token, id, strings[0]);
                                task.run();
                            }
                        }
                        i++;
                    }
                }

            }
        } catch (Exception e) {
            // Every failure, including one from a single service, lands here and is logged only at
            // debug level.
            logger.debug(strings[21]);
            logger.debug(e);
        }
    }

    /**
     * Before stopping, stops every registered platform service that is in STARTED state.
     */
    public void beforeStop() throws NodeAgentException {
        try {
            SiteManager siteManager = SiteManager.getInstance();
            if (SiteManager.getInstance().isSiteConfigured()) {
                String token = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
                ServerMachine machine = siteManager.getServerMachineManager().getServerMachine(AGSIPUtil.getFQLocalHost());
                //get the registered platform services
                JSONObject object = getRegisteredPlatformServices(machine, token);
                if (object.getString(strings[2]).equals(strings[4])) {
                    JSONArray serviceArray = object.getJSONArray(strings[3]);
                    int i = 0;
                    while (i < serviceArray.length()) {
                        JSONObject serviceObj = serviceArray.getJSONObject(i);
                        String id = serviceObj.getString(strings[1]);
                        //get service status
                        JSONObject statusObj = getPlatformServiceStatus(machine, token, id);
                        if (statusObj.getString(strings[2]).equals(strings[4])) {
                            State state = State.valueOf(statusObj.getString(strings[5]));
                            //stop service if it is running
                            if (state == State.STARTED) {
                                logger.debug(strings[13] + machine.getMachineName() + strings[11]);
                                // Same loop as afterStart, but the task receives the stop action
                                // from the table instead of the start action.
                                PlatformServiceTask task = new PlatformServiceTask(machine, token, id, strings[12]);
                                task.run();
                            }
                        }
                        i++;
                    }
                }

            }
        } catch (Exception e) {
            // Errors are swallowed, so beforeStop never blocks the stop sequence.
            logger.debug(strings[14]);
            logger.debug(e);
        }
    }

    public void afterStop() throws NodeAgentException {
        //do nothing
    }

    public void beforeUninstall() throws NodeAgentException {
        //do nothing
    }

    public void afterUninstall() throws NodeAgentException {
        //do nothing
    }
    public void upgrade() throws NodeAgentException {
        //do nothing
    }
    /**
     * Periodically starts the registered platform services that report STARTED while their port is still free.
     * Reinitializes the site manager when the local machine is not known.
     */
    public void run() {
        try {
            logger.debug(strings[8]);
            SiteManager siteManager = SiteManager.getInstance();
            // With no configured site the task returns quietly and tries again on the next period.
            if (!SiteManager.getInstance().isSiteConfigured()) {
                return;
            }
            String token = AdminTokenUtil.generateAdminToken(siteManager.getConfigStore());
            ServerMachine machine = siteManager.getServerMachineManager().getServerMachine(AGSIPUtil.getFQLocalHost());
            // The lookup by fully qualified local host name can return null; in that case no
            // service is touched and the site manager is reinitialized instead.
            if (machine != null) {

                JSONObject object = getRegisteredPlatformServices(machine, token);
                if (object.getString(strings[2]).equals(strings[4])) {
                    JSONArray serviceArray = object.getJSONArray(strings[3]);
                    int i = 0;
                    while (i < serviceArray.length()) {
                        JSONObject serviceObj = serviceArray.getJSONObject(i);
                        String id = serviceObj.getString(strings[1]);
                        JSONObject statusObj = getPlatformServiceStatus(machine, token, id);
                        if (statusObj.getString(strings[2]).equals(strings[4])) {
                            State state = State.valueOf(statusObj.getString(strings[5]));
                            if (state == State.STARTED) {
                                //start the service only while its port is still free
                                boolean serverStartRequired = IPUtil.isPortAvailable(platformServicesPort);
                                if (serverStartRequired) {
                                    logger.debug(strings[6]);
                                    PlatformServiceTask task = new PlatformServiceTask(machine, token, id, strings[0]);
                                    task.run();
                                }

                            }
                        }
                        i++;
                    }
                }
            } else {
                siteManager.reinitialize();
            }


        } catch (Exception e) {
            logger.debug(strings[7]);
            logger.debug(e);
        }
    }

    /**
     * Get the registered platform services.
     */
    public JSONObject getRegisteredPlatformServices(ServerMachine machine, String token) throws Exception {
        // Posts two form fields, one of them the admin token, to the machine's admin URL plus a
        // table suffix and returns the parsed JSON response; the anonymous HashMap subclass
        // captures token from the enclosing call.
        return HttpUtil.postPropsToURL(machine.getAdminURL() + strings[18], new HashMap<String, String>() {
            {
                put("", registeredServicesParams[0]);
                put(registeredServicesParams[1], token);
            }
        }, null, null);
    }

    /**
     * Get the platform service status info.
     */
    public JSONObject getPlatformServiceStatus(ServerMachine machine, String token, String uuid) throws Exception {
        // The service id is placed in the URL between two table strings, so the request path is
        // admin URL, then prefix, then uuid, then suffix.
        return HttpUtil.postPropsToURL(machine.getAdminURL() + strings[9] + uuid + strings[10], new HashMap<String, String>() {
            {
                put("", serviceStatusParams[1]);
                put(serviceStatusParams[0], token);
            }
        }, null, null);
    }

    /** 
     * Call the AdminClient api in platform service context to start and stop platform services. 
     */
    class PlatformServiceTask implements Runnable {
        /**
         * The fields are set once by the constructor and read only by run.
         */
        ServerMachine machine;
        String token;
        String serviceId;
        String action;

        PlatformServiceTask(ServerMachine machine, String token, String serviceId, String action) {
            this.machine = machine;
            this.token = token;
            this.serviceId = serviceId;
            this.action = action;
        }

        public void run() {
            try {
                SiteManager siteManager = SiteManager.getInstance();
                // Locks this machine's entry in the config store, waiting up to the site manager's
                // maximum lock wait, so that start and stop requests from this plugin run one at a
                // time.
                siteManager.getConfigStore().acquireServerMachineLock(AGSIPUtil.getFQLocalHost(), SiteManager._maxLockWaitTime);
                AdminClient adminClient = new AdminClient(machine.getAdminURL(), token);
                // The first task string selects start and returns at once; the second selects
                // stop; any other action sends no request but still takes and releases the lock.
                if (taskStrings[0].equals(action)) {
                    adminClient.startPlatformServiceLocal(serviceId);
                    return;
                }
                if (taskStrings[1].equals(action)) {
                    adminClient.stopPlatformServiceLocal(serviceId);
                }
            } catch (Exception e) {
                // Only the exception message is logged, not the exception itself.
                logger.debug(taskStrings[2]);
                logger.debug(e.getMessage());
            } finally {
                // Releasing in finally frees the lock even when the admin call throws.
                SiteManager siteManager = SiteManager.getInstance();
                siteManager.getConfigStore().releaseServerMachineLock(AGSIPUtil.getFQLocalHost());
            }
        }

    }

    /**
     * Filled by the static block below; static initializers run in textual order, so the earlier
     * block that builds the paths calls decodeStrings directly and must not read these arrays.
     */
    private static final String[] strings;
    private static final String[] registeredServicesParams;
    private static final String[] serviceStatusParams;
    private static final String[] taskStrings;

    static {
        // Decodes 24 entries, indexed 0 to 23, and the methods above read them by position, so the
        // order of the arguments must not change.
        strings = decodeStrings(
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "");
        // Each small table is decoded with its own five-key set, separate from the one
        // decodeStrings uses.
        registeredServicesParams = new String[] {
                decode("".toCharArray(), 90, 57, 98, 79, 19),
                decode("".toCharArray(), 90, 57, 98, 79, 19)
        };
        serviceStatusParams = new String[] {
                decode("".toCharArray(), 106, 30, 74, 58, 25),
                decode("".toCharArray(), 106, 30, 74, 58, 25)
        };
        taskStrings = new String[] {
                decode("".toCharArray(), 15, 8, 91, 26, 64),
                decode("".toCharArray(), 15, 8, 91, 26, 64),
                decode("".toCharArray(), 15, 8, 91, 26, 64)
        };
    }

    private static String[] decodeStrings(String... encoded) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Each entry is decoded independently with the same five keys, so the output has
            // exactly as many strings as the input.
            decoded[i] = decode(toEncodedChars(encoded[i]), 94, 56, 118, 59, 64);
        }
        return decoded;
    }

    /** A single-character encoded string has its character additionally masked with 0x40. */
    private static char[] toEncodedChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // Only a one-character input is masked; the masked character is then XORed again with the
        // first key inside decode.
        if (chars.length == 1) {
            chars[0] ^= 0x40;
        }
        return chars;
    }

    /** XORs each character with the repeating five-value key and interns the result. */
    private static String decode(char[] chars, int key0, int key1, int key2, int key3, int key4) {
        // The array passed in is changed in place and reused as the result's backing data.
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the index: for example, index 7 gives 7 % 5 = 2 and uses key2,
            // and index 10 gives 0 and uses key0.
            switch (i % 5) {
                case 0:
                    key = key0;
                    break;
                case 1:
                    key = key1;
                    break;
                case 2:
                    key = key2;
                    break;
                case 3:
                    key = key3;
                    break;
                default:
                    key = key4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning means equal decoded text yields the same String instance, although the callers
        // above compare with equals.
        return new String(chars).intern();
    }

}
