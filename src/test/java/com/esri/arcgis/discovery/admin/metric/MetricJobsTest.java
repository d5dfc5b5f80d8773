/*
 * Adds, reads, updates and deletes metric definitions, builds a usage report over the last hour,
 * and edits the statistics directory, all on one site opened for the class. The manager is the
 * MetricManager singleton, fetched after the site opens.
 */
package com.esri.arcgis.discovery.admin.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.statistics.Filter;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class MetricJobsTest
{
    private static MetricManager metrics;

    @BeforeClass
    public static void openSite() throws Exception
    {
        TestSite.open();
        metrics = MetricManager.getInstance();
    }

    /**
     * Builds a metric with one query, RequestCount of services/maps/Roads.MapServer, over the
     * period named by since.
     */
    private static Metric metric(String name, String since)
    {
        Metric metric = new Metric();
        metric.setName(name);
        metric.setSince(since);
        metric.setMetricQueries(new MetricQuery[] {
            new MetricQuery(new String[] { "services/maps/Roads.MapServer" }, new String[] { "RequestCount" }) });
        return metric;
    }

    @Test
    public void addGetUpdateDelete() throws Exception
    {
        metrics.addMetric(metric("roads", ""));
        try
        {
            // A second add under the same name throws.
            metrics.addMetric(metric("roads", ""));
            fail();
        }
        catch (AdminException e)
        {
            // exists already
        }
        assertEquals(1, metrics.getMetric("roads").getMetricQueries().length);
        Metric changed = metric("roads", "");
        changed.setAggregationInterval(15);
        // updateMetric takes the stored metric and its replacement; here only the aggregation
        // interval differs, set to 15.
        metrics.updateMetric(metrics.getMetric("roads"), changed);
        assertEquals(15, metrics.getMetric("roads").getAggregationInterval());
        assertEquals(1, metrics.getAllMetrics().length);
        metrics.deleteMetric("roads");
        assertNull(metrics.getMetric("roads"));
    }

    // The period names are emptied strings: since "" is the first of them, the last hour in 5-minute slices;
    // with no statistics written, every slice is empty.
    @Test
    public void usageReportOfTheLastHour() throws Exception
    {
        MetricReport report = metrics.getMetricReport(metric("roads", ""), new Filter(Collections.<String>emptyList()));
        TimeSpan[] slices = report.getTimeSlices();
        // 12 slices of 5 minutes: slices[0] starts 3,600,000 ms before slices[11] ends.
        assertEquals(12, slices.length);
        assertEquals(60 * 60 * 1000L, slices[11].endTime() - slices[0].startTime());
        try
        {
            metrics.getMetricReport(metric("roads", "LAST_DAY"), new Filter(Collections.<String>emptyList()));
            fail();
        }
        catch (AdminException e)
        {
            // no period of that name
        }
    }

    @Test
    public void statisticsSettings() throws Exception
    {
        StatConfig config = metrics.getStatConfig();
        String dir = new File(System.getProperty("discovery.home"), "stats2").getAbsolutePath();
        // Points statistics at a new folder under the install root and checks that the setting
        // reads back.
        config.setStatisticsDir(dir);
        metrics.updateStatConfig(config);
        assertEquals(dir, metrics.getStatConfig().getStatisticsDir());
    }
}
