package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.util.ServiceNameBuilder;

/**
 * An item uploaded to the site: its id, file name, description, upload date, the folder it lies in
 * on the server, whether all its parts were committed, and, for an item uploaded to a service, the
 * service's classic fully qualified name.
 */
public class Item
{
    /** Loop-control flag read by UploadsManager; 0 gives the normal behaviour. */
    public static int branchFlag = 0;

    private String itemID = null;
    private String itemName = null;
    private String description = null;
    private long date = 0;
    private String pathOnServer = null;
    private boolean committed = false;
    private String serviceName = null;

    public Item()
    {
    }

    public String getItemID()
    {
        return itemID;
    }

    public void setItemID(String itemID)
    {
        this.itemID = itemID;
    }

    public String getItemName()
    {
        return itemName;
    }

    public void setItemName(String itemName)
    {
        this.itemName = itemName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /** The upload date, in milliseconds since the epoch. */
    public long getDate()
    {
        return date;
    }

    public void setDate(long date)
    {
        this.date = date;
    }

    public String getPathOnServer()
    {
        return pathOnServer;
    }

    public void setPathOnServer(String pathOnServer)
    {
        this.pathOnServer = pathOnServer;
    }

    public boolean isCommitted()
    {
        return committed;
    }

    public void setCommitted(boolean committed)
    {
        this.committed = committed;
    }

    /** The classic fully qualified name of the service the item was uploaded to, or null. */
    public String getServiceName()
    {
        return serviceName;
    }

    public void setServiceName(String serviceFolderName, String serviceName, String serviceType)
    {
        this.serviceName = ServiceNameBuilder.buildClassicFQServiceName(serviceFolderName, serviceName, serviceType);
    }
}
