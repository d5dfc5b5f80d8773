package com.esri.arcgis.discovery.admin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the administration component, read once from admin.properties beside this class.
 */
public final class AdminProperties
{
    private static final Properties PROPERTIES = load();

    private AdminProperties()
    {
    }

    /**
     * Returns the value of a setting, or null if there is none.
     */
    public static String get(String key)
    {
        return PROPERTIES.getProperty(key);
    }

    private static Properties load()
    {
        Properties props = new Properties();
        try (InputStream in = AdminProperties.class.getResourceAsStream("admin.properties"))
        {
            if (in != null)
            {
                props.load(in);
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot read admin.properties", e);
        }
        return props;
    }
}
