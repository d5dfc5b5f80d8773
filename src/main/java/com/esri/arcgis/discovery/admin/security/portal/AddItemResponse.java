package com.esri.arcgis.discovery.admin.security.portal;

/**
 * What the portal answers to an added item: the new item's id.
 */
public class AddItemResponse
{
    private String itemID = null;

    public AddItemResponse()
    {
    }

    public String getItemID()
    {
        return itemID;
    }

    public AddItemResponse setItemID(String itemID)
    {
        this.itemID = itemID;
        return this;
    }
}
