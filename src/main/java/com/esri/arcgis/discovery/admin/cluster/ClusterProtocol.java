/*
 * Describes how a cluster's machines reach each other and writes it to JSON. A TCP protocol uses
 * only its cluster port, and a UDP multicast protocol uses only its address and port. The -1 ports
 * and the null address stay in place until a setter is called.
 */
package com.esri.arcgis.discovery.admin.cluster;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The protocol settings of a cluster: a TCP port, or a multicast address and port.
 * A port of -1 and a null address mean "not chosen yet" (ClusterManager.validate picks them).
 */
public class ClusterProtocol
{
    public static final String TYPE = "type";
    public static final String TCP_CLUSTER_PORT = "tcpClusterPort";
    public static final String UDP_MCAST_ADDRESS = "udpMcastAddress";
    public static final String UDP_MCAST_PORT = "udpMcastPort";

    private ClusterProtocolType type;
    private int tcpClusterPort = -1;
    private String udpMcastAddress = null;
    private int udpMcastPort = -1;

    public ClusterProtocol(ClusterProtocolType type)
    {
        this.type = type;
    }

    public ClusterProtocolType getType()
    {
        return type;
    }

    public int getTCPClusterPort()
    {
        return tcpClusterPort;
    }

    public void setTCPClusterPort(int tcpClusterPort)
    {
        this.tcpClusterPort = tcpClusterPort;
    }

    public String getUDPMcastAddress()
    {
        return udpMcastAddress;
    }

    public void setUDPMcastAddress(String udpMcastAddress)
    {
        this.udpMcastAddress = udpMcastAddress;
    }

    public int getUDPMcastPort()
    {
        return udpMcastPort;
    }

    public void setUDPMcastPort(int udpMcastPort)
    {
        this.udpMcastPort = udpMcastPort;
    }

    public static JSONObject toJSON(ClusterProtocol protocol)
    {
        JSONObject json = new JSONObject();
        json.put(TYPE, protocol.getType().name());
        // Only the fields of the chosen type are written, so a TCP protocol's multicast settings
        // never appear in its JSON, even if they were set.
        if (protocol.getType() == ClusterProtocolType.TCP)
        {
            json.put(TCP_CLUSTER_PORT, protocol.getTCPClusterPort());
        }
        else
        {
            // putOpt is used for the address because it may still be null. The port is always
            // written, as -1 when unset.
            json.putOpt(UDP_MCAST_ADDRESS, protocol.getUDPMcastAddress());
            json.put(UDP_MCAST_PORT, protocol.getUDPMcastPort());
        }
        return json;
    }
}
