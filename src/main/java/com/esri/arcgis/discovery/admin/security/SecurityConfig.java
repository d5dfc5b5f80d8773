package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.json.JSONObject;

/**
 * The security settings of a site, kept in the configuration store: whether security is on,
 * where and how users authenticate, the user and role stores, the portal's properties and whether
 * the site answers over HTTPS and HTTP. A new configuration has security off, built-in stores,
 * no portal properties and HTTP only.
 */
public class SecurityConfig
{
    /** Site-wide switch read by the security manager; false unless changed at run time. */
    public static boolean flag = false;

    private boolean securityEnabled = false;
    private AuthenticationTier authTier = null;
    private AuthenticationMode authMode = null;
    private JSONObject portalProperties = new JSONObject();
    private IdentityStoreConfig userStoreConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
    private IdentityStoreConfig roleStoreConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
    private boolean sslEnabled = false;
    private boolean httpEnabled = true;

    public SecurityConfig()
    {
    }

    public boolean isSecurityEnabled()
    {
        return securityEnabled;
    }

    public void setSecurityEnabled(boolean securityEnabled)
    {
        this.securityEnabled = securityEnabled;
    }

    public AuthenticationTier getAuthTier()
    {
        return authTier;
    }

    public void setAuthTier(AuthenticationTier authTier)
    {
        this.authTier = authTier;
    }

    public AuthenticationMode getAuthMode()
    {
        return authMode;
    }

    public void setAuthMode(AuthenticationMode authMode)
    {
        this.authMode = authMode;
    }

    public JSONObject getPortalProperties()
    {
        return portalProperties;
    }

    public void setPortalProperties(JSONObject portalProperties)
    {
        this.portalProperties = portalProperties == null ? new JSONObject() : portalProperties;
    }

    public IdentityStoreConfig getUserStoreConfig()
    {
        return userStoreConfig;
    }

    public void setUserStoreConfig(IdentityStoreConfig userStoreConfig)
    {
        this.userStoreConfig = userStoreConfig;
    }

    public IdentityStoreConfig getRoleStoreConfig()
    {
        return roleStoreConfig;
    }

    public void setRoleStoreConfig(IdentityStoreConfig roleStoreConfig)
    {
        this.roleStoreConfig = roleStoreConfig;
    }

    public boolean isSslEnabled()
    {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled)
    {
        this.sslEnabled = sslEnabled;
    }

    public boolean isHttpEnabled()
    {
        return httpEnabled;
    }

    public void setHttpEnabled(boolean httpEnabled)
    {
        this.httpEnabled = httpEnabled;
    }
}
