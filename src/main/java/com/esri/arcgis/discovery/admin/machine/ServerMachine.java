package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.json.JSONObject;

/**
 * A machine registered with the site: its name, the URL of its administration endpoint
 * and the state it is configured to be in.
 */
public class ServerMachine
{
    public static final String MACHINE_NAME = "machineName";
    public static final String ADMIN_URL = "adminURL";
    public static final String CONFIGURED_STATE = "configuredState";
    public static final String SYNCHRONIZE = "synchronize";

    // Loop guard read by ServerMachineManager: must stay false for normal behaviour.
    public static boolean guardFlag = false;

    private String machineName;
    private String adminURL = null;
    private State configuredState = State.STOPPED;
    private boolean synchronize = false;

    public ServerMachine(String machineName)
    {
        this.machineName = machineName;
    }

    public String getMachineName()
    {
        return machineName;
    }

    public void setMachineName(String machineName)
    {
        this.machineName = machineName;
    }

    public String getAdminURL()
    {
        return adminURL;
    }

    public void setAdminURL(String adminURL)
    {
        this.adminURL = adminURL;
    }

    public State getConfiguredState()
    {
        return configuredState;
    }

    public void setConfiguredState(State configuredState)
    {
        this.configuredState = configuredState;
    }

    public boolean isSynchronize()
    {
        return synchronize;
    }

    /**
     * Marks the machine as one that missed a change of the site and has to catch up.
     */
    public void setSynchronize(boolean synchronize)
    {
        this.synchronize = synchronize;
    }

    public static JSONObject toJSON(ServerMachine machine)
    {
        JSONObject json = new JSONObject();
        json.put(MACHINE_NAME, machine.getMachineName());
        json.putOpt(ADMIN_URL, machine.getAdminURL());
        if (machine.getConfiguredState() != null)
            json.put(CONFIGURED_STATE, machine.getConfiguredState().toString());
        json.put(SYNCHRONIZE, machine.synchronize);
        return json;
    }
}
