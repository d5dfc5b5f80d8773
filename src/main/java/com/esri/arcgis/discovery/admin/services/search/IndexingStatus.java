package com.esri.arcgis.discovery.admin.services.search;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The indexing status of a search service, as the name/value pairs of its status file.
 */
public class IndexingStatus
{
    private final Map<String, String> properties;

    public IndexingStatus(Map<String, String> properties)
    {
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<String, String>(properties));
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }
}
