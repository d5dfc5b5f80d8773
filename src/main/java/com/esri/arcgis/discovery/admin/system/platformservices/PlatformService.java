package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A service the site runs beside its GIS services on each machine (a message bus, a compute
 * platform). It is made from its JSON definition (initialize) and started and stopped on the local
 * machine.
 */
public interface PlatformService
{
    /** Takes the service's JSON definition. */
    void initialize(JSONObject config);

    String getId();

    String getProvider();

    PlatformServiceType getType();

    boolean supportsStart();

    boolean supportsStop();

    /** Starts the service on this machine and returns the state it reached. */
    State start() throws AdminException;

    /** Stops the service on this machine and returns the state it reached. */
    State stop() throws AdminException;

    /** The state of the service on this machine. */
    State status() throws AdminException;

    /** The service's JSON definition. */
    JSONObject toJSON(Object... args);
}
