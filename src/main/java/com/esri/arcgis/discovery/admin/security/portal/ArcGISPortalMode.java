package com.esri.arcgis.discovery.admin.security.portal;

/**
 * How the site works with its portal: the portal only licenses the site, or the site is federated
 * with the portal (which then owns users, roles and items).
 */
public enum ArcGISPortalMode
{
    ARCGIS_PORTAL_LICENSE,
    ARCGIS_PORTAL_FEDERATION;

    /**
     * The mode of that name, ignoring case; ARCGIS_PORTAL_LICENSE, the default mode of a portal,
     * when the name is null or names no mode.
     */
    public static ArcGISPortalMode fromString(String name)
    {
        if (name != null)
        {
            for (ArcGISPortalMode mode : values())
            {
                if (mode.name().equalsIgnoreCase(name.trim()))
                {
                    return mode;
                }
            }
        }
        return ARCGIS_PORTAL_LICENSE;
    }
}
