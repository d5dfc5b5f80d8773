package com.esri.arcgis.discovery.admin.logs;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The number of error reports on one machine, or the error that kept them from being counted.
 */
public class ErrorReportsCounter
{
    public static final String MACHINE = "machine";
    public static final String COUNT = "count";
    public static final String ERROR = "error";

    private final String machineName;
    private final long count;
    private final String error;

    public ErrorReportsCounter(String machineName, long count)
    {
        this.machineName = machineName;
        this.count = count;
        this.error = null;
    }

    public ErrorReportsCounter(String machineName, String error)
    {
        this.machineName = machineName;
        this.count = -1;
        this.error = error;
    }

    /** Reads a counter from the JSON form that toJSON writes. */
    public ErrorReportsCounter(JSONObject json)
    {
        this.machineName = json.optString(MACHINE, null);
        this.count = json.optLong(COUNT, -1);
        this.error = json.optString(ERROR, null);
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        json.putOpt(MACHINE, machineName);
        if (error == null)
        {
            json.put(COUNT, count);
        }
        else
        {
            json.put(ERROR, error);
        }
        return json;
    }
}
