package com.valtarex.protocols.socket;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * LruMap is a class of type LinkedHashMap that removes its eldest entry once its size reaches the
 * limit given by SSLHelper.
 * </p>
 * <p>
 * accessOrder==true, means that instead of "put" causing a move to end, "get" causes entry to move
 * to end of list.
 * </p>
 */
final class LruMap extends LinkedHashMap
{
    LruMap(int initialCapacity, float loadFactor, boolean accessOrder)
    {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) 
    {
        return size() >= SSLHelper.getRetryLimit();
    }
}
