package com.esri.arcgis.discovery.util;

import java.lang.management.ManagementFactory;

/**
 * Facts about the machine's resources.
 */
public class ResourceUtilizationUtil
{
    /** Units for memory sizes (powers of 1024). */
    public enum STORAGE_UNIT
    {
        GIGABYTE(1024L * 1024L * 1024L);

        private final long bytes;

        STORAGE_UNIT(long bytes)
        {
            this.bytes = bytes;
        }
    }

    /** Physical memory of the machine in the unit, rounded down. */
    public static long getTotalMemory(STORAGE_UNIT unit)
    {
        com.sun.management.OperatingSystemMXBean os =
            (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return os.getTotalMemorySize() / unit.bytes;
    }

    /** Processors available to this JVM. */
    public static int getNumberOfCores()
    {
        return Runtime.getRuntime().availableProcessors();
    }
}
