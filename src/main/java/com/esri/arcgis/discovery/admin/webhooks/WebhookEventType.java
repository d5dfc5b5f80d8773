package com.esri.arcgis.discovery.admin.webhooks;

/**
 * The groups of site events that webhooks report.
 */
public enum WebhookEventType
{
    MACHINES
}
