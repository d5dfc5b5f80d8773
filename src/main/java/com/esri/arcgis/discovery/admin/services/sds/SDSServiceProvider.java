/*
 * Creates and deletes feature services through the SDS core library, using a config store and
 * dataspace manager supplied once to initialize. One shared instance holds those collaborators, so
 * initialize must run before createService or deleteService. Creation fills defaults and data
 * store references into the service's JSON properties in place and records the service in the
 * config store. It then clears the service cache and submits the JSON as a feature service
 * definition, removing the config entry again if any step fails. Lookup keys come from a table
 * that is unmasked when the class loads.
 */
package com.esri.arcgis.discovery.admin.services.sds;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemFilter;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceManager;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.PortalProperties;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManagementProvider;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.sds.core.AdminServicesResource;
import com.esri.sds.core.Initializer;
import com.esri.sds.core.util.Util;
import com.esri.sds.util.JavaSDSException;

public class SDSServiceProvider implements ServiceManagementProvider {

	public static final String DEFAULT_SDS_CAPABILITIES = "";
	
	/**
	 * registerDataItems reads this flag; when it is true, the managed-item search stops after the
	 * first item, whether or not that item matches.
	 */
	public static boolean skipItems = false;

	private static final String[] STRINGS;

	// Strings are stored XOR-masked and unmasked once at class load.
	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
		};
		STRINGS = new String[encoded.length];
		// STRINGS keeps the length and order of encoded, so each index used below always names the
		// same entry.
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * XORs each character with one of five keys chosen by its position modulo 5; for example, the
	 * character at index 7 uses case 2, key 80. Because XOR is its own inverse, the same keys turn
	 * masked text back into plain text.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		int i = 0;
		// The guard keeps the do-while from indexing into an empty array; an empty input returns
		// an empty interned string.
		if (chars.length > 0) do {
			int key;
			switch (i % 5) {
				case 0:
					key = 70;
					break;
				case 1:
					key = 7;
					break;
				case 2:
					key = 80;
					break;
				case 3:
					key = 123;
					break;
				default:
					key = 60;
					break;
			}
			chars[i] ^= key;
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	
	/**
	 * The JVM creates INSTANCE once, when getInstance first touches this holder class.
	 */
	private static class InstanceHolder {
		private static final SDSServiceProvider INSTANCE = new SDSServiceProvider();
	} 
	
	public static SDSServiceProvider getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	private SDSServiceManager serviceManager;
	private SDSDatasourceManager datasourceManager;
	private ConfigStore configStore = null;
	private DataspaceManager dataspaceManager;
	
	private SDSServiceProvider() {}

	/**
	 * Every field used by createService and deleteService stays null until this runs. The service
	 * manager is initialized with the store before both managers are handed to
	 * Initializer.contextInitialized with a timeout value of 10000.
	 */
	@Override
	public void initialize(ConfigStore store, DataspaceManager dspace) {
		this.configStore = store;
		this.dataspaceManager = dspace;
		this.serviceManager = SDSServiceManager.getInstance();
		this.serviceManager.initialize(store);
		this.datasourceManager = new SDSDatasourceManager(dspace);
		int TIMEOUT = 10000;
		Initializer.contextInitialized(TIMEOUT, serviceManager, datasourceManager, serviceManager);
	}

	/**
	 * Datasources are refreshed both before the properties are prepared and again after the
	 * service is stored, and the cache for the service name is cleared just before the definition
	 * is submitted.
	 */
	@Override
	public void createService(String folderName, Service service) throws Exception {
		try{
			datasourceManager.refreshDatasources(STRINGS[10]);
			// prepareProperties edits the object it is given and returns that same object, so
			// properties still holds the prepared values after the service's JSON is cleared on
			// the next line.
			JSONObject properties = prepareProperties(service.getJsonProperties(), service.getDataSourceType());
			service.setJSONProperties(null);
			configStore.putService(folderName, service);
			String serviceDef = properties.toString();
			AdminServicesResource serviceResource = new com.esri.sds.core.AdminServicesResource();
			if(properties.has(STRINGS[13]) && properties.get(STRINGS[12]) instanceof JSONObject) {
				serviceDef = Util.getInputServiceDefinition(serviceDef).toString();
			}
			serviceManager.clearServiceCache(STRINGS[15], service.getName()); //clear the cache before creating a service
			datasourceManager.refreshDatasources(STRINGS[14]);
			serviceResource.createFeatureService(STRINGS[11], serviceDef.toString());
		}catch(Exception e){
			// Any failure undoes the config store entry made above. If that removal itself fails,
			// its message is thrown with the original exception as the cause, and the error-code
			// mapping below is skipped.
			try {
				configStore.removeService(folderName, service.getName(), service.getType());
			} catch (Exception e1) {
				throw new AdminException(e1.getLocalizedMessage(), e);
			}
			if(e instanceof JavaSDSException){
				JavaSDSException sdsExp = (JavaSDSException)e;
				// SDS error code 10552 is reported as an unregistered data store for the service's
				// data source type, and any other exception is rethrown unchanged.
				if(sdsExp.getErrorCode() == 10552){
					throw new AdminException(AgsadminLogCode.DATASTORE_NOT_REGISTERED.params(service.getDataSourceType()));
				}
			}
			throw e;
		}
	}
	
	/**
	 * Runs the four steps in order on the caller's object, mutating it and returning the same
	 * reference.
	 */
	private JSONObject prepareProperties(final JSONObject properties, final String dstype) throws AdminException{
		//1. Set Default Capabilities
		setDefaultCapabilities(properties);
		//2. Set Data Items
		registerDataItems(properties, dstype);
		//3. Set Normalization Params
		normalizeOptions(properties);
		//4. Set other default options
		applyDefaultSettings(properties);
		return properties;
	}
	
	/**
	 * Sets a value from the top-level properties only when the editor tracking object lacks its
	 * checked key and the top-level key is present; otherwise nothing changes.
	 */
	private void normalizeOptions(final JSONObject properties) throws AdminException{
		final JSONObject editorTrackingInfo = properties.getJSONObject(STRINGS[31]);
		if(!editorTrackingInfo.has(STRINGS[27])){
			if(properties.has(STRINGS[29])){
				editorTrackingInfo.put(STRINGS[30], properties.getString(STRINGS[28]));
			}
		}
	}
	
	private void applyDefaultSettings(final JSONObject properties){
		if(!properties.has(STRINGS[4])){
			properties.put(STRINGS[5], STRINGS[6]);
		}
	}
	
	/**
	 * The search runs only when the provider info lacks its checked key. If no item matches, an
	 * empty object is still stored under the provider info.
	 */
	private void registerDataItems(final JSONObject properties, final String dstype) throws AdminException{
		final boolean skip = SDSServiceProvider.skipItems;
		final JSONObject providerInfo = properties.getJSONObject(STRINGS[26]);
		if(!providerInfo.has(STRINGS[18])){
			JSONObject webEgdb = new JSONObject();
			// For a null or relational type, the first managed EGDB item from the STRINGS[17]
			// provider supplies its path. For a spatiotemporal type, the first managed NoSQL item
			// from the STRINGS[21] provider whose info store type is spatiotemporal supplies it.
			for (DataItem item : dataspaceManager.findItems(DataItemFilter.newManagedFilter(true))) {
				String storetype = null;
				JSONObject itemInfo = item.getInfo();
				if(itemInfo != null){
					storetype = itemInfo.optString(STRINGS[19]);
				}
				
				// A null dstype is handled as relational.
				if((dstype == null || dstype.equalsIgnoreCase(DataItem.STORE_TYPES.RELATIONAL.toString()))){
					if(item.getProvider().equals(STRINGS[17]) && item.getType().equals(DataItemType.EGDB)){
						webEgdb.put(STRINGS[16], new JSONObject().put(STRINGS[20], item.getPath()));
						if(!skip) break;
					}
				}
				if(storetype != null && dstype != null && dstype.equalsIgnoreCase(DataItem.STORE_TYPES.SPATIO_TEMPORAL.toString())){
					if(item.getProvider().equals(STRINGS[21]) && item.getType().equals(DataItemType.NOSQL)){
						if(storetype.equalsIgnoreCase(DataItem.STORE_TYPES.SPATIO_TEMPORAL.toString())){
							webEgdb.put(STRINGS[22], new JSONObject().put(STRINGS[23], item.getPath()));
							// Unlike the relational branch, this break does not depend on skip.
							break;
						}
					}
				}
				if(skip) break;
			}
			providerInfo.put(STRINGS[25], webEgdb);
		}
		// providerInfo is written back to the properties whether or not it was changed above.
		properties.put(STRINGS[24], providerInfo);
	}
	
	/**
	 * Adds a default capabilities object only when the checked key is absent.
	 */
	private void setDefaultCapabilities(final JSONObject properties){
		if(!properties.has(STRINGS[1])){
			JSONObject capablities = new JSONObject();
			capablities.put(STRINGS[2], STRINGS[3]);
			properties.put(STRINGS[0], capablities);
		}
	}

	@Override
	public void editService(String folderName, Service service) throws Exception {
	}
	
	@Override
	public void startService(String folderName, Service service) throws Exception {
	}


	/**
	 * dropTable is true only when portal properties exist and set the flag. The feature service is
	 * deleted first, and the cache entry for the service name is cleared afterwards.
	 */
	@Override
	public void deleteService(String folderName, Service service) throws Exception {
		FQServiceName fqSrvName = new FQServiceName(folderName, service.getName(), service.getType());
		boolean dropTable = false;
		PortalProperties portalProperties = service.getPortalProperties();
		if(portalProperties != null){
			dropTable = portalProperties.optBoolean(STRINGS[8],false);
		}
		Initializer.deleteFeatureService(STRINGS[9], service.getName(), dropTable);
		serviceManager.clearServiceCache(STRINGS[7], fqSrvName.getServiceName());
	}

}
