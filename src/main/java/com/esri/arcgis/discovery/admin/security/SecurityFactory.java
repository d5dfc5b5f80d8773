package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;

/**
 * Reads the site's security configuration straight from the configuration store, for code that
 * does not go through the site's security manager.
 */
public final class SecurityFactory
{
    private SecurityFactory()
    {
    }

    /**
     * The security configuration kept in the site's configuration store.
     */
    public static SecurityConfig getSecurityConfig() throws AGSSecurityException
    {
        try
        {
            return ConfigStoreFactory.getConfigStore().getSecurityConfig();
        }
        catch (Exception e)
        {
            throw new AGSSecurityException(e);
        }
    }
}
