package com.esri.arcgis.discovery.servicelib;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration a service instance is started with: its folder, name, type and object class,
 * its properties and capabilities, and those of each of its enabled extensions.
 */
public class ServiceConfigProperties
{
    private final String folder;
    private final String serviceName;
    private final String serviceType;
    private final String soService;
    private String serviceCapabilities = null;
    private long keepAliveInterval = -1;
    private long maxStartupTime = 0;
    private long maxUsageTime = 0;
    private Map<String, String> serviceProperties = new HashMap<String, String>();
    private final Map<String, Map<String, String>> extensionProperties = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, String> extensionCapabilities = new HashMap<String, String>();

    /**
     * @param folder folder of the service
     * @param serviceName name of the service
     * @param serviceType type of the service
     * @param soService class id of the object that serves it
     */
    public ServiceConfigProperties(String folder, String serviceName, String serviceType, String soService)
    {
        this.folder = folder;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        this.soService = soService;
    }

    public String getFolder()
    {
        return folder;
    }

    public Map<String, String> getServiceProperties()
    {
        return serviceProperties;
    }

    public void setServiceProperties(Map<String, String> serviceProperties)
    {
        this.serviceProperties = serviceProperties == null ? new HashMap<String, String>() : serviceProperties;
    }

    public void setServiceCapabilities(String serviceCapabilities)
    {
        this.serviceCapabilities = serviceCapabilities;
    }

    public void setKeepAliveInterval(long keepAliveInterval)
    {
        this.keepAliveInterval = keepAliveInterval;
    }

    public void setMaxStartupTime(long maxStartupTime)
    {
        this.maxStartupTime = maxStartupTime;
    }

    public void setMaxUsageTime(long maxUsageTime)
    {
        this.maxUsageTime = maxUsageTime;
    }

    public String[] getAllExtensionNames()
    {
        return extensionProperties.keySet().toArray(new String[0]);
    }

    /**
     * The properties of the named extension; empty if it has none.
     */
    public Map<String, String> getExtensionProperties(String extensionName)
    {
        Map<String, String> props = extensionProperties.get(extensionName);
        return props == null ? new HashMap<String, String>() : props;
    }

    public void setExtensionProperties(String extensionName, Map<String, String> properties)
    {
        extensionProperties.put(extensionName, properties == null ? new HashMap<String, String>() : properties);
    }

    public String getExtensionCapabilties(String extensionName)
    {
        return extensionCapabilities.get(extensionName);
    }

    public void setExtensionCapabilities(String extensionName, String capabilities)
    {
        if (!extensionProperties.containsKey(extensionName))
            extensionProperties.put(extensionName, new HashMap<String, String>());
        extensionCapabilities.put(extensionName, capabilities);
    }
}
