package com.valtarex.plugin.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes the name/value pairs an entity carries under "AvctExtendedProperties".
 */
public class ExtendedPropertiesHelper
{
    /**
     * Created eagerly. The helper holds no state.
     */
    private static ExtendedPropertiesHelper instance = new ExtendedPropertiesHelper();

    private ExtendedPropertiesHelper()
    {
    }

    public static ExtendedPropertiesHelper getInstance()
    {
        return instance;
    }

    /**
     * Creates the property map on first use. A second value for the same name replaces the first.
     */
    public void addPropertyInMemory(Map entity, String name, String value)
    {
        Map properties = (Map) entity.get("AvctExtendedProperties");
        if (properties == null) {
            properties = new HashMap();
            entity.put("AvctExtendedProperties", properties);
        }
        properties.put(name, value);
    }

    public String getProperty(Map entity, String name)
    {
        Map properties = (Map) entity.get("AvctExtendedProperties");
        // Gives null when there is no property map or no such name.
        return properties == null ? null : (String) properties.get(name);
    }
}
