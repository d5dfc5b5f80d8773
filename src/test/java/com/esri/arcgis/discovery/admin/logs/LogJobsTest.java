/*
 * Runs the site's log manager against a logging service on this machine. Records are produced by
 * failed directory unregistrations and read back by queries limited by code, machine, time and
 * count. Setup order matters: the loopback listener, the site, the local machine's registration
 * and the logging service all come up before the LogManager is created, and after the class the
 * service is destroyed and the listener stopped. Further tests cover log settings, log-location
 * checks, log cleanup and error-report counting.
 */
package com.esri.arcgis.discovery.admin.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.impl.LogServiceLoader;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryResponse;
import com.esri.arcgis.discovery.logging.query.LogQueryResponse.LogMessage;
import com.esri.arcgis.discovery.util.AGSIPUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LogJobsTest
{
    private static HttpServer admin;
    private static SiteManager site;
    /**
     * Name of the registered local machine, used in query filters and per-machine calls.
     */
    private static String local;
    private static LogManager logs;

    @BeforeClass
    public static void openSite() throws Exception
    {
        admin = TestSite.startAdminListener();
        site = TestSite.open();
        // registered as the example registers it; the log query's machine filter is compared in upper case
        local = TestSite.registerLocalMachine(site, admin).getMachineName();
        // the node agent brings this machine's logging service up
        LogServiceLoader.createLogService(site.getConfigStore().getLogConfig());
        logs = new LogManager();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        LogServiceLoader.destroyLogService();
        admin.stop(0);
    }

    /**
     * Tries to unregister a directory that does not exist and asserts that the call throws. It
     * returns the log code that failure is recorded under, so callers can filter queries on it.
     */
    private static int failToUnregister(String name)
    {
        try
        {
            site.getSystemManager().unregisterDirectory(name);
            fail();
        }
        catch (AdminException e)
        {
            // no such directory: logged as SEVERE
        }
        return AgsadminLogCode.FAILED_TO_UNREGISTER_SERVER_DIRECTORY.getCode();
    }

    @Test
    public void queryReadsBackWhatTheSiteLogged() throws Exception
    {
        // Taken before the two failures, so the query window holds them and excludes records
        // logged earlier by other tests.
        long start = System.currentTimeMillis();
        int code = failToUnregister("missing1");
        failToUnregister("missing2");
        // Builds the JSON filter by hand, for example {"codes":[N],"machines":["host"]}, using the
        // lower-cased machine name.
        String filter = "{\"codes\":[" + code + "],\"machines\":[\"" + local.toLowerCase() + "\"]}";
        // SEVERE and above, from start with no end, at most 10 records, so both failures fit.
        LogQueryResponse response = logs.query(new LogQueryRequest(Level.SEVERE, start, null, filter, 10));
        assertEquals(2, response.getMessageCount());
        String found = "";
        for (Object each : response.getMessages())
        {
            LogMessage message = (LogMessage) each;
            // Returned machine names may differ in case from the registered name, so they are
            // compared ignoring case.
            assertTrue(local.equalsIgnoreCase(message.getMachine()));
            found += message.getMessage();
        }
        // Concatenating the messages lets both directory names be found in whatever order the
        // records come back.
        assertTrue(found, found.contains("missing1") && found.contains("missing2"));

        // With the limit cut to one record, one is returned and the response says more exist.
        response = logs.query(new LogQueryRequest(Level.SEVERE, start, null, filter, 1));
        assertEquals(1, response.getMessageCount());
        assertTrue(response.isHasMore());
    }

    @Test
    public void logSettingsReachTheSiteAndThisMachine() throws Exception
    {
        // Keeps the current log home directory, so only the level changes.
        logs.updateLogSettings(new LogConfig(LogManager.getLogHomeDir(), Level.FINE));
        assertEquals(Level.FINE, logs.getLogSettingsOnMachine(null).getLogLevel());
        assertEquals(Level.FINE, logs.getLogSettingsOnMachine(local).getLogLevel());
        // An absolute path under the install root is accepted, and a relative path is refused.
        assertTrue(logs.validateLogLocation(new File(System.getProperty("discovery.home"), "logs2").getAbsolutePath()));
        assertFalse(logs.validateLogLocation("relative/logs"));
    }

    // The name patterns of the log files to delete are emptied strings, which match no file: the job runs
    // to its end (the logging service starts a new log) and every record stays.
    @Test
    public void cleanAllLogsDeletesNothing() throws Exception
    {
        failToUnregister("missing3");
        long before = System.currentTimeMillis();
        // Any level, no start, ending now, no filter, up to 1000 records.
        LogQueryRequest older = new LogQueryRequest(null, null, before, null, 1000);
        int count = logs.query(older).getMessageCount();
        // At least the record for missing3 is there.
        assertTrue(count > 0);
        logs.cleanAllLogs();
        assertEquals(count, logs.query(older).getMessageCount());
    }

    // Both error-report names are emptied: the folder counted is the machine's log folder, every entry in it.
    @Test
    public void countErrorReports() throws Exception
    {
        // The machine's folder under the log home is named by the fully qualified local host name.
        File machineLogs = new File(LogManager.getLogHomeDir(), AGSIPUtil.getFQLocalHost());
        assertEquals(machineLogs.list().length, logs.countErrorReportsOnMachine(local).toJSON().getLong("count"));
    }
}
