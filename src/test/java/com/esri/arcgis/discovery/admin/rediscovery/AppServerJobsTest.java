/*
 * Drives the local app server through the site's machine and service managers, and checks what
 * actually happens: host processes started as children of this JVM, responses to service requests,
 * reuse of the catalog thread, and refused calls. The class-wide setup opens one test site behind
 * a local admin HTTP listener, registers this machine, puts it in a "default" cluster and creates
 * the folder. All tests therefore share one site, one store and the AppServer singleton. Tests
 * store and deploy services through storeService and wait on the count of live child processes
 * with awaitHosts. Teardown stops the app server, kills the remaining host processes and requires
 * that no live child is left.
 */
package com.esri.arcgis.discovery.admin.rediscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.SoapRequest;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterInfo;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.rediscovery.actors.ServicesManagerActor;
import com.esri.arcgis.discovery.admin.rediscovery.util.ArcSOCManager;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.sun.net.httpserver.HttpServer;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Inbox;
import akka.actor.Props;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import scala.concurrent.duration.Duration;

/**
 * The app server of this machine, driven as the site's managers drive it. The service hosts are
 * child processes of this JVM; none may be left when the class ends.
 */
public class AppServerJobsTest
{
    /**
     * Created once in openSite. Every stored service, every FQServiceName and every SOAP request
     * built here uses this folder, so a change must keep all of them in step.
     */
    private static final String FOLDER = "jobs";
    /**
     * Feature services are made with the empty provider; the services manager starts actors for
     * the providers it names with hidden strings, empty at run time, so for these.
     */
    private static final String TYPE = "FeatureServer";
    /**
     * Bound to the soap prefix in soap(). The Envelope and Body elements are only recognised under
     * this namespace.
     */
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Started before the site opens, because registerLocalMachine takes it. It is stopped last in
     * teardown, after the host processes are killed.
     */
    private static HttpServer admin;
    private static SiteManager site;
    private static ServerMachineManager machines;
    /**
     * The name under which this machine was registered. Status lookups and the cluster's single
     * member both use it.
     */
    private static String local;

    @BeforeClass
    public static void openSite() throws Exception
    {
        admin = TestSite.startAdminListener();
        site = TestSite.open();
        machines = site.getServerMachineManager();
        local = TestSite.registerLocalMachine(site, admin).getMachineName();
        // The cluster name must equal the one storeService gives each service, so the services
        // land on a cluster that holds this machine.
        Cluster cluster = new Cluster(new ClusterInfo("default"));
        cluster.addMachine(local);
        site.getClusterManager().createCluster(cluster);
        site.getConfigStore().putFolder(new Folder(FOLDER));
    }

    @AfterClass
    public static void closeSite() throws Exception
    {
        try
        {
            // Runs inside try so that the process kill and the listener stop in finally still run
            // when stopping the app server throws.
            AppServer.getInstance().stop(null, null, 0);
        }
        finally
        {
            // Ends any host process that stopping the app server left behind, before the
            // child-process count below is taken.
            new ArcSOCManager().killArcSOCProcesses(5);
            admin.stop(0);
        }
        // This check runs only if the finally block completed. It counts only live children, so a
        // process that has exited but is still listed does not fail it.
        assertEquals(0, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());
    }

    @Test
    public void startAndStopAppServerOnThisMachine() throws Exception
    {
        // Starting the machine through the manager must bring up the singleton app server, and the
        // real-time state must report STARTED.
        machines.startServerMachineLocal(false);
        assertTrue(AppServer.getInstance().isStarted(null, null));
        assertEquals(State.STARTED, machines.getServerMachineStatus(local).getRealTimeState());

        // Stopping must change both states: the real-time one and the configured one kept in the
        // site's machine record.
        machines.stopServerMachineLocal(false);
        assertFalse(AppServer.getInstance().isStarted(null, null));
        assertEquals(State.STOPPED, machines.getServerMachineStatus(local).getRealTimeState());
        assertEquals(State.STOPPED, machines.getServerMachine(local).getConfiguredState());
    }

    @Test
    public void deployStartStatusStatisticsAndUndeployService() throws Exception
    {
        List<FQServiceName> service = storeService("deployed");
        ServiceManager services = site.getServiceManager();
        // The service is stored as STARTED, so deploying it must also start the app server, as the
        // next assertion requires.
        services.deployServicesLocal(service, false);
        assertTrue(AppServer.getInstance().isStarted(null, null));
        // the service runs: its minimum of one host process is started
        awaitHosts(1);

        // the statistics' keys are hidden strings, so the app server reads none of them back
        AppServer appServer = AppServer.getInstance();
        // Statistics and started-state are asked for this machine's config, with empty strings for
        // the two further arguments.
        ServerMachineConfig machine = machines.getServerMachineConfig(local);
        ServiceStatInfo stats = appServer.getServiceStatsOnMachine(FOLDER, "deployed", TYPE, "", "", machine);
        assertFalse(stats.isStatisticsAvailable());
        // The test expects -1 here, alongside the unavailable statistics, rather than a started
        // answer.
        assertEquals(-1, appServer.isServiceStartedOnMachine(FOLDER, "deployed", TYPE, "", "", machine));

        // Undeploying must end the one host process, and awaitHosts(0) waits for it to exit.
        services.undeployServicesLocal(service);
        awaitHosts(0);
        try
        {
            // A second undeploy of the same service must throw AdminException. If it returns
            // instead, fail() ends the test.
            services.undeployServicesLocal(service);
            fail("the app server runs no such service");
        }
        catch (AdminException e)
        {
            // expected
        }
        try
        {
            // Deploying a name that was never stored, with an empty archive stream, must throw
            // some RuntimeException.
            appServer.deployService(FOLDER, "unknown", TYPE, new ByteArrayInputStream(new byte[0]), false);
            fail("the site has no such service");
        }
        catch (RuntimeException e)
        {
            // expected
        }
    }

    @Test
    public void requestsToStartedServiceAndCatalog() throws Exception
    {
        List<FQServiceName> service = storeService("requested");
        site.getServiceManager().deployServicesLocal(service, false);
        AppServer appServer = AppServer.getInstance();

        // a host process answers; having no GIS engine, its response carries that failure
        Response response = appServer.handleRequest(FOLDER, "requested", TYPE, soap("r1", "Query"));
        // handleRequest waits for the host's answer. The failure comes back inside the Response
        // rather than being thrown.
        assertTrue(response.getException() instanceof UnsupportedOperationException);
        // The no-wait variant must still return a Response carrying the same exception type.
        response = appServer.handleRequestNoWait(FOLDER, "requested", TYPE, soap("r2", "Query"));
        assertTrue(response.getException() instanceof UnsupportedOperationException);

        // the catalog's operation names are hidden strings: no request names one; the catalog's
        // thread answers that failure and goes on, so the same thread answers the next request
        Set<Thread> catalogThreads = null;
        // Two rounds are run so that the second round's thread set can be compared with the first.
        // An equal set shows the failed request did not replace the catalog thread.
        for (int i = 0; i < 2; i++)
        {
            try
            {
                appServer.handleCatalogRequest(soap("c" + i, "ListFolders"));
                fail("no catalog operation has this name");
            }
            catch (Exception e)
            {
                // expected
            }
            // getAllStackTraces gives a snapshot of live threads. The catalog thread is matched by
            // the suffix of its nested class name.
            Set<Thread> now = new HashSet<Thread>();
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getClass().getName().endsWith("Catalog$CatalogThread"))
                    now.add(thread);
            assertFalse(now.isEmpty());
            if (catalogThreads != null)
                assertEquals(catalogThreads, now);
            catalogThreads = now;
        }

        // Once undeployed, a request to the service must throw instead of returning a Response.
        site.getServiceManager().undeployServicesLocal(service);
        try
        {
            appServer.handleRequest(FOLDER, "requested", TYPE, soap("r3", "Query"));
            fail("the service is undeployed");
        }
        catch (Exception e)
        {
            // expected
        }
    }

    @Test
    public void cleanAllServicesAndInitializeAllAtStart() throws Exception
    {
        site.getServiceManager().deployServicesLocal(storeService("cleaned"), false);
        AppServer appServer = AppServer.getInstance();
        // A request is sent first so that a host process is running. awaitHosts(0) then shows that
        // cleanAllServices ends it.
        appServer.handleRequest(FOLDER, "cleaned", TYPE, soap("r4", "Query"));
        appServer.cleanAllServices("", "");
        awaitHosts(0);

        // listing the site's services needs the licence, which is refused: so is initializing them
        try
        {
            appServer.initializeAllServices();
            fail("the licence is refused");
        }
        catch (Exception e)
        {
            // expected
        }
        // The machine is stopped first, so the start below begins from STOPPED. When that start is
        // refused, the app server must still not be started.
        machines.stopServerMachineLocal(false);
        try
        {
            machines.startServerMachineLocal(true);
            fail("the licence is refused");
        }
        catch (AdminException e)
        {
            assertFalse(appServer.isStarted(null, null));
        }
    }

    @Test
    public void servicesManagerAnswersAnInitializeOnce() throws Exception
    {
        // A separate actor system named for this test. It is terminated in finally so its threads
        // do not outlive the test, whether it passes or fails.
        ActorSystem system = ActorSystem.create("initialize-once");
        try
        {
            // The manager actor is created directly, outside the app server, so its replies go
            // only to the inbox.
            ActorRef manager = system.actorOf(Props.create(ServicesManagerActor.class));
            Inbox inbox = Inbox.create(system);
            // The Inbox is the sender, so the manager's reply comes back to it. The first three
            // request fields are left empty.
            inbox.send(manager, Message.buildManagementRequest("", "", "", ManagementRequest.Resource.SERVICES_MANAGER,
                    ManagementRequest.Event.INITIALIZE_TEST));
            Message reply = (Message)inbox.receive(Duration.create(10, TimeUnit.SECONDS));
            assertEquals(Message.MessageType.MANAGEMENT_RESPONSE, reply.type);
            try
            {
                // Inbox.receive throws TimeoutException when nothing arrives within the wait.
                // Waiting one second with no second message is what passes.
                inbox.receive(Duration.create(1, TimeUnit.SECONDS));
                fail("a second reply followed the answer");
            }
            catch (TimeoutException expected)
            {
            }
        }
        finally
        {
            system.terminate();
        }
    }

    /** Puts a started service of the cluster, with its archive, in the site's store. */
    private static List<FQServiceName> storeService(String name) throws Exception
    {
        // The service is stored as configured STARTED in the "default" cluster, so deploying it
        // runs a host process on this machine.
        Service service = new Service(TYPE);
        service.setName(name);
        service.setClusterName("default");
        service.setConfiguredState(State.STARTED);
        service.setRecycleStartTime("00:00");
        site.getConfigStore().putService(FOLDER, service);
        // The archive is built by the app server from the stored service definition, then written
        // to the store under the same folder, name and type.
        byte[] archive = AppServer.getInstance().createServiceArchive(FOLDER, service);
        site.getConfigStore().putServiceArchive(FOLDER, name, TYPE, new ByteArrayInputStream(archive));
        return Collections.singletonList(new FQServiceName(FOLDER, name, TYPE));
    }

    private static Request soap(String id, String operation)
    {
        // The body holds one empty element named after the operation. The id only tells the
        // requests apart.
        String xml = "<soap:Envelope xmlns:soap='" + SOAP_NS + "'><soap:Body><" + operation
                + "/></soap:Body></soap:Envelope>";
        return new SoapRequest(id, xml, "http://127.0.0.1/arcgis/services", FOLDER, null, null);
    }

    /** Waits up to 10 s for the number of running service hosts to become count. */
    private static void awaitHosts(long count) throws InterruptedException
    {
        // Polls every 100 ms until exactly count live children exist or 10000 ms pass. For
        // example, if one host is still alive at the deadline with count 0, the final
        // assertEquals(0, 1) fails. Every child of this JVM is counted, not only service hosts.
        long deadline = System.currentTimeMillis() + 10000;
        long running;
        while ((running = ProcessHandle.current().children().filter(ProcessHandle::isAlive).count()) != count
                && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(100);
        }
        assertEquals(count, running);
    }
}
