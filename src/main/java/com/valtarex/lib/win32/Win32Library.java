/*
 * Wraps three native Windows queries, the desktop work area, the default browser and special
 * folder paths, behind Java methods that log through Trace and turn any failure into
 * ExceptionRequestFailed. A static initializer tries to load the native library once, when the
 * class is initialized, and records success in loaded. Each public wrapper checks that flag first
 * and fails fast, without calling native code, when loading failed. getDesktopWorkArea also parses
 * the native text into a Rectangle.
 */
package com.valtarex.lib.win32;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.awt.Rectangle;

public class Win32Library
{

    //win32 library
    public native String GetDesktopWorkArea();

    public native String GetDefaultBrowser();

    public native String GetSpecialFolderPath(int symbol);

    /**
     * Set only by the static initializer, and only after System.loadLibrary returns normally.
     */
    private static boolean loaded = false;

    /**
     * Read on entry by getDesktopWorkArea and getDefaultBrowser; only getDefaultBrowser writes it.
     */
    public static boolean traceToggle = false;

    /**
     * Index 4 is the first argument of every Trace call in this class; the other entries are
     * message texts or prefixes for logged values.
     */
    private static final String[] messages =
    { xorToString(toXoredChars("")), xorToString(toXoredChars("")),
            xorToString(toXoredChars("")), xorToString(toXoredChars("")),
            xorToString(toXoredChars("")), xorToString(toXoredChars("")),
            xorToString(toXoredChars("")), xorToString(toXoredChars("")),
            xorToString(toXoredChars("")), xorToString(toXoredChars("")),
            xorToString(toXoredChars("")), xorToString(toXoredChars("")),
            xorToString(toXoredChars("")), xorToString(toXoredChars("")),
            xorToString(toXoredChars("")), xorToString(toXoredChars("")),
            xorToString(toXoredChars("")) };

    //load the library
    static
    {
        Trace.logInfo(messages[4], xorToString(toXoredChars("")));

        // LinkageError covers a library that cannot be found or linked, and SecurityException a
        // denied load; on every failure loaded stays false and only an error is logged, so class
        // initialization still completes.
        try
        {
            System.loadLibrary(xorToString(toXoredChars("")));
            loaded = true;
            Trace.logInfo(messages[4], xorToString(toXoredChars("")));
        } catch (LinkageError le)
        {
            Trace.logError(messages[4], xorToString(toXoredChars("")));
        } catch (SecurityException se)
        {
            Trace.logError(messages[4], xorToString(toXoredChars("")));
        } catch (Exception e)
        {
            Trace.logError(messages[4], xorToString(toXoredChars("")), e);
        }
    }

    public Rectangle getDesktopWorkArea() throws ExceptionRequestFailed
    {
        // The flag is captured on entry so the toggle below uses the value from before the query.
        boolean toggle = traceToggle;
        
        // first make sure the library was loaded
        if (!loaded)
        {
            Trace
                    .logError(messages[4],
                            messages[10]);
            throw (new ExceptionRequestFailed());
        }

        Rectangle workArea;

        try
        {
            Trace.logInfo(messages[4],
                            messages[16]);
            // query the desktop work area
            String s = GetDesktopWorkArea();

            Trace.logInfo(messages[4], messages[9] + s);

            // Now parse the string
            int i0 = s.indexOf("");
            // A missing separator, like an unparsable number, is caught below and ends in
            // ExceptionRequestFailed.
            if (i0 == -1)
            {
                throw (new ExceptionRequestFailed());
            }
            String s0 = s.substring(0, i0);
            String s1 = s.substring(i0 + 1);
            Trace.logInfo(messages[4], messages[11] + s0);

            // Parse out the left x position
            int left = Integer.parseInt(s0);

            // Parse out the upper y position
            int i1 = s1.indexOf("");
            if (i1 == -1)
            {
                throw (new ExceptionRequestFailed());
            }
            String s2 = s1.substring(0, i1);
            String s3 = s1.substring(i1 + 1);
            Trace.logInfo(messages[4], messages[12] + s2);
            int top = Integer.parseInt(s2);

            // Parse out the right x position
            int i2 = s3.indexOf("");
            if (i2 == -1)
            {
                throw (new ExceptionRequestFailed());
            }
            String s4 = s3.substring(0, i2);
            String s5 = s3.substring(i2 + 1);
            Trace.logInfo(messages[4], messages[8] + s4);
            int right = Integer.parseInt(s4);

            // Parse out the lower y position
            String s6 = s5;
            Trace.logInfo(messages[4], messages[13] + s6);
            int bottom = Integer.parseInt(s6);

            // Rectangle takes width and height, so they are derived from the corners: left 0, top
            // 0, right 1920, bottom 1040 gives width 1920 and height 1040.
            workArea = new Rectangle(left, top, right - left, bottom
                    - top);

            Trace.logInfo(messages[4],
                            messages[15] + workArea.toString());

        } catch (Exception e)
        {
            // Every failure in the block, including the explicit throws above, is logged with its
            // cause and replaced by a new ExceptionRequestFailed.
            Trace.logError(messages[4], messages[14], e);
            throw (new ExceptionRequestFailed());
        }
        
      // Only a successful query reaches this point; if traceToggle was set on entry,
      // Trace.loggingEnabled is flipped.
      if (toggle)
        Trace.loggingEnabled = !Trace.loggingEnabled;

        return (workArea);
    }

    public String getSpecialFolderPath(int nFolder) throws ExceptionRequestFailed
    {
       if (!loaded)
       {
          Trace.logError(messages[4], messages[5]);
          throw (new ExceptionRequestFailed());
       }

       try
       {
          Trace.logInfo(messages[4], messages[7]);
          // nFolder goes to the native call unchanged, and the path is returned as the native call
          // gives it.
          String sPath = GetSpecialFolderPath(nFolder);
          Trace.logInfo(messages[4], messages[6] + sPath);
          return sPath;
       }
       catch (Exception e)
       {
          Trace.logError(messages[4], messages[5], e);
          throw (new ExceptionRequestFailed());
       }
    }

    public String getDefaultBrowser() throws ExceptionRequestFailed
    {
        boolean toggle = traceToggle;

        if (!loaded)
        {
            Trace.logError(messages[4],
                            messages[2]);
            throw (new ExceptionRequestFailed());
        }

        String browser;
        try
        {
            Trace.logInfo(messages[4],
                            messages[3]);
            browser = GetDefaultBrowser();
            Trace.logInfo(messages[4],
                            messages[1] + browser);
        } catch (Exception e)
        {
            Trace.logError(messages[4], messages[0], e);
            throw (new ExceptionRequestFailed());
        }

        // When Trace logging is on, traceToggle becomes the opposite of its value on entry, which
        // decides whether the next getDesktopWorkArea call flips Trace.loggingEnabled; with
        // logging off it is not written.
        if (Trace.loggingEnabled)
            traceToggle = !toggle;

        return (browser);
    }

    public static boolean isWin32LibLoaded()
    {
        // Lets callers check for the native library before calling the wrappers.
        return (loaded);
    }
    
    private static char[] toXoredChars(String text) {

        char[] chars = text.toCharArray();
        // A one-character input gets an extra XOR before xorToString runs.
        if (chars.length == 1) chars[0] ^= 7;
        return chars;
    }

    private static String xorToString(char[] chars) {
        // Each char is XORed with one of five keys picked by its index modulo 5, and the result is
        // interned.
        for (int i = 0, n = chars.length; i < n; i++)
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 31 : (i % 5 == 1 ? 120 : (i % 5 == 2 ? 42 : (i % 5 == 3 ? 40 : 7)))));
        String result = new String(chars);
        return result.intern();
    }

}
