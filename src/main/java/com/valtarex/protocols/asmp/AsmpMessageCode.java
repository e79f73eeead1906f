/*
 * Maps the two ASMP message codes, 0x01 and 0x02, to texts from a three-entry table built when the
 * class loads.
 */
package com.valtarex.protocols.asmp;

public class AsmpMessageCode {
    public static final int CONNECTION_REJECT = 0x01;

    public static final int CONNECTION_REBOOT = 0x02;

    private static final String[] messages = new String[] {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")) };

    /**
     * Any code other than the two named ones, including 0, returns the entry at index 0.
     */
    public static String getErrorStatusMessage(int asmpMessageCode) {
        switch (asmpMessageCode) {
        case CONNECTION_REJECT:
            return messages[1];
        case CONNECTION_REBOOT:
            return messages[2];
        default:
            return messages[0];
        }
    }

    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1)
            cs[0] ^= 70;
        return cs;
    }

    /**
     * Works like decode in the other classes of this package, with its own five keys.
     */
    private static String decode(char[] cs) {
        int t = cs.length;
        while (t-- > 0)
            cs[t] ^= t % 5 == 0 ? 19 : (t % 5 == 1 ? 28
                    : (t % 5 == 2 ? 64 : (t % 5 == 3 ? 107 : 70)));
        return new String(cs).intern();
    }
}
