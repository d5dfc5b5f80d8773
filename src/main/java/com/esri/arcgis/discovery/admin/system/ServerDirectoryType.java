package com.esri.arcgis.discovery.admin.system;

/**
 * The kinds of server directories a site registers.
 */
public enum ServerDirectoryType
{
    CACHE(true),
    INDEX(false),
    INPUT(false),
    JOBREGISTRY(false),
    JOBS(false),
    KML(false),
    OUTPUT(false),
    SYSTEM(false),
    UPLOADS(false);

    private final boolean sharable;

    ServerDirectoryType(boolean sharable)
    {
        this.sharable = sharable;
    }

    /**
     * Whether a directory of this type may already belong to another site (only caches may be
     * shared); a directory of any other type is refused when it carries another site's stamp.
     */
    public boolean isSharable()
    {
        return sharable;
    }
}
