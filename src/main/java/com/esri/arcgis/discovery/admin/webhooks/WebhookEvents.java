package com.esri.arcgis.discovery.admin.webhooks;

/**
 * The site events that webhooks report.
 */
public enum WebhookEvents
{
    MACHINE_ADDED_TO_CLUSTER,
    MACHINE_REMOVED_FROM_CLUSTER
}
