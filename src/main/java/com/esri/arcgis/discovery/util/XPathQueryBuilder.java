package com.esri.arcgis.discovery.util;

/**
 * Builds simple XPath expressions: a search start, element steps and bracketed filters.
 *
 * Example: new XPathQueryBuilder(CURRENT_CONTEXT), addElement("a"), openFilter(), addFilter("@k", "=", "v"),
 * closeFilter() gives ./a[@k='v'].
 */
public class XPathQueryBuilder
{
    /** Where the search starts. */
    public enum XPathQuerySearchType
    {
        /** Direct steps from the node the query runs on. */
        CURRENT_CONTEXT(".");

        private final String prefix;

        XPathQuerySearchType(String prefix)
        {
            this.prefix = prefix;
        }
    }

    private final StringBuilder xpath = new StringBuilder();
    private boolean filterOpen = false;
    private boolean filterEmpty = true;

    public XPathQueryBuilder(XPathQuerySearchType searchType)
    {
        xpath.append(searchType.prefix);
    }

    /** Adds a step to a child element of that name. */
    public void addElement(String name)
    {
        xpath.append('/').append(name);
    }

    public void openFilter()
    {
        xpath.append('[');
        filterOpen = true;
        filterEmpty = true;
    }

    /**
     * Adds a test "name operator 'value'" (for example @key = 'x') to the open filter; several tests are
     * joined by "and".
     */
    public void addFilter(String name, String operator, String value)
    {
        if (!filterOpen)
        {
            throw new IllegalStateException("No filter is open");
        }
        if (!filterEmpty)
        {
            xpath.append(" and ");
        }
        xpath.append(name).append(operator).append(quote(value));
        filterEmpty = false;
    }

    public void closeFilter()
    {
        xpath.append(']');
        filterOpen = false;
    }

    public String toXPath()
    {
        return xpath.toString();
    }

    private static String quote(String value)
    {
        if (value.indexOf('\'') < 0)
        {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0)
        {
            return "\"" + value + "\"";
        }
        // both quote kinds: concat('..', "'", '..')
        StringBuilder sb = new StringBuilder("concat(");
        String[] parts = value.split("'", -1);
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
            {
                sb.append(", \"'\", ");
            }
            sb.append('\'').append(parts[i]).append('\'');
        }
        return sb.append(')').toString();
    }
}
