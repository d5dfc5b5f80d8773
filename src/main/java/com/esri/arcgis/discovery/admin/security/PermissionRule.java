package com.esri.arcgis.discovery.admin.security;

/**
 * Whether a permission allows or denies access, with an optional constraint on that access.
 */
public class PermissionRule
{
    private boolean allowed;
    private String constraint = null;

    public PermissionRule(boolean allowed)
    {
        this.allowed = allowed;
    }

    public boolean isAllowed()
    {
        return allowed;
    }

    public String getConstraint()
    {
        return constraint;
    }

    public void setConstraint(String constraint)
    {
        this.constraint = constraint;
    }
}
