package com.esri.arcgis.discovery.admin.security.portal;

import com.esri.arcgis.discovery.admin.security.Role;
import com.esri.arcgis.discovery.json.JSONArray;

import java.util.List;

/**
 * The roles every portal has: its organization's members, personal accounts and anonymous callers.
 * The "AsString" methods give role lists as names joined by commas.
 */
public enum ArcGISPortalRole
{
    Anonymous,
    Organization,
    Personal;

    private static final String SEPARATOR = ",";

    public static long getRolesCount()
    {
        return values().length;
    }

    /**
     * The built-in role of that name, ignoring case, or null.
     */
    public static Role getRole(String name)
    {
        for (ArcGISPortalRole role : values())
        {
            if (role.name().equalsIgnoreCase(name))
            {
                return new Role(role.name());
            }
        }
        return null;
    }

    /**
     * Adds every built-in role to the list.
     */
    public static void getRoles(List<Role> roles)
    {
        for (ArcGISPortalRole role : values())
        {
            roles.add(new Role(role.name()));
        }
    }

    /**
     * The names of the built-in roles.
     */
    public static String getRolesAsString()
    {
        StringBuilder sb = new StringBuilder();
        for (ArcGISPortalRole role : values())
        {
            append(sb, role.name());
        }
        return sb.toString();
    }

    /**
     * The given group ids, followed by the names of the built-in roles.
     */
    public static String getRolesAsString(JSONArray groupIDs)
    {
        StringBuilder sb = new StringBuilder();
        if (groupIDs != null)
        {
            for (int i = 0; i < groupIDs.length(); i++)
            {
                append(sb, groupIDs.optString(i));
            }
        }
        append(sb, getRolesAsString());
        return sb.toString();
    }

    /**
     * The given role names that start with the prefix (ignoring case).
     */
    public static String getFilteredRolesAsString(List<String> roleNames, String prefix)
    {
        StringBuilder sb = new StringBuilder();
        String lowerPrefix = prefix == null ? "" : prefix.toLowerCase();
        for (String name : roleNames)
        {
            if (name != null && name.toLowerCase().startsWith(lowerPrefix))
            {
                append(sb, name);
            }
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String name)
    {
        if (name == null || name.isEmpty())
        {
            return;
        }
        if (sb.length() > 0)
        {
            sb.append(SEPARATOR);
        }
        sb.append(name);
    }
}
