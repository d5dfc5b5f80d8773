package com.esri.arcgis.discovery.admin.dataspace;

/**
 * The kinds of data items registered in the site's data store, each with the name it is written
 * under in the item's JSON and XML forms.
 */
public enum DataItemType
{
    /** A shared file folder. */
    FOLDER("folder"),
    /** An enterprise geodatabase. */
    EGDB("egdb"),
    /** A folder of big data files. */
    BIG_DATA_FOLDER("bigDataFolder"),
    /** A NoSQL data store. */
    NOSQL("nosql"),
    /** A stand-in item used only to search the item tree; never stored. */
    IGNORE("ignore");

    private final String name;

    DataItemType(String name)
    {
        this.name = name;
    }

    /** The name this type is written under. */
    public String getName()
    {
        return name;
    }

    /** Whether services are registered directly into items of this type (their references). */
    public boolean hasDirectReferences()
    {
        return this != IGNORE;
    }

    /** Whether an item of this type reports the total count of references to it and its children. */
    public boolean reportTotalRefCount()
    {
        return this != IGNORE;
    }

    /** The type written under the given name (case ignored), or null if there is none. */
    public static DataItemType fromName(String name)
    {
        if (name == null)
        {
            return null;
        }
        for (DataItemType type : values())
        {
            if (type.name.equalsIgnoreCase(name))
            {
                return type;
            }
        }
        return null;
    }
}
