package com.esri.arcgis.discovery.admin.security;

/**
 * A folder of the site, or a service in a folder, that permissions are granted on. The root folder
 * has the empty name. A child URL names a part below the resource.
 */
public class Resource
{
    private String folderName = null;
    private String serviceName = null;
    private String serviceType = null;
    private String childURL = null;

    public Resource(String folderName)
    {
        this(folderName, null, null);
    }

    public Resource(String folderName, String serviceName, String serviceType)
    {
        this.folderName = folderName;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
    }

    public String getFolderName()
    {
        return folderName;
    }

    /**
     * @param nullIfEmpty true to get null instead of an empty name
     */
    public String getFolderName(boolean nullIfEmpty)
    {
        return orNull(folderName, nullIfEmpty);
    }

    public String getServiceName()
    {
        return serviceName;
    }

    /**
     * @param nullIfEmpty true to get null instead of an empty name
     */
    public String getServiceName(boolean nullIfEmpty)
    {
        return orNull(serviceName, nullIfEmpty);
    }

    public String getServiceType()
    {
        return serviceType;
    }

    /**
     * @param nullIfEmpty true to get null instead of an empty type
     */
    public String getServiceType(boolean nullIfEmpty)
    {
        return orNull(serviceType, nullIfEmpty);
    }

    public String getChildURL()
    {
        return childURL;
    }

    public void setChildURL(String childURL)
    {
        this.childURL = childURL;
    }

    /**
     * A service resource names both a service and its type; otherwise it is a folder.
     */
    public boolean isServiceResource()
    {
        return serviceName != null && serviceType != null;
    }

    private static String orNull(String value, boolean nullIfEmpty)
    {
        if (nullIfEmpty && value != null && value.isEmpty())
        {
            return null;
        }
        return value;
    }

    /**
     * "folder", "folder/service.type", each followed by "/childURL" when a child URL is set.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(folderName == null ? "" : folderName);
        if (isServiceResource())
        {
            sb.append('/').append(serviceName).append('.').append(serviceType);
        }
        if (childURL != null)
        {
            sb.append('/').append(childURL);
        }
        return sb.toString();
    }
}
