package com.esri.arcgis.discovery.admin.webhooks;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.Map;

/**
 * Reports a site event for webhooks. The site keeps no webhook registrations, so the event is
 * written to the admin log (debug) as the JSON a webhook would receive.
 */
public final class WebhooksUtil
{
    public static final String EVENT_TYPE = "eventType";
    public static final String EVENT = "event";
    public static final String TIME = "time";
    public static final String PAYLOAD = "payload";

    private static final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
        PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    private WebhooksUtil()
    {
    }

    public static void notify(WebhookEventType eventType, WebhookEvents event, Map<String, Object> payload)
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put(EVENT_TYPE, eventType.name());
            json.put(EVENT, event.name());
            json.put(TIME, System.currentTimeMillis());
            json.put(PAYLOAD, payload == null ? new JSONObject() : new JSONObject(payload));
            logger.debug(json.toString());
        }
        catch (RuntimeException e)
        {
            logger.debug(e);
        }
    }
}
