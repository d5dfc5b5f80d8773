package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.admin.State;

/**
 * The settings of a cluster without its members: its name, protocol and configured state.
 */
public class ClusterInfo
{
    private String clusterName;
    private ClusterProtocol protocol = null; // chosen by ClusterManager.validate when the cluster is created
    private State configuredState = State.STOPPED;

    public ClusterInfo(String clusterName)
    {
        this.clusterName = clusterName;
    }

    public String getClusterName()
    {
        return clusterName;
    }

    public ClusterProtocol getProtocol()
    {
        return protocol;
    }

    public void setProtocol(ClusterProtocol protocol)
    {
        this.protocol = protocol;
    }

    public State getConfiguredState()
    {
        return configuredState;
    }

    public void setConfiguredState(State configuredState)
    {
        this.configuredState = configuredState;
    }
}
