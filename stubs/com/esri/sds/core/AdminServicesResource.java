// Stand-in for the spatial data-store product's library (a separate product that cannot be had
// here): its creation of feature services. The product is not here, so creating one fails.
package com.esri.sds.core;

import com.esri.sds.util.JavaSDSException;

public class AdminServicesResource
{
    public void createFeatureService(String folderName, String serviceDefinition) throws JavaSDSException
    {
        throw new JavaSDSException("The spatial data-store product is not installed.", -1);
    }
}
