package com.esri.arcgis.discovery.statistics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The start and stop events of one service.
 */
public class ServiceLifecycleEvents
{
    private final List<ServiceLifeTimeEvent> events = new ArrayList<ServiceLifeTimeEvent>();

    void add(ServiceLifeTimeEvent event)
    {
        events.add(event);
    }

    public List<ServiceLifeTimeEvent> getServiceLifetimeEvents()
    {
        return events;
    }

    public void merge(ServiceLifecycleEvents other)
    {
        if (other != null)
            events.addAll(other.events);
    }

    /**
     * Orders the events by time, oldest first.
     */
    public void sort()
    {
        events.sort(Comparator.comparingLong(event -> event.timestamp));
    }
}
