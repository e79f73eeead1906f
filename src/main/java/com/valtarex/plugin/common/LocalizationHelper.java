package com.valtarex.plugin.common;

import com.valtarex.plugin.common.utils.CommonUtil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the add-on's message bundle, "messages" in the add-on's resource path.
 */
public class LocalizationHelper
{
    private static LocalizationHelper instance = new LocalizationHelper();

    private LocalizationHelper()
    {
    }

    public static LocalizationHelper getInstance()
    {
        return instance;
    }

    /**
     * @return the text of the key, or the key itself when the bundle has none
     */
    public String loadKeyFromNNMProperty(String key)
    {
        try {
            // getBundle takes a dotted base name, so slashes in the resource path become dots. A
            // missing bundle also throws MissingResourceException, so the key is returned in that
            // case as well.
            return ResourceBundle.getBundle((CommonUtil.getResourcePath() + "messages").replace('/', '.')).getString(key);
        } catch (MissingResourceException ex) {
            return key;
        }
    }
}
