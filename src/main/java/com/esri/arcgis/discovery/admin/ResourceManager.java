package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * A manager of one kind of site resource. The site manager initializes each one with the
 * config store, refreshes it when the store changes, and cleans it up on shutdown.
 */
public interface ResourceManager
{
    void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException;

    void refresh(ConfigStore configStore) throws AdminException;

    void cleanup() throws AdminException;

    ConfigStore getConfigStore();
}
