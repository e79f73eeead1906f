package com.valtarex.plugin.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Property files of the add-on, read from its resource path: getInstance("commonutil") reads
 * "&lt;resource path&gt;commonutil.properties".
 */
public class CommonUtil
{
    /**
     * The prefix is joined as it stands, so a non-empty path needs its trailing "/". While it is
     * empty, names resolve from the class path root.
     */
    private static String resourcePath = "";
    private static final Map<String, CommonUtil> instances = new HashMap<String, CommonUtil>();

    private final Properties properties;

    private CommonUtil(Properties properties)
    {
        this.properties = properties;
    }

    /**
     * The properties of a class path resource.
     */
    public static Properties load(String resource) throws IOException
    {
        // A null name is reported as a missing resource, the same way as an absent file.
        InputStream in = resource == null ? null : CommonUtil.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("no resource " + resource);
        }
        Properties properties = new Properties();
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }

    public static synchronized void setResourcePath(String path)
    {
        if (!path.equals(resourcePath)) {
            resourcePath = path;
            // Cached instances were read from the old path, so they are dropped. Instances already
            // handed out keep their old properties.
            instances.clear();
        }
    }

    public static synchronized String getResourcePath()
    {
        return resourcePath;
    }

    public static synchronized CommonUtil getInstance(String name) throws IOException
    {
        CommonUtil util = instances.get(name);
        if (util == null) {
            // A missing file throws before anything is cached, so the next call tries again.
            util = new CommonUtil(load(resourcePath + name + ".properties"));
            instances.put(name, util);
        }
        return util;
    }

    public String getProperty(String key)
    {
        return properties.getProperty(key);
    }
}
