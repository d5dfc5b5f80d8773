/*
 * Maps each kind of site object to a file path under one root folder, and converts between the
 * object and the JSON text stored there. Reads go through readText and readJSON, which give null
 * for a missing file, so most getters return null or a default object rather than failing when
 * nothing was put. Writes go through writeBytes or writeStream, which write a temporary file
 * beside the target and then move it over. Names become file names through enc, and the relative
 * paths callers give inside a service's item information go through child. Keystore work runs the
 * JDK keytool as a child process, while the named locks live in heldLocks and are shared by every
 * thread that uses the same instance.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterInfo;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.dataspace.DataItem;
import com.esri.arcgis.discovery.admin.dataspace.DataItemType;
import com.esri.arcgis.discovery.admin.dataspace.DataspaceConfig;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.machine.ServerMachineConfig;
import com.esri.arcgis.discovery.admin.metric.Metric;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.AuthenticationTier;
import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.iteminfo.Metadata;
import com.esri.arcgis.discovery.admin.services.iteminfo.ServiceItemInfo;
import com.esri.arcgis.discovery.admin.system.DeploymentConfig;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.admin.system.WebAdaptor;
import com.esri.arcgis.discovery.admin.system.WebAdaptorConfig;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformService;
import com.esri.arcgis.discovery.admin.system.platformservices.PlatformServiceFactory;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.security.KeyGen;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.JSONUtil;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The site's configuration store: one folder on a file system that every machine of the site
 * shares. Each object is a file under the root, grouped in sub-folders by kind; file names are the
 * object names, URL-encoded. Files are replaced atomically, so a reader sees the old or the new
 * content. Locks are lock files under {@code locks/}, held with OS file locks so that other
 * processes see them; a lock is re-entrant for the store instance that holds it (one instance per
 * process, see ConfigStoreFactory) and refused to every other instance.
 */
public class ConfigStore
{
    /**
     * Each constant names a sub-folder of the root; dir and file join them to it, so changing one
     * changes where that kind is read and leaves files already written in the old place.
     */
    private static final String MACHINES = "machines";
    private static final String MACHINE_CONFIGS = "machine-configs";
    private static final String CLUSTERS = "clusters";
    private static final String FOLDERS = "folders";
    private static final String SERVICES = "services";
    private static final String EXTENSIONS = "extensions";
    private static final String DIRECTORIES = "directories";
    private static final String UPLOADS = "uploads";
    private static final String DATA_ITEMS = "data-items";
    private static final String METRICS = "metrics";
    private static final String WEB_ADAPTORS = "web-adaptors";
    private static final String PLATFORM_SERVICES = "platform-services";
    private static final String SITE = "site";
    private static final String SSL = "ssl";
    private static final String LOCKS = "locks";

    /**
     * File and folder names inside one service's own folder: the definition, its archive, its item
     * information and metadata, plus the certs sub-folder of a machine's ssl folder.
     */
    private static final String SERVICE_FILE = "service.json";
    private static final String ARCHIVE_FILE = "service.archive";
    private static final String ITEM_INFO_FILE = "iteminfo.json";
    private static final String METADATA_FILE = "metadata.xml";
    private static final String CERTS = "certs";
    private static final String WEB_SERVER_SSL_FILE = "web-server-ssl.json";

    /**
     * Names of single-file settings, all placed in the site sub-folder by the methods that use
     * them.
     */
    private static final String SITE_KEY_FILE = "site.key";
    private static final String SITE_PASSWORD_FILE = "site.password";
    private static final String PUBLIC_KEY_FILE = "site.public-key";
    private static final String PRIVATE_KEY_FILE = "site.private-key";
    private static final String SUPER_USER_FILE = "super-user.json";
    private static final String SYSTEM_PROPERTIES_FILE = "system-properties.json";
    private static final String DEPLOYMENT_FILE = "deployment.json";
    private static final String DATASPACE_FILE = "dataspace.json";
    private static final String HANDLERS_FILE = "handlers.json";
    private static final String LOG_FILE = "log.json";
    private static final String SECURITY_FILE = "security.json";
    private static final String SECURITY_MODIFIED_FILE = "security.modified";
    private static final String TOKEN_MANAGER_FILE = "token-manager.json";
    private static final String WEB_ADAPTOR_CONFIG_FILE = "web-adaptor-config.json";
    private static final String ROLE_PRIVILEGES_FILE = "role-privileges.json";

    /**
     * JSON is the suffix readAllText picks up, and LOCK is the suffix of every lock file.
     */
    private static final String JSON = ".json";
    private static final String LOCK = ".lock";
    /**
     * Used as the file name for the root services folder and for a null or empty name; URLEncoder
     * turns a literal "%" into "%25", so no encoded non-empty name can equal it.
     */
    private static final String ROOT_FOLDER = "%";
    /**
     * The pause between tries while acquireLock waits, so a wait of W ms makes about ceil(W/50) +
     * 1 tries, not counting the time the tries themselves take.
     */
    private static final long LOCK_POLL_MILLIS = 50;

    /**
     * JSON keys of the store's own file formats; renaming one makes files already written lose
     * that value, or fail to read where the key is read with getString.
     */
    private static final String K_NAME = "name";
    private static final String K_ADMIN_URL = "adminURL";
    private static final String K_STATE = "configuredState";
    private static final String K_SYNCHRONIZE = "synchronize";
    private static final String K_PROTOCOL = "protocol";
    private static final String K_TYPE = "type";
    private static final String K_TCP_PORT = "tcpClusterPort";
    private static final String K_MCAST_ADDRESS = "multicastAddress";
    private static final String K_MCAST_PORT = "multicastPort";
    private static final String K_MACHINES = "machines";
    private static final String K_DESCRIPTION = "description";
    private static final String K_WEB_ENCRYPTED = "webEncrypted";
    private static final String K_DEFAULT = "isDefault";
    private static final String K_ID = "id";
    private static final String K_DATE = "date";
    private static final String K_PATH = "pathOnServer";
    private static final String K_COMMITTED = "committed";
    private static final String K_SERVICE = "serviceName";
    private static final String K_PRIVILEGE = "privilege";
    private static final String K_SECURITY_ENABLED = "securityEnabled";
    private static final String K_AUTH_TIER = "authenticationTier";
    private static final String K_AUTH_MODE = "authenticationMode";
    private static final String K_PORTAL = "portalProperties";
    private static final String K_USER_STORE = "userStoreConfig";
    private static final String K_ROLE_STORE = "roleStoreConfig";
    private static final String K_SSL = "sslEnabled";
    private static final String K_HTTP = "httpEnabled";
    private static final String K_CLASS = "className";
    private static final String K_PROPERTIES = "properties";
    private static final String K_HTTPS_PORT = "httpsPort";
    private static final String K_ALIAS = "certificateAlias";
    private static final String K_KEYSTORE = "keyStore";
    private static final String K_PASSWORD = "password";
    private static final String K_ITEM_PATH = "path";
    private static final String K_PROVIDER = "provider";
    private static final String K_CLIENT_PATH = "clientPath";
    private static final String K_REFERENCES = "references";
    private static final String K_INFO = "info";

    private final File root;
    private final String rootPath;
    /**
     * Locks this instance holds, by lock name; every access happens inside synchronized
     * (heldLocks), which guards both the map and each HeldLock's count.
     */
    private final Map<String, HeldLock> heldLocks = new HashMap<String, HeldLock>();

    /** A lock this store holds: the OS lock on the lock file, and how often it was taken. */
    private static final class HeldLock
    {
        /**
         * The channel stays open for as long as the lock is held, because closing it would also
         * release the OS lock.
         */
        private final FileChannel channel;
        private final FileLock lock;
        /**
         * Starts at 1 because a HeldLock is only made by the first successful acquire of its name.
         */
        private int count = 1;

        private HeldLock(FileChannel channel, FileLock lock)
        {
            this.channel = channel;
            this.lock = lock;
        }
    }

    /**
     * Opens (and creates, if needed) the store rooted at the given folder.
     */
    public ConfigStore(File root) throws AdminException
    {
        // Resolved once here against the working folder, so rootPath and every path derived later
        // stay the same if the working folder changes.
        this.root = root.getAbsoluteFile();
        this.rootPath = this.root.getPath();
        // An existing folder is used as it is; the error is raised only when the folder is still
        // missing after mkdirs.
        if (!this.root.isDirectory() && !this.root.mkdirs())
        {
            throw new AdminException("Cannot create the configuration store folder " + rootPath);
        }
    }

    /**
     * Package-private, so code in the store package can read the root; other code gets it through
     * getConfigStoreConnection.
     */
    String getRootPath()
    {
        return rootPath;
    }

    public ConfigStoreConnection getConfigStoreConnection()
    {
        // A new connection object on every call, describing the store by its type and absolute
        // root path.
        return new ConfigStoreConnection(ConfigStoreType.FILESYSTEM, rootPath);
    }

    // ---------------------------------------------------------------- site

    /**
     * The site's secret key, made on first use.
     */
    public synchronized String getSiteKey() throws AdminException
    {
        // Read first and made only when missing; synchronized keeps two threads of this instance
        // from each making a key, with the second overwriting the first.
        String key = readText(file(SITE, SITE_KEY_FILE));
        if (key == null)
        {
            key = KeyGen.generateRandomAESKey();
            writeText(file(SITE, SITE_KEY_FILE), key);
        }
        return key;
    }

    public synchronized void removeSiteKey() throws AdminException
    {
        delete(file(SITE, SITE_KEY_FILE));
    }

    /**
     * The password the site's machines use among themselves, made on first use.
     */
    public synchronized String getSitePassword() throws AdminException
    {
        String password = readText(file(SITE, SITE_PASSWORD_FILE));
        if (password == null)
        {
            // 24 random bytes give 32 characters of URL-safe Base64 without padding (24 × 4 / 3 =
            // 32).
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            password = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            writeText(file(SITE, SITE_PASSWORD_FILE), password);
        }
        return password;
    }

    /**
     * The site's credentials are its key (as user name) and its password.
     */
    public boolean validateSiteCredentials(String username, String password) throws AdminException
    {
        // Both getters create their value on first use, so checking credentials on a fresh store
        // first makes the key and password and then compares against them.
        return username != null && password != null
            && username.equals(getSiteKey()) && password.equals(getSitePassword());
    }

    /**
     * The public half (X.509, Base64) of the store's RSA key pair, made on first use.
     */
    public synchronized String getPublicKey() throws AdminException
    {
        String publicKey = readText(file(SITE, PUBLIC_KEY_FILE));
        if (publicKey == null)
        {
            try
            {
                // An RSA pair of 2048 bits; both halves are stored as Base64 of their standard
                // encoded forms.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                // The private half is written first because the public file is what marks the pair
                // as made: if writing stops between the two, the next call finds no public key and
                // makes a fresh pair.
                writeText(file(SITE, PRIVATE_KEY_FILE),
                    Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
                publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
                writeText(file(SITE, PUBLIC_KEY_FILE), publicKey);
            }
            catch (Exception e)
            {
                throw new AdminException(e);
            }
        }
        return publicKey;
    }

    public User getSuperUser() throws AdminException
    {
        String json = readText(file(SITE, SUPER_USER_FILE));
        return json == null ? null : User.fromJSONString(json, true);
    }

    public void putSuperUser(User user) throws AdminException
    {
        writeText(file(SITE, SUPER_USER_FILE), user.toJSON().toString());
    }

    public boolean validateSuperUser(String username, String password) throws AdminException
    {
        User user = getSuperUser();
        // The user name is compared ignoring case and the password exactly; when there is no super
        // user, or it is disabled, every check fails.
        return user != null && !user.isDisabled() && username != null && password != null
            && username.equalsIgnoreCase(user.getUsername()) && password.equals(user.getPassword());
    }

    /**
     * Site locks use the same named-lock machinery as the others: they are re-entrant for this
     * instance, and every acquire needs its own release.
     */
    public void acquireSiteLock(long waitMillis) throws AdminException
    {
        acquireLock("site", waitMillis);
    }

    public void releaseSiteLock()
    {
        releaseLock("site");
    }

    /**
     * A separate lock file from the site lock, so holding one does not hold the other.
     */
    public void acquireSiteWorkflowLock(long waitMillis) throws AdminException
    {
        acquireLock("site-workflow", waitMillis);
    }

    public void releaseSiteWorkflowLock()
    {
        releaseLock("site-workflow");
    }

    // ---------------------------------------------------------------- machines

    public boolean existsServerMachine(String machineName)
    {
        // Machine names are lowercased before encoding, so "MachineA" and "machinea" share one
        // file, machinea.json.
        return machineFile(MACHINES, machineName).isFile();
    }

    public ServerMachine getServerMachine(String machineName) throws AdminException
    {
        JSONObject json = readJSON(machineFile(MACHINES, machineName));
        return json == null ? null : machineFromJSON(json);
    }

    public ServerMachine[] getAllServerMachines() throws AdminException
    {
        // readAllJSON reads the files in sorted file-name order, so the array comes in that order
        // on every call.
        return readAllJSON(dir(MACHINES)).stream().map(ConfigStore::machineFromJSON).toArray(ServerMachine[]::new);
    }

    public void putServerMachine(ServerMachine machine) throws AdminException
    {
        JSONObject json = new JSONObject();
        json.put(K_NAME, machine.getMachineName());
        // putOpt leaves the key out when the URL is null, and machineFromJSON reads a missing key
        // back as null.
        json.putOpt(K_ADMIN_URL, machine.getAdminURL());
        if (machine.getConfiguredState() != null)
        {
            // Stored by enum name; reading uses State.valueOf, so a stored name the enum lacks
            // makes the read fail with IllegalArgumentException.
            json.put(K_STATE, machine.getConfiguredState().name());
        }
        json.put(K_SYNCHRONIZE, machine.isSynchronize());
        writeJSON(machineFile(MACHINES, machine.getMachineName()), json);
    }

    public void removeServerMachine(String machineName) throws AdminException
    {
        delete(machineFile(MACHINES, machineName));
    }

    public ServerMachineConfig getServerMachineConfig(String machineName) throws AdminException
    {
        // Kept as text and parsed by ServerMachineConfig itself, unlike the machine record, which
        // the store converts field by field.
        String json = readText(machineFile(MACHINE_CONFIGS, machineName));
        return json == null ? null : ServerMachineConfig.fromJSONString(json);
    }

    public void putServerMachineConfig(ServerMachineConfig config) throws AdminException
    {
        writeText(machineFile(MACHINE_CONFIGS, config.getMachineName()),
            ServerMachineConfig.toJSON(config).toString());
    }

    public void removeServerMachineConfig(String machineName) throws AdminException
    {
        delete(machineFile(MACHINE_CONFIGS, machineName));
    }

    public void acquireServerMachineLock(String machineName, long waitMillis) throws AdminException
    {
        // Lowercased like the machine's file name, so every spelling of a machine name shares one
        // lock.
        acquireLock("machine-" + machineName.toLowerCase(), waitMillis);
    }

    public void releaseServerMachineLock(String machineName)
    {
        releaseLock("machine-" + machineName.toLowerCase());
    }

    private static ServerMachine machineFromJSON(JSONObject json)
    {
        ServerMachine machine = new ServerMachine(json.getString(K_NAME));
        machine.setAdminURL(json.optString(K_ADMIN_URL, null));
        if (json.has(K_STATE))
        {
            machine.setConfiguredState(State.valueOf(json.getString(K_STATE)));
        }
        // A record without the synchronize key reads as false.
        machine.setSynchronize(json.optBoolean(K_SYNCHRONIZE, false));
        return machine;
    }

    // ---------------------------------------------------------------- clusters

    public boolean existsCluster(String clusterName)
    {
        // Cluster names are encoded but not lowercased, so unlike machines they keep their case in
        // the file name.
        return file(CLUSTERS, enc(clusterName) + JSON).isFile();
    }

    public Cluster getCluster(String clusterName) throws AdminException
    {
        JSONObject json = readJSON(file(CLUSTERS, enc(clusterName) + JSON));
        return json == null ? null : clusterFromJSON(json);
    }

    public Cluster[] getAllClusters() throws AdminException
    {
        return readAllJSON(dir(CLUSTERS)).stream().map(ConfigStore::clusterFromJSON).toArray(Cluster[]::new);
    }

    public ClusterInfo getClusterInfo(String clusterName) throws AdminException
    {
        Cluster cluster = getCluster(clusterName);
        return cluster == null ? null : cluster.getClusterInfo();
    }

    public ClusterInfo[] getAllClusterInfos() throws AdminException
    {
        return Arrays.stream(getAllClusters()).map(Cluster::getClusterInfo).toArray(ClusterInfo[]::new);
    }

    /**
     * The cluster the machine belongs to, or null.
     */
    public Cluster getClusterForMachine(String machineName) throws AdminException
    {
        // Scans every cluster file in sorted order and returns the first whose machine list holds
        // the name, ignoring case; a machine listed in two clusters yields the one whose file
        // sorts first.
        for (Cluster cluster : getAllClusters())
        {
            for (String name : cluster.getMachines())
            {
                if (name.equalsIgnoreCase(machineName))
                {
                    return cluster;
                }
            }
        }
        return null;
    }

    public String[] getClusterMachineNames(String clusterName) throws AdminException
    {
        Cluster cluster = getCluster(clusterName);
        // A missing cluster gives an empty array rather than null.
        return cluster == null ? new String[0] : cluster.getMachines();
    }

    /**
     * The synchronized methods of this group turn each read-modify-write of a cluster file into
     * one step for callers of this instance; writers in other processes are not held off by it.
     */
    public synchronized void putCluster(Cluster cluster) throws AdminException
    {
        writeJSON(file(CLUSTERS, enc(cluster.getClusterName()) + JSON), clusterToJSON(cluster));
    }

    /**
     * Writes the cluster's name, state and protocol, keeping its machines.
     */
    public synchronized void putClusterInfo(ClusterInfo info) throws AdminException
    {
        // The stored machine list is copied onto a cluster built from the new info, so putting
        // info never drops members; a cluster not yet stored starts with none.
        Cluster stored = getCluster(info.getClusterName());
        Cluster cluster = new Cluster(info);
        if (stored != null)
        {
            for (String machine : stored.getMachines())
            {
                cluster.addMachine(machine);
            }
        }
        putCluster(cluster);
    }

    public synchronized void putClusterMachine(String clusterName, String machineName) throws AdminException
    {
        Cluster cluster = getCluster(clusterName);
        if (cluster == null)
        {
            // Adding to a cluster that is not stored fails instead of creating it; adding a
            // machine already in the cluster causes no write.
            throw new AdminException("The cluster '" + clusterName + "' is not in the configuration store");
        }
        if (!cluster.hasMachine(machineName))
        {
            cluster.addMachine(machineName);
            putCluster(cluster);
        }
    }

    public synchronized void removeClusterMachine(String clusterName, String machineName) throws AdminException
    {
        Cluster cluster = getCluster(clusterName);
        // Removing from a missing cluster, or a machine that is not a member, writes nothing and
        // raises nothing.
        if (cluster != null && cluster.hasMachine(machineName))
        {
            cluster.removeMachine(machineName);
            putCluster(cluster);
        }
    }

    public void removeCluster(String clusterName) throws AdminException
    {
        delete(file(CLUSTERS, enc(clusterName) + JSON));
    }

    public void acquireClusterLock(String clusterName, long waitMillis) throws AdminException
    {
        // Cluster lock names use the cluster name as given, while the machine part of a
        // cluster-machine lock is lowercased.
        acquireLock("cluster-" + clusterName, waitMillis);
    }

    public void releaseClusterLock(String clusterName)
    {
        releaseLock("cluster-" + clusterName);
    }

    public void acquireClusterMachineLock(String clusterName, String machineName, long waitMillis)
        throws AdminException
    {
        acquireLock("cluster-machine-" + clusterName + "-" + machineName.toLowerCase(), waitMillis);
    }

    public void releaseClusterMachineLock(String clusterName, String machineName)
    {
        releaseLock("cluster-machine-" + clusterName + "-" + machineName.toLowerCase());
    }

    private static JSONObject clusterToJSON(Cluster cluster)
    {
        ClusterInfo info = cluster.getClusterInfo();
        JSONObject json = new JSONObject();
        json.put(K_NAME, info.getClusterName());
        if (info.getConfiguredState() != null)
        {
            json.put(K_STATE, info.getConfiguredState().name());
        }
        ClusterProtocol protocol = info.getProtocol();
        if (protocol != null)
        {
            JSONObject p = new JSONObject();
            p.put(K_TYPE, protocol.getType().name());
            p.put(K_TCP_PORT, protocol.getTCPClusterPort());
            // putOpt leaves out a null multicast address; clusterFromJSON reads missing ports back
            // as -1 and a missing address as null.
            p.putOpt(K_MCAST_ADDRESS, protocol.getUDPMcastAddress());
            p.put(K_MCAST_PORT, protocol.getUDPMcastPort());
            json.put(K_PROTOCOL, p);
        }
        // Machine names are written in the cluster's order, and clusterFromJSON adds them back in
        // the same order.
        json.put(K_MACHINES, new JSONArray(Arrays.asList(cluster.getMachines())));
        return json;
    }

    private static Cluster clusterFromJSON(JSONObject json)
    {
        ClusterInfo info = new ClusterInfo(json.getString(K_NAME));
        if (json.has(K_STATE))
        {
            info.setConfiguredState(State.valueOf(json.getString(K_STATE)));
        }
        JSONObject p = json.optJSONObject(K_PROTOCOL);
        if (p != null)
        {
            // The protocol type must be a ClusterProtocolType name, else valueOf throws while
            // reading.
            ClusterProtocol protocol = new ClusterProtocol(ClusterProtocolType.valueOf(p.getString(K_TYPE)));
            protocol.setTCPClusterPort(p.optInt(K_TCP_PORT, -1));
            protocol.setUDPMcastAddress(p.optString(K_MCAST_ADDRESS, null));
            protocol.setUDPMcastPort(p.optInt(K_MCAST_PORT, -1));
            info.setProtocol(protocol);
        }
        Cluster cluster = new Cluster(info);
        JSONArray machines = json.optJSONArray(K_MACHINES);
        // The loop condition also covers a file without a machines array, which is read as a
        // cluster with no machines.
        for (int i = 0; machines != null && i < machines.length(); i++)
        {
            cluster.addMachine(machines.getString(i));
        }
        return cluster;
    }

    // ---------------------------------------------------------------- folders and services

    public boolean existsFolder(String folderName)
    {
        // A folder's record is a file in the folders sub-folder, apart from its services, which
        // live under services/<encoded folder name>.
        return file(FOLDERS, enc(folderName) + JSON).isFile();
    }

    public Folder getFolder(String folderName) throws AdminException
    {
        JSONObject json = readJSON(file(FOLDERS, enc(folderName) + JSON));
        return json == null ? null : folderFromJSON(json);
    }

    public Folder[] getAllFolders() throws AdminException
    {
        return readAllJSON(dir(FOLDERS)).stream().map(ConfigStore::folderFromJSON).toArray(Folder[]::new);
    }

    public void putFolder(Folder folder) throws AdminException
    {
        JSONObject json = new JSONObject();
        json.put(K_NAME, folder.getName());
        json.putOpt(K_DESCRIPTION, folder.getDescription());
        json.put(K_WEB_ENCRYPTED, folder.isWebEncrypted());
        json.put(K_DEFAULT, folder.isDefault());
        writeJSON(file(FOLDERS, enc(folder.getName()) + JSON), json);
    }

    /**
     * Removes the folder, and its services folder once it holds no service.
     */
    public void removeFolder(String folderName) throws AdminException
    {
        // The record goes first; the services folder is removed only when list() shows it exists
        // and is empty, so a folder that still has services keeps them on disk.
        delete(file(FOLDERS, enc(folderName) + JSON));
        File services = folderServicesDir(folderName);
        String[] left = services.list();
        if (left != null && left.length == 0)
        {
            services.delete();
        }
    }

    private static Folder folderFromJSON(JSONObject json)
    {
        Folder folder = new Folder(json.getString(K_NAME));
        folder.setDescription(json.optString(K_DESCRIPTION, null));
        folder.setWebEncrypted(json.optBoolean(K_WEB_ENCRYPTED, false));
        // Missing flags read as false and a missing description as null.
        folder.setIsDefault(json.optBoolean(K_DEFAULT, false));
        return folder;
    }

    public boolean existsService(String folderName, String serviceName, String serviceType)
    {
        // A service counts as existing when its service.json does, whether or not an archive or
        // item information is there.
        return new File(serviceDir(folderName, serviceName, serviceType), SERVICE_FILE).isFile();
    }

    public Service getService(String folderName, String serviceName, String serviceType) throws AdminException
    {
        return readService(new File(serviceDir(folderName, serviceName, serviceType), SERVICE_FILE));
    }

    public Service[] getAllServices(String folderName) throws AdminException
    {
        List<Service> services = new ArrayList<Service>();
        // Each entry of the folder's services folder is taken as one service folder; an entry
        // without a service.json is skipped.
        File[] dirs = folderServicesDir(folderName).listFiles();
        if (dirs != null)
        {
            for (File dir : dirs)
            {
                Service service = readService(new File(dir, SERVICE_FILE));
                if (service != null)
                {
                    services.add(service);
                }
            }
        }
        return services.toArray(new Service[0]);
    }

    /**
     * The services of the folder that run in the given cluster.
     */
    public Service[] getServicesForCluster(String clusterName, String folderName) throws AdminException
    {
        // A null cluster name matches no service; otherwise names match ignoring case. Each call
        // reads every service of the folder.
        return Arrays.stream(getAllServices(folderName))
            .filter(service -> clusterName != null && clusterName.equalsIgnoreCase(service.getClusterName()))
            .toArray(Service[]::new);
    }

    public void putService(String folderName, Service service) throws AdminException
    {
        try
        {
            // The folder is named from the service's own name and type, so a service with a new
            // name is written to a new folder and the old one stays until it is removed.
            writeText(new File(serviceDir(folderName, service.getName(), service.getType()), SERVICE_FILE),
                service.toJSON(false).toString());
        }
        catch (AdminException e)
        {
            // An AdminException passes through as it is; only other exceptions, such as those from
            // toJSON, are wrapped.
            throw e;
        }
        catch (Exception e)
        {
            throw new AdminException(e);
        }
    }

    /**
     * Removes the service with its archive and item information.
     */
    public void removeService(String folderName, String serviceName, String serviceType) throws AdminException
    {
        // Deletes the whole service folder, so the definition, the archive and the item
        // information go together.
        deleteTree(serviceDir(folderName, serviceName, serviceType));
    }

    public void putServiceArchive(String folderName, String serviceName, String serviceType, InputStream archive)
        throws AdminException
    {
        // Streamed to a temporary file and then moved in, so a reader sees either the old archive
        // or the complete new one.
        writeStream(new File(serviceDir(folderName, serviceName, serviceType), ARCHIVE_FILE), archive);
    }

    /**
     * The service's archive, or null when none was put.
     */
    public InputStream getServiceArchive(String folderName, String serviceName, String serviceType)
        throws AdminException
    {
        // The caller gets an open stream and must close it.
        return openOrNull(new File(serviceDir(folderName, serviceName, serviceType), ARCHIVE_FILE));
    }

    public void acquireServiceLock(String folderName, String serviceName, String serviceType, long waitMillis)
        throws AdminException
    {
        // Lock names are built from the raw names, without enc, and a null folder counts as an
        // empty one.
        acquireLock(serviceLockName(folderName, serviceName, serviceType), waitMillis);
    }

    public void releaseServiceLock(String folderName, String serviceName, String serviceType)
    {
        releaseLock(serviceLockName(folderName, serviceName, serviceType));
    }

    /**
     * The service's item information, or null when none was put.
     */
    public ServiceItemInfo getServiceItemInfo(String folderName, String serviceName, String serviceType)
        throws AdminException
    {
        File infoDir = itemInfoDir(folderName, serviceName, serviceType);
        String json = readText(new File(infoDir, ITEM_INFO_FILE));
        if (json == null)
        {
            return null;
        }
        // The thumbnail's file name is not kept in the JSON; it is taken from the file in the
        // thumbnail folder, which putServiceItemInfo keeps to one.
        ServiceItemInfo info = new ServiceItemInfo(json);
        File thumbnailDir = new File(infoDir, ServiceItemInfo.THUMBNAIL);
        String[] thumbnails = thumbnailDir.list();
        if (thumbnails != null && thumbnails.length > 0)
        {
            info.setThumbnailFilename(thumbnails[0]);
        }
        return info;
    }

    /**
     * Writes the item information and, when asked, its thumbnail (bytes or a stream). A null info (a
     * service that has none, as getServiceItemInfo returns) writes nothing.
     */
    public void putServiceItemInfo(String folderName, String serviceName, String serviceType, ServiceItemInfo info,
        boolean withThumbnail) throws AdminException
    {
        // Null is accepted so that a value read with getServiceItemInfo can be written back
        // without a check.
        if (info == null)
        {
            return;
        }
        File infoDir = itemInfoDir(folderName, serviceName, serviceType);
        writeText(new File(infoDir, ITEM_INFO_FILE), info.toJSON().toString());
        Object data = info.getThumbNailData();
        String name = info.getThumbnailFilename();
        // With withThumbnail false, or with no data or no name, the thumbnail folder is left as it
        // was; the JSON is written in every case.
        if (withThumbnail && data != null && name != null)
        {
            File thumbnailDir = new File(infoDir, ServiceItemInfo.THUMBNAIL);
            // The old thumbnail folder is cleared first, so only the new file is left and
            // getServiceItemInfo picks that one.
            deleteTree(thumbnailDir);
            // getName strips any folders from the given name, so the thumbnail lands directly in
            // the thumbnail folder.
            File target = child(thumbnailDir, new File(name).getName());
            if (data instanceof byte[])
            {
                writeBytes(target, (byte[]) data);
            }
            else if (data instanceof InputStream)
            {
                writeStream(target, (InputStream) data);
            }
        }
    }

    public void deleteServiceItemInfo(String folderName, String serviceName, String serviceType)
        throws AdminException
    {
        deleteTree(itemInfoDir(folderName, serviceName, serviceType));
    }

    /**
     * Writes a file uploaded to the service's item information, at folderpath/filename in it.
     */
    public void uploadServiceItemInfoData(String folderName, String serviceName, String serviceType,
        String folderpath, String filename, InputStream data, boolean overwrite) throws AdminException
    {
        // Both folderpath and filename go through child, so a "../x" in either is refused; an
        // empty folderpath means the item information folder itself.
        File dir = child(itemInfoDir(folderName, serviceName, serviceType), folderpath);
        File target = child(dir, filename);
        // Without overwrite, an existing file fails the call; with it, the file is replaced
        // through the usual temporary file and move.
        if (target.exists() && !overwrite)
        {
            throw new AdminException("The file '" + filename + "' already exists");
        }
        writeStream(target, data);
    }

    /**
     * A file of the service's item information, or null when there is none at that path.
     */
    public ServiceItemInfo.UploadContent getServiceItemInfoUploadedContent(String folderName, String serviceName,
        String serviceType, String filepath) throws AdminException
    {
        File file = child(itemInfoDir(folderName, serviceName, serviceType), filepath);
        if (!file.isFile())
        {
            return null;
        }
        InputStream in = openOrNull(file);
        // The stream is open and belongs to the caller. UploadContent is an inner class, so it
        // needs an enclosing ServiceItemInfo, and a new empty one serves.
        return new ServiceItemInfo().new UploadContent(file.length(), in, file.getName());
    }

    /**
     * The service's metadata document (metadata/metadata.xml in its item information), or null.
     */
    public Metadata getServiceMetadata(String folderName, String serviceName, String serviceType)
        throws AdminException
    {
        File file = new File(new File(itemInfoDir(folderName, serviceName, serviceType), "metadata"), METADATA_FILE);
        if (!file.isFile())
        {
            return null;
        }
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace-aware parsing keeps the prefixes and namespace URIs of the metadata's
            // elements.
            factory.setNamespaceAware(true);
            // This parser feature makes any document with a DOCTYPE declaration fail to parse;
            // such a metadata file ends in an AdminException instead of being read.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return new Metadata(factory.newDocumentBuilder().parse(file));
        }
        catch (Exception e)
        {
            throw new AdminException(e);
        }
    }

    private Service readService(File file) throws AdminException
    {
        // A missing file gives null; a file that is there but is not a valid service definition
        // raises an AdminException.
        String json = readText(file);
        if (json == null)
        {
            return null;
        }
        try
        {
            return Service.fromJSONString(json);
        }
        catch (Exception e)
        {
            throw new AdminException(e);
        }
    }

    private File folderServicesDir(String folderName)
    {
        // Null, empty and "/" all name the root folder, whose services are kept under "%".
        boolean rootFolder = folderName == null || folderName.isEmpty() || folderName.equals("/");
        return new File(dir(SERVICES), rootFolder ? ROOT_FOLDER : enc(folderName));
    }

    private File serviceDir(String folderName, String serviceName, String serviceType)
    {
        // enc escapes every dot, so the single literal dot separates name from type: service
        // "Roads.v2" of type "MapServer" is kept in "Roads%2Ev2.MapServer".
        return new File(folderServicesDir(folderName), enc(serviceName) + "." + enc(serviceType));
    }

    private File itemInfoDir(String folderName, String serviceName, String serviceType)
    {
        // Item information sits inside the service folder, so removeService takes it along.
        return new File(serviceDir(folderName, serviceName, serviceType), ServiceItemInfo.ESRI_ITEMINFO_DIR);
    }

    private static String serviceLockName(String folderName, String serviceName, String serviceType)
    {
        return "service-" + (folderName == null ? "" : folderName) + "-" + serviceName + "." + serviceType;
    }

    // ---------------------------------------------------------------- extensions

    public void putExtensionFile(String filename, InputStream data) throws AdminException
    {
        // Extension files are kept flat in one folder under their encoded names.
        writeStream(file(EXTENSIONS, enc(filename)), data);
    }

    /**
     * The extension file, or null when there is none of that name.
     */
    public InputStream getExtensionFile(String filename) throws AdminException
    {
        return openOrNull(file(EXTENSIONS, enc(filename)));
    }

    public String[] getAllExtensionFilenames()
    {
        List<String> names = new ArrayList<String>();
        String[] files = dir(EXTENSIONS).list();
        if (files != null)
        {
            for (String name : files)
            {
                if (!name.endsWith(".tmp"))
                {
                    // dec reverses enc, so "%2E" comes back as "." and "+" as a space.
                    names.add(dec(name));
                }
            }
        }
        return names.toArray(new String[0]);
    }

    public void removeExtensionFile(String filename) throws AdminException
    {
        delete(file(EXTENSIONS, enc(filename)));
    }

    // ---------------------------------------------------------------- server directories

    public ServerDirectory getServerDirByName(String name) throws AdminException
    {
        // Reads every directory definition and compares names ignoring case, which matches the
        // lowercased file names putServerDir writes.
        for (ServerDirectory dir : getAllServerDirs())
        {
            if (dir.getName().equalsIgnoreCase(name))
            {
                return dir;
            }
        }
        return null;
    }

    public ServerDirectory[] getAllServerDirs() throws AdminException
    {
        List<ServerDirectory> dirs = new ArrayList<ServerDirectory>();
        for (String json : readAllText(dir(DIRECTORIES)))
        {
            try
            {
                dirs.add(ServerDirectory.fromJSONString(json));
            }
            catch (Exception e)
            {
                throw new AdminException(e);
            }
        }
        return dirs.toArray(new ServerDirectory[0]);
    }

    public ServerDirectory[] getAllServerDirs(ServerDirectoryType type) throws AdminException
    {
        // Types are compared by identity, as enum constants.
        return Arrays.stream(getAllServerDirs()).filter(dir -> dir.getDirectoryType() == type)
            .toArray(ServerDirectory[]::new);
    }

    public boolean existsServerDirType(ServerDirectoryType type) throws AdminException
    {
        return getAllServerDirs(type).length > 0;
    }

    public void putServerDir(ServerDirectory dir) throws AdminException
    {
        try
        {
            // The file name comes from the lowercased name, so two names that differ only in case
            // replace each other.
            writeText(file(DIRECTORIES, enc(dir.getName().toLowerCase()) + JSON),
                ServerDirectory.toJSON(dir).toString());
        }
        catch (AdminException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new AdminException(e);
        }
    }

    public void removeServerDir(String name) throws AdminException
    {
        delete(file(DIRECTORIES, enc(name.toLowerCase()) + JSON));
    }

    // ---------------------------------------------------------------- upload items

    public boolean existsPkg(String itemID)
    {
        // Upload items are keyed by their encoded item ID.
        return file(UPLOADS, enc(itemID) + JSON).isFile();
    }

    public Item getPkg(String itemID) throws AdminException
    {
        JSONObject json = readJSON(file(UPLOADS, enc(itemID) + JSON));
        return json == null ? null : itemFromJSON(json);
    }

    public Item[] getAllPkgs() throws AdminException
    {
        return readAllJSON(dir(UPLOADS)).stream().map(ConfigStore::itemFromJSON).toArray(Item[]::new);
    }

    public void putPkg(Item item) throws AdminException
    {
        JSONObject json = new JSONObject();
        json.put(K_ID, item.getItemID());
        json.putOpt(K_NAME, item.getItemName());
        json.putOpt(K_DESCRIPTION, item.getDescription());
        // The date is stored as a number; itemFromJSON reads a missing date as 0.
        json.put(K_DATE, item.getDate());
        json.putOpt(K_PATH, item.getPathOnServer());
        json.put(K_COMMITTED, item.isCommitted());
        json.putOpt(K_SERVICE, item.getServiceName());
        writeJSON(file(UPLOADS, enc(item.getItemID()) + JSON), json);
    }

    public void removePkg(String itemID) throws AdminException
    {
        delete(file(UPLOADS, enc(itemID) + JSON));
    }

    private static Item itemFromJSON(JSONObject json)
    {
        Item item = new Item();
        item.setItemID(json.getString(K_ID));
        item.setItemName(json.optString(K_NAME, null));
        item.setDescription(json.optString(K_DESCRIPTION, null));
        item.setDate(json.optLong(K_DATE, 0));
        item.setPathOnServer(json.optString(K_PATH, null));
        item.setCommitted(json.optBoolean(K_COMMITTED, false));
        String service = json.optString(K_SERVICE, null);
        if (service != null)
        {
            // The stored service name is split into three parts, which are passed to
            // setServiceName in that order.
            String[] parts = ServiceNameBuilder.splitClassicFQServiceName(service);
            item.setServiceName(parts[0], parts[1], parts[2]);
        }
        return item;
    }

    // ---------------------------------------------------------------- data items

    public DataItem getDataItem(String path) throws AdminException
    {
        // A data item's whole path is encoded, slashes included, so every item is one flat file in
        // data-items, whatever its depth.
        JSONObject json = readJSON(file(DATA_ITEMS, enc(path) + JSON));
        return json == null ? null : dataItemFromJSON(json);
    }

    /**
     * The items whose parent path is the given one.
     */
    public DataItem[] getAllDataItems(String parentPath) throws AdminException
    {
        // Reads and converts every data item file, then keeps those whose parent path equals the
        // one given; a null parent path matches none.
        return readAllJSON(dir(DATA_ITEMS)).stream().map(ConfigStore::dataItemFromJSON)
            .filter(item -> parentPath != null && parentPath.equals(item.getParentPath())).toArray(DataItem[]::new);
    }

    public DataItem[] getRootDataItems() throws AdminException
    {
        // The same full read, keeping the items DataItem marks as root items.
        return readAllJSON(dir(DATA_ITEMS)).stream().map(ConfigStore::dataItemFromJSON).filter(DataItem::isRootItem)
            .toArray(DataItem[]::new);
    }

    public void putDataItem(DataItem item) throws AdminException
    {
        writeJSON(file(DATA_ITEMS, enc(item.getPath()) + JSON), dataItemToJSON(item));
    }

    public void removeDataItem(String path) throws AdminException
    {
        delete(file(DATA_ITEMS, enc(path) + JSON));
    }

    // A data item is kept under the store's own keys: DataItem.toJson/fromJson name every field with
    // an emptied key, so what they write can't be read back.
    private static JSONObject dataItemToJSON(DataItem item)
    {
        JSONObject json = new JSONObject();
        json.put(K_ITEM_PATH, item.getPath());
        json.put(K_TYPE, item.getType().getName());
        json.putOpt(K_ID, item.getId());
        json.putOpt(K_PROVIDER, item.getProvider());
        json.putOpt(K_CLIENT_PATH, item.getClientPath());
        // References are written in every case, possibly as an empty array; the other optional
        // fields are left out when null.
        json.put(K_REFERENCES, new JSONArray(item.getReferences()));
        json.putOpt(K_INFO, item.getInfo());
        return json;
    }

    private static DataItem dataItemFromJSON(JSONObject json)
    {
        // Path and type are required; a file that lacks either fails with the JSON library's
        // exception.
        DataItem.Builder builder = new DataItem.Builder(json.getString(K_ITEM_PATH),
            DataItemType.fromName(json.getString(K_TYPE)));
        if (json.has(K_ID))
        {
            builder.id(json.getString(K_ID));
        }
        builder.provider(json.optString(K_PROVIDER, null));
        if (json.has(K_CLIENT_PATH))
        {
            builder.clientPath(json.getString(K_CLIENT_PATH));
        }
        // A missing references array reads back as an empty list.
        List<String> references = new ArrayList<String>();
        JSONArray array = json.optJSONArray(K_REFERENCES);
        for (int i = 0; array != null && i < array.length(); i++)
        {
            references.add(array.getString(i));
        }
        builder.references(references);
        if (json.has(K_INFO))
        {
            builder.info(json.getJSONObject(K_INFO));
        }
        return builder.build();
    }

    /**
     * The data store settings, or null when none were put.
     */
    public DataspaceConfig getDataspaceConfig() throws AdminException
    {
        JSONObject json = readJSON(file(SITE, DATASPACE_FILE));
        return json == null ? null : DataspaceConfig.fromJSON(json);
    }

    public void putDataspaceConfig(DataspaceConfig config) throws AdminException
    {
        writeJSON(file(SITE, DATASPACE_FILE), config.toJSON());
    }

    // ---------------------------------------------------------------- metrics

    public boolean existsMetric(String metricName)
    {
        return file(METRICS, enc(metricName) + JSON).isFile();
    }

    public Metric getMetric(String metricName) throws AdminException
    {
        JSONObject json = readJSON(file(METRICS, enc(metricName) + JSON));
        return json == null ? null : Metric.fromJSON(json);
    }

    public Metric[] getAllMetrics() throws AdminException
    {
        return readAllJSON(dir(METRICS)).stream().map(Metric::fromJSON).toArray(Metric[]::new);
    }

    public void putMetric(Metric metric) throws AdminException
    {
        writeJSON(file(METRICS, enc(metric.getMetricName()) + JSON), metric.toJSON());
    }

    public void removeMetric(String metricName) throws AdminException
    {
        delete(file(METRICS, enc(metricName) + JSON));
    }

    public void acquireMetricLock(String metricName, long waitMillis) throws AdminException
    {
        acquireLock("metric-" + metricName, waitMillis);
    }

    public void releaseMetricLock(String metricName)
    {
        releaseLock("metric-" + metricName);
    }

    // ---------------------------------------------------------------- system settings

    /**
     * The site's system properties (empty when none were put).
     */
    public SystemProperties getSystemProperties() throws AdminException
    {
        String json = readText(file(SITE, SYSTEM_PROPERTIES_FILE));
        // A new, empty SystemProperties when there is no file, so callers get an object on every
        // call.
        return json == null ? new SystemProperties() : new SystemProperties(json);
    }

    public void putSystemProperties(SystemProperties properties) throws AdminException
    {
        // Stored as the object's string form, which the constructor that takes a string reads
        // back.
        writeText(file(SITE, SYSTEM_PROPERTIES_FILE), properties.toString());
    }

    /**
     * The deployment settings, or null when none were put.
     */
    public DeploymentConfig getDeploymentConfig() throws AdminException
    {
        JSONObject json = readJSON(file(SITE, DEPLOYMENT_FILE));
        return json == null ? null : DeploymentConfig.fromJSON(json);
    }

    public void putDeploymentConfig(DeploymentConfig config) throws AdminException
    {
        writeJSON(file(SITE, DEPLOYMENT_FILE), config.toJSON());
    }

    /**
     * The REST handler parameters, or null when none were put.
     */
    public Map<String, String> getHandlersConfigParams() throws AdminException
    {
        JSONObject json = readJSON(file(SITE, HANDLERS_FILE));
        // JSONUtil turns the stored object back into a string map.
        return json == null ? null : JSONUtil.toMap(json);
    }

    public void putHandlersConfigParams(Map<String, String> params) throws AdminException
    {
        writeJSON(file(SITE, HANDLERS_FILE), new JSONObject(params));
    }

    /**
     * The site's log settings; the default settings when none were put.
     */
    public LogConfig getLogConfig() throws AdminException
    {
        String json = readText(file(SITE, LOG_FILE));
        // Reads fall back to LogConfig's defaults; writes store the properties hash as a JSON
        // object.
        return json == null ? LogConfig.defaultLogConfig() : LogConfig.fromJSONString(json);
    }

    public void putLogConfig(LogConfig config) throws AdminException
    {
        writeJSON(file(SITE, LOG_FILE), new JSONObject(config.toPropertiesHash()));
    }

    public WebAdaptor getWebAdaptor(String id) throws AdminException
    {
        JSONObject json = readJSON(file(WEB_ADAPTORS, enc(id) + JSON));
        return json == null ? null : WebAdaptor.fromJSON(json);
    }

    public WebAdaptor[] getAllWebAdaptors() throws AdminException
    {
        return readAllJSON(dir(WEB_ADAPTORS)).stream().map(WebAdaptor::fromJSON).toArray(WebAdaptor[]::new);
    }

    public void putWebAdaptor(WebAdaptor adaptor) throws AdminException
    {
        writeJSON(file(WEB_ADAPTORS, enc(adaptor.getId()) + JSON), adaptor.toJSON());
    }

    public void removeWebAdaptor(String id) throws AdminException
    {
        delete(file(WEB_ADAPTORS, enc(id) + JSON));
    }

    /**
     * The web adaptors' shared settings, or null when none were put.
     */
    public WebAdaptorConfig getWebAdaptorConfig() throws AdminException
    {
        JSONObject json = readJSON(file(SITE, WEB_ADAPTOR_CONFIG_FILE));
        return json == null ? null : WebAdaptorConfig.fromJSON(json);
    }

    public void putWebAdaptorConfig(WebAdaptorConfig config) throws AdminException
    {
        writeJSON(file(SITE, WEB_ADAPTOR_CONFIG_FILE), config.toJSON());
    }

    // ---------------------------------------------------------------- platform services

    public PlatformService getPlatformService(String id) throws AdminException
    {
        JSONObject json = readJSON(file(PLATFORM_SERVICES, enc(id) + JSON));
        // The factory builds the platform service from its stored JSON.
        return json == null ? null : PlatformServiceFactory.getInstance().create(json);
    }

    public PlatformService[] getAllPlatformServices() throws AdminException
    {
        List<PlatformService> services = new ArrayList<PlatformService>();
        for (JSONObject json : readAllJSON(dir(PLATFORM_SERVICES)))
        {
            services.add(PlatformServiceFactory.getInstance().create(json));
        }
        return services.toArray(new PlatformService[0]);
    }

    public void putPlatformService(PlatformService service) throws AdminException
    {
        writeJSON(file(PLATFORM_SERVICES, enc(service.getId()) + JSON), service.toJSON());
    }

    /**
     * The configured state kept in the platform service's definition, or null when it has none.
     */
    public State getPlatformServiceStatus(String id) throws AdminException
    {
        JSONObject json = readJSON(file(PLATFORM_SERVICES, enc(id) + JSON));
        // A missing file, or one without a configuredState, gives null; a state name that State
        // does not know makes valueOf throw.
        if (json == null || !json.has(K_STATE))
        {
            return null;
        }
        return State.valueOf(json.getString(K_STATE));
    }

    // ---------------------------------------------------------------- security

    /**
     * The security settings; the defaults of SecurityConfig when none were put.
     */
    public SecurityConfig getSecurityConfig() throws AdminException
    {
        JSONObject json = readJSON(file(SITE, SECURITY_FILE));
        // Starts from SecurityConfig's defaults and overlays what the file holds; each boolean
        // falls back to the default's current value, so a key missing from the file keeps the
        // default.
        SecurityConfig config = new SecurityConfig();
        if (json == null)
        {
            return config;
        }
        config.setSecurityEnabled(json.optBoolean(K_SECURITY_ENABLED, config.isSecurityEnabled()));
        if (json.has(K_AUTH_TIER))
        {
            config.setAuthTier(AuthenticationTier.valueOf(json.getString(K_AUTH_TIER)));
        }
        if (json.has(K_AUTH_MODE))
        {
            config.setAuthMode(AuthenticationMode.valueOf(json.getString(K_AUTH_MODE)));
        }
        // Portal properties are kept as the raw JSON object, and are null when absent.
        config.setPortalProperties(json.optJSONObject(K_PORTAL));
        config.setUserStoreConfig(identityStoreFromJSON(json.optJSONObject(K_USER_STORE)));
        config.setRoleStoreConfig(identityStoreFromJSON(json.optJSONObject(K_ROLE_STORE)));
        config.setSslEnabled(json.optBoolean(K_SSL, config.isSslEnabled()));
        config.setHttpEnabled(json.optBoolean(K_HTTP, config.isHttpEnabled()));
        return config;
    }

    public void putSecurityConfig(SecurityConfig config) throws AdminException
    {
        JSONObject json = new JSONObject();
        json.put(K_SECURITY_ENABLED, config.isSecurityEnabled());
        if (config.getAuthTier() != null)
        {
            json.put(K_AUTH_TIER, config.getAuthTier().name());
        }
        if (config.getAuthMode() != null)
        {
            json.put(K_AUTH_MODE, config.getAuthMode().name());
        }
        json.putOpt(K_PORTAL, config.getPortalProperties());
        json.putOpt(K_USER_STORE, identityStoreToJSON(config.getUserStoreConfig()));
        json.putOpt(K_ROLE_STORE, identityStoreToJSON(config.getRoleStoreConfig()));
        json.put(K_SSL, config.isSslEnabled());
        json.put(K_HTTP, config.isHttpEnabled());
        writeJSON(file(SITE, SECURITY_FILE), json);
        // The time is stamped after the settings are written, so a reader that sees the new time
        // also finds the new settings.
        setSecurityConfigLastModified(System.currentTimeMillis());
    }

    /**
     * When the security settings (or the users and roles kept beside the store) last changed.
     */
    public long securityConfigLastModified() throws AdminException
    {
        String value = readText(file(SITE, SECURITY_MODIFIED_FILE));
        // Zero when no time was ever stamped; the text is trimmed before it is parsed.
        return value == null ? 0 : Long.parseLong(value.trim());
    }

    public void setSecurityConfigLastModified(long time) throws AdminException
    {
        writeText(file(SITE, SECURITY_MODIFIED_FILE), String.valueOf(time));
    }

    /**
     * The token manager settings, or null when none were put.
     */
    public TokenManagerConfig getTokenManagerConfig() throws AdminException
    {
        JSONObject json = readJSON(file(SITE, TOKEN_MANAGER_FILE));
        if (json == null)
        {
            return null;
        }
        JSONObject properties = json.optJSONObject(K_PROPERTIES);
        // A missing type reads as null and missing properties as an empty map.
        return new TokenManagerConfig(json.optString(K_TYPE, null),
            properties == null ? new HashMap<String, String>() : JSONUtil.toMap(properties));
    }

    public void putTokenManagerConfig(TokenManagerConfig config) throws AdminException
    {
        JSONObject json = new JSONObject();
        json.putOpt(K_TYPE, config.getType());
        json.put(K_PROPERTIES, new JSONObject(config.getAllProperties()));
        writeJSON(file(SITE, TOKEN_MANAGER_FILE), json);
    }

    /**
     * The privilege given to the role, or null.
     */
    public synchronized Privilege getRolePrivilege(String roleName) throws AdminException
    {
        // Roles are keyed by their lowercased name in one shared file, while the entry keeps the
        // name as it was given.
        JSONObject entry = rolePrivileges().optJSONObject(roleName.toLowerCase());
        return entry == null ? null : Privilege.valueOf(entry.getString(K_PRIVILEGE));
    }

    public synchronized void putRolePrivilege(String roleName, Privilege privilege) throws AdminException
    {
        // Reads, changes and writes back the whole file, synchronized so that two threads of this
        // instance don't lose each other's entries; e.g. putRolePrivilege("Editors", p) stores the
        // key "editors" with the name "Editors", and getRolePrivilege("EDITORS") finds it.
        JSONObject json = rolePrivileges();
        JSONObject entry = new JSONObject();
        entry.put(K_NAME, roleName);
        entry.put(K_PRIVILEGE, privilege.name());
        json.put(roleName.toLowerCase(), entry);
        writeJSON(file(SITE, ROLE_PRIVILEGES_FILE), json);
    }

    public synchronized void removeRolePrivilege(String roleName) throws AdminException
    {
        JSONObject json = rolePrivileges();
        json.remove(roleName.toLowerCase());
        writeJSON(file(SITE, ROLE_PRIVILEGES_FILE), json);
    }

    /**
     * The roles that have the privilege (role names are compared ignoring case).
     */
    public synchronized String[] getAllRolesWithPrivilege(Privilege privilege) throws AdminException
    {
        List<String> roles = new ArrayList<String>();
        JSONObject json = rolePrivileges();
        // Walks every entry and returns the stored spellings, not the lowercased keys.
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            JSONObject entry = json.getJSONObject(keys.next());
            if (privilege.name().equals(entry.getString(K_PRIVILEGE)))
            {
                roles.add(entry.getString(K_NAME));
            }
        }
        return roles.toArray(new String[0]);
    }

    private JSONObject rolePrivileges() throws AdminException
    {
        JSONObject json = readJSON(file(SITE, ROLE_PRIVILEGES_FILE));
        // An empty object when there is no file, so get, put and remove need no special case.
        return json == null ? new JSONObject() : json;
    }

    private static JSONObject identityStoreToJSON(IdentityStoreConfig config)
    {
        if (config == null)
        {
            return null;
        }
        JSONObject json = new JSONObject();
        if (config.getType() != null)
        {
            json.put(K_TYPE, config.getType().name());
        }
        json.putOpt(K_CLASS, config.getClassName());
        // Null properties are left out; identityStoreFromJSON reads a missing properties object as
        // an empty map.
        if (config.getAllProperties() != null)
        {
            json.put(K_PROPERTIES, new JSONObject(config.getAllProperties()));
        }
        return json;
    }

    private static IdentityStoreConfig identityStoreFromJSON(JSONObject json)
    {
        if (json == null)
        {
            return null;
        }
        JSONObject properties = json.optJSONObject(K_PROPERTIES);
        // A missing type becomes null rather than an error.
        return new IdentityStoreConfig(
            json.has(K_TYPE) ? IdentityStoreType.valueOf(json.getString(K_TYPE)) : null,
            json.optString(K_CLASS, null),
            properties == null ? new HashMap<String, String>() : JSONUtil.toMap(properties));
    }

    // ---------------------------------------------------------------- SSL keystores
    // Each machine's keystore is ssl/<machine>/<keystore file name>, worked on with the JDK's keytool;
    // the passwords arrive encrypted (Cryptographer) and reach keytool through its environment.
    // Certificates are also kept as files in ssl/<machine>/certs/<alias>.cer for export.

    public void generateSSLCertificate(String alias, String keyalg, int keysize, String sigalg, String dname,
        String storePasswordEnc, String keyPasswordEnc, int validity, ServerMachine machine, String keytoolPath,
        String keyStoreFileName, String newStorePasswordEnc, String newKeyPasswordEnc, String subjectAlternativeName)
        throws AdminException
    {
        File keyStore = keyStoreFile(machine.getMachineName(), keyStoreFileName);
        String password = decrypt(storePasswordEnc);
        // An existing entry under the alias is deleted first, since keytool refuses to generate a
        // pair under an alias already in use; the alias is looked up in lowercase.
        if (keyStore.exists() && listAliases(keyStore, password).contains(alias.toLowerCase()))
        {
            runKeytoolOrFail(keytoolPath, password, null, "-delete", "-alias", alias,
                "-keystore", keyStore.getPath(), "-storepass:env", "STOREPASS");
        }
        List<String> args = new ArrayList<String>();
        Collections.addAll(args, "-genkeypair", "-alias", alias, "-keyalg", keyalg,
            "-dname", dname, "-validity", String.valueOf(validity), "-keystore", keyStore.getPath(),
            "-storepass:env", "STOREPASS", "-keypass:env", "KEYPASS");
        // A key size of 0 or less leaves the size to keytool's default for the algorithm.
        if (keysize > 0)
        {
            Collections.addAll(args, "-keysize", String.valueOf(keysize));
        }
        // an empty signature algorithm leaves keytool's default for the key
        if (sigalg != null && !sigalg.isEmpty())
        {
            Collections.addAll(args, "-sigalg", sigalg);
        }
        if (subjectAlternativeName != null && !subjectAlternativeName.isEmpty())
        {
            // The subject alternative name is passed to keytool as given, after "SAN=".
            Collections.addAll(args, "-ext", "SAN=" + subjectAlternativeName);
        }
        // The decrypted key password goes to KEYPASS; runKeytool falls back to the store password
        // when it is null.
        runKeytoolOrFail(keytoolPath, password, decrypt(keyPasswordEnc), args.toArray(new String[0]));
        // The new certificate is exported to certs/<alias>.cer so that exportSSLCertificate can
        // hand it out.
        exportCertificateFile(keytoolPath, machine.getMachineName(), keyStore, password, alias);
    }

    /**
     * The aliases in the machine's keystore.
     */
    public List<String> listSSLCertificates(ServerMachine machine, String keytoolPath, String keyStoreFileName,
        String storePasswordEnc) throws AdminException
    {
        File keyStore = keyStoreFile(machine.getMachineName(), keyStoreFileName);
        // No keystore yet means no aliases rather than an error.
        if (!keyStore.exists())
        {
            return new ArrayList<String>();
        }
        return listAliases(keyStore, decrypt(storePasswordEnc));
    }

    /**
     * The lines keytool prints about one entry (verbose listing).
     */
    public List<String> listSSLCertificate(String alias, ServerMachine machine, String keytoolPath,
        String keyStoreFileName, String storePasswordEnc) throws AdminException
    {
        File keyStore = keyStoreFile(machine.getMachineName(), keyStoreFileName);
        // keytool's combined output is split into trimmed lines, and blank lines are dropped.
        String output = runKeytoolOrFail(keytoolPath, decrypt(storePasswordEnc), null, "-list", "-v",
            "-alias", alias, "-keystore", keyStore.getPath(), "-storepass:env", "STOREPASS");
        List<String> lines = new ArrayList<String>();
        for (String line : output.split("\\r?\\n"))
        {
            if (!line.trim().isEmpty())
            {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    /**
     * A certificate signing request (PEM) for the entry.
     */
    public String generateCSR(String alias, ServerMachine machine, String keytoolPath, String keyStoreFileName,
        String storePasswordEnc, String keyPasswordEnc) throws AdminException
    {
        File keyStore = keyStoreFile(machine.getMachineName(), keyStoreFileName);
        // Without -file, keytool prints the request, so the returned text is the captured output.
        return runKeytoolOrFail(keytoolPath, decrypt(storePasswordEnc), decrypt(keyPasswordEnc), "-certreq",
            "-alias", alias, "-keystore", keyStore.getPath(), "-storepass:env", "STOREPASS", "-keypass:env", "KEYPASS");
    }

    /**
     * The certificate file of the entry: its file name and its content (bytes).
     */
    public List<Object> exportSSLCertificate(String alias, String machineName) throws AdminException
    {
        // Served from the exported file, not from the keystore, so an alias that was never
        // exported, or was deleted, fails.
        File certificate = certificateFile(machineName, alias);
        if (!certificate.isFile())
        {
            throw new AdminException("No certificate '" + alias + "' for the machine " + machineName);
        }
        List<Object> result = new ArrayList<Object>();
        // Index 0 holds the file name (the lowercased, encoded alias plus ".cer") and index 1 its
        // bytes.
        result.add(certificate.getName());
        result.add(readBytes(certificate));
        return result;
    }

    /**
     * Imports a (CA) certificate as a trusted entry; returns keytool's message on failure, else null.
     */
    public String importSSLCertificate(String alias, ServerMachine machine, InputStream certificate,
        String certFileName, String keytoolPath, String keyStoreFileName, String storePasswordEnc,
        String keyPasswordEnc) throws AdminException
    {
        File keyStore = keyStoreFile(machine.getMachineName(), keyStoreFileName);
        File certificateFile = certificateFile(machine.getMachineName(), alias);
        // The uploaded certificate is saved as the alias's .cer file first and keytool imports it
        // from there; a failed import deletes the file again, and a successful one leaves it for
        // export.
        writeStream(certificateFile, certificate);
        // -noprompt keeps keytool from asking whether to trust the certificate.
        KeytoolResult result = runKeytool(keytoolPath, decrypt(storePasswordEnc), null, "-importcert", "-noprompt",
            "-trustcacerts", "-alias", alias, "-file", certificateFile.getPath(), "-keystore", keyStore.getPath(),
            "-storepass:env", "STOREPASS");
        if (result.exitCode != 0)
        {
            delete(certificateFile);
            return result.output;
        }
        return null;
    }

    /**
     * Imports the first key entry of another keystore under destAlias; returns keytool's message on
     * failure, else null.
     */
    public String importKeyStore(String destAlias, String srcPassword, String srcFormat, ServerMachine machine,
        InputStream source, String sourceFileName, String keytoolPath, String keyStoreFileName,
        String storePasswordEnc, String destFormat) throws AdminException
    {
        File keyStore = keyStoreFile(machine.getMachineName(), keyStoreFileName);
        // The source keystore goes to a temporary file beside the target keystore, and the finally
        // block removes it whatever the outcome.
        File sourceFile = new File(keyStore.getParentFile(), "import-" + System.nanoTime() + ".tmp");
        writeStream(sourceFile, source);
        try
        {
            String srcAlias = null;
            try
            {
                // Loaded through the JDK KeyStore API with srcFormat as its type (e.g. "PKCS12")
                // to find the first alias that is a key entry; trusted-certificate entries are
                // passed over.
                KeyStore src = KeyStore.getInstance(srcFormat);
                try (InputStream in = Files.newInputStream(sourceFile.toPath()))
                {
                    src.load(in, srcPassword.toCharArray());
                }
                for (Enumeration<String> aliases = src.aliases(); aliases.hasMoreElements() && srcAlias == null;)
                {
                    String alias = aliases.nextElement();
                    if (src.isKeyEntry(alias))
                    {
                        srcAlias = alias;
                    }
                }
            }
            catch (Exception e)
            {
                // Load failures such as a wrong password or format come back as the message rather
                // than as an exception.
                return e.getMessage();
            }
            if (srcAlias == null)
            {
                return "The keystore " + sourceFileName + " holds no key entry";
            }
            String password = decrypt(storePasswordEnc);
            List<String> args = new ArrayList<String>();
            // -destkeypass also reads STOREPASS, so the imported key gets the keystore's own
            // password.
            Collections.addAll(args, "-importkeystore", "-noprompt", "-srckeystore", sourceFile.getPath(),
                "-srcstoretype", srcFormat, "-srcstorepass:env", "SRCPASS", "-srcalias", srcAlias,
                "-destkeystore", keyStore.getPath(), "-deststorepass:env", "STOREPASS",
                "-destkeypass:env", "STOREPASS", "-destalias", destAlias);
            if (destFormat != null && !destFormat.isEmpty())
            {
                Collections.addAll(args, "-deststoretype", destFormat);
            }
            // The environment is built here because the source password needs its own variable,
            // SRCPASS.
            Map<String, String> env = new HashMap<String, String>();
            env.put("STOREPASS", password);
            env.put("SRCPASS", srcPassword);
            KeytoolResult result = runKeytool(keytoolPath, env, args.toArray(new String[0]));
            if (result.exitCode != 0)
            {
                return result.output;
            }
            // The imported certificate is exported under destAlias, just like a generated one.
            exportCertificateFile(keytoolPath, machine.getMachineName(), keyStore, password, destAlias);
            return null;
        }
        finally
        {
            sourceFile.delete();
        }
    }

    /**
     * Deletes the entry; returns keytool's message on failure, else null.
     */
    public String deleteSSLCertificate(String alias, String machineName, String keytoolPath,
        String keyStoreFileName, String storePasswordEnc, String keyPasswordEnc) throws AdminException
    {
        File keyStore = keyStoreFile(machineName, keyStoreFileName);
        // The keystore entry goes first; the exported .cer file is deleted only after keytool
        // succeeds.
        KeytoolResult result = runKeytool(keytoolPath, decrypt(storePasswordEnc), null, "-delete", "-alias", alias,
            "-keystore", keyStore.getPath(), "-storepass:env", "STOREPASS");
        if (result.exitCode != 0)
        {
            return result.output;
        }
        delete(certificateFile(machineName, alias));
        return null;
    }

    /**
     * Changes the password of the machine's keystore (and of its keys); nothing to do without a keystore.
     */
    public void changeKeyStorePassword(ServerMachine machine, String keytoolPath, String keyStoreFileName,
        String oldPasswordEnc, String newPasswordEnc) throws AdminException
    {
        File keyStore = keyStoreFile(machine.getMachineName(), keyStoreFileName);
        if (!keyStore.exists())
        {
            return;
        }
        Map<String, String> env = new HashMap<String, String>();
        env.put("STOREPASS", decrypt(oldPasswordEnc));
        env.put("NEWPASS", decrypt(newPasswordEnc));
        // The old and new passwords reach keytool as STOREPASS and NEWPASS; a non-zero exit raises
        // keytool's output as the message.
        KeytoolResult result = runKeytool(keytoolPath, env, "-storepasswd", "-keystore", keyStore.getPath(),
            "-storepass:env", "STOREPASS", "-new:env", "NEWPASS");
        if (result.exitCode != 0)
        {
            throw new AdminException(result.output);
        }
    }

    /**
     * Whether the machine's keystore exists and opens with the password.
     */
    public boolean validateKeyStore(ServerMachine machine, String keytoolPath, String keyStoreFileName,
        String storePasswordEnc, boolean hasEntries) throws AdminException
    {
        File keyStore = keyStoreFile(machine.getMachineName(), keyStoreFileName);
        // A missing keystore counts as invalid rather than as an error.
        if (!keyStore.isFile())
        {
            return false;
        }
        try
        {
            List<String> aliases = listAliases(keyStore, decrypt(storePasswordEnc));
            // A wrong password makes listAliases throw, which reads as false; with hasEntries
            // true, an empty keystore is false too.
            return !hasEntries || !aliases.isEmpty();
        }
        catch (AdminException e)
        {
            return false;
        }
    }

    /**
     * Copies a machine's keystore and certificates to a new machine name.
     */
    public void copyKeyStoreAndCerts(String oldMachineName, String newMachineName) throws AdminException
    {
        File from = sslDir(oldMachineName);
        if (!from.isDirectory())
        {
            return;
        }
        try
        {
            // Copies the machine's whole ssl folder, which holds the keystore, the .cer files and
            // the web server settings; a machine with no folder copies nothing.
            FileUtil.copyDir(from.getPath(), sslDir(newMachineName).getPath());
        }
        catch (IOException e)
        {
            throw new AdminException(e);
        }
    }

    /**
     * Records the web server's SSL settings of the machine: https port, certificate alias, keystore
     * and (encrypted) password.
     */
    public void updateWebServerSSLConfig(int httpsPort, String certificateAlias, ServerMachine machine,
        String keyStoreFileName, String storePasswordEnc) throws AdminException
    {
        JSONObject json = new JSONObject();
        json.put(K_HTTPS_PORT, httpsPort);
        json.putOpt(K_ALIAS, certificateAlias);
        // The keystore is recorded by its absolute path, since the root is absolute, and the
        // password stays encrypted as given.
        json.put(K_KEYSTORE, keyStoreFile(machine.getMachineName(), keyStoreFileName).getPath());
        json.putOpt(K_PASSWORD, storePasswordEnc);
        writeJSON(new File(sslDir(machine.getMachineName()), WEB_SERVER_SSL_FILE), json);
    }

    private File sslDir(String machineName)
    {
        // Machine names are lowercased and encoded the same way as their machine records.
        return new File(dir(SSL), enc(machineName.toLowerCase()));
    }

    private File keyStoreFile(String machineName, String keyStoreFileName)
    {
        // Only the file-name part of keyStoreFileName counts, so a path given there still lands in
        // the machine's folder.
        return new File(sslDir(machineName), new File(keyStoreFileName).getName());
    }

    private File certificateFile(String machineName, String alias)
    {
        // The alias is lowercased and encoded, e.g. alias "Web.Cert" gives "web%2Ecert.cer".
        return new File(new File(sslDir(machineName), CERTS), enc(alias.toLowerCase()) + ".cer");
    }

    private void exportCertificateFile(String keytoolPath, String machineName, File keyStore, String password,
        String alias) throws AdminException
    {
        File certificate = certificateFile(machineName, alias);
        // The certs folder is made first, because -file writes into it.
        certificate.getParentFile().mkdirs();
        runKeytoolOrFail(keytoolPath, password, null, "-exportcert", "-rfc", "-alias", alias,
            "-file", certificate.getPath(), "-keystore", keyStore.getPath(), "-storepass:env", "STOREPASS");
    }

    private static List<String> listAliases(File keyStore, String password) throws AdminException
    {
        try
        {
            // This form of KeyStore.getInstance works out the keystore type from the file; a wrong
            // password or an unreadable file becomes an AdminException.
            KeyStore ks = KeyStore.getInstance(keyStore, password.toCharArray());
            return Collections.list(ks.aliases());
        }
        catch (Exception e)
        {
            throw new AdminException(e);
        }
    }

    private static String decrypt(String encrypted) throws AdminException
    {
        try
        {
            // A new Cryptographer is made on each call, and a runtime failure from it becomes an
            // AdminException.
            return new Cryptographer().decrypt(encrypted);
        }
        catch (RuntimeException e)
        {
            throw new AdminException(e);
        }
    }

    private static final class KeytoolResult
    {
        /**
         * The process's exit code, 0 on success, and its combined output.
         */
        private final int exitCode;
        private final String output;

        private KeytoolResult(int exitCode, String output)
        {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    private String runKeytoolOrFail(String keytoolPath, String storePassword, String keyPassword, String... args)
        throws AdminException
    {
        // On a non-zero exit, the output becomes the exception message.
        KeytoolResult result = runKeytool(keytoolPath, storePassword, keyPassword, args);
        if (result.exitCode != 0)
        {
            throw new AdminException(result.output);
        }
        return result.output;
    }

    private KeytoolResult runKeytool(String keytoolPath, String storePassword, String keyPassword, String... args)
        throws AdminException
    {
        Map<String, String> env = new HashMap<String, String>();
        env.put("STOREPASS", storePassword);
        // Without a key password, the store password is used for the key as well.
        env.put("KEYPASS", keyPassword == null ? storePassword : keyPassword);
        return runKeytool(keytoolPath, env, args);
    }

    /**
     * Runs keytool (the given one when it exists, else the JDK's) with the passwords in its environment.
     */
    private static KeytoolResult runKeytool(String keytoolPath, Map<String, String> env, String... args)
        throws AdminException
    {
        String keytool = keytoolPath;
        // A keytoolPath that is null or not an existing file falls back to
        // <java.home>/bin/keytool.
        if (keytool == null || !new File(keytool).isFile())
        {
            keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        }
        List<String> command = new ArrayList<String>();
        command.add(keytool);
        Collections.addAll(command, args);
        File keyStore = null;
        // Finds the value after -keystore or -destkeystore so that its folder can be made before
        // keytool writes there.
        for (int i = 0; i < args.length - 1; i++)
        {
            if (args[i].equals("-keystore") || args[i].equals("-destkeystore"))
            {
                keyStore = new File(args[i + 1]);
            }
        }
        if (keyStore != null)
        {
            keyStore.getAbsoluteFile().getParentFile().mkdirs();
        }
        try
        {
            ProcessBuilder builder = new ProcessBuilder(command);
            // The passwords travel in the child's environment, and the arguments name them with
            // the :env forms, so they don't appear on the command line.
            builder.environment().putAll(env);
            // stderr is merged into stdout, so one read collects all of keytool's messages.
            builder.redirectErrorStream(true);
            Process process = builder.start();
            // Standard input is closed at once, so a prompt from keytool reads end of input
            // instead of waiting.
            process.getOutputStream().close();
            String output;
            try (InputStream in = process.getInputStream())
            {
                // All output is read before waitFor; waiting first could block once keytool fills
                // the pipe.
                output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return new KeytoolResult(process.waitFor(), output);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is set again before wrapping, so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new AdminException(e);
        }
        catch (IOException e)
        {
            throw new AdminException(e);
        }
    }

    // ---------------------------------------------------------------- locks

    /**
     * Takes the named lock, waiting up to waitMillis for another holder to let go. The store that
     * holds a lock may take it again (it counts); every other store, in this or another process, is refused.
     */
    private void acquireLock(String name, long waitMillis) throws AdminException
    {
        // One lock file per name in locks/, e.g. the name "site" uses locks/site.lock; enc makes
        // any lock name a single file name.
        File lockFile = new File(dir(LOCKS), enc(name) + LOCK);
        // A negative wait counts as zero: one try, then failure.
        long deadline = System.currentTimeMillis() + Math.max(0, waitMillis);
        while (true)
        {
            // The check and the take happen under one monitor, so two threads of this instance
            // can't both take the OS lock; the sleep is outside it, so a holder can release in the
            // meantime.
            synchronized (heldLocks)
            {
                HeldLock held = heldLocks.get(name);
                if (held != null)
                {
                    // Counting is per instance, not per thread: another thread of the same store
                    // gets a held lock at once, and each acquire needs its own release.
                    held.count++;
                    return;
                }
                HeldLock taken = tryLock(lockFile);
                if (taken != null)
                {
                    heldLocks.put(name, taken);
                    return;
                }
            }
            // E.g. waitMillis 120 tries at about 0, 50, 100 and 150 ms, then fails, because 150 ms
            // is past the deadline.
            if (System.currentTimeMillis() >= deadline)
            {
                throw new AdminException("The lock '" + name + "' of the configuration store is held by another store "
                    + "(this or another process); gave up after " + waitMillis + " ms");
            }
            try
            {
                Thread.sleep(LOCK_POLL_MILLIS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new AdminException(e);
            }
        }
    }

    private static HeldLock tryLock(File lockFile) throws AdminException
    {
        FileChannel channel = null;
        try
        {
            // The locks folder is made when the first lock is taken.
            lockFile.getParentFile().mkdirs();
            channel = new RandomAccessFile(lockFile, "rw").getChannel();
            // tryLock returns null when another process holds the file; the OS lock stays tied to
            // this open channel.
            FileLock lock = channel.tryLock();
            if (lock != null)
            {
                return new HeldLock(channel, lock);
            }
        }
        catch (OverlappingFileLockException e)
        {
            // another store of this process holds it
        }
        catch (IOException e)
        {
            closeQuietly(channel);
            throw new AdminException(e);
        }
        // Reached when the lock was not taken; closing the channel keeps failed tries from leaving
        // open files behind.
        closeQuietly(channel);
        return null;
    }

    /**
     * Lets go of the named lock once as often as it was taken; a lock not held is left alone.
     */
    private void releaseLock(String name)
    {
        synchronized (heldLocks)
        {
            HeldLock held = heldLocks.get(name);
            if (held == null)
            {
                return;
            }
            // Only the release that brings the count to zero lets go of the OS lock.
            held.count--;
            if (held.count == 0)
            {
                // Removed from the map under the monitor before the OS lock is let go, so
                // acquireLock can't find a HeldLock that is being released.
                heldLocks.remove(name);
                try
                {
                    held.lock.release();
                }
                catch (IOException e)
                {
                    // closing the channel below releases it as well
                }
                // The lock file itself stays in locks/; only the OS lock and its channel go.
                closeQuietly(held.channel);
            }
        }
    }

    private static void closeQuietly(FileChannel channel)
    {
        if (channel != null)
        {
            try
            {
                channel.close();
            }
            catch (IOException e)
            {
                // nothing left to do
            }
        }
    }

    // ---------------------------------------------------------------- files

    private File dir(String kind)
    {
        return new File(root, kind);
    }

    private File file(String kind, String name)
    {
        // Names passed here must already be encoded, because dir and file don't encode.
        return new File(dir(kind), name);
    }

    private File machineFile(String kind, String machineName)
    {
        // The machine name is lowercased, then encoded, then given the .json suffix.
        return file(kind, enc(machineName.toLowerCase()) + JSON);
    }

    /**
     * A path below the given folder; a relative path that would leave it is refused.
     */
    private static File child(File parent, String relative) throws AdminException
    {
        // Made absolute so that the prefix check below compares two absolute paths.
        File base = parent.getAbsoluteFile();
        if (relative == null || relative.isEmpty())
        {
            return base;
        }
        // normalize folds ".." steps in before the check, e.g. "thumbnail/../../service.json"
        // resolves above the base and is refused.
        Path path = base.toPath().resolve(relative).normalize();
        // Path.startsWith compares whole name elements, so a sibling folder whose name merely
        // begins with the base's name does not pass.
        if (!path.startsWith(base.toPath().normalize()))
        {
            throw new AdminException("The path '" + relative + "' leaves its folder");
        }
        return path.toFile();
    }

    /**
     * An object name as a file name: URL-encoded, dots included, so that no name can leave its folder.
     */
    private static String enc(String name)
    {
        if (name == null || name.isEmpty())
        {
            return ROOT_FOLDER;
        }
        // URLEncoder leaves letters, digits, ".", "-", "*" and "_" as they are and turns a space
        // into "+", and the two replaces also encode "." and "*"; so "../x" becomes "%2E%2E%2Fx",
        // one file name that can't leave its folder.
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace(".", "%2E").replace("*", "%2A");
    }

    private static String dec(String fileName)
    {
        // Decodes the %XX escapes and "+", which reverses enc for any name that enc produced.
        return java.net.URLDecoder.decode(fileName, StandardCharsets.UTF_8);
    }

    private static String readText(File file) throws AdminException
    {
        byte[] bytes = readBytesOrNull(file);
        // Text written by writeText is UTF-8, and it is decoded the same way here.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(File file) throws AdminException
    {
        byte[] bytes = readBytesOrNull(file);
        if (bytes == null)
        {
            throw new AdminException("Cannot read " + file);
        }
        return bytes;
    }

    private static byte[] readBytesOrNull(File file) throws AdminException
    {
        try
        {
            // Reads the whole file into memory at once.
            return Files.readAllBytes(file.toPath());
        }
        catch (java.nio.file.NoSuchFileException e)
        {
            // Only a missing file gives null; other read errors, such as a denied permission,
            // raise an AdminException.
            return null;
        }
        catch (IOException e)
        {
            throw new AdminException(e);
        }
    }

    private static JSONObject readJSON(File file) throws AdminException
    {
        String text = readText(file);
        return text == null ? null : new JSONObject(text);
    }

    private static List<String> readAllText(File dir) throws AdminException
    {
        List<String> texts = new ArrayList<String>();
        File[] files = dir.listFiles();
        if (files != null)
        {
            // Sorting puts every getAll result in the order of the encoded file names, the same on
            // each call.
            java.util.Arrays.sort(files);
            for (File file : files)
            {
                // Only .json files count, which leaves out the .tmp files of writes in progress.
                if (file.getName().endsWith(JSON))
                {
                    String text = readText(file);
                    // A file deleted between the listing and the read is skipped.
                    if (text != null)
                    {
                        texts.add(text);
                    }
                }
            }
        }
        return texts;
    }

    private static List<JSONObject> readAllJSON(File dir) throws AdminException
    {
        List<JSONObject> objects = new ArrayList<JSONObject>();
        for (String text : readAllText(dir))
        {
            // A file that is not valid JSON makes the whole listing fail with the JSON library's
            // exception.
            objects.add(new JSONObject(text));
        }
        return objects;
    }

    private static InputStream openOrNull(File file) throws AdminException
    {
        // Checked first so that a missing file gives null instead of an exception; the caller
        // closes the returned stream.
        if (!file.isFile())
        {
            return null;
        }
        try
        {
            return Files.newInputStream(file.toPath());
        }
        catch (IOException e)
        {
            throw new AdminException(e);
        }
    }

    private static void writeJSON(File file, JSONObject json) throws AdminException
    {
        writeText(file, json.toString());
    }

    private static void writeText(File file, String text) throws AdminException
    {
        writeBytes(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeBytes(File file, byte[] bytes) throws AdminException
    {
        // The temporary file sits beside the target, so the move is a rename within one folder.
        File temp = tempFileFor(file);
        try
        {
            Files.write(temp.toPath(), bytes);
            // A failure before the move leaves the old file as it was and removes the temporary
            // file.
            moveInto(temp, file);
        }
        catch (IOException e)
        {
            temp.delete();
            throw new AdminException(e);
        }
    }

    private static void writeStream(File file, InputStream in) throws AdminException
    {
        File temp = tempFileFor(file);
        try
        {
            // Files.copy reads the stream to its end and does not close it, so the caller keeps
            // ownership of the stream.
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            moveInto(temp, file);
        }
        catch (IOException e)
        {
            temp.delete();
            throw new AdminException(e);
        }
    }

    private static File tempFileFor(File file) throws AdminException
    {
        File parent = file.getAbsoluteFile().getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs())
        {
            throw new AdminException("Cannot create the folder " + parent);
        }
        // The temporary file is named after the target plus nanoTime plus ".tmp", so writes to
        // different targets in one folder don't share a temporary file.
        return new File(parent, file.getName() + "." + System.nanoTime() + ".tmp");
    }

    private static void moveInto(File temp, File file) throws IOException
    {
        try
        {
            // ATOMIC_MOVE lets readers see the old file or the new one whole; where the file
            // system can't do it, a plain replacing move is used instead.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        }
        catch (AtomicMoveNotSupportedException e)
        {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void delete(File file) throws AdminException
    {
        try
        {
            // A file that is already gone is not an error.
            Files.deleteIfExists(file.toPath());
        }
        catch (IOException e)
        {
            throw new AdminException(e);
        }
    }

    private static void deleteTree(File dir) throws AdminException
    {
        // A false result from FileUtil.deleteDir becomes an AdminException that names the folder.
        if (!FileUtil.deleteDir(dir.getPath()))
        {
            throw new AdminException("Cannot delete " + dir);
        }
    }
}
