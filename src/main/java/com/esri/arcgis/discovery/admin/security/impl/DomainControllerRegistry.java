package com.esri.arcgis.discovery.admin.security.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Domain controllers an Active Directory store may connect to, for failover: controllers given in
 * the store's configuration (default ones for every domain, and ones mapped to a domain host) and
 * controllers discovered through DNS (per domain, and a default one). Host names are compared
 * ignoring case.
 */
public class DomainControllerRegistry
{
    private final List<String> configuredDefaultControllers = new ArrayList<String>();
    private final Map<String, List<String>> configuredControllers = new HashMap<String, List<String>>();
    private final Map<String, String> discoveredControllers = new HashMap<String, String>();
    private String discoveredDefaultController = null;

    public DomainControllerRegistry()
    {
    }

    /**
     * Adds controllers to try for any domain.
     */
    public synchronized void addConfiguredAddresses(List<String> addresses)
    {
        for (String address : addresses)
        {
            if (address != null && !address.trim().isEmpty() && !configuredDefaultControllers.contains(address.trim()))
            {
                configuredDefaultControllers.add(address.trim());
            }
        }
    }

    /**
     * Adds controllers for given domain hosts, written as "host=dc1,dc2;host2=dc3".
     */
    public synchronized void addConfiguredMapping(String mapping)
    {
        if (mapping == null)
        {
            return;
        }
        for (String entry : mapping.split(";"))
        {
            int eq = entry.indexOf('=');
            if (eq <= 0)
            {
                continue;
            }
            String host = entry.substring(0, eq).trim().toLowerCase();
            List<String> controllers = configuredControllers.computeIfAbsent(host, h -> new ArrayList<String>());
            for (String controller : entry.substring(eq + 1).split(","))
            {
                if (!controller.trim().isEmpty() && !controllers.contains(controller.trim()))
                {
                    controllers.add(controller.trim());
                }
            }
        }
    }

    public synchronized void clear()
    {
        configuredDefaultControllers.clear();
        configuredControllers.clear();
        discoveredControllers.clear();
        discoveredDefaultController = null;
    }

    /**
     * The controllers mapped to a domain host; empty when none.
     */
    public synchronized List<String> getConfiguredControllers(String host)
    {
        List<String> controllers = host == null ? null : configuredControllers.get(host.toLowerCase());
        return controllers == null ? new ArrayList<String>() : new ArrayList<String>(controllers);
    }

    public synchronized List<String> getConfiguredDefaultControllers()
    {
        return new ArrayList<String>(configuredDefaultControllers);
    }

    /**
     * The controller discovered for a domain host, or null.
     */
    public synchronized String getDiscoveredController(String host)
    {
        return host == null ? null : discoveredControllers.get(host.toLowerCase());
    }

    public synchronized void setDiscoveredController(String host, String controller)
    {
        if (host == null)
        {
            return;
        }
        if (controller == null)
        {
            discoveredControllers.remove(host.toLowerCase());
        }
        else
        {
            discoveredControllers.put(host.toLowerCase(), controller);
        }
    }

    public synchronized String getDiscoveredDefaultController()
    {
        return discoveredDefaultController;
    }

    public synchronized void setDiscoveredDefaultController(String controller)
    {
        this.discoveredDefaultController = controller;
    }

    @Override
    public synchronized String toString()
    {
        return "configured=" + configuredDefaultControllers + ", mapped=" + configuredControllers
            + ", discovered=" + discoveredControllers + ", discoveredDefault=" + discoveredDefaultController;
    }
}
