/*
 * Exception that holds the MIB object string a name lookup could not resolve. getMessage joins two
 * fixed strings and then appends that object string. Both fixed strings are built once, when the
 * class loads, by passing literals through toXorChars and then xorDecode.
 */
package com.valtarex.protocols.snmp;

/**
 ************************************************************************
 ** This is signaled in response to a failed attempt
 ** to translate a string to name to an oid
 ************************************************************************
 */
public class ExceptionUnknownMibName
    extends Exception
{
    String m_szMibObject;
    /**
     * Filled in index order during static initialisation, so both entries exist before any
     * getMessage call can read them.
     */
    private static final String[] messages = {
           /* 0 */  xorDecode(toXorChars("")),
           /* 1 */  xorDecode(toXorChars(""))
    };

    public ExceptionUnknownMibName(String szMibObject)
    {
        m_szMibObject = szMibObject;
    }

    @Override
    public String getMessage()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(messages[0]);
        sb.append(messages[1]);
        sb.append(m_szMibObject);
        return sb.toString();
    }

    private static char[] toXorChars(String in)
    {
        char[] xorChars = in.toCharArray();
        // Only a one-character input gets this extra XOR with 'b'; empty or longer input passes
        // through as its plain characters.
        if (xorChars.length == 1) {
            xorChars[0] = (char)(xorChars[0] ^ 'b');
        }
        return xorChars;
    }

    // each char is XORed with a key picked by its position modulo 5
    private static String xorDecode(char[] xorChars)
    {
        for (int i = 0, m = xorChars.length; i < m; i++) {
            int key;
            // The key cycles every five characters; for example, position 7 gives 7 % 5 = 2, so
            // key 78 is used.
            switch (i % 5) {
                case 0:  key = 24; break;
                case 1:  key = 36; break;
                case 2:  key = 78; break;
                case 3:  key = 60; break;
                default: key = 98; break;
            }
            xorChars[i] = (char)(xorChars[i] ^ key);
        }
        return new String(xorChars).intern();
    }
}
