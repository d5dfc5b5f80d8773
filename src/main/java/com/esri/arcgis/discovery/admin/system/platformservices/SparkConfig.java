package com.esri.arcgis.discovery.admin.system.platformservices;

import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes the configuration file the Spark master reads when Spark starts it on this machine.
 */
final class SparkConfig
{
    /** The master's configuration file, under the runtime directory. */
    static final String CONF_FILE = Paths.get("spark", "conf", "spark-defaults.conf").toString();

    private SparkConfig()
    {
    }

    /**
     * Writes the master's configuration file, unless it exists and is to be preserved.
     *
     * @param webUiEnabled whether the master serves its web user interface
     * @param preserveSparkConf keep an existing file as it is
     */
    static void configSparkMaster(boolean webUiEnabled, boolean preserveSparkConf) throws IOException
    {
        File confFile = new File(PathFinder.getRuntimeDir(false), CONF_FILE);
        if (preserveSparkConf && confFile.exists())
        {
            return;
        }
        File confDir = confFile.getParentFile();
        if (!confDir.isDirectory() && !confDir.mkdirs())
        {
            throw new IOException("Cannot create " + confDir.getAbsolutePath());
        }
        String content = "spark.ui.enabled " + webUiEnabled + System.lineSeparator();
        Files.write(confFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
