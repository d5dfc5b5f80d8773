package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.KeyUtil;

/**
 * Helpers for connection strings of the form KEY=VALUE;KEY=VALUE.
 */
public class PublishingToolsUtil
{
    /**
     * Encrypts the values of the entries whose key holds "PASSWORD" (any case) with the installation's key;
     * the encrypted values start with Cryptographer.PREFIX, and values that already do are left as they are.
     */
    public static String encryptConnectionString(String connectionString)
    {
        String[] entries = connectionString.split(";", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.length; i++)
        {
            String entry = entries[i];
            int eq = entry.indexOf('=');
            if (eq > 0)
            {
                String key = entry.substring(0, eq);
                String value = entry.substring(eq + 1);
                if (key.toUpperCase().contains("PASSWORD") && !value.isEmpty() && !value.startsWith(Cryptographer.PREFIX))
                {
                    entry = key + "=" + KeyUtil.encryptKey(value, true);
                }
            }
            if (i > 0)
            {
                sb.append(';');
            }
            sb.append(entry);
        }
        return sb.toString();
    }
}
