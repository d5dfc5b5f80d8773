package com.esri.arcgis.discovery.admin;

/**
 * The state a resource is configured to be in, and the state it is found in.
 */
public class Status
{
    private State configuredState;
    private State realTimeState;

    public State getConfiguredState()
    {
        return configuredState;
    }

    public void setConfiguredState(State configuredState)
    {
        this.configuredState = configuredState;
    }

    public State getRealTimeState()
    {
        return realTimeState;
    }

    public void setRealTimeState(State realTimeState)
    {
        this.realTimeState = realTimeState;
    }
}
