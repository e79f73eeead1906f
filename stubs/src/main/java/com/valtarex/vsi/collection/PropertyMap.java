/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. A map of named
 * properties: the filters a caller hands in and the data the backend hands back.
 */
package com.valtarex.vsi.collection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PropertyMap {

    private final Map<String, Object> m_properties = new LinkedHashMap<String, Object>();

    public void setProperty(String key, Object value) {
        m_properties.put(key, value);
    }

    public Object getProperty(String key) {
        return m_properties.get(key);
    }

    public Object get(String key) {
        return m_properties.get(key);
    }

    public boolean containsKey(String key) {
        return m_properties.containsKey(key);
    }

    /** The live key set. */
    public Set<String> getKeys() {
        return m_properties.keySet();
    }

    public boolean isEmpty() {
        return m_properties.isEmpty();
    }

    public void emptyPropertyMap() {
        m_properties.clear();
    }

    public void mergePropertyMaps(PropertyMap other) {
        m_properties.putAll(other.m_properties);
    }

    @Override
    public String toString() {
        return m_properties.toString();
    }
}
