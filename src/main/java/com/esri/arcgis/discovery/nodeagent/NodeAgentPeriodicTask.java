package com.esri.arcgis.discovery.nodeagent;

/**
 * A plug-in whose run() the node agent calls over and over while it runs. The plug-in says so with
 * NodeAgentPlugin.isPeriodicTask() and gives the minutes between two runs with getPeriodicInterval().
 */
public abstract class NodeAgentPeriodicTask implements Runnable
{
}
