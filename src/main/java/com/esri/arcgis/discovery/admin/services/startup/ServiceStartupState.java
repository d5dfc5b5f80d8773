package com.esri.arcgis.discovery.admin.services.startup;

/**
 * The outcome of starting a service.
 */
public enum ServiceStartupState
{
    STARTED,
    FAILED
}
