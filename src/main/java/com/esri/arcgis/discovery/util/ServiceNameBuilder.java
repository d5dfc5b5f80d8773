package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.admin.AdminException;

import java.util.Locale;

/**
 * Builds and checks the names of services.
 *
 * A folder that is null, empty or "/" is the root folder.
 * Classic name: [folder/]name.type   (used in file paths and log messages)
 * Fully qualified name: [folder/]name/type   (used as the key of a running service)
 */
public class ServiceNameBuilder
{
    /** Longest service or folder name accepted. */
    private static final int MAX_NAME_LENGTH = 120;

    public static String buildClassicFQServiceName(String folder, String name, String type)
    {
        return folderPrefix(folder) + name + "." + type;
    }

    public static String buildFQServiceName(String folder, String name, String type)
    {
        return folderPrefix(folder) + name + "/" + type;
    }

    /** The fully qualified name in lower case, for maps whose keys ignore case. */
    public static String buildFQServiceNameKey(String folder, String name, String type)
    {
        return buildFQServiceName(folder, name, type).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Splits a classic name into { folder, name, type }; the folder is "/" for the root folder.
     */
    public static String[] splitClassicFQServiceName(String classicName)
    {
        String folder = "/";
        String rest = classicName;
        int slash = classicName.lastIndexOf('/');
        if (slash >= 0)
        {
            if (slash > 0)
            {
                folder = classicName.substring(0, slash);
            }
            rest = classicName.substring(slash + 1);
        }
        int dot = rest.lastIndexOf('.');
        if (dot < 0)
        {
            throw new IllegalArgumentException("Not a service name of the form [folder/]name.type: " + classicName);
        }
        return new String[] { folder, rest.substring(0, dot), rest.substring(dot + 1) };
    }

    /** Throws when the service name is empty, too long, or holds other than letters, digits and '_'. */
    public static void validateServiceName(String name) throws AdminException
    {
        validateName(name, "service");
    }

    /** Throws when the folder name (root allowed) is too long or holds other than letters, digits and '_'. */
    public static void validateFolderName(String folder) throws AdminException
    {
        if (isRoot(folder))
        {
            return;
        }
        validateName(folder, "folder");
    }

    private static void validateName(String name, String what) throws AdminException
    {
        if (name == null || name.isEmpty())
        {
            throw new AdminException("The " + what + " name must not be empty.");
        }
        if (name.length() > MAX_NAME_LENGTH)
        {
            throw new AdminException("The " + what + " name '" + name + "' is longer than " + MAX_NAME_LENGTH + " characters.");
        }
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_')
            {
                throw new AdminException("The " + what + " name '" + name + "' may hold only letters, digits and '_'.");
            }
        }
    }

    private static boolean isRoot(String folder)
    {
        return folder == null || folder.isEmpty() || folder.equals("/");
    }

    private static String folderPrefix(String folder)
    {
        return isRoot(folder) ? "" : folder + "/";
    }
}
