package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.impl.ActiveDirectoryIdentityStore;
import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;
import com.esri.arcgis.discovery.admin.security.impl.FSIdentityStore;
import com.esri.arcgis.discovery.admin.security.impl.LdapIdentityStore;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Creates the user and role stores that identity store configurations name: the built-in file
 * store (FSIdentityStore) for BUILTIN, LdapIdentityStore for LDAP, ActiveDirectoryIdentityStore for
 * WINDOWS and ArcGISPortalIdentityStore for PORTAL. An initialized store gets the configuration's
 * properties, decrypted by the store itself.
 * <p/>
 * getUserStore and getRoleStore keep one initialized store per configuration, so that repeated
 * calls do not connect again; they start afresh when the site is opened again.
 */
public final class IdentityStoreFactory
{
    private static final Map<String, UserStore> userStores = new HashMap<String, UserStore>();
    private static final Map<String, RoleStore> roleStores = new HashMap<String, RoleStore>();
    private static long siteEtag = 0;

    private IdentityStoreFactory()
    {
    }

    /**
     * Checks that a user store and a role store configuration can be used together: each has a type,
     * a portal store is used for both users and roles, and an LDAP or Windows role store needs a user
     * store of the same type. Either configuration may be null, in which case only the other is checked.
     */
    public static void validateStoreConfigs(IdentityStoreConfig userStoreConfig, IdentityStoreConfig roleStoreConfig)
    throws AGSSecurityException
    {
        if (userStoreConfig != null && userStoreConfig.getType() == null)
        {
            throw new AGSSecurityException("The user store configuration has no type.");
        }
        if (roleStoreConfig != null && roleStoreConfig.getType() == null)
        {
            throw new AGSSecurityException("The role store configuration has no type.");
        }
        if (userStoreConfig == null || roleStoreConfig == null)
        {
            return;
        }
        IdentityStoreType userType = userStoreConfig.getType();
        IdentityStoreType roleType = roleStoreConfig.getType();
        if ((userType == IdentityStoreType.PORTAL) != (roleType == IdentityStoreType.PORTAL))
        {
            throw new AGSSecurityException("A portal identity store must be used for both users and roles.");
        }
        if ((roleType == IdentityStoreType.LDAP || roleType == IdentityStoreType.WINDOWS) && userType != roleType)
        {
            throw new AGSSecurityException("A " + roleType + " role store needs a " + roleType + " user store.");
        }
    }

    /**
     * Creates a new user store of the configuration's type.
     * @param initialize true to initialize it with the configuration's properties; false for a store
     *        that is only used to encrypt or decrypt properties
     */
    public static UserStore createUserStore(IdentityStoreConfig config, boolean initialize) throws AGSSecurityException
    {
        UserStore store = (UserStore) newStore(config);
        if (initialize)
        {
            store.initialize(store.decrypt(config.getAllProperties()));
        }
        return store;
    }

    /**
     * Creates a new role store of the configuration's type.
     * @param initialize true to initialize it with the configuration's properties; false for a store
     *        that is only used to encrypt or decrypt properties
     */
    public static RoleStore createRoleStore(IdentityStoreConfig config, boolean initialize) throws AGSSecurityException
    {
        RoleStore store = (RoleStore) newStore(config);
        if (initialize)
        {
            store.initialize(store.decrypt(config.getAllProperties()));
        }
        return store;
    }

    /**
     * The initialized user store of this configuration, created on first use.
     */
    public static synchronized UserStore getUserStore(IdentityStoreConfig config) throws AGSSecurityException
    {
        checkSite();
        String key = keyOf(config);
        UserStore store = userStores.get(key);
        if (store == null)
        {
            store = createUserStore(config, true);
            userStores.put(key, store);
        }
        return store;
    }

    /**
     * The initialized role store of this configuration, created on first use.
     */
    public static synchronized RoleStore getRoleStore(IdentityStoreConfig config) throws AGSSecurityException
    {
        checkSite();
        String key = keyOf(config);
        RoleStore store = roleStores.get(key);
        if (store == null)
        {
            store = createRoleStore(config, true);
            roleStores.put(key, store);
        }
        return store;
    }

    private static Object newStore(IdentityStoreConfig config) throws AGSSecurityException
    {
        if (config == null || config.getType() == null)
        {
            throw new AGSSecurityException("The identity store configuration has no type.");
        }
        switch (config.getType())
        {
            case BUILTIN:
                return new FSIdentityStore();
            case LDAP:
                return new LdapIdentityStore();
            case WINDOWS:
                return new ActiveDirectoryIdentityStore();
            case PORTAL:
                return new ArcGISPortalIdentityStore();
            default:
                throw new AGSSecurityException("Unknown identity store type " + config.getType() + ".");
        }
    }

    private static String keyOf(IdentityStoreConfig config) throws AGSSecurityException
    {
        if (config == null || config.getType() == null)
        {
            throw new AGSSecurityException("The identity store configuration has no type.");
        }
        return config.getType() + "|" + config.getClassName() + "|" + new TreeMap<String, String>(config.getAllProperties());
    }

    // forgets the stores of a site that has been opened again since they were made
    private static void checkSite()
    {
        long etag = SiteManager.getInstance().getEtag();
        if (etag != siteEtag)
        {
            userStores.clear();
            roleStores.clear();
            siteEtag = etag;
        }
    }
}
