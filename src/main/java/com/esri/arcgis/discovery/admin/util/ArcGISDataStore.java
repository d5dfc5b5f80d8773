package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Client of the administration API of a data store, an outside program registered as a data item. Requests
 * go to the data item's primary machine at https://MACHINE:6443/datastore/admin/OPERATION as form posts
 * (f=json, token = an admin token of this site) and the JSON answer is checked with
 * HttpUtil.assertResponseSuccess.
 */
public class ArcGISDataStore
{
    /** Port of a data store's administration API. */
    private static final int PORT = 6443;

    private final DataItem dataItem;

    public ArcGISDataStore(DataItem dataItem)
    {
        this.dataItem = dataItem;
    }

    /** Tells the data store that this site no longer uses it. */
    public void unregister() throws Exception
    {
        post("unregister", new HashMap<String, String>());
    }

    /** Tells the data store which machines the site has and the site's web adaptor URL (may be null). */
    public void updateMachines(ServerMachine[] machines, String webAdaptorUrl) throws Exception
    {
        JSONArray list = new JSONArray();
        for (ServerMachine machine : machines)
        {
            JSONObject entry = new JSONObject();
            entry.put("machineName", machine.getMachineName());
            entry.putOpt("adminURL", machine.getAdminURL());
            list.put(entry);
        }
        Map<String, String> props = new HashMap<String, String>();
        props.put("machines", list.toString());
        if (webAdaptorUrl != null)
        {
            props.put("webAdaptorURL", webAdaptorUrl);
        }
        post("updateMachines", props);
    }

    /** Sends the site's log settings to the data store. */
    public void updateLogSettings(LogConfig logConfig) throws Exception
    {
        post("logs/settings/edit", new HashMap<String, String>(logConfig.toPropertiesHash()));
    }

    /** Queries the data store's own logs. */
    public LogQueryResponse logQueryLocal(LogQueryRequest request) throws Exception
    {
        return LogQueryResponse.fromJSONObject(post("logs/query", new HashMap<String, String>(request.asMap())));
    }

    /** Deletes the data store's logs. */
    public void cleanLogs() throws Exception
    {
        post("logs/clean", new HashMap<String, String>());
    }

    private JSONObject post(String operation, Map<String, String> props) throws Exception
    {
        String url = "https://" + DataspaceManager.getPrimaryMachine(dataItem) + ":" + PORT + "/datastore/admin/" + operation;
        props.put("f", "json");
        props.put("token", AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore()));
        JSONObject response = HttpUtil.postPropsToURL(url, props, null, null);
        HttpUtil.assertResponseSuccess(response, url);
        return response;
    }
}
