/*
 * Registers, updates and unregisters server object extension archives for every machine in a site.
 * An uploaded item is copied into a temp directory and unzipped there. Its Config.xml or
 * config.xml is parsed into extension type infos grouped by parent service type and, if asked,
 * validated before the archive is stored in the config store. registerExtensionLocal then adds the
 * types to the TypeManager and copies their resources into local folders, and remote machines
 * repeat that step through AdminClient callables bounded by a timeout. initialize or refresh must
 * run first, because they set the store and managers that every operation reads.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.AppServer;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.type.ExtensionTypeInfo;
import com.esri.arcgis.discovery.servicelib.type.TypeManager;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.ExceptionUtil;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.discovery.util.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 服务扩展管理
 */
public class ExtensionManager implements ResourceManager{
	public static final String SOE_CONFIG_FILE_1 = 
		"Config.xml";
	public static final String MANAGER_PROPERTY_PAGES = 
		"hasManagerPropertiesConfigurationPane";
	public static final String ELEM_SERVER_OBJECT_TYPE = 
		"ServerObjectType";
	public static final String ELEM_EXTENSION_TYPE = 
		"ExtensionType";
	public static final String ELEM_NAME= 
		"Name";
	
	/**
	 * These stay null until initialize or refresh runs; any public operation called earlier fails
	 * on them.
	 */
	private ConfigStore configStore = null;
	private SiteManager siteManager = null;
	private ServerMachineManager serverMachineManager = null;
	private UploadsManager uploadsManager = null;
	private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),PathFinder.getEtcDir(false),PathFinder.getDefaultStatsDir());
	
	/**
	 * Both timeouts are in minutes and bound the wait for remote machines. They are parsed once,
	 * when the singleton is built, so a missing or non-numeric property makes Long.parseLong throw
	 * during instance creation.
	 */
	private long registrationTimeout = Long.parseLong(AdminProperties.get(decodedStrings[18]));
	private long unregistrationTimeout = Long.parseLong(AdminProperties.get(decodedStrings[17]));
	public static final String SOE_CONFIG_FILE_2= 
		"config.xml";
	public static final String RESOURCES_DIR = 
		"Resources";
	public static final String WSDL_PROPERTY_NAME = 
		"";
	
	/**
	 * Entries serve by index as XPath queries (0, 1, 11, 16), XML attribute names (2, 3), path
	 * segments (6, 7, 9, 13), a property value to compare (10) and messages; the static block
	 * fills the table before any instance exists.
	 */
	private static final String[] decodedStrings;
	
	/**
	 * 解码字符串表
	 */
	static {
		String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
		// Each character is XORed with the key character at its position modulo 5, so position 5
		// reuses key[0]; results are interned.
		char[] key = new char[]{82, 60, 110, 124, 26};
		decodedStrings = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++){
			char[] chars = encoded[i].toCharArray();
			for(int j = 0; j < chars.length; j++){
				chars[j] = (char) (chars[j] ^ key[j % key.length]);
			}
			decodedStrings[i] = new String(chars).intern();
		}
	}
	
	/**
	 * Private, so getInstance is the only way to obtain the manager.
	 */
	private ExtensionManager(){
	}
	
	/**
	 * The siteManager argument is not read; the managers come from SiteManager.getInstance(), and
	 * only configStore is null-checked.
	 */
	public void initialize(ConfigStore configStore, SiteManager siteManager)
			throws AdminException {
		Args.checkForNull(configStore);
		this.configStore = configStore;
		this.siteManager = SiteManager.getInstance();
		this.serverMachineManager = this.siteManager.getServerMachineManager();
		this.uploadsManager = this.siteManager.getUploadsManager();
	}

	/**
	 * Same wiring as initialize but without the null check, so a null store is accepted here.
	 */
	public void refresh(ConfigStore configStore) throws AdminException {
		this.configStore = configStore;
		this.siteManager = SiteManager.getInstance();
		this.serverMachineManager = this.siteManager.getServerMachineManager();
		this.uploadsManager = this.siteManager.getUploadsManager();
	}

	public void cleanup() throws AdminException {
	}

	public ConfigStore getConfigStore() {
		return this.configStore;
	}

	/**
	 * Holder idiom: the instance is created on the first getInstance call, and class
	 * initialization makes that creation happen once even under concurrent calls.
	 */
	private static class InstanceHolder {
		private static final ExtensionManager instance = new ExtensionManager();
	}

	public static ExtensionManager getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * Any store failure is logged as SEVERE and rethrown wrapped in AdminException.
	 */
	public String[] getAllExtensionFilenames() throws AdminException {
		String[] filenames = null;
		try {
			filenames = this.configStore.getAllExtensionFilenames();
		} catch (Exception e) {
			this.logger.log(Level.SEVERE,
					AgsadminLogCode.FAILED_TO_RETURN_REG_EXT_FILENAMES, e);
			throw new AdminException(
					AgsadminLogCode.FAILED_TO_RETURN_REG_EXT_FILENAMES, e);
		}
		return filenames;
	}
	
	/**
	 * 获取服务扩展信息
	 */
	public ExtensionTypeInfo[] getExtensionsInFile(String soeFilename) throws AdminException {
		ExtensionTypeInfo[] infos = null;
		try {
			infos = TypeManager.getTypeManager().getExtensionsWithinFile(soeFilename);
		}catch(Exception e){
			this.logger.log(Level.SEVERE,
					AgsadminLogCode.FAILED_TO_RETURN_REG_EXT_FILENAMES, e);
			throw new AdminException(
					AgsadminLogCode.FAILED_TO_RETURN_REG_EXT_FILENAMES, e);
		}
		return infos;
	}
	
	/**
	 * 安装扩展
	 */
	public void registerExtension(String itemId,boolean validate) throws AdminException{
		boolean debug = Service.debugFlag;
		Args.checkForNull(itemId);
		// One-element array used as an out-parameter, so that extractAndParseConfig can hand back
		// its temp directory and the finally block can delete it even when validation throws.
		File[] tmpDirs = new File[1];
		String itemLocalPath = null;
		try{
			Item item = this.uploadsManager.getItem(itemId);
			if(item == null){
				throw new Exception(AgsadminLogCode.ITEM_NOT_FOUND
						.params(itemId).message());
			}
			String itemDir = this.uploadsManager.getItemDirectory(item);
			itemLocalPath = itemDir + File.separator + item.getItemName();
			if(validate){
				Map<String,List<ExtensionTypeInfo>> infoMap = extractAndParseConfig(item.getItemName(),itemLocalPath,tmpDirs);
				// An archive whose config declares parent types but no extensions yields an empty
				// map and is rejected here.
				if(infoMap.keySet().size() == 0){
					throw new AdminException(AgsadminLogCode.NO_VALID_EXT_IN_ITEM
							.params(item.getItemName()).message());
				}
				for(String parentServiceType: infoMap.keySet()){
					for(ExtensionTypeInfo extensionTypeInfo : infoMap.get(parentServiceType)){
						// checkForAlreadyRegistered is true, so re-registering a type name that
						// already exists fails; updates go through updateExtension instead.
						validateExtensionInfo(tmpDirs[0],item.getItemName(),extensionTypeInfo,true);
						if(debug) break;
					}
					if(debug) break;
				}
			}
			// try-with-resources closes the upload stream whether or not the store write succeeds.
			try (FileInputStream input = new FileInputStream(
					itemLocalPath)) {
				this.configStore.putExtensionFile(item.getItemName(), input);
			}
			try {
				registerExtensionLocal(item.getItemName());
			} catch (Exception e){
				this.configStore.removeExtensionFile(item.getItemName());
				throw e;
			}
			ServerMachine[] machines = this.serverMachineManager
			.getAllServerMachines();
			String adminToken = AdminTokenUtil.generateAdminToken(this.configStore);
			List<Callable<String>> callables = new ArrayList<Callable<String>>();
			for (ServerMachine machine : machines) {
				// The local machine is skipped because registerExtensionLocal has already run for
				// it above.
				if (!IPUtil.isLocalHost(machine.getMachineName())) {
					callables.add(new RegisterExtensionCallable(item
							.getItemName(), machine,adminToken));
				}
				if(debug) break;
			}
			if (callables.size() > 0) {
				// All callables run together. The loop then waits on each future, and a failure
				// caused by an IOException is tolerated because the callable has already flagged
				// that machine for resynchronization; any other failure aborts with
				// SO_EXT_REG_FAILED.
				List<Future<String>> futures = CallableUtil.execute(callables,
						this.registrationTimeout, TimeUnit.MINUTES);
				for (Future<String> future : futures) {
					try {
						future.get();
					} catch (ExecutionException e) {
						if (!ExceptionUtil.contains(e, IOException.class))
							throw new AdminException(
									AgsadminLogCode.SO_EXT_REG_FAILED
											.message(), e);
					}
					if(debug) break;
				}
			}
		}catch(Exception e){
			// AdminExceptions from validation or remote registration pass through unchanged;
			// anything else is logged and wrapped with the item's file name.
			if(e instanceof AdminException){
				throw (AdminException)e;
			}
			// without an item there is no path, and the item id names it
			String itemName = itemLocalPath == null ? itemId : new File(itemLocalPath).getName();
			this.logger.log(Level.SEVERE,
					AgsadminLogCode.FAILED_TO_REGISTER_SOE
					.params(itemName), e);
			throw new AdminException(
					AgsadminLogCode.FAILED_TO_REGISTER_SOE
					.params(itemName), e);
		}finally{
			// Runs on success and failure alike.
			if(tmpDirs[0] != null){
				FileUtil.deleteDir(tmpDirs[0].getAbsolutePath());
			}
		}
	}
	
	/**
	 * 解压扩展配置
	 */
	private Map<String,List<ExtensionTypeInfo>> extractAndParseConfig(String itemName, String itemPath, File[] ret) throws AdminException{
		File tempDir = null;
		String extnConfFilePath = null; 
		Map<String,List<ExtensionTypeInfo>> infoMap = null;
		try{
			tempDir = FileUtil.createTempDirectory(itemName);
			FileUtil.copyFile(itemPath, tempDir + File.separator + itemName, true);
			ZipUtil.unzip(tempDir + File.separator + itemName, tempDir.getAbsolutePath());
			if(new File(tempDir + File.separator + SOE_CONFIG_FILE_1).exists()){
				extnConfFilePath = tempDir + File.separator + SOE_CONFIG_FILE_1;
				infoMap = parseExtensionConfig(extnConfFilePath);
			}else{
				if(new File(tempDir + File.separator + SOE_CONFIG_FILE_2).exists()){
					extnConfFilePath = tempDir + File.separator + SOE_CONFIG_FILE_2;
					infoMap = parseExtensionConfig(extnConfFilePath);
				}else{
					throw new Exception(AgsadminLogCode.SOE_CONF_NOT_FOUND
							.message());
				}
			}
		}catch(Exception e){
			throw new AdminException(e);
		}
		ret[0] = tempDir;
		return infoMap;
	}
	
	/**
	 * 在本机注册扩展
	 */
	public void registerExtensionLocal(String soeFilename) throws AdminException{
		boolean debug = Service.debugFlag;
		Args.checkForNull(soeFilename);
		File tempDir = null;
		Map<String,List<ExtensionTypeInfo>> infoMap = null;
		String extnConfFilePath = null; 
		try{
			InputStream is = null;
			tempDir = extractArchiveToTempDir(soeFilename,configStore.getExtensionFile(soeFilename));
			extnConfFilePath = findConfigFile(tempDir);
			infoMap = parseExtensionConfig(extnConfFilePath);
			String schemaDir = PathFinder.getXmlSchemaDir();
			TypeManager typeManager = TypeManager.getTypeManager();
			for(String parentServiceType : infoMap.keySet()){
				for(ExtensionTypeInfo extensionTypeInfo : infoMap.get(parentServiceType)){
					extensionTypeInfo.setFile(soeFilename);
					typeManager.addExtension(parentServiceType, extensionTypeInfo);
					// pathInside rejects a resource name such as "../x.wsdl" that would resolve
					// outside the Resources directory.
					String wsdlName = extensionTypeInfo.getResourceProperty(WSDL_PROPERTY_NAME);
					if(wsdlName != null && !wsdlName.equals("")){
						FileUtil.copyFile(pathInside(tempDir + File.separator + RESOURCES_DIR, wsdlName), schemaDir, true);
					}
					String hasManagerPages = extensionTypeInfo.getInfoProperty(MANAGER_PROPERTY_PAGES);
					// Property pages live under Resources in a folder path built from the CLSID by
					// toClsidPath, and are copied to the same relative path under the manager
					// webapp.
					if(hasManagerPages!= null && hasManagerPages.equals(decodedStrings[10])){
						FileUtil.copyDir(tempDir + File.separator+RESOURCES_DIR + File.separator + toClsidPath(extensionTypeInfo.getTypeCLSID()), PathFinder.getManagerWebappHome() + File.separator + decodedStrings[7] + File.separator + decodedStrings[6] + File.separator + decodedStrings[9] + File.separator + toClsidPath(extensionTypeInfo.getTypeCLSID()),true);
					}
					if(debug) break;
				}
				if(debug) break;
			}
			if(OSUtil.isWindows()){
				// Windows only: the text of the config's first matched node names both the
				// resource file and the registry-support folder, which is created if missing
				// before the file is copied in.
				String confPath = pathInside(tempDir + File.separator + RESOURCES_DIR, decodedStrings[4] + readFirstNodeText(extnConfFilePath) + decodedStrings[5]);
				if(new File(confPath).exists()){
					String registryPath = pathInside(PathFinder.getXmlSupportRegistryPath(decodedStrings[8]), readFirstNodeText(extnConfFilePath));
					if(!new File(registryPath).exists()){
						new File(registryPath).mkdirs();
					}
					FileUtil.copyFile(confPath, registryPath, true);
				}
			}
			// The store is read a second time because the stream used for extraction was consumed
			// and closed by extractArchiveToTempDir.
			String extnLoc = PathFinder.getUsrExtnDir(true) + File.separator + soeFilename;
			FileOutputStream fos = new FileOutputStream(extnLoc);
			is = configStore.getExtensionFile(soeFilename);
			if(is == null){
				throw new Exception(AgsadminLogCode.EXT_MISSING_IN_CONF_STORE
						.params(soeFilename).message());
			}
			FileUtil.copy(is, fos);
		}catch(Exception e){
			LogCode err = AgsadminLogCode.FAILED_TO_REGISTER_SOE
			.params(soeFilename);
			this.logger.log(Level.SEVERE, err,e);
			throw new AdminException(err,e);
		}finally{
			// The extraction directory is removed on both success and failure; the copy in the
			// user extension dir is kept.
			if (tempDir != null){
				FileUtil.deleteDir(tempDir.getAbsolutePath());
			}
		}
	}
	
	/**
	 * 验证信息
	 */
	private void validateExtensionInfo(File tempDir, String itemName,
			ExtensionTypeInfo info,boolean checkForAlreadyRegistered) throws Exception {
		if(checkForAlreadyRegistered){
			if(TypeManager.getTypeManager().isValidTypeName(info.getParentServiceType(), info.getName())){
				throw new AdminException(AgsadminLogCode.EXT_ALREADY_REGISTERED
						.params(info.getName(),info.getParentServiceType()).message());
			}
		}
		if(info.getTypeCLSID().startsWith(decodedStrings[15])){
			throw new AdminException(AgsadminLogCode.INVALID_EXT_ID_IN_FILE.params(itemName,info.getTypeCLSID()).message());
		}
		File f = new File(tempDir.getAbsolutePath() + File.separator + decodedStrings[13] + File.separator + info.getLibrary());
		if(!f.exists()){
			throw new AdminException(AgsadminLogCode.LIB_MISSING_IN_SOE.params(info.getLibrary(),itemName).message());
		}
		String resourceFilename = info.getResourceProperty(WSDL_PROPERTY_NAME);
		if(resourceFilename != null && !resourceFilename.equals("") && 
				!new File(tempDir.getAbsolutePath() + File.separator + RESOURCES_DIR + File.separator + resourceFilename).exists()){
			throw new AdminException(AgsadminLogCode.RESOURCE_NOT_FOUND_IN_SOE.
					params(info.getResourceProperty(WSDL_PROPERTY_NAME),itemName).message());
		}
		String hasPropertiesPage = info.getInfoProperty(MANAGER_PROPERTY_PAGES);
		if(hasPropertiesPage!= null && hasPropertiesPage.equals(decodedStrings[10])){
			// Same CLSID-derived path that registerExtensionLocal later copies into the manager
			// webapp.
			if(!new File(tempDir.getAbsoluteFile() + File.separator + RESOURCES_DIR + File.separator + toClsidPath(info.getTypeCLSID())).exists()){
				throw new AdminException(AgsadminLogCode.PROP_PAGES_NOT_FOUND_IN_SOE.message());
			}
		}
		if(OSUtil.isWindows()){
			String extnConfFilePath = findConfigFile(tempDir);
			Document xmlSDD = XMLUtil.openXMLDocument(extnConfFilePath);
			if(xmlSDD == null){
				throw new FileNotFoundException(AgsadminLogCode.SOE_FILE_NOT_FOUND
						.params(extnConfFilePath).message());
			}
			Object res = XMLUtil.runXPathQuery(decodedStrings[16], xmlSDD,
					XPathConstants.NODESET);
			if (res != null && res instanceof NodeList) {
				NodeList nl = (NodeList) res;
				if (nl.getLength() > 0) {
					File f1 = new File(tempDir + File.separator+ RESOURCES_DIR);
					File[] files = f1.listFiles(new ResourceFileFilter(this));
					if (files.length == 0) {
						throw new AdminException(decodedStrings[14]);
					}
				}
			}			
		}
	}
	
	/**
	 * 更新扩展
	 */
	public void updateExtension(String itemId) throws AdminException{
		boolean debug = Service.debugFlag;
		Args.checkForNull(itemId);
		File[] tmpDirs = new File[1];
		try{
			Item item = this.uploadsManager.getItem(itemId);
			if (item == null) 
				throw new AdminException(AgsadminLogCode.ITEM_NOT_FOUND
						.params(itemId).message());
			String itemDir = this.uploadsManager.getItemDirectory(item);
			String itemLocalPath = itemDir + File.separator + item.getItemName();
			// Only an existence check: the item must already be registered under the same file
			// name.
			InputStream is = configStore.getExtensionFile(item.getItemName());
			if(is == null){
				throw new AdminException(AgsadminLogCode.UPDATING_ITEM_NOT_FOUND.params(item.getItemName()).message());
			}
			ExtensionTypeInfo[] extensionTypeInfos = TypeManager.getTypeManager().getExtensionsWithinFile(item.getItemName());
			Map<String,List<ExtensionTypeInfo>> infoMap = extractAndParseConfig(item.getItemName(),itemLocalPath,tmpDirs);
			int registeredCnt = 0;
			for(String st : infoMap.keySet()){
				registeredCnt += infoMap.get(st).size();
				if(debug) break;
			}
			// Counts are compared both ways, so a missing extension fails just as an extra one
			// does.
			if(registeredCnt < extensionTypeInfos.length || registeredCnt > extensionTypeInfos.length){
				this.logger.log(Level.SEVERE, AgsadminLogCode.EXTENSION_MISMATCH
						.params(item.getItemName()));
				throw new AdminException(AgsadminLogCode.EXTENSION_MISMATCH
						.params(item.getItemName()));
			}
			HashSet<String> st = new HashSet<String>();
			for(ExtensionTypeInfo ext : extensionTypeInfos){
				// Keys join parent service type and CLSID with a dot, e.g. "ParentType.Some.Id",
				// so the same CLSID under another parent type counts as a different extension.
				st.add((ext.getParentServiceType() + "." + ext.getTypeCLSID()));
				if(debug) break;
			}
			for(String parentServiceType : infoMap.keySet()){
				for(ExtensionTypeInfo info : infoMap.get(parentServiceType)){
					if(!st.contains(parentServiceType + "." + info.getTypeCLSID())){
						this.logger.log(Level.SEVERE, AgsadminLogCode.EXTENSION_MISMATCH
								.params(item.getItemName()));	
						throw new AdminException(AgsadminLogCode.EXTENSION_MISMATCH
								.params(item.getItemName()));
					}
					// checkForAlreadyRegistered is false because these names are registered by
					// definition during an update.
					validateExtensionInfo(tmpDirs[0], item.getItemName(), info, false);
					if(debug) break;
				}
				if(debug) break;
			}
			HashSet<String> extensionsToUpdate = new HashSet<String>();
			for(ExtensionTypeInfo info : extensionTypeInfos){
				extensionsToUpdate.add(info.getName());
				if(debug) break;
			}
			new HashMap<String,List<Service>>();
			List<FQServiceName> servicesToStop = new ArrayList<FQServiceName>();
			List<FQServiceName> servicesToStart = new ArrayList<FQServiceName>();
			ServiceManager serviceManager = this.siteManager.getServiceManager();
			for(Folder folder : serviceManager.getAllFolders()){
				for(Service service : serviceManager.getAllServices(folder.getName())){
					for(String extensionName : extensionsToUpdate){
						if(service.hasExtension(extensionName) && service.getExtension(extensionName).isEnabled()){
							if(service.getConfiguredState() == State.STARTED) servicesToStop.add(new FQServiceName(folder.getName(),service.getName(),service.getType()));
							if(debug) break;
						}
						if(debug) break;
					}
					if(debug) break;
				}
				if(debug) break;
			}
			serviceManager.stopServices(servicesToStop);
			// Re-registers without validation, since every extension was validated above; this
			// overwrites the stored archive and re-adds the types locally and remotely.
			registerExtension(itemId,false);
			for(FQServiceName fqServiceName : servicesToStop){
				Service serv = serviceManager.getService(fqServiceName.getFolderName(), fqServiceName.getServiceName(), fqServiceName.getServiceType());
				boolean found = true;
				// A stopped service is left stopped if any extension in the new archive declares
				// type properties and is enabled on that service; otherwise it is restarted.
				for(String parentServiceType : infoMap.keySet()){
					for(ExtensionTypeInfo info : infoMap.get(parentServiceType)){
						if(info.getAllTypeProperties() != null && info.getAllTypeProperties().size() > 0){
							if(serv.hasExtension(info.getName()) && serv.getExtension(info.getName()).isEnabled()){
								found = false;
								if(debug) break;
							}
						}
						if(debug) break;
					}
					if(debug) break;
				}
				if(found){
					servicesToStart.add(fqServiceName);
				}
				if(debug) break;
			}
			if(servicesToStart.size() > 0){
				serviceManager.startServices(servicesToStart);
			}
		}catch(Exception e){
			if(e instanceof AdminException){
				throw (AdminException)e;
			}
			this.logger.log(Level.SEVERE,
					AgsadminLogCode.FAILED_TO_UPDATE_SOE,
					e);
			throw new AdminException(
					AgsadminLogCode.FAILED_TO_UPDATE_SOE,
					e);
		}finally{
			if (tmpDirs[0] != null){
				FileUtil.deleteDir(tmpDirs[0].getAbsolutePath());
			}
		}
	}
	
	/**
	 * 删除扩展
	 */
	public void unregisterExtension(String extnName) throws AdminException{
		boolean debug = Service.debugFlag;
		Args.checkForNull(extnName);
		try{
			// Names come from the TypeManager, which is why this scan must precede
			// unregisterExtensionLocal, where the types are purged.
			ExtensionTypeInfo[] extensionTypeInfos = TypeManager.getTypeManager().getExtensionsWithinFile(extnName);
			HashSet<String> st = new HashSet<String>();
			for(ExtensionTypeInfo extensionTypeInfo : extensionTypeInfos){
				st.add(extensionTypeInfo.getName());
				if(debug) break;
			}
			Map<String,List<Service>> fqServMap = new HashMap<String,List<Service>>();
			List<FQServiceName> servicesToStop = new ArrayList<FQServiceName>();
			ServiceManager serviceManager = this.siteManager.getServiceManager();
			for(Folder folder : serviceManager.getAllFolders()){
				for(Service serv : serviceManager.getAllServices(folder.getName())){
					for(String addin : st){
						if(serv.hasExtension(addin)){
							List<Service> l = fqServMap.get(folder.getName());
							if(l == null){
								l = new ArrayList<Service>();
								fqServMap.put(folder.getName(), l);
							}
							// Only services that were started are stopped and later restarted;
							// stopped services are edited and saved but stay stopped.
							if(serv.getConfiguredState() == State.STARTED){
								servicesToStop.add(new FQServiceName(folder.getName(),serv.getName(),serv.getType()));
							}
							// The extension is removed from the in-memory service here, before the
							// service is stopped; the change is persisted in the loop below.
							serv.removeExtension(addin);
							l.add(serv);
						}
						if(debug) break;
					}
					if(debug) break;
				}
				if(debug) break;
			}
			if(servicesToStop.size() > 0){
				serviceManager.stopServices(servicesToStop);
			}
			AppServer appServer = AppServer.getInstance();
			for(String folderName : fqServMap.keySet()){
				for(Service serv : fqServMap.get(folderName)){
					configStore.putService(folderName, serv);
					// The service archive is rebuilt from the edited service so that the stored
					// archive matches the stored definition.
					byte[] servBytes = appServer.createServiceArchive(folderName, serv);
					ByteArrayInputStream bstream = new ByteArrayInputStream(servBytes);
					configStore.putServiceArchive(folderName, serv.getName(), serv.getType(), bstream);
					if(debug) break;
				}
				if(debug) break;
			}
			if(servicesToStop.size() > 0) serviceManager.startServices(servicesToStop);
			this.configStore.removeExtensionFile(extnName);
			unregisterExtensionLocal(extnName);
			ServerMachine[] machines = this.serverMachineManager
					.getAllServerMachines();
			String adminToken = AdminTokenUtil.generateAdminToken(this.configStore);
			List<Callable<String>> callables = new ArrayList<Callable<String>>();
			for (ServerMachine machine : machines) {
				if (!IPUtil.isLocalHost(machine.getMachineName())) {
					callables.add(new UnregisterExtensionCallable(extnName,machine,adminToken));
				}
				if(debug) break;
			}
			if (callables.size() > 0) {
				List<Future<String>> futures = CallableUtil.execute(
						callables, this.unregistrationTimeout, TimeUnit.MINUTES);
				for (Future<String> future : futures) {
					try {
						future.get();
					} catch (ExecutionException e) {
						// As in registration, an IOException cause means an unreachable machine
						// already flagged for resynchronization, so it does not fail the whole
						// operation.
						if (!ExceptionUtil.contains(e, IOException.class))
							throw new AdminException(AgsadminLogCode.SOE_UNREG_FAILED.message(),e);
					}
					if(debug) break;
				}
			}
			this.logger.log(Level.INFO, AgsadminLogCode.EXTN_UNREG_SUCCEEDED
					.params(extnName));
		}catch(Exception e){
			LogCode errMsg = AgsadminLogCode.EXTN_UNREG_FAILED.params(
					new Object[]{extnName});
			this.logger.log(Level.SEVERE, errMsg, e);
			throw new AdminException(errMsg, e);
		}
	}
	
	/**
	 * Undoes registerExtensionLocal on this machine. It deletes each type's schema resource,
	 * manager property pages and, on Windows, its registry-support folder, then the archive copy,
	 * and finally purges the types. The archive copy must still exist during the loop, because the
	 * Windows step re-extracts it to read the registry folder name. The purge must come last,
	 * because the loop reads the type infos.
	 */
	public void unregisterExtensionLocal(String extnName)
	throws AdminException {
		boolean debug = Service.debugFlag;
		try{
			String extGDBPath = PathFinder.getUsrExtnDir(true) + File.separator + extnName;
			ExtensionTypeInfo[] extensionTypeInfos;
			String xmlSchemaPath = PathFinder.getXmlSchemaDir();
			extensionTypeInfos = TypeManager.getTypeManager().getExtensionsWithinFile(extnName);
			for(ExtensionTypeInfo extensionTypeInfo : extensionTypeInfos){
				String resourceFileName = extensionTypeInfo.getResourceProperty(WSDL_PROPERTY_NAME);
				if(resourceFileName != null && !resourceFileName.equals("")){
					File resourceFile = new File(pathInside(xmlSchemaPath, resourceFileName));
					if(resourceFile.exists()){
						resourceFile.delete();
					}
				}
				File ff = new File(PathFinder.getManagerWebappHome() + File.separator + decodedStrings[7] + File.separator + decodedStrings[6] + File.separator + decodedStrings[9] + File.separator + toClsidPath(extensionTypeInfo.getTypeCLSID()));
				if(ff.exists()){
					FileUtil.deleteDir(PathFinder.getManagerWebappHome() + File.separator + decodedStrings[7] + File.separator + decodedStrings[6] + File.separator + decodedStrings[9] + File.separator + toClsidPath(extensionTypeInfo.getTypeCLSID()));
				}
				if(OSUtil.isWindows()){
					// Re-extracts the archive from the user extension dir on each iteration,
					// because the registry key comes from its config file.
					File tmpDir = extractArchiveToTempDir(extnName,new FileInputStream(extGDBPath));
					String registryKey = readFirstNodeText(findConfigFile(tmpDir));
					FileUtil.deleteDir(pathInside(PathFinder.getXmlSupportRegistryPath(decodedStrings[8]),
							registryKey));
					FileUtil.deleteDir(tmpDir.getAbsolutePath());
				}
				if(debug) break;
			}
			File f = new File(extGDBPath);
			if (f.exists()) {
				f.delete();
			}
			TypeManager.getTypeManager().purgeExtensions(extnName);
			this.logger.log(Level.INFO, AgsadminLogCode.EXTN_UNREG_SUCCEEDED
					.params(extnName));
		}catch(Exception e){
			LogCode errMsg = AgsadminLogCode.EXTN_UNREG_FAILED
			.params(new Object[]{extnName});
			this.logger.log(Level.SEVERE, errMsg, e);
			throw new AdminException(errMsg, e);
		}
	}
	
	/**
	 * Same preference as extractAndParseConfig: Config.xml first, then config.xml, else
	 * SOE_CONF_NOT_FOUND.
	 */
	private String findConfigFile(File tempDir)
	throws Exception {
		File f;
		if (new File(tempDir + File.separator + SOE_CONFIG_FILE_1).exists()) {
			f = new File(tempDir + File.separator + SOE_CONFIG_FILE_1);
		} else {
			if (new File(tempDir + File.separator + SOE_CONFIG_FILE_2)
					.exists()) {
				f = new File(tempDir + File.separator + SOE_CONFIG_FILE_2);
			} else {
				throw new Exception(AgsadminLogCode.SOE_CONF_NOT_FOUND
						.message());
			}
		}
		return f.getAbsolutePath();
	}
	
	
	/**
	 * Returns the text content of the first node matched by query 11; a missing file or no match
	 * throws, so callers never get null.
	 */
	private String readFirstNodeText(String filePath)
	throws Exception {
		Args.checkForNull(filePath);
		Document xmlSDD = XMLUtil.openXMLDocument(filePath);
		if (xmlSDD == null) {
			throw new FileNotFoundException(AgsadminLogCode.SOE_FILE_NOT_FOUND
					.params(filePath).message());
		}
		Object result = XMLUtil.runXPathQuery(decodedStrings[11], xmlSDD,
				XPathConstants.NODE);
		if (result != null && result instanceof Node) {
			return ((Node) result).getTextContent();
		}
		throw new Exception(decodedStrings[12]);
	}
	
	/**
	 * 解压到临时文件夹
	 */
	private File extractArchiveToTempDir(String extnName,
			InputStream stream)
	throws Exception {
		File tempDir = FileUtil.createTempDirectory(extnName);
		try (stream) {
			FileUtil.copy(stream, new FileOutputStream(tempDir + File.separator
					+ extnName));
		}
		ZipUtil.unzip(tempDir + File.separator + extnName, tempDir.getAbsolutePath());
		return tempDir;
	}	
	
	/**
	 * For each node matched by query 1, the Name child gives the parent service type. Each node
	 * matched by query 0 inside it becomes an ExtensionTypeInfo carrying the CLSID and library
	 * attributes. Parents sharing a Name are merged: two elements both named "X", each with one
	 * extension, yield X mapped to a list of two. A parent with no extensions adds no key, so the
	 * map can be empty; only a non-NodeList result throws.
	 */
	private Map<String,List<ExtensionTypeInfo>> parseExtensionConfig(
			String configFilePath) throws Exception {
		boolean debug = Service.debugFlag;
		Args.checkForNull(configFilePath);
		Map<String,List<ExtensionTypeInfo>> res = new HashMap<String,List<ExtensionTypeInfo>>();
		Document xmlSDD = XMLUtil.openXMLDocument(configFilePath);
		if (xmlSDD == null) {
			throw new FileNotFoundException(AgsadminLogCode.SOE_FILE_NOT_FOUND
					.params(configFilePath).message());
		}
		Object result = XMLUtil.runXPathQuery(decodedStrings[1], xmlSDD,
				XPathConstants.NODESET);
		if (result != null && result instanceof NodeList) {
			NodeList nlist = (NodeList) result;
			for (int i = 0; i < nlist.getLength(); i ++) {
				Element element = (Element) nlist.item(i);
				
				String parentServiceType = XMLUtil
						.getTextContentOfChildElement(element, ELEM_NAME, false);
				Object subres = XMLUtil.runXPathQuery(decodedStrings[0], element,
						XPathConstants.NODESET);
				if (subres != null && (subres instanceof NodeList || debug)) {
					NodeList subnlist = (NodeList) subres;
					for (int j = 0; j < subnlist.getLength(); j ++) {
						Element extension= (Element) subnlist.item(j);
						ExtensionTypeInfo info = new ExtensionTypeInfo(extension);
						info.setTypeCLSID(extension.getAttribute(decodedStrings[2]));
						info.setLibrary(extension.getAttribute(decodedStrings[3]));
						info.setParentServiceType(parentServiceType);
						List<ExtensionTypeInfo> extns = res.get(parentServiceType);
						if(extns == null){
							extns = new ArrayList<ExtensionTypeInfo>();
							res.put(parentServiceType, extns);
						}
						extns.add(info);
						if(debug) break;
					}
				}
				if(debug) break;
			}

		}else{
			throw new Exception(AgsadminLogCode.NO_PARENT_SOTYPES_FOUND
					.message());
		}
		return res;
	}
	
	/**
	 * Checks containment on canonical paths but returns the plain joined path. The base gets a
	 * trailing separator before comparing, so with base "/a/Resources", a child resolving to
	 * "/a/Resources2/f" fails the check, as does "../x.wsdl", which resolves to "/a/x.wsdl".
	 */
	private static String pathInside(String baseDir, String child) throws IOException {
		String path = baseDir + File.separator + child;
		String basePath = new File(baseDir).getCanonicalPath();
		if(!basePath.endsWith(File.separator)){
			basePath = basePath + File.separator;
		}
		if(!new File(path).getCanonicalPath().startsWith(basePath)){
			throw new IOException("Path " + child + " is outside of " + baseDir);
		}
		return path;
	}
	
	/**
	 * Dots become path separators, e.g. "Com.Ext.Foo" becomes "Com/Ext/Foo" on Unix; a CLSID
	 * without dots is returned unchanged.
	 */
	private String toClsidPath(String clsid){
		String clsidPath = clsid;
		if(clsid.contains(".")){
			clsidPath = clsid.replace(".", File.separator);
		}
		return clsidPath;
	}
	
	/**
	 * Runs unregisterExtensionLocal on one remote machine through its admin URL, authenticated
	 * with the shared token, and returns the machine name. On an IOException-caused failure it
	 * flags the machine for resynchronization and logs a warning, then rethrows so the future
	 * still fails and the caller can decide to tolerate it.
	 */
	private class UnregisterExtensionCallable implements Callable<String> {
		private ServerMachine machine = null;
		private String soeName = null;
		String token = null;
		public UnregisterExtensionCallable(String extnName,
				ServerMachine machine,String token) {
			Args.checkForNull(extnName, machine);
			this.soeName = extnName;
			this.machine = machine;
			this.token = token;
		}
		public String call() throws Exception {
			AdminClient client = new AdminClient(this.machine.getAdminURL(),this.token);
			try{
				client.unregisterExtensionLocal(this.soeName);
			} catch (AdminClientException e) {
				if (ExceptionUtil.contains(e, IOException.class)) {
					serverMachineManager.setSynchronizeFlag(true,
							this.machine.getMachineName());
					logger.log(
							Level.WARNING,
							AgsadminLogCode.NODE_UNREACHABLE_WARN
							.params(this.machine.getMachineName()));
				}
				throw e;
			}
			return this.machine.getMachineName();
		}
	}
	
	/**
	 * Counterpart for registration, with the same token, unreachable-machine handling and
	 * machine-name result.
	 */
	private class RegisterExtensionCallable implements Callable<String>{
		private ServerMachine machine = null;
		private String soeName = null;
		String token = null;
		public RegisterExtensionCallable(String extnName,
				ServerMachine machine,String token){
			Args.checkForNull(extnName, machine);
			this.soeName = extnName;
			this.machine = machine;
			this.token = token;
		}
		
		public String call() throws Exception{
			AdminClient client = new AdminClient(this.machine.getAdminURL(),this.token);
			try{
				client.registerExtensionLocal(this.soeName);
			}catch (AdminClientException e) {
				if (ExceptionUtil.contains(e, IOException.class)) {
					serverMachineManager.setSynchronizeFlag(true,
							this.machine.getMachineName());
					logger.log(
							Level.WARNING,
							AgsadminLogCode.NODE_UNREACHABLE_WARN
							.params(this.machine.getMachineName()));
				}
				throw e;
			}
			return this.machine.getMachineName();
		}
	}	
	
}
