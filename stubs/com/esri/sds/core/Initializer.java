// Stand-in for the spatial data-store product's library (a separate product that cannot be had
// here): its start-up and its removal of feature services. Start-up does nothing; the stand-in
// holds no feature services, so removing one has nothing to drop and returns without error.
package com.esri.sds.core;

import com.esri.sds.util.JavaSDSException;

public class Initializer
{
    /** The managers are those of the admin side that the product calls back. */
    public static void contextInitialized(int timeoutMillis, Object serviceManager, Object datasourceManager,
            Object serviceCatalog)
    {
    }

    public static void deleteFeatureService(String folderName, String serviceName, boolean dropTables)
            throws JavaSDSException
    {
    }
}
