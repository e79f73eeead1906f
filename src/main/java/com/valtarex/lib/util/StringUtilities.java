package com.valtarex.lib.util;

import java.util.Base64;

public class StringUtilities
{
    /**
     * Base64 text of the bytes, on one line (callers break it into lines themselves).
     */
    public static String encodeAsBase64(byte[] data)
    {
        // Uses the standard alphabet with padding and no line breaks. Null data throws
        // NullPointerException.
        return Base64.getEncoder().encodeToString(data);
    }
}
