/*
 * Manages the registered data items kept in a ConfigStore, such as folders, enterprise
 * geodatabases and NoSQL stores. It is a singleton created on first use, and it must be given its
 * store through initialize or refresh before any method that reads items. Register, edit and
 * unregister look items up by path, encrypt secret fields before writing, and clear the REST data
 * source cache. For EGDB items they also ask every server machine of the site to run
 * updateDataStoreConnectionLocal, which rewrites a local properties file. Validation runs
 * in-process when the given machine is this host, and otherwise through an AdminClient using a
 * freshly generated admin token. Literal keys, provider names and messages come from a static
 * string table that is built once when the class loads.
 */
package com.esri.arcgis.discovery.admin.dataspace;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.services.ConfigFactoryProcessor;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.admin.util.ArcGISDataStore;
import com.esri.arcgis.discovery.admin.util.CallableUtil;
import com.esri.arcgis.discovery.admin.util.PublishingToolsUtil;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.KeyUtil;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class DataspaceManager implements ResourceManager {

  /**
   * Null until initialize or refresh sets it. ConnectionUpdateTask also reads this field to
   * generate its tokens.
   */
  private ConfigStore configStore;

  /**
   * Used for failures that are logged instead of thrown: data store unregistration, connection
   * updates and machine list pushes.
   */
  private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(),
      PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

  /**
   * Does no setup of its own. An instance has no store until initialize or refresh is called.
   */
  protected DataspaceManager() {
    // do nothing
  }

  /**
   * The JVM initializes this nested class only when getInstance first reads it. The single
   * instance is therefore created lazily, and Java's class initialization rules make that creation
   * thread-safe.
   */
  private static class InstanceHolder {
    private static final DataspaceManager instance = new DataspaceManager();
  }

  public static DataspaceManager getInstance() {
    return InstanceHolder.instance;
  }

  @Override
  public void refresh(ConfigStore configStore) throws AdminException {
    // Unlike initialize, this does not reject a null store.
    this.configStore = configStore;
  }

  @Override
  public void cleanup() throws AdminException {
    // do nothing
  }

  @Override
  public ConfigStore getConfigStore() {
    return this.configStore;
  }

  /**
   * Returns EXISTS when the path is already stored. Returns PARENT_NOT_REGISTERED when a parent
   * path is given but no item exists there; in both cases nothing is written. Example: registering
   * an item whose parent path has no stored item leaves the store untouched.
   */
  public DataItemRegisterResult registerItem(DataItem ds) throws AdminException {
    Args.checkForNull(ds);
    DataItem item = this.configStore.getDataItem(ds.getPath());
    if (item != null) {
      //data item already exists
      return DataItemRegisterResult.EXISTS;
    }
    //ensure parent item is registered
    if (ds.getParentPath() != null) {
      DataItem parentItem = this.configStore.getDataItem(ds.getParentPath());
      if (parentItem == null) {
        return DataItemRegisterResult.PARENT_NOT_REGISTERED;
      }
    }
    // encryptSecrets sets the changed info back on the same DataItem and returns it, so the
    // caller's object ends up holding the encrypted values too.
    ds = encryptSecrets(ds);
    this.configStore.putDataItem(ds);

    // This must follow the put, because each machine's updateDataStoreConnectionLocal finds the
    // item by path.
    if (ds.getType() == DataItemType.EGDB) {
      updateDataStoreConnection(ds);
    }
    //clear REST in-memory cache
    RestConfigManager.clearRestDataSourcesCache();
    return DataItemRegisterResult.SUCCESS;
  }

  /**
   * Edit an existing data item in the managed data items list. Fails if the item is not registered.
   *
   * @param ds the edited item
   * @throws AdminException if the item does not exist or fails to edit item
   */
  public void editItem(DataItem ds) throws AdminException {
    Args.checkForNull(ds);
    DataItem item = this.configStore.getDataItem(ds.getPath());
    if (item == null) {
      //data item does not exists
      throw new AdminException(AgsadminLogCode.DATA_ITEM_NOT_FOUND);
    }
    // Uses the same encryption and EGDB propagation as registerItem. The put replaces whatever is
    // stored at this path, and no parent check is made on edit.
    ds = encryptSecrets(ds);
    this.configStore.putDataItem(ds);

    if (ds.getType() == DataItemType.EGDB) {
      updateDataStoreConnection(ds);
    }
    //clear REST in-memory cache
    RestConfigManager.clearRestDataSourcesCache();
  }

  /**
   * Returns DOES_NOT_EXIST or HAS_REFERENCES without changing anything. Otherwise it removes the
   * item and, for EGDB, triggers the connection update on every machine.
   */
  public DataItemUnregisterResult unregisterItem(String path) throws AdminException {
    Args.checkForNull(path);
    //ensure data item is registered
    DataItem item = this.configStore.getDataItem(path);
    if (item == null) {
      return DataItemUnregisterResult.DOES_NOT_EXIST;
    }

    //data item exists, check if it has references
    DataItem[] references = this.configStore.getAllDataItems(path);
    if (references.length > 0) {
      return DataItemUnregisterResult.HAS_REFERENCES;
    }
    // Applies to items whose provider matches the table entry that encryptSecrets and
    // updateDataStoreConnectionLocal also test. The backing data store is unregistered first; a
    // failure there is logged at debug level only, and removal still goes ahead.
    if (item.getProvider() != null && item.getProvider().equalsIgnoreCase(strings[3])) {
      try {
        ArcGISDataStore dataStore = new ArcGISDataStore(item);
        dataStore.unregister();
      } catch (Exception e) {
        logger.debug(strings[12] + e.getMessage());
      }
    }

    //data item exists, and has no references, remove data item
    this.configStore.removeDataItem(path);

    // Uses the item read before removal. Each machine then finds nothing at the path and deletes
    // its connection property.
    if (item.getType() == DataItemType.EGDB) {
      updateDataStoreConnection(item);
    }
    return DataItemUnregisterResult.SUCCESS;
  }

  public DataspaceConfig getDataspaceConfig() throws AdminException {
    try {
      // Any store failure, checked or unchecked, is rethrown wrapped in AdminException.
      return this.configStore.getDataspaceConfig();
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  public DataItem findItemByPath(String path) throws AdminException {
    // Returns whatever the store gives back. registerItem and updateDataStoreConnectionLocal treat
    // a null result as "not registered".
    return this.configStore.getDataItem(path);
  }

  public void updateDataspaceConfig(DataspaceConfig conf) throws AdminException {
    try {
      this.configStore.putDataspaceConfig(conf);
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Deletes children depth first and the directory last, because File.delete does not remove a
   * non-empty directory. Only the target's own delete result is returned, so a child that could
   * not be removed shows up as false here.
   */
  private boolean deleteRecursively(File target) {
    if (target.exists()) {
      for (File f : target.listFiles()) {
        if (f.isDirectory()) {
          this.deleteRecursively(f);
        } else {
          f.delete();
        }
      }
    }
    return target.delete();
  }

  /**
   * Returns false, writing nothing, when the item is unknown or when DataItem.addReference reports
   * no change. Only a changed item is stored back.
   */
  public boolean addReference(String itemPath, String refPath) throws AdminException {
    DataItem item = this.configStore.getDataItem(itemPath);
    if (item == null) {
      // dataitem does not exists
      return false;
    }
    boolean added = item.addReference(refPath);
    if (!added) {
      return false;
    }
    this.configStore.putDataItem(item);
    return added;
  }

  /**
   * Mirrors addReference: nothing is written unless the item exists and DataItem.removeReference
   * reports a change.
   */
  public boolean removeReference(String itemPath, String refPath) throws AdminException {
    DataItem item = this.configStore.getDataItem(itemPath);
    if (item == null) {
      // dataitem does not exists
      return false;
    }
    boolean removed = item.removeReference(refPath);
    if (!removed) {
      return false;
    }
    this.configStore.putDataItem(item);
    return removed;
  }

  @Override
  public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
    // The site manager is not used; only the store is kept.
    Args.checkForNull(configStore);
    this.configStore = configStore;
  }

  public Collection<DataItem> findItems(DataItemFilter filter) throws AdminException {
    // A PARENT filter asks the store for one level under its parent path. Any other filter type
    // walks the whole tree from the roots with no type restriction, keeping each item that
    // filter.match accepts.
    if (filter.getFilterType() == DataItemFilter.FilterType.PARENT) {
      return Arrays.asList(this.configStore.getAllDataItems(filter.getParentPath()));
    } else {
      List<DataItem> allDataItems = new ArrayList<>();
      getAllItems("", null, allDataItems);
      List<DataItem> dataItems = new ArrayList<>();
      for (DataItem di : allDataItems) {
        if (filter.match(di)) {
          dataItems.add(di);
        }
      }
      return dataItems;
    }
  }

  public Collection<DataItem> getRootItems() throws AdminException {
    // Arrays.asList returns a fixed-size list over the store's array, so add and remove on the
    // result throw.
    return Arrays.asList(this.configStore.getRootDataItems());
  }

  /**
   * Get all root items in global store as JSON.
   *
   * @return {@link JSONObject}
   * @throws AdminException if fails to get all root items
   */
  public JSONObject toRootItemsJson() throws AdminException {
    // Builds an object with a single key whose value lists the root item paths, in the order the
    // store returns them.
    DataItem[] items = this.configStore.getRootDataItems();

    JSONArray dataitemsJson = new JSONArray();
    for (DataItem item : items) {
      dataitemsJson.put(item.getPath());
    }

    JSONObject json = new JSONObject();
    json.put(strings[21], dataitemsJson);

    return json;
  }

  /**
   * Validate the provided dataitem.
   *
   * @param item to be validated
   * @return {@DataItemValidationResult}
   * @throws AdminException if fails to validate item
   */
  public DataItemValidationResult validateItem(DataItem item, ServerMachine localMachine) throws AdminException {
    Args.checkForNull(item);
    Args.checkForNull(localMachine);
    try {
      // When the machine name resolves to this host, validation runs in-process. Otherwise the
      // remote machine's admin endpoint runs validateItemLocal with a token generated from the
      // global store. Failures of either path, including remote-call errors, surface as
      // AdminException.
      if (IPUtil.isLocalHost(localMachine.getMachineName())) {
        return validateItemLocal(item);
      } else {
        String baseServerURL = localMachine.getAdminURL();
        String token = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());
        AdminClient client = new AdminClient(baseServerURL, token);
        return client.validateItemLocal(item);
      }
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Validate the all dataitem registered in the dataspace config.
   *
   * @return list of {@DataItemValidationResult}
   * @throws AdminException if fails to validate item
   */
  public List<DataItemValidationResult> validateAllItems(ServerMachine localMachine) throws AdminException {
    Args.checkForNull(localMachine);
    try {
      // Uses the same local or remote dispatch as validateItem, but covers every FOLDER and EGDB
      // item reachable through validateAllItemsLocal.
      if (IPUtil.isLocalHost(localMachine.getMachineName())) {
        return validateAllItemsLocal();
      } else {
        String baseServerURL = localMachine.getAdminURL();
        String token = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());
        AdminClient client = new AdminClient(baseServerURL, token);
        return client.validateAllItemsLocal();
      }
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  public List<DataItemValidationResult> validateItems(List<DataItem> items, ServerMachine localMachine)
      throws AdminException {
    Args.checkForNull(localMachine);
    try {
      // Uses the same dispatch again. items is not null-checked here, and an empty list gives an
      // empty result locally.
      if (IPUtil.isLocalHost(localMachine.getMachineName())) {
        return validateItemsLocal(items);
      } else {
        String baseServerURL = localMachine.getAdminURL();
        String token = AdminTokenUtil.generateAdminToken(ConfigStoreFactory.getConfigStore());
        AdminClient client = new AdminClient(baseServerURL, token);
        return client.validateItems(items);
      }
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Validate the provided dataitem.
   *
   * @param item to be validated
   * @return {@DataItemValidationResult}
   * @throws AdminException if fails to validate item
   */
  public static DataItemValidationResult validateItemLocal(DataItem item) throws AdminException {
    Args.checkForNull(item);
    try {
      // Only FOLDER and EGDB map to a datastore type for the config factory. Any other type
      // throws, and the catch rewraps that as AdminException; the initial assignment is always
      // replaced or abandoned.
      String configDatastoreType = strings[25];
      if (item.getType() == DataItemType.FOLDER) {
        configDatastoreType = strings[26];
      } else if (item.getType() == DataItemType.EGDB) {
        configDatastoreType = strings[24];
      } else {
        throw new Exception(
            AgsadminLogCode.DATASTORE_TYPE_VALIDATE_ERROR.params(item.getType().toString()).message());
      }

      // The result starts with the item path and its info path. validateDatasource then fills it
      // in rather than returning a new result.
      DataItemValidationResult result = new DataItemValidationResult(item.getPath(),
          DataItem.getInfoPath(item));
      ConfigFactoryProcessor.getInstance()
          .validateDatasource(DataItem.getInfoPath(item), configDatastoreType, result);
      return result;
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Validate the all DataItems in the dataspace config.
   *
   * @return list of {@DataItemValidationResult}
   * @throws AdminException if fails to validate item
   */
  public List<DataItemValidationResult> validateAllItemsLocal() throws AdminException {
    try {
      // Collects folders first, then EGDBs, so the results follow that order. getAllItems only
      // descends through items of the requested type, so an EGDB registered under a folder is
      // reached by neither pass.
      List<DataItem> allitems = new ArrayList<>();
      getAllItems("", DataItemType.FOLDER, allitems);
      getAllItems("", DataItemType.EGDB, allitems);

      List<DataItemValidationResult> results = new ArrayList<>();
      for (DataItem item : allitems) {
        results.add(validateItemLocal(item));
      }

      return results;
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  public List<DataItemValidationResult> validateItemsLocal(List<DataItem> items) throws AdminException {
    try {
      // The first item whose validation throws ends the loop, and results already gathered for
      // earlier items are discarded along with the exception.
      List<DataItemValidationResult> results = new ArrayList<>();
      for (DataItem item : items) {
        results.add(validateItemLocal(item));
      }
      return results;
    } catch (Exception e) {
      throw new AdminException(e);
    }
  }

  /**
   * Performs a depth-first, pre-order walk that appends to the caller's list. An empty parent path
   * starts at the roots. A non-null type both filters and prunes: a non-matching item's subtree is
   * not visited. Example: roots A and B, where A has child A/x; a null type yields A, A/x, B.
   */
  public void getAllItems(String parentPath, DataItemType type, List<DataItem> refToList) throws AdminException {
    DataItem[] items = null;
    if (parentPath.equals("")) {
      items = this.configStore.getRootDataItems();
    } else {
      items = this.configStore.getAllDataItems(parentPath);
    }
    if (items.length == 0) {
      return;
    }
    for (DataItem item : items) {
      if (type == null || item.getType() == type) {
        refToList.add(item);
        // Skipping recursion when a child's path equals its parent's path prevents endless
        // recursion on a self-parented entry.
        if (!item.getPath().equals(parentPath)) getAllItems(item.getPath(), type, refToList); // a root path of "" is its own parent
      }
    }
  }

  /**
   * Asks every server machine of the site to update its local connection for the data item.
   */
  public void updateDataStoreConnection(DataItem ds) throws AdminException {
    try {
      // Creates one task per server machine, each carrying only the path, so each machine reads
      // the current item itself. Tasks log their own failures, so only interruption reaches the
      // caller, as AdminException.
      List<Callable<Void>> tasks = new ArrayList<>();
      ServerMachine[] machines = SiteManager.getInstance().getServerMachineManager()
          .getAllServerMachines();
      for (ServerMachine machine : machines) {
        tasks.add(new ConnectionUpdateTask(ds.getPath(), machine));
      }
      CallableUtil.execute(tasks);
    } catch (InterruptedException e) {
      throw new AdminException(e);
    }
  }

  /**
   * Updates HA property file on local machine of the input dataitem. If the dataitem has been deleted then
   * property will be removed if it exists.
   *
   * @param dsPath of {@DataItem}
   * @throws AdminException if fails to update connection
   */
  public void updateDataStoreConnectionLocal(String dsPath) throws AdminException {
    boolean deleteConn = false;
    String propKey = null;
    String propValue = null;

    // A missing item means it was removed, and its property is deleted below. Items that exist but
    // are not EGDB return without touching the file.
    DataItem item = this.findItemByPath(dsPath);
    if (item == null) {
      deleteConn = true;
    }

    if (!deleteConn) {
      if (item.getType() != DataItemType.EGDB) {
        //no action required
        return;
      }
      // For the table-matched provider, both connection fields must be present or AdminException
      // is thrown. The key becomes a data store id parsed from the connection string, and the
      // value names the primary machine and, if present, a backup machine, each with its port.
      if (item.getProvider() != null && item.getProvider().equalsIgnoreCase(strings[3])) {
        //create HA properties
        if (item.getInfo() == null || !item.getInfo().has(strings[15]) || !item.getInfo()
            .has(strings[8])) {
          throw new AdminException(
              AgsadminLogCode.DSID_PARAM_NOT_FOUND_IN_CONN_STR_HA.params(dsPath));
        }
        String connString = item.getInfo().getString(strings[15]);
        int offset = connString.indexOf(strings[18]);
        // If the marker is not found, the connection string carries no id and the item is
        // rejected.
        if (offset == -1) {
          throw new AdminException(
              AgsadminLogCode.DSID_PARAM_NOT_FOUND_IN_CONN_STR_HA.params(dsPath));
        }
        int endOffset = connString.indexOf("", offset);
        // The id is taken starting five characters past the marker position found above.
        String dsId = connString.substring(offset + 5, endOffset).replace("", "");
        propKey = dsId;

        // Each port stays 9876 when no machine with that role is listed. When several non-primary
        // entries exist, the last one read wins as the backup.
        String backupMachine = null, backupMachinePort = "9876", primaryMachine = null, primaryMachinePort =
            "9876";
        JSONArray machines = item.getInfo().getJSONArray(strings[8]);
        for (int j = 0; j < machines.length(); j++) {
          JSONObject machine = machines.getJSONObject(j);
          if (machine.getString(strings[11]).equalsIgnoreCase(strings[13])) {
            primaryMachine = machine.getString(strings[9]);
            primaryMachinePort = machine.getInt(strings[16]) + "";
          } else {
            backupMachine = machine.getString(strings[9]);
            backupMachinePort = machine.getInt(strings[16]) + "";
          }
        }

        propValue = primaryMachine + "" + primaryMachinePort;
        if (backupMachine != null) {
          propValue += "" + backupMachine + "" + backupMachinePort;
        }
      } else {
        //enterprise geodatabase
        if (item.getInfo() == null || !item.getInfo().has(strings[17])) {
          return;
        }
        propKey = item.getPath();
        propValue = item.getInfo().getString(strings[17]);
      }
    }
    try {
      //we are here because item was either deleted or an update was performed
      String arcgisHome = PathFinder.getArcGISHomeDir();
      // The file is loaded if it exists and otherwise created, then fully rewritten with a
      // timestamp comment. Removal uses dsPath as the key, which is the key written for path-keyed
      // entries.
      Path p = Paths.get(arcgisHome, strings[20], strings[19]);
      Properties props = new Properties();
      if (p.toFile().exists()) {
        props.load(new FileReader(p.toFile()));
      }
      if (deleteConn) {
        props.remove(dsPath);
      } else {
        props.setProperty(propKey, propValue);
      }
      props.store(new FileWriter(p.toFile()), new Date().toString());
    } catch (IOException e) {
      throw new AdminException(e);
    }
  }

  public void updateMachinesListInDataStore(boolean isSynchronous) throws AdminException {
    // The worker runs on a new thread. When isSynchronous is true, the caller blocks on this
    // latch. The latch is counted down in finally, so the caller is released even after an early
    // return or an exception.
    final CountDownLatch latch = new CountDownLatch(1);
    Thread t = new Thread(new Runnable() {
      // Built once per Runnable by unscramble with its own key sequence, separate from the static
      // table.
      private final String providerName = unscramble("", 108, 114, 74, 9, 114);

      @Override
      public void run() {
        try {
          DataItemFilter filter = DataItemFilter.newManagedFilter(true);
          Collection<DataItem> items = findItems(filter);
          if (items.size() == 0) {
            return;
          }
          ServerMachine[] machines = SiteManager.getInstance().getServerMachineManager()
              .getAllServerMachines();
          // Only the first web adaptor's URL is sent, and it is null when the site has none.
          WebAdaptor[] was = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();
          String webAdaptorUrl = null;
          if (was.length > 0) {
            webAdaptorUrl = was[0].getURL();
          }
          // Items whose provider is null or differs from providerName are skipped. Each matching
          // item's data store receives the full list of site machines.
          for (DataItem dataitem : items) {
            if (dataitem.getProvider() == null ||
                !dataitem.getProvider().equalsIgnoreCase(providerName)) {
              continue;
            }
            ArcGISDataStore dataStore = new ArcGISDataStore(dataitem);
            dataStore.updateMachines(machines, webAdaptorUrl);
          }
        } catch (Exception e) {
          // Failures are logged and not rethrown, so a synchronous caller returns normally even
          // when the push failed.
          logger.log(Level.WARNING,
              AgsadminLogCode.FAILED_TO_PUSH_SERVER_MACS_INTO_DS,
              new String[] { e.getLocalizedMessage() });
        } finally {
          latch.countDown();
        }
      }
    });
    t.start();
    if (isSynchronous) {
      try {
        latch.await();
      } catch (InterruptedException e) {
        // An interrupted wait becomes an unchecked exception because the method declares only
        // AdminException.
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Returns the name field of the first machines entry that carries both tested fields and whose
   * selector matches the value updateDataStoreConnectionLocal treats as primary. Throws
   * RuntimeException when info, the array or a matching entry is missing.
   */
  public static String getPrimaryMachine(DataItem dataitem) throws Exception {
    JSONObject info = dataitem.getInfo();
    if (info == null) {
      throw new RuntimeException(strings[6]);
    }
    JSONArray machines = info.optJSONArray(strings[8]);
    if (machines == null) {
      throw new RuntimeException(strings[10]);
    }
    for (int j = 0; j < machines.length(); j++) {
      JSONObject obj = machines.getJSONObject(j);
      if (obj.has(strings[11]) && obj.has(strings[5]) &&
          obj.getString(strings[11]).equalsIgnoreCase(strings[13])) {
        return obj.getString(strings[9]);
      }
    }
    throw new RuntimeException(strings[14]);
  }

  /**
   * Applies the same checks as getPrimaryMachine but matches a different selector value, and
   * returns null instead of throwing when no entry matches.
   */
  public static String getStandbyMachine(DataItem dataitem) {
    JSONObject info = dataitem.getInfo();
    if (info == null) {
      throw new RuntimeException(strings[6]);
    }
    JSONArray machines = info.optJSONArray(strings[8]);
    if (machines == null) {
      throw new RuntimeException(strings[10]);
    }
    for (int j = 0; j < machines.length(); j++) {
      JSONObject obj = machines.getJSONObject(j);
      if (obj.has(strings[11]) && obj.has(strings[5]) &&
          obj.getString(strings[11]).equalsIgnoreCase(strings[7])) {
        return obj.getString(strings[9]);
      }
    }
    return null;
  }

  /**
   * For provider-matched EGDBs with info, each of the two connection fields is encrypted only when
   * it contains one table marker and lacks another. The nested password is encrypted unless it
   * already starts with the prefix that decryptCredentials treats as encrypted.
   */
  private DataItem encryptSecrets(DataItem item) throws AdminException {
    if (item.getProvider() != null && item.getProvider().equalsIgnoreCase(strings[3]) &&
        item.getType() == DataItemType.EGDB && item.getInfo() != null) {
      String connection_props = item.getInfo().optString(strings[17]);
      if (connection_props != null && !connection_props.isEmpty()) {
        if (!connection_props.contains(strings[23])
            && connection_props.contains(strings[22])) {

          try {
            connection_props = PublishingToolsUtil.encryptConnectionString(connection_props);
          } catch (Exception e) {
            throw new AdminException(e);
          }

          JSONObject info = item.getInfo();
          info.put(strings[17], connection_props);
          item.setInfo(info);
        }
      }
      String connection_string = item.getInfo().optString(strings[15]);
      if (connection_string != null && !connection_string.isEmpty()) {
        if (!connection_string.contains(strings[23])
            && connection_string.contains(strings[22])) {

          try {
            connection_string = PublishingToolsUtil.encryptConnectionString(connection_string);
          } catch (Exception e) {
            throw new AdminException(e);
          }

          JSONObject info = item.getInfo();
          info.put(strings[15], connection_string);
          item.setInfo(info);
        }
      }
      if (item.getInfo().has(strings[4])) {
        JSONObject info = item.getInfo();
        String password = info.getJSONObject(strings[4])
            .optString(strings[2]);
        if (password != null && !password.startsWith(strings[0])) {
          String encrypted = KeyUtil.encryptKey(password, true);
          info.getJSONObject(strings[4]).put(strings[2], encrypted);
          item.setInfo(info);
        }
      }
    }
    // For NoSQL items, every key named in the secrets array has its value encrypted with no prefix
    // check, so the values passed in must be plain. A listed key missing from info makes getString
    // throw.
    if (item.getType() == DataItemType.NOSQL && item.getInfo() != null) {
      JSONObject info = item.getInfo();
      JSONArray secrets = info.optJSONArray(strings[1]);
      if (secrets != null && secrets.length() > 0) {
        for (int j = 0; j < secrets.length(); j++) {
          String key = secrets.optString(j);
          if (key != null) {
            String encrypted = KeyUtil.encryptKey(info.getString(key), true);
            info.put(key, encrypted);
            item.setInfo(info);
          }
        }
      }
    }
    return item;
  }

  /**
   * Reverses the password and NoSQL encryption for values that start with the encrypted prefix;
   * plain values pass through unchanged. Connection string fields are never decrypted here.
   */
  public DataItem decryptCredentials(DataItem item) throws AdminException {
    if (item.getProvider() != null && item.getProvider().equalsIgnoreCase(strings[3]) &&
        item.getType() == DataItemType.EGDB && item.getInfo() != null) {
      if (item.getInfo().has(strings[4])) {
        JSONObject info = item.getInfo();
        String password = info.getJSONObject(strings[4])
            .optString(strings[2]);
        if (password != null && password.startsWith(strings[0])) {
          String unencoded = KeyUtil.decryptKey(password);
          info.getJSONObject(strings[4]).put(strings[2], unencoded);
          item.setInfo(info);
        }
      }
    }
    if (item.getType() == DataItemType.NOSQL && item.getInfo() != null) {
      JSONObject info = item.getInfo();
      JSONArray secrets = info.optJSONArray(strings[1]);
      if (secrets != null && secrets.length() > 0) {
        for (int j = 0; j < secrets.length(); j++) {
          String key = secrets.optString(j);
          String value = info.getString(key);
          if (key != null && value.startsWith(strings[0])) {
            String decrypted = KeyUtil.decryptKey(value);
            info.put(key, decrypted);
            item.setInfo(info);
          }
        }
      }
    }
    return item;
  }

  /**
   * An inner class so that it reads the outer configStore and logger. Each call generates a fresh
   * token and asks one machine to run updateDataStoreConnectionLocal.
   */
  private class ConnectionUpdateTask implements Callable<Void> {

    private ServerMachine machine = null;

    private String dsPath = null;

    public ConnectionUpdateTask(String dsPath, ServerMachine machine) {
      this.machine = machine;
      this.dsPath = dsPath;
    }

    @Override
    public Void call() throws Exception {
      try {
        String token = AdminTokenUtil.generateAdminToken(configStore);
        String baseServerURL = this.machine.getAdminURL();
        AdminClient client = new AdminClient(baseServerURL, token);
        client.updateDataStoreConnectionLocal(dsPath);
      } catch (Exception e) {
        logger.log(Level.WARNING,
            AgsadminLogCode.FAILED_TO_UPDATE_DS_CONN
                .params(this.machine.getMachineName(), e.getLocalizedMessage()),
            new String[0]);
      }
      return null;
    }
  }

  /**
   * Filled once by the static initializer. Its indexes are used across the class for JSON keys,
   * provider comparisons, markers and exception messages.
   */
  private static final String[] strings;

  static {
    // Each entry passes through unscramble with the same five keys, and an entry's position fixes
    // the index the rest of the class uses.
    String[] encoded = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", ""
    };
    String[] strs = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      strs[n] = unscramble(encoded[n], 126, 107, 48, 90, 62);
    }
    strings = strs;
  }

  /**
   * XORs each character with the five key values in turn and interns the result.
   */
  private static String unscramble(String encoded, int k0, int k1, int k2, int k3, int k4) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int k;
      // The key is chosen by position modulo five. Example: a seven-character input is XORed with
      // k0, k1, k2, k3, k4, k0, k1. XOR is its own inverse, so applying the same keys twice
      // restores the input.
      switch (i % 5) {
      case 0:
        k = k0;
        break;
      case 1:
        k = k1;
        break;
      case 2:
        k = k2;
        break;
      case 3:
        k = k3;
        break;
      default:
        k = k4;
        break;
      }
      chars[i] = (char) (chars[i] ^ k);
    }
    // Interning makes equal results share a single String instance.
    return new String(chars).intern();
  }
}
