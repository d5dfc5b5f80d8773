package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A type of service, read from its "ServerObjectType" element: attributes CLSID, private,
 * configurationsLimit, maxUploadFileSize (none: no limit) and allowedUploadFileTypes; the child "Name"; the
 * name/value children of "Info" and "Properties"; and "Property" children (attributes name and
 * default) of "ObjectProperties", the properties a new service of the type starts with.
 */
public class ServiceTypeInfo
{
    private final String name;
    private final String typeCLSID;
    private final boolean isPrivate;
    private final int configurationsLimit;
    private final long maxUploadFileSize;
    private final String allowedUploadFileTypes;
    private final Map<String, String> infoProperties;
    private final Map<String, String> typeProperties;
    private final Map<String, PropertyInfo> objectProperties = new LinkedHashMap<String, PropertyInfo>();

    ServiceTypeInfo(Element element)
    {
        this.name = XMLUtil.getTextContentOfChildElement(element, TypeManager.ELEM_NAME, false);
        this.typeCLSID = element.getAttribute("CLSID");
        this.isPrivate = Boolean.parseBoolean(element.getAttribute("private"));
        String limit = element.getAttribute("configurationsLimit");
        this.configurationsLimit = limit.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(limit.trim());
        String maxSize = element.getAttribute("maxUploadFileSize");
        this.maxUploadFileSize = maxSize.isEmpty() ? -1 : Long.parseLong(maxSize.trim());
        this.allowedUploadFileTypes = element.getAttribute("allowedUploadFileTypes");
        this.infoProperties = TypeManager.childValues(element, TypeManager.ELEM_INFO);
        this.typeProperties = TypeManager.childValues(element, TypeManager.ELEM_PROPERTIES);
        Element objectProps = XMLUtil.getChildElement(element, "ObjectProperties", false);
        if (objectProps != null)
        {
            for (Element prop : XMLUtil.getChildElements(objectProps, "Property"))
            {
                String propName = prop.getAttribute("name");
                String defaultValue = prop.hasAttribute("default") ? prop.getAttribute("default") : null;
                objectProperties.put(propName, new PropertyInfo(propName, defaultValue));
            }
        }
    }

    public String getName()
    {
        return name;
    }

    String getTypeCLSID()
    {
        return typeCLSID;
    }

    public boolean isPrivate()
    {
        return isPrivate;
    }

    /**
     * How many services of this type the site may hold (Integer.MAX_VALUE when the type sets no limit).
     */
    public int getConfigurationsLimit()
    {
        return configurationsLimit;
    }

    public long getMaxUploadFileSize()
    {
        return maxUploadFileSize;
    }

    public String getAllowedUploadFileTypes()
    {
        return allowedUploadFileTypes;
    }

    public String getInfoProperty(String propertyName)
    {
        return infoProperties.get(propertyName);
    }

    public Map<String, String> getAllTypeProperties()
    {
        return typeProperties;
    }

    public Map<String, PropertyInfo> getAllObjectProperties()
    {
        return objectProperties;
    }
}
