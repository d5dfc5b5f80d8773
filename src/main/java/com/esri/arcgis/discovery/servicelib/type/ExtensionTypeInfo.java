/*
 * Holds one extension type: the constructor parses its name and three name/value maps once from
 * the XML element through TypeManager.childValues, while class id, library, parent service type
 * and source file stay null until the setters fill them. TypeManager.load sets class id and
 * library from the element's attributes, and TypeManager.addExtension sets the parent type only
 * when it is still null. The file is what TypeManager matches on to list or purge the extensions
 * registered from one file.
 */
package com.esri.arcgis.discovery.servicelib.type;

import com.esri.arcgis.discovery.util.XMLUtil;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A type of service extension, read from its "ExtensionType" element: the child "Name", and the
 * name/value children of "Info", "Resources" and "Properties". The class id, library, parent
 * service type and file it came in are set by whoever registers it.
 */
public class ExtensionTypeInfo
{
    private final String name;
    private final Map<String, String> infoProperties;
    private final Map<String, String> resourceProperties;
    private final Map<String, String> typeProperties;
    private String typeCLSID = null;
    private String library = null;
    private String parentServiceType = null;
    private String file = null;

    public ExtensionTypeInfo(Element element)
    {
        // This name is the key TypeManager.addExtension stores the type under, so a second
        // extension with the same name under one service type replaces the first.
        this.name = XMLUtil.getTextContentOfChildElement(element, TypeManager.ELEM_NAME, false);
        // Each map is empty rather than null when the element lacks that child, so the property
        // lookups below return null for unknown names instead of failing.
        this.infoProperties = TypeManager.childValues(element, TypeManager.ELEM_INFO);
        this.resourceProperties = TypeManager.childValues(element, TypeManager.ELEM_RESOURCES);
        this.typeProperties = TypeManager.childValues(element, TypeManager.ELEM_PROPERTIES);
    }

    public String getName()
    {
        return name;
    }

    public String getInfoProperty(String propertyName)
    {
        return infoProperties.get(propertyName);
    }

    public String getResourceProperty(String propertyName)
    {
        return resourceProperties.get(propertyName);
    }

    public Map<String, String> getAllTypeProperties()
    {
        return typeProperties;
    }

    public String getTypeCLSID()
    {
        return typeCLSID;
    }

    public void setTypeCLSID(String typeCLSID)
    {
        this.typeCLSID = typeCLSID;
    }

    public String getLibrary()
    {
        return library;
    }

    public void setLibrary(String library)
    {
        this.library = library;
    }

    public String getParentServiceType()
    {
        return parentServiceType;
    }

    public void setParentServiceType(String parentServiceType)
    {
        this.parentServiceType = parentServiceType;
    }

    /**
     * Package-private because only TypeManager reads it, comparing it to a file name; a null file
     * never matches.
     */
    String getFile()
    {
        return file;
    }

    public void setFile(String file)
    {
        this.file = file;
    }
}
