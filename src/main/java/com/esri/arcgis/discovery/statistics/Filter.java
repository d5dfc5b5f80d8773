package com.esri.arcgis.discovery.statistics;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Limits a statistics query to some machines; no machine names means all machines.
 */
public class Filter
{
    private final Set<String> machineNames;

    public Filter(Collection<String> machineNames)
    {
        this.machineNames = machineNames == null
            ? Collections.<String>emptySet()
            : Collections.unmodifiableSet(new HashSet<String>(machineNames));
    }

    public Set<String> getMachineNames()
    {
        return machineNames;
    }
}
