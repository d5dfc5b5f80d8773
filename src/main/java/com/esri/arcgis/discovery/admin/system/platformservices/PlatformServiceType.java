package com.esri.arcgis.discovery.admin.system.platformservices;

/**
 * The kinds of platform services a site can run on its machines.
 */
public enum PlatformServiceType
{
    /** A message broker (RabbitMQ). */
    MESSAGE_BUS,
    /** A compute cluster (Spark). */
    COMPUTE_PLATFORM
}
