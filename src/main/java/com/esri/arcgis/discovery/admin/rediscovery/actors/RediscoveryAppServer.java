/*
 * Adapts the AppServer contract to one in-process Akka actor. start creates an ActorSystem holding
 * a single AkkaAppServerActor, and deployment, undeployment, statistics, bulk initialization,
 * cleanup and request handling each send that actor a Message with Patterns.ask and block on the
 * reply with Await.result. The reply's MessageType picks the branch: MANAGEMENT_RESPONSE carries a
 * ManagementResponse with a status, SERVICE_RESPONSE and CATALOG_RESPONSE carry a ServiceResponse,
 * and EXCEPTION carries the thrown exception. Two concurrent maps cache, per fully qualified
 * service name, the Service configuration and the name that requests are routed to;
 * resolveServiceName fills them and removeService clears them on deploy and undeploy. actorRef is
 * assigned only in start, and deployService is the only other method that calls start itself.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.pattern.Patterns;
import akka.util.Timeout;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfigurator;
import com.esri.arcgis.discovery.admin.rediscovery.util.ArcSOCManager;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Event;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest.Resource;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse.ResponseStatus;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message.MessageType;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceResponse;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.type.ProviderInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.EJBRunningTable;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public class RediscoveryAppServer extends AppServer {

    /**
     * Created by start and terminated by stop; it stays null until the first start.
     */
    private ActorSystem actorSystem;

    /**
     * The one actor that every management, service and catalog message is sent to; it is assigned
     * alongside actorSystem in start.
     */
    private ActorRef actorRef;

    /**
     * Volatile so that threads calling isStarted, deployService or cleanAllServices see the value
     * written by start or stop on another thread.
     */
    private volatile boolean started = false;

    /**
     * Keyed by the name from ServiceNameBuilder.buildFQServiceName; handleRequest and
     * handleRequestNoWait read the entry's max usage and wait times to size their timeouts.
     */
    private Map<String, Service> services = new ConcurrentHashMap<String, Service>();
    /**
     * Written together with services in resolveServiceName and removed together in removeService;
     * resolveServiceName only trusts the cache when both maps hold the key.
     */
    private Map<String, String>  serviceNames = new ConcurrentHashMap<String, String>(); // FQ service name, resolved target service name

    /**
     * Server logger rooted at the default log home, etc and stats directories; every debug and
     * FINE line in this class goes through it.
     */
    private Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    /**
     * Returns a new empty set each call, so no port names are reported for this server.
     */
    @Override
    public Set<String> getAllPortNames() {
        return new HashSet<String>();
    }

    /**
     * Ignores the requested ports and bounds and returns a new empty map, so callers receive no
     * assignments.
     */
    @Override
    public Map<String, Integer> assignPorts(Map<String, Integer> ports, int lowerBound, int upperBound) throws Exception {
        return new HashMap<String, Integer>();
    }

    /**
     * Accepts the machine and credentials and changes no state.
     */
    @Override
    public void configure(ServerMachineConfig machine, String username, String password) throws Exception {
    }

    /**
     * Does nothing with the credentials; no state changes.
     */
    @Override
    public void setupSecurity(String username, String password) throws Exception {
    }

    /**
     * Returns empty Properties, so lookups built from them get no EJB entries from this server.
     */
    @Override
    public Properties getEJBLookupProperties(Cluster cluster, List<ServerMachineConfig> machines) throws Exception {
        return new Properties();
    }

    /**
     * Accepts the cluster, machines and credentials and changes no state.
     */
    @Override
    public void joinCluster(Cluster cluster, ServerMachineConfig[] machines, String username, String password) throws Exception {
    }

    /**
     * Deletes nothing and changes no state.
     */
    @Override
    public void delete(String username, String password) throws Exception {
    }

    /**
     * Returns a zero-length array rather than null, so callers always get an array to read.
     */
    @Override
    public byte[] createServiceArchive(String folderName, Service service) throws Exception {
        return new byte[0];
    }

    /**
     * The credentials and wait time are not used. A second call while started returns before
     * creating anything, so at most one actor system exists per started period.
     */
    @Override
    public void start(String username, String password, long waitTimeInMins) throws Exception {
        // Start is not tied to a client request, so any request ID the logger still holds is
        // cleared before the debug line.
        Logger.unsetRequestID();
        logger.debug(decode(2946, -9369));
        if(started) return;
        actorSystem = ActorSystem.create();
        actorRef = actorSystem.actorOf(Props.create(AkkaAppServerActor.class));
        started = true;
        try {
            // Runs after started is set; if cleaning the runtime directory fails, the error is
            // only logged and start still completes normally.
            EJBRunningTable.clean(PathFinder.getRuntimeDir(false));
        } catch(Exception e) {
            logger.debug(e);
        }
    }

    /**
     * When the server is running, terminates the actor system and waits for it to finish before
     * clearing started; in both cases the finally block then kills ArcSOC processes and cleans the
     * running table. Exceptions from termination are logged and swallowed, so started remains true
     * if the failure happens before it is cleared.
     */
    @Override
    public void stop(String username, String password, long waitTimeInMins) throws Exception {
        Logger.unsetRequestID();
        // Records whether the server was already stopped at entry, so the finally block can tell
        // the two paths apart even after an exception.
        boolean notStarted = false;
        try {
            logger.debug(decode(2967, 5496));
            if(!started) {
                notStarted = true;
            } else {
                // actorSystem is checked separately from started; with started true but no system,
                // only the flag is cleared.
                if(actorSystem != null) {
                    logger.debug(decode(2958, 21858));
                    actorSystem.terminate();
                    logger.debug(decode(2981, -23925));
                    logger.debug(decode(2954, -29331));
                    // Waits with Duration.Inf, so stop does not return until the actor system
                    // reports termination.
                    Await.result(actorSystem.whenTerminated(), Duration.Inf());
                    logger.debug(decode(2989, 2825));
                }
                started = false;
                logger.debug(decode(2959, 23196));
            }
        } catch(Exception e) {
            logger.debug(decode(2963, 18834));
            logger.debug(e);
        } finally {
            // Both branches run the same process kill and table cleanup and differ only in the
            // debug lines they write, so cleanup happens whether or not the actor system was
            // running and even if termination threw.
            if(notStarted) {
                try {
                    logger.debug(decode(2986, 26338));
                    new ArcSOCManager().killArcSOCProcesses(30);
                    EJBRunningTable.clean(PathFinder.getRuntimeDir(false));
                    logger.debug(decode(2949, 5906));
                } catch(Exception e) {
                    logger.debug(decode(2974, 18966));
                    logger.debug(e);
                }
            } else {
                try {
                    logger.debug(decode(2984, 12138));
                    new ArcSOCManager().killArcSOCProcesses(30);
                    EJBRunningTable.clean(PathFinder.getRuntimeDir(false));
                    logger.debug(decode(2950, -5498));
                } catch(Exception e) {
                    logger.debug(decode(2964, 8866));
                    logger.debug(e);
                }
            }
        }
    }

    /**
     * Ignores the credentials and reports only this JVM's flag.
     */
    @Override
    public boolean isStarted(String username, String password) throws Exception {
        return started;
    }

    /**
     * For the local machine, matched case-insensitively against the fully qualified local host
     * name, returns the local flag; for any other machine, generates an admin token from the
     * site's config store and asks that machine's admin URL through AdminClient.
     */
    @Override
    public boolean isStartedOnMachine(String username, String password, ServerMachineConfig machine) throws Exception {
        Args.checkForNull(machine);
        if(machine.getMachineName().equalsIgnoreCase(AGSIPUtil.getFQLocalHost())) return started;
        String token = AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getConfigStore());
        return new AdminClient(SiteManager.getInstance().getServerMachineManager().
                getServerMachine(machine.getMachineName()).getAdminURL(), token).isAppServerStartedOnMachine();
    }

    /**
     * Stops and removes any cached copy, then asks the actor to start the service and waits up to
     * 300 seconds. A non-failed MANAGEMENT_RESPONSE returns normally only when
     * GPJobExecutorSingleton reported started at entry; every other path ends in a thrown
     * exception, and an EXCEPTION reply rethrows the carried exception unchanged.
     */
    @Override
    public void deployService(String folderName, String serviceName, String serviceType, InputStream archiveStream, boolean overwrite) throws Exception {
        Logger.unsetRequestID();
        Args.checkForNull(folderName, serviceName, serviceType, overwrite);
        logger.debug(decode(2945, 27619) + serviceName);
        // Starts the actor system on demand, so a deploy can be the first call made.
        if(!started) start(null, null, 0);

        // Sampled before the actor is asked, so the return condition below uses the state at entry
        // rather than after the start.
        boolean isGPStarted = GPJobExecutorSingleton.isStarted();
        // Clearing the cache forces the next request to re-read the configuration and re-resolve
        // any provider redirect.
        removeService(folderName, serviceName, serviceType);
        // Built with the classic builder and used only in the not-found message; the caches use
        // buildFQServiceName instead.
        String fqServiceName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
        Service serviceCfg = ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType);
        if(serviceCfg == null)
            throw new RuntimeException(AgsadminLogCode.SERVICE_CFG_NOT_FOUND.params(fqServiceName).message());
        // The same 300-second value bounds both the ask and the Await; if no reply arrives in
        // time, Await.result throws a TimeoutException out of this method.
        Timeout timeout = new Timeout(Duration.create(300, TimeUnit.SECONDS));
        Future<Object> future = Patterns.ask(
                actorRef, Message.buildManagementRequest(folderName, serviceName, serviceType,
                                                         Resource.SERVICE, Event.START), timeout);
        // The reply is cast to Message, so the actor must answer every request with a Message.
        Message message = (Message)Await.result(future, timeout.duration());
        if(message.type == MessageType.MANAGEMENT_RESPONSE) {
            ManagementResponse response = (ManagementResponse)message.messageData;
            if(response.messageResponseStatus == ResponseStatus.FAILED)
                throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
            if(isGPStarted) return;
        }
        if(message.type == MessageType.EXCEPTION)
            throw (Exception)message.messageData;
        throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
    }

    /**
     * Mirrors deployService with Event.STOP: the cache entry is dropped first, a non-failed reply
     * returns only when GPJobExecutorSingleton was not disabled at entry, and failures carry the
     * classic service name in their message.
     */
    @Override
    public void undeployService(String folderName, String serviceName, String serviceType) throws Exception {
        Logger.unsetRequestID();
        removeService(folderName, serviceName, serviceType);
        boolean isGPDisabled = GPJobExecutorSingleton.isDisabled();
        // The null check runs after removeService, so the cache removal has already been attempted
        // with the arguments as given.
        Args.checkForNull(folderName, serviceName, serviceType);
        logger.debug(decode(2982, -6678) + serviceName);
        String fqServiceName = ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
        // If the actor does not reply within 300 seconds, Await.result throws a TimeoutException
        // to the caller.
        Timeout timeout = new Timeout(Duration.create(300, TimeUnit.SECONDS));
        Future<Object> future = Patterns.ask(
                actorRef, Message.buildManagementRequest(folderName, serviceName, serviceType,
                                                         Resource.SERVICE, Event.STOP), timeout);
        Message message = (Message)Await.result(future, timeout.duration());
        if(message.type == MessageType.MANAGEMENT_RESPONSE) {
            ManagementResponse response = (ManagementResponse)message.messageData;
            if(response.messageResponseStatus == ResponseStatus.FAILED)
                throw new Exception(AgsadminLogCode.SERVICE_STOP_FAILED.params(fqServiceName).message());
            if(!isGPDisabled) return;
        }
        if(message.type == MessageType.EXCEPTION)
            throw (Exception)message.messageData;
        throw new Exception(AgsadminLogCode.SERVICE_STOP_FAILED.params(fqServiceName).message());
    }

    /**
     * Returns the local instance count as busy plus free when statistics are available, for
     * example 2 busy and 3 free gives 5, and -1 when they are not or when anything throws;
     * exception messages are only logged at debug.
     */
    @Override
    public int isServiceStarted(String folderName, String serviceName, String serviceType, String username, String password) throws Exception {
        Logger.unsetRequestID();
        try {
            ServiceStatInfo serviceStats = getServiceStats(folderName, serviceName,
                                                           serviceType, username, password);
            if(serviceStats != null && serviceStats.isStatisticsAvailable()) {
                return (int)(serviceStats.getBusy() + serviceStats.getFree());
            }
            return -1;
        } catch(Exception e) {
            logger.debug(e.getMessage());
        }
        return -1;
    }

    /**
     * Same count as isServiceStarted but for the given machine; -1 on unavailable statistics, and
     * exceptions are dropped without logging.
     */
    @Override
    public int isServiceStartedOnMachine(String folderName, String serviceName, String serviceType, String username, String password, ServerMachineConfig machine) throws Exception {
        Logger.unsetRequestID();
        try {
            ServiceStatInfo serviceStats = getServiceStatsOnMachine(folderName, serviceName, serviceType, username, password, machine);
            if(serviceStats != null && serviceStats.isStatisticsAvailable()) {
                return (int)(serviceStats.getBusy() + serviceStats.getFree());
            }
            return -1;
        } catch(Exception e) {
            // ignore
        }
        return -1;
    }

    /**
     * folderName is not part of the null check. Resolves the local machine's configuration and
     * throws when this machine is unconfigured, then delegates to getServiceStatsOnMachine.
     */
    @Override
    public ServiceStatInfo getServiceStats(String folderName, String serviceName, String serviceType, String username, String password) throws Exception {
        Logger.unsetRequestID();
        Args.checkForNull(serviceName, serviceType, username, password);
        ServerMachineConfig smc = ServerMachineConfigurator.getServerMachineConfig();
        if(smc == null) {
            throw new Exception(AgsadminLogCode.ADMIN_LOCAL_MACHINE_UNCONFIGURED.params(AGSIPUtil.getFQLocalHost()).message());
        }
        return getServiceStatsOnMachine(folderName, serviceName, serviceType, username, password, smc);
    }

    /**
     * Never throws once the null check passes: each failure path returns a ServiceStatInfo with
     * statisticsAvailable set to false, and IllegalArgumentException is the only exception not
     * logged. The local machine is queried through the actor with a 1800-second timeout; any other
     * machine is queried through its admin URL with a freshly generated token.
     */
    @Override
    public ServiceStatInfo getServiceStatsOnMachine(String folderName, String serviceName, String serviceType, String username, String password, ServerMachineConfig machine) throws Exception {
        Logger.unsetRequestID();
        Args.checkForNull(serviceName, serviceType, username, password);
        try {
            ServiceNameBuilder.buildClassicFQServiceName(folderName, serviceName, serviceType);
            // The local-machine test is a case-insensitive match on the fully qualified local host
            // name, the same test isStartedOnMachine uses.
            if(machine.getMachineName().equalsIgnoreCase(AGSIPUtil.getFQLocalHost())) {
                Timeout timeout = new Timeout(Duration.create(1800, TimeUnit.SECONDS));
                Future<Object> future = Patterns.ask(
                        actorRef, Message.buildManagementRequest(folderName, serviceName, serviceType,
                                                                 Resource.SERVICE, Event.STATS), timeout);
                Message message = (Message)Await.result(future, timeout.duration());
                if(message.type == MessageType.MANAGEMENT_RESPONSE) {
                    ManagementResponse response = (ManagementResponse)message.messageData;
                    // A FAILED status is answered with an unavailable-statistics record rather
                    // than an exception.
                    if(response.messageResponseStatus == ResponseStatus.FAILED) {
                        ServiceStatInfo ssi1 = new ServiceStatInfo(folderName, serviceName, serviceType);
                        ssi1.setMachineName(machine.getMachineName());
                        ssi1.setStatisticsAvailable(false);
                        return ssi1;
                    } else {
                        // On success the response payload is cast to JSONObject; each counter is
                        // read with getInt under a key supplied by decode.
                        JSONObject json = (JSONObject)response.response;
                        if(json != null) {
                            ServiceStatInfo ssi = new ServiceStatInfo(folderName, serviceName, serviceType);
                            ssi.setMachineName(machine.getMachineName());
                            ssi.setMax(json.getInt(decode(2980, -7460)));
                            ssi.setBusy(json.getInt(decode(2988, -947)));
                            ssi.setFree(json.getInt(decode(2951, 13218)));
                            ssi.setNotCreated(json.getInt(decode(2975, -12290)));
                            ssi.setInitializing(json.getInt(decode(2948, -1189)));
                            ssi.setTransactions(json.getInt(decode(2972, -1397)));
                            ssi.setTotalBusyTime(json.getInt(decode(2960, -31953)));
                            return ssi;
                        }
                        // A successful status without a JSON payload is treated like a failure.
                        ServiceStatInfo ssi1 = new ServiceStatInfo(folderName, serviceName, serviceType);
                        ssi1.setMachineName(machine.getMachineName());
                        ssi1.setStatisticsAvailable(false);
                        return ssi1;
                    }
                } else {
                    // Any reply type other than MANAGEMENT_RESPONSE, including EXCEPTION, also
                    // yields an unavailable-statistics record.
                    ServiceStatInfo ssi1 = new ServiceStatInfo(folderName, serviceName, serviceType);
                    ssi1.setMachineName(machine.getMachineName());
                    ssi1.setStatisticsAvailable(false);
                    return ssi1;
                }
            } else {
                // For remote machines, the result is whatever the other machine's admin endpoint
                // returns for the same folder, name and type.
                return new AdminClient(SiteManager.getInstance().getServerMachineManager().
                        getServerMachine(machine.getMachineName()).getAdminURL(),
                        AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getServerMachineManager().getConfigStore())).
                        getServiceStats(folderName, serviceName, serviceType);
            }
        } catch(Exception e) {
            if(!(e instanceof IllegalArgumentException)) logger.debug(e);
            ServiceStatInfo ssi = new ServiceStatInfo(folderName, serviceName, serviceType);
            ssi.setMachineName(machine.getMachineName());
            ssi.setStatisticsAvailable(false);
            return ssi;
        }
    }

    /**
     * Sends one INITIALIZE request to the services manager with empty folder, name and type, and
     * waits up to 3600 seconds. Unlike deployService, an EXCEPTION reply is not rethrown; every
     * path other than a non-failed reply with GPJobExecutorSingleton started at entry throws
     * SERVICE_START_FAILED.
     */
    @Override
    public void initializeAllServices() throws Exception {
        Logger.unsetRequestID();
        logger.debug(decode(2970, -1201));
        Timeout timeout = new Timeout(Duration.create(3600, TimeUnit.SECONDS));
        boolean isGPStarted = GPJobExecutorSingleton.isStarted();
        Future<Object> future = Patterns.ask(
                actorRef, Message.buildManagementRequest("", "", "",
                                                             Resource.SERVICES_MANAGER, Event.INITIALIZE), timeout);
        Message message = (Message)Await.result(future, timeout.duration());
        if(message.type == MessageType.MANAGEMENT_RESPONSE) {
            ManagementResponse response = (ManagementResponse)message.messageData;
            if(response.messageResponseStatus == ResponseStatus.FAILED)
                throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
            if(isGPStarted) return;
        }
        throw new Exception(AgsadminLogCode.SERVICE_START_FAILED.message());
    }

    /**
     * The GP disabled state is sampled even when the method then returns early because the server
     * is not started. Otherwise sends STOP to the services manager with a 600-second wait, and
     * returns normally only on a non-failed reply while GP was not disabled.
     */
    @Override
    public void cleanAllServices(String username, String password) throws Exception {
        boolean isGPDisabled = GPJobExecutorSingleton.isDisabled();
        Logger.unsetRequestID();
        logger.debug(decode(2968, 31610));
        if(!started) return;
        Timeout timeout = new Timeout(Duration.create(600, TimeUnit.SECONDS));
        Future<Object> future = Patterns.ask(
                actorRef, Message.buildManagementRequest("", "", "", Resource.SERVICES_MANAGER, Event.STOP), timeout);
        Message message = (Message)Await.result(future, timeout.duration());
        if(message.type == MessageType.MANAGEMENT_RESPONSE) {
            ManagementResponse response = (ManagementResponse)message.messageData;
            if(response.messageResponseStatus == ResponseStatus.FAILED)
                throw new Exception(AgsadminLogCode.SERVICE_CLEANUP_FAILED.message());
            if(!isGPDisabled) return;
        }
        throw new Exception(AgsadminLogCode.SERVICE_CLEANUP_FAILED.message());
    }

    /**
     * Sends the request to the resolved target service and waits for the reply, with no separate
     * wait-time phase. The timeout is the service's max usage time plus max wait time in seconds,
     * for example 60 and 30 give 90. Exceptions thrown inside the try, including the two built
     * from the reply, are caught by the final catch and wrapped once more in a new Exception.
     */
    @Override
    public Response handleRequestNoWait(String folderName, String serviceName, String serviceType, Request request) throws Exception {
        String fqServiceName = null;
        // Tags the logger with the incoming request's ID so the debug lines below can be tied to
        // that request.
        Logger.setRequestID(request.getRequestID());
        try {
            // Populates both caches on first use and returns the cache key; the actual target
            // comes from serviceNames below.
            fqServiceName = resolveServiceName(folderName, serviceName, serviceType);
            logger.debug(decode(2990, 20726) + fqServiceName);
            Service service = services.get(fqServiceName);
            if(service == null) throw new RuntimeException(decode(2985, -15538) + fqServiceName +
                              decode(2969, 19200));
            // May differ from fqServiceName when the service's provider redirects to another
            // service.
            String finalName = serviceNames.get(fqServiceName);
            Timeout timeout = new Timeout(Duration.create(service.getMaxUsageTime() + service.getMaxWaitTime(), TimeUnit.SECONDS));
            Message serviceRequest = Message.buildServiceRequest(finalName, request, MessageType.SERVICE_REQUEST);
            Message message = (Message)Await.result(Patterns.ask(actorRef, serviceRequest, timeout), timeout.duration());
            Response response = null;
            if(message.type == MessageType.SERVICE_RESPONSE) {
                response = ((ServiceResponse)message.messageData).response;
                return response;
            } else if(message.type == MessageType.EXCEPTION)
                throw new Exception(((Exception)message.messageData).getLocalizedMessage());
            else
                throw new Exception(AgsadminLogCode.CANNOT_SERVICE_REQUEST.message());
        } catch(TimeoutException e) {
            logger.debug(e);
            throw new Exception(AgsadminLogCode.REQUEST_TIMED_OUT.params(fqServiceName).message());
        } catch(Exception e) {
            logger.debug(e);
            throw new Exception(e);
        }
    }

    /**
     * Like handleRequestNoWait, but first waits on the message's latch for at most the service's
     * max wait time before waiting for the reply. An expired latch marks the message inactive and
     * surfaces as a TimeoutException carrying the wait message, which is distinct from the
     * REQUEST_TIMED_OUT exception raised when the reply itself is late.
     */
    @Override
    public Response handleRequest(String folderName, String serviceName, String serviceType, Request request) throws Exception {
        String fqServiceName = null;
        Logger.setRequestID(request.getRequestID());
        try {
            fqServiceName = resolveServiceName(folderName, serviceName, serviceType);
            logger.debug(decode(2971, 13858) + fqServiceName);

            Service service = services.get(fqServiceName);
            if(service == null) throw new RuntimeException(decode(2985, -15538) + fqServiceName +
                              decode(2969, 19200));
            String finalName = serviceNames.get(fqServiceName);
            // Sized as max usage time plus max wait time, so the one value covers both the wait
            // phase and the processing phase.
            Timeout timeout = new Timeout(Duration.create(service.getMaxUsageTime() + service.getMaxWaitTime(), TimeUnit.SECONDS));
            Message serviceRequest = Message.buildServiceRequest(finalName, request, MessageType.SERVICE_REQUEST);
            // The ask is sent before waiting on the latch, so the latch can only be released while
            // the message is already on its way to the actor.
            Future<Object> future = Patterns.ask(actorRef, serviceRequest, timeout);
            // Wall-clock start of the wait phase; the difference below is logged at FINE in
            // milliseconds.
            long tstart = System.currentTimeMillis();
            // This code never counts the latch down; await returns false only when the max wait
            // time passes before something else releases it.
            if(!serviceRequest.waitTimeoutLatch.await(service.getMaxWaitTime(), TimeUnit.SECONDS)) {
                // The service request has exceeded its wait time; mark it as inactive.
                serviceRequest.isMessageActive.set(false);
                throw new RequestWaitException(decode(2955, 23544));
            }
            long tend = System.currentTimeMillis();
            long tdiff = tend - tstart;
            logger.log(Level.FINE, AgsadminLogCode.WAIT_TIME_FOR_REQUEST.params(fqServiceName, String.valueOf(tdiff)));

            // Await's own limit is measured from this call, after the latch wait has already used
            // part of the time.
            Message message = (Message)Await.result(future, timeout.duration());
            Response response = null;
            if(message.type == MessageType.SERVICE_RESPONSE) {
                response = ((ServiceResponse)message.messageData).response;
                return response;
            } else if(message.type == MessageType.EXCEPTION)
                throw new Exception(((Exception)message.messageData).getLocalizedMessage());
            else
                throw new Exception(AgsadminLogCode.CANNOT_SERVICE_REQUEST.message());
        } catch(RequestWaitException e) {
            logger.debug(e);
            throw new TimeoutException(e.getLocalizedMessage());
        } catch(TimeoutException e) {
            logger.debug(e);
            throw new Exception(AgsadminLogCode.REQUEST_TIMED_OUT.params(fqServiceName).message());
        } catch(Exception e) {
            logger.debug(e);
            throw new Exception(e);
        }
    }

    /**
     * Sends a CATALOG_REQUEST with an empty target name and waits up to 60 seconds for a
     * CATALOG_RESPONSE. There is no separate timeout branch, so a late reply, an EXCEPTION reply
     * and any other reply type all reach the caller wrapped in a generic Exception.
     */
    @Override
    public Response handleCatalogRequest(Request wsdlRequest) throws Exception {
        Logger.setRequestID(wsdlRequest.getRequestID());
        try {
            logger.debug(decode(2991, 1569));
            Timeout timeout = new Timeout(Duration.create(60, TimeUnit.SECONDS));
            Message req = Message.buildServiceRequest("", wsdlRequest, MessageType.CATALOG_REQUEST);
            Message message = (Message)Await.result(Patterns.ask(actorRef, req, timeout), timeout.duration());
            Response response = null;
            if(message.type == MessageType.CATALOG_RESPONSE) {
                response = ((ServiceResponse)message.messageData).response;
                return response;
            } else if(message.type == MessageType.EXCEPTION)
                throw new Exception(((Exception)message.messageData).getLocalizedMessage());
            else
                throw new Exception(AgsadminLogCode.CANNOT_SERVICE_REQUEST.message());
        } catch(Exception e) {
            logger.debug(e);
            throw new Exception(e);
        }
    }

    /**
     * Signals only that a request's latch wait expired inside handleRequest, where it is converted
     * to a TimeoutException before it can leave the class.
     */
    private class RequestWaitException extends Exception {

        public RequestWaitException(String s) {
            super(s);
        }
    }

    /**
     * Returns the cache key, not the target. On a cache miss it loads the configuration, throwing
     * RuntimeException when none exists. If the service names a provider whose ProviderInfo type
     * matches a decoded value and whose properties hold all three decoded keys, the target name is
     * built from those three property values; otherwise the target is the service itself. Both
     * maps are then written, so later calls hit the fast path until removeService clears the key.
     */
    private String resolveServiceName(String serviceFolder, String serviceName, String serviceType) throws Exception {
        String fqServiceName = ServiceNameBuilder.buildFQServiceName(serviceFolder, serviceName, serviceType);
        // Both maps must hold the key; an entry in only one is treated as a miss and resolved
        // again.
        if(services.containsKey(fqServiceName) && serviceNames.containsKey(fqServiceName)) return fqServiceName;
        String finalName = fqServiceName;
        Service service = ServiceConfigurationWrapper.getService(serviceFolder, serviceName, serviceType);
        if(service == null) 
            throw new RuntimeException(decode(2956, 26261) + fqServiceName + decode(2983, 30232));
        String providerName = service.getProvider();
        // An absent or empty provider name skips the provider lookup entirely and leaves the
        // target unchanged.
        ProviderInfo pi = (providerName == null || providerName.isEmpty()) ? null : TypeManager.getTypeManager(providerName).getProviderInfo(providerName);
        if(pi != null && pi.getProviderType() != null && pi.getProviderType().equalsIgnoreCase(decode(2965, 2037))) {
            Map props = pi.getProperties();
            // the provider redirects requests to another service
            if(props != null && props.containsKey(decode(2957, 3515)) && props.containsKey(decode(2961, 26933))
                    && props.containsKey(decode(2953, -26269))) {
                // The three property values are cast to String and passed in folder, name, type
                // order to the same builder used for the cache key.
                finalName = ServiceNameBuilder.buildFQServiceName((String)props.get(decode(2966, 4640)),
                                                                  (String)props.get(decode(2952, -23442)),
                                                                  (String)props.get(decode(2947, -27168)));
                logger.debug(decode(2962, 14060) + fqServiceName + decode(2987, 13661) + finalName);
            }
        }
        // Concurrent first calls may both reach this point; they write values resolved from the
        // same configuration, and the last write stays.
        services.put(fqServiceName, service);
        serviceNames.put(fqServiceName, finalName);
        return fqServiceName;
    }

    /**
     * Builds the key with buildFQServiceName, the same builder resolveServiceName uses, so it
     * removes exactly the cached entries; a key that was never cached is a no-op for both maps.
     */
    private void removeService(String serviceFolder, String serviceName, String serviceType) throws Exception {
        String finalName = ServiceNameBuilder.buildFQServiceName(serviceFolder, serviceName, serviceType);
        services.remove(finalName);
        serviceNames.remove(finalName);
    }

    /**
     * Filled once by the static initializer with 44 entries; decode reads it by index and never
     * changes it.
     */
    private static final String[] encryptedStrings;
    /**
     * A lazily filled cache with the same indexes as encryptedStrings; slots stay null until
     * decode first computes them.
     */
    private static final String[] decodedStrings;

    static {
        // The data string is read in chunks. Each chunk after the first is preceded by one
        // character holding its length, and the first chunk's length is the initial value of
        // chunkLength.
        String[] strings = new String[44];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '$';
        int index = -1;
        int key = 119;
        boolean secondPart = false;
        while(true) {
            index++;
            // A zero-length data string fills every slot with the empty string and leaves the loop
            // before any chunk is read.
            if(dataLength == 0) { java.util.Arrays.fill(strings, ""); break; }
            char[] chars = data.substring(index, index + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                // The mask cycles with period 7 over the chunk's positions, and each character is
                // XORed with the current key combined with that mask.
                switch(pos % 7) {
                    case 0: mask = 79; break;
                    case 1: mask = 6; break;
                    case 2: mask = 112; break;
                    case 3: mask = 24; break;
                    case 4: mask = 63; break;
                    case 5: mask = 115; break;
                    default: mask = 55; break;
                }
                chars[pos] = (char)(chars[pos] ^ (key ^ mask));
                pos++;
            } while(pos < chars.length);
            strings[count++] = new String(chars).intern();
            // Moves index onto the next length character; the index++ at the top of the loop then
            // steps past it.
            index += chunkLength;
            if(index < dataLength) {
                chunkLength = data.charAt(index);
                continue;
            }
            // After the first data string is used up, the loop runs once more over a second data
            // string with its own first-chunk length and key, then stops.
            if(secondPart) break;
            data = "";
            dataLength = data.length();
            chunkLength = '\u001d';
            index = -1;
            key = 76;
            secondPart = true;
        }
        encryptedStrings = strings;
        decodedStrings = new String[44];
    }

    /**
     * Maps id to a slot with (id ^ 0xb8f) & 0xffff, so id 2959 gives slot 0 and id 2946 gives slot
     * 13. On first use the slot's raw text is transformed, interned and cached, and later calls
     * return the cached string. Callers use the results as debug text, JSON keys, provider
     * property keys and a provider type. The cache is not synchronized, so two threads may compute
     * a slot at the same time; both compute the same string from the same inputs.
     */
    private static String decode(int id, int seed) {
        int index = (id ^ 0xb8f) & 0xffff;
        if(decodedStrings[index] == null) {
            char[] chars = encryptedStrings[index].toCharArray();
            // A zero-length entry returns immediately and is not cached.
            if(chars.length == 0) return "";
            int key;
            // The low byte of the entry's first character selects the base key from this 256-way
            // table.
            switch(chars[0] & 0xff) {
                case 0: key = 162; break;
                case 1: key = 121; break;
                case 2: key = 81; break;
                case 3: key = 238; break;
                case 4: key = 190; break;
                case 5: key = 59; break;
                case 6: key = 116; break;
                case 7: key = 220; break;
                case 8: key = 189; break;
                case 9: key = 136; break;
                case 10: key = 196; break;
                case 11: key = 124; break;
                case 12: key = 156; break;
                case 13: key = 153; break;
                case 14: key = 211; break;
                case 15: key = 63; break;
                case 16: key = 99; break;
                case 17: key = 83; break;
                case 18: key = 170; break;
                case 19: key = 103; break;
                case 20: key = 111; break;
                case 21: key = 206; break;
                case 22: key = 47; break;
                case 23: key = 233; break;
                case 24: key = 243; break;
                case 25: key = 177; break;
                case 26: key = 108; break;
                case 27: key = 242; break;
                case 28: key = 57; break;
                case 29: key = 88; break;
                case 30: key = 247; break;
                case 31: key = 221; break;
                case 32: key = 13; break;
                case 33: key = 217; break;
                case 34: key = 14; break;
                case 35: key = 75; break;
                case 36: key = 68; break;
                case 37: key = 22; break;
                case 38: key = 3; break;
                case 39: key = 129; break;
                case 40: key = 185; break;
                case 41: key = 4; break;
                case 42: key = 214; break;
                case 43: key = 131; break;
                case 44: key = 161; break;
                case 45: key = 228; break;
                case 46: key = 144; break;
                case 47: key = 146; break;
                case 48: key = 100; break;
                case 49: key = 201; break;
                case 50: key = 179; break;
                case 51: key = 175; break;
                case 52: key = 39; break;
                case 53: key = 148; break;
                case 54: key = 48; break;
                case 55: key = 178; break;
                case 56: key = 120; break;
                case 57: key = 246; break;
                case 58: key = 74; break;
                case 59: key = 27; break;
                case 60: key = 30; break;
                case 61: key = 19; break;
                case 62: key = 151; break;
                case 63: key = 137; break;
                case 64: key = 45; break;
                case 65: key = 176; break;
                case 66: key = 163; break;
                case 67: key = 168; break;
                case 68: key = 71; break;
                case 69: key = 251; break;
                case 70: key = 8; break;
                case 71: key = 141; break;
                case 72: key = 104; break;
                case 73: key = 152; break;
                case 74: key = 60; break;
                case 75: key = 70; break;
                case 76: key = 107; break;
                case 77: key = 229; break;
                case 78: key = 7; break;
                case 79: key = 91; break;
                case 80: key = 52; break;
                case 81: key = 212; break;
                case 82: key = 122; break;
                case 83: key = 94; break;
                case 84: key = 50; break;
                case 85: key = 200; break;
                case 86: key = 219; break;
                case 87: key = 113; break;
                case 88: key = 140; break;
                case 89: key = 87; break;
                case 90: key = 112; break;
                case 91: key = 145; break;
                case 92: key = 244; break;
                case 93: key = 0; break;
                case 94: key = 97; break;
                case 95: key = 180; break;
                case 96: key = 117; break;
                case 97: key = 102; break;
                case 98: key = 192; break;
                case 99: key = 209; break;
                case 100: key = 53; break;
                case 101: key = 54; break;
                case 102: key = 51; break;
                case 103: key = 46; break;
                case 104: key = 21; break;
                case 105: key = 230; break;
                case 106: key = 198; break;
                case 107: key = 227; break;
                case 108: key = 78; break;
                case 109: key = 237; break;
                case 110: key = 210; break;
                case 111: key = 109; break;
                case 112: key = 235; break;
                case 113: key = 139; break;
                case 114: key = 241; break;
                case 115: key = 11; break;
                case 116: key = 89; break;
                case 117: key = 80; break;
                case 118: key = 84; break;
                case 119: key = 37; break;
                case 120: key = 128; break;
                case 121: key = 101; break;
                case 122: key = 207; break;
                case 123: key = 10; break;
                case 124: key = 172; break;
                case 125: key = 239; break;
                case 126: key = 173; break;
                case 127: key = 245; break;
                case 128: key = 17; break;
                case 129: key = 44; break;
                case 130: key = 123; break;
                case 131: key = 150; break;
                case 132: key = 115; break;
                case 133: key = 95; break;
                case 134: key = 216; break;
                case 135: key = 35; break;
                case 136: key = 43; break;
                case 137: key = 236; break;
                case 138: key = 90; break;
                case 139: key = 165; break;
                case 140: key = 55; break;
                case 141: key = 174; break;
                case 142: key = 132; break;
                case 143: key = 40; break;
                case 144: key = 125; break;
                case 145: key = 41; break;
                case 146: key = 33; break;
                case 147: key = 82; break;
                case 148: key = 194; break;
                case 149: key = 126; break;
                case 150: key = 92; break;
                case 151: key = 56; break;
                case 152: key = 16; break;
                case 153: key = 93; break;
                case 154: key = 67; break;
                case 155: key = 231; break;
                case 156: key = 184; break;
                case 157: key = 106; break;
                case 158: key = 202; break;
                case 159: key = 133; break;
                case 160: key = 166; break;
                case 161: key = 28; break;
                case 162: key = 32; break;
                case 163: key = 105; break;
                case 164: key = 2; break;
                case 165: key = 72; break;
                case 166: key = 118; break;
                case 167: key = 147; break;
                case 168: key = 23; break;
                case 169: key = 36; break;
                case 170: key = 61; break;
                case 171: key = 29; break;
                case 172: key = 42; break;
                case 173: key = 142; break;
                case 174: key = 249; break;
                case 175: key = 127; break;
                case 176: key = 12; break;
                case 177: key = 195; break;
                case 178: key = 167; break;
                case 179: key = 215; break;
                case 180: key = 248; break;
                case 181: key = 24; break;
                case 182: key = 15; break;
                case 183: key = 98; break;
                case 184: key = 240; break;
                case 185: key = 224; break;
                case 186: key = 222; break;
                case 187: key = 223; break;
                case 188: key = 18; break;
                case 189: key = 193; break;
                case 190: key = 187; break;
                case 191: key = 169; break;
                case 192: key = 119; break;
                case 193: key = 157; break;
                case 194: key = 49; break;
                case 195: key = 226; break;
                case 196: key = 86; break;
                case 197: key = 183; break;
                case 198: key = 64; break;
                case 199: key = 79; break;
                case 200: key = 208; break;
                case 201: key = 134; break;
                case 202: key = 31; break;
                case 203: key = 182; break;
                case 204: key = 255; break;
                case 205: key = 26; break;
                case 206: key = 252; break;
                case 207: key = 38; break;
                case 208: key = 232; break;
                case 209: key = 197; break;
                case 210: key = 66; break;
                case 211: key = 6; break;
                case 212: key = 199; break;
                case 213: key = 159; break;
                case 214: key = 110; break;
                case 215: key = 135; break;
                case 216: key = 9; break;
                case 217: key = 73; break;
                case 218: key = 154; break;
                case 219: key = 171; break;
                case 220: key = 225; break;
                case 221: key = 5; break;
                case 222: key = 143; break;
                case 223: key = 25; break;
                case 224: key = 234; break;
                case 225: key = 160; break;
                case 226: key = 114; break;
                case 227: key = 254; break;
                case 228: key = 158; break;
                case 229: key = 203; break;
                case 230: key = 62; break;
                case 231: key = 205; break;
                case 232: key = 20; break;
                case 233: key = 155; break;
                case 234: key = 218; break;
                case 235: key = 186; break;
                case 236: key = 1; break;
                case 237: key = 96; break;
                case 238: key = 213; break;
                case 239: key = 130; break;
                case 240: key = 191; break;
                case 241: key = 77; break;
                case 242: key = 34; break;
                case 243: key = 138; break;
                case 244: key = 76; break;
                case 245: key = 149; break;
                case 246: key = 58; break;
                case 247: key = 188; break;
                case 248: key = 85; break;
                case 249: key = 250; break;
                case 250: key = 181; break;
                case 251: key = 69; break;
                case 252: key = 204; break;
                case 253: key = 253; break;
                case 254: key = 65; break;
                default: key = 164; break;
            }
            // The seed's low byte and second byte each have the base key subtracted modulo 256;
            // for example, seed 0x0305 with base key 4 gives 1 for even positions and 255 for odd
            // positions.
            int evenKey = (seed & 0xff) - key;
            if(evenKey < 0) evenKey += 256;
            int oddKey = ((seed & 0xffff) >>> 8) - key;
            if(oddKey < 0) oddKey += 256;
            // Even and odd positions use separate rolling keys. After each XOR, that parity's key
            // is rotated right by 3 within 8 bits and XORed with the character just produced, so
            // each output character affects the next one of the same parity.
            for(int pos = 0; pos < chars.length; pos++) {
                if(pos % 2 == 0) {
                    chars[pos] = (char)(chars[pos] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
                } else {
                    chars[pos] = (char)(chars[pos] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
                }
            }
            // Interned so that repeated calls return the same String instance.
            decodedStrings[index] = new String(chars).intern();
        }
        return decodedStrings[index];
    }
}
