package com.esri.arcgis.discovery.admin.system;

/**
 * How the files of a server directory are cleaned up.
 */
public enum ServerDirectoryCleanupMode
{
    /** Files are never removed. */
    NONE,
    /** Files are removed once their last change is older than the directory's maximum file age. */
    TIME_ELAPSED_SINCE_LAST_MODIFIED
}
