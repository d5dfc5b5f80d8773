/*
 * Defines the node agent's log entries, each pairing a fixed numeric code with a fixed message,
 * and exposes both through the LogCode interface.
 */
package com.esri.arcgis.discovery.nodeagent;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Log codes of the node agent and its plug-ins.
 */
public enum NodeAgentLogCode implements LogCode
{
    /**
     * The codes run from 8001 to 8011 in declaration order, so no two constants share a code.
     */
    APP_SERVER_START_FAILED(8001, "App server start failed."),
    APP_SERVER_START_SUCCEEDED(8002, "App server start succeeded."),
    APP_SERVER_STOP_FAILED(8003, "App server stop failed."),
    APP_SERVER_STOP_SUCCEEDED(8004, "App server stop succeeded."),
    FORCED_TERMINATING_PROCESSES(8005, "Forced terminating processes."),
    STOPPED_BUT_SHOULD_HAVE_BEEN_STARTED(8006, "Stopped but should have been started."),
    WEB_SERVER_PORT_IN_USE(8007, "Web server port in use."),
    WEB_SERVER_START_FAILED(8008, "Web server start failed."),
    WEB_SERVER_START_SUCCEEDED(8009, "Web server start succeeded."),
    WEB_SERVER_STOP_FAILED(8010, "Web server stop failed."),
    WEB_SERVER_STOP_SUCCEEDED(8011, "Web server stop succeeded.");

    private final int code;
    private final String message;

    /**
     * Runs once per constant when the enum class loads, storing that constant's code and message.
     */
    private NodeAgentLogCode(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    @Override
    public int getCode()
    {
        return code;
    }

    @Override
    public String message()
    {
        // Returns the text stored at construction unchanged.
        return message;
    }
}
