package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The statistics the machines of a site have recorded, kept in a folder:
 * {@code <folder>/<StatType name>/<machine name>/*.stats}. Each file holds one record a line (see StatisticsReader).
 */
public class StatisticsStore
{
    static final String FILE_SUFFIX = ".stats";

    private final File root;
    private Logger logger = null;

    public StatisticsStore(String directory)
    {
        this.root = new File(directory);
    }

    public void setLogger(Logger logger)
    {
        this.logger = logger;
    }

    Logger getLogger()
    {
        return logger;
    }

    /**
     * A reader for every statistics file of the given kind, ordered by machine and file name.
     */
    public List<StatisticsReader> getReaders(StatType type)
    {
        List<StatisticsReader> readers = new ArrayList<StatisticsReader>();
        File[] machineDirs = new File(root, type.name()).listFiles();
        if (machineDirs == null)
            return readers;
        Arrays.sort(machineDirs);
        for (File machineDir : machineDirs)
        {
            if (!machineDir.isDirectory())
                continue;
            File[] files = machineDir.listFiles();
            if (files == null)
                continue;
            Arrays.sort(files);
            for (File file : files)
            {
                if (file.isFile() && file.getName().endsWith(FILE_SUFFIX))
                    readers.add(new StatisticsReader(this, machineDir.getName(), file));
            }
        }
        return readers;
    }
}
