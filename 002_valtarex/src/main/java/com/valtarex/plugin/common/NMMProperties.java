package com.valtarex.plugin.common;

import com.valtarex.plugin.common.exception.application.ApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The add-on's own properties (e.g. "models", "models.codes"), read from the class path resource
 * named by setResourceFileName.
 */
public class NMMProperties
{
    private static String resourceFileName;
    private static NMMProperties instance;

    private final Properties properties = new Properties();

    private NMMProperties()
    {
    }

    public static synchronized void setResourceFileName(String fileName)
    {
        if (!fileName.equals(resourceFileName)) {
            resourceFileName = fileName;
            instance = null;
        }
    }

    public static synchronized NMMProperties getInstance() throws ApplicationException
    {
        if (instance == null) {
            InputStream in = resourceFileName == null ? null
                : NMMProperties.class.getClassLoader().getResourceAsStream(resourceFileName);
            if (in == null) {
                throw new ApplicationException("no add-on properties " + resourceFileName);
            }
            NMMProperties loaded = new NMMProperties();
            try {
                loaded.properties.load(in);
                in.close();
            } catch (IOException ex) {
                throw new ApplicationException("cannot read " + resourceFileName, ex);
            }
            instance = loaded;
        }
        return instance;
    }

    /**
     * @throws ApplicationException when the key is not set
     */
    public String getProperty(String key) throws ApplicationException
    {
        String value = properties.getProperty(key);
        if (value == null) {
            throw new ApplicationException("add-on property " + key + " is not set");
        }
        return value;
    }
}
