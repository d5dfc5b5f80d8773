// Stand-in for the spatial data-store product's library (a separate product that cannot be had
// here): its creation of feature services. The stand-in holds no feature services, so there is
// nothing to make: it returns without error.
package com.esri.sds.core;

import com.esri.sds.util.JavaSDSException;

public class AdminServicesResource
{
    public void createFeatureService(String folderName, String serviceDefinition) throws JavaSDSException
    {
    }
}
