package com.valtarex.plugin.common.utils;

import com.valtarex.plugin.utils.DebugUtils;

import java.util.Map;
import java.util.logging.Logger;

/**
 * The add-ons log through the "com.valtarex.plugin" logger, whose level AcsManagementImpl sets.
 */
public class LoggerUtil
{
    public static Logger getLogger()
    {
        // The same named logger on every call, so a level set on it applies to all callers.
        return Logger.getLogger("com.valtarex.plugin");
    }

    public static String dumpMapAll(Map map)
    {
        // A null map is written as "null".
        return map == null ? "null" : DebugUtils.flattenMapToList(map).toString();
    }
}
