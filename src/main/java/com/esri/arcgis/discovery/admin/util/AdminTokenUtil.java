package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.store.ConfigStore;

/**
 * Tokens with which the machines of a site call each other's administration API.
 */
public class AdminTokenUtil
{
    /** Referer that the administration component sends with its own requests. */
    public static final String ADMIN_REFERER = "discovery-admin";

    /**
     * Issues a token, with the site's token manager, for the primary site administrator kept in the
     * configuration store.
     */
    public static String generateAdminToken(ConfigStore configStore) throws Exception
    {
        User superUser = configStore.getSuperUser();
        if (superUser == null || superUser.getUsername() == null)
        {
            throw new AdminException("The configuration store holds no primary site administrator.");
        }
        TokenParams params = new TokenParams();
        params.setUsername(superUser.getUsername());
        return SiteManager.getInstance().getAdminTokenManager().generateToken(params).getToken();
    }
}
