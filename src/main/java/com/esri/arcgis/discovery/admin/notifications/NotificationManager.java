package com.esri.arcgis.discovery.admin.notifications;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the site's notifications to the subscribers in this process while its connection is open.
 * The connection is opened (init) once the message bus has started and closed when it stops.
 */
public final class NotificationManager
{
    /** Receives the notifications. */
    public interface Subscriber
    {
        void onNotification(Notifications notification, String source, String message);
    }

    private static final NotificationManager instance = new NotificationManager();

    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<Subscriber>();
    private volatile boolean connected = false;

    private NotificationManager()
    {
    }

    public static NotificationManager getInstance()
    {
        return instance;
    }

    /** Opens the connection: notifications are delivered from now on. */
    public void init()
    {
        connected = true;
    }

    /** Closes the connection: notifications are dropped until the next init. */
    public void closeConnection()
    {
        connected = false;
    }

    public void subscribe(Subscriber subscriber)
    {
        if (subscriber != null)
        {
            subscribers.add(subscriber);
        }
    }

    public void clearAllSubscribers()
    {
        subscribers.clear();
    }

    /** Delivers a notification to every subscriber if the connection is open; returns whether it was. */
    boolean publish(Notifications notification, String source, String message)
    {
        if (!connected)
        {
            return false;
        }
        for (Subscriber subscriber : subscribers)
        {
            subscriber.onNotification(notification, source, message);
        }
        return true;
    }
}
