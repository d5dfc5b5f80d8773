package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.Logger;

import java.util.Map;

/**
 * What the node agent hands to each of its plug-ins when it loads them.
 */
public interface NodeAgentContext
{
    /** The logger the plug-ins write to. */
    Logger getLogger() throws NodeAgentException;

    /** The settings of the node agent (not those of one plug-in). */
    Map<String, String> getProperties();
}
