package com.esri.arcgis.discovery.admin.system;

/**
 * The kinds of server directories a site registers.
 */
public enum ServerDirectoryType
{
    CACHE,
    INDEX,
    INPUT,
    JOBREGISTRY,
    JOBS,
    KML,
    OUTPUT,
    SYSTEM,
    UPLOADS;

    /**
     * Whether a directory of this type may already belong to another site (only caches may be
     * shared); a directory of any other type is refused when it carries another site's stamp.
     */
    public boolean isSharable()
    {
        return this == CACHE;
    }
}
