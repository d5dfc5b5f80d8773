/*
 * Deletes expired content from one server directory, choosing the strategy from the directory's
 * type, and only when its cleanup mode is time-elapsed-since-last-modified. Expiry is judged
 * against a cutoff of the current time minus the directory's maximum file age, recomputed on each
 * check. Plain directories are walked recursively and expired files and subdirectories are
 * deleted. The jobs directory is walked as folders and service directories; each service directory
 * is write-locked and its job states are read and updated through a GPJobsCleanerStatusCache. The
 * uploads directory has old entries under one subdirectory removed, and old committed items are
 * deleted through the UploadsManager.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.admin.uploads.UploadsManager;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.Lock;
import com.esri.arcgis.discovery.util.LockManager;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.TimeUnit;

public class ServerDirectoryCleaner {
    private ServerDirectory directory;
    /**
     * Admin logger built from the default log, etc and stats directories; every outcome of a
     * cleaning pass is reported here instead of being thrown.
     */
    private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
    private ServiceManager serviceManager;
    /**
     * Text constants used as file names, prefixes, suffixes and debug messages; filled once by the
     * static block below.
     */
    private static final String[] STRINGS;

    // Text constants are stored encoded and decoded once when the class loads.
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i], 64, 69, 12, 110, 49);
        }
    }

    /**
     * Accepts only directories whose names do not start with the excluded prefix, so plain files
     * and prefixed directories are skipped when job directories are listed.
     */
    private static final FileFilter DIRECTORY_FILTER = new FileFilter() {
        private final String excludedPrefix = decode("", 97, 56, 86, 69, 126);

        @Override
        public boolean accept(File file) {
            return file.isDirectory() && !file.getName().startsWith(this.excludedPrefix);
        }
    };

    // Each character is XOR-ed with the mask chosen by its position modulo five.
    private static String decode(String encoded, int mask0, int mask1, int mask2, int mask3, int mask4) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = mask0;
                    break;
                case 1:
                    mask = mask1;
                    break;
                case 2:
                    mask = mask2;
                    break;
                case 3:
                    mask = mask3;
                    break;
                default:
                    mask = mask4;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * The service manager is fetched only for the JOBS type, since only job cleaning looks up
     * service timeouts. If the site manager throws, a warning is logged and the field keeps its
     * default null.
     */
    public ServerDirectoryCleaner(ServerDirectory serverDirectory) {
        Args.checkForNull(serverDirectory);
        this.directory = serverDirectory;
        try {
            if (serverDirectory.getDirectoryType() == ServerDirectoryType.JOBS) {
                this.serviceManager = SiteManager.getInstance().getServiceManager();
            } else {
                this.serviceManager = null;
            }
        } catch (AdminException e) {
            this.logger.log(Level.WARNING, AgsadminLogCode.DIRECTORY_CLEANER_UNABLE_TO_CLEAN.params(serverDirectory.getDirectoryPath(), serverDirectory.getName()), new String[0]);
        }
    }

    /**
     * Takes the service manager as given, without a null check, instead of fetching it from the
     * site manager.
     */
    public ServerDirectoryCleaner(ServerDirectory serverDirectory, ServiceManager serviceManager) {
        Args.checkForNull(serverDirectory);
        this.directory = serverDirectory;
        this.serviceManager = serviceManager;
    }

    public void clean() {
        // Any other cleanup mode makes this call do nothing, and directory types outside the
        // switch are also left untouched.
        if (this.directory.getCleanupMode() == ServerDirectoryCleanupMode.TIME_ELAPSED_SINCE_LAST_MODIFIED) {
            this.logger.log(Level.FINE, AgsadminLogCode.DIRECTORY_CLEANER_CHECK_EXPIRED_ITEMS.params(this.directory.getDirectoryPath()), new String[0]);
            switch (this.directory.getDirectoryType()) {
                case JOBS:
                    cleanJobsDirectory();
                    return;
                case UPLOADS:
                    cleanUploadsDirectory();
                    return;
                case KML:
                case CACHE:
                case INPUT:
                case OUTPUT:
                    cleanDirectory();
                    return;
                default:
                    return;
            }
        }
    }

    void cleanDirectory() {
        File file = new File(this.directory.getDirectoryPath());
        if (file.exists() && file.isDirectory()) {
            cleanRecursively(file);
        }
    }

    /**
     * Children are handled before their parent, so expired content inside a subdirectory is
     * removed even when the subdirectory itself is not old enough to delete. A failure deleting
     * one subdirectory is logged and the loop moves on to its siblings. A non-directory argument
     * is checked and deleted directly.
     */
    private void cleanRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                for (File file2 : file.listFiles()) {
                    if (!file2.isDirectory()) {
                        if (isExpired(file2)) {
                            file2.delete();
                        }
                    } else {
                        cleanRecursively(file2);
                        try {
                            if (isExpired(file2)) {
                                FileUtil.deleteDir(file2.getAbsolutePath());
                                this.logger.log(Level.FINE, AgsadminLogCode.DIRECTORY_CLEANER_REMOVED_ITEM.params(file2.getName(), this.directory.getName()), new String[0]);
                            }
                        } catch (Exception e) {
                            LogCode code = AgsadminLogCode.DIRECTORY_CLEANER_UNABLE_TO_CLEAN.params(file2.getAbsolutePath(), this.directory.getName());
                            this.logger.log(Level.WARNING, code, e);
                        }
                    }
                }
            } else if (isExpired(file)) {
                file.delete();
            }
        }
    }

    private boolean isExpired(File file) {
        // For OUTPUT directories only names starting with the STRINGS[15] prefix may expire;
        // everything else there is kept.
        if (this.directory.getDirectoryType() == ServerDirectoryType.OUTPUT && !file.getName().startsWith(STRINGS[15])) {
            return false;
        }
        // Directories whose names start with the STRINGS[14] prefix never expire. For the rest,
        // with a maximum age of 60 minutes the cutoff is now minus 3,600,000 ms, so an entry last
        // modified two hours ago is expired.
        if (!file.isDirectory() || !file.getName().startsWith(STRINGS[14])) {
            return file.lastModified() < getCutoffTime();
        }
        return false;
    }

    /**
     * Each top-level entry is handled in its own try, so a failure on one entry is logged as
     * severe and the rest are still cleaned.
     */
    void cleanJobsDirectory() {
        File file = new File(this.directory.getDirectoryPath());
        if (!file.exists()) {
            return;
        }
        for (File file2 : file.listFiles(DIRECTORY_FILTER)) {
            try {
                // An entry named STRINGS[4] only has orphaned suffixed files removed. A name
                // ending in STRINGS[5], compared case-insensitively, is a service directory at the
                // root and gets a null folder. Any other entry is treated as a folder whose
                // subdirectories are service directories.
                if (file2.getName().equals(STRINGS[4])) {
                    removeOrphanedFiles(file2);
                } else {
                    this.logger.debug(STRINGS[13] + file2.getName() + STRINGS[11]);
                    if (file2.getName().toLowerCase().endsWith(STRINGS[5])) {
                        this.logger.debug(file2.getName() + STRINGS[12]);
                        cleanServiceJobs(null, file2);
                    } else {
                        this.logger.debug(file2.getName() + STRINGS[11]);
                        for (File file3 : file2.listFiles(DIRECTORY_FILTER)) {
                            cleanServiceJobs(file2.getName(), file3);
                        }
                    }
                }
            } catch (Exception e) {
                this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_CLEANING_JOB_DIR.params(this.directory.getName()), e);
            }
        }
    }

    private void cleanUploadsDirectory() {
        try {
            // Entries of the STRINGS[8] subdirectory are removed when older than the cutoff. The
            // summary is logged only if no deletion failed.
            File file = new File(this.directory.getDirectoryPath() + File.separator + STRINGS[8]);
            if (file.exists()) {
                boolean allDeleted = true;
                for (File file2 : file.listFiles()) {
                    if (file2.lastModified() < getCutoffTime() && !FileUtil.deleteDir(file2.getAbsolutePath())) {
                        this.logger.log(Level.WARNING, AgsadminLogCode.DIRECTORY_CLEANER_UNABLE_TO_CLEAN.params(file2.getAbsolutePath(), this.directory.getName()), new String[0]);
                        allDeleted = false;
                    }
                }
                if (allDeleted) {
                    this.logger.log(Level.VERBOSE, AgsadminLogCode.DIRECTORY_CLEANER_REMOVED_ITEM.params(STRINGS[8], this.directory.getName()), new String[0]);
                }
            }
            UploadsManager uploadsManager = SiteManager.getInstance().getUploadsManager();
            for (Item item : uploadsManager.getAllItems()) {
                try {
                    // Only committed items older than the cutoff whose names do not end in
                    // STRINGS[9] are deleted. A failure on one item is logged and the loop
                    // continues.
                    if (item.isCommitted() && !item.getItemName().endsWith(STRINGS[9]) && item.getDate() < getCutoffTime()) {
                        uploadsManager.deleteItem(item.getItemID());
                        this.logger.log(Level.FINE, AgsadminLogCode.DIRECTORY_CLEANER_REMOVED_ITEM.params(item.getItemName(), this.directory.getName()), new String[0]);
                    }
                } catch (AdminException e) {
                    this.logger.log(Level.WARNING, AgsadminLogCode.DIRECTORY_CLEANER_UNABLE_TO_CLEAN.params(item.getItemName(), this.directory.getName()), e);
                }
            }
        } catch (AdminException e) {
            // An AdminException from the uploads setup or listing ends the whole pass and is only
            // logged at debug level.
            this.logger.debug(STRINGS[10]);
            this.logger.debug(e);
        }
    }

    private void cleanServiceJobs(String folderName, File serviceDirectory) {
        // Only directories whose names end in STRINGS[5] are processed. When tryWriteLock returns
        // null, the directory is skipped for this pass.
        if (serviceDirectory.getName().endsWith(STRINGS[5])) {
            Lock lock = LockManager.tryWriteLock(serviceDirectory.getAbsolutePath());
            if (lock != null) {
                if (serviceDirectory.getName().equals(STRINGS[4])) {
                    removeOrphanedFiles(serviceDirectory);
                    return;
                }
                // The cache gets both the directory's maximum age and the service's job timeout,
                // so it can decide whether a job has expired.
                GPJobsCleanerStatusCache statusCache = new GPJobsCleanerStatusCache(serviceDirectory, getMaxFileAgeMillis(), getJobTimeoutMillis(folderName, serviceDirectory.getName()));
                try {
                    for (File file2 : serviceDirectory.listFiles(DIRECTORY_FILTER)) {
                        String name = file2.getName();
                        if (name.equals(STRINGS[4])) {
                            removeOrphanedFiles(file2);
                        } else if (file2.exists() && statusCache.getStatus(name) == -1) {
                            FileUtil.deleteDir(file2.getAbsolutePath());
                        } else if (statusCache.isJobExpired(name)) {
                            // Expired jobs with a status of 3 or below are marked failed and kept.
                            // Jobs with higher statuses are deleted.
                            if (statusCache.getStatus(name) <= 3) {
                                this.logger.debug(name + STRINGS[6]);
                                statusCache.markFailed(name);
                                this.logger.debug(name + STRINGS[3]);
                            } else {
                                this.logger.debug(name + STRINGS[7] + this.directory.getName());
                                try {
                                    // The registry entry and cache entry are removed only after
                                    // the directory deletion succeeds. If it throws, a warning is
                                    // logged, both are skipped, and the completed-job message is
                                    // still logged.
                                    FileUtil.deleteDir(file2.getAbsolutePath());
                                    deleteJobRegistryEntry(name);
                                    statusCache.remove(name);
                                } catch (Exception e) {
                                    this.logger.log(Level.WARNING, AgsadminLogCode.DIRECTORY_CLEANER_UNABLE_TO_CLEAN.params(name, this.directory.getName()), e);
                                }
                                this.logger.log(Level.FINE, AgsadminLogCode.REMOVING_COMPLETED_JOB.params(name), new String[0]);
                            }
                        }
                    }
                } finally {
                    // The finally block persists any cache changes and releases the lock even when
                    // job cleanup throws.
                    statusCache.store();
                    lock.release();
                }
            }
        }
    }

    long getCutoffTime() {
        return System.currentTimeMillis() - getMaxFileAgeMillis();
    }

    private long getMaxFileAgeMillis() {
        // getMaxFileAge is in minutes; for example, 1440 minutes gives 86,400,000 ms.
        return TimeUnit.MINUTES.toMillis(this.directory.getMaxFileAge());
    }

    /**
     * Returns the service's maximum usage time converted from seconds to milliseconds, for example
     * 600 gives 600,000. It returns 0 when the service is not found or the lookup throws.
     */
    private long getJobTimeoutMillis(String folderName, String serviceDirectoryName) {
        String serviceName = serviceDirectoryName.substring(0, serviceDirectoryName.lastIndexOf(""));
        try {
            Service service = this.serviceManager.getService(folderName, serviceName, STRINGS[2]);
            if (service == null) {
                return 0L;
            }
            return service.getMaxUsageTime() * 1000L;
        } catch (Exception e) {
            this.logger.log(Level.WARNING, AgsadminLogCode.USING_DEFAULT_TIMEOUT.params(serviceName), new String[0]);
            return 0L;
        }
    }

    private void deleteJobRegistryEntry(String jobName) throws AdminException {
        // Uses the first directory of type JOBREGISTRY. The entry path is that directory, then the
        // STRINGS[0] subdirectory, then the job name with STRINGS[1] appended.
        ServerDirectory registryDirectory = SiteManager.getInstance().getSystemManager().getAllDirectories(ServerDirectoryType.JOBREGISTRY)[0];
        String directoryPath = registryDirectory.getDirectoryPath() + File.separator + STRINGS[0];
        File file = new File(directoryPath + File.separator + jobName + STRINGS[1]);
        // Only a regular file is deleted; a directory at that path is left in place.
        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    // Deletes files carrying the suffix whose matching entry without the suffix no longer exists.
    private void removeOrphanedFiles(File directory) {
        // The filter is used only for its side effect. accept deletes matching files and always
        // returns false, so the returned array is empty and is ignored.
        directory.listFiles(new FileFilter() {
            private final String suffix = decode("", 30, 110, 68, 63, 47);

            @Override
            public boolean accept(File file) {
                String name = file.getName();
                // The base name is cut at the first occurrence of the suffix, so for a name equal
                // to "a" followed by the suffix, the sibling checked is "a".
                if (name.endsWith(this.suffix) && !new File(file.getParentFile().getAbsolutePath() + File.separator + name.substring(0, name.indexOf(this.suffix))).exists()) {
                    file.delete();
                }
                return false;
            }
        });
    }
}
