/*
 * Builds a resource bundle that answers lookups by searching an ordered chain of bundle names
 * derived from a list of locales, most specific first, with the base name included. The
 * constructor only computes names. Each bundle is fetched lazily through
 * ThreadLocalization.getCachedBundle the first time handleGetObject or a KeyEnumeration reaches
 * its position, and is then kept in the bundles array. KeyEnumeration walks the same positions
 * through the package-level bundleCount and bundleAt helpers.
 */
package com.valtarex.lib.util;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class CompositeResourceBundle extends ResourceBundle
{
    private final int count;

    private final String[] bundleNames;

    private final ResourceBundle[] bundles;

    private final String baseName;

    private final ClassLoader loader;

    public CompositeResourceBundle(String baseName, Locale[] locales, ClassLoader loader)
    {
        this.baseName = baseName;
        this.loader = loader;

        // The arrays are sized at three names per locale plus one, and count later records how
        // many leading slots were filled.
        bundles = new ResourceBundle[locales.length * 3 + 1];
        bundleNames = new String[locales.length * 3 + 1];

        int k = 0;
        boolean foundRoot = false;

        for (int i = 0; i < locales.length; i++) {

            if (locales[i].getVariant() != null && locales[i].getVariant().length() > 0) {
                bundleNames[k++] = baseName + "" + locales[i].getLanguage() + "" + locales[i].getCountry() + "" + locales[i].getVariant();
                
            }

            // For a locale with a language and a country but no variant, two names come from it:
            // language with country, then language alone.
            if (locales[i].getCountry() != null && locales[i].getCountry().length() > 0) {
                bundleNames[k++] = baseName + "" + locales[i].getLanguage() + "" + locales[i].getCountry();
            }
            
            bundleNames[k++] = baseName + "" + locales[i].getLanguage();

            // When the language equals constants[1], the base name is placed right after this
            // locale's names and the trailing base name below is skipped.
            if (locales[i].getLanguage().equals(constants[1])) {
                bundleNames[k++] = baseName;
                foundRoot = true;
            }
        }

        if (!foundRoot) {
            // The requested locale does not include the root.
            bundleNames[k++] = baseName;
        }

        // Slots at or beyond count are never read by handleGetObject or KeyEnumeration.
        count = k;
    }

    public Enumeration getKeys()
    {
        return new KeyEnumeration(this);
    }

    protected Object handleGetObject(String key)
    {
        // The first bundle in name order that holds the key wins; positions that loaded nothing
        // are skipped, and a miss in one bundle just moves on to the next.
        for (int i = 0; i < count; i++) {
            ResourceBundle rb = loadBundleAt(i);
            if (rb == null)
                continue;

            try {
                return rb.getObject(key);
            }
            catch (MissingResourceException ex) {
            }
        }

        throw new MissingResourceException(constants[0], baseName, key);
    }

    private ResourceBundle loadBundleAt(int pos)
    {
        // After a fetch the name slot is cleared, so a null bundle with a null name means a load
        // already ran and returned nothing, and no second load is tried.
        ResourceBundle rb = bundles[pos];

        if (rb == null) {
            String name = bundleNames[pos];
            if (name == null)
                return null;

            bundles[pos] = rb = ThreadLocalization.getCachedBundle(name, loader);
            bundleNames[pos] = null;
        }

        return rb;
    }

    /**
     * These accessors let KeyEnumeration read the count and trigger lazy loading without touching
     * the arrays.
     */
    static int bundleCount(CompositeResourceBundle bundle)
    {
        return bundle.count;
    }

    static ResourceBundle bundleAt(CompositeResourceBundle bundle, int pos)
    {
        return bundle.loadBundleAt(pos);
    }
    
    private static final String[] constants =
    { xorToString(toXoredChars("")), xorToString(toXoredChars("")) };

    private static char[] toXoredChars(String text) {

        char[] chars = text.toCharArray();
        // A one-character input gets an extra XOR before xorToString runs.
        if (chars.length == 1) chars[0] ^= 13;
        return chars;
    }

    private static String xorToString(char[] chars) {
        // Each char is XORed with one of five keys picked by its index modulo 5, and the result is
        // interned.
        for (int i = 0, n = chars.length; i < n; i++)
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 9 : (i % 5 == 1 ? 5 : (i % 5 == 2 ? 40 : (i % 5 == 3 ? 92 : 13)))));
        String result = new String(chars);
        return result.intern();
    }


}
