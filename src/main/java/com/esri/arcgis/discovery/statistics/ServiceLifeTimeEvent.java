package com.esri.arcgis.discovery.statistics;

/**
 * A service going down or coming up on a machine at a time.
 */
public class ServiceLifeTimeEvent
{
    /** 1: the service stopped; 2: it started. */
    public final int event;
    public final long timestamp;

    public ServiceLifeTimeEvent(int event, long timestamp)
    {
        this.event = event;
        this.timestamp = timestamp;
    }
}
