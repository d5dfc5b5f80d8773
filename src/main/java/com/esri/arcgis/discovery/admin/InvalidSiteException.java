package com.esri.arcgis.discovery.admin;

/**
 * Thrown when the machine belongs to no configured site.
 */
public class InvalidSiteException extends AdminException
{
    private static final long serialVersionUID = 1L;

    public InvalidSiteException()
    {
        super("The machine is not part of a configured site.");
    }
}
