package com.esri.arcgis.discovery.admin;

/**
 * State of the local web server after a change of its SSL settings.
 */
public enum WebServerState
{
    /** The web server runs with its current settings. */
    RUNNING,
    /** The web server is being restarted and is not answering yet. */
    STARTING
}
