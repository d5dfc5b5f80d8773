package com.esri.arcgis.discovery.admin.security;

/**
 * What a role (or a user through its roles) may do on the site. value() orders the privileges a
 * user can hold through roles: ACCESS, then PUBLISH, then ADMINISTER. WEBADAPTOR belongs only to
 * the web adaptor's shared key and carries no rights on resources of its own, so it ranks lowest.
 */
public enum Privilege
{
    ACCESS(1),
    PUBLISH(2),
    ADMINISTER(3),
    WEBADAPTOR(0);

    private final int value;

    private Privilege(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }
}
