/*
 * Keeps per-thread locale and time zone overrides in a ThreadLocal and falls back to the JVM
 * defaults where a thread has set none. Setters create the thread's instance on demand, and the
 * apply methods remove it once both the locale list and the time zone are back to default, so
 * getters then see null and return the defaults. getBundle builds a CompositeResourceBundle from
 * the thread's locales, which loads each candidate name through loadBundle; results are kept in a
 * shared map per class loader and name.
 */
package com.valtarex.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.TimeZone;

public class ThreadLocalization
{
    /**
     * Holds this thread's instance, or null while the thread uses both defaults.
     */
    private static final ThreadLocal current = new ThreadLocal();

    /**
     * Null means no override; applyLocales only stores a non-empty array.
     */
    private Locale[] locales = null;

    private TimeZone timeZone = null;

    /**
     * Maps each class loader to its own map of load results keyed by name, null results included.
     */
    private static Map bundleCache = new HashMap();

    private static final String suffix = xorToString(toXoredChars(""));

    public static void setLocale(Locale all)
    {
        // A single locale is wrapped in a one-element array; null clears the locale override.
        setLocales(all == null ? null : new Locale[] { all });
    }

    public static void setLocales(Locale[] all)
    {
        ThreadLocalization th = (ThreadLocalization) current.get();
        if (th == null)
            current.set(th = new ThreadLocalization());

        th.applyLocales(all);
    }

    public static void setTimeZone(TimeZone tz)
    {
        ThreadLocalization th = (ThreadLocalization) current.get();
        if (th == null)
            current.set(th = new ThreadLocalization());

        th.applyTimeZone(tz);
    }

    public static Locale getLocale()
    {
        ThreadLocalization th = (ThreadLocalization) current.get();
        if (th == null)
            return Locale.getDefault();

        Locale[] locales = th.resolveLocales();
        // resolveLocales never returns an empty array, so index 0 always exists.
        return locales[0];
    }

    public static Locale[] getLocales()
    {
        ThreadLocalization th = (ThreadLocalization) current.get();
        if (th == null)
            return new Locale[] { Locale.getDefault() };

        Locale[] locales = th.resolveLocales();

        // The stored array itself is returned, so changing its elements changes this thread's
        // list.
        return locales;
    }

    public static TimeZone getTimeZone()
    {
        ThreadLocalization th = (ThreadLocalization) current.get();
        if (th == null)
            return TimeZone.getDefault();

        TimeZone timeZone = th.resolveTimeZone();

        return timeZone;
    }

    public static ResourceBundle getBundle(String name)
    {
        return getBundle(name, Thread.currentThread().getContextClassLoader());
    }

    public static ResourceBundle getBundle(String name, ClassLoader loader)
    {
        // A new composite is built on each call from the locales at this moment; later setLocales
        // calls do not affect it.
        return new CompositeResourceBundle(name, getLocales(), loader);
    }

    private ThreadLocalization()
    {
    }

    private TimeZone resolveTimeZone()
    {
        if (timeZone != null)
            return timeZone;

        return TimeZone.getDefault();
    }

    private Locale[] resolveLocales()
    {
        if (locales != null)
            return locales;

        return new Locale[] { Locale.getDefault() };
    }

    private void applyTimeZone(TimeZone tz)
    {
        // A zone equal to the default counts as no override; the instance leaves the thread only
        // if no locale override remains either.
        if (tz == null || tz.equals(TimeZone.getDefault())) {
            timeZone = null;

            if (locales == null)
                current.set(null);

            return;
        }

        timeZone = tz;
    }

    private void applyLocales(Locale[] all)
    {
        // An empty array, or exactly one locale equal to the default, counts as no override; for
        // example setLocale(Locale.getDefault()) with no zone set drops the thread's entry and
        // getLocale returns Locale.getDefault() again.
        if (all == null || all.length == 0 || (all.length == 1 && all[0].equals(Locale.getDefault()))) {
            locales = null;

            if (timeZone == null)
                current.set(null);

            return;
        }

        // The caller's array is kept as given.
        locales = all;
    }

    private static ResourceBundle loadBundle(String name, ClassLoader loader)
    {
        Map imp;

        // The outer lock guards only finding or creating the per-loader map; each loader's map has
        // its own lock, so loads for different loaders do not contend.
        synchronized (bundleCache) {
            imp = (Map) bundleCache.get(loader);

            if (imp == null) {
                imp = new HashMap();
                bundleCache.put(loader, imp);
            }
        }

        // The lock is released before loading, so two threads asking for the same new name may
        // both load it, and the later put replaces the earlier result.
        synchronized (imp) {
            if (imp.containsKey(name)) {
                return (ResourceBundle) imp.get(name);
            }
        }

        ResourceBundle ret = null;

        // First tries the name as a ResourceBundle class built with its no-argument constructor;
        // any failure, including a class of another type failing the cast, leaves ret null.
        if (ret == null) {
            try {
                Object obj = loader.loadClass(name).newInstance();

                if (obj != null) {
                    ret = (ResourceBundle) obj;
                }
            }
            catch (Exception ex) {
                ret = null;
            }
        }

        if (ret == null) {
            // Otherwise the dotted name becomes a resource path, so a.b.Msgs turns into a/b/Msgs
            // followed by suffix, and that resource is read as a properties file.
            name = name.replace('.', '/') + suffix;
            InputStream in = null;

            try {
                in = loader.getResourceAsStream(name);

                if (in == null) {
                    in = loader.getResourceAsStream("" + name);
                }

                if (in != null) {
                    ret = new PropertyResourceBundle(in);
                }
            }
            catch (IOException ex) {
                ret = null;
            }
            finally {
                // Close errors are ignored, including the case where no stream was opened.
                try {
                    in.close();
                }
                catch (Exception ex) {
                }
            }
        }

        synchronized (imp) {
            // The result, null included, is stored under the current value of name.
            imp.put(name, ret);
        }

        return ret;
    }

    /**
     * Package-level entry used by CompositeResourceBundle.loadBundleAt.
     */
    static ResourceBundle getCachedBundle(String name, ClassLoader loader)
    {
        return loadBundle(name, loader);
    }

    private static char[] toXoredChars(String text) {

        char[] chars = text.toCharArray();
        // A one-character input gets an extra XOR before xorToString runs.
        if (chars.length == 1) chars[0] ^= 73;
        return chars;
    }

    private static String xorToString(char[] chars) {
        // Each char is XORed with one of five keys picked by its index modulo 5, and the result is
        // interned.
        for (int i = 0, n = chars.length; i < n; i++)
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 83 : (i % 5 == 1 ? 4 : (i % 5 == 2 ? 113 : (i % 5 == 3 ? 35 : 73)))));
        String result = new String(chars);
        return result.intern();
    }

}
