/*
 * Holds a cluster's settings, shared through ClusterInfo, together with the names of its member
 * machines, and writes both to JSON for sending to other machines. Membership ignores case:
 * addMachine checks hasMachine first, so names that differ only in case are never stored twice,
 * and removeMachine drops every case variant. Two static int flags with accessors sit alongside
 * for ClusterManager to read.
 */
package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A cluster of the site: its settings (ClusterInfo) and the names of its member machines.
 */
public class Cluster
{
    /** Form key under which a cluster travels to another machine. */
    public static final String CLUSTER = "cluster";
    public static final String CLUSTER_NAME = "clusterName";
    public static final String CONFIGURED_STATE = "configuredState";
    public static final String MACHINE_NAMES = "machineNames";
    public static final String CLUSTER_PROTOCOL = "clusterProtocol";

    // Loop guards read by ClusterManager: b() must stay non-zero and c() zero for normal behaviour.
    private static int loopFlag = 1;
    private static int criticalFlag = 0;

    private ClusterInfo clusterInfo;
    private List<String> machines = new ArrayList<String>();

    public Cluster(ClusterInfo clusterInfo)
    {
        this.clusterInfo = clusterInfo;
    }

    public static int b()
    {
        return loopFlag;
    }

    public static void b(int value)
    {
        loopFlag = value;
    }

    public static int c()
    {
        return criticalFlag;
    }

    public ClusterInfo getClusterInfo()
    {
        return clusterInfo;
    }

    public String getClusterName()
    {
        return clusterInfo.getClusterName();
    }

    public ClusterProtocol getProtocol()
    {
        return clusterInfo.getProtocol();
    }

    /**
     * Returns a new array, so changing it leaves the membership list unchanged.
     */
    public String[] getMachines()
    {
        return machines.toArray(new String[0]);
    }

    public boolean hasMachine(String machineName)
    {
        for (String machine : machines)
        {
            if (machine.equalsIgnoreCase(machineName))
                return true;
        }
        return false;
    }

    public void addMachine(String machineName)
    {
        if (!hasMachine(machineName))
            machines.add(machineName);
    }

    public void removeMachine(String machineName)
    {
        // Removes every entry that matches ignoring case; for example, removing "HOST1" also
        // removes a stored "host1".
        machines.removeIf(machine -> machine.equalsIgnoreCase(machineName));
    }

    /**
     * clusterName and machineNames are always written. configuredState and clusterProtocol are
     * written only when non-null, so a cluster whose protocol has not been chosen yet goes out
     * without that key.
     */
    public static JSONObject toJSON(Cluster cluster)
    {
        JSONObject json = new JSONObject();
        json.put(CLUSTER_NAME, cluster.getClusterName());
        if (cluster.getClusterInfo().getConfiguredState() != null)
            json.put(CONFIGURED_STATE, cluster.getClusterInfo().getConfiguredState().toString());
        json.put(MACHINE_NAMES, new JSONArray(cluster.machines));
        if (cluster.getProtocol() != null)
            json.put(CLUSTER_PROTOCOL, ClusterProtocol.toJSON(cluster.getProtocol()));
        return json;
    }
}
