package com.esri.arcgis.discovery.util;

import java.io.File;

/**
 * Finds the directories of an installation.
 *
 * Every directory derives from ONE install root:
 *   the system property  discovery.home
 *   else the environment variable  DISCOVERY_HOME
 *   else the folder  discovery-home  under java.io.tmpdir.
 * So a run that sets -Ddiscovery.home=/some/dir works in a folder of its own.
 *
 * Methods taking a boolean "create" make the directory (and its parents) when it is true.
 */
public class PathFinder
{
    /** System property naming the install root. */
    private static final String HOME_PROPERTY = "discovery.home";

    /** Environment variable naming the install root when the system property is not set. */
    private static final String HOME_ENV = "DISCOVERY_HOME";

    /**
     * Returns the install root: the system property, else the environment variable, else a folder under
     * java.io.tmpdir.
     */
    public static String getArcGISHomeDir()
    {
        String home = System.getProperty(HOME_PROPERTY);
        if (home == null || home.trim().isEmpty())
        {
            home = System.getenv(HOME_ENV);
        }
        if (home == null || home.trim().isEmpty())
        {
            home = System.getProperty("java.io.tmpdir") + File.separator + "discovery-home";
        }
        return new File(home.trim()).getAbsolutePath();
    }

    public static String getEtcDir(boolean create)
    {
        return dir(create, "etc");
    }

    public static String getEtcScriptsDir(boolean create)
    {
        return dir(create, "etc", "scripts");
    }

    public static String getArcGISLibDir(boolean create)
    {
        return dir(create, "lib");
    }

    public static String getAutoDeployDir(boolean create)
    {
        return dir(create, "autodeploy");
    }

    public static String getRuntimeDir(boolean create)
    {
        return dir(create, "runtime");
    }

    public static String getPidsDir(boolean create)
    {
        return dir(create, "runtime", "pids");
    }

    public static String getUsrExtnDir(boolean create)
    {
        return dir(create, "usr", "extensions");
    }

    public static String getWebServerHomeDir(boolean create)
    {
        return dir(create, "webserver");
    }

    /** Folder of the app server's own files (for example its run files). */
    public static String getAppServerDir()
    {
        return dir(false, "appserver");
    }

    /** Folder of the web application that shows the manager pages. */
    public static String getManagerWebappHome()
    {
        return getWebServerHomeDir(false) + File.separator + "webapps" + File.separator + "manager";
    }

    public static String getXmlSchemaDir()
    {
        return dir(false, "xmlschema");
    }

    /** Folder of the XML support registry with the given name (the registry root when the name is empty). */
    public static String getXmlSupportRegistryPath(String name)
    {
        return child(dir(false, "xmlsupport"), name);
    }

    /** Folder of the licence key codes of the given version (the key-codes root when the version is empty). */
    public static String getKeyCodesDir(String version)
    {
        return child(dir(false, "license"), version);
    }

    public static String getDefaultLogHomeDir()
    {
        return dir(false, "logs");
    }

    /** The folder logs are written to; it is the default log folder. */
    public static String getLogHomeDir()
    {
        return getDefaultLogHomeDir();
    }

    public static String getDefaultStatsDir()
    {
        return dir(false, "logs", "statistics");
    }

    /** Path of the pkill program (taskkill on Windows); the bare name when it is not found in the usual places. */
    public static String getPathToPkillExe()
    {
        if (OSUtil.isWindows())
        {
            return "taskkill";
        }
        String[] candidates = { "/usr/bin/pkill", "/bin/pkill", "/usr/local/bin/pkill" };
        for (String candidate : candidates)
        {
            if (new File(candidate).canExecute())
            {
                return candidate;
            }
        }
        return "pkill";
    }

    private static String dir(boolean create, String... parts)
    {
        File file = new File(getArcGISHomeDir());
        for (String part : parts)
        {
            file = new File(file, part);
        }
        if (create && !file.isDirectory())
        {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    private static String child(String parent, String name)
    {
        if (name == null || name.isEmpty())
        {
            return parent;
        }
        return parent + File.separator + name;
    }
}
