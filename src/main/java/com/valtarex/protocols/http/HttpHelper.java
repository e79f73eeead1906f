/*
 * Checks whether an HTTP endpoint can be reached by opening and then closing a connection to
 * messages[2] followed by the caller's text. Success also needs the shared public state flag to be
 * 0. Failures go to Trace only when tracing is on. The messages table is built once at class load
 * by passing each literal through toXorChars and then decodeText.
 */
package com.valtarex.protocols.http;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpHelper {
    public static int state = 0;
    private static final String[] messages = { decodeText(toXorChars("")), decodeText(toXorChars("")), decodeText(toXorChars("")), decodeText(toXorChars("")), decodeText(toXorChars("")) };

    private HttpHelper() {
    }

    public static boolean httpPing(String stringURL) {
        String url = messages[2] + stringURL;
        try {
            URLConnection urlConnection = new URL(url).openConnection();
            // Only HTTP connections are opened; any other URLConnection type goes straight to the
            // error log and returns false.
            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection hucon = (HttpURLConnection) urlConnection;
                hucon.connect();
                hucon.disconnect();
                if (state == 0) {
                    return true;
                }
            }
            if (Trace.isTraceEnabled()) {
                Trace.logError(messages[3], messages[1] + url); 
            }
        } catch (IOException e) {
            if (Trace.isTraceEnabled()) {
                Trace.logInfo(messages[3], messages[4] + url  + 
                        messages[0] + e.toString());  
            }
        }
        return false;
    }

     private static char[] toXorChars(String key) {
        char[] chars = key.toCharArray();
        int length = chars.length;
        if (length == 1) {
            chars[0] ^= 45;
        }
        return chars;
    }

    private static String decodeText(char[] chars) {
        int length = chars.length;
        // Each character is XORed with a key picked by its position modulo 5, so index 7 (7 % 5 =
        // 2) uses 123 and index 10 uses 14 again; interning makes equal results share one
        // instance.
        for (int i = 0; length > i; i++) {
            int modulo = i % 5;
            chars[i] ^= modulo == 0 ? 14
                    : modulo == 1 ? 49
                            : modulo == 2 ? 123
                                    : modulo == 3 ? 99 : 45;
        }
        return new String(chars).intern();
    }
}
