package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The deployment settings of the site: which app server runs the services, and whether the
 * optimized cluster setup is enabled (it is unless the stored settings say otherwise).
 */
public class DeploymentConfig
{
    public static final String APP_SERVER = "appServer";
    public static final String OPTIMIZED_CLUSTER = "optimizedCluster";

    private String appServer = null;
    private boolean optimizedCluster = true;

    public DeploymentConfig()
    {
    }

    public String getAppServer()
    {
        return appServer;
    }

    public void setAppServer(String appServer)
    {
        this.appServer = appServer;
    }

    public boolean optimizedClusterEnabled()
    {
        return optimizedCluster;
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        json.putOpt(APP_SERVER, appServer);
        json.put(OPTIMIZED_CLUSTER, optimizedCluster);
        return json;
    }

    public static DeploymentConfig fromJSON(JSONObject json)
    {
        DeploymentConfig config = new DeploymentConfig();
        if (json != null)
        {
            config.appServer = json.optString(APP_SERVER, null);
            config.optimizedCluster = json.optBoolean(OPTIMIZED_CLUSTER, true);
        }
        return config;
    }
}
