package com.esri.arcgis.discovery.statistics;

/**
 * A service going down or coming up on a machine at a time.
 */
public class ServiceLifeTimeEvent
{
    /** The service stopped. */
    public static final int STOPPED = 1;
    /** The service started. */
    public static final int STARTED = 2;

    public final int event;
    public final long timestamp;

    public ServiceLifeTimeEvent(int event, long timestamp)
    {
        this.event = event;
        this.timestamp = timestamp;
    }
}
