package com.esri.arcgis.discovery.admin.dataspace;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Selects data items: the children of one parent item, the items of some types, or the items that
 * are (or are not) managed by a data store provider (items that name a provider).
 */
public final class DataItemFilter
{
    public enum FilterType
    {
        PARENT,
        TYPES,
        MANAGED
    }

    private final FilterType filterType;
    private final String parentPath;
    private final Set<DataItemType> types;
    private final boolean managed;

    private DataItemFilter(FilterType filterType, String parentPath, Set<DataItemType> types, boolean managed)
    {
        this.filterType = filterType;
        this.parentPath = parentPath;
        this.types = types;
        this.managed = managed;
    }

    /** Selects the items of the given types. */
    public static DataItemFilter newTypesOnlyFilter(Collection<DataItemType> types)
    {
        Set<DataItemType> set = EnumSet.noneOf(DataItemType.class);
        if (types != null)
        {
            set.addAll(types);
        }
        return new DataItemFilter(FilterType.TYPES, null, set, false);
    }

    /** Selects the items that name a provider (managed true) or that name none (managed false). */
    public static DataItemFilter newManagedFilter(boolean managed)
    {
        return new DataItemFilter(FilterType.MANAGED, null, null, managed);
    }

    public FilterType getFilterType()
    {
        return filterType;
    }

    /** The parent path of a PARENT filter, else null. */
    public String getParentPath()
    {
        return parentPath;
    }

    public boolean match(DataItem item)
    {
        if (item == null)
        {
            return false;
        }
        switch (filterType)
        {
            case PARENT:
                return parentPath != null && parentPath.equals(item.getParentPath());
            case TYPES:
                return types.contains(item.getType());
            default:
                boolean hasProvider = item.getProvider() != null && !item.getProvider().isEmpty();
                return hasProvider == managed;
        }
    }
}
