package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.GISServiceTypes;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.type.PropertyInfo;
import com.esri.arcgis.discovery.servicelib.type.ServiceTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.Validator;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Service represents a GIS Service in ArcGIS Server site.
 *
 */
public class Service
{
    // Substitution properties
    public static final String AGSSERVER_SUBS_PROP = "${AGSSERVER}";
    public static final String INPUT_DIR_SUBS_PROP = "${AGS_INPUT_DIR}";

    // JSON property for service lists
    public static final String FOLDERS_AND_SERVICES = "foldersAndServices";
    public static final String SERVICES             = "services";
    public static final String SERVICE              = "service";
    public static final String PROPERTIES           = "properties";
    public static final String JSON_PROPERTIES      = "jsonProperties"; //Support JSON properties.

    // JSON property for service definition
    public static final String SERVICE_NAME        = "serviceName";
    public static final String SERVICE_TYPE        = "type";
    public static final String CONFIGURED_STATE    = "configuredState";
    public static final String CAPABILITIES        = "capabilities";
    public static final String LOAD_BALANCING      = "loadBalancing";
    public static final String MIN_INSTANCES_PER_NODE = "minInstancesPerNode";
    public static final String MAX_INSTANCES_PER_NODE = "maxInstancesPerNode";
    public static final String MAX_INSTANCES_PER_CTXT = "instancesPerContainer";
    public static final String MAX_WAIT_TIME       = "maxWaitTime";
    public static final String MAX_STARTUP_TIME    = "maxStartupTime";
    public static final String MAX_IDLE_TIME       = "maxIdleTime";
    public static final String MAX_USAGE_TIME      = "maxUsageTime";
    public static final String RECYCLE_INTERVAL    = "recycleInterval";
    public static final String RECYCLE_INTERVAL_UNIT = "recycleIntervalUnit";
    public static final String RECYCLE_START_TIME  = "recycleStartTime";
    public static final String DESCRIPTION         = "description";
    public static final String EXTENSIONS          = "extensions";
    public static final String TO_START            = "start";
    public static final String ISOLATION_LEVEL     = "isolationLevel";
    public static final String LOW_ISOLATION_MODE  = "lowIsolationMode";
    public static final String DATASETS            = "datasets";
    public static final String DATASET             = "dataset";
    public static final String CLUSTER_NAME        = "clusterName";
    public static final String DEFAULT_SERVICE     = "defaultService";
    public static final String KEEP_ALIVE_INTERVAL = "keepAliveInterval";
    public static final String PRIVATE             = "private";
    public static final String ISDEFAULT           = "isDefault";
    public static final String MAX_UPLOAD_FILE_SIZE = "maxUploadFileSize";
    public static final String ALLOWED_UPLOAD_FILE_TYPES = "allowedUploadFileTypes";
    public static final String PORTAL_PROPERTIES= "portalProperties";
    public static final String DATA_SOURCE_TYPE = "dataSourceType";


    public static final String SDS_PROVIDER     = "";
    public static final String DEFAULT_PROVIDER = "ArcObjects";

    public static final String PARENT_NAME    = "parentName";
    private static final String reservedKey   = decodeString(toXorChars(""));
    private static final String deprecatedKey = decodeString(toXorChars(""));
    private static final String providerKey   = decodeString(toXorChars(""));

    private static final String sourcePropertyKey = decodeString(toXorChars(""));
    private static final String typeDefaultKey    = decodeString(toXorChars(""));

    private static final String descriptionKey = decodeString(toXorChars("")); // Dedicated JSON field. Not to be put in properties.
    private static final String newNameKey     = decodeString(toXorChars("")); // For rename
    private static final String oldNameKey     = decodeString(toXorChars("")); // For rename

    // Search service property names
    public static final String SEARCH_SRV_FULL_INTERVAL        = "fullinterval";
    public static final String SEARCH_SRV_START_TIME           = "starttime";
    public static final String SEARCH_SRV_INCREMENTAL_INTERVAL = "incrementalinterval";

    private static final String inputDirKey = decodeString(toXorChars(""));

    public static final int UPLIMIT_MAX_INSTANCES_PER_CTXT = 24;
    public static final int DEFAULT_MAX_INSTANCES_PER_CTXT = 8;

    private String                      serviceName = null;
    private String                      newName     = null; // Used for rename
    private String                      oldName     = null; // Used for rename
    private String                      inputDir    = null;
    private String                      type        = null;
    private String                      description = null;
    private LoadBalancingPolicy         loadBalancingPolicy = LoadBalancingPolicy.ROUND_ROBIN;
    private int                         minInstancesPerNode = 1;
    private int                         maxInstancesPerNode = 2;
    private int                         maxInstancesPerCtxt = 1;
    private long                        maxWaitTime     = 60;     // wait time in seconds.
    private long                        maxIdleTime     = 1800;   // max. idle time in seconds.
    private long                        maxStartupTime  = 60 * Long.parseLong(AdminProperties.get(lookupStrings[6])); // max. start time in seconds.
    private long                        maxUsageTime    = 600; // max. usage time in seconds.
    private int                         recycleInterval = 24;
    private TimeUnit                    recycleIntervalUnit = TimeUnit.HOURS;
    private String                      recycleStartTime = lookupStrings[7];
    private String                      capabilities    = null;
    private State                       configuredState = State.STOPPED;
    private IsolationLevel              isolationLevel  = IsolationLevel.HIGH;
    private IsolationLevel.LowIsolationMode lowIsolationMode = IsolationLevel.LowIsolationMode.OPTIMISTIC;
    private HashSet<String>             datasets        = new HashSet<String>();
    private String                      clusterName     = null;
    private long                        keepAliveInterval = -1;
    private boolean                     isPrivate = false;
    private boolean                     isDefault = false;
    private long                        maxUploadFileSize = 0;
    private String                      allowedUploadFileTypes = "";
    private String                      itemInfoThumbnailFile = null;
    private boolean                     tilesOnly = false;
    private String                      provider = DEFAULT_PROVIDER;
    private boolean                     deprecated = false;

    private Map<String, String>         serviceProperties = new HashMap<String, String>();
    private JSONObject                  jsonProperties = null;
    private Map<String, Extension>      extensions = new HashMap<String, Extension>(); // An extension map of {extName, Extension}
    private Set<String>                 managedServices = new HashSet<String>(); // Names of the services this service manages
    private Map<String, String>         frameworkProperties = new HashMap<String, String>();

    private static Set<String>          outputDirPropertyNames = new HashSet<String>();
    private static Set<String>          virtualOutputDirPropertyNames = new HashSet<String>();

    private String                      itemInfoDescription = null;
    private String                      itemInfoSummary = null;
    private String                      itemInfoAccessInformation = null;
    private List<String>                itemInfoTags = null;
    private PortalProperties            portalProperties = null;

    // The logger is not persisted with the service.
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
                                                         PathFinder.getEtcDir(false),
                                                         PathFinder.getDefaultStatsDir());

    private static final String[] lookupStrings = {

            /* (0) */ decodeString(toXorChars(""))
            /* (1) */ ,decodeString(toXorChars(""))
            /* (2) */ ,decodeString(toXorChars(""))
            /* (3) */ ,decodeString(toXorChars(""))
            /* (4) */ ,decodeString(toXorChars(""))
            /* (5) */ ,decodeString(toXorChars(""))
            /* (6) */ ,decodeString(toXorChars(""))
            /* (7) */ ,decodeString(toXorChars(""))
            /* (8) */ ,decodeString(toXorChars(""))
            /* (9) */ ,decodeString(toXorChars(""))
            /* (10)*/ ,decodeString(toXorChars(""))
            /* (11)*/ ,decodeString(toXorChars(""))
            /* (12)*/ ,decodeString(toXorChars(""))
            /* (13)*/ ,decodeString(toXorChars(""))
            /* (14)*/ ,decodeString(toXorChars(""))
            /* (15)*/ ,decodeString(toXorChars(""))
            /* (16)*/ ,decodeString(toXorChars(""))
            /* (17)*/ ,decodeString(toXorChars(""))
    };

    static {

        String propValue = null;
        propValue = AdminProperties.get(decodeString(toXorChars("")));
        if (propValue != null)
        {
            String[] outputDirPropNames = propValue.split(",");
            for (String n : outputDirPropNames)
            {
                String tmpName = n.trim();
                if (!tmpName.equals("")) outputDirPropertyNames.add(tmpName);
            }
        }

        propValue = AdminProperties.get(decodeString(toXorChars("")));
        if (propValue != null)
        {
            String[] virtualOutputDirPropNames = propValue.split(",");
            for (String n : virtualOutputDirPropNames)
            {
                String tmpName = n.trim();
                if (!tmpName.equals("")) virtualOutputDirPropertyNames.add(tmpName);
            }
        }
    }
    
    protected TypeManager getTypeManager()
    {
        return TypeManager.getTypeManager();
    }

    // Constructors
    public Service(String serviceType) throws Exception
    {
        try
        {
            ServiceTypeInfo typeInfo = this.getTypeManager().getServiceTypeInfo(serviceType);
            if (typeInfo == null)
                throw new Exception(AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED.params(serviceType).message());

            // Apply the service info to this object.
            applyServiceTypeInfo(typeInfo);
        }
        catch (Exception e)
        {
            throw new Exception(AgsadminLogCode.SERVICE_CREATION_FAIL.message(), e);
        }
    }

    public Service(ServiceTypeInfo serviceTypeInfo)
    {
        // Apply the input service info to this object.
        applyServiceTypeInfo(serviceTypeInfo);
    }

    /**
     * Creates a new instance of the Service class from a JSON object.
     * @param jsonObj The JSON object that is the source of truth for this object.
     * @param validateSOEs Boolean flag that indicates if an SOE should be validated.
     * @throws Exception The exception thrown if unable to create a Service object from the given JSON object.
     */
    public Service(JSONObject jsonObj, boolean validateSOEs) throws Exception
    {
        StringBuffer errors = new StringBuffer();
        if (!loadFromJSONObject(jsonObj, errors, validateSOEs))
            throw new AdminException(errors.toString());
    }

    /**
     * Creates a new instance of the Service class from a JSON string.
     * @param jsonStr The JSON string that is the source of truth for this object.
     * @param validateSOEs Boolean flag that indicates if an SOE should be validated.
     * @throws Exception The exception thrown if unable to create a Service object from the given JSON string.
     */
    public Service(String jsonStr, boolean validateSOEs) throws Exception
    {
        StringBuffer errors = new StringBuffer();
        if (!loadFromJSONString(jsonStr, errors, validateSOEs))
        {
            throw new AdminException(errors.toString());
        }
    }

    private void applyServiceTypeInfo(ServiceTypeInfo serviceTypeInfo)
    {
        // Get the basic configuration properties.
        // The returned properties include reference properties.
        Map<String, PropertyInfo> properties = serviceTypeInfo.getAllObjectProperties();
        if (!properties.isEmpty())
            {
            for(PropertyInfo property : properties.values())
            {
                this.serviceProperties.put(property.name, (property.defaultValue == null ? "" : property.defaultValue));
            }
        }

        type = serviceTypeInfo.getName();
        if(type.equals(GISServiceTypes.FeatureServer.toString())) { // Feature services are created with an empty provider.
            this.provider = Service.SDS_PROVIDER;
        }
        this.capabilities = serviceTypeInfo.getInfoProperty(lookupStrings[5]);
        // Determine if this service is a private service.
        this.isPrivate = serviceTypeInfo.isPrivate();
    }

    public boolean isChild()
    {
        if (serviceProperties.containsKey(PARENT_NAME) && !serviceProperties.get(PARENT_NAME).equals(""))
            return true;
        else
            return false;
    }

    public String getParentName()
    {
        if (this.isChild())
        {
            return serviceProperties.get(PARENT_NAME);
        }
        return null;
    }

    public void setMaxUploadFileSize(long maxFileSize) {
        this.maxUploadFileSize = maxFileSize;
    }

    /**
     * Gets the service maximum upload file size.
     * @return The service upload file size.
     */
    public long getMaxUploadFileSize() {return this.maxUploadFileSize;}

    /**
     * Gets the service maximum upload file size.
     * If the size is not set (0), the maximum of the service type is returned, else the set value.
     * @return The service upload file size.
     */
    public long getComputedMaxUploadFileSize() {
        if ( this.maxUploadFileSize == 0  )
            return (this.getTypeManager().getServiceTypeInfo(this.type)).getMaxUploadFileSize();
        else
            return this.maxUploadFileSize;
    }
    
    /**
     * Gets the item info thumbnail file name.
     * @return The item info thumbnail file name.
     */
    public String getItemInfoThumbnailFile() { return this.itemInfoThumbnailFile; }

    /**
     * Sets the item info thumbnail file name.
     * @param thumbnailFile The item info thumbnail file name.
     */
    public void setItemInfoThumbnailFile(String thumbnailFile) { this.itemInfoThumbnailFile = thumbnailFile; }

    public void setAllowedUploadFileTypes(String fileTypes) {
        this.allowedUploadFileTypes = fileTypes;
    }

    public PortalProperties getPortalProperties() {
        return portalProperties;
    }

    public void setPortalProperties(PortalProperties portalProperties) {
        this.portalProperties = portalProperties;
    }
    /**
     * Gets the service allowed upload file types.
     * @return The service allowed upload file types.
     */
    public String getComputedAllowedUploadFileTypes() {
        if(this.allowedUploadFileTypes== null || this.allowedUploadFileTypes.equals(""))
        {
           return (this.getTypeManager().getServiceTypeInfo(this.type)).getAllowedUploadFileTypes();
        }
        else
            return this.allowedUploadFileTypes;
    }

    public String getAllowedUploadFileTypes() {
        return this.allowedUploadFileTypes;
    }
    /**
     * Add an extension to this service.
     * @param extName The extension.
     * @throws Exception
     */
    public void addExtension(String extName, Extension extension) throws Exception
    {
        Args.checkForNull(extension);

        if (this.getTypeManager().isValidTypeName(this.type, extName))
            extensions.put(extName, extension);
        else
            throw new Exception(AgsadminLogCode.EXT_ADD_FAIL_NO_REG.params(extName, this.type).message());
    }

    /**
     * Removes the given extension from this service.
     * @param extName The extension.
     */
    public void removeExtension(String extName) {
        extensions.remove(extName);
    }

    /**
     * Gets the given extension from this service.
     * @param extName The extension.
     * @return The extension.
     */
    public Extension getExtension(String extName) {
        return extensions.get(extName);
    }

    /**
     * Gets all the extensions.
     * @return A map of {extension name, Extension object}.
     */
    public Map<String, Extension> getAllExtensions()
    {
        Map<String, Extension> retExt = new HashMap<String, Extension>();
        retExt.putAll(extensions);
        return retExt;
    }

    /**
     * Checks if the given extension name is an extension of this service.
     * @param extName The extension name.
     * @return True if the extension is present, false if not.
     */
    public boolean hasExtension(String extName) {
        return extensions.containsKey(extName);
    }

    /**
     * Gets the max. usage time for this service in seconds.
     * @return The max usage time as long.
     */
    public long getMaxUsageTime() {
        return maxUsageTime;
    }

    /**
     * Set the max. usage time for this service.
     * @param maxUsageTime The max usage time in seconds.
     */
    public void setMaxUsageTime(long maxUsageTime) {
        this.maxUsageTime = maxUsageTime;
    }

    /**
     * Get the recycle interval unit for this service.
     * @return The recycle interval unit as a value of TimeUnit.
     */
    public TimeUnit getRecycleIntervalUnit() {
        return recycleIntervalUnit;
    }

    /**
     * Set the recycle interval unit for this service.
     * @param recycleIntervalUnit The recycle interval unit as a value of TimeUnit.
     */
    public void setRecycleIntervalUnit(TimeUnit recycleIntervalUnit) {
        this.recycleIntervalUnit = recycleIntervalUnit;
    }

    /**
     * Gets the recycle interval for this service.
     * @return The recycle interval as an integer.
     */
    public int getRecycleInterval() {
        return recycleInterval;
    }

    /**
     * Sets the recycle interval for this service.
     * @param recycleInterval The recycle interval.
     */
    public void setRecycleInterval(int recycleInterval) {
        this.recycleInterval = recycleInterval;
    }

    /**
     * Gets the recycle start time for this service.
     * @return The recycle start time in HH:MM format.
     */
    public String getRecycleStartTime() {
        return recycleStartTime;
    }

    /**
     * Gets the recycle start time hours component for this service.
     * @return The recycle start time hours component.
     */
    public int getRecycleStartTimeHours()
    {
        return Integer.parseInt(recycleStartTime.split(":")[0]);
    }

    /**
     * Gets the recycle start time mins component for this service.
     * @return The recycle start time mins component.
     */
    public int getRecycleStartTimeMins()
    {
        return Integer.parseInt(recycleStartTime.split(":")[1]);
    }

    /**
     * Sets the recycle start time for this service.
     * @param recycleStartTime The recycle start in HH:MM format.
     */
    public void setRecycleStartTime(String recycleStartTime) {
        // Allow only valid time string as input
        validateRecycleStartTime(recycleStartTime);

        this.recycleStartTime = recycleStartTime;
    }

    /**
     * Gets the max idle time for this service.
     * @return The max idle time in seconds.
     */
    public long getMaxIdleTime() {
        return maxIdleTime;
    }

    /**
     * Sets the max idle time for this service.
     * @param maxIdleTime The max idle time in seconds.
     */
    public void setMaxIdleTime(long maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    /**
     * Gets the minimum instances per node for this service.
     * @return The minimum instances per node.
     */
    public int getMinInstancesPerNode() {
        return minInstancesPerNode;
    }

    /**
     * Sets the minimum instances per node for this service.
     * @param minInstancesPerNode The minimum instances per node.
     */
    public void setMinInstancesPerNode(int minInstancesPerNode) {
        this.minInstancesPerNode = minInstancesPerNode;
    }

    /**
     * Gets the maximum instances per node for this service.
     * @return The maximum instances per node.
     */
    public int getMaxInstancesPerNode() {
        return maxInstancesPerNode;
    }

    /**
     * Sets the maximum instances per node for this service.
     * @param maxCount Maximum instances count per node for this service.
     */
    public void setMaxInstancesPerNode(int maxCount) {
        this.maxInstancesPerNode = maxCount;
    }

    /**
     * Gets the max instances per context for this service.
     * @return The max instances per context.
     */
    public int getMaxInstancesPerCtxt() { return maxInstancesPerCtxt;}

    /**
     * Set the max instances per context for this service.
     * @param maxCount The max instances count per context for this service.
     * @throws Exception illegal argument exception in case the isolation level is high
     * and the instances count is greater than 1.
     */
    public void setMaxInstancesPerCtxt(int maxCount) throws Exception {
        if (this.isolationLevel == IsolationLevel.HIGH && maxCount > 1)
        {
            throw new Exception(AgsadminLogCode.INST_NUM_MUST_BE_1.message());
        }
        else if (maxCount < 1)
        {
            throw new Exception(AgsadminLogCode.INST_NUM_MUST_BE_POS.message());
        }
        else if(maxCount > UPLIMIT_MAX_INSTANCES_PER_CTXT)
        {
            throw new Exception(AgsadminLogCode.INST_NUM_TOO_HIGH.params(UPLIMIT_MAX_INSTANCES_PER_CTXT).message());
        }

        if(maxCount < 1){
            maxInstancesPerCtxt = DEFAULT_MAX_INSTANCES_PER_CTXT;
        }
        else if(maxCount > UPLIMIT_MAX_INSTANCES_PER_CTXT){
            maxInstancesPerCtxt = UPLIMIT_MAX_INSTANCES_PER_CTXT;
        }
        else{
            maxInstancesPerCtxt = maxCount;
        }
    }

    /**
     * Gets the max wait time for this service.
     * @return The max wait time in seconds.
     */
    public long getMaxWaitTime() {
        return maxWaitTime;
    }

    /**
     * Sets the max wait time for this service.
     * @param maxWaitTime The max wait time in seconds.
     */
    public void setMaxWaitTime(long maxWaitTime) {
        this.maxWaitTime = maxWaitTime;
    }

    /**
     * Gets the max startup time for this service.
     * @return The max startup time in seconds.
     */
    public long getMaxStartupTime() {
        return maxStartupTime;
    }

    /**
     * Sets the max startup time for this service.
     * @param maxStartupTime The max startup time in seconds.
     */
    public void setMaxStartupTime(long maxStartupTime) {
        this.maxStartupTime = maxStartupTime;
    }

    public State getConfiguredState() {
        return configuredState;
    }

    /**
     * Sets the configured state for this service.
     * @param configuredState The service configured state.
     */
    public void setConfiguredState(State configuredState) {
        this.configuredState = configuredState;
    }

    /**
     * Gets the capabilities for this service.
     * @return The capabilities.
     */
    public String getCapabilities() {
        return capabilities;
    }

    /**
     * Sets the capabilities for this service.
     * @param capabilities The capabilities.
     */
    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }


    /**
     * Returns the description set on the service. The description is NOT an ArcObject property.
     * @return The description.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the description to the service. The description is NOT an ArcObject property.
     * @param description The description for the service.
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Returns the name of the service.
     * @return The service name.
     */
    public String getName()
    {
        return serviceName;
    }

    /**
     * Sets the input name for the service.
     * @param serviceName The service name.
     */
    public void setName(String serviceName)
    {
        this.serviceName = serviceName;
    }


    /**
     * Sets the new name for the service. This is ONLY to be used during rename.
     * @param serviceName The new service name.
     */
    public void setNewName(String serviceName){
        this.newName = serviceName;
    }

    /**
     * Sets the old name for the service. This is ONLY to be used during rename.
     * @param serviceName The old service name.
     */
    public void setOldName(String serviceName){
        this.oldName = serviceName;
    }

    /**
     * Sets the input location of the service in a string format.
     * @param inputDir The input location.
     */
    public void setInputDir(String inputDir)
    {
        this.inputDir = inputDir;
    }

    /**
     * Gets the input location for this service.
     * @return The input location.
     */
    public String getInputDir()
    {
        return inputDir;
    }

    /**
     * Gets the service type of the object in a string format.
     * @return The service type.
     */
    public String getType()
    {
        return type;
    }

    /**
     * Gets the isolation level for this service.
     * @return The isolation level.
     */
    public IsolationLevel getIsolationLevel() {
        return isolationLevel;
    }

    /**
     * Gets the low isolation mode for this service.
     * @return The low isolation mode.
     */
    public IsolationLevel.LowIsolationMode getLowIsolationMode() {
        return lowIsolationMode;
    }

    /**
     * Sets the isolation level for this service.
     * @param isolationLevel The isolation level.
     */
    public void setIsolationLevel(IsolationLevel isolationLevel) {
        this.isolationLevel = isolationLevel;
    }

    /**
     * Sets the low isolation mode for this service.
     * @param lowIsolationMode The low isolation mode.
     */
    public void setLowIsolationMode(IsolationLevel.LowIsolationMode lowIsolationMode) {
        this.lowIsolationMode = lowIsolationMode;
    }

    /**
     * Sets the service type for this service. Once set, the properties of the
     * service are reloaded to conforms to the new type.
     */
    public void setType(String type) throws Exception
    {
        if (!Objects.equals(this.type, type))
        {

            this.type = type;
            // Get the service type info.
            ServiceTypeInfo typeInfo = this.getTypeManager().getServiceTypeInfo(type);
            if (typeInfo == null)
                throw new Exception(AgsadminLogCode.SERVICE_TYPE_NOT_REGISTERED.params(type).message());

            // Apply the service info to this object.
            applyServiceTypeInfo(typeInfo);
        }
    }

    /**
     * Gets the service properties for this service through a map of properties.
     * @return The service properties map of a string key and string property.
     */
    public Map<String, String> getServiceProperties()
    {
        Map<String, String> retProps = new HashMap<String, String>();
        retProps.putAll(serviceProperties);
        return retProps;
    }

    /**
     * Gets the service property.
     * @param propertyName The property name.
     * @return The service property value as a string.
     */
    public String getServiceProperty(String propertyName) {
        return serviceProperties.get(propertyName);
    }

    /**
     * Sets the service property that is in the string key and string property format.
     * @param propertyName The property name.
     * @param value The property value.
     */
    public void setServiceProperty(String propertyName, String value)
    {
        // Don't allow description to be added.
        // For rename: Don't allow new and old name to be added.
        if (!propertyName.equalsIgnoreCase(descriptionKey)
            && !propertyName.equalsIgnoreCase(newNameKey)
            && !propertyName.equalsIgnoreCase(oldNameKey) )
        {
            this.serviceProperties.put(propertyName, value);
        }
    }

    /**
     * Gets the load balancing policy on this service.
     * @return The load balancing policy.
     */
    public LoadBalancingPolicy getLoadBalancingPolicy() {
        return loadBalancingPolicy;
    }

    /**
     * Sets the load balancing policy on this service.
     * @param loadBalancingPolicy The load balancing policy.
     */
    public void setLoadBalancingPolicy(LoadBalancingPolicy loadBalancingPolicy) {
        this.loadBalancingPolicy = loadBalancingPolicy;
    }


    /**
     * The set contains all datasets -- there is no separation of provider type.
     * @param datasetName
     */
    public void addDataSet(String datasetName){
        this.datasets.add(datasetName);
    }

    public String[] getAllDataSets(){
        return this.datasets.toArray(new String[0]);
    }

    /**
     * Gets the cluster name for this service.
     * @return The cluster name.
     */
    public String getClusterName() {
        return clusterName;
    }

    /**
     * Sets the cluster name for this service.
     * @param clusterName The cluster name.
     */
    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    /**
     * Gets the keep alive interval for this service.
     * @return The keep alive interval.
     */
    public long getKeepAliveInterval() {
        return keepAliveInterval;
    }

    /**
     * Sets the keep alive interval for this service.
     * @param interval The keep alive interval.
     */
    public void setKeepAliveInterval(long interval){
        keepAliveInterval = interval;
    }

    /**
     * Determines whether the service is a private service.
     * @return Boolean value indicating if the service is private or not.
     */
    public boolean isPrivate()
    {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate)
    {
        this.isPrivate = isPrivate;
    }

    public void addManagedService(String serviceName)
    {
        managedServices.add(serviceName);
    }

    public void setFrameworkProperty(String name, String value)
    {
        frameworkProperties.put(name, value);
    }

    /**
     * Determines whether the service is a default service or not.
     * @return Boolean value indicating if the service is default or not.
     */
    public boolean isDefault()
    {
        return isDefault;
    }

    /**
     * Sets isDefault for the service
     * @param isDefault to set
     */
    public void setIsDefault(boolean isDefault)
    {
        this.isDefault = isDefault;
    }

    /**
     * Gets the itemInfo description Item set on portal
     * @return Description of service
     */
    public String getItemInfoDescription() { return itemInfoDescription; }

    /**
     * Sets the itemInfo description  for service
     * @param itemInfoDescription description of Item to be set on portal
     */
    public void setItemInfoDescription(String itemInfoDescription) { this.itemInfoDescription = itemInfoDescription; }

    /**
     * Gets the itemInfo summaryItem set on portal
     * @return summary of service
     */
    public String getItemInfoSummary() { return itemInfoSummary; }

    /**
     * Sets the itemInfo summary for the service
     * @param itemInfoSummary summary of item to be set  on portal
     */
    public void setItemInfoSummary(String itemInfoSummary) { this.itemInfoSummary = itemInfoSummary; }

    /**
     * gets the itemInfoAccessInformation item set on portal
     * @return access information of service
     */
    public String getItemInfoAccessInformation() { return itemInfoAccessInformation; }

    /**
     * sets the itemInfoAccessInformation for service
     * @param itemInfoAccessInformation setting access information on item to be pushed on portal
     */
    public void setItemInfoAccessInformation(String itemInfoAccessInformation) { this.itemInfoAccessInformation = itemInfoAccessInformation; }

    /**
     * get itemInfoTags that service knows about
     * @return itemInfoTags
     */
    public List<String> getItemInfoTags() { return itemInfoTags; }

    /**
     * set list of itemInfoTags to be set on item
     * @param itemInfoTags
     */
    public void setItemInfoTags(List<String> itemInfoTags) { this.itemInfoTags = itemInfoTags; }

    /**
     * @param folderName The folder name.
     * @return An instance of a FQ service name object with this service's info.
     */
    public FQServiceName toFQServiceName(String folderName)
    {
        FQServiceName fqName = new FQServiceName(folderName, serviceName, type);
        fqName.setDescription(this.description);
        return fqName;
    }

    /**
     * Method that produces a JSON object from a Service object.
     * @param substituteServerDirPaths Boolean flag indicating whether server directory references should be swapped out with variables.
     * @return JSON object created from a Service object.
     */
    public JSONObject toJSON(boolean substituteServerDirPaths) throws Exception {
        JSONObject json = new JSONObject();

        json.put(SERVICE_NAME,        serviceName);
        json.put(SERVICE_TYPE,        type);
        json.put(DESCRIPTION,         description);
        json.put(CAPABILITIES,        capabilities);
        json.put(Service.providerKey, provider);
        json.put(CLUSTER_NAME,        clusterName);
        json.put(MIN_INSTANCES_PER_NODE, minInstancesPerNode);
        json.put(MAX_INSTANCES_PER_NODE, maxInstancesPerNode);
        json.put(MAX_INSTANCES_PER_CTXT, maxInstancesPerCtxt);
        json.put(MAX_WAIT_TIME,       maxWaitTime);
        json.put(MAX_STARTUP_TIME,    maxStartupTime);
        json.put(MAX_IDLE_TIME,       maxIdleTime);
        json.put(MAX_USAGE_TIME,      maxUsageTime);
        json.put(LOAD_BALANCING,      loadBalancingPolicy.toString());
        json.put(ISOLATION_LEVEL,     isolationLevel.toString());

        // Only if the lowIsolation mode is pessimistic should the mode be persisted.
        if (lowIsolationMode.equals(IsolationLevel.LowIsolationMode.PESSIMISTIC))
            json.put(LOW_ISOLATION_MODE,  lowIsolationMode.toString());

        json.put(CONFIGURED_STATE,    configuredState);
        json.put(RECYCLE_INTERVAL,    recycleInterval);
        if (recycleIntervalUnit != TimeUnit.HOURS)
            json.put(RECYCLE_INTERVAL_UNIT,   recycleIntervalUnit.toString());
        json.put(RECYCLE_START_TIME,  recycleStartTime);
        json.put(KEEP_ALIVE_INTERVAL, keepAliveInterval);
        json.put(PRIVATE,             isPrivate);
        json.put(Service.ISDEFAULT,            isDefault);
        json.put(MAX_UPLOAD_FILE_SIZE,  maxUploadFileSize);
        json.putOpt(ALLOWED_UPLOAD_FILE_TYPES, allowedUploadFileTypes);


        // Add option, to indicate if this service is deprecated.
        if (isDeprecated())
            json.put(deprecatedKey, deprecated);

        // Convert the service properties.
        if (substituteServerDirPaths)
            json.put(PROPERTIES, ServerDirectory.externalizeServerDirPaths(new JSONObject(this.getServiceProperties())));
        else
            json.put(PROPERTIES, new JSONObject(this.getServiceProperties()));

        if (getJsonProperties() != null)
            json.put(JSON_PROPERTIES, getJsonProperties());

        if (this.portalProperties != null)
        {
            json.put(PORTAL_PROPERTIES,this.portalProperties);
        }

        // Convert the extensions array into a JSON array.
        JSONArray jsonExtns = new JSONArray();
        for (Extension extension : extensions.values()) {
            jsonExtns.put(extension.toJSON(substituteServerDirPaths));
        }
        json.put(EXTENSIONS, jsonExtns);

        // Convert the datasets array into a JSON array.
        // Currently, the array doesn't contain provider separator.
        JSONArray jsonDatasets = new JSONArray();
        for (String datasetName : datasets){
            jsonDatasets.put(datasetName);
        }
        json.put(DATASETS, jsonDatasets);

        // Return the JSON object.
        return json;
    }

    public static Service fromJSONString(String jsoStr) throws Exception {
        Service newService = null;

        newService = new Service(jsoStr, true);

        return newService;
    }

    public String getOutputDirPropertyName()
    {
        return findPropertyNameIgnoreCase(this.serviceProperties, outputDirPropertyNames);
    }

    public String getVirtualOutputDirPropertyName()
    {
        return findPropertyNameIgnoreCase(this.serviceProperties, virtualOutputDirPropertyNames);
    }

    public String getExtensionOutputDirPropertyName(String extension)
    {
        if (extensions.containsKey(extension))
        {
            return findPropertyNameIgnoreCase(extensions.get(extension).getExtensionProperties(), outputDirPropertyNames);
        }
        else
            return null;
    }

    public String getExtensionVirtualOutputPropertyName(String extension)
    {
        if (extensions.containsKey(extension))
        {
            return findPropertyNameIgnoreCase(extensions.get(extension).getExtensionProperties(), virtualOutputDirPropertyNames);
        }
        else
            return null;
    }

    public void mergeWithServiceConfigProperties(ServiceConfigProperties serviceConfigProps) throws Exception
    {
        // Get the output directory property for this service.
        String outputDirPropertyName = this.getOutputDirPropertyName();

        // Get the virtual directory property for this service.
        String virtualOutputDirPropertyName = this.getVirtualOutputDirPropertyName();

        // Set output directory property name
        if (outputDirPropertyName == null){
            outputDirPropertyName = this.findPropertyNameIgnoreCase(serviceConfigProps.getServiceProperties(), outputDirPropertyNames);
        }

        // Checks the service name and type; the resulting directory name is not used here
        makeOutputDirName(serviceConfigProps.getFolder(), this.serviceName, this.type);

        // Set service properties
        Map<String, String> retProps = insertSubstitutionProperties(serviceConfigProps.getServiceProperties());
        for (String propName : retProps.keySet())
        {
            if ( (outputDirPropertyName != null) && outputDirPropertyName.equalsIgnoreCase(propName))
            {
                // Don't set output directory because we can get raw output directory name
                continue;
            }
            if ( (virtualOutputDirPropertyName != null) && virtualOutputDirPropertyName.equalsIgnoreCase(propName))
            {
                // Don't set virtual output directory because we can get raw virtual output directory name
                continue;
            }
            this.setServiceProperty(propName, retProps.get(propName));
        }

        String[] extensions = serviceConfigProps.getAllExtensionNames();
        for (String extensionName : extensions)
        {
            Extension extension = this.getExtension(extensionName);

            this.getExtensionOutputDirPropertyName(extensionName);
            String extensionVirtualOutputDirPropertyName = this.getExtensionVirtualOutputPropertyName(extensionName);

            // Set output directory property name
            if (outputDirPropertyName == null){
                outputDirPropertyName = this.findPropertyNameIgnoreCase(serviceConfigProps.getServiceProperties(), outputDirPropertyNames);
            }

            // Set virtual output directory property name
            if (extensionVirtualOutputDirPropertyName == null){
                extensionVirtualOutputDirPropertyName = this.findPropertyNameIgnoreCase(serviceConfigProps.getServiceProperties(), virtualOutputDirPropertyNames);
            }

            // Get the extension capabilities
            String extCapabilties = serviceConfigProps.getExtensionCapabilties(extensionName);
            if (extCapabilties != null)
            {
                extension.setCapabilities(extCapabilties);
            }

            // Get the extension properties
            retProps = serviceConfigProps.getExtensionProperties(extensionName);
            for (String propName : retProps.keySet())
            {
                if ( (outputDirPropertyName != null) && outputDirPropertyName.equalsIgnoreCase(propName))
                {
                    // Don't set output directory because we can get raw output directory name
                    continue;
                }
                if ( (extensionVirtualOutputDirPropertyName != null) && extensionVirtualOutputDirPropertyName.equalsIgnoreCase(propName))
                {
                    // Don't set virtual output directory because we can get raw output directory name
                    continue;
                }
                extension.setExtensionProperty(propName, retProps.get(propName));
            }
        }
    }

    public ServiceConfigProperties toServiceConfigProperties(String folder, String soService) throws Exception
    {
        if (soService == null)
            soService = this.getTypeManager().getTypeCLSID(this.type, null);

        ServiceConfigProperties serviceConfigProps = new ServiceConfigProperties(folder, this.serviceName, this.type, soService);

        // Make the output directory prefix
        String outputDirVal = this.makeOutputDirName(folder, this.serviceName, this.type);

        // Set the service properties.
        serviceConfigProps.setServiceCapabilities(this.capabilities);
        serviceConfigProps.setKeepAliveInterval(this.keepAliveInterval);

        // Process the service properties.
        Map<String, String> namedPropsToPersist = replaceSubstitutionProperties(this.serviceProperties);

        // Always set the description, it may be an empty string
        namedPropsToPersist.put(Service.descriptionKey, this.description);

        // For rename, set the new and old names in service properties.
        if (this.newName != null)
            namedPropsToPersist.put(newNameKey, this.newName);
        if (this.oldName != null)
            namedPropsToPersist.put(oldNameKey, this.oldName);

        if (this.inputDir !=null){
            namedPropsToPersist.put(inputDirKey, this.inputDir);
        }

        if (this.getJsonProperties() != null){
            namedPropsToPersist.put(JSON_PROPERTIES, this.getJsonProperties().toString());
        }

        // Set output directory property name
        String outputDirPropertyName = this.getOutputDirPropertyName();

        // Update to the service output directory property value
        if (outputDirPropertyName != null){
            String outDirPropValue = namedPropsToPersist.get(outputDirPropertyName);
            outDirPropValue += File.separatorChar + outputDirVal;
            namedPropsToPersist.put(outputDirPropertyName, outDirPropValue);
        }

        // Set virtual output directory property name
        String virtualOutputDirPropName = this.getVirtualOutputDirPropertyName();

        // Update to the service virtual output directory property value
        if (virtualOutputDirPropName != null){
            String outDirPropValue = namedPropsToPersist.get(virtualOutputDirPropName);
            outDirPropValue += "/" + outputDirVal;
            namedPropsToPersist.put(virtualOutputDirPropName, outDirPropValue);
        }
        // set properties
        serviceConfigProps.setServiceProperties(namedPropsToPersist);

        serviceConfigProps.setMaxUsageTime(this.maxUsageTime);
        serviceConfigProps.setMaxStartupTime(this.maxStartupTime);

        // Sets all the extensions of this service into the EXTConfigProperties.
        for (String extn : extensions.keySet()) {
            Extension extension = extensions.get(extn);

            // Process only enabled extensions
            if (extension.isEnabled())
            {
                // Process the extension properties.
                Map<String, String> extensionProperties = new HashMap<String, String>(extension.getExtensionProperties());

                // Set the extension properties
                String extensionOutputDirPropName = this.getExtensionOutputDirPropertyName(extn);
                if (extensionOutputDirPropName != null){
                    String outDirPropValue = extensionProperties.get(extensionOutputDirPropName);
                    outDirPropValue += File.separatorChar + outputDirVal;
                    extensionProperties.put(extensionOutputDirPropName, outDirPropValue);
                }

                // Set the virtual output directory property name
                String virtualOutputDirPropName_2 = this.getExtensionVirtualOutputPropertyName(extn);

                // Update to the service virtual output directory property value
                if (virtualOutputDirPropName_2 != null){
                    String outDirPropValue = extensionProperties.get(virtualOutputDirPropName_2);
                    outDirPropValue += "/" + outputDirVal;
                    extensionProperties.put(virtualOutputDirPropName_2, outDirPropValue);
                }

                serviceConfigProps.setExtensionProperties(extn, extensionProperties);
                serviceConfigProps.setExtensionCapabilities(extn, extension.getCapabilities());

            }
        }
        return serviceConfigProps;
    }

    private void validateRecycleStartTime(String recycleStartTime)
    {
        Args.checkForNull(recycleStartTime);

        // ensure recycleStartTime is in HH:MM (24hr format)
        String split[] = recycleStartTime.split(":");
        if(split.length != 2)
        {
            throw new IllegalArgumentException(AgsadminLogCode.TIME_24HR_FMT.message());
        }
        else
        {
            int hours = Integer.parseInt(split[0]);
            int minutes = Integer.parseInt(split[1]);

            if(hours < 0 || hours > 23 || minutes < 0 || minutes > 59)
            {
                throw new IllegalArgumentException(AgsadminLogCode.TIME_24HR_FMT.message());
            }
        }
    }

    /**
     * Loads a Service object from the given JSONObject, validating its attributes.
     *
     * @param jsonObj The JSON object that represents the Service object to be loaded.
     * @param error A buffer to hold any error resulting from this method.
     * @param validateSOEs True if the SOE extensions need to be validated, False otherwise.
     * @return A bool indicating if the method was successful at loading a Service object.
     */
    private boolean loadFromJSONObject(JSONObject jsonObj, StringBuffer error, boolean validateSOEs) throws Exception
    {
        if (jsonObj == null)
        {
            error.append(AgsadminLogCode.NULL_JSON_OBJ.message());
            return false;
        }

        return loadFromJSONString(jsonObj.toString(), error, validateSOEs);
    }

    /**
     * Loads a Service object from the given JSON string, validating its attributes.
     */
    private boolean loadFromJSONString(String jsonString, StringBuffer error, boolean validateSOEs) throws Exception
    {
        // replace variables in string
        jsonString = ServerDirectory.replaceVariablesWithServerDirPaths(jsonString);

        JSONObject jsonObj = new JSONObject(jsonString);


        // Ensure the JSON contains service type attribute
        if (jsonObj.isNull(SERVICE_TYPE))
        {
            error.append(AgsadminLogCode.JSON_OBJ_MISSING_ATTR.params(lookupStrings[10], SERVICE_TYPE).message());
            return false;
        }
        else
            this.type = jsonObj.getString(SERVICE_TYPE);

        // Ensure the service type is valid.
        TypeManager tm = this.getTypeManager();
        if (!tm.isValidTypeName(type, null)){
            error.append(AgsadminLogCode.INVALID_SVC_TYPE.params(type).message());
            return false;
        }

        // Put the jsonProperties attribute if present
        if (jsonObj.has(JSON_PROPERTIES)){
            jsonProperties = jsonObj.getJSONObject(JSON_PROPERTIES);
        }
        if(type.equals(GISServiceTypes.FeatureServer.toString())) {

            this.provider = SDS_PROVIDER;
            if (jsonObj.has(Service.CAPABILITIES)) {
                capabilities = jsonObj.getString(CAPABILITIES);
            }
            applyJsonCapabilities();
            this.tilesOnly = false;
            if (Service.debugFlag)
            {
                this.capabilities = jsonObj.getString(CAPABILITIES);

                String loCaps = this.capabilities.toLowerCase();
                this.tilesOnly = loCaps.contains(lookupStrings[11]);
            }
        }
        else
        {
            this.capabilities = jsonObj.getString(CAPABILITIES);
            String loCaps = this.capabilities.toLowerCase();
            this.tilesOnly = loCaps.contains(lookupStrings[11]);
        }

        // Get the service type info for the corresponding service type.
        ServiceTypeInfo typeInfo = tm.getServiceTypeInfo(this.type);

        // Apply the service info to this object.
        this.isPrivate = typeInfo.isPrivate();
        this.isDefault = jsonObj.optBoolean(Service.ISDEFAULT);

        this.serviceName = jsonObj.getString(SERVICE_NAME);
        ServiceNameBuilder.validateServiceName(this.serviceName);

        this.description = jsonObj.optString(DESCRIPTION); // required is false.

        this.tilesOnly = this.capabilities != null && this.capabilities.toLowerCase().contains(lookupStrings[11]);

        // Validate capabilities
        String capsString = typeInfo.getInfoProperty(lookupStrings[15]);
        if (capsString != null && capsString.length() > 0 && capabilities != null && !capabilities.equalsIgnoreCase(lookupStrings[13]) && capabilities.length() > 0 )
        {
            String capCMP[], ccapCMP[];
            capCMP = capabilities.split(",");
            ccapCMP = capsString.split(",");
            if ((capCMP.length != 0) && (ccapCMP.length != 0))
            {
                for (int i=0; i < capCMP.length; i++)
                {
                    String inpCap = capCMP[i].trim();
                    boolean isValidCap = false;
                    for (int j=0; j < ccapCMP.length; j++)
                    {
                        if (ccapCMP[j].trim().equalsIgnoreCase(inpCap))
                        {
                            isValidCap = true;
                            break;
                        }
                    }
                    if (!isValidCap)
                    {
                        error.append(AgsadminLogCode.UNKWN_CAP_MSG.params(inpCap, capsString).message());
                    }
                }
            }
        }


        // Get the provider.
        if (jsonObj.has(Service.providerKey)) {
            this.provider =  jsonObj.getString(Service.providerKey);
        }

        // Optional: set the cluster name attribute if present.
        if (jsonObj.has(CLUSTER_NAME))
            this.clusterName = jsonObj.getString(CLUSTER_NAME);

        // Optional: set the min instances per node attribute if present.
        if (jsonObj.has(MIN_INSTANCES_PER_NODE))
        {
            try
            {
                this.minInstancesPerNode = jsonObj.getInt(MIN_INSTANCES_PER_NODE);

                // Ensure the min instances per node is only a postive int.
                if (!Validator.validatePositiveInteger(minInstancesPerNode))
                {
                    error.append(AgsadminLogCode.MIN_INST_GREATER_THAN_ZERO.message());
                    return false;
                }
            }
            catch (Exception e)
            {
                error.append(AgsadminLogCode.MIN_INST_GREATER_THAN_ZERO.message());
                return false;
            }
        }

        // Optional: set the max instances per node attribute if present.
        if (jsonObj.has(MAX_INSTANCES_PER_NODE))
        {
            try
            {
                this.maxInstancesPerNode = jsonObj.getInt(MAX_INSTANCES_PER_NODE);

                // Ensure the max instances per node is only a postive int.
                if (!Validator.validatePositiveInteger(maxInstancesPerNode) || maxInstancesPerNode == 0)
                    error.append("");
            }
            catch (Exception e)
            {
                error.append(AgsadminLogCode.MAX_INST_GREATER_THAN_ZERO.message());
                return false;
            }

            // Ensure that the max instances per node is not lesser than the min instances per node.
            if (this.maxInstancesPerNode < this.minInstancesPerNode)
                error.append(AgsadminLogCode.MIN_INST_LESSTHAN_MAX.message());
        }

        // Optional: set the max wait time for the service.
        if (jsonObj.has(MAX_WAIT_TIME))
        {
            try
            {
                this.maxWaitTime = jsonObj.getLong(MAX_WAIT_TIME);

                // Ensure that the max wait time is only a positive long.
                if (!Validator.validatePositiveLong(maxWaitTime) || maxWaitTime == 0)
                    error.append(AgsadminLogCode.MAX_WAITTIME_POS_VALUE.message());
            }
            catch (Exception e)
            {
                error.append(AgsadminLogCode.MAX_WAITTIME_POS_VALUE.message());
            }
        }

        // Optional: set the max startup time for the service.
        if (jsonObj.has(MAX_STARTUP_TIME))
        {
            try
            {
                this.maxStartupTime = jsonObj.getLong(MAX_STARTUP_TIME);

                // Ensure that the max startup time is only a positive long.
                if (!Validator.validatePositiveLong(maxStartupTime) || maxStartupTime == 0)
                    error.append(AgsadminLogCode.MAX_STARTTIME_POS_VALUE.message());
            }
            catch (Exception e)
            {
                error.append(AgsadminLogCode.MAX_STARTTIME_POS_VALUE.message());
            }
        }

        // Optional: set the max idle time for the service.
        if (jsonObj.has(MAX_IDLE_TIME))
        {
            try
            {
                this.maxIdleTime = jsonObj.getLong(MAX_IDLE_TIME);

                // Ensure that the max idle time is only a positive long.
                if (!Validator.validatePositiveLong(maxIdleTime) || maxIdleTime == 0)
                    error.append(AgsadminLogCode.MAX_IDLETIME_POS_VALUE.message());
            }
            catch (Exception e)
            {
                error.append(AgsadminLogCode.MAX_IDLETIME_POS_VALUE.message());
            }
        }

        // Optional: set the max usage time for the service.
        if (jsonObj.has(MAX_USAGE_TIME))
        {
            try
            {
                this.maxUsageTime = jsonObj.getLong(MAX_USAGE_TIME);

                // Ensure that the max usage time is only a positive long.
                if (!Validator.validatePositiveLong(maxUsageTime) || maxUsageTime == 0)
                    error.append(AgsadminLogCode.MAX_USAGETIME_POS_VALUE.message());
            }
            catch (Exception e)
            {
                error.append(AgsadminLogCode.MAX_USAGETIME_POS_VALUE.message());
            }
        }

        // Optional: set the load balancing behavior for the service.
        if (jsonObj.has(LOAD_BALANCING))
        {
            try
            {
                this.loadBalancingPolicy = LoadBalancingPolicy.valueOf(jsonObj.getString(LOAD_BALANCING));
            }
            catch (Exception e)
            {
                String values = "";
                for (LoadBalancingPolicy lb : LoadBalancingPolicy.values())
                    values += lb.name() + ",";

                values = values.length() > 0 ? values.substring(0, values.lastIndexOf(",")) : values;

                error.append(AgsadminLogCode.LOAD_BAL_VAL_LIST.params(values).message());
            }
        }

        // Optional: set isolation level.
        if (jsonObj.has(ISOLATION_LEVEL))
        {
            try
            {
                this.isolationLevel = IsolationLevel.valueOf(jsonObj.getString(ISOLATION_LEVEL));
            }
            catch (Exception e)
            {
                error.append(AgsadminLogCode.ISOL_LVL_VAL_LIST.message());
            }
        }

        // Optional: set low.isolation mode.
        if (jsonObj.has(LOW_ISOLATION_MODE))
        {
            try
            {
                // This attribute is to be used ONLY when the isolation level is low.
                if (this.isolationLevel.equals(IsolationLevel.HIGH) || this.isolationLevel.equals(IsolationLevel.INPROC))
                    throw new AdminException(lookupStrings[14]);
                else
                    this.lowIsolationMode = IsolationLevel.LowIsolationMode.valueOf(jsonObj.getString(LOW_ISOLATION_MODE));
            }
            catch (Exception e)
            {
                if (!(e instanceof  AdminException))
                {
                    error.append(lookupStrings[12]);
                    if (Service.debugFlag)
                        error.append(e.getMessage());
                }else{
                    error.append(e.getMessage());
                }
            }
        }

        // Optional: set the max instances per container for the service.
        if (jsonObj.has(MAX_INSTANCES_PER_CTXT))
        {
            try
            {
                this.setMaxInstancesPerCtxt(jsonObj.getInt(MAX_INSTANCES_PER_CTXT));

                // Ensure that the max instances per container is only a positive int.
                if (!Validator.validatePositiveLong(maxInstancesPerCtxt) || maxInstancesPerCtxt == 0)
                    error.append(AgsadminLogCode.INST_PER_CONT_POS_VALUE.message());
            }
            catch (Exception e)
            {
                error.append(e.getMessage());
            }
        }

        // Optional: Set the configured state.
        if (jsonObj.has(CONFIGURED_STATE))
        {
            try
            {
                this.configuredState = State.valueOf(jsonObj.getString(CONFIGURED_STATE));
            }
            catch (Exception e)
            {
                error.append(AgsadminLogCode.CFG_STATE_VAL_LIST.message());
            }
        }

        // Optional: set the recycle interval for the service, if it is present.
        if (jsonObj.has(RECYCLE_INTERVAL))
        {
            try
            {
                this.recycleInterval = jsonObj.getInt(RECYCLE_INTERVAL);

                // Ensure that the recycle interval is only a positive int.
                if (!Validator.validatePositiveLong(recycleInterval))
                    error.append(AgsadminLogCode.REC_INT_POS_VALUE.message());
            }
            catch (Exception e)
            {
                error.append(AgsadminLogCode.REC_INT_POS_VALUE.message());
            }
        }

        // Optional: set the recycle interval unit.
        if (jsonObj.has(RECYCLE_INTERVAL_UNIT))
        {
            try
            {
                this.recycleIntervalUnit = TimeUnit.valueOf(jsonObj.getString(RECYCLE_INTERVAL_UNIT));
            }
            catch (Exception e)
            {
                this.recycleIntervalUnit = TimeUnit.HOURS;
            }
        }

        // Optional: set the keep alive interval if present.
        if (jsonObj.has(KEEP_ALIVE_INTERVAL))
        {
            try
            {
                this.keepAliveInterval = jsonObj.getLong(KEEP_ALIVE_INTERVAL);
            }
            catch (Exception e)
            {
                error.append(AgsadminLogCode.KEEPALIVE_POS_VALUE.message());
            }
        }

        // Optional: set the recycle time for the service.
        if (jsonObj.has(RECYCLE_START_TIME))
        {
            this.recycleStartTime = jsonObj.getString(RECYCLE_START_TIME);
            validateRecycleStartTime(this.recycleStartTime);
        }

        if( jsonObj.has(MAX_UPLOAD_FILE_SIZE))
            this.maxUploadFileSize = jsonObj.getLong(MAX_UPLOAD_FILE_SIZE);

        if( jsonObj.has(ALLOWED_UPLOAD_FILE_TYPES))
            setAllowedUploadFileTypes( jsonObj.getString( ALLOWED_UPLOAD_FILE_TYPES));

        // Add option, to indicate if this service is deprecated.
        if (jsonObj.has(Service.deprecatedKey))
            this.setDeprecated(jsonObj.optBoolean(Service.deprecatedKey));

        // Set all of the service's properties present in the JSON object.
        JSONObject propsObj = jsonObj.optJSONObject(PROPERTIES);
        if (propsObj != null)
        {
            Iterator<?> propNamesIter =  propsObj.keys();
            while(propNamesIter.hasNext()){
                String propName = (String)propNamesIter.next();
                String propValue = propsObj.getString(propName);
                serviceProperties.put(propName, propValue);
            }
        }

        // Copy the type's default into the service properties if it is not set yet
        Map<?, ?> props =  typeInfo.getAllTypeProperties();
        if (props.containsKey(Service.sourcePropertyKey) && !serviceProperties.containsKey(Service.typeDefaultKey)){
            ((Map) serviceProperties).put(Service.typeDefaultKey, props.get(Service.sourcePropertyKey));
        }

        // Optional: Load portal properties from provided JSONObject
        if( jsonObj.has(PORTAL_PROPERTIES))
        {
            this.portalProperties = new PortalProperties(jsonObj.getJSONObject(PORTAL_PROPERTIES).toString());
        }

        // Optional: Add all extensions if extensions are present in the JSON object
        if (jsonObj.has(EXTENSIONS)){
            JSONArray jsonExtns = jsonObj.getJSONArray(EXTENSIONS);
            for (int i=0; i<jsonExtns.length(); i++){
                Extension extn = new Extension(this.type, jsonExtns.getJSONObject(i));

                // Ensure that the extension being added is valid;
                if (validateSOEs){
                    if (tm.isValidTypeName(this.type, extn.getType())){
                        extensions.put(extn.getType(), extn);
                    }else{
                        throw new Exception(AgsadminLogCode.EXT_TYPE_INVALID_WITH_SVC_TYPE.params(extn.getType(), type).message());
                    }
                }else{
                    extensions.put(extn.getType(), extn);
                }
            }
        }

        // Optional: Add all datasets if datasets are present in the JSON object
            if (jsonObj.has(DATASETS)) {
                JSONArray jsonDatasets = jsonObj.getJSONArray(DATASETS);
                for (int i=0; i<jsonDatasets.length(); i++){
                    String dataset = jsonDatasets.optString(i);
                    if ((dataset != null) && (!dataset.equals(""))){
                        this.addDataSet(dataset);
                    }
                }
            }

        if(error.length() == 0)
            return true;

        return false;
    }

    private String findPropertyNameIgnoreCase(Map<String, String> serviceProperties, Set<String> propNames)
    {
        if (serviceProperties == null )
        {
            return null;
        }
        for (String s : propNames)
        {
            for (String o : serviceProperties.keySet())
            {
                if (s.equalsIgnoreCase(o)){
                    return o;
                }
            }
        }
        return null;
    }

    public static Map<String, String> insertSubstitutionProperties(Map<String, String> nameValueProperties) throws Exception
    {

        Map<String, String> retProps = new HashMap<String, String>();

        // Add check for null input
        if (nameValueProperties == null) return retProps;

        //if property value contains AGSSERVER, replace AGSSERVER with {AGSSERVER}
        String inputDir = null;
        ServerDirectory[] serverInputDirs = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.INPUT);
        if ( (serverInputDirs != null) && (serverInputDirs.length>0) )
        {
            inputDir = serverInputDirs[0].getDirectoryPath();
        }

        for (String propName : nameValueProperties.keySet())
        {
            String propValue = nameValueProperties.get(propName);
            if ( propValue.contains(PathFinder.getArcGISHomeDir()) )
            {
                if  (   ( !propName.toLowerCase().contains(lookupStrings[17]) ) &&
                        ( ( inputDir == null ) || ( !propValue.contains(inputDir) ) ) )
                    {
                    propValue = propValue.replace(PathFinder.getArcGISHomeDir(), AGSSERVER_SUBS_PROP);
                }
            }
            retProps.put(propName, propValue);
        }
        return retProps;
    }

    public static Map<String, String> replaceSubstitutionProperties(Map<String, String> nameValueProperties) throws Exception
    {
        Map<String, String> retProps = new HashMap<String, String>();

        // Add check for null input
        if (nameValueProperties == null) return retProps;

        //if property value contains {AGSSERVER}, replace {AGSSERVER} with real server install directory
        for (String propName : nameValueProperties.keySet())
        {
            String propValue = nameValueProperties.get(propName);
            if ( propValue.contains(AGSSERVER_SUBS_PROP) )
            {
                propValue = propValue.replace(AGSSERVER_SUBS_PROP, PathFinder.getArcGISHomeDir());
            }
            retProps.put(propName, propValue);
        }

        return retProps;
    }

    public static String makeOutputDirName(String folderName, String serviceName, String serviceType)
    {
        Args.checkForNull("serviceName", serviceName);
        Args.checkForNull(lookupStrings[16], serviceType);

        // Generate default output directory
        String outputDirVal = "";

        if (folderName != null && !folderName.equals("") && !folderName.equals("/"))
        {
            outputDirVal += folderName + "/";
        }

        outputDirVal += serviceName + "_" + serviceType;

        return outputDirVal;
    }

    public void mergeServiceProperties(Service providedServiceProps) throws AdminException {
        try {
            this.setName(providedServiceProps.getName());
            this.setIsolationLevel(providedServiceProps.getIsolationLevel());
            this.setMinInstancesPerNode(providedServiceProps.getMinInstancesPerNode());
            this.setMaxInstancesPerNode(providedServiceProps.getMaxInstancesPerNode());
            this.setMaxInstancesPerCtxt(providedServiceProps.getMaxInstancesPerCtxt());
            this.setMaxWaitTime(providedServiceProps.getMaxWaitTime());
            this.setMaxStartupTime(providedServiceProps.getMaxStartupTime());
            this.setMaxIdleTime(providedServiceProps.getMaxIdleTime());
            this.setMaxUsageTime(providedServiceProps.getMaxUsageTime());
            this.setLoadBalancingPolicy(providedServiceProps.getLoadBalancingPolicy());
            this.setConfiguredState(providedServiceProps.getConfiguredState());
            this.setRecycleInterval(providedServiceProps.getRecycleInterval());
            this.setRecycleIntervalUnit(providedServiceProps.getRecycleIntervalUnit());
            this.setRecycleStartTime(providedServiceProps.getRecycleStartTime());
            this.setKeepAliveInterval(providedServiceProps.getKeepAliveInterval());
            this.setIsDefault(providedServiceProps.isDefault());
            this.setItemInfoAccessInformation(providedServiceProps.getItemInfoAccessInformation());
            this.setItemInfoDescription(providedServiceProps.getItemInfoDescription());
            this.setItemInfoSummary(providedServiceProps.getItemInfoSummary());
            this.setItemInfoTags(providedServiceProps.getItemInfoTags());
            this.setItemInfoThumbnailFile(providedServiceProps.getItemInfoThumbnailFile());
            this.setDeprecated(providedServiceProps.isDeprecated());
            // set portal properties
            this.setPortalProperties( providedServiceProps.getPortalProperties());

            // copy the private flag
            this.isPrivate = providedServiceProps.isPrivate();

            final String serviceType = providedServiceProps.getType();
            if (serviceType.equals(lookupStrings[4])) {
                this.setServiceProperty(lookupStrings[3], providedServiceProps.getServiceProperty(lookupStrings[3]));
                this.setServiceProperty(lookupStrings[0], providedServiceProps.getServiceProperty(lookupStrings[0]));
                this.setServiceProperty(lookupStrings[1], providedServiceProps.getServiceProperty(lookupStrings[1]));
                return;
            }

            if (serviceType.equals(lookupStrings[2]))
            {
                this.setServiceProperty(this.SEARCH_SRV_FULL_INTERVAL, providedServiceProps.getServiceProperty(this.SEARCH_SRV_FULL_INTERVAL));
                this.setServiceProperty(this.SEARCH_SRV_INCREMENTAL_INTERVAL, providedServiceProps.getServiceProperty(this.SEARCH_SRV_INCREMENTAL_INTERVAL));
                this.setServiceProperty(this.SEARCH_SRV_START_TIME, providedServiceProps.getServiceProperty(this.SEARCH_SRV_START_TIME));
            }

        } catch(Exception e) {
            this.logger.log(Level.SEVERE, AgsadminLogCode.SERVICE_PROPS_MERGE_ERROR, e);
            throw new AdminException (AgsadminLogCode.SERVICE_PROPS_MERGE_ERROR, e);
        }
    }

    private boolean isFeatureService() {
        if (getType().equals(GISServiceTypes.MapServer.toString())) {
            for(Map.Entry<String,Extension> extnEntry : getAllExtensions().entrySet()) {
                if(!extnEntry.getKey().equals(GISServiceTypes.FeatureServer.toString()) && extnEntry.getValue().isEnabled() ) {
                    return false;
                }
            }
            Extension fsExtn =  getExtension(GISServiceTypes.FeatureServer.toString());
            if(fsExtn != null && fsExtn.isEnabled()) {
                return true;
            }
        }
        if(getType().equals(GISServiceTypes.FeatureServer.toString())) {
            return true;
        }
        return false;
    }

    /**
     *
     * @param edition
     * @return Predicate function to indicate if the current service in supported in the given edition.
     */
    public boolean isSupportedAtEdition(String edition) {
        if(edition.equals(lookupStrings[9])) {
            if(!(this.getName().equals("PublishingTools") || this.getType().equals(GISServiceTypes.GeometryServer.toString())
            || this.getType().equals(GISServiceTypes.GeoDataServer.toString()) || isFeatureService())) {
                return false;
            }
        }
        return true;
    }

    public boolean isTilesOnly()
    {
        return this.tilesOnly;
    }


    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }


    public void setJSONProperties(JSONObject jsonProperties) {
        if (jsonProperties != null && provider.equals(DEFAULT_PROVIDER)) provider = "";
        this.jsonProperties = jsonProperties;
        applyJsonCapabilities();
    }

    private void applyJsonCapabilities()
    {
        if (jsonProperties == null) return;

        if (jsonProperties.has(CAPABILITIES)){
            capabilities = jsonProperties.getString(CAPABILITIES);
            if(!Service.debugFlag)
                return;
        }

        if ((capabilities == null) || capabilities.isEmpty()) capabilities = lookupStrings[8];
    }

    public JSONObject getJsonProperties() {
        return jsonProperties;
    }

    /** The type of data store the JSON properties ask for, or null for the default one. */
    public String getDataSourceType() {
        return jsonProperties == null ? null : jsonProperties.optString(DATA_SOURCE_TYPE, null);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof Service))
            return false;

        Service s = (Service)obj;

        FQServiceName fqsn1 = this.toFQServiceName("/");
        FQServiceName fqsn2 = s.toFQServiceName("/");
        return fqsn1.toString().equals(fqsn2.toString());
    }

    @Override
    public String toString()
    {
        return this.toFQServiceName("/").toString();
    }
    
    public void setProvider(String providerValue)
    {
        this.provider = providerValue;
    }

    public String getProvider()
    {
        return this.provider;
    }

    public boolean isNonArcObjectsService() {
        return (getProvider().equalsIgnoreCase(SDS_PROVIDER) || isTilesOnly() ||
                getType().equalsIgnoreCase(GISServiceTypes.SceneServer.toString()));
    }
    
    // Constants used for compatibility checking
    public static final String PUBLISHING_TOOLS = "PublishingTools";
    public static final String CACHING_TOOLS = "CachingTools";
    public static final String GEOMETRY = "Geometry";
    public static final String SEARCH = "Search";
    public static final String EXPORT_WEB_MAP = "ExportWebMap";

    public static boolean debugFlag;

    // First step of decoding the class's string constants
    private static char[] toXorChars(String str) {
        char[] chars = str.toCharArray();
        char[] buf = chars;
        while (buf.length < 2) {
            chars = buf;
            if (buf.length == 0) {
                break;
            }
            chars = buf;
            buf[0] = (char)(buf[0] ^ 5);
            break;
        }
        return chars;
    }

    // Second step of decoding the class's string constants
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 65;
                    break;
                case 1:
                    mask = 26;
                    break;
                case 2:
                    mask = 127;
                    break;
                case 3:
                    mask = 72;
                    break;
                default:
                    mask = 5;
                    break;
            }
            chars[i] = (char)(chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
