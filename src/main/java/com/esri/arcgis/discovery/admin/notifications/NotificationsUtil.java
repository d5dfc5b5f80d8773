/*
 * Wraps NotificationManager.publish so a sender need not handle subscriber exceptions.
 */
package com.esri.arcgis.discovery.admin.notifications;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * Sends a notification through the NotificationManager; a failing subscriber does not fail the sender.
 */
public final class NotificationsUtil
{
    private static final Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
        PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    private NotificationsUtil()
    {
    }

    public static void notify(Notifications notification, String source, String message)
    {
        try
        {
            // The boolean from publish is ignored, so a notification sent while the connection is
            // closed is dropped silently; a subscriber that throws ends delivery to those after
            // it.
            NotificationManager.getInstance().publish(notification, source, message);
        }
        catch (RuntimeException e)
        {
            logger.debug(e);
        }
    }
}
