package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An extension of a service: its type, whether it is enabled, its capabilities and properties.
 */
public class Extension
{
    public static final String TYPE_NAME = "typeName";
    public static final String ENABLED = "enabled";
    public static final String CAPABILITIES = "capabilities";
    public static final String PROPERTIES = "properties";

    private String serviceType;
    private String type;
    private boolean enabled = false;
    private String capabilities = null;
    private Map<String, String> properties = new HashMap<String, String>();

    /**
     * @param serviceType type of the service the extension belongs to
     * @param type the extension's type name
     */
    public Extension(String serviceType, String type)
    {
        this.serviceType = serviceType;
        this.type = type;
    }

    /**
     * An extension of a service of the given type, read from its JSON form (see toJSON).
     */
    public Extension(String serviceType, JSONObject json)
    {
        this(serviceType, json.getString(TYPE_NAME));
        this.enabled = json.optBoolean(ENABLED, false);
        this.capabilities = json.optString(CAPABILITIES, null);
        JSONObject props = json.optJSONObject(PROPERTIES);
        if (props != null)
        {
            Iterator<String> names = props.keys();
            while (names.hasNext())
            {
                String name = names.next();
                Object value = props.get(name);
                properties.put(name, value == null ? null : value.toString());
            }
        }
    }

    public String getType()
    {
        return type;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(Boolean enabled)
    {
        this.enabled = enabled != null && enabled.booleanValue();
    }

    public String getCapabilities()
    {
        return capabilities;
    }

    public void setCapabilities(String capabilities)
    {
        this.capabilities = capabilities;
    }

    public Map<String, String> getExtensionProperties()
    {
        return properties;
    }

    public void setExtensionProperty(String name, String value)
    {
        properties.put(name, value);
    }

    /**
     * @param substituteServerDirPaths true to write server directory paths as their variables
     */
    public JSONObject toJSON(boolean substituteServerDirPaths) throws Exception
    {
        JSONObject json = new JSONObject();
        json.put(TYPE_NAME, type);
        json.putOpt(CAPABILITIES, capabilities);
        json.put(ENABLED, String.valueOf(enabled));
        if (substituteServerDirPaths)
            json.put(PROPERTIES, ServerDirectory.externalizeServerDirPaths(new JSONObject(properties)));
        else
            json.put(PROPERTIES, new JSONObject(properties));
        return json;
    }
}
