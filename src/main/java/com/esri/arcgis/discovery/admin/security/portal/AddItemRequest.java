/*
 * Holds five text fields, each null until its setter stores a value. No setter checks, trims or
 * copies its argument, so an empty or null value is kept exactly as given.
 */
package com.esri.arcgis.discovery.admin.security.portal;

/**
 * The fields of an item to add to the portal. The setters return the request, so they can be chained.
 */
public class AddItemRequest
{
    private String url = null;
    private String tags = null;
    private String title = null;
    private String type = null;
    private String description = null;

    public AddItemRequest()
    {
    }

    public String getURL()
    {
        return url;
    }

    public AddItemRequest setURL(String url)
    {
        // A later call overwrites the earlier value; setting the URL twice keeps only the second.
        this.url = url;
        // Returns this same object, not a copy, so every setter in a chain fills one request.
        return this;
    }

    public String getTags()
    {
        return tags;
    }

    public AddItemRequest setTags(String tags)
    {
        this.tags = tags;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public AddItemRequest setTitle(String title)
    {
        this.title = title;
        return this;
    }

    public String getType()
    {
        return type;
    }

    public AddItemRequest setType(String type)
    {
        this.type = type;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public AddItemRequest setDescription(String description)
    {
        this.description = description;
        return this;
    }
}
