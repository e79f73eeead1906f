/*
 * Exception that records an int syntax value. getMessage returns two fixed strings followed by
 * that value. The fixed strings are prepared once at class load by toXorChars and xorDecode.
 */
package com.valtarex.protocols.snmp;

public class ExceptionVarBindIncompatibleSyntax
    extends Exception
{
    private int m_nSyntax;
    private static final String[] messages = {
           /* 0 */  xorDecode(toXorChars("")),
           /* 1 */  xorDecode(toXorChars(""))
    };

    public ExceptionVarBindIncompatibleSyntax(int nSyntax)
    {
        m_nSyntax = nSyntax;
    }

    @Override
    public String getMessage()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(messages[0]);
        sb.append(messages[1]);
        // StringBuffer.append(int) writes the value in decimal, sign included, so a syntax of -1
        // ends the message as "-1".
        sb.append(m_nSyntax);
        return sb.toString();
    }

    private static char[] toXorChars(String in)
    {
        char[] xorChars = in.toCharArray();
        if (xorChars.length == 1) {
            xorChars[0] = (char)(xorChars[0] ^ 's');
        }
        return xorChars;
    }

    // each char is XORed with a key picked by its position modulo 5
    private static String xorDecode(char[] xorChars)
    {
        for (int i = 0, m = xorChars.length; i < m; i++) {
            int key;
            // Position 5 gives 5 % 5 = 0, so it reuses key 26 like position 0.
            switch (i % 5) {
                case 0:  key = 26; break;
                case 1:  key = 32; break;
                case 2:  key = 35; break;
                case 3:  key = 51; break;
                default: key = 115; break;
            }
            xorChars[i] = (char)(xorChars[i] ^ key);
        }
        return new String(xorChars).intern();
    }
}
