package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Reads one statistics file of a machine. Each line is a JSON record with "time" (milliseconds)
 * and "resource". Usage and instance records add "totalRequests", "failedRequests",
 * "usageTimedoutRequests", "waitTimedoutRequests" and the objects "responseTimes" and
 * "runningInstances" (each with "count", "sum", "max") for the sample that ends at "time";
 * lifecycle records add "event" (1: stopped, 2: started; see ServiceLifeTimeEvent).
 */
public class StatisticsReader
{
    private final StatisticsStore store;
    private final String machineName;
    private final File file;
    private List<JSONObject> records = null;

    StatisticsReader(StatisticsStore store, String machineName, File file)
    {
        this.store = store;
        this.machineName = machineName;
        this.file = file;
    }

    public String getMachineName()
    {
        return machineName;
    }

    /**
     * From the first to the last record's time.
     */
    public TimeSpan getTimeSpan()
    {
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        for (JSONObject record : records())
        {
            long time = record.getLong("time");
            first = Math.min(first, time);
            last = Math.max(last, time);
        }
        if (first > last)
            return new TimeSpan(0, 0);
        return new TimeSpan(first, last);
    }

    /**
     * The statistics of the given resources in each time slice (a sample counts in the slice
     * whose start it is after and whose end it is not after); null where a slice has no sample.
     * @return resource name to statistics by slice, or null when no record matches
     */
    public HashMap<String, ServiceStatistics[]> getData(Set<String> resources, TimeSpan[] slices)
    {
        HashMap<String, ServiceStatistics[]> data = new HashMap<String, ServiceStatistics[]>();
        for (JSONObject record : records())
        {
            String resource = record.optString("resource", null);
            if (resource == null || !resources.contains(resource) || record.has("event"))
                continue;
            long time = record.getLong("time");
            for (int i = 0; i < slices.length; i++)
            {
                if (time <= slices[i].startTime() || time > slices[i].endTime())
                    continue;
                ServiceStatistics[] bySlice = data.get(resource);
                if (bySlice == null)
                {
                    bySlice = new ServiceStatistics[slices.length];
                    data.put(resource, bySlice);
                }
                ServiceStatistics sample = toStatistics(record);
                if (bySlice[i] == null)
                    bySlice[i] = sample;
                else
                    bySlice[i].include(sample);
                break;
            }
        }
        return data.isEmpty() ? null : data;
    }

    /**
     * The start and stop events of the given resources, in file order.
     * @return resource name to its events, or null when no record matches
     */
    public HashMap<String, ServiceLifecycleEvents> getLifecycleData(Set<String> resources)
    {
        HashMap<String, ServiceLifecycleEvents> data = new HashMap<String, ServiceLifecycleEvents>();
        for (JSONObject record : records())
        {
            String resource = record.optString("resource", null);
            if (resource == null || !resources.contains(resource) || !record.has("event"))
                continue;
            ServiceLifecycleEvents events = data.get(resource);
            if (events == null)
            {
                events = new ServiceLifecycleEvents();
                data.put(resource, events);
            }
            events.add(new ServiceLifeTimeEvent(record.getInt("event"), record.getLong("time")));
        }
        return data.isEmpty() ? null : data;
    }

    private static ServiceStatistics toStatistics(JSONObject record)
    {
        return new ServiceStatistics(record.optInt("totalRequests", 0), record.optInt("failedRequests", 0),
            record.optInt("usageTimedoutRequests", 0), record.optInt("waitTimedoutRequests", 0),
            toStatistic(record.optJSONObject("responseTimes")), toStatistic(record.optJSONObject("runningInstances")));
    }

    private static ServiceStatistics.Statistic toStatistic(JSONObject json)
    {
        if (json == null)
            return new ServiceStatistics.Statistic();
        return new ServiceStatistics.Statistic(json.optLong("count", 0),
            json.has("sum") ? json.optDouble("sum") : 0, json.has("max") ? json.optDouble("max") : 0);
    }

    private List<JSONObject> records()
    {
        if (records != null)
            return records;
        List<JSONObject> read = new ArrayList<JSONObject>();
        try
        {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            {
                if (line.trim().isEmpty())
                    continue;
                try
                {
                    JSONObject record = new JSONObject(line);
                    if (record.has("time"))
                        read.add(record);
                }
                catch (Exception e)
                {
                    if (store.getLogger() != null)
                        store.getLogger().debug("Skipped a statistics record of " + file + ": " + e.getMessage());
                }
            }
        }
        catch (Exception e)
        {
            if (store.getLogger() != null)
                store.getLogger().debug("Could not read statistics file " + file + ": " + e.getMessage());
        }
        records = read;
        return records;
    }
}
