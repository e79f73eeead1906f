package com.valtarex.plugin.common.utils;

import java.security.SecureRandom;
import java.util.logging.Logger;

/**
 * Version comparison and random file names.
 */
public class Utils
{
    public static Logger logger = LoggerUtil.getLogger();

    private static final String FILENAME_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Compares dotted version numbers part by part, a missing part counting as 0: "2.6.0.1" is
     * greater than "2.6.0.0" and "2.6" equals "2.6.0.0".
     *
     * @return a negative number, zero or a positive number as v1 is lower than, equal to or
     *         greater than v2
     */
    public static int compareVersion(String v1, String v2)
    {
        // Every part must be a decimal integer once trimmed. An empty version, or a part such as
        // "6a", makes Integer.parseInt throw NumberFormatException.
        String[] p1 = v1.trim().split("\\.");
        String[] p2 = v2.trim().split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            int n1 = i < p1.length ? Integer.parseInt(p1[i].trim()) : 0;
            int n2 = i < p2.length ? Integer.parseInt(p2[i].trim()) : 0;
            if (n1 != n2) {
                return n1 < n2 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * @return null when the plug-in version is at least the required one, otherwise a message
     *         naming both
     */
    public static String comparePluginVersion(String pluginVersion, String minRequired)
    {
        if (compareVersion(pluginVersion, minRequired) >= 0) {
            return null;
        }
        return "plug-in version " + pluginVersion + " is older than the required " + minRequired;
    }

    public static String generateRandomFilename(int minLength, int maxLength)
    {
        // The length is picked from minLength to maxLength inclusive, so 8 and 12 give 8 to 12
        // characters. If maxLength is below minLength, the bound is not positive and nextInt
        // throws IllegalArgumentException.
        int length = minLength + random.nextInt(maxLength - minLength + 1);
        StringBuilder name = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn from the 36 lowercase letters and digits.
            name.append(FILENAME_CHARS.charAt(random.nextInt(FILENAME_CHARS.length())));
        }
        return name.toString();
    }
}
