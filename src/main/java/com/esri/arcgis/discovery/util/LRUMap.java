package com.esri.arcgis.discovery.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most MAX_ENTRIES entries, dropping the least recently used one when full.
 * Single operations are synchronized.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V>
{
    private static final long serialVersionUID = 1L;

    /** Most entries kept. */
    private static final int MAX_ENTRIES = 1000;

    public LRUMap()
    {
        super(16, 0.75f, true);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
    {
        return size() > MAX_ENTRIES;
    }

    @Override
    public synchronized V get(Object key)
    {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value)
    {
        return super.put(key, value);
    }

    @Override
    public synchronized boolean containsKey(Object key)
    {
        return super.containsKey(key);
    }

    @Override
    public synchronized V remove(Object key)
    {
        return super.remove(key);
    }

    @Override
    public synchronized void clear()
    {
        super.clear();
    }

    @Override
    public synchronized int size()
    {
        return super.size();
    }
}
