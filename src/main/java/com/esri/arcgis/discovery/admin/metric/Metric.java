/*
 * Holds one usage-report definition as plain mutable fields and converts it to and from JSON.
 * toJSON and fromJSON use the same key constants, and fromJSON falls back to the values the fields
 * start with (null, 0, -1, no queries), so a source missing a key reads back like a newly
 * constructed Metric. Each query is converted by MetricQuery's own toJSON and fromJSON.
 */
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A usage-report definition of the site: its name, the time window it covers (a named period
 * "since" now, or a date range), the aggregation interval in minutes (-1: chosen from the window),
 * free metadata, its queries, and the JSON it was defined with.
 */
public class Metric
{
    public static final String NAME = "name";
    public static final String SINCE = "since";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String AGGREGATION_INTERVAL = "aggregationInterval";
    public static final String METADATA = "metadata";
    public static final String QUERIES = "queries";
    public static final String JSON = "json";

    private String name = null;
    private String since = null;
    private long dateFrom = 0;
    private long dateTo = 0;
    private int aggregationInterval = -1;
    private String metadata = null;
    /**
     * Starts empty, and setMetricQueries turns null into an empty array, so toJSON can iterate it
     * without a null check.
     */
    private MetricQuery[] metricQueries = new MetricQuery[0];
    private JSONObject json = null;

    public Metric()
    {
    }

    /**
     * Loop-control marker read by MetricManager; null gives the normal behaviour.
     */
    public static String flowMarker()
    {
        return null;
    }

    public String getMetricName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getSince()
    {
        return since;
    }

    public void setSince(String since)
    {
        this.since = since;
    }

    /** Start of the date range, in milliseconds since the epoch. */
    public long getDateFrom()
    {
        return dateFrom;
    }

    /** End of the date range, in milliseconds since the epoch. */
    public long getDateTo()
    {
        return dateTo;
    }

    public void setDateRange(long dateFrom, long dateTo)
    {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public int getAggregationInterval()
    {
        return aggregationInterval;
    }

    public void setAggregationInterval(int aggregationInterval)
    {
        this.aggregationInterval = aggregationInterval;
    }

    public String getMetadata()
    {
        return metadata;
    }

    public void setMetadata(String metadata)
    {
        this.metadata = metadata;
    }

    public MetricQuery[] getMetricQueries()
    {
        // Returns the stored array itself, so writing into it changes this metric's queries.
        return metricQueries;
    }

    public void setMetricQueries(MetricQuery[] metricQueries)
    {
        this.metricQueries = metricQueries == null ? new MetricQuery[0] : metricQueries;
    }

    public JSONObject getJson()
    {
        return json;
    }

    public void setJson(JSONObject json)
    {
        this.json = json;
    }

    public JSONObject toJSON()
    {
        JSONObject result = new JSONObject();
        // Fields that may be null go through putOpt, while from, to and aggregationInterval are
        // always written with put, so their defaults 0 and -1 appear in the output.
        result.putOpt(NAME, name);
        result.putOpt(SINCE, since);
        result.put(FROM, dateFrom);
        result.put(TO, dateTo);
        result.put(AGGREGATION_INTERVAL, aggregationInterval);
        result.putOpt(METADATA, metadata);
        // An empty query list still yields an empty queries array, not a missing key.
        JSONArray queries = new JSONArray();
        for (MetricQuery query : metricQueries)
        {
            queries.put(query.toJSON());
        }
        result.put(QUERIES, queries);
        result.putOpt(JSON, json);
        return result;
    }

    public static Metric fromJSON(JSONObject source)
    {
        Metric metric = new Metric();
        // A source holding only name gives since null, from and to 0 and aggregationInterval -1,
        // the same as the field defaults.
        metric.name = source.optString(NAME, null);
        metric.since = source.optString(SINCE, null);
        metric.dateFrom = source.optLong(FROM, 0);
        metric.dateTo = source.optLong(TO, 0);
        metric.aggregationInterval = source.optInt(AGGREGATION_INTERVAL, -1);
        metric.metadata = source.optString(METADATA, null);
        JSONArray queries = source.optJSONArray(QUERIES);
        // A missing queries array gives a zero-length result, so the loop below never reads the
        // null queries.
        MetricQuery[] metricQueries = new MetricQuery[queries == null ? 0 : queries.length()];
        for (int i = 0; i < metricQueries.length; i++)
        {
            metricQueries[i] = MetricQuery.fromJSON(queries.getJSONObject(i));
        }
        metric.metricQueries = metricQueries;
        metric.json = source.optJSONObject(JSON);
        return metric;
    }
}
