package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The element names of a data item's XML form (DataItem.toXml/fromXml).
 */
public enum XmlNode
{
    ITEMS("items"),
    ITEM("item"),
    PATH("path"),
    TYPE("type"),
    ID("id"),
    CLIENT_PATH("clientPath"),
    REFERENCES("references"),
    REFERENCE("reference"),
    INFO("info");

    private final String name;

    XmlNode(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
