package com.esri.arcgis.discovery.admin.rediscovery.actors;

/**
 * The actor of a geoprocessing service. Its requests are run by service hosts as those of any
 * other service.
 */
public class GPServiceActor extends GenericServiceActor
{
    public GPServiceActor(String folderName, String serviceName, String serviceType)
    {
        super(folderName, serviceName, serviceType);
    }
}
