/*
 * Turns a platform service's JSON definition into a PlatformService object. create reads the type
 * name, picks the matching implementation and passes the whole definition to that implementation's
 * initialize before returning it. Callers reach the single shared instance through getInstance.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * Makes platform services from their JSON definitions. The definition names the service's
 * {@link PlatformServiceType} under {@link #TYPE}.
 */
public final class PlatformServiceFactory
{
    public static final String TYPE = "type";

    private static final PlatformServiceFactory instance = new PlatformServiceFactory();

    private PlatformServiceFactory()
    {
    }

    public static PlatformServiceFactory getInstance()
    {
        return instance;
    }

    public PlatformService create(JSONObject config) throws AdminException
    {
        PlatformServiceType type;
        try
        {
            // valueOf needs the exact constant name, so "MESSAGE_BUS" works but "message_bus" or a
            // missing key does not. Either failure is rethrown as an AdminException.
            type = PlatformServiceType.valueOf(config.getString(TYPE));
        }
        catch (Exception e)
        {
            throw new AdminException(e);
        }
        PlatformService service;
        switch (type)
        {
            case MESSAGE_BUS:
                service = new RabbitMQ();
                break;
            case COMPUTE_PLATFORM:
                service = new Spark();
                break;
            // Reached only by a constant added to PlatformServiceType without a case here.
            default:
                throw new AdminException("Unknown platform service type: " + type);
        }
        service.initialize(config);
        return service;
    }
}
