package com.esri.arcgis.discovery.nodeagent;

import java.util.Map;

/**
 * A part of the node agent that is told of its steps: before and after the plug-ins start, before and after
 * they stop, and around install, upgrade and uninstall.
 */
public interface NodeAgentObserver
{
    String getName();

    /** Gives the observer its own settings and the node agent's context; called once, before anything else. */
    void load(Map<String, String> configs, NodeAgentContext context) throws NodeAgentException;

    /** First run on this machine. */
    void install() throws NodeAgentException;

    /** Before the plug-ins start; false stops the node agent from starting. */
    boolean beforeStart() throws NodeAgentException;

    /** After every plug-in has started. */
    void afterStart() throws NodeAgentException;

    /** Before the plug-ins stop. */
    void beforeStop() throws NodeAgentException;

    /** After every plug-in has stopped. */
    void afterStop() throws NodeAgentException;

    void beforeUninstall() throws NodeAgentException;

    void afterUninstall() throws NodeAgentException;

    /** Run after an upgrade of this machine, before the start. */
    void upgrade() throws NodeAgentException;
}
