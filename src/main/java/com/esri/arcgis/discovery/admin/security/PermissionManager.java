package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.store.ConfigStore;

import java.util.List;
import java.util.Map;

/**
 * Keeps the permissions of principals (roles and special roles) on the site's folders and services.
 */
public interface PermissionManager
{
    void initialize(ConfigStore configStore) throws AGSSecurityException;

    void addPermission(Permission permission) throws AGSSecurityException;

    /** True when any of the principals is allowed the operation on the resource. */
    boolean checkPermission(List<String> principals, Resource resource, String operation) throws AGSSecurityException;

    boolean checkPermission(String principal, Resource resource, String operation) throws AGSSecurityException;

    PermissionRule getPermission(String principal, Resource resource, String operation) throws AGSSecurityException;

    /** True when a resource below the parent has a rule opposite to the parent's for any of the principals. */
    boolean hasChildrenWithOpposingPermissions(List<String> principals, Resource parentResource, String operation) throws AGSSecurityException;

    boolean hasChildrenWithOpposingPermissions(String principal, Resource parentResource, String operation) throws AGSSecurityException;

    String[] getAllPrincipals() throws AGSSecurityException;

    /** Removes every permission of a principal. */
    void cleanPermission(String principal) throws AGSSecurityException;

    /** Removes every permission on a resource. */
    void cleanPermission(Resource resource) throws AGSSecurityException;

    Permission[] getAllPermissions(Resource resource) throws AGSSecurityException;

    String[] getChildURLsUnderResource(Resource parentResource) throws AGSSecurityException;

    String[] getOperationsOnResource(Resource resource) throws AGSSecurityException;

    /** Changes whenever the permissions change. */
    long getETag() throws AGSSecurityException;

    /** Moves the permissions of each old principal (key) to its new name (value). */
    void renamePrincipals(Map<String, String> oldPrincipal2NewPrincipal) throws AGSSecurityException;

    /** Reloads the permissions when they changed in the store. */
    void refresh() throws Exception;
}
