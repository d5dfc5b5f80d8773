package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The table of a deployed service on this machine: a text file with one line per instance the service has
 * tried to start, holding the instance's context id (empty when it has none). The tables live in the folder
 * "running" of the runtime directory, one file per service named FOLDER_NAME.TYPE (FOLDER "root" for the
 * root folder).
 *
 * Also keeps, for this JVM, whether the services of this machine are known to have started.
 */
public class EJBRunningTable
{
    /** Folder of the tables in the runtime directory. */
    private static final String TABLES_DIR = "running";

    private static volatile boolean servicesStarted = false;

    private final File tableFile;

    public EJBRunningTable(String folder, String serviceName, String serviceType, String runtimeDir)
    {
        String folderPart = (folder == null || folder.isEmpty() || folder.equals("/")) ? "root" : folder;
        String name = FileUtil.getNormalizedFileName(folderPart + "_" + serviceName + "." + serviceType);
        tableFile = new File(runtimeDir + File.separator + TABLES_DIR, name);
    }

    public static boolean areServicesStarted()
    {
        return servicesStarted;
    }

    public static void setServicesStarted(boolean started)
    {
        servicesStarted = started;
    }

    /** Deletes the tables of all services under the runtime directory and forgets that services started. */
    public static void clean(String runtimeDir)
    {
        FileUtil.deleteDir(runtimeDir + File.separator + TABLES_DIR);
        servicesStarted = false;
    }

    /** Creates the table empty (an existing one is emptied). */
    public void createTable() throws IOException
    {
        FileUtil.writeStringToFile(tableFile.getPath(), "", true);
    }

    public void deleteTable()
    {
        tableFile.delete();
    }

    /** The context ids recorded in the table; none when it does not exist. */
    public String[] getContextIDs() throws IOException
    {
        List<String> ids = new ArrayList<String>();
        for (String line : lines())
        {
            if (!line.trim().isEmpty())
            {
                ids.add(line.trim());
            }
        }
        return ids.toArray(new String[0]);
    }

    /** How many instance starts the table records; 0 when it does not exist. */
    public int getNumAttempts() throws IOException
    {
        return lines().size();
    }

    private List<String> lines() throws IOException
    {
        if (!tableFile.isFile())
        {
            return new ArrayList<String>();
        }
        return Files.readAllLines(tableFile.toPath(), StandardCharsets.UTF_8);
    }
}
