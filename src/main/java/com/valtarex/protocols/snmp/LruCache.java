package com.valtarex.protocols.snmp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LruCache is a LinkedHashMap that removes its eldest entry once it holds more than
 * its initial capacity. With accessOrder==true a "get" moves the entry to the end of
 * the list, so the least recently used entry goes first.
 */
final class LruCache extends LinkedHashMap
{
    private final int limit;

    LruCache(int limit, float loadFactor, boolean accessOrder)
    {
        // limit is also the initial capacity of the map.
        super(limit, loadFactor, accessOrder);
        this.limit = limit;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest)
    {
        // Checked after each put; with a limit of 100 the 101st entry evicts the eldest, so size
        // never stays above limit.
        return size() > limit;
    }
}
