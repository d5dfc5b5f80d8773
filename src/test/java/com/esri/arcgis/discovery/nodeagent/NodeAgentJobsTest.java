package com.esri.arcgis.discovery.nodeagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.CertificateManager;
import com.esri.arcgis.discovery.admin.SSLManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterInfo;
import com.esri.arcgis.discovery.admin.logs.LogManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.metric.MetricManager;
import com.esri.arcgis.discovery.admin.plugins.PlatformServicesPluginObserver;
import com.esri.arcgis.discovery.admin.plugins.ProcessMonitor;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.nodeagent.impl.NodeAgent;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;
import com.esri.arcgis.discovery.util.RMIUtil;
import com.esri.arcgis.discovery.util.TomcatUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The node agent's jobs, each through a NodeAgent as Main creates it, on a site whose local machine is in a
 * cluster. The web server is the stand-in of stubs/ (WebServerStandIn), started and stopped by the node agent.
 */
public class NodeAgentJobsTest
{
    private static SiteManager site;
    private static String local;
    private static int httpPort;
    private static int httpsPort;
    private static File adminLog;

    @BeforeClass
    public static void openSite() throws Exception
    {
        site = TestSite.open();
        local = AGSIPUtil.getFQLocalHost();
        httpPort = freePort();
        httpsPort = freePort();
        File conf = new File(PathFinder.getWebServerHomeDir(true), "conf");
        conf.mkdirs();
        Files.write(new File(conf, "server.xml").toPath(), ("<Server port=\"" + freePort() + "\" shutdown=\"SHUTDOWN\">"
            + "<Service name=\"Catalina\"><Connector port=\"" + httpPort + "\" protocol=\"HTTP/1.1\" redirectPort=\""
            + httpsPort + "\"/><Connector port=\"" + httpsPort + "\" protocol=\"HTTP/1.1\" SSLEnabled=\"true\""
            + " scheme=\"https\" secure=\"true\"/><Engine name=\"Catalina\" defaultHost=\"localhost\">"
            + "<Host name=\"localhost\" appBase=\"webapps\"/></Engine></Service></Server>").getBytes(StandardCharsets.UTF_8));
        Properties settings = new Properties();
        settings.setProperty("startCommand", javaCommand("com.esri.arcgis.discovery.stubs.WebServerStandIn"));
        try (OutputStream out = new FileOutputStream(new File(conf, "webserver.properties")))
        {
            settings.store(out, null);
        }
        ServerMachine machine = new ServerMachine(local);
        machine.setAdminURL("http://127.0.0.1:" + httpPort + "/arcgis/admin");
        try (ServerSocket webServerPort = new ServerSocket(httpPort))
        {
            // registration checks that the admin URL can be reached
            site.getServerMachineManager().registerServerMachineLocal(machine);
        }
        Cluster cluster = new Cluster(new ClusterInfo("default"));
        cluster.addMachine(local);
        site.getClusterManager().createCluster(cluster);
        // the site's log settings, which the logging service applies when the node agent starts
        site.getConfigStore().putLogConfig(new LogConfig(PathFinder.getDefaultLogHomeDir(), Level.DEBUG));
        adminLog = new File(PathFinder.getDefaultLogHomeDir(), local + File.separator + "server" + File.separator + "Admin.log");
    }

    @AfterClass
    public static void checkNothingLeft()
    {
        boolean left = listening(httpPort);
        // whatever a failed test left running ends here
        ProcessUtil.killProcessesFromPidFiles(PathFinder.getPidsDir(false), PathFinder.getPathToPkillExe());
        assertFalse("web server left running", left);
    }

    /** Main, started by its README command in a JVM of its own, runs the plug-ins and stops on SIGTERM. */
    @Test
    public void mainStartsFromItsCommandAndStopsCleanly() throws Exception
    {
        long logStart = adminLog.length();
        File out = File.createTempFile("nodeagent", ".out");
        out.deleteOnExit();
        ProcessBuilder builder = new ProcessBuilder((javaCommand("-Ddiscovery.home=" + PathFinder.getArcGISHomeDir())
            + " com.esri.arcgis.discovery.nodeagent.impl.Main start").split(" "));
        builder.redirectErrorStream(true);
        builder.redirectOutput(out);
        Process main = builder.start();
        try
        {
            long end = System.currentTimeMillis() + 30000;
            while (!read(out).contains("Node agent started") && main.isAlive() && System.currentTimeMillis() < end)
            {
                Thread.sleep(200);
            }
            assertTrue(read(out), read(out).contains("Node agent started"));
            assertEquals(200, get("http://127.0.0.1:" + httpPort + "/"));
        }
        finally
        {
            main.destroy();
            boolean stopped = main.waitFor(40, TimeUnit.SECONDS);
            if (!stopped)
            {
                main.destroyForcibly();
            }
            assertTrue("Main did not stop", stopped);
        }
        assertTrue(read(out), read(out).contains("Node agent stopped"));
        assertFalse(listening(httpPort));
        String log = read(adminLog).substring((int) logStart);
        assertTrue(log, log.contains(NodeAgentLogCode.WEB_SERVER_START_SUCCEEDED.message()));
        assertTrue(log, log.contains(NodeAgentLogCode.WEB_SERVER_STOP_SUCCEEDED.message()));
    }

    /** The process monitor starts the web server, the app server and the RMI registry, and stops them. */
    @Test
    public void processMonitorStartsAndStopsWebAndAppServer() throws Exception
    {
        NodeAgent agent = newAgent();
        ServerMachineManager machines = site.getServerMachineManager();
        try
        {
            agent.start();
            assertEquals(200, get("http://127.0.0.1:" + httpPort + "/"));
            assertEquals(State.STARTED, machines.getServerMachineStatus(local).getRealTimeState());
            // the RMI port kept in etc (under the plug-in's key, a hidden string)
            Properties rmi = RMIUtil.readRMIProperties(PathFinder.getEtcDir(false));
            assertEquals(1, rmi.size());
            int rmiPort = Integer.parseInt((String) rmi.values().iterator().next());
            assertTrue(RMIUtil.isRMIDRunning(rmiPort));
            agent.stop();
            assertFalse(listening(httpPort));
            assertEquals(State.STOPPED, machines.getServerMachineStatus(local).getRealTimeState());
            assertFalse(RMIUtil.isRMIDRunning(rmiPort));
        }
        finally
        {
            agent.stop();
        }
    }

    /** The process monitor reports a start that fails before the monitor runs: here the RMI port kept in etc is no number. */
    @Test
    public void processMonitorReportsAFailedStart() throws Exception
    {
        NodeAgent agent = newAgent();
        agent.load();
        ProcessMonitor monitor = null;
        for (Object part : agent.getParts())
        {
            if (part instanceof ProcessMonitor)
            {
                monitor = (ProcessMonitor) part;
            }
        }
        File rmi = new File(PathFinder.getEtcDir(false), "rmi.properties");
        Files.write(rmi.toPath(), "=no-port\n".getBytes(StandardCharsets.UTF_8));
        try
        {
            monitor.start();
            fail("started");
        }
        catch (NodeAgentException e)
        {
            // expected
        }
        finally
        {
            assertTrue(rmi.delete());
        }
    }

    /** The logging service runs on the JMX platform server while the node agent runs; LogManager uses it. */
    @Test
    public void logServiceServesLogAndMetricManagers() throws Exception
    {
        NodeAgent agent = newAgent();
        try
        {
            assertNull(LogService.getLogServiceMXBean(PathFinder.getEtcDir(false)));
            agent.start();
            assertNotNull(LogService.getLogServiceMXBean(PathFinder.getEtcDir(false)));
            Logger logger = logger();
            assertEquals(Level.DEBUG, logger.getConfig().getLogLevel());
            new LogManager().updateLogSettingsLocal(new LogConfig(PathFinder.getDefaultLogHomeDir(), Level.INFO));
            assertEquals(Level.INFO, logger.getConfig().getLogLevel());
            assertEquals(Level.INFO, new LogManager().getLogSettingsOnMachine(local).getLogLevel());
            StatConfig stats = StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir());
            MetricManager.getInstance().updateStatConfigLocal(stats);
            assertEquals(stats, LogService.getLogServiceMXBean(null).getConfiguration().getStatConfig());
            agent.stop();
            assertNull(LogService.getLogServiceMXBean(PathFinder.getEtcDir(false)));
        }
        finally
        {
            agent.stop();
        }
    }

    /**
     * Install sets the web server's default ports (the settings' names match none given); the start
     * makes the keystore and this machine's certificate when there is none, which the web server then serves,
     * and warns of HTTPS best practices as the site's security settings have SSL off.
     */
    @Test
    public void serverConfigObserverSetsPortsAndCertificate() throws Exception
    {
        String web = PathFinder.getWebServerHomeDir(false);
        NodeAgent agent = newAgent();
        try
        {
            agent.install();
            assertEquals(6080, TomcatUtil.getHttpPortNumber(web));
            assertEquals(6443, TomcatUtil.getHttpsPortNumber(web));
            new File(CertificateManager.KEYSTORE_PASS_FILE_PATH).delete();
            long logStart = adminLog.length();
            agent.start();
            // the process monitor puts back the ports the web server had when the node agent came up
            assertEquals(httpPort, TomcatUtil.getHttpPortNumber(web));
            assertEquals(httpsPort, TomcatUtil.getHttpsPortNumber(web));
            String pass = new String(Files.readAllBytes(new File(CertificateManager.KEYSTORE_PASS_FILE_PATH).toPath()),
                StandardCharsets.UTF_8).trim();
            List<String> cert = CertificateManager.listSSLCertificateNoSync(SSLManager.SELF_SIGNED_CERTIFICATE_ALIAS, pass);
            assertTrue(cert.get(5), cert.get(5).toUpperCase().contains(local));
            assertEquals(200, get("https://" + local + ":" + httpsPort + "/"));
            String log = read(adminLog).substring((int) logStart);
            assertTrue(log, log.contains(AgsadminLogCode.HTTPS_BEST_PRACTICES.message()));
        }
        finally
        {
            agent.stop();
        }
    }

    /**
     * The periodic task would ask the admin API of this machine for its platform services and start those
     * that should run. With the hidden strings empty its request can't be made (HttpUtil asks for an SSL protocol
     * named ""), so it finds nothing to start and runs to its end: nothing listens on the platform services' port.
     */
    @Test
    public void platformServicesTaskRunsToItsEnd() throws Exception
    {
        NodeAgent agent = newAgent();
        try
        {
            agent.start();
            PlatformServicesPluginObserver task = null;
            for (Object part : agent.getParts())
            {
                if (part instanceof PlatformServicesPluginObserver)
                {
                    task = (PlatformServicesPluginObserver) part;
                }
            }
            assertEquals(1L, task.getPeriodicInterval());
            long logStart = adminLog.length();
            task.run();
            // the request to the admin API fails before it is sent: the SSL protocol name is a hidden string
            String log = read(adminLog).substring((int) logStart);
            assertTrue(log, log.contains("NoSuchAlgorithmException"));
            assertFalse(listening(27271));
        }
        finally
        {
            agent.stop();
        }
    }

    private static NodeAgent newAgent()
    {
        return new NodeAgent(logger(), new HashMap<String, String>());
    }

    private static Logger logger()
    {
        return LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir());
    }

    private static String javaCommand(String arguments)
    {
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java -cp "
            + System.getProperty("java.class.path") + " " + arguments;
    }

    private static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /** True when something accepts connections on the port (a free-port check would fail on TIME_WAIT). */
    private static boolean listening(int port)
    {
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private static String read(File file) throws Exception
    {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The answer of the web server to a GET, waiting up to 20 s for it to come up (it is a process of its own). */
    private static int get(String url) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            try
            {
                return getOnce(url);
            }
            catch (ConnectException e)
            {
                if (System.currentTimeMillis() > end)
                {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    private static int getOnce(String url) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection)
        {
            // the machine's own self-signed certificate
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new X509TrustManager()
            {
                public void checkClientTrusted(X509Certificate[] chain, String type)
                {
                }

                public void checkServerTrusted(X509Certificate[] chain, String type)
                {
                }

                public X509Certificate[] getAcceptedIssuers()
                {
                    return new X509Certificate[0];
                }
            } }, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
        }
        try
        {
            return connection.getResponseCode();
        }
        finally
        {
            connection.disconnect();
        }
    }
}
