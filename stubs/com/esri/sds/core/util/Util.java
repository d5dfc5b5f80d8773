// Stand-in for the spatial data-store product's library (a separate product that cannot be had
// here): it reads the service definition a request gives, and gives that definition back as it is.
package com.esri.sds.core.util;

import com.esri.sds.util.JavaSDSException;

public class Util
{
    public static Object getInputServiceDefinition(String serviceDefinition) throws JavaSDSException
    {
        return serviceDefinition;
    }
}
