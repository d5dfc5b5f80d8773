/*
 * A carrier for what is reported about one service, which a caller assembles through setters: the
 * three identity fields are fixed when it is made, and everything else starts empty and is filled
 * piece by piece. The setters store exactly what they are given and the getters hand back the same
 * references, so maps, arrays and nested objects stay shared with whoever supplied them.
 */
package com.esri.arcgis.discovery.admin.services.startup;

import com.esri.arcgis.discovery.admin.Status;
import com.esri.arcgis.discovery.admin.security.Permission;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;

import java.util.Map;

/**
 * What the site reports about one service in a summary of many: the parts asked for are set,
 * the others stay null.
 */
public class ServiceSummary
{
    /**
     * Folder, name and type are final, so a summary always speaks for the same service; a service
     * under another name needs a new summary.
     */
    private final String folderName;
    private final String serviceName;
    private final String serviceType;
    /**
     * The three flags default to false, so a false reads the same whether the flag was looked up
     * and is false or was never set at all.
     */
    private boolean isDefault = false;
    private boolean isPrivate = false;
    private boolean hasManifest = false;
    private String description = null;
    private PortalProperties portalProperties = null;
    private Status status = null;
    /**
     * May hold one machine's counts or a total built with ServiceStatInfo.add; the summary does
     * not record which.
     */
    private ServiceStatInfo stats = null;
    /**
     * Properties and extensions are held as the maps given, not copies, so later changes by the
     * supplier show through the getters.
     */
    private Map<String, String> properties = null;
    private Map<String, Extension> extensions = null;
    private ServiceItemInfo itemInfo = null;
    /**
     * Kept as the very array passed in; changing its elements afterwards changes what
     * getPermissions returns.
     */
    private Permission[] permissions = null;

    public ServiceSummary(String folderName, String serviceName, String serviceType)
    {
        this.folderName = folderName;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
    }

    public String getFolderName()
    {
        return folderName;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public String getServiceType()
    {
        return serviceType;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public void setDefault(boolean isDefault)
    {
        this.isDefault = isDefault;
    }

    public boolean isPrivate()
    {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate)
    {
        this.isPrivate = isPrivate;
    }

    public boolean hasManifest()
    {
        return hasManifest;
    }

    public void setHasManifest(boolean hasManifest)
    {
        this.hasManifest = hasManifest;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public PortalProperties getPortalProperties()
    {
        return portalProperties;
    }

    public void setPortalProperties(PortalProperties portalProperties)
    {
        this.portalProperties = portalProperties;
    }

    public Status getStatus()
    {
        return status;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public ServiceStatInfo getStats()
    {
        return stats;
    }

    public void setStats(ServiceStatInfo stats)
    {
        this.stats = stats;
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }

    public void setProperties(Map<String, String> properties)
    {
        this.properties = properties;
    }

    public Map<String, Extension> getExtensions()
    {
        return extensions;
    }

    public void setExtensions(Map<String, Extension> extensions)
    {
        this.extensions = extensions;
    }

    public ServiceItemInfo getItemInfo()
    {
        return itemInfo;
    }

    public void setItemInfo(ServiceItemInfo itemInfo)
    {
        this.itemInfo = itemInfo;
    }

    public Permission[] getPermissions()
    {
        return permissions;
    }

    public void setPermissions(Permission[] permissions)
    {
        this.permissions = permissions;
    }
}
