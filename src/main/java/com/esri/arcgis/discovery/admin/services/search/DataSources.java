package com.esri.arcgis.discovery.admin.services.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The data paths registered with a search service.
 */
public class DataSources
{
    /**
     * The file form of one registered data source, for MessageFormat:
     * {0} source kind, {1} canonical path, {2} recursive, {3} enabled.
     */
    public static final String dataSourceXmlFormat =
        "<DataSource><Kind>{0}</Kind><Path>{1}</Path><Recursive>{2}</Recursive><Enabled>{3}</Enabled></DataSource>";

    private final List<String> dataPaths;

    public DataSources(Collection<String> dataPaths)
    {
        this.dataPaths = Collections.unmodifiableList(new ArrayList<String>(dataPaths));
    }

    public Collection<String> getDataPaths()
    {
        return dataPaths;
    }
}
