package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The registry of service types, their extensions and the providers services run on.
 * Service types ("ServerObjectType" elements, with their "ExtensionType" children) and providers
 * ("Provider" elements: attributes name and type, settings as name/value children of "Properties")
 * are read from the XML files of the folder "servicetypes" in the etc directory; extensions
 * registered later are added with addExtension.
 */
public class TypeManager
{
    static final String TYPES_DIR = "servicetypes";
    static final String ELEM_SERVER_OBJECT_TYPE = "ServerObjectType";
    static final String ELEM_EXTENSION_TYPE = "ExtensionType";
    static final String ELEM_PROVIDER = "Provider";
    static final String ELEM_NAME = "Name";
    static final String ELEM_INFO = "Info";
    static final String ELEM_RESOURCES = "Resources";
    static final String ELEM_PROPERTIES = "Properties";

    private static TypeManager instance = null;

    private final Map<String, ServiceTypeInfo> serviceTypes = new LinkedHashMap<String, ServiceTypeInfo>();
    // service type name -> (extension name -> extension type)
    private final Map<String, Map<String, ExtensionTypeInfo>> extensions = new LinkedHashMap<String, Map<String, ExtensionTypeInfo>>();
    private final Map<String, ProviderInfo> providers = new LinkedHashMap<String, ProviderInfo>();

    private TypeManager()
    {
    }

    public static synchronized TypeManager getTypeManager()
    {
        if (instance == null)
        {
            TypeManager typeManager = new TypeManager();
            File typesDir = new File(PathFinder.getEtcDir(false), TYPES_DIR);
            if (!typesDir.isDirectory())
                installDefaultTypes(typesDir);
            typeManager.load(typesDir);
            instance = typeManager;
        }
        return instance;
    }

    /**
     * The type manager that knows the given provider; all providers share the one registry.
     */
    public static TypeManager getTypeManager(String providerName)
    {
        return getTypeManager();
    }

    public synchronized ServiceTypeInfo getServiceTypeInfo(String typeName)
    {
        if (typeName == null)
            return null;
        return serviceTypes.get(typeName);
    }

    public synchronized ServiceTypeInfo[] getServiceTypeInfos()
    {
        return serviceTypes.values().toArray(new ServiceTypeInfo[0]);
    }

    /**
     * @param serviceType a service type name
     * @param extensionName an extension name, or null to ask about the service type alone
     * @return true if the service type is registered and, when an extension is named, has that extension
     */
    public synchronized boolean isValidTypeName(String serviceType, String extensionName)
    {
        if (serviceType == null || !serviceTypes.containsKey(serviceType))
            return false;
        if (extensionName == null)
            return true;
        Map<String, ExtensionTypeInfo> typeExtensions = extensions.get(serviceType);
        return typeExtensions != null && typeExtensions.containsKey(extensionName);
    }

    /**
     * The class id of a service type, or of one of its extensions when extensionName is not null.
     */
    public synchronized String getTypeCLSID(String serviceType, String extensionName)
    {
        if (extensionName == null)
        {
            ServiceTypeInfo info = getServiceTypeInfo(serviceType);
            return info == null ? null : info.getTypeCLSID();
        }
        Map<String, ExtensionTypeInfo> typeExtensions = extensions.get(serviceType);
        if (typeExtensions == null || !typeExtensions.containsKey(extensionName))
            return null;
        return typeExtensions.get(extensionName).getTypeCLSID();
    }

    public synchronized void addExtension(String serviceType, ExtensionTypeInfo extensionTypeInfo)
    {
        Map<String, ExtensionTypeInfo> typeExtensions = extensions.get(serviceType);
        if (typeExtensions == null)
        {
            typeExtensions = new LinkedHashMap<String, ExtensionTypeInfo>();
            extensions.put(serviceType, typeExtensions);
        }
        if (extensionTypeInfo.getParentServiceType() == null)
            extensionTypeInfo.setParentServiceType(serviceType);
        typeExtensions.put(extensionTypeInfo.getName(), extensionTypeInfo);
    }

    /**
     * The extension types that were registered from the given file.
     */
    public synchronized ExtensionTypeInfo[] getExtensionsWithinFile(String fileName)
    {
        List<ExtensionTypeInfo> found = new ArrayList<ExtensionTypeInfo>();
        for (Map<String, ExtensionTypeInfo> typeExtensions : extensions.values())
        {
            for (ExtensionTypeInfo info : typeExtensions.values())
            {
                if (fileName != null && fileName.equals(info.getFile()))
                    found.add(info);
            }
        }
        return found.toArray(new ExtensionTypeInfo[0]);
    }

    /**
     * Forgets the extension types that were registered from the given file.
     */
    public synchronized void purgeExtensions(String fileName)
    {
        for (Map<String, ExtensionTypeInfo> typeExtensions : extensions.values())
        {
            Iterator<ExtensionTypeInfo> infos = typeExtensions.values().iterator();
            while (infos.hasNext())
            {
                if (fileName != null && fileName.equals(infos.next().getFile()))
                    infos.remove();
            }
        }
    }

    public synchronized ProviderInfo getProviderInfo(String providerName)
    {
        if (providerName == null)
            return null;
        return providers.get(providerName);
    }

    /**
     * Lays down the service types that ship with the program (servicetypes.xml) in a new etc directory.
     */
    private static void installDefaultTypes(File typesDir)
    {
        try (InputStream in = TypeManager.class.getResourceAsStream("/servicetypes.xml"))
        {
            if (in != null && typesDir.mkdirs())
                Files.copy(in, new File(typesDir, "servicetypes.xml").toPath());
        }
        catch (IOException e)
        {
            // without the file no type is known, as on a machine whose types were removed
        }
    }

    private void load(File typesDir)
    {
        File[] files = typesDir.listFiles();
        if (files == null)
            return;
        for (File file : files)
        {
            if (!file.isFile() || !file.getName().toLowerCase().endsWith(".xml"))
                continue;
            Document doc;
            try
            {
                doc = XMLUtil.openXMLDocument(file.getPath());
            }
            catch (Exception e)
            {
                // a descriptor that cannot be read registers nothing
                continue;
            }
            NodeList types = doc.getElementsByTagName(ELEM_SERVER_OBJECT_TYPE);
            for (int i = 0; i < types.getLength(); i++)
            {
                Element typeElem = (Element) types.item(i);
                ServiceTypeInfo info = new ServiceTypeInfo(typeElem);
                serviceTypes.put(info.getName(), info);
                NodeList extensionElems = typeElem.getElementsByTagName(ELEM_EXTENSION_TYPE);
                for (int j = 0; j < extensionElems.getLength(); j++)
                {
                    Element extensionElem = (Element) extensionElems.item(j);
                    ExtensionTypeInfo extension = new ExtensionTypeInfo(extensionElem);
                    extension.setTypeCLSID(extensionElem.getAttribute("CLSID"));
                    extension.setLibrary(extensionElem.getAttribute("Library"));
                    addExtension(info.getName(), extension);
                }
            }
            NodeList providerElems = doc.getElementsByTagName(ELEM_PROVIDER);
            for (int i = 0; i < providerElems.getLength(); i++)
            {
                Element providerElem = (Element) providerElems.item(i);
                providers.put(providerElem.getAttribute("name"), new ProviderInfo(providerElem.getAttribute("type"),
                    childValues(providerElem, ELEM_PROPERTIES)));
            }
        }
    }

    /** The element children of the named child, as name to text; empty when there is no such child. */
    static Map<String, String> childValues(Element parent, String name)
    {
        Map<String, String> values = new LinkedHashMap<String, String>();
        Element holder = XMLUtil.getChildElement(parent, name, false);
        if (holder == null)
            return values;
        for (Node node = holder.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
                values.put(node.getNodeName(), node.getTextContent().trim());
        }
        return values;
    }
}
