package com.esri.arcgis.discovery.util;

/**
 * The name this machine goes by in a site.
 */
public class AGSIPUtil
{
    /**
     * Fully qualified name of this machine, as {@link IPUtil#getFQLocalHost()} finds it, in the upper
     * case that a site keeps its machine names in.
     */
    public static String getFQLocalHost()
    {
        return IPUtil.getFQLocalHost().toUpperCase();
    }
}
