/*
 * Stores one query's resource names and statistic types as string arrays and converts them to and
 * from a JSON object with a resources array and a metrictypes array; absent or null arrays become
 * empty ones in both directions.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Arrays;

/**
 * One query of a metric: the resources (services) it reports on and the statistic types it reports
 * for each of them.
 */
public class MetricQuery
{
    public static final String RESOURCES = "resources";
    public static final String METRIC_TYPES = "metrictypes";

    public String[] resources;
    public String[] metrictypes;

    public MetricQuery(String[] resources, String[] metrictypes)
    {
        // Replacing null with empty arrays lets toJSON pass both to Arrays.asList without a null
        // check.
        this.resources = resources == null ? new String[0] : resources;
        this.metrictypes = metrictypes == null ? new String[0] : metrictypes;
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        json.put(RESOURCES, new JSONArray(Arrays.asList(resources)));
        json.put(METRIC_TYPES, new JSONArray(Arrays.asList(metrictypes)));
        return json;
    }

    public static MetricQuery fromJSON(JSONObject json)
    {
        return new MetricQuery(fromArray(json.optJSONArray(RESOURCES)), fromArray(json.optJSONArray(METRIC_TYPES)));
    }

    private static String[] fromArray(JSONArray array)
    {
        if (array == null)
        {
            return new String[0];
        }
        // Reads each element with getString, in order; for example ["a","b"] gives a two-element
        // array.
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = array.getString(i);
        }
        return values;
    }
}
