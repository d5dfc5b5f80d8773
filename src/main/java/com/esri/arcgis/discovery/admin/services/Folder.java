/*
 * A plain holder for a folder: its name, fixed by the constructor, plus a description and two
 * flags that start as null, false and false and change only through their setters.
 */
package com.esri.arcgis.discovery.admin.services;

/**
 * A folder of services in the site.
 */
public class Folder
{
    private String name;
    private String description = null;
    private boolean webEncrypted = false;
    /**
     * Whether this is the default folder; its setter is setIsDefault.
     */
    private boolean isDefault = false;

    public Folder(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isWebEncrypted()
    {
        return webEncrypted;
    }

    public void setWebEncrypted(boolean webEncrypted)
    {
        this.webEncrypted = webEncrypted;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public void setIsDefault(boolean isDefault)
    {
        this.isDefault = isDefault;
    }
}
