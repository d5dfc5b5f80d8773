package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.query.LogQueryResponse.LogMessage;

import java.util.HashSet;
import java.util.Set;

/**
 * Which records a log query keeps, read from JSON text such as
 * {"machines":["M1"], "codes":[6021], "sources":["Admin"], "requestIds":["r1"]}.
 * Every list is optional; an empty or missing list lets every value pass.
 * Machine names and sources are compared without regard to case.
 */
public class LogQueryFilter
{
    private final Set<String> machineNames = new HashSet<String>();
    private final Set<Integer> codes = new HashSet<Integer>();
    private final Set<String> sources = new HashSet<String>();
    private final Set<String> requestIds = new HashSet<String>();

    /**
     * @throws com.esri.arcgis.discovery.json.JSONException if the text is not a JSON object
     */
    public LogQueryFilter(String filterString)
    {
        if (filterString == null || filterString.trim().isEmpty())
        {
            return;
        }
        JSONObject json = new JSONObject(filterString);
        JSONArray array = json.optJSONArray("machines");
        for (int i = 0; array != null && i < array.length(); i++)
        {
            machineNames.add(array.getString(i));
        }
        array = json.optJSONArray("codes");
        for (int i = 0; array != null && i < array.length(); i++)
        {
            codes.add(array.getInt(i));
        }
        array = json.optJSONArray("sources");
        for (int i = 0; array != null && i < array.length(); i++)
        {
            sources.add(array.getString(i).toUpperCase());
        }
        array = json.optJSONArray("requestIds");
        for (int i = 0; array != null && i < array.length(); i++)
        {
            requestIds.add(array.getString(i));
        }
    }

    /**
     * The machines asked for; empty for all. The set is the filter's own and may be changed.
     */
    public Set<String> getMachineNames()
    {
        return machineNames;
    }

    /**
     * Tells whether a record passes this filter.
     */
    public boolean accepts(LogMessage message)
    {
        if (!machineNames.isEmpty() && !containsIgnoreCase(machineNames, message.getMachine()))
        {
            return false;
        }
        if (!codes.isEmpty() && !codes.contains(message.getCode()))
        {
            return false;
        }
        if (!sources.isEmpty() && !sources.contains(message.getSource().toUpperCase()))
        {
            return false;
        }
        return requestIds.isEmpty() || requestIds.contains(message.getRequestID());
    }

    private static boolean containsIgnoreCase(Set<String> names, String name)
    {
        for (String n : names)
        {
            if (n.equalsIgnoreCase(name))
            {
                return true;
            }
        }
        return false;
    }
}
