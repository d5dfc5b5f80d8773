package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.services.FQServiceName;

/**
 * The outcome of starting one service: its state and, on failure, a message.
 */
public class ServiceStartupResult
{
    private final FQServiceName serviceName;
    private final ServiceStartupState state;
    private final String message;

    public ServiceStartupResult(FQServiceName serviceName, ServiceStartupState state, String message)
    {
        this.serviceName = serviceName;
        this.state = state;
        this.message = message;
    }

    /**
     * The state of the service's start-up.
     * @param machineName a machine of the site, or null for the service as a whole; the state is the same for all
     */
    public ServiceStartupState getState(String machineName)
    {
        return state;
    }

    @Override
    public String toString()
    {
        return serviceName + ": " + state + (message == null ? "" : " " + message);
    }
}
