/*
 * Users and roles of the portal named in the site's security configuration, behind both store
 * interfaces. loadPortal reads that configuration through SecurityFactory on every call and fails
 * when no portal results; initialize caches its result in the portal field, and getPortal loads it
 * on first use when initialize has not run. Role reads and the token service URL are delegated to
 * the cached portal. Every write throws UnsupportedOperationException, and user lookups answer
 * from the name alone, without asking the portal.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.portal.ArcGISPortal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The users and roles of the portal the site works with (identity store type PORTAL). The portal is
 * the one the site's security configuration names in its portal properties. Users sign in at the
 * portal and present its tokens, so this store checks no passwords, lists no users and changes
 * nothing: users and role memberships are only known from a user's token. Roles are the portal's.
 */
public class ArcGISPortalIdentityStore implements UserStore, RoleStore
{
    /**
     * Message for every write method; these throw the unchecked UnsupportedOperationException
     * rather than the declared AGSSecurityException, so a catch of only the latter does not see
     * them.
     */
    private static final String READ_ONLY = "The portal identity store is read-only.";

    /**
     * Cached portal, null until initialize or the first getPortal; a later change to the site's
     * portal properties is only picked up when initialize runs again.
     */
    private ArcGISPortal portal = null;

    public ArcGISPortalIdentityStore()
    {
    }

    /**
     * The URL at which the portal issues tokens.
     */
    public String getTokenServiceUrl() throws AGSSecurityException
    {
        // Goes through getPortal, so it works before initialize by loading the portal on the spot.
        return getPortal().getTokenServiceUrl();
    }

    @Override
    public Map<String, String> encrypt(Map<String, String> properties) throws AGSSecurityException
    {
        // Nothing here is secret: the map is copied unchanged into a new HashMap so the caller's
        // map is not shared, and null stays null.
        return properties == null ? null : new HashMap<String, String>(properties);
    }

    @Override
    public Map<String, String> decrypt(Map<String, String> properties) throws AGSSecurityException
    {
        // Mirrors encrypt, so encrypting and then decrypting gives back an equal map.
        return properties == null ? null : new HashMap<String, String>(properties);
    }

    /**
     * Checks that the portal of the site's security configuration answers.
     */
    @Override
    public boolean testConnection(Map<String, String> properties) throws AGSSecurityException
    {
        // The given properties are ignored; a fresh portal is loaded from the current
        // configuration rather than the cached one, and both of its test arguments are passed as
        // null.
        return loadPortal().testConnection(null, null);
    }

    @Override
    public void initialize(Map<String, String> properties) throws AGSSecurityException
    {
        // Properties are ignored; when loadPortal throws, the assignment is skipped and any
        // earlier cached portal remains.
        portal = loadPortal();
    }

    @Override
    public boolean isReadOnly() throws AGSSecurityException
    {
        // Always true, which tells callers that every write method here throws.
        return true;
    }

    @Override
    public void addUser(User user) throws AGSSecurityException
    {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void updateUser(User user) throws AGSSecurityException
    {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void deleteUser(String username) throws AGSSecurityException
    {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    /**
     * A user of that name: the portal vouches for its users through their tokens.
     */
    @Override
    public User getUser(String username) throws AGSSecurityException
    {
        // No lookup is made: any non-null name yields a User holding only that name, with every
        // other field null and disabled false; a null name gives null.
        return username == null ? null : new User(username);
    }

    @Override
    public long getTotalUsers() throws AGSSecurityException
    {
        // The portal's users are never counted here, so the total is 0 and both listings below add
        // nothing.
        return 0;
    }

    @Override
    public boolean getAllUsers(List<User> users, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException
    {
        // The list is left as given and false reports that no further users follow.
        return false;
    }

    @Override
    public boolean getAllUsers(List<User> users, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException
    {
        return false;
    }

    /**
     * Always false: portal users sign in at the portal.
     */
    @Override
    public boolean validateUser(String username, String password) throws AGSSecurityException
    {
        return false;
    }

    @Override
    public String resetPassword(String username, String secretAnswer) throws AGSSecurityException
    {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void changePassword(String username, String oldPassword, String newPassword) throws AGSSecurityException
    {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void changeSecretQuestion(String username, String password, String secretQuestion, String secretAnswer) throws AGSSecurityException
    {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void addRole(Role role) throws AGSSecurityException
    {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void updateRole(Role role) throws AGSSecurityException
    {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void deleteRole(String rolename) throws AGSSecurityException
    {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public Role getRole(String rolename) throws AGSSecurityException
    {
        // Role reads load the portal on first use and return whatever it answers, paging and
        // filter arguments included unchanged.
        return getPortal().getRole(rolename);
    }

    @Override
    public long getTotalRoles() throws AGSSecurityException
    {
        return getPortal().getTotalRoles();
    }

    @Override
    public boolean getAllRoles(List<Role> roles, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException
    {
        return getPortal().getAllRoles(roles, filter, maxCount);
    }

    @Override
    public boolean getAllRoles(List<Role> roles, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException
    {
        return getPortal().getAllRoles(roles, startIndex, pageSize);
    }

    @Override
    public void assignRoles(String username, List<String> rolenames) throws AGSSecurityException
    {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void removeRoles(String username, List<String> rolenames) throws AGSSecurityException
    {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    /**
     * Lists nothing: the portal tells a user's roles only from the user's token.
     */
    @Override
    public boolean getUsersWithinRole(String rolename, List<String> usernames, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException
    {
        // The list is left untouched, and false reports that nothing more follows.
        return false;
    }

    /**
     * Lists nothing: the portal tells a user's roles only from the user's token.
     */
    @Override
    public boolean getRolesForUser(String username, List<String> rolenames, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException
    {
        return false;
    }

    @Override
    public void addUsersToRole(String rolename, List<String> usernames) throws AGSSecurityException
    {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    @Override
    public void removeUsersFromRole(String rolename, List<String> usernames) throws AGSSecurityException
    {
        throw new UnsupportedOperationException(READ_ONLY);
    }

    private ArcGISPortal getPortal() throws AGSSecurityException
    {
        // Lazy load for callers that reach role reads or the token URL before initialize.
        if (portal == null)
        {
            portal = loadPortal();
        }
        return portal;
    }

    private static ArcGISPortal loadPortal() throws AGSSecurityException
    {
        // The configuration is read through SecurityFactory on each call; a null result is turned
        // into an AGSSecurityException, so callers of this method never receive a null portal.
        ArcGISPortal p = ArcGISPortal.getArcGISPortal(SecurityFactory.getSecurityConfig());
        if (p == null)
        {
            throw new AGSSecurityException("The site's security configuration names no portal.");
        }
        return p;
    }
}
