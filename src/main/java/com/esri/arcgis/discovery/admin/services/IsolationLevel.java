package com.esri.arcgis.discovery.admin.services;

/**
 * How a service's instances are isolated from each other: one instance per process (HIGH),
 * several instances sharing a process (LOW), or inside the server process (INPROC).
 */
public enum IsolationLevel
{
    HIGH,
    LOW,
    INPROC;

    /**
     * How instances that share a process (LOW isolation) guard their shared state.
     */
    public enum LowIsolationMode
    {
        OPTIMISTIC,
        PESSIMISTIC
    }
}
