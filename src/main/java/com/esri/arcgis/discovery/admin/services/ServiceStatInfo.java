/*
 * Holds one service's instance counters, which a caller fills through the setters, either for one
 * machine or for the service as a whole. To get a total, a caller starts from one object and calls
 * add once for each machine's object. add skips a null source or one whose statistics are
 * unavailable, and otherwise adds all seven counters. The target's identity fields, machine name
 * and availability flag are left as they were.
 */
package com.esri.arcgis.discovery.admin.services;

/**
 * Instance counts of a service, on one machine or summed over several.
 */
public class ServiceStatInfo
{
    private String folderName;
    private String serviceName;
    private String serviceType;
    /**
     * Null until a caller sets it, so a summed object can keep null to stand for several machines.
     */
    private String machineName = null;
    /**
     * Starts true, so a new object counts as available until a caller marks it otherwise; add
     * checks only the source's flag, never its own.
     */
    private boolean statisticsAvailable = true;
    private long max = 0;
    private long busy = 0;
    private long free = 0;
    private long notCreated = 0;
    private long initializing = 0;
    private long transactions = 0;
    private long totalBusyTime = 0;

    public ServiceStatInfo(String folderName, String serviceName, String serviceType)
    {
        this.folderName = folderName;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
    }

    public String getFolderName()
    {
        return folderName;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public String getServiceType()
    {
        return serviceType;
    }

    public String getMachineName()
    {
        return machineName;
    }

    public void setMachineName(String machineName)
    {
        this.machineName = machineName;
    }

    public boolean isStatisticsAvailable()
    {
        return statisticsAvailable;
    }

    public void setStatisticsAvailable(boolean statisticsAvailable)
    {
        this.statisticsAvailable = statisticsAvailable;
    }

    public long getMax()
    {
        return max;
    }

    public void setMax(long max)
    {
        this.max = max;
    }

    public long getBusy()
    {
        return busy;
    }

    public void setBusy(long busy)
    {
        this.busy = busy;
    }

    public long getFree()
    {
        return free;
    }

    public void setFree(long free)
    {
        this.free = free;
    }

    public long getNotCreated()
    {
        return notCreated;
    }

    public void setNotCreated(long notCreated)
    {
        this.notCreated = notCreated;
    }

    public long getInitializing()
    {
        return initializing;
    }

    public void setInitializing(long initializing)
    {
        this.initializing = initializing;
    }

    public long getTransactions()
    {
        return transactions;
    }

    public void setTransactions(long transactions)
    {
        this.transactions = transactions;
    }

    public long getTotalBusyTime()
    {
        return totalBusyTime;
    }

    public void setTotalBusyTime(long totalBusyTime)
    {
        this.totalBusyTime = totalBusyTime;
    }

    /**
     * Adds the counts of another machine's statistics to these; statistics that were not
     * available add nothing.
     */
    public void add(ServiceStatInfo other)
    {
        // Skipping here means an unavailable machine adds zero rather than whatever stale counts
        // its object still holds.
        if (other == null || !other.isStatisticsAvailable())
            return;
        // Plain long addition with no overflow check; e.g. a target that started at 0, after
        // adding machines with max 4 and 6, holds max 10.
        this.max += other.max;
        this.busy += other.busy;
        this.free += other.free;
        this.notCreated += other.notCreated;
        this.initializing += other.initializing;
        this.transactions += other.transactions;
        this.totalBusyTime += other.totalBusyTime;
    }
}
