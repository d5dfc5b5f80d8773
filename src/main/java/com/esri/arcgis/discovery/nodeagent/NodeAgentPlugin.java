package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

/**
 * A part of the node agent that does work of its own: it is started when the node agent starts and stopped
 * when it stops.
 */
public interface NodeAgentPlugin
{
    String getName();

    /** Gives the plug-in its own settings and the node agent's context; called once, before anything else. */
    void load(Map<String, String> props, NodeAgentContext context) throws NodeAgentException;

    /** First run on this machine. */
    void install() throws NodeAgentException;

    void start() throws NodeAgentException;

    void stop() throws NodeAgentException;

    /** Removal from this machine. */
    void uninstall() throws NodeAgentException;

    /** True when the plug-in is a NodeAgentPeriodicTask the node agent runs every getPeriodicInterval() minutes. */
    boolean isPeriodicTask();

    /** Minutes between two runs of a periodic task. */
    long getPeriodicInterval();
}
