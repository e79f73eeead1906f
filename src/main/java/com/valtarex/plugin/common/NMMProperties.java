package com.valtarex.plugin.common;

import com.valtarex.plugin.common.exception.application.ApplicationException;
import com.valtarex.plugin.common.utils.CommonUtil;

import java.io.IOException;
import java.util.Properties;

/**
 * The add-on's own properties (e.g. "models", "models.codes"), read from the class path resource
 * named by setResourceFileName.
 */
public class NMMProperties
{
    private static String resourceFileName;
    private static NMMProperties instance;

    private final Properties properties;

    private NMMProperties(Properties properties)
    {
        this.properties = properties;
    }

    /**
     * A different name drops the cached instance, so the next getInstance loads the new file,
     * while the same name keeps the cache. A null fileName throws NullPointerException.
     */
    public static synchronized void setResourceFileName(String fileName)
    {
        if (!fileName.equals(resourceFileName)) {
            resourceFileName = fileName;
            instance = null;
        }
    }

    public static synchronized NMMProperties getInstance() throws ApplicationException
    {
        // After a failed load the instance stays null, so the next call tries again.
        if (instance == null) {
            try {
                instance = new NMMProperties(CommonUtil.load(resourceFileName));
            } catch (IOException ex) {
                throw new ApplicationException("no add-on properties " + resourceFileName, ex);
            }
        }
        return instance;
    }

    /**
     * @throws ApplicationException when the key is not set
     */
    public String getProperty(String key) throws ApplicationException
    {
        String value = properties.getProperty(key);
        // Only an absent key throws; an empty value counts as set.
        if (value == null) {
            throw new ApplicationException("add-on property " + key + " is not set");
        }
        return value;
    }
}
