package com.valtarex.plugin.common.utils;

import java.io.IOException;
import java.util.Properties;

/**
 * The metadata file of the add-on (dsviewmetadata.properties), read from the class path when
 * first asked.
 */
public class PropertiesUtil
{
    private static String resourceFileName;
    private static Properties properties;

    /**
     * A new name drops the cached properties so the next read reloads them. The same name keeps
     * the cache.
     */
    public static synchronized void setResourceFileName(String fileName)
    {
        if (!fileName.equals(resourceFileName)) {
            resourceFileName = fileName;
            properties = null;
        }
    }

    public static synchronized String getProperty(String key) throws IOException
    {
        if (properties == null) {
            // Loaded on the first read after the name is set or changed.
            properties = CommonUtil.load(resourceFileName);
        }
        // A missing key gives null.
        return properties.getProperty(key);
    }
}
