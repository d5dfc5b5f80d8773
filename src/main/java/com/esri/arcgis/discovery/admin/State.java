package com.esri.arcgis.discovery.admin;

/**
 * Run state of a machine, cluster, service or platform service.
 */
public enum State
{
    STARTING,
    STARTED,
    STOPPED,
    UNKNOWN
}
