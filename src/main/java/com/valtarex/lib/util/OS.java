/*
 * Works out which operating system is running by reading a system property, whose name is a table
 * entry, and matching it against further table entries. The matching constant is cached in a
 * shared static field. getOsId and getOsName both fill that one cache, so whichever runs first
 * decides what the other returns. The four is* predicates all go through getOsId and compare its
 * result with equals. The constants and table entries are all built at class load by passing
 * literals through toMaskedChars and then unmask.
 */
package com.valtarex.lib.util;

// ********************************************************************** */
/**
 * Class provides OS information.
**/
// ********************************************************************** */

public class OS {

    /** Unknown OS. */
    public static final String UNKNOWN = unmask(toMaskedChars(""));
    /** Windows OS. */
    public static final String WINDOWS = unmask(toMaskedChars(""));
    /** Linux OS. */
    public static final String LINUX = unmask(toMaskedChars(""));

    /** Mac Intosh OS */
    public static final String MACINTOSH = unmask(toMaskedChars(""));
    /** Solaris OS */
    public static final String SOLARIS = unmask(toMaskedChars(""));

    /** String indicating what kind of os is running. */
    protected static String m_szOsName = null;


    /**
     * Returns a String which represents the operating system.
     * @pre none
     * @post return [OS]
     * @return string of the processor's operating system.
     * @see #WINDOWS
     * @see #LINUX
     * @see #MACINTOSH
     * @see #SOLARIS
     */
    public static Object getOsId() {
        // The cache stays null when no pattern matches, so in that case detection runs again on
        // every call.
        if (m_szOsName == null) {
            // The property value is lowercased and then searched for substrings, so a pattern
            // matches anywhere inside the name.
            String osName = System.getProperty( stringTable[0] ).toLowerCase();
            // Tests run in this order and the first hit wins. Entries 3 and 5 both lead to
            // SOLARIS, so an entry earlier in the chain shadows a later one if both occur in the
            // name.
            if (osName.indexOf(stringTable[1]) != -1)
                m_szOsName = WINDOWS;
            else if (osName.indexOf(stringTable[4]) != -1)
                m_szOsName = LINUX;
            else if (osName.indexOf(stringTable[3]) != -1)
                m_szOsName = SOLARIS;
            else if (osName.indexOf(stringTable[5]) != -1)
                m_szOsName = SOLARIS;
            else if (osName.indexOf(stringTable[2]) != -1)
                m_szOsName = MACINTOSH;

        }

        // Returns null when nothing matched; the predicates below turn that case into false.
        return( m_szOsName );
    }


    /**
     * Returns a String which represents the operating system.
     * @pre none
     * @post return [OS]
     * @return string of the processor's operating system.
     * @see #WINDOWS
     * @see #LINUX
     * @see #MACINTOSH
     * @see #SOLARIS
     */
    public static Object getOsName() {
        // This method shares the cache with getOsId: if getOsId has already set it, this returns
        // that value untouched.
        if (m_szOsName == null) {
            String szOsName = System.getProperty( stringTable[0] );
            // Unlike getOsId, this needs a whole-string match ignoring case, not a substring, and
            // it can only yield WINDOWS, LINUX or SOLARIS.
            if (szOsName.equalsIgnoreCase(stringTable[1])) {
                m_szOsName = WINDOWS;
            }
            else if (szOsName.equalsIgnoreCase(stringTable[4])) {
                m_szOsName = LINUX;
            }
            else if (szOsName.equalsIgnoreCase(stringTable[3])) {
                m_szOsName = SOLARIS;
            }
        }

        return( m_szOsName );
    }


    public static boolean isWindows() {
        try {
            // When getOsId returns null, calling equals on it throws NullPointerException, which
            // is caught below and reported as false.
            return(getOsId().equals(WINDOWS));
        } catch (NullPointerException e) {
            return( false );
        }
    }


    public static boolean isSolaris() {
        try {
            return(getOsId().equals(SOLARIS));
        } catch (NullPointerException e) {
            return( false );
        }
    }


    public static boolean isLinux() {
        try {
            return(getOsId().equals(LINUX));
        } catch (NullPointerException e) {
            return( false );
        }
    }


    public static boolean isMacIntosh() {
        try {
            return(getOsId().equals(MACINTOSH));
        } catch (NullPointerException e) {
            return( false );
        }
    }

    /**
     * Only a one-character input is changed, by XOR with 0x18; input of any other length comes
     * back as its plain char array.
     */
    private static char[] toMaskedChars(String val)
    {
        char[] chars = val.toCharArray();
        if (chars.length == 1)
        {
            chars[0] = (char) (0x18 ^ chars[0]);
        }
        return chars;
    }

    /**
     * XORs each char with a key picked by its index modulo 5. For example, index 6 gives 6 % 5 =
     * 1, so that char is XORed with 56. The array is changed in place.
     */
    private static String unmask(char[] chars)
    {
        for (int i = 0, length = chars.length; i < length; i ++)
        {
            int val = 24;
            switch (i % 5)
            {
                case 0: val = 89; break;
                case 1: val = 56; break;
                case 2: val = 59; break;
                case 3: val = 94; break;
                default: val = 24;
            }
            chars[i] = (char) (chars[i] ^ val);
        }
        // Interning makes equal results share one instance across the class.
        return (new String(chars)).intern();
    }

    /**
     * getOsId uses entry 0 as the property name and entries 1 to 5 as the patterns to find.
     */
    private static final String [] stringTable = {
        /* 00 */ unmask(toMaskedChars("")),
        /* 01 */ unmask(toMaskedChars("")),
        /* 02 */ unmask(toMaskedChars("")),
        /* 03 */ unmask(toMaskedChars("")),
        /* 04 */ unmask(toMaskedChars("")),
        /* 05 */ unmask(toMaskedChars("")),
    };
}
