package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.statistics.Filter;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatType;
import com.esri.arcgis.discovery.statistics.StatisticsReader;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MetricManager implements ResourceManager{

    private ConfigStore configStore = null;
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
            															PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    private long lockTimeout = Long.parseLong(AdminProperties.get(decrypt(-25576, 6990))) * 60 * 1000;
    private String metricPropertyValue = AdminProperties.get(decrypt(-25590, -20609));
    private String sitePassword;
    private static final String[] STRING_TABLE;
    private static final String[] STRING_CACHE;

    // Builds the encoded string table used by decrypt(int, int)
    static {
        String[] strings = new String[28];
        int count = 0;
        String blob = "";
        int blobLength = "".length();
        char segmentLength = '\u0017';
        int position = -1;
        int key = 96;
        boolean lastBlob = false;
        while (true) {
            if (blobLength == 0) break;
            position++;
            char[] chars = blob.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int salt;
                switch (index % 7) {
                    case 0: salt = 9; break;
                    case 1: salt = 113; break;
                    case 2: salt = 93; break;
                    case 3: salt = 60; break;
                    case 4: salt = 111; break;
                    case 5: salt = 20; break;
                    default: salt = 53; break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ salt));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((position += segmentLength) < blobLength) {
                segmentLength = blob.charAt(position);
                continue;
            }
            if (lastBlob) {
                break;
            }
            blob = "";
            blobLength = "".length();
            segmentLength = '\u0007';
            position = -1;
            key = 76;
            lastBlob = true;
        }
        STRING_TABLE = strings;
        STRING_CACHE = new String[28];
    }

    private static class InstanceHolder{
        private final static MetricManager instance = new MetricManager();
    }

    public static MetricManager getInstance(){
        return InstanceHolder.instance;
    }
    @Override
    public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
        Args.checkForNull(configStore);
        this.configStore = configStore;
        this.sitePassword = configStore.getSitePassword();
    }

    @Override
    public void refresh(ConfigStore configStore) throws AdminException {
        //Nothing to do here regarding refresh
    }

    @Override
    public void cleanup() throws AdminException {
        String marker=Metric.flowMarker();
        try {
            Metric[] metrics = configStore.getAllMetrics();
            for (Metric metric : metrics) {
                deleteMetric(metric.getMetricName());
                if(marker!=null){
                    break;
                }

            }
        } catch (AdminException adminException) {
            logger.debug(adminException.getLocalizedMessage());
            throw adminException;
        } catch (Exception exception) {
            logger.debug(exception.getLocalizedMessage());
            throw new AdminException(exception);
        }
    }

    public void deleteMetric(String metricName) throws AdminException {
        Args.checkForNull(metricName);
        try {
            configStore.acquireMetricLock(metricName, lockTimeout);
            configStore.removeMetric(metricName);
            logger.log(Level.INFO, AgsadminLogCode.METRIC_DELETE_SUCCEEDED.params(metricName));
        } catch (AdminException adminException) {
            logger.log(Level.SEVERE, AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName), adminException);
            throw adminException;
        } catch (Exception exception) {
            logger.log(Level.SEVERE, AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName), exception);
            throw new AdminException(AgsadminLogCode.METRIC_DELETE_FAILED.params(metricName), exception);
        } finally {
            if (configStore != null && metricName != null) {
                configStore.releaseMetricLock(metricName);
            }
        }
    }

    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }

    //Metric Services
    public Metric[] getAllMetrics() throws AdminException {
        try {
            return configStore.getAllMetrics();
        } catch (AdminException adminException) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, adminException);
            throw adminException;
        } catch (Exception exception) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, exception);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS, exception);
        }
    }

    public void addMetric(Metric metric) throws AdminException {
        try {
            logger.log(Level.INFO, AgsadminLogCode.CREATING_METRIC.params(metric.getMetricName()));
            saveMetric(metric, true);
            logger.log(Level.INFO, AgsadminLogCode.METRIC_CREATED.params(metric.getMetricName()));
        } catch (Exception exception) {
            LogCode logCode = AgsadminLogCode.METRIC_CREATION_FAILED.params(metric.getMetricName());
            logger.log(Level.SEVERE, logCode, exception);
            throw new AdminException(logCode, exception);
        }
    }

    private void saveMetric(Metric metric, boolean addNew) throws Exception {
        Args.checkForNull(metric);
        try {
            if (addNew && configStore.existsMetric(metric.getMetricName())) {
                String errorStr = (AgsadminLogCode.METRIC_ALREADY_EXISTS.params(metric.getMetricName())).message();
                logger.log(Level.SEVERE, AgsadminLogCode.METRIC_ALREADY_EXISTS.params(metric.getMetricName()));
                throw new Exception(errorStr);
            }
            configStore.acquireMetricLock(metric.getMetricName(), lockTimeout);
            configStore.putMetric(metric);
        } catch (AdminException dce) {
            throw dce;
        } catch (Exception e) {
            throw new AdminException(e);
        } finally {
            if (configStore != null && metric.getMetricName() != null) {
                configStore.releaseMetricLock(metric.getMetricName());
            }
        }
    }

    public Metric getMetric(String MetricName) throws AdminException {
        Args.checkForNull(MetricName);
        try {
            return configStore.getMetric(MetricName);
        } catch (AdminException adminException) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(MetricName), adminException);
            throw adminException;
        } catch (Exception exception) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(MetricName), exception);
            throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_METRIC_CONFIGURATION.params(MetricName), exception);
        }
    }


    private Metric getExistingMetric(String metricName) throws AdminException {
        Metric existingMetric = configStore.getMetric(metricName);
        if (existingMetric == null) {
            throw new AdminException(AgsadminLogCode.METRIC_DOES_NOT_EXIST.params(metricName).message());
        }
        return existingMetric;
    }

    public void updateMetric(Metric metricToBeUpdated, Metric updatedMetircConfig) throws AdminException {
        String updatedMetricName = updatedMetircConfig.getMetricName();
        try {
            getExistingMetric(metricToBeUpdated.getMetricName());
            metricToBeUpdated.setName(updatedMetricName);
            metricToBeUpdated.setSince(updatedMetircConfig.getSince());
            metricToBeUpdated.setDateRange(updatedMetircConfig.getDateFrom(), updatedMetircConfig.getDateTo());
            metricToBeUpdated.setAggregationInterval(updatedMetircConfig.getAggregationInterval());
            metricToBeUpdated.setMetadata(updatedMetircConfig.getMetadata());
            metricToBeUpdated.setMetricQueries(updatedMetircConfig.getMetricQueries());
            metricToBeUpdated.setJson(updatedMetircConfig.getJson());
            configStore.acquireMetricLock(updatedMetricName, lockTimeout);
            configStore.putMetric(metricToBeUpdated);
            logger.log(Level.INFO, AgsadminLogCode.METRIC_EDIT_SUCCEEDED.params(updatedMetricName));
        } catch (AdminException adminException) {
            logger.log(Level.SEVERE, AgsadminLogCode.METRIC_EDIT_FAILED.params(updatedMetricName), adminException);
            throw adminException;
        } catch (Exception exception) {
            logger.log(Level.SEVERE, AgsadminLogCode.METRIC_EDIT_FAILED.params(updatedMetricName), exception);
            throw new AdminException(AgsadminLogCode.METRIC_EDIT_FAILED.params(updatedMetricName), exception);
        } finally {
            if (configStore != null && updatedMetricName != null) {
                configStore.releaseMetricLock(updatedMetricName);
            }
        }
    }

    public StatConfig getStatConfig() {
        StatConfig statConfig = logger.getConfig().getStatConfig();
        try {
            statConfig = ConfigStoreFactory.getConfigStore().getLogConfig().getStatConfig();
            if(statConfig == null){
                statConfig = StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir());
            }
        } catch (Exception exception) {
            logger.debug(decrypt(-25578, 19285) + exception.getLocalizedMessage());
        }

        return statConfig;

    }

    public void updateStatConfig(StatConfig statConfig) throws AdminException {
        String marker=Metric.flowMarker();
        ServerMachine[] machines = SiteManager.getInstance().getServerMachineManager()
                .getNonSuspendedMachinesForChangeNotificationAndMarkSuspendedMachinesSyncTrue(decrypt(-25600, 14183));
        List<StatConfigUpdateTask> tasks = new ArrayList<StatConfigUpdateTask>();
        
		try {
			ConfigStore configStore = ConfigStoreFactory.getConfigStore();
	    	LogConfig localLogConfig = logger.getConfig();
	        localLogConfig.setStatConfig(statConfig);
	        configStore.putLogConfig(localLogConfig);

		} catch (Exception e) {
			AgsadminLogCode code = AgsadminLogCode.LOGSETTING_SAVE_FAIL;
			this.logger.log(Level.WARNING, code, e);
			throw new AdminException(code, e);
		}

	    String thisMachineName = decrypt(-25582, 7165);
		try {
			thisMachineName = com.esri.arcgis.discovery.util.AGSIPUtil.getFQLocalHost();
		} catch (Exception ex) {
		}

		for (ServerMachine machine : machines) {
			tasks.add(new StatConfigUpdateTask(machine, statConfig, thisMachineName));
			if(marker!=null){
				break;
			}
		}
		if (tasks.size() > 0){
			try {
				List<Future<StatConfigUpdateTask>> futures = CallableUtil.execute(tasks, 120L,TimeUnit.SECONDS);
				for (Future<StatConfigUpdateTask> future : futures) {
					try {
						StatConfigUpdateTask task = future.get();
						if (task.getException() != null) {
							if (task.machineName.equalsIgnoreCase(thisMachineName)) {
								logger.log(Level.WARNING,AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(task.machineName));
								if (marker == null) {
									continue;
								}
							}
							logger.log(Level.WARNING, AgsadminLogCode.FAILED_TO_UPDATE_LOG_SETTINGS.params(task.machineName), task.getException());
							SiteManager.getInstance().getServerMachineManager().setSynchronizeFlag(true, task.machineName);
						}

					} catch (Exception ex) {
					}
					if(marker!=null){
						break;
					}
				}
			} catch (InterruptedException ex) {
				logger.log(Level.WARNING, AgsadminLogCode.LOG_CONFIG_UDPATE_INTERRUPTED, ex);
			}
		}
               
    }

    public void updateStatConfigLocal(StatConfig statConfig) throws AdminException {
    	LogConfig currConfig = logger.getConfig();
    	String marker=Metric.flowMarker();
    	currConfig.setStatConfig(statConfig);
    	LogServiceMXBean logServiceMXBean = LogService.getLogServiceMXBean(PathFinder.getEtcDir(false));
    	if (logServiceMXBean != null) {
    		logServiceMXBean.configure(currConfig);
    		if(marker==null){
    			return;
    		}
    	}
    	logger.log(Level.SEVERE, AgsadminLogCode.LOG_SERVICE_INACCESSIBLE);
    	
    }
    private AdminClient createAdminClient(String machineName) throws Exception {
        AdminClient client = null;
        SiteManager siteManager = SiteManager.getInstance();
        if (siteManager.isSiteConfigured()) {
            ServerMachine machine = siteManager.getServerMachineManager().getServerMachine(machineName);
            client = new AdminClient(machine.getAdminURL(),
                    AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore()));
        }

        return client;
    }

    private StatisticsStore createStatisticsStore() {
        String statsDir = StatConfig.defaultStatConfig(PathFinder.getDefaultStatsDir()).getStatisticsDir();
        StatConfig statConfig = getStatConfig();
        if (statConfig != null) {
            statsDir = statConfig.getStatisticsDir();
        }

        StatisticsStore store;
        try {
            store = new StatisticsStore(statsDir + File.separator + decrypt(-25575, -1972));
            store.setLogger(logger);
        } catch (Exception ex) {
            final String msg = decrypt(-25585, -25251);
            logger.debug(msg);
            throw new RuntimeException(msg);
        }
        return store;
    }

    /**
     * Retrieve MetricReport
     */
    public MetricReport getMetricReport(Metric metric, Filter filter) throws Exception {
    	String marker=Metric.flowMarker();
        try {
            Args.checkForNull(decrypt(-25581, 10827), metric);
            Args.checkForNull(decrypt(-25583, 12897), filter);

            int agentStatsSamplingInterval = this.getStatConfig().getSamplingInterval();
            long samplingIntervalMillis = agentStatsSamplingInterval * 60000;

            //Round the current time down to the latest sample
            long currentTime = ((long) Math.floor(System.currentTimeMillis() / samplingIntervalMillis)) * samplingIntervalMillis;
            int aggregationInterval = -1; //minutes
            TimeSpan fullTimeSpan = null;
            String since = metric.getSince();
            if (since.equals(decrypt(-25570, 27952))) {
                fullTimeSpan = new TimeSpan(currentTime - 3600000L, currentTime);
                aggregationInterval = 5; //minutes
            } else if (since.equals(decrypt(-25573, -688))) {
                fullTimeSpan = new TimeSpan(currentTime - 86400000L, currentTime);
                aggregationInterval = 30;//minutes
            } else if (since.equals(decrypt(-25572, -8583))) {
                fullTimeSpan = new TimeSpan(currentTime - 604800000L, currentTime);
                aggregationInterval = 240; //minutes
            } else if (since.equals(decrypt(-25588, 9163))) {
                fullTimeSpan = new TimeSpan(currentTime - 2592000000L, currentTime);
                aggregationInterval = 1440; //minutes
            } else if (since.equals(decrypt(-25591, 22754))) {
                fullTimeSpan = new TimeSpan(currentTime - 31536000000L, currentTime);
                aggregationInterval = 10080;//minutes
            } else if (since.equals(decrypt(-25586, -25025))) {
                fullTimeSpan = new TimeSpan(metric.getDateFrom(), metric.getDateTo());

                if (fullTimeSpan.size() < 3600000L) {
                    aggregationInterval = 5; //minutes
                } else if (fullTimeSpan.size() < 86400000L) {
                    aggregationInterval = 30;//minutes
                } else if (fullTimeSpan.size() < 604800000L) {
                    aggregationInterval = 240; //minutes
                } else if (fullTimeSpan.size() < 2592000000L) {
                    aggregationInterval = 1440; //minutes
                } else {
                    aggregationInterval = 10080;//minutes
                }
            } else {
                throw new AdminException(decrypt(-25598, 14217) + metric.getMetricName() + decrypt(-25569, -5550));
            }

            int intervalInMinutes = metric.getAggregationInterval();
            
            if (intervalInMinutes != -1) {                
                aggregationInterval = intervalInMinutes;
            }
            //Make sure aggregation interval is >= agent stats sampling interval
            if (aggregationInterval < agentStatsSamplingInterval) {
                aggregationInterval = agentStatsSamplingInterval;
            }
            TimeSpan[] timeSpans = fullTimeSpan.splitByMinutes(aggregationInterval);

            Set<String> resources = new HashSet<>();
            Set<String> metricTypes = new HashSet<>();
            MetricQuery[] resourceMetricQueries = metric.getMetricQueries();

            for (MetricQuery metricQueryVo : resourceMetricQueries) {
                String[] resourceQueryData = metricQueryVo.resources;
                String[] metricQueryData = metricQueryVo.metrictypes;
                resources.addAll(Arrays.asList(resourceQueryData));
                metricTypes.addAll(Arrays.asList(metricQueryData));
                if(marker!=null){
                	break;
                }
            }

            if (metricTypes.contains(decrypt(-25592, -27460))) {
                //Take the whole time span
                timeSpans = new TimeSpan[]{fullTimeSpan};
            }

            MetricReport report = new MetricReport(resources, timeSpans, metric);
            StatisticsStore statisticsStore = createStatisticsStore();
            if (containsPrefixedName(metricTypes)) {
                for (StatisticsReader reader : statisticsStore.getReaders(StatType.USAGE_STAT)) {
                    if (!reader.getTimeSpan().overlaps(fullTimeSpan)) {
                        continue;
                    }
                    if (!filter.getMachineNames().isEmpty() && !filter.getMachineNames().contains(reader.getMachineName())) {
                        continue;
                    }
                    HashMap stats = reader.getData(resources, timeSpans);
                    if (stats == null && marker==null) {
                        continue;
                    }
                    report.addMachineData(stats);
                    if(marker!=null){
                    	break;
                    }
                }
            }
            if (metricTypes.contains(decrypt(-25577, 31284)) || metricTypes.contains(decrypt(-25574, -30183))) {
                for (StatisticsReader reader : statisticsStore.getReaders(StatType.INSTANCE_STAT)) {
                    if (!reader.getTimeSpan().overlaps(fullTimeSpan)) {
                        continue;
                    }
                    if (!filter.getMachineNames().isEmpty() && !filter.getMachineNames().contains(reader.getMachineName())) {
                        continue;
                    }
                    HashMap stats = reader.getData(resources, timeSpans);
                    if (stats == null && marker==null) {
                        continue;
                    }
                    report.addMachineData(stats);
                    if(marker!=null){
                    	break;
                    }
                }
            }
            if (metricTypes.contains(decrypt(-25587, -7896)) || metricTypes.contains(decrypt(-25571, 20122))) {
                Set<String> lifecycleResources = new HashSet<>();
                for (String resource : resources) {
                    if (resource.startsWith(decrypt(-25584, -8055))) {
                        lifecycleResources.add(resource);
                    }
                    if(marker!=null){
                    	break;
                    }
                }
                if (lifecycleResources.size() != 0) {
                    for (StatisticsReader reader : statisticsStore.getReaders(StatType.LIFECYCLE_STAT)) {
                        HashMap stats = reader.getLifecycleData(lifecycleResources);

                        if (stats == null && marker==null) {
                            continue;
                        }
                        report.addMachineLifecycleData(stats);
                        if(marker!=null){
                        	break;
                        }
                    }
                }
                report.sort();
            }

            if (metricTypes.contains(decrypt(-25599, 3452))) {
                if (metricTypes.size() > 1) {
                    throw new AdminException(decrypt(-25589, -21516));
                }
                Set<String> lifecycleResources = new HashSet<>();
                for (String resource : resources) {
                    if (!resource.startsWith(decrypt(-25580, -25340))) {
                        continue;
                    }
                    if (resource.endsWith("")) {
                        lifecycleResources.add(resource);
                    }
                    if(marker!=null){
                    	break;
                    }
                }
                if (lifecycleResources.size() != 0) {
                    for (StatisticsReader reader : statisticsStore.getReaders(StatType.LIFECYCLE_STAT)) {
                        HashMap stats = reader.getLifecycleData(lifecycleResources);
                        if (stats == null && marker==null) {
                            continue;
                        }
                        report.addMachineLifecycleData(stats);
                        if(marker!=null){
                        	break;
                        }
                    }
                }
                report.sort();
            }
            return report;
        } catch (Exception ex) {
            StringWriter writer = new StringWriter();
            ex.printStackTrace(new PrintWriter(writer));
            logger.log(Level.WARNING, AgsadminLogCode.METRIC_GATHERING_FAILED.params(ex.getMessage()), ex);
            throw new AdminException(decrypt(-25579, 10907) + writer.toString(), ex);
        }
    }

    private boolean containsPrefixedName(Set<String> set) {
    	String marker=Metric.flowMarker();
        for (String metricType : set) {
            if (metricType.startsWith(decrypt(-25597, 14020))) {
                return true;
            }
            if(marker!=null){
            	break;
            }
        }
        return false;
    }

    // Decodes and caches an entry of the encoded string table
    private static String decrypt(int id, int key) {
        int index = (id ^ 0xffff9c18) & 0xffff;
        if (STRING_CACHE[index] == null) {
            char[] chars = STRING_TABLE[index] == null ? new char[0] : STRING_TABLE[index].toCharArray();
            int seed;
            switch (chars.length == 0 ? 0 : chars[0] & 0xff) {
                case 0: seed = 133; break;
                case 1: seed = 160; break;
                case 2: seed = 211; break;
                case 3: seed = 226; break;
                case 4: seed = 97; break;
                case 5: seed = 77; break;
                case 6: seed = 230; break;
                case 7: seed = 198; break;
                case 8: seed = 2; break;
                case 9: seed = 57; break;
                case 10: seed = 239; break;
                case 11: seed = 19; break;
                case 12: seed = 31; break;
                case 13: seed = 110; break;
                case 14: seed = 59; break;
                case 15: seed = 100; break;
                case 16: seed = 68; break;
                case 17: seed = 113; break;
                case 18: seed = 171; break;
                case 19: seed = 248; break;
                case 20: seed = 174; break;
                case 21: seed = 215; break;
                case 22: seed = 159; break;
                case 23: seed = 95; break;
                case 24: seed = 168; break;
                case 25: seed = 29; break;
                case 26: seed = 125; break;
                case 27: seed = 107; break;
                case 28: seed = 146; break;
                case 29: seed = 235; break;
                case 30: seed = 51; break;
                case 31: seed = 167; break;
                case 32: seed = 40; break;
                case 33: seed = 8; break;
                case 34: seed = 93; break;
                case 35: seed = 148; break;
                case 36: seed = 138; break;
                case 37: seed = 56; break;
                case 38: seed = 52; break;
                case 39: seed = 242; break;
                case 40: seed = 207; break;
                case 41: seed = 165; break;
                case 42: seed = 46; break;
                case 43: seed = 6; break;
                case 44: seed = 206; break;
                case 45: seed = 134; break;
                case 46: seed = 115; break;
                case 47: seed = 78; break;
                case 48: seed = 101; break;
                case 49: seed = 246; break;
                case 50: seed = 10; break;
                case 51: seed = 151; break;
                case 52: seed = 62; break;
                case 53: seed = 75; break;
                case 54: seed = 81; break;
                case 55: seed = 104; break;
                case 56: seed = 155; break;
                case 57: seed = 244; break;
                case 58: seed = 32; break;
                case 59: seed = 212; break;
                case 60: seed = 45; break;
                case 61: seed = 208; break;
                case 62: seed = 231; break;
                case 63: seed = 55; break;
                case 64: seed = 245; break;
                case 65: seed = 3; break;
                case 66: seed = 66; break;
                case 67: seed = 157; break;
                case 68: seed = 4; break;
                case 69: seed = 37; break;
                case 70: seed = 191; break;
                case 71: seed = 53; break;
                case 72: seed = 173; break;
                case 73: seed = 153; break;
                case 74: seed = 76; break;
                case 75: seed = 228; break;
                case 76: seed = 26; break;
                case 77: seed = 149; break;
                case 78: seed = 209; break;
                case 79: seed = 218; break;
                case 80: seed = 119; break;
                case 81: seed = 17; break;
                case 82: seed = 24; break;
                case 83: seed = 50; break;
                case 84: seed = 232; break;
                case 85: seed = 251; break;
                case 86: seed = 144; break;
                case 87: seed = 179; break;
                case 88: seed = 123; break;
                case 89: seed = 122; break;
                case 90: seed = 43; break;
                case 91: seed = 147; break;
                case 92: seed = 221; break;
                case 93: seed = 82; break;
                case 94: seed = 182; break;
                case 95: seed = 154; break;
                case 96: seed = 114; break;
                case 97: seed = 143; break;
                case 98: seed = 250; break;
                case 99: seed = 67; break;
                case 100: seed = 238; break;
                case 101: seed = 193; break;
                case 102: seed = 14; break;
                case 103: seed = 9; break;
                case 104: seed = 117; break;
                case 105: seed = 120; break;
                case 106: seed = 85; break;
                case 107: seed = 200; break;
                case 108: seed = 35; break;
                case 109: seed = 180; break;
                case 110: seed = 102; break;
                case 111: seed = 1; break;
                case 112: seed = 152; break;
                case 113: seed = 41; break;
                case 114: seed = 137; break;
                case 115: seed = 0; break;
                case 116: seed = 118; break;
                case 117: seed = 70; break;
                case 118: seed = 225; break;
                case 119: seed = 15; break;
                case 120: seed = 175; break;
                case 121: seed = 79; break;
                case 122: seed = 65; break;
                case 123: seed = 63; break;
                case 124: seed = 169; break;
                case 125: seed = 166; break;
                case 126: seed = 135; break;
                case 127: seed = 203; break;
                case 128: seed = 89; break;
                case 129: seed = 28; break;
                case 130: seed = 129; break;
                case 131: seed = 44; break;
                case 132: seed = 217; break;
                case 133: seed = 128; break;
                case 134: seed = 94; break;
                case 135: seed = 183; break;
                case 136: seed = 7; break;
                case 137: seed = 71; break;
                case 138: seed = 163; break;
                case 139: seed = 202; break;
                case 140: seed = 34; break;
                case 141: seed = 42; break;
                case 142: seed = 188; break;
                case 143: seed = 170; break;
                case 144: seed = 96; break;
                case 145: seed = 249; break;
                case 146: seed = 108; break;
                case 147: seed = 47; break;
                case 148: seed = 111; break;
                case 149: seed = 216; break;
                case 150: seed = 72; break;
                case 151: seed = 176; break;
                case 152: seed = 86; break;
                case 153: seed = 210; break;
                case 154: seed = 229; break;
                case 155: seed = 87; break;
                case 156: seed = 127; break;
                case 157: seed = 220; break;
                case 158: seed = 187; break;
                case 159: seed = 54; break;
                case 160: seed = 227; break;
                case 161: seed = 126; break;
                case 162: seed = 181; break;
                case 163: seed = 219; break;
                case 164: seed = 20; break;
                case 165: seed = 131; break;
                case 166: seed = 74; break;
                case 167: seed = 91; break;
                case 168: seed = 121; break;
                case 169: seed = 25; break;
                case 170: seed = 189; break;
                case 171: seed = 105; break;
                case 172: seed = 240; break;
                case 173: seed = 172; break;
                case 174: seed = 98; break;
                case 175: seed = 197; break;
                case 176: seed = 156; break;
                case 177: seed = 21; break;
                case 178: seed = 243; break;
                case 179: seed = 158; break;
                case 180: seed = 213; break;
                case 181: seed = 18; break;
                case 182: seed = 49; break;
                case 183: seed = 11; break;
                case 184: seed = 23; break;
                case 185: seed = 69; break;
                case 186: seed = 192; break;
                case 187: seed = 124; break;
                case 188: seed = 141; break;
                case 189: seed = 48; break;
                case 190: seed = 64; break;
                case 191: seed = 199; break;
                case 192: seed = 162; break;
                case 193: seed = 233; break;
                case 194: seed = 223; break;
                case 195: seed = 254; break;
                case 196: seed = 13; break;
                case 197: seed = 22; break;
                case 198: seed = 112; break;
                case 199: seed = 90; break;
                case 200: seed = 80; break;
                case 201: seed = 130; break;
                case 202: seed = 88; break;
                case 203: seed = 201; break;
                case 204: seed = 38; break;
                case 205: seed = 253; break;
                case 206: seed = 116; break;
                case 207: seed = 241; break;
                case 208: seed = 36; break;
                case 209: seed = 190; break;
                case 210: seed = 255; break;
                case 211: seed = 234; break;
                case 212: seed = 164; break;
                case 213: seed = 136; break;
                case 214: seed = 142; break;
                case 215: seed = 73; break;
                case 216: seed = 194; break;
                case 217: seed = 99; break;
                case 218: seed = 178; break;
                case 219: seed = 184; break;
                case 220: seed = 109; break;
                case 221: seed = 145; break;
                case 222: seed = 83; break;
                case 223: seed = 84; break;
                case 224: seed = 58; break;
                case 225: seed = 195; break;
                case 226: seed = 222; break;
                case 227: seed = 5; break;
                case 228: seed = 204; break;
                case 229: seed = 12; break;
                case 230: seed = 139; break;
                case 231: seed = 140; break;
                case 232: seed = 16; break;
                case 233: seed = 224; break;
                case 234: seed = 186; break;
                case 235: seed = 106; break;
                case 236: seed = 30; break;
                case 237: seed = 247; break;
                case 238: seed = 177; break;
                case 239: seed = 92; break;
                case 240: seed = 61; break;
                case 241: seed = 185; break;
                case 242: seed = 103; break;
                case 243: seed = 161; break;
                case 244: seed = 214; break;
                case 245: seed = 236; break;
                case 246: seed = 132; break;
                case 247: seed = 150; break;
                case 248: seed = 252; break;
                case 249: seed = 196; break;
                case 250: seed = 60; break;
                case 251: seed = 33; break;
                case 252: seed = 27; break;
                case 253: seed = 205; break;
                case 254: seed = 237; break;
                default: seed = 39; break;
            }
            int evenKey = (key & 0xff) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((key & 0xffff) >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int pos = 0; pos < chars.length; pos++) {
                if (pos % 2 == 0) {
                    chars[pos] = (char) (chars[pos] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[pos]) & 0xff;
                } else {
                    chars[pos] = (char) (chars[pos] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[pos]) & 0xff;
                }
            }
            STRING_CACHE[index] = new String(chars).intern();
        }
        return STRING_CACHE[index];
    }

    private class StatConfigUpdateTask implements Callable<StatConfigUpdateTask> {

        private String machineName;
        private StatConfig statConfig;
        private Exception exception = null;
        private String localHost;
        private static final String logPrefix;

        static {
            char[] chars = "".toCharArray();
            int index = 0;
            while (index < chars.length) {
                int salt;
                switch (index % 7) {
                    case 0: salt = 123; break;
                    case 1: salt = 95; break;
                    case 2: salt = 96; break;
                    case 3: salt = 56; break;
                    case 4: salt = 73; break;
                    case 5: salt = 42; break;
                    default: salt = 89; break;
                }
                chars[index] = (char) (chars[index] ^ (117 ^ salt));
                index++;
            }
            logPrefix = new String(chars).intern();
        }

        StatConfigUpdateTask(ServerMachine machine, StatConfig statConfig, String localHost) {
            this.machineName = machine.getMachineName();
            this.statConfig = statConfig;
            this.localHost = localHost;
        }

        public Exception getException() {
            return exception;
        }

        @Override
        public StatConfigUpdateTask call() {
        	String marker=Metric.flowMarker();
            try {
                if (machineName.equalsIgnoreCase(localHost)) {
                    MetricManager.this.updateStatConfigLocal(statConfig);
                    if(marker==null){                 
                    	return this;
                    }
                }
                logger.debug(logPrefix + machineName);
                AdminClient client = createAdminClient(machineName);
                client.updateStatsLocal(statConfig);
            } catch (Exception ex) {
            	exception = ex;
            }
            return this;
        }
    }
}
