/*
 * Converts the site configuration model to and from DOM elements: clusters, cluster protocols,
 * server machines, service folders, services with their extensions, server directories and upload
 * items. Each type has one static toXML overload and one xmlTo method. The writers build elements
 * in a caller-supplied Document and append children in a fixed order. The readers find children
 * through XMLUtil helpers, getElementsByTagName or XPath, and composite types delegate to the
 * matching methods here. Many tag names come from decodeString, which decodes and caches entries
 * of a table that the static initializer builds before any method can run.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.cluster.Cluster;
import com.esri.arcgis.discovery.admin.cluster.ClusterInfo;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocol;
import com.esri.arcgis.discovery.admin.cluster.ClusterProtocolType;
import com.esri.arcgis.discovery.admin.machine.HardwareConfiguration;
import com.esri.arcgis.discovery.admin.machine.ServerMachine;
import com.esri.arcgis.discovery.admin.services.Extension;
import com.esri.arcgis.discovery.admin.services.Folder;
import com.esri.arcgis.discovery.admin.services.IsolationLevel;
import com.esri.arcgis.discovery.admin.services.LoadBalancingPolicy;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryCleanupMode;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.uploads.Item;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Manages (de)serialization of admin & server config model objects to/from XML
 * 
 */
public class XMLSerializer {

   /**
    * FIRST_VALUE through FOURTH_VALUE get their values from the string table at the end of the
    * static initializer, after ENCODED_STRINGS has been assigned.
    */
   private static final String FIRST_VALUE;

   private static final String SECOND_VALUE;

   /**
    * EMPTY_PREFIX, UNDERSCORE and EMPTY_SUFFIX are used only by computeInstancesBasedOnString,
    * where their lengths help locate the multiplier digits inside a symbolic instance count.
    */
   private static final String EMPTY_PREFIX = "";

   /**
    * Its length of one counts toward the start offset of the multiplier digits in
    * computeInstancesBasedOnString.
    */
   private static final String UNDERSCORE = "_";

   private static final String EMPTY_SUFFIX = "";

   private static final String THIRD_VALUE;

   private static final String FOURTH_VALUE;

   /**
    * MIN_PROCESSOR_INSTANCES and MAX_PROCESSOR_INSTANCES bound the physical processor count in
    * computeInstancesBasedOnString: a count of 2 becomes 4 and a count of 48 becomes 32.
    */
   private static final int MIN_PROCESSOR_INSTANCES = 4;

   private static final int MAX_PROCESSOR_INSTANCES = 32;

   /**
    * Literal tag names for the stored XML. Constants that share a literal, such as the two Type
    * names, the two IsDefault names and the several Description names, denote the same tag, so a
    * lookup under either name matches the same child.
    */
   public static final String ELEM_MACHINES = "Machines";

   public static final String ELEM_MACHINE = "Machine";

   public static final String ELEM_MACHINE_NAME = "MachineName";

   public static final String ELEM_ADMIN_URL = "AdminURL";

   public static final String ELEM_CONFIGURED_STATE = "ConfiguredState";

   /**
    * The five cluster tag names are not final and have no literal; the static initializer assigns
    * them from the string table, and the JVM finishes that initializer before any static method of
    * this class runs.
    */
   public static String ELEM_CLUSTERS;

   public static String ELEM_CLUSTER;

   public static String ELEM_CLUSTER_NAME;

   public static String ELEM_MACHINE_NAMES;

   public static String ELEM_CLUSTER_PROTOCOL;

   public static final String ELEM_CLUSTER_PROT_TYPE = "Type";

   public static final String ELEM_UDP_MCAST_PORT = "MulticastPort";

   public static final String ELEM_UDP_MCAST_ADDRESS = "MulticastAddress";

   public static final String ELEM_TCP_CLUSTER_PORT = "TCPClusterPort";

   public static final String ELEM_SERVICES = "Services";

   public static final String ELEM_SERVICE = "Service";

   public static final String ELEM_PROPERTIES = "Properties";

   public static final String ELEM_SERVICE_NAME = "ServiceName";

   public static final String ELEM_PRIVATE = "Private";

   public static final String ELEM_SERVICE_TYPE = "Type";

   public static final String ELEM_CAPABILITIES = "Capabilities";

   public static final String ELEM_LOAD_BALANCING = "LoadBalancing";

   public static final String ELEM_MIN_INSTANCES_PER_NODE = "MinInstancesPerNode";

   public static final String ELEM_MAX_INSTANCES_PER_NODE = "MaxInstancesPerNode";

   /**
    * Unlike its neighbours, this tag name starts with a lower-case letter.
    */
   public static final String ELEM_MAX_INSTANCES_PER_CTXT = "instancesPerContainer";

   public static final String ELEM_MAX_WAIT_TIME = "MaxWaitTime";

   public static final String ELEM_MAX_IDLE_TIME = "MaxIdleTime";

   public static final String ELEM_MAX_USAGE_TIME = "MaxUsageTime";

   public static final String ELEM_MAX_UPLOAD_FILE_SIZE = "MaxUploadFileSize";

   public static final String ELEM_RECYCLE_INTERVAL = "RecycleInterval";

   public static final String ELEM_DESCRIPTION = "Description";

   public static final String ELEM_EXTENSIONS = "Extensions";

   public static final String ELEM_FOLDERS = "Folders";

   public static final String ELEM_FOLDER = "Folder";

   public static final String ELEM_FOLDER_NAME = "FolderName";

   public static final String ELEM_FOLDER_DESCRIPTION = "Description";

   public static final String ELEM_FOLDER_WEB_ENCRYPTED = "WebEncrypted";

   public static final String ELEM_FOLDER_ISDEFAULT = "IsDefault";

   public static final String ELEM_SERVICE_ISDEFAULT = "IsDefault";

   public static final String ELEM_ISOLATION_LEVEL = "IsolationLevel";

   public static final String ELEM_MANAGES = "Manages";

   public static final String ELEM_START_AUTO = "StartAutomatically";

   public static final String ELEM_DATASETS = "DataSets";

   public static final String ELEM_FRAMEWORK_PROPS = "FrameworkProperties";

   public static final String ELEM_DATASET = "DataSet";

   public static final String ELEM_DATASET_NAME = "DataSetName";

   public static final String ELEM_THUMBNAIL = "Thumbnail";

   public static final String ELEM_PROVIDER = "Provider";

   public static final String ELEM_ITEMINFO = "ItemInfo";

   public static final String ELEM_ITEMINFO_DESCRIPTION = "Description";

   public static final String ELEM_ITEMINFO_SUMMARY = "Summary";

   public static final String ELEM_ITEMINFO_TAGS = "Tags";

   public static final String ELEM_ITEMINFO_TAG = "Tag";

   public static final String ELEM_ITEMINFO_ACCESS = "AccessInformation";

   public static final String ELEM_EXTENSION = "Extension";

   public static final String ELEM_TYPE_NAME = "TypeName";

   public static final String ELEM_ENABLED = "Enabled";

   public static final String ELEM_SERVER_DIRS = "Directories";

   public static final String ELEM_SERVER_DIR = "Directory";

   public static final String ELEM_SERVER_DIR_NAME = "Name";

   public static final String ELEM_PHYSICAL_PATH = "PhysicalPath";

   public static final String ELEM_VIRTUAL_PATH = "VirtualPath";

   public static final String ELEM_DIR_TYPE = "DirectoryType";

   public static final String ELEM_CLEANUP_MODE = "CleanupMode";

   public static final String ELEM_MAX_FILE_AGE = "MaxFileAge";

   public static final String ELEM_ITEMS = "Items";

   public static final String ELEM_ITEM = "Item";

   public static final String ELEM_ITEM_ID = "ItemID";

   public static final String ELEM_PATH_ON_SERVER = "PathOnServer";

   public static final String ELEM_ITEM_DATE = "Date";

   public static final String ELEM_ITEM_NAME = "ItemName";

   public static final String ELEM_ITEM_DESC = "Description";

   public static final String ELEM_COMMITTED = "Committed";

   public static final String ELEM_EVENTS = "Events";

   public static final String ELEM_EVENT = "Event";

   public static final String ELEM_PUBLISHED_DATE = "PublishedDate";

   public static final String ELEM_TITLE = "Title";

   public static final String ELEM_AUTHOR = "Author";

   public static final String ELEM_LINK = "Link";

   /**
    * ENCODED_STRINGS holds the encoded table entries that the static initializer builds.
    * DECODED_STRINGS, sized the same, caches each entry at the same index once decodeString has
    * decoded it.
    */
   private static final String[] ENCODED_STRINGS;

   private static final String[] DECODED_STRINGS;

   /**
    * Converts a Cluster config model object to XML.
    * @param cluster Config model representation of a Cluster in a site.
    * @param doc Source document to be used for creating child XML elements.
    * @return XML content for a given Cluster config model object.
    * @throws Exception if XML creation or transformation fails.
    */
   public static Element toXML(Cluster cluster, Document doc) throws Exception
   {
      // Args.checkForNull rejects a null cluster and a null document before any element is built.
      Args.checkForNull(new Object[]{cluster});
      Args.checkForNull(new Object[]{doc});

      // The root element carries no text; its children follow in the order cluster name, machine
      // list, protocol.
      Element clusterElem = XMLUtil.createElement(doc, ELEM_CLUSTER, null);
      int[] iArray = ConfigStoreFactory.b();
      Element childElem = null;

      childElem = XMLUtil.createElement(doc, ELEM_CLUSTER_NAME, cluster.getClusterInfo().getClusterName());
      clusterElem.appendChild(childElem);

      // The wrapper element holds one child per machine name, in the iteration order of
      // getMachines(); an empty machine collection still writes an empty wrapper.
      Element machinesElem = XMLUtil.createElement(doc, decodeString(-16797, 9664), null);
      Element machineElem = null;
      for(String name : cluster.getMachines())
      {
         machineElem = XMLUtil.createElement(doc, decodeString(-16866, 10206), name);
         machinesElem.appendChild(machineElem);
         if(iArray == null)
            break;
      }
      clusterElem.appendChild(machinesElem);

      // Delegates to the ClusterProtocol overload, which returns null for any protocol type other
      // than UDP_MULTICAST or TCP.
      childElem = toXML(cluster.getClusterInfo().getProtocol(), doc);
      clusterElem.appendChild(childElem);

      return clusterElem;
   }

   /**
    * Converts a ClusterProtocol config model object to XML.
    * @param proto Config model representation of a ClusterProtocol in a site.
    * @param doc Source document to be used for creating child XML elements.
    * @return XML content for a given ClusterProtocol config model object, or
    * null if the protocol type is not supported.
    * @throws Exception if XML creation or transformation fails.
    */
   public static Element toXML(ClusterProtocol proto, Document doc)
   throws
      Exception
   {
      // There is no null check here: a null proto fails with NullPointerException at getType(),
      // and the catch below rethrows it.
      Element protElem = XMLUtil.createElement(doc, ELEM_CLUSTER_PROTOCOL, null);

      try
      {
         // The type child holds the enum's toString text, which xmlToClusterProtocol turns back
         // with ClusterProtocolType.valueOf, so the two must stay matched.
         protElem.appendChild(XMLUtil.createElement(doc, decodeString(-16843, 22884), proto.getType().toString()));

         // Each protocol writes only its own settings: UDP multicast writes address then port, TCP
         // writes just its port. Ports are written as decimal text, so 4000 becomes "4000".
         if(proto.getType() == ClusterProtocolType.UDP_MULTICAST)
         {
            protElem.appendChild(XMLUtil.createElement(doc, decodeString(-16817, -21332), proto.getUDPMcastAddress()));
            protElem.appendChild(XMLUtil.createElement(doc, decodeString(-16850, -21882), String.valueOf(proto.getUDPMcastPort())));
         }
         else if(proto.getType() == ClusterProtocolType.TCP)
            protElem.appendChild(XMLUtil.createElement(doc, decodeString(-16819, -15872), String.valueOf(proto.getTCPClusterPort())));
         else
            return null;
      }
      catch(Exception e)
      {
         // wrapException returns its argument, so the caller receives the original exception type
         // from inside the try block.
         throw wrapException(e);
      }

      return protElem;
   }

   /**
    * Converts a Server machine config model object to XML.
    * @param machine Config model representation of a ServerMachine in a site.
    * @param doc Source document to be used for creating child XML elements.
    * @return XML content for a given Server machine config model object.
    * @throws Exception if XML creation or transformation fails.
    */
   public static Element toXML(ServerMachine machine, Document doc)
   throws
      Exception
   {
      // Only the machine is null-checked; doc is used directly.
      Args.checkForNull(new Object[]{machine});
      int[] iArray = ConfigStoreFactory.b();

      // Children are written in the order machine name, admin URL, configured state.
      Element machineElem = XMLUtil.createElement(doc, decodeString(-16820, -19326), null);
      Element childElem = null;

      childElem = XMLUtil.createElement(doc, decodeString(-16863, 26932), machine.getMachineName());
      machineElem.appendChild(childElem);

      try
      {
         // The admin URL is required: when it is null, no state is written and control falls
         // through to the exception after the try block.
         if(machine.getAdminURL() != null)
         {
            childElem = XMLUtil.createElement(doc, decodeString(-16855, -1415), machine.getAdminURL());
            machineElem.appendChild(childElem);

            if(iArray != null)
            {
               // getConfiguredState() must be non-null here; a NullPointerException from
               // toString() is rethrown unchanged by the catch.
               childElem = XMLUtil.createElement(doc, decodeString(-16891, -9126), machine.getConfiguredState().toString());
               machineElem.appendChild(childElem);
               // The only normal exit; every other path ends at the throw below.
               return machineElem;
            }
         }
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }

      // Reached whenever the try block ends without returning, including the null admin URL case;
      // the message comes from NULL_ADMSVCURL_ERROR.
      throw wrapException(new Exception(AgsadminLogCode.NULL_ADMSVCURL_ERROR.message()));
   }

   /**
    * Creates a Server machine config model object from XML.
    * @param machineElem XML content that represents a Server machine in the site.
    * @return Server machine config model object with its machine name, admin URL
    * and configured state set.
    * @throws Exception if XML parsing fails.
    */
   public static ServerMachine xmlToServerMachine(Element machineElem)
   throws
      Exception
   {
      Args.checkForNull(new Object[]{machineElem});

      // The machine name read here becomes the constructor argument; the admin URL and state are
      // set afterwards.
      String name = XMLUtil.getTextContentOfChildElement(machineElem, decodeString(-16866, 10206), false);
      ServerMachine machine = new ServerMachine(name);

      machine.setAdminURL(XMLUtil.getTextContentOfChildElement(machineElem, decodeString(-16839, 10508), false));
      // State.valueOf needs the exact constant name. A missing element or unknown text makes it
      // throw (NullPointerException for null, IllegalArgumentException otherwise), and the
      // exception propagates to the caller.
      machine.setConfiguredState(State.valueOf(XMLUtil.getTextContentOfChildElement(machineElem, decodeString(-16826, 13478), false)));

      return machine;
   }

   /**
    * Creates a Cluster config model object from XML.
    * @param clusterElem XML content that represents a Cluster in the site.
    * @return Cluster config model object with its name, list of machines 
    * in the Cluster, and its associated ClusterProtocol configuration
    * properties set.
    * @throws Exception if XML parsing fails.
    */
   public static Cluster xmlToCluster(Element clusterElem)
   throws
      Exception
   {
      Args.checkForNull(new Object[]{clusterElem});

      // The name is read under ELEM_CLUSTER_NAME, the same field toXML(Cluster) writes with, so
      // reader and writer always agree on this tag.
      String name = XMLUtil.getTextContentOfChildElement(clusterElem, ELEM_CLUSTER_NAME, false);
      Cluster cluster = new Cluster(new ClusterInfo(name));
      Object obj = null;

      int[] iArray = ConfigStoreFactory.b();
      // getElementsByTagName searches all descendants, not just direct children, and only the
      // first match is used as the machine list.
      NodeList machinesNL = clusterElem.getElementsByTagName(decodeString(-16796, 13510));
      try
      {
         if(machinesNL != null && machinesNL.getLength() > 0)
         {
            // Each machine element's whole text content becomes one machine name added to the
            // cluster, in document order.
            NodeList machineNL = ((Element) machinesNL.item(0)).getElementsByTagName(decodeString(-16866, 10206));
            Element machineElem = null;
            for(int i=0; i<machineNL.getLength(); i++)
            {
               machineElem = (Element) machineNL.item(i);
               cluster.addMachine(machineElem.getTextContent());
               if(iArray == null)
                  break;
            }
         }
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }

      // The XPath is a table prefix followed by ELEM_CLUSTER_PROTOCOL, evaluated relative to
      // clusterElem. NODE mode returns the first matching node or null.
      obj = XMLUtil.runXPathQuery(decodeString(-16884, -4996) + ELEM_CLUSTER_PROTOCOL, clusterElem, XPathConstants.NODE);
      try
      {
         // With no protocol element, the ClusterInfo keeps the protocol its constructor set. An
         // unsupported type makes xmlToClusterProtocol return null, and that null is then stored.
         if(obj != null && obj instanceof Node)
         {
            ClusterProtocol proto = XMLSerializer.xmlToClusterProtocol((Element) obj);
            cluster.getClusterInfo().setProtocol(proto);
         }
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }

      return cluster;
   }

   /**
    * Creates a ClusterProtocol config model object from XML.
    * @param clusterProtElem XML content that represents a cluster network 
    * protocol configuration in the site.
    * @return ClusterProtocol config model object, or null if the protocol
    * type is not supported.
    * @throws Exception if XML parsing fails.
    */
   public static ClusterProtocol xmlToClusterProtocol(Element clusterProtElem)
   throws
      Exception
   {
      // The element must be non-null, and its type child must hold a ClusterProtocolType constant
      // name; otherwise valueOf throws before any protocol is built.
      String type = XMLUtil.getTextContentOfChildElement(clusterProtElem, decodeString(-16843, 22884), false);
      ClusterProtocolType protoType = ClusterProtocolType.valueOf(type);
      ClusterProtocol proto = new ClusterProtocol(protoType);

      try
      {
         // The reads mirror toXML(ClusterProtocol): address and port for UDP multicast, the port
         // alone for TCP.
         if(protoType == ClusterProtocolType.UDP_MULTICAST)
         {
            String mcastAddress = XMLUtil.getTextContentOfChildElement(clusterProtElem, decodeString(-16888, -13452), false);
            proto.setUDPMcastAddress(mcastAddress);

            String portStr = XMLUtil.getTextContentOfChildElement(clusterProtElem, decodeString(-16780, 6958), false);
            // Integer.parseInt rejects missing or non-numeric text, such as "" or "40a0", with
            // NumberFormatException, which the catch rethrows unchanged.
            proto.setUDPMcastPort(Integer.parseInt(portStr));
         }
         else if(protoType == ClusterProtocolType.TCP)
         {
            String port = XMLUtil.getTextContentOfChildElement(clusterProtElem, decodeString(-16802, 19559), false);
            // The TCP port follows the same parsing rule as the multicast port.
            proto.setTCPClusterPort(Integer.parseInt(port));
         }
         else
            return null;
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }

      return proto;
   }

   /**
    * Converts a GIS service's folder config model object to XML.
    * @param folder Config model representation of the folder a GIS service 
    * resides in within the site.
    * @param doc Source document to be used for creating child XML elements.
    * @return XML content for a given service folder config model object.
    * @throws Exception if XML creation or transformation fails.
    */
   public static Element toXML(Folder folder, Document doc)
   throws
      Exception
   {
      // There are no null checks, so a null folder fails at getName(). Children are name,
      // description, web-encryption flag and default flag; String.valueOf writes the flags as
      // "true" or "false".
      Element folderElem = XMLUtil.createElement(doc, decodeString(-16849, -5522), null);
      Element childElem = null;

      childElem = XMLUtil.createElement(doc, decodeString(-16825, 15457), folder.getName());
      folderElem.appendChild(childElem);

      childElem = XMLUtil.createElement(doc, decodeString(-16828, 19806), folder.getDescription());
      folderElem.appendChild(childElem);

      childElem = XMLUtil.createElement(doc, decodeString(-16833, 14941), String.valueOf(folder.isWebEncrypted()));
      folderElem.appendChild(childElem);

      childElem = XMLUtil.createElement(doc, decodeString(-16769, 23471), String.valueOf(folder.isDefault()));
      folderElem.appendChild(childElem);

      return folderElem;
   }

   /**
    * Creates a Service's Folder config model object from XML.
    * @param folderElem XML content that represents the relationship between 
    * a GIS service and the folder structure in the site.
    * @return Service Folder config model object with its name, description,
    * web encryption and default flags set as per the XML passed in.
    * @throws Exception if XML parsing fails.
    */
   public static Folder xmlToFolder(Element folderElem)
   throws
      Exception
   {
      // The folder name is the constructor argument; the description and both flags are set
      // afterwards.
      String name = XMLUtil.getTextContentOfChildElement(folderElem, decodeString(-16895, 10872), false);
      Folder folder = new Folder(name);

      String desc = XMLUtil.getTextContentOfChildElement(folderElem, decodeString(-16828, 19806), false);
      folder.setDescription(desc);

      String isWebEncrypted = XMLUtil.getTextContentOfChildElement(folderElem, decodeString(-16877, 25624), false);
      // Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
      // misspelled flag reads as false.
      folder.setWebEncrypted(Boolean.parseBoolean(isWebEncrypted));

      String isDefault = XMLUtil.getTextContentOfChildElement(folderElem, decodeString(-16896, -20968), false);
      try
      {
         // The default flag is applied only when its element is present, so an absent element
         // leaves whatever the Folder constructor set.
         if(isDefault != null)
            folder.setIsDefault(Boolean.parseBoolean(isDefault));
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }
      return folder;
   }

   /**
    * Converts a GIS service config model object to XML.
    * @param service Config model representation of a GIS service in a site.
    * @param doc Source document to be used for creating child XML elements.
    * @return XML content for a given Service config model object.
    * @throws Exception if XML creation or transformation fails.
    */
   public static Element toXML(Service service, Document doc)
   throws
      Exception
   {
      int[] iArray = ConfigStoreFactory.b();
      // The service and the document are null-checked before any element is built.
      Args.checkForNull(new Object[]{service});
      Args.checkForNull(new Object[]{doc});

      Element serviceElem = XMLUtil.createElement(doc, decodeString(-16790, -12902), null);
      Element childElem = null;

      try
      {
         // Name, description, type and provider are written first. The provider element is left
         // out entirely when getProvider() returns null.
         childElem = XMLUtil.createElement(doc, decodeString(-16784, 21635), service.getName());
         serviceElem.appendChild(childElem);
         childElem = XMLUtil.createElement(doc, decodeString(-16828, 19806), service.getDescription());
         serviceElem.appendChild(childElem);
         childElem = XMLUtil.createElement(doc, decodeString(-16882, -19136), service.getType());
         serviceElem.appendChild(childElem);
         if(service.getProvider() != null)
         {
            childElem = XMLUtil.createElement(doc, decodeString(-16837, -17845), service.getProvider());
            serviceElem.appendChild(childElem);
         }
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }

      // A null configured state still produces the element, with null passed to
      // XMLUtil.createElement as its text.
      State state = service.getConfiguredState();
      String stateAsString = null;
      if(state != null)
         stateAsString = state.toString();
      childElem = XMLUtil.createElement(doc, decodeString(-16826, 13478), stateAsString);
      serviceElem.appendChild(childElem);

      childElem = XMLUtil.createElement(doc, decodeString(-16836, -19294), service.getCapabilities());
      serviceElem.appendChild(childElem);
      // The cluster name uses ELEM_CLUSTER_NAME, the same tag used inside a cluster element.
      childElem = XMLUtil.createElement(doc, ELEM_CLUSTER_NAME, service.getClusterName());
      serviceElem.appendChild(childElem);
      // String.valueOf writes the numeric settings as decimal text, so a max wait time of 60
      // becomes "60". xmlToService reads min and max instances through
      // computeInstancesBasedOnString and the rest with parseInt or parseLong.
      childElem = XMLUtil.createElement(doc, decodeString(-16840, -25386), String.valueOf(service.getMinInstancesPerNode()));
      serviceElem.appendChild(childElem);
      childElem = XMLUtil.createElement(doc, decodeString(-16880, -22483), String.valueOf(service.getMaxInstancesPerNode()));
      serviceElem.appendChild(childElem);
      childElem = XMLUtil.createElement(doc, decodeString(-16774, 20077), String.valueOf(service.getMaxInstancesPerCtxt()));
      serviceElem.appendChild(childElem);
      childElem = XMLUtil.createElement(doc, decodeString(-16846, 23127), String.valueOf(service.getMaxWaitTime()));
      serviceElem.appendChild(childElem);
      childElem = XMLUtil.createElement(doc, decodeString(-16832, 1156), String.valueOf(service.getMaxIdleTime()));
      serviceElem.appendChild(childElem);
      childElem = XMLUtil.createElement(doc, decodeString(-16844, 22748), String.valueOf(service.getMaxUsageTime()));
      serviceElem.appendChild(childElem);
      childElem = XMLUtil.createElement(doc, decodeString(-16778, -11323), String.valueOf(service.getMaxUploadFileSize()));
      serviceElem.appendChild(childElem);
      childElem = XMLUtil.createElement(doc, decodeString(-16824, 1283), String.valueOf(service.getRecycleInterval()));
      serviceElem.appendChild(childElem);
      // Policy and isolation level are written with toString(), and xmlToService reads them with
      // valueOf, so the text must be the enum constant name. Both getters must return non-null.
      childElem = XMLUtil.createElement(doc, decodeString(-16847, -26296), service.getLoadBalancingPolicy().toString());
      serviceElem.appendChild(childElem);
      childElem = XMLUtil.createElement(doc, decodeString(-16803, 12365), service.getIsolationLevel().toString());
      serviceElem.appendChild(childElem);

      // The properties wrapper is attached to the service element before it is filled.
      Element properties = XMLUtil.createElement(doc, decodeString(-16788, 19735), null);
      serviceElem.appendChild(properties);
      Map<String,String> serviceProperties = service.getServiceProperties();
      for(String key : serviceProperties.keySet())
      {
         // Each property key becomes a tag name with its first letter upper-cased, so maxRecords
         // becomes MaxRecords; xmlToService lower-cases it back. An empty key makes setCharAt(0,
         // ...) throw StringIndexOutOfBoundsException.
         StringBuilder sb = new StringBuilder(key);
         sb.setCharAt(0,Character.toUpperCase(sb.charAt(0)));
         String value = serviceProperties.get(key);
         Element childEl = XMLUtil.createElement(doc, sb.toString(), value);
         properties.appendChild(childEl);
         if(iArray == null)
            break;
      }

      // toXML(Extension) serializes each extension. The map key itself is not written; the
      // extension's own type is written inside its element and is used as the key when reading.
      Element extensionsElem = XMLUtil.createElement(doc, decodeString(-16806, -28794), null);
      serviceElem.appendChild(extensionsElem);
      Map<String,Extension> extensions = service.getAllExtensions();
      for(String type : extensions.keySet())
      {
         Element exElem = XMLSerializer.toXML(extensions.get(type), doc);
         extensionsElem.appendChild(exElem);
         if(iArray == null)
            break;
      }

      // Each data set name becomes the text of its own child element, in the iteration order of
      // getAllDataSets().
      Element datasetsElem = XMLUtil.createElement(doc, decodeString(-16860, -7401), null);
      serviceElem.appendChild(datasetsElem);
      Element dsElem = null;
      for(String name : service.getAllDataSets())
      {
         dsElem = XMLUtil.createElement(doc, decodeString(-16861, 10748), name);
         datasetsElem.appendChild(dsElem);
         if(iArray == null)
            break;
      }

      try
      {
         if(AgsadminLogCode.b() == null)
            ConfigStoreFactory.b(new int[3]);
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }

      return serviceElem;
   }

   /**
    * Converts an XML representation of a GIS service to a config model object.
    * @param serviceElem XML content that represents a GIS service 
    * (of a given type) in the site.
    * @return Service config model object.
    * @throws Exception if XML parsing fails.
    */
   public static Service xmlToService(Element serviceElem)
   throws
      Exception
   {
      Args.checkForNull(new Object[]{serviceElem});
      int[] iArray = ConfigStoreFactory.b();
      // The type child is read first because the Service constructor needs it and every extension
      // parsed below receives it.
      String type = XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16843, 22884), false);
      Service service = new Service(type);

      service.setName(XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16893, -18686), false));
      service.setDescription(XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16828, 19806), false));
      // The provider, private flag, default flag, cluster name and optional numeric settings are
      // applied only when their element exists, so absent elements leave the Service's own values
      // in place.
      String provider = XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16783, -22963), false);
      try
      {
         if(provider != null)
            service.setProvider(provider);
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }
      String isPrivate = XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16873, -125), false);
      try
      {
         // The private flag becomes true only when the text equals a table string, ignoring case;
         // any other text sets it false.
         if(isPrivate != null)
            service.setPrivate(isPrivate.equalsIgnoreCase(decodeString(-16782, -19808)));
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }

      // The configured state is mandatory: valueOf throws on missing or unknown text, as in
      // xmlToServerMachine.
      service.setConfiguredState(State.valueOf(XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16826, 13478), false)));

      String isDefault = XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16896, -20968), false);
      try
      {
         if(isDefault != null)
            service.setIsDefault(Boolean.parseBoolean(isDefault));
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }

      service.setCapabilities(XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16836, -19294), false));

      String clusterName = XMLUtil.getTextContentOfChildElement(serviceElem, ELEM_CLUSTER_NAME, false);
      try
      {
         if(clusterName != null)
            service.setClusterName(clusterName);
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }

      // Min and max instances go through computeInstancesBasedOnString, so they may be plain
      // numbers or one of the symbolic forms it accepts; a missing element yields 0.
      service.setMinInstancesPerNode(computeInstancesBasedOnString(XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16777, -22584), false)));
      service.setMaxInstancesPerNode(computeInstancesBasedOnString(XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16792, 8156), false)));

      String maxInstancesPerCtxtStr = XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16841, -21276), false);
      try
      {
         // Each parse failure, a NumberFormatException, is rethrown unchanged by its catch, and
         // the partly filled Service is discarded.
         if(maxInstancesPerCtxtStr != null)
            service.setMaxInstancesPerCtxt(Integer.parseInt(maxInstancesPerCtxtStr));
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }
      String maxWaitTime = XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16879, 4743), false);
      try
      {
         // Times and upload size are parsed as long, while the container count and recycle
         // interval are parsed as int, matching the setter types.
         if(maxWaitTime != null)
            service.setMaxWaitTime(Long.parseLong(maxWaitTime));
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }
      String maxIdleTime = XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16823, 32507), false);
      try
      {
         if(maxIdleTime != null)
            service.setMaxIdleTime(Long.parseLong(maxIdleTime));
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }
      String maxUsageTime = XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16771, 27370), false);
      try
      {
         if(maxUsageTime != null)
            service.setMaxUsageTime(Long.parseLong(maxUsageTime));
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }
      String maxUploadFileSize = XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16776, 31341), false);
      try
      {
         if(maxUploadFileSize != null)
            service.setMaxUploadFileSize(Long.parseLong(maxUploadFileSize));
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }
      String recycleInterval = XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16856, -12244), false);
      try
      {
         if(recycleInterval != null)
            service.setRecycleInterval(Integer.parseInt(recycleInterval));
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }

      String lbPolicy = XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16886, 7785), false);
      // Policy and isolation level must be enum constant names. They are not inside try blocks,
      // but their exceptions propagate to the caller the same way.
      if(lbPolicy != null)
         service.setLoadBalancingPolicy(LoadBalancingPolicy.valueOf(lbPolicy));
      String iLevel = XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16791, 32608), false);
      if(iLevel != null)
         service.setIsolationLevel(IsolationLevel.valueOf(iLevel));
      String managesStr = XMLUtil.getTextContentOfChildElement(serviceElem, decodeString(-16848, 14700), false);
      if(managesStr != null)
      {
         // The managed-services list is comma-separated and split without trimming: "a,b" adds a
         // and b, "a, b" adds a and " b", and an empty string adds one empty entry.
         String[] managesChoices = managesStr.split(",");
         for(String mc : managesChoices)
         {
            service.addManagedService(mc);
            if(iArray == null)
            {
               AgsadminLogCode.b(new String[4]);
               break;
            }      
         }
      }

      // Service properties come from an XPath node-set. Each node name gets its first letter
      // lower-cased, reversing toXML, so MaxRecords becomes maxRecords, and its text content
      // becomes the value.
      Object obj = XMLUtil.runXPathQuery(decodeString(-16865, 27976), serviceElem, XPathConstants.NODESET);
      if(obj instanceof NodeList)
      {
         NodeList propsNL = (NodeList) obj;
         for(int i=0; i<propsNL.getLength(); i++)
         {
            StringBuilder sb = new StringBuilder(propsNL.item(i).getNodeName());
            sb.setCharAt(0, Character.toLowerCase(sb.charAt(0)));
            String value = propsNL.item(i).getTextContent();
            service.setServiceProperty(sb.toString(), value);
            if(iArray == null)
               break;
         }
      }

      // Extension nodes are parsed with the parent type, and each is added under the type read
      // from its own element.
      obj = XMLUtil.runXPathQuery(decodeString(-16801, 20422), serviceElem, XPathConstants.NODESET);
      if(obj instanceof NodeList)
      {
         NodeList extsNL = (NodeList) obj;
         for(int i=0; i<extsNL.getLength(); i++)
         {
            try
            {
               // Only element nodes are parsed here, so whitespace text between extension elements
               // is skipped; the cast to Element relies on this check.
               if(extsNL.item(i).getNodeType() == Node.ELEMENT_NODE || iArray == null)
               {
                  Extension ext = XMLSerializer.xmlToServiceExtension((Element) extsNL.item(i), type);
                  service.addExtension(ext.getType(), ext);
               }
            }
            catch(Exception e)
            {
               throw wrapException(e);
            }
            if(iArray == null)
               break;
         }
      }

      obj = XMLUtil.runXPathQuery(decodeString(-16822, -3497), serviceElem, XPathConstants.NODESET);
      if(obj instanceof NodeList)
      {
         NodeList dataSetsNL = (NodeList) obj;
         for(int i=0; i<dataSetsNL.getLength(); i++)
         {
            try
            {
               // Each data set element's text content is added as one data set name.
               if(dataSetsNL.item(i).getNodeType() == Node.ELEMENT_NODE || iArray == null)
                  service.addDataSet(dataSetsNL.item(i).getTextContent());
            }
            catch(Exception e)
            {
               throw wrapException(e);
            }
            if(iArray == null)
               break;
         }
      }

      obj = XMLUtil.runXPathQuery(decodeString(-16890, -12966), serviceElem, XPathConstants.NODESET);
      if(obj instanceof NodeList)
      {
         NodeList frameworkPropsNL = (NodeList) obj;
         for(int i=0; i<frameworkPropsNL.getLength(); i++)
         {
            try
            {
               // Framework property names keep their case as written, unlike service and extension
               // properties, whose first letter is toggled.
               if(frameworkPropsNL.item(i).getNodeType() == Node.ELEMENT_NODE || iArray == null)
                  service.setFrameworkProperty(frameworkPropsNL.item(i).getNodeName(), frameworkPropsNL.item(i).getTextContent());
            }
            catch(Exception e)
            {
               throw wrapException(e);
            }
            if(iArray == null)
               break;
         }
      }

      // The item info node is looked up once, and four child texts are read from it. The tags come
      // from a separate query that collects the text of every matching tag child.
      obj = XMLUtil.runXPathQuery(decodeString(-16867, -27078), serviceElem, XPathConstants.NODE);
      service.setItemInfoDescription(XMLUtil.getTextContentOfChildElement((Node) obj, 
         decodeString(-16828, 19806), false));
      service.setItemInfoSummary(XMLUtil.getTextContentOfChildElement((Node) obj, 
         decodeString(-16821, -27963), false));
      service.setItemInfoAccessInformation(XMLUtil.getTextContentOfChildElement((Node) obj, 
         decodeString(-16887, 27704), false));
      service.setItemInfoThumbnailFile(XMLUtil.getTextContentOfChildElement((Node) obj, 
         decodeString(-16881, 9201), false));
      obj = XMLUtil.runXPathQuery(decodeString(-16868, 227), serviceElem, XPathConstants.NODE);
      service.setItemInfoTags(XMLUtil.getTextContentOfChildElements((Element) obj, 
         decodeString(-16875, -1472)));

      return service;
   }

   /**
    * Converts an Extension config model object to XML.
    * @param extension Config model representation of a GIS service Extension in a site.
    * @param doc Source document to be used for creating child XML elements.
    * @return XML content for a given Extension config model object.
    * @throws Exception if XML creation or transformation fails.
    */
   public static Element toXML(Extension extension, Document doc)
   throws
      Exception
   {
      int[] iArray = ConfigStoreFactory.b();
      Args.checkForNull(new Object[]{extension});
      Args.checkForNull(new Object[]{doc});

      // Children are the extension type, the enabled flag as "true" or "false", the capabilities
      // and a properties wrapper.
      Element exElem = XMLUtil.createElement(doc, decodeString(-16892, -11200), null);
      Element childElem = null;

      childElem = XMLUtil.createElement(doc, decodeString(-16835, 31542), extension.getType());
      exElem.appendChild(childElem);
      childElem = XMLUtil.createElement(doc, decodeString(-16785, 22892), String.valueOf(extension.isEnabled()));
      exElem.appendChild(childElem);
      childElem = XMLUtil.createElement(doc, decodeString(-16845, 30847), extension.getCapabilities());
      exElem.appendChild(childElem);

      Element properties = XMLUtil.createElement(doc, decodeString(-16862, -31027), null);
      exElem.appendChild(properties);
      Map<String,String> extensionProperties = extension.getExtensionProperties();
      for(String key : extensionProperties.keySet())
      {
         // Keys are capitalized as for service properties, so an empty key also throws
         // StringIndexOutOfBoundsException here.
         StringBuilder sb = new StringBuilder(key);
         sb.setCharAt(0,Character.toUpperCase(sb.charAt(0)));
         String value = extensionProperties.get(key);
         Element childEl = XMLUtil.createElement(doc, sb.toString(), value);
         properties.appendChild(childEl);
         if(iArray == null)
            break;
      }

      return exElem;
   }

   /**
    * Creates a Service's Extension config model object from XML.
    * @param exElem XML content that represents a GIS service extension in the site.
    * @param serviceType Parent service's type.
    * @return Extension config model object.
    * @throws Exception if XML parsing fails.
    */
   public static Extension xmlToServiceExtension(Element exElem, final String serviceType)
   throws
      Exception
   {
      Args.checkForNull(new Object[]{exElem});
      int[] iArray = ConfigStoreFactory.b();

      // The extension's own type is read from its element, while serviceType ties it to the parent
      // service; both go to the constructor.
      String name = XMLUtil.getTextContentOfChildElement(exElem, decodeString(-16804, 14601), false);
      Extension extension = new Extension(serviceType, name);

      extension.setCapabilities(XMLUtil.getTextContentOfChildElement(exElem, decodeString(-16836, -19294), false));
      String enabled = XMLUtil.getTextContentOfChildElement(exElem, decodeString(-16773, 16140), false);
      // Boolean.valueOf returns true only for "true" ignoring case, so a missing element gives
      // false.
      extension.setEnabled(Boolean.valueOf(enabled));

      Object obj = XMLUtil.runXPathQuery(decodeString(-16853, 16336), exElem, XPathConstants.NODESET);
      if(obj instanceof NodeList)
      {
         NodeList propsNL = (NodeList) obj;
         for(int i=0; i<propsNL.getLength(); i++)
         {
            Node propNode = propsNL.item(i);
            try
            {
               // Only element nodes become properties. Each name's first letter is lower-cased, so
               // FeatureLimit becomes featureLimit, and the node's text content is the value.
               if(propNode.getNodeType() == Node.ELEMENT_NODE || iArray == null)
               {
                  StringBuilder sb = new StringBuilder(propNode.getNodeName());
                  sb.setCharAt(0, Character.toLowerCase(sb.charAt(0)));
                  extension.setExtensionProperty(sb.toString(), propNode.getTextContent());
               }
            }
            catch(Exception e)
            {
               throw wrapException(e);
            }
            if(iArray == null)
               break;
         }
      }

      return extension;
   }

   /**
    * Converts a ServerDirectory config model object to XML.
    * @param dir Config model representation of a server directory in a site.
    * @param doc Source document to be used for creating child XML elements.
    * @return XML content for a given ServerDirectory config model object.
    * @throws Exception if XML creation or transformation fails.
    */
   public static Element toXML(ServerDirectory dir, Document doc)
   throws
      Exception
   {
      Args.checkForNull(new Object[]{dir});
      Args.checkForNull(new Object[]{doc});

      Element dirElem = XMLUtil.createElement(doc, decodeString(-16889, 29605), null);
      Element childElem = null;

      try
      {
         // Name, physical path and virtual path are trimmed before writing, so "  d1 " is stored
         // as "d1". A null name, path, type or cleanup mode fails with NullPointerException, which
         // is rethrown unchanged.
         childElem = XMLUtil.createElement(doc, decodeString(-16854, -4419), dir.getName().trim());
         dirElem.appendChild(childElem);

         childElem = XMLUtil.createElement(doc, decodeString(-16872, 29578), dir.getDirectoryPath().trim());
         dirElem.appendChild(childElem);

         childElem = XMLUtil.createElement(doc, decodeString(-16787, -6743), dir.getDirectoryType().toString());
         dirElem.appendChild(childElem);

         childElem = XMLUtil.createElement(doc, decodeString(-16842, 1759), dir.getCleanupMode().toString());
         dirElem.appendChild(childElem);

         // Max file age is written as decimal text, so 3600 becomes "3600", which
         // xmlToServerDirectory parses back with Long.parseLong.
         childElem = XMLUtil.createElement(doc, decodeString(-16834, 14624), String.valueOf(dir.getMaxFileAge()));
         dirElem.appendChild(childElem);

         // The virtual path and the description are optional and omitted when null; the
         // description is written untrimmed.
         if(dir.getVirtualPath() != null)
         {
            childElem = XMLUtil.createElement(doc, decodeString(-16859, 17665), dir.getVirtualPath().trim());
            dirElem.appendChild(childElem);
         }
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }

      try
      {
         if(dir.getDescription() != null)
         {
            childElem = XMLUtil.createElement(doc, decodeString(-16828, 19806), dir.getDescription());
            dirElem.appendChild(childElem);
         }
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }

      return dirElem;
   }

   /**
    * Converts an XML representation of a server directory to a config model object.
    * @param dirElem XML content that represents a server directory in the site.
    * @return ServerDirectory config model object.
    * @throws Exception if XML parsing fails.
    */
   public static ServerDirectory xmlToServerDirectory(Element dirElem)
   throws
      Exception
   {
      Args.checkForNull(new Object[]{dirElem});

      // All child texts are read up front; only the physical path and the directory type are
      // required.
      String name = XMLUtil.getTextContentOfChildElement(dirElem, decodeString(-16876, -32400), false);
      String physPath = XMLUtil.getTextContentOfChildElement(dirElem, decodeString(-16789, 23235), false);
      String dirType = XMLUtil.getTextContentOfChildElement(dirElem, decodeString(-16786, 26281), false);
      String virtualPath = XMLUtil.getTextContentOfChildElement(dirElem, decodeString(-16851, 2309), false);
      String desc = XMLUtil.getTextContentOfChildElement(dirElem, decodeString(-16828, 19806), false);
      String cleanupMode = XMLUtil.getTextContentOfChildElement(dirElem, decodeString(-16779, 2236), false);
      String maxFileAge = XMLUtil.getTextContentOfChildElement(dirElem, decodeString(-16829, -9801), false);

      try
      {
         // A missing physical path or type raises an exception whose message, built from
         // MISSING_XML_ELEMS, names both elements.
         if(physPath == null || dirType == null)
            throw new Exception(AgsadminLogCode.MISSING_XML_ELEMS.params(decodeString(-16872, 29578), decodeString(-16787, -6743)).message());
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }
      // The name may be null here. The type must be a ServerDirectoryType constant name, or
      // valueOf throws.
      ServerDirectory dir = new ServerDirectory(name, physPath, ServerDirectoryType.valueOf(dirType));
      try
      {
         if(desc != null)
            dir.setDescription(desc);
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }
      try
      {
         if(virtualPath != null)
            dir.setVirtualPath(virtualPath);
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }

      try
      {
         // The cleanup mode must be a ServerDirectoryCleanupMode constant name, and the max file
         // age must parse as long; each is set only when present.
         if(cleanupMode != null)
            dir.setCleanupMode(ServerDirectoryCleanupMode.valueOf(cleanupMode));
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }

      try
      {
         if(maxFileAge != null)
            dir.setMaxFileAge(Long.parseLong(maxFileAge));
      }
      catch(Exception e)
      {
         throw wrapException(e);
      }

      return dir;
   }

   /**
    * Converts a Uploads data store Item config model object to XML.
    * @param pkgItem Config model representation of an Item 
    * resource in a Uploads data store in a site.
    * @param doc Source document to be used for creating child XML elements.
    * @return XML content for a given Item config model object.
    * @throws Exception if XML creation or transformation fails.
    */
   public static Element toXML(Item pkgItem, Document doc)
   throws
      Exception
   {
      Args.checkForNull(new Object[]{pkgItem});
      Args.checkForNull(new Object[]{doc});

      // Children are item name, ID, date, description, path on server and committed flag. Only the
      // item and the document are null-checked; field values are passed through as they are.
      Element itemElem = XMLUtil.createElement(doc, decodeString(-16775, 27260), null);
      Element childElem = null;

      childElem = XMLUtil.createElement(doc, decodeString(-16800, 22930), pkgItem.getItemName());
      itemElem.appendChild(childElem);

      childElem = XMLUtil.createElement(doc, decodeString(-16831, -26163), pkgItem.getItemID());
      itemElem.appendChild(childElem);

      // The date is written with String.valueOf, so a date of 1500 is stored as "1500", which
      // xmlToPackageItem reads back with Long.parseLong.
      childElem = XMLUtil.createElement(doc, decodeString(-16798, -22476), String.valueOf(pkgItem.getDate()));
      itemElem.appendChild(childElem);

      childElem = XMLUtil.createElement(doc, decodeString(-16827, 31969), pkgItem.getDescription());
      itemElem.appendChild(childElem);

      childElem = XMLUtil.createElement(doc, decodeString(-16871, -20843), pkgItem.getPathOnServer());
      itemElem.appendChild(childElem);

      childElem = XMLUtil.createElement(doc, decodeString(-16795, 3466), String.valueOf(pkgItem.isCommitted()));
      itemElem.appendChild(childElem);

      return itemElem;
   }

   /**
    * Creates a Uploads data store Item config model object from XML.
    * @param itemElem XML content that represents a resource in a Uploads data store 
    * in the site.
    * @return Uploads data store Item config model object.
    * @throws Exception if XML parsing fails.
    */
   public static Item xmlToPackageItem(Element itemElem)
   throws
      Exception
   {
      Args.checkForNull(new Object[]{itemElem});

      String itemID = XMLUtil.getTextContentOfChildElement(itemElem, decodeString(-16883, -18846), false);
      String itemName = XMLUtil.getTextContentOfChildElement(itemElem, decodeString(-16793, 18457), false);
      String desc = XMLUtil.getTextContentOfChildElement(itemElem, decodeString(-16828, 19806), false);
      String date = XMLUtil.getTextContentOfChildElement(itemElem, decodeString(-16818, 31422), false);
      String committed = XMLUtil.getTextContentOfChildElement(itemElem, decodeString(-16772, -29134), false);
      String pathOnServer = XMLUtil.getTextContentOfChildElement(itemElem, decodeString(-16894, 25428), false);

      // Unlike the other readers, this one builds the Item empty and sets every field afterwards,
      // passing on whatever value each lookup returned.
      Item pkgItem = new Item();
      pkgItem.setItemID(itemID);
      long dateLong = 0;
      try
      {
         // Dates written by toXML(Item) are plain numbers and parse here directly.
         dateLong = Long.parseLong(date);
      }
      catch(Exception e)
      {
         // Text that is not a long is tried against a date pattern from the table.
         // SimpleDateFormat.parse returns a Date whose getTime() gives milliseconds since the
         // epoch.
         SimpleDateFormat sdf = new SimpleDateFormat(decodeString(-16878, -12045));
         try
         {
            dateLong = sdf.parse(date).getTime();
         }
         catch(ParseException pe)
         {/*ignore this, cannot parse date.*/}
      }
      // When neither format matches, the ParseException is ignored and the date stays 0, the
      // epoch.
      pkgItem.setDate(dateLong);
      pkgItem.setItemName(itemName);
      pkgItem.setDescription(desc);
      // Committed is true only for "true" ignoring case; a missing element gives false.
      pkgItem.setCommitted(Boolean.parseBoolean(committed));
      pkgItem.setPathOnServer(pathOnServer);

      return pkgItem;
   }

   /**
    * method to compute number of instances based on the string input.
    * @param instancesString String holding the instance count setting.
    * @return number of instances to be started
    */
   public static int computeInstancesBasedOnString(String instancesString){
      int[] iArray = ConfigStoreFactory.b();
      // A null input returns this initial 0.
      int minInstances = 0;
      // availableProcessors counts the processors available to the JVM; the second branch below
      // uses the physical count from HardwareConfiguration instead.
      int numCores = Runtime.getRuntime().availableProcessors();
      if(instancesString != null){
         // Each test searches the upper-cased input for a table string. This first branch scales
         // the processor count by a multiplier taken from the input.
         if(instancesString.toUpperCase().contains(decodeString(-16857, -7393))){
            int multiplier = 1;
            if(instancesString.toUpperCase().contains(EMPTY_PREFIX)){
               //get the multiplier
               int startCount = decodeString(-16794, -26606).length() + decodeString(-16869, 27155).length() + UNDERSCORE.length();
               int endCount = instancesString.length() - ( EMPTY_SUFFIX.length() + "}".length() );
               // The multiplier digits start after an offset equal to the lengths of two table
               // strings plus the underscore, and end before EMPTY_SUFFIX and the closing brace.
               // parseInt throws NumberFormatException if that span is not a number.
               multiplier = Integer.parseInt(instancesString.substring(startCount,endCount));
            }
            // With a multiplier of 2 on a machine reporting 8 processors, this yields 16.
            minInstances = multiplier*numCores;
            if(iArray != null)
               return minInstances;
         }
         if(instancesString.toUpperCase().contains(decodeString(-16830, 9653))|| 
            instancesString.toUpperCase().contains(decodeString(-16852, 10398))){
            // The physical processor count is clamped to the range MIN_PROCESSOR_INSTANCES to
            // MAX_PROCESSOR_INSTANCES: 2 gives 4, 12 gives 12 and 48 gives 32.
            minInstances = Math.min(Math.max(MIN_PROCESSOR_INSTANCES, 
               HardwareConfiguration.getInstance().getPhysicalProcessorCount()), 
               MAX_PROCESSOR_INSTANCES);
            if(iArray != null)
               return minInstances;
         }
         // Any other text must be a plain integer, so "3" gives 3; otherwise a
         // NumberFormatException propagates to the caller.
         minInstances = Integer.parseInt(instancesString);
      }
      return minInstances;
   }

   /**
    * Returns the given exception unchanged.
    */
   private static Exception wrapException(Exception elemtoexception){
      // Every catch block in this class throws this return value, so callers receive the exception
      // type raised inside the try.
      return elemtoexception;
   }

   /**
    * Decodes (and caches) the string table entry selected by the given keys.
    */
   private static String decodeString(int key1, int key2) {
      // The low 16 bits of key1 XOR 0xBE2E give the table index: key1 = -16797 (0xFFFFBE63) gives
      // 0x4D, index 77. An index past the 117 slots would throw ArrayIndexOutOfBoundsException.
      int deckey = (key1 ^ 0xFFFFBE2E) & 0xFFFF;
      // An entry the static initializer left null decodes to the empty string and is not cached.
      if (ENCODED_STRINGS[deckey] == null)
         return "";
      // Each entry is decoded once and then served from DECODED_STRINGS on later calls.
      if (DECODED_STRINGS[deckey] == null) {
         char[] enstring = ENCODED_STRINGS[deckey].toCharArray();
         int startkey;
         // The low byte of the entry's first char selects a start value from a fixed table with
         // one case per byte value.
         switch (enstring[0] & 0xFF) {
            case 0:
               startkey = 199;
               break;
            case 1:
               startkey = 114;
               break;
            case 2:
               startkey = 232;
               break;
            case 3:
               startkey = 212;
               break;
            case 4:
               startkey = 35;
               break;
            case 5:
               startkey = 98;
               break;
            case 6:
               startkey = 159;
               break;
            case 7:
               startkey = 221;
               break;
            case 8:
               startkey = 145;
               break;
            case 9:
               startkey = 88;
               break;
            case 10:
               startkey = 169;
               break;
            case 11:
               startkey = 209;
               break;
            case 12:
               startkey = 64;
               break;
            case 13:
               startkey = 128;
               break;
            case 14:
               startkey = 84;
               break;
            case 15:
               startkey = 251;
               break;
            case 16:
               startkey = 141;
               break;
            case 17:
               startkey = 192;
               break;
            case 18:
               startkey = 21;
               break;
            case 19:
               startkey = 240;
               break;
            case 20:
               startkey = 213;
               break;
            case 21:
               startkey = 210;
               break;
            case 22:
               startkey = 225;
               break;
            case 23:
               startkey = 155;
               break;
            case 24:
               startkey = 172;
               break;
            case 25:
               startkey = 1;
               break;
            case 26:
               startkey = 110;
               break;
            case 27:
               startkey = 117;
               break;
            case 28:
               startkey = 205;
               break;
            case 29:
               startkey = 87;
               break;
            case 30:
               startkey = 73;
               break;
            case 31:
               startkey = 38;
               break;
            case 32:
               startkey = 27;
               break;
            case 33:
               startkey = 37;
               break;
            case 34:
               startkey = 81;
               break;
            case 35:
               startkey = 107;
               break;
            case 36:
               startkey = 122;
               break;
            case 37:
               startkey = 5;
               break;
            case 38:
               startkey = 109;
               break;
            case 39:
               startkey = 105;
               break;
            case 40:
               startkey = 56;
               break;
            case 41:
               startkey = 33;
               break;
            case 42:
               startkey = 126;
               break;
            case 43:
               startkey = 168;
               break;
            case 44:
               startkey = 178;
               break;
            case 45:
               startkey = 194;
               break;
            case 46:
               startkey = 39;
               break;
            case 47:
               startkey = 244;
               break;
            case 48:
               startkey = 173;
               break;
            case 49:
               startkey = 247;
               break;
            case 50:
               startkey = 214;
               break;
            case 51:
               startkey = 86;
               break;
            case 52:
               startkey = 16;
               break;
            case 53:
               startkey = 181;
               break;
            case 54:
               startkey = 19;
               break;
            case 55:
               startkey = 151;
               break;
            case 56:
               startkey = 222;
               break;
            case 57:
               startkey = 253;
               break;
            case 58:
               startkey = 154;
               break;
            case 59:
               startkey = 238;
               break;
            case 60:
               startkey = 22;
               break;
            case 61:
               startkey = 252;
               break;
            case 62:
               startkey = 52;
               break;
            case 63:
               startkey = 227;
               break;
            case 64:
               startkey = 164;
               break;
            case 65:
               startkey = 175;
               break;
            case 66:
               startkey = 165;
               break;
            case 67:
               startkey = 69;
               break;
            case 68:
               startkey = 26;
               break;
            case 69:
               startkey = 239;
               break;
            case 70:
               startkey = 29;
               break;
            case 71:
               startkey = 180;
               break;
            case 72:
               startkey = 58;
               break;
            case 73:
               startkey = 111;
               break;
            case 74:
               startkey = 176;
               break;
            case 75:
               startkey = 237;
               break;
            case 76:
               startkey = 44;
               break;
            case 77:
               startkey = 133;
               break;
            case 78:
               startkey = 24;
               break;
            case 79:
               startkey = 171;
               break;
            case 80:
               startkey = 17;
               break;
            case 81:
               startkey = 3;
               break;
            case 82:
               startkey = 217;
               break;
            case 83:
               startkey = 96;
               break;
            case 84:
               startkey = 233;
               break;
            case 85:
               startkey = 226;
               break;
            case 86:
               startkey = 59;
               break;
            case 87:
               startkey = 80;
               break;
            case 88:
               startkey = 231;
               break;
            case 89:
               startkey = 34;
               break;
            case 90:
               startkey = 177;
               break;
            case 91:
               startkey = 223;
               break;
            case 92:
               startkey = 119;
               break;
            case 93:
               startkey = 99;
               break;
            case 94:
               startkey = 70;
               break;
            case 95:
               startkey = 243;
               break;
            case 96:
               startkey = 250;
               break;
            case 97:
               startkey = 95;
               break;
            case 98:
               startkey = 183;
               break;
            case 99:
               startkey = 163;
               break;
            case 100:
               startkey = 127;
               break;
            case 101:
               startkey = 94;
               break;
            case 102:
               startkey = 207;
               break;
            case 103:
               startkey = 51;
               break;
            case 104:
               startkey = 131;
               break;
            case 105:
               startkey = 68;
               break;
            case 106:
               startkey = 166;
               break;
            case 107:
               startkey = 116;
               break;
            case 108:
               startkey = 28;
               break;
            case 109:
               startkey = 77;
               break;
            case 110:
               startkey = 18;
               break;
            case 111:
               startkey = 121;
               break;
            case 112:
               startkey = 190;
               break;
            case 113:
               startkey = 11;
               break;
            case 114:
               startkey = 162;
               break;
            case 115:
               startkey = 228;
               break;
            case 116:
               startkey = 220;
               break;
            case 117:
               startkey = 41;
               break;
            case 118:
               startkey = 157;
               break;
            case 119:
               startkey = 218;
               break;
            case 120:
               startkey = 174;
               break;
            case 121:
               startkey = 185;
               break;
            case 122:
               startkey = 160;
               break;
            case 123:
               startkey = 216;
               break;
            case 124:
               startkey = 53;
               break;
            case 125:
               startkey = 48;
               break;
            case 126:
               startkey = 142;
               break;
            case 127:
               startkey = 76;
               break;
            case 128:
               startkey = 124;
               break;
            case 129:
               startkey = 249;
               break;
            case 130:
               startkey = 211;
               break;
            case 131:
               startkey = 167;
               break;
            case 132:
               startkey = 90;
               break;
            case 133:
               startkey = 20;
               break;
            case 134:
               startkey = 123;
               break;
            case 135:
               startkey = 36;
               break;
            case 136:
               startkey = 47;
               break;
            case 137:
               startkey = 23;
               break;
            case 138:
               startkey = 14;
               break;
            case 139:
               startkey = 112;
               break;
            case 140:
               startkey = 62;
               break;
            case 141:
               startkey = 224;
               break;
            case 142:
               startkey = 189;
               break;
            case 143:
               startkey = 113;
               break;
            case 144:
               startkey = 61;
               break;
            case 145:
               startkey = 31;
               break;
            case 146:
               startkey = 148;
               break;
            case 147:
               startkey = 139;
               break;
            case 148:
               startkey = 146;
               break;
            case 149:
               startkey = 206;
               break;
            case 150:
               startkey = 215;
               break;
            case 151:
               startkey = 89;
               break;
            case 152:
               startkey = 229;
               break;
            case 153:
               startkey = 102;
               break;
            case 154:
               startkey = 158;
               break;
            case 155:
               startkey = 191;
               break;
            case 156:
               startkey = 79;
               break;
            case 157:
               startkey = 135;
               break;
            case 158:
               startkey = 108;
               break;
            case 159:
               startkey = 161;
               break;
            case 160:
               startkey = 42;
               break;
            case 161:
               startkey = 65;
               break;
            case 162:
               startkey = 147;
               break;
            case 163:
               startkey = 144;
               break;
            case 164:
               startkey = 15;
               break;
            case 165:
               startkey = 25;
               break;
            case 166:
               startkey = 129;
               break;
            case 167:
               startkey = 93;
               break;
            case 168:
               startkey = 100;
               break;
            case 169:
               startkey = 10;
               break;
            case 170:
               startkey = 143;
               break;
            case 171:
               startkey = 43;
               break;
            case 172:
               startkey = 198;
               break;
            case 173:
               startkey = 13;
               break;
            case 174:
               startkey = 118;
               break;
            case 175:
               startkey = 49;
               break;
            case 176:
               startkey = 137;
               break;
            case 177:
               startkey = 132;
               break;
            case 178:
               startkey = 208;
               break;
            case 179:
               startkey = 204;
               break;
            case 180:
               startkey = 156;
               break;
            case 181:
               startkey = 115;
               break;
            case 182:
               startkey = 54;
               break;
            case 183:
               startkey = 57;
               break;
            case 184:
               startkey = 71;
               break;
            case 185:
               startkey = 200;
               break;
            case 186:
               startkey = 97;
               break;
            case 187:
               startkey = 219;
               break;
            case 188:
               startkey = 235;
               break;
            case 189:
               startkey = 187;
               break;
            case 190:
               startkey = 8;
               break;
            case 191:
               startkey = 186;
               break;
            case 192:
               startkey = 46;
               break;
            case 193:
               startkey = 45;
               break;
            case 194:
               startkey = 170;
               break;
            case 195:
               startkey = 74;
               break;
            case 196:
               startkey = 82;
               break;
            case 197:
               startkey = 32;
               break;
            case 198:
               startkey = 255;
               break;
            case 199:
               startkey = 153;
               break;
            case 200:
               startkey = 138;
               break;
            case 201:
               startkey = 0;
               break;
            case 202:
               startkey = 6;
               break;
            case 203:
               startkey = 254;
               break;
            case 204:
               startkey = 152;
               break;
            case 205:
               startkey = 203;
               break;
            case 206:
               startkey = 67;
               break;
            case 207:
               startkey = 182;
               break;
            case 208:
               startkey = 104;
               break;
            case 209:
               startkey = 201;
               break;
            case 210:
               startkey = 63;
               break;
            case 211:
               startkey = 202;
               break;
            case 212:
               startkey = 72;
               break;
            case 213:
               startkey = 150;
               break;
            case 214:
               startkey = 195;
               break;
            case 215:
               startkey = 75;
               break;
            case 216:
               startkey = 30;
               break;
            case 217:
               startkey = 12;
               break;
            case 218:
               startkey = 230;
               break;
            case 219:
               startkey = 241;
               break;
            case 220:
               startkey = 184;
               break;
            case 221:
               startkey = 101;
               break;
            case 222:
               startkey = 179;
               break;
            case 223:
               startkey = 242;
               break;
            case 224:
               startkey = 7;
               break;
            case 225:
               startkey = 106;
               break;
            case 226:
               startkey = 83;
               break;
            case 227:
               startkey = 60;
               break;
            case 228:
               startkey = 2;
               break;
            case 229:
               startkey = 140;
               break;
            case 230:
               startkey = 85;
               break;
            case 231:
               startkey = 196;
               break;
            case 232:
               startkey = 234;
               break;
            case 233:
               startkey = 248;
               break;
            case 234:
               startkey = 91;
               break;
            case 235:
               startkey = 197;
               break;
            case 236:
               startkey = 40;
               break;
            case 237:
               startkey = 92;
               break;
            case 238:
               startkey = 9;
               break;
            case 239:
               startkey = 188;
               break;
            case 240:
               startkey = 50;
               break;
            case 241:
               startkey = 136;
               break;
            case 242:
               startkey = 246;
               break;
            case 243:
               startkey = 149;
               break;
            case 244:
               startkey = 236;
               break;
            case 245:
               startkey = 125;
               break;
            case 246:
               startkey = 193;
               break;
            case 247:
               startkey = 103;
               break;
            case 248:
               startkey = 130;
               break;
            case 249:
               startkey = 4;
               break;
            case 250:
               startkey = 134;
               break;
            case 251:
               startkey = 120;
               break;
            case 252:
               startkey = 66;
               break;
            case 253:
               startkey = 245;
               break;
            case 254:
               startkey = 55;
               break;
            // Only byte value 255 reaches this branch, since the cases cover 0 through 254.
            default:
               startkey = 78;
               break;
         }
         // Two running keys come from key2. This one is the low byte minus the start value,
         // wrapped into 0..255, so a low byte of 16 with start value 35 gives 16 - 35 + 256 = 237.
         int endkey = (key2 & 0xFF) - startkey;
         if (endkey < 0) {
            endkey += 256;
         }
         // The second key is bits 8 to 15 of key2 minus the same start value. It overwrites
         // startkey, so it must be computed after the line above has used the original start
         // value.
         startkey = ((key2 & 0xFFFF) >>> 8) - startkey;
         if (startkey < 0) {
            startkey += 256;
         }
         // Even positions use the first key and odd positions the second. After each XOR the key
         // is rotated right by 3 within 8 bits and mixed with the char just produced, so each char
         // depends on earlier chars of the same parity, and the loop must run front to back.
         for (int i = 0; i < enstring.length; i++) {
            if ((i % 2) == 0) {
               enstring[i] ^= endkey;
               // For a key of 9 (0b00001001), the rotation gives 33 (0b00100001) before the XOR
               // with the decoded char and the 0xFF mask.
               endkey = ((endkey >>> 3) | (endkey << 5)) ^ enstring[i];
               endkey &= 0xFF;
            } 
            else {
               enstring[i] ^= startkey;
               startkey = ((startkey >>> 3) | (startkey << 5)) ^ enstring[i];
               startkey &= 0xFF;
            }
         }
         // Interning lets equal decoded strings share one instance, and caching skips the decode
         // on every later call for this index.
         DECODED_STRINGS[deckey] = new String(enstring).intern();
      }
      return DECODED_STRINGS[deckey];
   }

   static {
      // Builds the encoded table from two parts. Each part is a run of chunks; every chunk after
      // the first is preceded by its length, and the first chunk's length is set before the loop
      // (13 for the first part, 14 for the second).
      String[] dstArr = new String[117];
      int dIndex = 0;
      String encstr = "";
      int len = encstr.length();
      int chunk = 13;
      int xorBase = 57;
      boolean lastPart = false;
      int i = -1;
      // the table is stored as length-prefixed chunks in two parts
      while (len > 0) {
         i++;
         // A chunk runs from index i for chunk chars. Because i starts at -1 and is incremented
         // first, the first chunk of the first part covers indexes 0 to 12.
         char[] chunkval = encstr.substring(i, i + chunk).toCharArray();
         int pos = 0;
         do {
            int mask;
            // Each char is XORed with xorBase XOR a mask that cycles every seven positions:
            // position 0 of the first part uses 57 ^ 74 = 115, and position 7 reuses mask 74.
            switch (pos % 7) {
               case 0:
                  mask = 74;
                  break;
               case 1:
                  mask = 11;
                  break;
               case 2:
                  mask = 59;
                  break;
               case 3:
                  mask = 3;
                  break;
               case 4:
                  mask = 109;
                  break;
               case 5:
                  mask = 112;
                  break;
               default:
                  mask = 127;
                  break;
            }
            chunkval[pos] ^= (xorBase ^ mask);
            pos++;
         } while (pos < chunkval.length);
         // Chunks are stored in order, so the k-th chunk across both parts becomes table index k.
         // More than 117 chunks would overflow dstArr, and fewer leave trailing null entries,
         // which decodeString turns into empty strings.
         dstArr[dIndex++] = new String(chunkval).intern();
         i += chunk;
         // The char right after a chunk gives the next chunk's length, and the loop's i++ steps
         // over it: after the chunk at 0 to 12, index 13 holds the length and the next chunk
         // starts at 14.
         if (i < len) {
            chunk = encstr.charAt(i);
            continue;
         }
         // Once the second part is consumed the loop ends; otherwise the state is reset for the
         // second part, with its own first length and xorBase.
         if (lastPart) {
            break;
         }
         encstr = "";
         len = encstr.length();
         chunk = 14;
         xorBase = 13;
         i = -1;
         lastPart = true;
      }
      // The table must be assigned before the decodeString calls below, which index into it.
      ENCODED_STRINGS = dstArr;
      // Sized like the encoded table, so one index from decodeString addresses both arrays.
      DECODED_STRINGS = new String[117];
      // These fields are assigned last because decodeString needs both arrays in place; the public
      // ELEM_CLUSTER fields get their tag names here.
      SECOND_VALUE = decodeString(-16799, -22412);
      FOURTH_VALUE = decodeString(-16838, 18305);
      THIRD_VALUE = decodeString(-16870, 14629);
      FIRST_VALUE = decodeString(-16770, -25397);
      ELEM_CLUSTERS = decodeString(-16864, 17089);
      ELEM_CLUSTER = decodeString(-16885, 15485);
      ELEM_CLUSTER_NAME = decodeString(-16874, 20942);
      ELEM_MACHINE_NAMES = decodeString(-16858, 8904);
      ELEM_CLUSTER_PROTOCOL = decodeString(-16781, -4575);
   }
}
