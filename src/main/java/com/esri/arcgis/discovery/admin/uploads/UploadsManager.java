/*
 * Keeps the records and files of uploaded items. An item is either sent whole, or registered
 * first, sent as numbered parts and then committed, which joins the parts into one file. Records
 * live in the ConfigStore and are keyed by a random UUID. Files go under the first UPLOADS server
 * directory (in an "admin/<id>" or "services/<fq service name>/<id>" folder), or straight into the
 * KML directory when a name holds the marker string. Call initialize before any method that reads
 * configStore or siteManager, since both start as null. File names given by callers are joined to
 * a folder through childPath, which rejects a name that resolves outside that folder.
 */
package com.esri.arcgis.discovery.admin.uploads;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.ResourceManager;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.util.FileExtensionWhitelist;
import com.esri.arcgis.discovery.admin.util.HttpUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class UploadsManager implements ResourceManager {
   /**
    * The constructor passes this same text as a literal, not through the constant.
    */
   public static final String INCLUDES_EXTS_SYS_PROP = "uploadFileExtenstionWhitelist";
   public static final String ADMIN_UPLOAD_FOLDER = "admin";
   public static final String SERVICES_UPLOAD_FOLDER = "services";
   /**
    * registerItem and both uploadItem overloads check item names against it.
    */
   private FileExtensionWhitelist fileExtensionWhitelist;
   /**
    * Null until initialize sets it, so every store-backed method depends on initialize having run.
    */
   private ConfigStore configStore;
   /**
    * uploadPart uses it to look up the service for size limits, and initialize does not null-check
    * it.
    */
   private SiteManager siteManager;
   private Logger logger;
   /**
    * Holds seven strings. Index 0 names the admin property for the whitelist, 1 separates the name
    * and size in the part-size print, 2, 3, 5 and 6 are argument labels for null checks, and 4 is
    * the lower-case marker whose names are routed to the KML directory.
    */
   private static final String[] DECODED_STRINGS;

   // Builds the string table by XOR-decoding each literal with a five-byte key.
   static {
      String[] decoded = new String[7];
      int index = 0;
      String encoded = "";
      // A state of -1 makes the first pass take the switch default, which stores at index 0.
      int state = -1;
      outer:
      while (true) {
         int currentState = state;
         char[] buffer = encoded.toCharArray();
         int length = buffer.length;
         int pos = 0;
         int limit = length;
         int decodeDone;
         // decodeDone alternates: 0 runs one XOR step on the character at pos, and 1 tests whether
         // pos has reached limit. A string of length n therefore takes n decode steps before it is
         // stored.
         if (length == 1) {
            decodeDone = 0;
         } else {
            decodeDone = 1;
         }

         while (true) {
            if (decodeDone == 0) {
               char[] work = buffer;
               int workPos = pos;

               while (true) {
                  char ch = work[workPos];
                  int key;
                  // The key repeats every five positions. For example, position 7 gives 7 % 5 = 2,
                  // so key 67 is used.
                  switch (pos % 5) {
                     case 0:
                        key = 28;
                        break;
                     case 1:
                        key = 116;
                        break;
                     case 2:
                        key = 67;
                        break;
                     case 3:
                        key = 9;
                        break;
                     default:
                        key = 32;
                        break;
                  }

                  work[workPos] = (char) (ch ^ key);
                  pos++;
                  // Any nonzero limit leaves after a single character, so each entry into this
                  // loop decodes exactly one position.
                  if (limit != 0) {
                     break;
                  }

                  work = buffer;
                  workPos = limit;
               }

               decodeDone = 1;
               continue;
            }

            if (limit <= pos) {
               String value = new String(buffer).intern();
               // State k stores the finished string at index k + 1 and then loads the next
               // literal. State 5 writes index 6 and leaves the outer loop, so all seven slots are
               // filled.
               switch (currentState) {
                  case 0:
                     decoded[index] = value;
                     index = 2;
                     encoded = "";
                     state = 1;
                     continue outer;
                  case 1:
                     decoded[index] = value;
                     index = 3;
                     encoded = "";
                     state = 2;
                     continue outer;
                  case 2:
                     decoded[index] = value;
                     index = 4;
                     encoded = "";
                     state = 3;
                     continue outer;
                  case 3:
                     decoded[index] = value;
                     index = 5;
                     encoded = "";
                     state = 4;
                     continue outer;
                  case 4:
                     decoded[index] = value;
                     index = 6;
                     encoded = "";
                     state = 5;
                     continue outer;
                  case 5:
                     decoded[index] = value;
                     break outer;
                  default:
                     decoded[index] = value;
                     index = 1;
                     encoded = "";
                     state = 0;
                     continue outer;
               }
            }

            decodeDone = 0;
         }
      }

      DECODED_STRINGS = decoded;
   }

   public UploadsManager() {
      // The whitelist's allowed extensions come from the admin property named by
      // DECODED_STRINGS[0].
      this.fileExtensionWhitelist = new FileExtensionWhitelist(AdminProperties.get(DECODED_STRINGS[0]), "uploadFileExtenstionWhitelist");
      this.configStore = null;
      this.siteManager = null;
      this.logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
   }

   @Override
   public void initialize(ConfigStore configStore, SiteManager siteManager) throws AdminException {
      Args.checkForNull(configStore);
      this.configStore = configStore;
      this.siteManager = siteManager;
   }

   @Override
   public void refresh(ConfigStore configStore) throws AdminException {
   }

   @Override
   public void cleanup() throws AdminException {
   }

   @Override
   public ConfigStore getConfigStore() {
      return this.configStore;
   }

   /**
    * The holder class builds the instance on first access. That instance still needs initialize
    * before store-backed calls.
    */
   public static UploadsManager getInstance() {
      return UploadsManager.InstanceHolder.instance;
   }

   /**
    * First step of a part-based upload. The call order is registerItem, then uploadPart for each
    * part, then commitItem. buildItemUploadPath is run only for its side effects: checking the
    * directory and creating it. Its returned file path is dropped and pathOnServer stays null, so
    * getItem later derives the path through getItemDirectory.
    */
   public String registerItem(String itemName, String description) throws AdminException {
      try {
         this.fileExtensionWhitelist.assertValidExtension(itemName);
         Item item = new Item();
         item.setItemName(itemName);
         item.setDescription(description);
         item.setDate(System.currentTimeMillis());
         String itemID = "" + UUID.randomUUID().toString();
         item.setItemID(itemID);
         this.buildItemUploadPath(item);
         this.configStore.putPkg(item);
         return itemID;
      } catch (AdminException e) {
         throw e;
      } catch (Exception e) {
         throw new AdminException(e);
      }
   }

   public String registerServiceItem(String itemName, String serviceFolderName, String serviceName, String serviceType, String description) throws AdminException {
      // The flag is read from Item.branchFlag at entry. If it was nonzero, SiteManager.branchFlag
      // is incremented after a successful registration.
      int flag = Item.branchFlag;
      String itemID;

      try {
         Item item = new Item();
         item.setItemName(itemName);
         item.setDescription(description);
         item.setDate(System.currentTimeMillis());
         item.setServiceName(serviceFolderName, serviceName, serviceType);
         itemID = "" + UUID.randomUUID().toString();
         item.setItemID(itemID);
         // This call creates the services/<fq name>/<id> folder. The next line resolves the same
         // folder again and stores it as pathOnServer, so the item never falls back to the admin
         // layout.
         this.buildServiceItemPath(item, serviceFolderName, serviceName, serviceType);
         item.setPathOnServer(this.buildServiceUploadPath(itemID, serviceFolderName, serviceName, serviceType));
         this.configStore.putPkg(item);
      } catch (AdminException e) {
         throw e;
      } catch (Exception e) {
         throw new AdminException(e);
      }

      if (flag != 0) {
         int counter = SiteManager.branchFlag;
         counter++;
         SiteManager.branchFlag = counter;
      }

      return itemID;
   }

   /**
    * Writes one part into the item's folder under chunkName. commitItem picks up by default only
    * parts whose names parse as integers. For items tied to a service, the sizes of all listed
    * parts are then summed against the service's computed maximum upload size.
    */
   public void uploadPart(String itemID, String chunkName, InputStream itemPart) throws AdminException {
      int flag = Item.branchFlag;

      try {
         Item item = this.getItem(itemID);
         if (item == null) {
            throw new AdminException(AgsadminLogCode.UNREGISTERED_ITEM.params(itemID).message());
         }

         String itemDirStr = this.getItemDirectory(item);
         String partFileStr = childPath(itemDirStr, chunkName);
         // childPath has already rejected chunk names that would escape the item's folder.
         FileUtil.copy(itemPart, new FileOutputStream(partFileStr));
         if (item.getServiceName() != null && !item.getServiceName().equals("")) {
            ServiceManager srvcMngr = this.siteManager.getServiceManager();
            String[] serviceFQVect = ServiceNameBuilder.splitClassicFQServiceName(item.getServiceName());
            Service atomicService = srvcMngr.getService(serviceFQVect[0], serviceFQVect[1], serviceFQVect[2]);
            // If the service can no longer be found, the part is kept and no size check is made.
            if (atomicService == null) {
               return;
            }

            // The limit is given in megabytes and turned into bytes. For example, 10 gives 10 *
            // 1024 * 1024 = 10485760. A negative limit turns the check off in the test below.
            long maxFileSize = atomicService.getComputedMaxUploadFileSize() * 1024L * 1024L;
            long currentSize = 0L;
            String[] partNames = this.listItemParts(itemID);
            int length = partNames.length;
            int i = 0;

            // The loop ends once i reaches the part count. If Item.branchFlag was nonzero at
            // entry, it stops after the first part.
            do {
               if (i >= length) {
                  break;
               }

               String partName = partNames[i];
               File testFile = new File(itemDirStr + File.separator + partName);
               System.out.println(testFile.getName() + DECODED_STRINGS[1] + testFile.length());
               currentSize += testFile.length();
               // The running total includes the part just written. With parts of 6 MB and 5 MB and
               // a 10 MB limit, the second part brings the total to 11 MB, so the newest file is
               // deleted and the upload fails.
               if (maxFileSize >= 0L && currentSize >= maxFileSize) {
                  (new File(partFileStr)).delete();
                  this.logger.log(Level.WARNING, AgsadminLogCode.EXCEEDED_UPLOAD_SIZE, new String[0]);
                  throw new AdminException(AgsadminLogCode.EXCEEDED_UPLOAD_SIZE);
               }

               ++i;
            } while (flag == 0);
         }
      } catch (AdminException e) {
         throw e;
      } catch (Exception e) {
         throw new AdminException(e);
      } finally {
         // The caller's stream is closed in every outcome, and an error while closing is ignored.
         try {
            itemPart.close();
         } catch (IOException e) {
            ;
         }

      }

   }

   /**
    * Returns the names of files in the item's folder that parse as integers, ordered numerically.
    * For example, "10", "2" and "1" come back as "1", "2", "10", not in text order.
    */
   public String[] listItemParts(String itemID) throws AdminException {
      int flag = Item.branchFlag;

      try {
         Item item = this.getItem(itemID);
         if (item == null) {
            throw new AdminException(AgsadminLogCode.UNREGISTERED_ITEM.params(itemID).message());
         } else {
            String itemDirStr = this.getItemDirectory(item);
            List<String> parts = new ArrayList<>();
            File[] children = (new File(itemDirStr)).listFiles(new UploadsManager.ItemNameFilter());
            File[] sortedChildren = sort(children);
            int length = sortedChildren.length;
            int i = 0;

            // A nonzero Item.branchFlag read at entry stops the loop after the first name.
            while(i < length) {
               File child = sortedChildren[i];
               parts.add(child.getName());
               ++i;
               if (flag != 0) {
                  break;
               }
            }

            return parts.toArray(new String[0]);
         }
      } catch (AdminException e) {
         throw e;
      } catch (Exception e) {
         throw new AdminException(e);
      }
   }

   /**
    * Joins the parts into a file named after the item, in the item's folder, then marks the item
    * committed, stores it and deletes the parts. If chunkNames is given, each name must be among
    * the listed parts, and the caller's array is used in its own order. Otherwise every numeric
    * part is used in numeric order, so parts 1, 2, 3 become dir/1 + dir/2 + dir/3.
    */
   public void commitItem(String itemID, String[] chunkNames, String checksum) throws AdminException {
      int flag = Item.branchFlag;

      try {
         Item item = this.getItem(itemID);
         if (item == null) {
            throw new AdminException(AgsadminLogCode.UNREGISTERED_ITEM.params(itemID).message());
         } else {
            if (chunkNames != null && chunkNames.length > 0) {
               Set<String> nativeChunks = new HashSet<>(Arrays.asList(this.listItemParts(itemID)));
               // The set is used only for the membership check. Duplicates in chunkNames still
               // stay in the array that gets joined.
               Set<String> inputChunks = new HashSet<>(Arrays.asList(chunkNames));
               Iterator<String> iterator = inputChunks.iterator();

               while(true) {
                  if (iterator.hasNext()) {
                     String inputChunk = iterator.next();
                     if (!nativeChunks.contains(inputChunk)) {
                        // A plain Exception is thrown here so that the generic catch below wraps
                        // it into an AdminException.
                        throw new Exception(AgsadminLogCode.INPUT_PART_NOT_FOUND.params(inputChunk).message());
                     }

                     if (flag == 0) {
                        continue;
                     }
                  }

                  if (flag != 0) {
                     chunkNames = this.listItemParts(item.getItemID());
                  }
                  break;
               }
            } else {
               chunkNames = this.listItemParts(item.getItemID());
            }

            String itemDirStr = this.getItemDirectory(item);

            // Overwrites the caller's array in place, turning each name into a full path checked
            // by childPath.
            for(int i = 0; i < chunkNames.length; ++i) {
               chunkNames[i] = childPath(itemDirStr, chunkNames[i]);
               if (flag != 0) {
                  break;
               }
            }

            String combinedFileStr = childPath(itemDirStr, item.getItemName());
            FileUtil.concatenate(combinedFileStr, chunkNames);
            // The item is stored as committed before the part files are deleted.
            item.setCommitted(true);
            this.configStore.putPkg(item);
            FileUtil.deleteFiles(chunkNames);
         }
      } catch (AdminException e) {
         throw e;
      } catch (Exception e) {
         throw new AdminException(e);
      }

      // If SiteManager.branchFlag is nonzero, Item.branchFlag is set to the value read at entry
      // plus one.
      if (SiteManager.branchFlag != 0) {
         flag++;
         Item.branchFlag = flag;
      }
   }

   /**
    * The extension is checked before the download is fetched, and the stream overload checks it
    * again. The username and password are passed to HttpUtil for the request.
    */
   public String uploadItem(Item item, String url, String username, String password) throws AdminException {
      Args.checkForNull(item);
      Args.checkForNull(url);

      try {
         this.fileExtensionWhitelist.assertValidExtension(item.getItemName());
         InputStream inputStream = HttpUtil.getFromURL(url, null, username, password);
         return this.uploadItem(item, inputStream);
      } catch (AdminException e) {
         throw e;
      } catch (Exception e) {
         throw new AdminException(e);
      }
   }

   /**
    * Stores a whole item in one step. A fresh UUID replaces any itemID already on the item, and
    * the record is saved as committed at once. Every failure, including an AdminException, is
    * logged at WARNING and rethrown as FAILED_TO_UPLOAD_ITEM.
    */
   public String uploadItem(Item item, InputStream inputStream) throws AdminException {
      Args.checkForNull(DECODED_STRINGS[2], item);
      Args.checkForNull(DECODED_STRINGS[3], inputStream);
      FileOutputStream fos = null;

      try {
         this.fileExtensionWhitelist.assertValidExtension(item.getItemName());
         String itemID = "" + UUID.randomUUID().toString();
         item.setItemID(itemID);
         String itemFile = this.buildItemUploadPath(item);
         // The marker must occur after the first character (lastIndexOf > 0). A name that starts
         // with the marker at index 0 is treated as an ordinary item.
         if (item.getItemName() != null && item.getItemName().toLowerCase().lastIndexOf(DECODED_STRINGS[4]) > 0) {
            // Marker-named files share the KML directory with no per-item folder, so a second file
            // of the same name is refused rather than overwritten.
            File test = new File(itemFile);
            if (test.exists()) {
               throw new Exception(AgsadminLogCode.DUPLICATE_NAMED_KMZ_FILE.params(item.getItemName()).message());
            }
         }

         fos = new FileOutputStream(itemFile);
         FileUtil.copy(inputStream, fos);
         // For marker-named items this resolves to the KML directory itself. For other items it
         // resolves to the admin/<id> folder.
         item.setPathOnServer(this.getItemDirectory(item));
         item.setCommitted(true);
         this.configStore.putPkg(item);
         this.logger.log(Level.INFO, AgsadminLogCode.ITEM_UPLOADED.params(itemID), new String[0]);
         return itemID;
      } catch (Exception e) {
         LogCode code = AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(item.getItemName());
         this.logger.log(Level.WARNING, code, e);
         throw new AdminException(code, e);
      } finally {
         // Only the output file is closed here. The input stream is left for the caller.
         try {
            if (fos != null) {
               fos.close();
            }
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * Service counterpart of uploadItem. The file is written to services/<fq name>/<id>/<item
    * name>, and failures are logged at SEVERE.
    */
   public String uploadServiceItem(Item item, String serviceFolderName, String serviceName, String serviceType, InputStream inputStream) throws AdminException {
      Args.checkForNull(DECODED_STRINGS[2], item);
      Args.checkForNull(DECODED_STRINGS[3], inputStream);
      Args.checkForNull(DECODED_STRINGS[6], serviceName);
      Args.checkForNull(DECODED_STRINGS[5], serviceType);
      FileOutputStream fos = null;

      try {
         String itemID = "" + UUID.randomUUID().toString();
         item.setItemID(itemID);
         item.setServiceName(serviceFolderName, serviceName, serviceType);
         String itemFile = this.buildServiceItemPath(item, serviceFolderName, serviceName, serviceType);
         fos = new FileOutputStream(itemFile);
         FileUtil.copy(inputStream, fos);
         item.setPathOnServer(this.buildServiceUploadPath(itemID, serviceFolderName, serviceName, serviceType));
         item.setCommitted(true);
         this.configStore.putPkg(item);
         this.logger.log(Level.INFO, AgsadminLogCode.ITEM_UPLOADED.params(itemID), new String[0]);
         return itemID;
      } catch (Exception e) {
         LogCode code = AgsadminLogCode.FAILED_TO_UPLOAD_ITEM.params(item.getItemName());
         this.logger.log(Level.SEVERE, code, e);
         throw new AdminException(code, e);
      } finally {
         try {
            if (fos != null) {
               fos.close();
            }
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * The record is removed only after its files are deleted, so a failed deletion leaves the
    * record in place. Every failure is logged and rethrown as FAILED_TO_DELETE_UPLOADED_ITEM.
    */
   public void deleteItem(String itemID) throws AdminException {
      Args.checkForNull(itemID);

      try {
         if (!this.configStore.existsPkg(itemID)) {
            throw new AdminException(AgsadminLogCode.DATA_ITEM_NOT_FOUND.params(itemID).message());
         } else {
            Item item = this.getItem(itemID);
            // Marker-named items are deleted as one file in the KML directory, chosen by the item
            // name. A folder is not deleted for them.
            if (item.getItemName() != null && item.getItemName().toLowerCase().lastIndexOf(DECODED_STRINGS[4]) > 0) {
               ServerDirectory sd = this.getWritableServerDirectory(ServerDirectoryType.KML);
               String kmlDir = sd.getDirectoryPath();
               String itemFile = childPath(kmlDir, item.getItemName());
               boolean success = (new File(itemFile)).delete();
               if (!success) {
                  throw new Exception(AgsadminLogCode.KMZ_DELETE_FAIL.params(item.getItemName()).message());
               }

               // When Item.branchFlag is nonzero, the flow goes on to delete the folder at
               // pathOnServer as well.
               if (Item.branchFlag == 0) {
                  this.configStore.removePkg(itemID);
                  this.logger.log(Level.INFO, AgsadminLogCode.ITEM_DELETED.params(itemID), new String[0]);
                  return;
               }
            }

            // getItem has already filled pathOnServer when the record had none.
            String itemDir = (new File(item.getPathOnServer())).getAbsolutePath();
            boolean success = FileUtil.deleteDir(itemDir);
            if (!success) {
               throw new Exception(AgsadminLogCode.DELETE_DATAITEMDIR_FAILED.params(itemID).message());
            } else {
               this.configStore.removePkg(itemID);
               this.logger.log(Level.INFO, AgsadminLogCode.ITEM_DELETED.params(itemID), new String[0]);
            }
         }
      } catch (Exception e) {
         LogCode code = AgsadminLogCode.FAILED_TO_DELETE_UPLOADED_ITEM.params(itemID);
         this.logger.log(Level.SEVERE, code, e);
         throw new AdminException(code, e);
      }
   }

   /**
    * Whether getPkg returns null or throws for an unknown id, the result here is an
    * AdminException. A null record fails on getPathOnServer inside the try. A derived path is set
    * only on the returned object and is not written back with putPkg.
    */
   public Item getItem(String itemID) throws AdminException {
      try {
         Item item = this.configStore.getPkg(itemID);
         if (item.getPathOnServer() == null) {
            item.setPathOnServer(this.getItemDirectory(item));
         }

         return item;
      } catch (Exception e) {
         LogCode code = AgsadminLogCode.UPLOADED_ITEM_NOT_FOUND.params(itemID);
         this.logger.log(Level.SEVERE, code, e);
         throw new AdminException(code, e);
      }
   }

   /**
    * Any exception from the store counts as "not present".
    */
   public boolean hasItem(String itemID) {
      try {
         Item item = this.configStore.getPkg(itemID);
         return item != null;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * A stored path wins. Otherwise marker-named items map to the KML directory, and the rest map
    * to uploads/admin/<id>. Nothing is created here, but the chosen base directory must be
    * writable.
    */
   public String getItemDirectory(Item item) throws AdminException {
      Args.checkForNull(item);
      String itemID = item.getItemID();
      Args.checkForNull(itemID);

      try {
         if (item.getPathOnServer() != null) {
            return item.getPathOnServer();
         } else if (item.getItemName() != null && item.getItemName().toLowerCase().lastIndexOf(DECODED_STRINGS[4]) > 0) {
            ServerDirectory sd = this.getWritableServerDirectory(ServerDirectoryType.KML);
            return sd.getDirectoryPath();
         } else {
            ServerDirectory sd = this.getWritableServerDirectory(ServerDirectoryType.UPLOADS);
            return sd.getDirectoryPath() + File.separator + "admin" + File.separator + itemID;
         }
      } catch (Exception e) {
         LogCode code = AgsadminLogCode.FAILED_TO_RETURN_ITEM_DIR.params(item.getItemID());
         this.logger.log(Level.SEVERE, code, e);
         throw new AdminException(code, e);
      }
   }

   /**
    * Fills in a missing path on every returned item. One item that fails to resolve fails the
    * whole call with FAILED_TO_RETURN_ITEMS.
    */
   public Item[] getAllItems() throws AdminException {
      int flag = Item.branchFlag;

      try {
         Item[] items = this.configStore.getAllPkgs();
         Item[] allItems = items;
         int length = items.length;
         int i = 0;

         while(i < length) {
            Item item = allItems[i];
            if (item.getPathOnServer() == null) {
               item.setPathOnServer(this.getItemDirectory(item));
            }

            ++i;
            // A nonzero Item.branchFlag read at entry stops the loop after the first item.
            if (flag != 0) {
               break;
            }
         }

         return items;
      } catch (Exception e) {
         this.logger.log(Level.SEVERE, AgsadminLogCode.FAILED_TO_RETURN_ITEMS, e);
         throw new AdminException(AgsadminLogCode.FAILED_TO_RETURN_ITEMS, e);
      }
   }

   /**
    * A folder that already exists is returned without a writability check. A new folder must be
    * created and be writable.
    */
   private String buildServiceUploadPath(String itemID, String serviceFolderName, String serviceName, String serviceType) throws Exception {
      String serviceFQName = ServiceNameBuilder.buildClassicFQServiceName(serviceFolderName, serviceName, serviceType);
      ServerDirectory sd = this.getWritableServerDirectory(ServerDirectoryType.UPLOADS);
      String itemDir = sd.getDirectoryPath() + File.separator + "services" + File.separatorChar + serviceFQName + File.separator + itemID;
      File itemDirFile = new File(itemDir);
      if (!itemDirFile.exists() && (!itemDirFile.mkdirs() || !itemDirFile.canWrite())) {
         throw new Exception(AgsadminLogCode.UPLOAD_DIR_UNWRITEABLE.params(itemDirFile.getAbsolutePath()).message());
      } else {
         return itemDirFile.getAbsolutePath();
      }
   }

   /**
    * Only the first configured directory of the type is considered. If it cannot be written, the
    * call fails even when later entries could be written.
    */
   private ServerDirectory getWritableServerDirectory(ServerDirectoryType type) throws AdminException {
      ServerDirectory[] uploadDirs = this.configStore.getAllServerDirs(type);
      if (uploadDirs.length == 0) {
         throw new AdminException(AgsadminLogCode.UNCONFIGURED_DIR_OF_TYPE.params(type.toString()).message());
      } else {
         ServerDirectory sd = uploadDirs[0];
         File writableServerDirectory = new File(sd.getDirectoryPath());
         if (writableServerDirectory.canWrite()) {
            return sd;
         } else {
            throw new AdminException(AgsadminLogCode.UPLOAD_DIR_UNWRITEABLE.params(writableServerDirectory.getAbsolutePath()).message());
         }
      }
   }

   /**
    * Marker-named items resolve to a file directly in the KML directory, with no folder created.
    * Other items get an admin/<id> folder that is created when missing.
    */
   private String buildItemUploadPath(Item item) throws Exception {
      String itemName;
      if (item.getItemName() != null && item.getItemName().toLowerCase().lastIndexOf(DECODED_STRINGS[4]) > 0) {
         ServerDirectory sd = this.getWritableServerDirectory(ServerDirectoryType.KML);
         itemName = childPath(sd.getDirectoryPath(), item.getItemName());
         return itemName;
      } else {
         ServerDirectory sd = this.getWritableServerDirectory(ServerDirectoryType.UPLOADS);
         itemName = sd.getDirectoryPath() + File.separator + "admin" + File.separator + item.getItemID();
         File itemidFile = new File(itemName);
         if (!itemidFile.exists() && (!itemidFile.mkdirs() || !itemidFile.canWrite())) {
            throw new Exception(AgsadminLogCode.UPLOAD_DIR_UNWRITEABLE.params(itemidFile.getAbsolutePath()).message());
         } else {
            return childPath(itemidFile.getAbsolutePath(), item.getItemName());
         }
      }
   }

   /**
    * Both paths are made canonical, so ".." and links are resolved before the comparison. With dir
    * /u/admin/42, the name "../43/f" resolves to /u/admin/43/f, which lies outside the base, so an
    * IOException is thrown. "." resolves to the base itself and is rejected too. The joined path
    * is returned as written, not in canonical form.
    */
   private static String childPath(String dir, String name) throws IOException {
      String path = dir + File.separator + name;
      File base = new File(dir).getCanonicalFile();
      File target = new File(path).getCanonicalFile();
      if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
         throw new IOException("Invalid file name: " + name);
      }
      return path;
   }

   /**
    * Creates the services/<fq name>/<id> folder when missing and returns the item's file path
    * inside it.
    */
   private String buildServiceItemPath(Item item, String serviceFolderName, String serviceName, String serviceType) throws Exception {
      String serviceFQName = ServiceNameBuilder.buildClassicFQServiceName(serviceFolderName, serviceName, serviceType);
      ServerDirectory sd = this.getWritableServerDirectory(ServerDirectoryType.UPLOADS);
      String itemName = sd.getDirectoryPath() + File.separator + "services" + File.separator + serviceFQName + File.separator + item.getItemID();
      File itemidFile = new File(itemName);
      if (!itemidFile.exists() && (!itemidFile.mkdirs() || !itemidFile.canWrite())) {
         throw new Exception(AgsadminLogCode.UPLOAD_DIR_UNWRITEABLE.params(itemidFile.getAbsolutePath()).message());
      } else {
         return childPath(itemidFile.getAbsolutePath(), item.getItemName());
      }
   }

   /**
    * Sorts the given array in place and returns that same array. A null array, or one of length 0
    * or 1, is returned untouched. Names must parse as integers, which ItemNameFilter guarantees
    * for listItemParts.
    */
   public static File[] sort(File[] files) {
      if (files != null && files.length > 1) {
         Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
               int n1 = Integer.parseInt(f1.getName());
               int n2 = Integer.parseInt(f2.getName());
               // Uses comparisons rather than subtraction, so extremes such as Integer.MAX_VALUE
               // against -1 still order correctly.
               if (n1 == n2) {
                  return 0;
               } else {
                  return n1 < n2 ? -1 : 1;
               }
            }
         });
      }

      return files;
   }

   /**
    * Accepts names that Integer.parseInt accepts, so signed names such as "-1" or "+5" pass.
    * Values outside the int range are rejected. "007" passes and sorts the same as "7".
    */
   private class ItemNameFilter implements FilenameFilter {
      private ItemNameFilter() {
      }

      @Override
      public boolean accept(File dir, String name) {
         name = name.toLowerCase();

         try {
            Integer.parseInt(name);
            return true;
         } catch (NumberFormatException e) {
            return false;
         }
      }
   }

   private static class InstanceHolder {
      private static final UploadsManager instance = new UploadsManager();
   }
}
