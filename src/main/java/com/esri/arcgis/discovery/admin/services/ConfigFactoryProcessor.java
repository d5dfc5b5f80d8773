package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.dataspace.DataItemValidationResult;

import java.io.File;

/**
 * The point where a service's configuration may be adjusted as the service is added, renamed,
 * started, stopped and removed, and where a data store's path is checked on this machine. No
 * configuration factories are part of this build, so every service passes through unchanged.
 */
public class ConfigFactoryProcessor
{
    private static final ConfigFactoryProcessor INSTANCE = new ConfigFactoryProcessor();

    private ConfigFactoryProcessor()
    {
    }

    public static ConfigFactoryProcessor getInstance()
    {
        return INSTANCE;
    }

    /** Returns the service to store for a new service. */
    public Service onAdd(String folderName, Service service)
    {
        return service;
    }

    /** Returns the service to store after a rename; its new name is not set yet. */
    public Service onRename(String folderName, Service service)
    {
        return service;
    }

    public void onRemove(String folderName, Service service)
    {
    }

    public void beforeStart(String folderName, Service service)
    {
    }

    public void onStart(String folderName, Service service)
    {
    }

    public void beforeStop(String folderName, Service service)
    {
    }

    public void onStop(String folderName, Service service)
    {
    }

    /**
     * Marks the result valid when the path of the data store (a folder, or a database's
     * connection file) can be reached from this machine.
     */
    public void validateDatasource(String path, String datastoreType, DataItemValidationResult result)
    {
        boolean valid = path != null && path.length() > 0 && new File(path).exists();
        result.setValid(valid);
        if (!valid)
        {
            result.setMessage(AgsadminLogCode.DATA_ITEM_NOT_FOUND.params(path).message());
        }
    }

    public void shutdown()
    {
    }
}
