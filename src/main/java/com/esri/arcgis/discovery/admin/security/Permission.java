package com.esri.arcgis.discovery.admin.security;

/**
 * One entry of a resource's access list: a principal (role or special role), a rule, the resource
 * and the operation it applies to (null for every operation).
 */
public class Permission
{
    private final String principal;
    private final PermissionRule rule;
    private final Resource resource;
    private final String operation;

    public Permission(String principal, PermissionRule rule, Resource resource, String operation)
    {
        this.principal = principal;
        this.rule = rule;
        this.resource = resource;
        this.operation = operation;
    }

    public String getPrincipal()
    {
        return principal;
    }

    public PermissionRule getRule()
    {
        return rule;
    }

    public Resource getResource()
    {
        return resource;
    }

    public String getOperation()
    {
        return operation;
    }
}
