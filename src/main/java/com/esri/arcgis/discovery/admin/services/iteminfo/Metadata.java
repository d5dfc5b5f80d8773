package com.esri.arcgis.discovery.admin.services.iteminfo;

import org.w3c.dom.Document;

/**
 * The metadata document of a service item.
 */
public class Metadata
{
    private Document document;

    public Metadata(Document document)
    {
        this.document = document;
    }

    public Document getDocument()
    {
        return document;
    }
}
