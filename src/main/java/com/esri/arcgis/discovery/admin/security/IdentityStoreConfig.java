package com.esri.arcgis.discovery.admin.security;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration of a user or role store: its type and its connection properties (for LDAP and
 * Windows stores, e.g. ldapURLForUsers, adminUser, adminUserPassword). A custom implementation
 * class may be named with it.
 */
public class IdentityStoreConfig
{
    private IdentityStoreType type;
    private String className;
    private Map<String, String> properties;

    /**
     * @param type kind of store
     * @param className implementation class of the store, or null for the type's own
     * @param properties connection properties, or null for none
     */
    public IdentityStoreConfig(IdentityStoreType type, String className, Map<String, String> properties)
    {
        this.type = type;
        this.className = className;
        setAllProperties(properties);
    }

    public IdentityStoreType getType()
    {
        return type;
    }

    public String getClassName()
    {
        return className;
    }

    public Map<String, String> getAllProperties()
    {
        return properties;
    }

    public void setAllProperties(Map<String, String> properties)
    {
        this.properties = properties == null ? new HashMap<String, String>() : new HashMap<String, String>(properties);
    }
}
