/*
 * Counts this machine's physical cores once, when the class loads, and hands the count out through
 * a single shared instance. The count comes from the Linux cpuinfo file. Where that file is
 * missing, unreadable or lists no core ids, the JVM's logical processor count is used instead.
 */
package com.esri.arcgis.discovery.admin.machine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The hardware of this machine, as far as the admin needs it.
 */
public class HardwareConfiguration
{
    private static final String CPU_INFO = "/proc/cpuinfo";
    private static final HardwareConfiguration instance = new HardwareConfiguration();

    private final int physicalProcessorCount;

    private HardwareConfiguration()
    {
        this.physicalProcessorCount = countPhysicalProcessors();
    }

    public static HardwareConfiguration getInstance()
    {
        return instance;
    }

    /**
     * The number of physical cores (hyper-threads not counted); the number of logical
     * processors where the system does not tell them apart.
     */
    public int getPhysicalProcessorCount()
    {
        return physicalProcessorCount;
    }

    private static int countPhysicalProcessors()
    {
        int logical = Runtime.getRuntime().availableProcessors();
        File cpuInfo = new File(CPU_INFO);
        if (!cpuInfo.isFile())
            return logical;
        try
        {
            List<String> lines = Files.readAllLines(cpuInfo.toPath(), StandardCharsets.UTF_8);
            Set<String> cores = new HashSet<String>();
            // Each processor's physical id line comes before its core id line, so each core is
            // keyed by the last physical id seen. For example, socket 0 core 1 and socket 1 core 1
            // give "0/1" and "1/1", which is two cores, while a hyper-thread repeating "0/1"
            // counts once.
            String physicalId = "";
            for (String line : lines)
            {
                int colon = line.indexOf(':');
                if (colon < 0)
                    continue;
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (key.equals("physical id"))
                    physicalId = value;
                else if (key.equals("core id"))
                    cores.add(physicalId + "/" + value);
            }
            if (cores.isEmpty())
                return logical;
            // Capped at the logical count, so the result never exceeds the processors the JVM may
            // use.
            return Math.min(cores.size(), logical);
        }
        catch (Exception e)
        {
            return logical;
        }
    }
}
