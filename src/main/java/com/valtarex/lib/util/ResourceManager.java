package com.valtarex.lib.util;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Text resources of one bundle base name, looked up in the locales of the calling thread
 * (ThreadLocalization). A key that no bundle holds is answered with the key itself.
 */
public class ResourceManager
{
    /**
     * There is one shared manager per base name, and managers are never removed. All access goes
     * through the lock on this map.
     */
    private static final Map managers = new HashMap();

    private final String baseName;

    private ResourceManager(String baseName)
    {
        this.baseName = baseName;
    }

    public static ResourceManager getManager(String baseName)
    {
        synchronized (managers) {
            ResourceManager manager = (ResourceManager) managers.get(baseName);
            if (manager == null) {
                manager = new ResourceManager(baseName);
                managers.put(baseName, manager);
            }
            return manager;
        }
    }

    /**
     * The bundle is looked up afresh for the calling thread's locales on every call, so one
     * manager answers in each thread's own locale.
     */
    public String getString(String key)
    {
        try {
            return ThreadLocalization.getBundle(baseName).getString(key);
        }
        catch (MissingResourceException ex) {
            return key;
        }
    }
}
