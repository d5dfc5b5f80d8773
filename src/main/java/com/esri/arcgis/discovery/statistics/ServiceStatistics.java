/*
 * Aggregates request statistics across samples, machines or time spans: the counters add field by
 * field, and each Statistic keeps count, sum and maximum rather than an average, so the mean stays
 * exact after merging. StatisticsReader builds one instance per record and folds later records of
 * the same slice into the first with include. The public copy constructor copies both Statistic
 * objects, so including into the copy leaves the source unchanged.
 */
package com.esri.arcgis.discovery.statistics;

/**
 * Request statistics of a service over a span of time: request counts, response times
 * (milliseconds) and running instances.
 */
public class ServiceStatistics
{
    /**
     * Count, sum and largest of a series of values.
     */
    public static class Statistic
    {
        private long count = 0;
        private double sum = 0;
        private double maximum = 0;

        Statistic()
        {
        }

        Statistic(long count, double sum, double maximum)
        {
            this.count = count;
            this.sum = sum;
            this.maximum = maximum;
        }

        Statistic(Statistic other)
        {
            // Copies the three numbers, so later include calls on either object do not affect the
            // other.
            this(other.count, other.sum, other.maximum);
        }

        public long getCount()
        {
            return count;
        }

        public double getMaximum()
        {
            return maximum;
        }

        /** The mean value; 0 when there are no values. */
        public double average()
        {
            return count == 0 ? 0 : sum / count;
        }

        void include(Statistic other)
        {
            // An empty series adds nothing, and skipping it keeps its placeholder maximum of 0
            // from competing with real values.
            if (other.count == 0)
                return;
            // An empty series' maximum of 0 is only a placeholder, so the other's is taken even
            // when smaller; merging (2, 30, 20) into an empty series gives (2, 30, 20), and then
            // merging (1, 50, 50) gives (3, 80, 50), whose average is 26.67.
            maximum = count == 0 ? other.maximum : Math.max(maximum, other.maximum);
            count += other.count;
            sum += other.sum;
        }
    }

    private int totalRequests = 0;
    private int failedRequests = 0;
    private int usageTimedoutRequests = 0;
    private int waitTimedoutRequests = 0;
    /**
     * The reference is final, but include changes the object in place, and the getter hands out
     * this same object.
     */
    private final Statistic responseTimes;
    private final Statistic runningInstances;

    ServiceStatistics(int totalRequests, int failedRequests, int usageTimedoutRequests, int waitTimedoutRequests,
        Statistic responseTimes, Statistic runningInstances)
    {
        this.totalRequests = totalRequests;
        this.failedRequests = failedRequests;
        this.usageTimedoutRequests = usageTimedoutRequests;
        this.waitTimedoutRequests = waitTimedoutRequests;
        this.responseTimes = responseTimes;
        this.runningInstances = runningInstances;
    }

    public ServiceStatistics(ServiceStatistics other)
    {
        this(other.totalRequests, other.failedRequests, other.usageTimedoutRequests, other.waitTimedoutRequests,
            new Statistic(other.responseTimes), new Statistic(other.runningInstances));
    }

    public int getTotalRequests()
    {
        return totalRequests;
    }

    public int getFailedRequests()
    {
        return failedRequests;
    }

    public int getUsageTimedoutRequests()
    {
        return usageTimedoutRequests;
    }

    public int getWaitTimedoutRequests()
    {
        return waitTimedoutRequests;
    }

    public Statistic getResponseTimesStatistic()
    {
        return responseTimes;
    }

    public Statistic getRunningInstancesStatistic()
    {
        return runningInstances;
    }

    /**
     * Adds another span's or machine's statistics to these.
     */
    public void include(ServiceStatistics other)
    {
        totalRequests += other.totalRequests;
        failedRequests += other.failedRequests;
        usageTimedoutRequests += other.usageTimedoutRequests;
        waitTimedoutRequests += other.waitTimedoutRequests;
        // Relies on Statistic.include skipping empty series, so a sample with no responses keeps
        // the existing maximum.
        responseTimes.include(other.responseTimes);
        runningInstances.include(other.runningInstances);
    }
}
