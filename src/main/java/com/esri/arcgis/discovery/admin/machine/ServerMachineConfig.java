/*
 * Holds one machine's local settings and converts them to and from JSON. toJSON writes every field
 * except a null certificate alias. fromJSONString falls back to a default for each absent key: no
 * ports, startup time 0, no alias, heap 0 and SSL off. getAllPorts hands out the live map, so
 * ServerMachineConfigurator.configure reassigns ports in place before writing the config.
 */
package com.esri.arcgis.discovery.admin.machine;

import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The local settings of one machine of the site: the ports its processes listen on,
 * its web server's certificate, heap size and SSL use, and when its server last started.
 */
public class ServerMachineConfig
{
    public static final String MACHINE_NAME = "machineName";
    public static final String PORTS = "ports";
    public static final String SERVER_STARTUP_TIME = "serverStartupTime";
    public static final String WEB_SERVER_CERTIFICATE_ALIAS = "webServerCertificateAlias";
    public static final String WEB_SERVER_MAX_HEAP_SIZE = "webServerMaxHeapSize";
    public static final String SSL_ENABLED = "sslEnabled";

    private String machineName;
    /**
     * Insertion order decides which of two clashing ports moves when configure assigns free ports.
     * For example, with A=4000 and B=4000 and nothing else in use, A keeps 4000 and B moves to
     * 4001.
     */
    private Map<String, Integer> ports = new LinkedHashMap<String, Integer>();
    private long serverStartupTime = 0;
    private String webServerCertificateAlias = null;
    // 0 leaves the web server's heap as it is (ServerMachineManager.editServerMachineLocal)
    private int webServerMaxHeapSize = 0;
    private boolean sslEnabled = false;

    public ServerMachineConfig(String machineName)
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

    /**
     * The ports of this machine by name.
     */
    public Map<String, Integer> getAllPorts()
    {
        return ports;
    }

    public long getServerStartupTime()
    {
        return serverStartupTime;
    }

    public void setServerStartupTime(long serverStartupTime)
    {
        this.serverStartupTime = serverStartupTime;
    }

    public String getWebServerCertificateAlias()
    {
        return webServerCertificateAlias;
    }

    public void setWebServerCertificateAlias(String webServerCertificateAlias)
    {
        this.webServerCertificateAlias = webServerCertificateAlias;
    }

    public int getWebServerMaxHeapSize()
    {
        return webServerMaxHeapSize;
    }

    public boolean isSSLEnabled()
    {
        return sslEnabled;
    }

    public void setSSLEnabled(boolean sslEnabled)
    {
        this.sslEnabled = sslEnabled;
    }

    public static JSONObject toJSON(ServerMachineConfig config)
    {
        JSONObject json = new JSONObject();
        json.put(MACHINE_NAME, config.getMachineName());
        json.put(PORTS, new JSONObject(config.getAllPorts()));
        json.put(SERVER_STARTUP_TIME, config.getServerStartupTime());
        // A null alias is left out, and fromJSONString reads the missing key back as null.
        json.putOpt(WEB_SERVER_CERTIFICATE_ALIAS, config.getWebServerCertificateAlias());
        json.put(WEB_SERVER_MAX_HEAP_SIZE, config.getWebServerMaxHeapSize());
        json.put(SSL_ENABLED, config.isSSLEnabled());
        return json;
    }

    public static ServerMachineConfig fromJSONString(String jsonString)
    {
        JSONObject json = new JSONObject(jsonString);
        // A missing machine name stays null; it does not default to this host.
        ServerMachineConfig config = new ServerMachineConfig(json.optString(MACHINE_NAME, null));
        JSONObject ports = json.optJSONObject(PORTS);
        if (ports != null)
        {
            Iterator<String> names = ports.keys();
            while (names.hasNext())
            {
                String name = names.next();
                config.ports.put(name, ports.getInt(name));
            }
        }
        // A missing startup time reads as 0, the same value a newly constructed config has.
        config.serverStartupTime = json.optLong(SERVER_STARTUP_TIME, 0);
        config.webServerCertificateAlias = json.optString(WEB_SERVER_CERTIFICATE_ALIAS, null);
        config.webServerMaxHeapSize = json.optInt(WEB_SERVER_MAX_HEAP_SIZE, 0);
        config.sslEnabled = json.optBoolean(SSL_ENABLED, false);
        return config;
    }
}
