/*
 * Holds the settings of one server directory (name, physical path, type, virtual path,
 * description, cleanup mode, maximum file age) and converts them to and from JSON objects. It also
 * keeps a static, lazily loaded map from directory names to physical paths, read from the site's
 * config store. That map drives two rewrites: paths inside JSON properties are replaced by
 * name-based placeholders, and placeholders inside strings are replaced by the physical paths
 * again. Callers reach the map only through methods that first call ensureServerDirsLoaded, except
 * internalExternalizePaths, which reads whatever the map holds at that moment.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONException;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.Validator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Encapsulates properties of a server directory.
 *
 */
public class ServerDirectory {

    /**
     * Key names shared by toJSON and fromJSONString; DIRECTORIES is the key that wraps the array
     * produced by the array form of toJSON.
     */
    public static final String DIRECTORIES = "directories";
    public static final String DIRECTORY = "directory";
    public static final String PHYSICAL_PATH = "physicalPath";
    public static final String DIRECTORY_TYPE = "directoryType";
    public static final String VIRTUAL_PATH = "virtualPath";
    public static final String DESCRIPTION = "description";
    public static final String CLEANUP_MODE = "cleanupMode";
    public static final String MAX_FILE_AGE = "maxFileAge";
    public static final String NAME = "name";

    /**
     * Only name, directoryPath and directoryType are set by the constructor; the rest keep these
     * defaults until a setter runs.
     */
    private String directoryPath = null;
    private String reservedPath = null;
    private String virtualPath = null;
    private ServerDirectoryType directoryType = null;
    private String description = null;
    /**
     * A directory built without a cleanup mode reports NONE and a maximum file age of 0 in its
     * JSON.
     */
    private ServerDirectoryCleanupMode cleanupMode = ServerDirectoryCleanupMode.NONE;
    private long maxFileAge = 0;
    private String name = null;

    /**
     * Static and shared by every caller and thread; keys are directory names (plus a derived alias
     * key per directory on non-Windows hosts) and values are paths.
     */
    public static Map<String, String> serverDirsMap;
    /**
     * False means the next call to ensureServerDirsLoaded reads the config store again; clearMap
     * and a failed load both set it back to false.
     */
    public static AtomicBoolean serverDirsMapReady;
    public static int iterationGuard;
    /**
     * Thirteen strings built once by the static initializer; the methods below use them by index
     * as regex patterns, placeholder prefixes and suffixes, key filters and log text.
     */
    private static final String[] strTable;

    static {
        // Builds strTable with a state machine: each pass turns the current buffer into a string,
        // stores it at the current index, and moves to the next state and index. State -1 goes
        // through the default branch and fills slot 0, states 0 to 10 fill slots 1 to 11, and
        // state 11 fills slot 12 and then ends the loop.
        String[] decoded = new String[13];
        String[] decodedAlias = decoded;
        int index = 0;
        String buffer = "";
        int state = -1;
        outer:
        while (true) {
            int prevState = state;
            char[] chars = buffer.toCharArray();
            int len = chars.length;
            int pos = 0;
            int end = len;
            char[] chars1 = chars;
            int loop;
            // Two steps alternate: loop 0 XORs one character, and loop 1 checks whether every
            // character is done. A one-character buffer starts with the XOR step; any other length
            // starts with the check.
            if (len == 1) {
                loop = 0;
            } else {
                loop = 1;
            }
            while (true) {
                if (loop == 0) {
                    char[] chars2 = chars1;
                    int idx = pos;
                    while (true) {
                        char ch = chars2[idx];
                        int key;
                        // The XOR key cycles through five values by character position; for
                        // example, position 7 gives 7 % 5 = 2 and so key 9.
                        switch (pos % 5) {
                            case 0:
                                key = 72;
                                break;
                            case 1:
                                key = 101;
                                break;
                            case 2:
                                key = 9;
                                break;
                            case 3:
                                key = 16;
                                break;
                            default:
                                key = 122;
                                break;
                        }
                        chars2[idx] = (char) (ch ^ key);
                        pos++;
                        // Whenever this branch runs, end equals the buffer length, which is
                        // nonzero, so exactly one character is changed before control returns to
                        // the completion check.
                        if ((end = end) != 0) {
                            break;
                        }
                        chars2 = chars1;
                        idx = end;
                    }
                    loop = 1;
                    continue;
                }
                // Once pos has reached the length, every character has been processed and the
                // result is interned and stored at the slot chosen by prevState.
                if ((end = end) <= pos) {
                    String str = new String(chars1).intern();
                    int idx = end;
                    switch (prevState) {
                        case 0:
                            decodedAlias[index] = str;
                            decodedAlias = decoded;
                            index = 2;
                            buffer = "";
                            state = 1;
                            continue outer;
                        case 1:
                            decodedAlias[index] = str;
                            decodedAlias = decoded;
                            index = 3;
                            buffer = "";
                            state = 2;
                            continue outer;
                        case 2:
                            decodedAlias[index] = str;
                            decodedAlias = decoded;
                            index = 4;
                            buffer = "";
                            state = 3;
                            continue outer;
                        case 3:
                            decodedAlias[index] = str;
                            decodedAlias = decoded;
                            index = 5;
                            buffer = "";
                            state = 4;
                            continue outer;
                        case 4:
                            decodedAlias[index] = str;
                            decodedAlias = decoded;
                            index = 6;
                            buffer = "";
                            state = 5;
                            continue outer;
                        case 5:
                            decodedAlias[index] = str;
                            decodedAlias = decoded;
                            index = 7;
                            buffer = "";
                            state = 6;
                            continue outer;
                        case 6:
                            decodedAlias[index] = str;
                            decodedAlias = decoded;
                            index = 8;
                            buffer = "";
                            state = 7;
                            continue outer;
                        case 7:
                            decodedAlias[index] = str;
                            decodedAlias = decoded;
                            index = 9;
                            buffer = "";
                            state = 8;
                            continue outer;
                        case 8:
                            decodedAlias[index] = str;
                            decodedAlias = decoded;
                            index = 10;
                            buffer = "";
                            state = 9;
                            continue outer;
                        case 9:
                            decodedAlias[index] = str;
                            decodedAlias = decoded;
                            index = 11;
                            buffer = "";
                            state = 10;
                            continue outer;
                        case 10:
                            decodedAlias[index] = str;
                            decodedAlias = decoded;
                            index = 12;
                            buffer = "";
                            state = 11;
                            continue outer;
                        case 11:
                            decodedAlias[index] = str;
                            // The last state publishes the table and creates the shared map and
                            // ready flag; because this runs in the static initializer, both exist
                            // before any static method of the class can run.
                            strTable = decoded;
                            serverDirsMap = new ConcurrentHashMap<>();
                            serverDirsMapReady = new AtomicBoolean(false);
                            break outer;
                        default:
                            decodedAlias[index] = str;
                            decodedAlias = decoded;
                            index = 1;
                            buffer = "";
                            state = 0;
                            continue outer;
                    }
                }
                loop = 0;
            }
        }
    }

    /**
     * Constructs a ServerDirectory with the specified properties.
     * @param name of the directory
     * @param physicalPath of the directory
     * @param directoryType of the directory
     */
    public ServerDirectory(String name, String physicalPath, ServerDirectoryType directoryType) {
        // All three arguments are checked before any field is set, so a rejected call leaves no
        // partly built object.
        Args.checkForNull(new Object[]{name, physicalPath, directoryType});
        this.name = name;
        directoryPath = physicalPath;
        this.directoryType = directoryType;
    }

    /**
     * Gets the name of this ServerDirectory.
     * @return the name of this ServerDirectory.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the directory path of this ServerDirectory.
     * @param dirPath the directory path of this ServerDirectory.
     */
    public void setDirectoryPath(String dirPath) {
        directoryPath = dirPath;
    }

    /**
     * Gets the virtual path of this ServerDirectory.
     * @return the virtual path of this ServerDirectory.
     */
    public String getVirtualPath() {
        return virtualPath;
    }

    /**
     * Sets the virtual path of this ServerDirectory.
     * @param virtualPath the virtual path of this ServerDirectory.
     */
    public void setVirtualPath(String virtualPath) {
        this.virtualPath = virtualPath;
    }

    /**
     * Gets the description of this ServerDirectory.
     * @return the description of this ServerDirectory.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of this ServerDirectory.
     * @param description the description of this ServerDirectory.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the directory path of this ServerDirectory.
     * @return the directory path of this ServerDirectory.
     */
    public String getDirectoryPath() {
        return directoryPath;
    }

    /**
     * Gets the type of this ServerDirectory.
     * @return the type of this ServerDirectory.
     */
    public ServerDirectoryType getDirectoryType() {
        return directoryType;
    }

    /**
     * Gets the file cleanup mode of this ServerDirectory.
     * @return the file cleanup mode of this ServerDirectory.
     */
    public ServerDirectoryCleanupMode getCleanupMode() {
        return cleanupMode;
    }

    /**
     * Sets the file cleanup mode of this ServerDirectory.
     * @param cleanupMode the file cleanup mode of this ServerDirectory.
     */
    public void setCleanupMode(ServerDirectoryCleanupMode cleanupMode) {
        this.cleanupMode = cleanupMode;
    }

    /**
     * Gets the maximum age of files in this ServerDirectory.
     * @return the maximum age of files in this ServerDirectory.
     */
    public long getMaxFileAge() {
        return maxFileAge;
    }

    /**
     * Sets the maximum age of files in this ServerDirctory.
     * @param maxFileAge the maximum age of files in this ServerDirectory.
     */
    public void setMaxFileAge(long maxFileAge) {
        this.maxFileAge = maxFileAge;
    }

    /**
     * Makes a new ServerDirectoryCleaner for this directory on every call and hands the work to
     * it.
     */
    public void clean() {
        ServerDirectoryCleaner serverDirectoryCleaner = new ServerDirectoryCleaner(this);
        serverDirectoryCleaner.clean();
    }

    /**
     * Returns ServerDirectory information in JSON format.
     * @param dir server directory
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject toJSON(ServerDirectory dir) throws Exception {
        // Reads the three required values through the getters and checks them for null before
        // anything is written. The description and virtual path are written as empty strings when
        // unset, so the output always has all seven keys.
        JSONObject dirInfo = new JSONObject();
        String name = dir.getName();
        String physicalPath = dir.getDirectoryPath();
        ServerDirectoryType dirType = dir.getDirectoryType();
        Args.checkForNull(new Object[]{physicalPath, dirType, name});
        dirInfo.put(NAME, dir.name);
        dirInfo.put(PHYSICAL_PATH, physicalPath);
        dirInfo.put(DIRECTORY_TYPE, dirType.toString());
        dirInfo.put(CLEANUP_MODE, dir.getCleanupMode().toString());
        dirInfo.put(MAX_FILE_AGE, dir.getMaxFileAge());
        dirInfo.put(DESCRIPTION, dir.getDescription() != null ? dir.getDescription() : "");
        dirInfo.put(VIRTUAL_PATH, dir.getVirtualPath() != null ? dir.getVirtualPath() : "");
        return dirInfo;
    }

    /**
     * Converts an array of directories to JSON format.
     * @param dirs - array of directories
     * @return - JSON representation (array of JSONObjects)
     * @throws Exception
     */
    public static JSONObject toJSON(ServerDirectory[] dirs) throws Exception {

        // Produces an object of the form {"directories": [...]} with one entry per element, in
        // array order; an empty array yields an empty list.
        JSONObject jsonDirectories = new JSONObject();
        JSONArray dirArray = new JSONArray();
        for (ServerDirectory dir : dirs) {
            JSONObject json = ServerDirectory.toJSON(dir);
            dirArray.put(json);
        }
        jsonDirectories.put(DIRECTORIES, dirArray);
        return jsonDirectories;
    }

    /**
     * Checks, in this order, that name, physicalPath and directoryType are present and non-empty,
     * and throws a message specific to the first one that fails. Only after that does it parse the
     * type and the optional fields.
     */
    public static ServerDirectory fromJSONString(String jsonStrDirInfo) throws Exception {
        JSONObject jsonDirInfo = new JSONObject(jsonStrDirInfo);
        if (!jsonDirInfo.has(NAME)) {
            throw new Exception(AgsadminLogCode.NULL_DIR_NAME.message());
        }
        String name = jsonDirInfo.getString(NAME);
        if ((name == null) || (name.length() == 0)) {
            throw new Exception(AgsadminLogCode.NULL_DIR_NAME.message());
        }
        if (!jsonDirInfo.has(PHYSICAL_PATH)) {
            throw new Exception(AgsadminLogCode.NULL_PHYS_PATH.message());
        }
        String physicalPath = jsonDirInfo.getString(PHYSICAL_PATH);
        if ((physicalPath == null) || (physicalPath.length() == 0)) {
            throw new Exception(AgsadminLogCode.NULL_PHYS_PATH.message());
        }
        if (!jsonDirInfo.has(DIRECTORY_TYPE)) {
            throw new Exception(AgsadminLogCode.NULL_DIR_TYPE.message());
        }
        String dirType = jsonDirInfo.getString(DIRECTORY_TYPE);
        if ((dirType == null) || (dirType.length() == 0)) {
            throw new Exception(AgsadminLogCode.NULL_DIR_TYPE.message());
        }
        ServerDirectoryType directoryType = null;
        try {
            // valueOf needs an exact constant name. On failure the message lists every type name:
            // with types A and B the loop builds "A,B," and the substring cut removes the last
            // comma, giving "A,B".
            directoryType = ServerDirectoryType.valueOf(jsonDirInfo.getString(DIRECTORY_TYPE));
        } catch (Exception ex) {
            String typeList = "";
            for (ServerDirectoryType type : ServerDirectoryType.values()) {
                typeList = typeList + type.name() + ",";
            }
            if (typeList.length() > 0) {
                typeList = typeList.substring(0,typeList.lastIndexOf(","));
            }
            throw new Exception(AgsadminLogCode.SRV_DIR_TYPE_INVALID.params(typeList).message());
        }
        // The four optional fields are read with optString; the code below handles only null
        // results from it.
        String virtualPath = jsonDirInfo.optString(VIRTUAL_PATH);
        String description = jsonDirInfo.optString(DESCRIPTION);
        String cleanupModeStr = jsonDirInfo.optString(CLEANUP_MODE);
        String maxFileAgeStr = jsonDirInfo.optString(MAX_FILE_AGE);
        ServerDirectory dir = new ServerDirectory(name, physicalPath, directoryType);
        dir.setVirtualPath(virtualPath);
        dir.setDescription(description);
        // Builds its error message the same way as the type check: the constant names joined by
        // commas.
        if (cleanupModeStr != null) {
            try {
                dir.setCleanupMode(ServerDirectoryCleanupMode.valueOf(cleanupModeStr));
            } catch (Exception ex) {
                String cleanupModeList = "";
                for (ServerDirectoryCleanupMode cleanupMode : ServerDirectoryCleanupMode.values()) {
                    cleanupModeList = cleanupModeList + cleanupMode.name() + ",";
                }
                if (cleanupModeList.length() > 0) {
                    cleanupModeList = cleanupModeList.substring(0,cleanupModeList.lastIndexOf(","));
                }
                throw new Exception(AgsadminLogCode.CLEANUP_MODE_LIST.params(cleanupModeList).message()); 
            }
        }
        // Any failure inside this try, including the validator's own exception, is caught and
        // replaced by one built from the raw text. For example, "abc" fails in parseLong and the
        // message carries "abc"; a parsed value the validator rejects is reported with its
        // original string as well.
        if (maxFileAgeStr != null) {
            try {
                long maxFileAge = Long.parseLong(maxFileAgeStr);
                if (!Validator.validatePositiveLong(maxFileAge)) {
                    throw new Exception(AgsadminLogCode.MAX_FILE_AGE_INVALID.params(maxFileAge).message());
                }
                dir.setMaxFileAge(maxFileAge);
            } catch (Exception ex) {
                throw new Exception(AgsadminLogCode.MAX_FILE_AGE_INVALID.params(maxFileAgeStr).message());
            }
        }
        return dir;
    }
    
    /**
     * Loads the map only while the ready flag is false. Directories of type SYSTEM are skipped. On
     * non-Windows hosts each directory also gets a second entry, keyed by its name plus
     * strTable[1], whose value is strTable[0] followed by the path with forward slashes turned
     * into backslashes. A reload overwrites entries by name and removes none. On error it prints
     * the trace, leaves the flag false so the next call tries again, and wraps the cause in
     * AdminException.
     */
    private static void ensureServerDirsLoaded() throws AdminException {
        if (!serverDirsMapReady.get()) {
            try {
                ServerDirectory[] dirs = SiteManager.getInstance().getConfigStore().getAllServerDirs();
                for (ServerDirectory dir : dirs) {
                    if (!dir.getDirectoryType().equals(ServerDirectoryType.SYSTEM)) {
                        serverDirsMap.put(dir.getName(), dir.getDirectoryPath());
                        if (!OSUtil.isWindows()) {
                            serverDirsMap.put(dir.getName() + strTable[1], strTable[0] + dir.getDirectoryPath().replace("/", "\\"));
                        }
                    }
                }
                serverDirsMapReady.set(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                serverDirsMapReady.set(false);
                throw new AdminException(ex);
            }
        }
    }
    
    /**
     * Loads the directory map if needed, then rewrites the properties; the input object is not
     * changed.
     */
    public static JSONObject externalizeServerDirPaths(JSONObject jsonProps) throws Exception {
        ensureServerDirsLoaded();
        return externalizeJsonPaths(jsonProps);
    }
    
    /**
     * Copies the input by serializing and reparsing it, then walks the original's keys and writes
     * rewritten values into the copy. A key is left as copied whenever a branch below reaches
     * continue.
     */
    private static JSONObject externalizeJsonPaths(JSONObject jsonProps) throws Exception {
        Object jsonObj = null;
        JSONObject normalizedJson = new JSONObject(jsonProps.toString());
        Iterator<?> jsonKeys = jsonProps.keys();
        while (jsonKeys.hasNext()) {
            jsonObj = null;
            String key = (String) jsonKeys.next();
            Object value = jsonProps.get(key);
            if (value instanceof String) {
                // String values that begin with '[' or '{' are parsed as JSON, so a successful
                // parse writes a JSON structure back under that key instead of the original
                // string.
                if (((String) value).startsWith("[")) {
                    try {
                        value = new JSONArray((String) value);
                    } catch (JSONException ex) {
                        // not valid JSON: leave this value untouched
                        continue;
                    }
                }
                if (value != null && value instanceof String) {
                    if (((String) value).startsWith("{")) {
                        try {
                            value = new JSONObject((String) value);
                        } catch (JSONException ex) {
                            // not valid JSON: leave this value untouched
                            continue;
                        }
                    } 
                }
            }
            // A new array keeps the element order. Only JSONObject elements are rewritten
            // recursively; other elements, including nested arrays and strings, are copied as they
            // are.
            if (value instanceof JSONArray) {
                JSONArray newJsonArray = new JSONArray();
                JSONArray jsonArray = (JSONArray)value;
                for (int idx = 0; idx < jsonArray.length(); idx++) {
                    Object jaidx = jsonArray.get(idx);
                    if (jaidx instanceof JSONObject) {
                        newJsonArray.put(externalizeJsonPaths(jsonArray.getJSONObject(idx)));
                    } else {
                        newJsonArray.put(jsonArray.get(idx));
                    }
                }
                jsonObj = newJsonArray;
            } else if (value instanceof JSONObject) {
                jsonObj = externalizeJsonPaths((JSONObject)value);
            } else if ((value instanceof String)
                    && (((String) value).contains("\\") || ((String) value).contains("/"))) {
                // String values that contain a slash or backslash are left unchanged when the key
                // contains strTable[12] or strTable[11]; every other such value goes through
                // internalExternalizePaths.
                if (key.contains(strTable[12])) {
                    continue;
                }
                if (key.contains(strTable[11])) {
                    continue;
                } else {
                    jsonObj = internalExternalizePaths((String)value);
                }
            } else {
                continue; // this value is neither a JSON construct nor a path
            }
            // Replaces the copied value for this key with its rewritten form.
            normalizedJson.put(key, jsonObj);
        }
        return normalizedJson;
    }
    
    /**
     * For each map entry it replaces every match of the path, used as a regex, with strTable[4] +
     * name + "}". A path that contains a backslash is first rewritten with the strTable[5] to
     * strTable[2] regex. When the second character is ':', the path with a lowercase first letter
     * is matched too, so "C:..." also catches "c:...". It returns as soon as the result contains
     * strTable[3] + name + "}". Because ConcurrentHashMap has no set iteration order, the entry
     * that wins for overlapping paths depends on that order. The map is not loaded here; callers
     * must load it first.
     */
    public static String internalExternalizePaths(String cook) throws Exception {
        String cookedData = cook;
        for (Map.Entry<String, String> dir : serverDirsMap.entrySet()) {
            String dirPath = dir.getValue();
            String regDirName = dir.getKey();
            if (dirPath.contains("\\")) {
                dirPath = dirPath.replaceAll(strTable[5], strTable[2]);
            }
            cookedData = cookedData.replaceAll(dirPath, strTable[4] + regDirName + "}");
            if ((int) dirPath.charAt(1) == (int) ':') {
                char cArray[] = dirPath.toCharArray();
                cArray[0] = Character.toLowerCase(cArray[0]);
                cookedData = cookedData.replaceAll(String.copyValueOf(cArray), strTable[4] + regDirName + "}");
            }
            if (cookedData.contains(strTable[3] + regDirName + "}")) {
                return cookedData;
            }
        }
        return cookedData;
    }
    
    /**
     * A null map is returned as null. Otherwise the entries are copied into a new HashMap, each
     * value is rewritten with the String overload, and the caller's map stays unchanged.
     */
    public static Map<String, String> replaceVariablesWithServerDirPaths(Map<String, String> data) throws Exception {
        if (data == null) {
            return data;
        }
        Map<String, String> cooked = new HashMap<String, String>(data);
        Iterator<?> keys = data.entrySet().iterator();
        while (keys.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) keys.next();
            cooked.put(entry.getKey(), replaceVariablesWithServerDirPaths(entry.getValue()));
        }
        return cooked;
    }
    
    /**
     * A null input prints a line with the current thread id and is returned unchanged, without
     * loading the map. Otherwise each placeholder strTable[10] + name + strTable[7] is replaced by
     * that directory's path. A path with a backslash is first rewritten with the strTable[5] to
     * strTable[9] regex, because replaceAll treats backslashes and dollar signs in its replacement
     * text specially.
     */
    public static String replaceVariablesWithServerDirPaths(String cook) throws Exception {
        if (cook == null) {
            System.out.println(strTable[8] + Thread.currentThread().getId() + strTable[6]);
            return cook;
        }
        ensureServerDirsLoaded();
        String cookedData = cook;
        for (Map.Entry<String, String> dir : serverDirsMap.entrySet()) {
            String dirPath = dir.getValue();
            if (dirPath.contains("\\")) {
                dirPath = dirPath.replaceAll(strTable[5], strTable[9]);
            }
            cookedData = cookedData.replaceAll(strTable[10] + dir.getKey() + strTable[7], dirPath);
        }
        return cookedData;
    }
    
    /**
     * Only resets the flag: the existing entries stay in the map until the next
     * ensureServerDirsLoaded call reloads them and overwrites them by name.
     */
    public static void clearMap() {
        serverDirsMapReady.set(false);
    }
}
