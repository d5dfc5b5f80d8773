package com.esri.arcgis.discovery.admin.security;

import java.util.List;
import java.util.Map;

/**
 * A store of roles and of the users in each role. A store is set up from the properties of its
 * IdentityStoreConfig.
 */
public interface RoleStore
{
    /** Returns a copy of the connection properties with their secrets encrypted, for saving. */
    Map<String, String> encrypt(Map<String, String> properties) throws AGSSecurityException;

    /** Returns a copy of saved connection properties with their secrets decrypted. */
    Map<String, String> decrypt(Map<String, String> properties) throws AGSSecurityException;

    /** Checks that the store can be reached with these properties; throws when it cannot. */
    boolean testConnection(Map<String, String> properties) throws AGSSecurityException;

    void initialize(Map<String, String> properties) throws AGSSecurityException;

    boolean isReadOnly() throws AGSSecurityException;

    void addRole(Role role) throws AGSSecurityException;

    void updateRole(Role role) throws AGSSecurityException;

    void deleteRole(String rolename) throws AGSSecurityException;

    /** The role, or null when there is no such role. */
    Role getRole(String rolename) throws AGSSecurityException;

    long getTotalRoles() throws AGSSecurityException;

    /** Adds up to maxCount roles whose names start with filter; returns true when there are more. */
    boolean getAllRoles(List<Role> roles, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException;

    /** Adds a page of roles; returns true when there are more. */
    boolean getAllRoles(List<Role> roles, int startIndex, int pageSize) throws IllegalArgumentException, AGSSecurityException;

    void assignRoles(String username, List<String> rolenames) throws AGSSecurityException;

    void removeRoles(String username, List<String> rolenames) throws AGSSecurityException;

    /** Adds the names of the users in a role; returns true when maxCount cut the list short. */
    boolean getUsersWithinRole(String rolename, List<String> usernames, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException;

    /** Adds the names of a user's roles; returns true when maxCount cut the list short. */
    boolean getRolesForUser(String username, List<String> rolenames, String filter, int maxCount) throws IllegalArgumentException, AGSSecurityException;

    void addUsersToRole(String rolename, List<String> usernames) throws AGSSecurityException;

    void removeUsersFromRole(String rolename, List<String> usernames) throws AGSSecurityException;
}
