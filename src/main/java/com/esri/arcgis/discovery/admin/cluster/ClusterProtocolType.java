package com.esri.arcgis.discovery.admin.cluster;

/**
 * The network protocol the machines of a cluster use to find each other.
 */
public enum ClusterProtocolType
{
    TCP,
    UDP_MULTICAST
}
