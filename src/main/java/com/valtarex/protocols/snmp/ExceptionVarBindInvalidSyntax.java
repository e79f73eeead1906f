/*
 * Exception that records an int syntax value. getMessage appends the second fixed string, then the
 * first, then the value in decimal. Both fixed strings are built at class load by toXorChars and
 * xorDecode.
 */
package com.valtarex.protocols.snmp;

public class ExceptionVarBindInvalidSyntax
    extends Exception
{
    private int m_nInvalidSyntax;
    private static final String[] messages = {
           /* 0 */  xorDecode(toXorChars("")),
           /* 1 */  xorDecode(toXorChars(""))
    };

    public ExceptionVarBindInvalidSyntax(int nInvalidSyntax)
    {
        m_nInvalidSyntax = nInvalidSyntax;
    }

    @Override
    public String getMessage()
    {
        StringBuffer sb = new StringBuffer();
        // Index 1 is appended ahead of index 0, so the two fixed strings appear in the reverse of
        // their array order.
        sb.append(messages[1]);
        sb.append(messages[0]);
        sb.append(m_nInvalidSyntax);
        return sb.toString();
    }

    private static char[] toXorChars(String in)
    {
        char[] xorChars = in.toCharArray();
        if (xorChars.length == 1) {
            // 0x15 equals the key xorDecode uses at position 4, but a one-character input sits at
            // position 0, so it ends up XORed with both 0x15 and 90.
            xorChars[0] = (char)(xorChars[0] ^ 0x15);
        }
        return xorChars;
    }

    // each char is XORed with a key picked by its position modulo 5
    private static String xorDecode(char[] xorChars)
    {
        for (int i = 0, m = xorChars.length; i < m; i++) {
            int key;
            switch (i % 5) {
                case 0:  key = 90; break;
                case 1:  key = 73; break;
                case 2:  key = 25; break;
                case 3:  key = 24; break;
                default: key = 21; break;
            }
            xorChars[i] = (char)(xorChars[i] ^ key);
        }
        // intern returns the pooled instance for this text, so equal messages share one String
        // object.
        return new String(xorChars).intern();
    }
}
