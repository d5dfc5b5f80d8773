package com.esri.arcgis.discovery.admin.notifications;

/**
 * The notifications the site sends to its subscribers.
 */
public enum Notifications
{
    PLATFORM_SERVICE_STARTED,
    PLATFORM_SERVICE_STOPPED
}
