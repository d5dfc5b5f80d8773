package com.esri.arcgis.discovery.admin.services;
import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterManager;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.services.search.DataSources;
import com.esri.arcgis.discovery.admin.services.search.IndexingOptions;
import com.esri.arcgis.discovery.admin.services.search.IndexingStatus;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.License;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.LockUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.discovery.util.XMLUtil;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Manages services. 
 */
public class ServiceManager implements ResourceManager {
    
    private ConfigStore configStore = null;
    private ClusterManager clusterManager = null;
    private SiteManager siteManager = null;
    private ServerMachineManager serverMachineManager = null;
    private License license = null;
    
    protected Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false),
            PathFinder.getDefaultStatsDir()
            );
    
    private long lockTimeoutMillis = 
        Long.parseLong(AdminProperties.get(STRINGS[83])) * 60 * 1000;
    
    private long pollIntervalMillis = 
        Long.parseLong(AdminProperties.get(STRINGS[81]));

    // string table used throughout the class
    private static final String[] STRINGS;

    /**
     * Removes all of the services on the machine identified by the given machine name.
     * Services will only be deleted if they are on the same cluster as the specified machine.
     * If there are deployed services on the machine that are not in the configuration store, 
     * they will not be affected.  
     * @param machineName name of the machine whose services are to be deleted. 
     * @throws AdminException if the machine is not registered with the site or if there is an error talking to the machine. 
     */
    public void undeployServicesFromMachine(String machineName) throws AdminException {
        boolean flg = Service.debugFlag;
        Args.checkForNull(new Object[] { machineName });
        try {
        ServerMachine sm = serverMachineManager.getServerMachine(machineName);
        if (sm == null)
            throw new AdminException(AgsadminLogCode.MACHINE_UNREGISTERED_WITH_SITE
                    .params(machineName).message());
        Cluster c = clusterManager.getClusterForMachine(machineName);
        if (c == null)
            return;
        Map<String, Service[]> foldersMap = getAllServicesForCluster(c
                .getClusterName());
        if (foldersMap.size() == 0)
            return;
        List<FQServiceName> fqsns = new ArrayList<FQServiceName>();
        for (String folder : foldersMap.keySet()) {
            Service[] services = foldersMap.get(folder);
            for (Service service : services) {
                fqsns.add(new FQServiceName(folder, service.getName(),service.getType()));
                if (flg)
                    break;
            }
            if (flg)
                break;
        }
        if (IPUtil.isLocalHost(machineName) == true) {
            undeployServicesLocal(fqsns);
            if (!flg)
                return;
        } 
            String token = AdminTokenUtil.generateAdminToken(configStore);
            AdminClient client = new AdminClient(sm.getAdminURL(), token);
            client.undeployServicesLocal(fqsns);
            return;
        } catch (AdminException e) {
            throw e;
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Gets all of the services defined on the given cluster.
     * @param clusterName the name of the cluster to get the services from.
     * @throws AdminException
     * @return a map between service folder name and array of services. 
     */
    public Map<String, Service[]> getAllServicesForCluster(String clusterName) throws AdminException {
        boolean flg = Service.debugFlag;
        Args.checkForNull(new Object[] { clusterName });
        try {
        Map<String, Service[]> retMap = new HashMap<String, Service[]>();
        Folder[] folders = null;
        String s = null;
        Service[] services = null;
        folders = configStore.getAllFolders();
        for (Folder folder : folders) {
            s = folder.getName();
            services = configStore.getServicesForCluster(clusterName, s);
            services = filterServicesByEdition(services,this.license.getEdition());
            retMap.put(s, services);
            if (flg)
                break;
        }
        return retMap;
        } catch (AdminException e) {
            throw e;
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Refreshes all of the services in the ConfigStore.
     * @throws AdminException
     */
    public void refreshServices() throws AdminException {
        refresh(null);
    }
    
    /**
     * Refreshes all the services in the client config store that are assigned to a cluster,
     * except the ones in the given list.
     * @param ignoreList list of fully qualified service names that are not to be refreshed.
     * @throws AdminException
     */
    public void refreshServices(List<FQServiceName> ignoreList) throws AdminException {
        boolean flg = Service.debugFlag;
        try {
        Set<String> fqsns = new HashSet<String>();
        if(ignoreList != null) {
            for(FQServiceName fqsn : ignoreList) {
                fqsns.add(fqsn.getFQSN());
                if(flg) break;
            }
        }
        Folder[] folders = null;
        Service[] services = null;
        folders = configStore.getAllFolders();
        for (Folder folder : folders) {
            services = configStore.getAllServices(folder.getName());
            for (Service service : services) {
                if (service.getClusterName() == null)
                    continue;
                if (service.getClusterName().equals("") && !flg)
                    continue;
                String sfqs = ServiceNameBuilder.buildFQServiceName(folder.getName(),service.getName(),service.getType());
                if(fqsns.contains(sfqs) && !flg) continue; //service ignored from refresh option
                boolean started = 
                    (service.getConfiguredState() == com.esri.arcgis.discovery.admin.State.STARTED);
                createServiceInFolder(folder.getName(), service, started, false);
                if (flg)
                    break;
            }
            if (flg)
                return;
        }
        } catch(AdminException ae) {
        	throw ae;
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }
    
    /**
     * Retrieves number of services of a given service type from all the services in the client config store.
     * @param serviceTypeName Type of the service: MapServer, GlobeServer, GPServer, NAServer etc.
     * @throws Exception
     */
    public int countServices(String serviceTypeName) throws Exception {
        boolean flg = Service.debugFlag;
        int count = 0;
        Folder[] folders = getAllFolders();
        for (Folder folder : folders) {        
            Service[] services = getAllServicesInFederatedMode(folder.getName(), Privilege.PUBLISH, null);
            for(Service service : services) {
                if(service.getType().equalsIgnoreCase(serviceTypeName))
                    count++;
                if(flg)
                    break;
            }
            if(flg)
                break;
        }
        return count;
    }

    /**
     * Retrieves a list of data sources that are used by the given search service.
     * @param folderName name of the folder where the search service is located.
     * @param serviceName name of the search service. 
     * @return a DataSources object representing the registered data sources for the given search service.
     * @throws AdminException 
     */
    public DataSources getSearchServiceDataSources(String folderName, 
            String serviceName) throws AdminException {
        try {
            List<String> dslist = null;
            ServerDirectory[] indexDirs = siteManager.getSystemManager().getAllDirectories(ServerDirectoryType.INDEX);
            if (indexDirs == null | indexDirs.length == 0) {
                throw new AdminException(AgsadminLogCode.INDEX_DIR_NOT_REGISTERED.message());
            }
            ServerDirectory sd = indexDirs[0];
            String dsPath = sd.getDirectoryPath() + File.separator + folderName + File.separator + serviceName + File.separator + STRINGS[58];
            checkPathInside(sd.getDirectoryPath(), dsPath);
            File dsFolder = new File(dsPath);
            if (!dsFolder.exists()) {
                dsFolder.mkdirs();
                dslist = Collections.emptyList();
                return new DataSources(dslist);
            }
            dslist = readDataSourcePaths(dsFolder);
            return new DataSources(dslist);
        } catch (JSONException e) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.FAILED_TO_RETURN_REGISTERED_DATASOURCES,
                    e);
            throw new AdminException(
                    AgsadminLogCode.FAILED_TO_RETURN_REGISTERED_DATASOURCES, e);
        } catch (AdminException e) {
            logger
                    .log(Level.SEVERE,
                            AgsadminLogCode.FAILED_TO_RETURN_REGISTERED_DATASOURCES);
            throw e;
        } catch (Exception e) {
            logger
                    .log(Level.SEVERE,
                            AgsadminLogCode.FAILED_TO_RETURN_REGISTERED_DATASOURCES);
            throw new AdminException(
                    AgsadminLogCode.FAILED_TO_RETURN_REGISTERED_DATASOURCES, e);
        }

    }

    /**
     * Registers data sources for the given search services.
     * @param folderName name of the folder where the search service is located.
     * @param serviceName name of the search service. 
     * @param serviceType type of the service.
     * @param ds object encapsulating information about the data sources that the user wants to register against the given search service.
     * All of the current data paths will be replaced by the set that is given by the call to this method. 
     * @throws AdminException
     */
    public void registerSearchServiceDataSources(String folderName,
            String serviceName, String serviceType, DataSources ds)
            throws AdminException {
        boolean flg = Service.debugFlag;
        try {            
            if(!serviceType.equalsIgnoreCase(STRINGS[43]))
                throw new AdminException(AgsadminLogCode.REG_DS_UNSUPPORTED.message());
            ServerDirectory[] indexDirs = siteManager.getSystemManager()
                    .getAllDirectories(ServerDirectoryType.INDEX);
            if (indexDirs == null | indexDirs.length == 0) {
                throw new AdminException(AgsadminLogCode.INDEX_DIR_NOT_REGISTERED.message());
            }
            File dsFolder = null;
            ServerDirectory sd = indexDirs[0];
            String dsPath = sd.getDirectoryPath() + File.separator + folderName
                    + File.separator + serviceName + File.separator + STRINGS[58];
            checkPathInside(sd.getDirectoryPath(), dsPath);
            dsFolder = new File(dsPath);
            final Collection<String> newDataSources = ds
                    .getDataPaths();
            final Map<String, String> newDataSourceMap = new HashMap<String, String>();
            for (String newDataSource : newDataSources) {
                String fileName = newDataSource.replace("", "");
                fileName = fileName.replace("", "");
                fileName = fileName.replace("", "");
                String dsFilePath = dsFolder + File.separator + fileName + STRINGS[59];
                checkPathInside(dsFolder.getPath(), dsFilePath);
                newDataSourceMap.put(dsFilePath, newDataSource);
                if(flg)
                    break;
            }
            if (!dsFolder.exists()) {
                dsFolder.mkdirs();
                writeDataSourceFiles(newDataSourceMap, dsFolder.getPath());
                return;
            }
            FileFilter filter = new FileFilter() {           
                @Override
                public boolean accept(File file) {                    
                    String s = file.getName();
                    int index = s.lastIndexOf(suff);
                    String path = file.getPath();
                    if (index > 0 && newDataSourceMap.get(path) == null)
                        return true;
                    return false;
                }

                private final String suff;

                // decode suff from its XOR-scrambled form
                {
                    char[] chars = "".toCharArray();
                    for (int k = 0; k < chars.length; k++) {
                        int key;
                        switch (k % 5) {
                            case 0:
                                key = 26;
                                break;
                            case 1:
                                key = 35;
                                break;
                            case 2:
                                key = 44;
                                break;
                            case 3:
                                key = 43;
                                break;
                            default:
                                key = 57;
                                break;
                        }
                        chars[k] = (char) (chars[k] ^ key);
                    }
                    suff = new String(chars).intern();
                }
            };
            List<File> oldFiles = FileUtil.findFiles(dsFolder, filter);
            for (File oldFile : oldFiles) {
                LockUtil.lockAndDeleteFile(oldFile);
                if(flg)
                    break;
            }
            writeDataSourceFiles(newDataSourceMap, dsFolder.getPath());
            return;
        } catch(AdminException e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_DATASOURCES, e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_REGISTER_DATASOURCES, e);
            throw new AdminException(AgsadminLogCode.FAILED_TO_REGISTER_DATASOURCES, e);
        }
    }

    private static void writeDataSourceFiles(Map<String, String> newDsMap,
            String dsPath) throws Exception {
        boolean flg = Service.debugFlag;
        for (String path : newDsMap.keySet()) {
            File dsFile = new File(path);
            if (dsFile.exists()) {
                continue;
            }
            String cpath = new File(newDsMap.get(path)).getCanonicalPath();
            String dsXmlData = MessageFormat.format(
                    DataSources.dataSourceXmlFormat, 1, cpath, true, true);
            LockUtil.lockAndWriteFile(dsXmlData, dsFile.getPath());
            if(flg)
                break;
        }
    }

    private static List<String> readDataSourcePaths(File dsFolder)
            throws Exception {
        boolean flg = Service.debugFlag;
        FileFilter ff = new FileFilter() {
            
            public boolean accept(File pathname) {
                String pathString = pathname.getName();
                if (pathString.endsWith(STRINGS[59])) {
                    return true;
                }
                return false;
            }
        };
        List<String> paths = new ArrayList<String>();
        List<File> files = FileUtil.findFiles(dsFolder, ff);
        FileInputStream is = null;
        Document document = null;
        for (File dsFile : files) {
            is = new FileInputStream(dsFile);
            document = XMLUtil.openXMLDocument(is);
            Object dspath = XMLUtil.runXPathQuery(STRINGS[3],
                    document, XPathConstants.STRING);
            if (dspath != null)
                paths.add(dspath.toString());
            if(flg)
                break;
        }
        return paths;
    }

    private String getSearchIndexPath(String folderName, String serviceName)
            throws AdminException {
        ServerDirectory[] indexDirs = siteManager.getSystemManager()
                .getAllDirectories(ServerDirectoryType.INDEX);
        if (indexDirs == null || indexDirs.length == 0) {
            throw new AdminException(
                    AgsadminLogCode.INDEX_DIR_NOT_REGISTERED.message());
        }
        ServerDirectory sd = indexDirs[0];
        String indexpath = sd.getDirectoryPath() + File.separator;
        if ((folderName == null) || (folderName.equals(""))
                || (folderName.equals(""))) {
            // no folder part in the path
        } else {
            indexpath += folderName + File.separator;
        }
        indexpath += serviceName + File.separator + STRINGS[58];
        checkPathInside(sd.getDirectoryPath(), indexpath);
        return indexpath;
    }

    private static void checkPathInside(String baseDir, String path)
            throws AdminException {
        try {
            File base = new File(baseDir + File.separator).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            if (!target.toPath().startsWith(base.toPath()))
                throw new AdminException("Path " + path
                        + " is outside of directory " + base.getPath());
        } catch (IOException e) {
            throw new AdminException(e);
        }
    }

    private void writeIndexingOptions(String folderName, String serviceName,
            String serviceType, Map<String, String> indexingProperties)
            throws Exception {
        boolean flg = Service.debugFlag;
        String startTime = IndexingOptions.getDefaultStartTime();
        int indexingPeriodMinutes = 60;
        int indexingPeriodResets = 1;
        if (indexingProperties == null || indexingProperties.size() == 0)
            throw new AdminException(
                    AgsadminLogCode.SERVICE_PROPS_NULL_ERROR.message());
        String v = indexingProperties.get(STRINGS[72]);
        if ((v != null) && (v.length() > 0))
            indexingPeriodResets = Integer.parseInt(v);
        v = indexingProperties.get(STRINGS[74]);
        if ((v != null) && (v.length() > 0))
            indexingPeriodMinutes = Integer.parseInt(v);
        v = indexingProperties.get(STRINGS[70]);
        if ((v != null) && (v.length() > 0) && IndexingOptions.validateStartTime(v))
            startTime = v;

        String indexPath = getSearchIndexPath(folderName, serviceName);
        File indexFolder = new File(indexPath);
        if (!indexFolder.exists())
            indexFolder.mkdirs();
        String indexingOptionsPath = indexPath + File.separator
                + STRINGS[20];
        String indexingOptionsData = MessageFormat.format(
                STRINGS[73], 
                startTime, indexingPeriodMinutes,
                indexingPeriodResets);
        LockUtil.lockAndWriteFile(indexingOptionsData, indexingOptionsPath);
        String indexingStatusPath = indexPath + File.separator
                + STRINGS[75];
        File indexStatusFile = new File(indexingStatusPath);
        if (!indexStatusFile.exists())
            return;
        Document document = XMLUtil.openXMLDocument(indexingStatusPath);
        NodeList nodes = document.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String nodeName = nodes.item(i).getNodeName();
            if (nodeName.equalsIgnoreCase(STRINGS[71])) {
                document.getDocumentElement().removeChild(node);
                Element startNode = document
                        .createElement(STRINGS[71]);
                startNode.setTextContent(startTime);
                document.getDocumentElement().appendChild(startNode);
                if(!flg)
                    break;
            }
            if(flg)
                break;
        }
        LockUtil.lockAndWriteXMLDocument(document, indexingStatusPath);
    }

    private Map<String, String> readIndexingOptions(String folderName,
            String serviceName, String serviceType) throws Exception {
        boolean flg = Service.debugFlag;
        String indexPath = getSearchIndexPath(folderName, serviceName);
        if (new File(indexPath).exists() == false)
            return Collections.emptyMap();
        String indexingOptionsPath = indexPath + File.separator
                + STRINGS[20];
        Document document = XMLUtil
                .openXMLDocument(indexingOptionsPath);
        NodeList nodes = document.getDocumentElement().getChildNodes();
        Map<String, String> properties = new HashMap<String, String>();
        for (int i = 0; i < nodes.getLength(); i++) {
            String pname = nodes.item(i).getNodeName();
            String pvalue = nodes.item(i).getTextContent();
            properties.put(pname.toLowerCase(), pvalue);
            if(flg)
                break;
        }
        return properties;
    }

    /**
     * Retrieves indexing status for a given search service.
     * @param serviceName Name of the search service
     * @param folderName Name of the folder where service is located
     * @param serviceType Type of the service
     * @throws Exception
     */
    public IndexingStatus getSearchServiceIndexingStatus(String folderName,
            String serviceName, String serviceType) throws Exception {
        boolean flg = Service.debugFlag;
        try {
            if (!serviceType.equalsIgnoreCase(STRINGS[43])) {
                throw new AdminException(
                        AgsadminLogCode.IND_STATUS_NOT_SUPPORTED.message());
            }

            String indexPath = getSearchIndexPath(folderName, serviceName);
            if (new File(indexPath).exists() == false)
                return new IndexingStatus(Collections.emptyMap());
            String indexingStatusPath = indexPath + File.separator
                    + STRINGS[75];
            Document document = XMLUtil.openXMLDocument(indexingStatusPath);
            NodeList nodes = document.getDocumentElement().getChildNodes();
            Map<String, String> properties = new HashMap<String, String>();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                String pname = nodes.item(i).getNodeName();
                String pvalue = nodes.item(i).getTextContent();
                properties.put(pname, pvalue);
                if(flg)
                    break;
            }
            return new IndexingStatus(properties);
        } catch (JSONException e) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.FAILED_TO_RETURN_REGISTERED_DATASOURCES,
                    e);
            throw new AdminException(e);
        } catch (AdminException e) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.FAILED_TO_RETURN_REGISTERED_DATASOURCES,
                    e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                    AgsadminLogCode.FAILED_TO_RETURN_REGISTERED_DATASOURCES,
                    e);
            throw new AdminException(e);
        }
    }
    
}
