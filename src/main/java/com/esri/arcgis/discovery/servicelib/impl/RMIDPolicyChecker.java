package com.esri.arcgis.discovery.servicelib.impl;

/**
 * The policy class the node agent names when it starts the RMI daemon (ProcessMonitor passes
 * its class name). Nothing in this tree calls a member of it.
 */
public class RMIDPolicyChecker
{
}
