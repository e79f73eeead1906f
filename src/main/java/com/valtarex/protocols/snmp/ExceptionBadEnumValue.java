/*
 * An exception that carries the enum text it was given and reports it after a fixed prefix. That
 * prefix is joined from two static parts built once by xorDecode. getMessage puts the second part
 * first, then the first part, then the stored value.
 */
package com.valtarex.protocols.snmp;

public class ExceptionBadEnumValue extends Exception
{
    /**
     * Stored as given; a null value shows up as the text "null", because StringBuffer.append
     * writes that for a null String.
     */
    String m_szEnumValue;

    private static final String messageParts[];
    
    public ExceptionBadEnumValue(String szEnumValue)
    {
        m_szEnumValue = szEnumValue;
    }

    @Override
    public String getMessage()
    {
        StringBuffer sb = new StringBuffer();
        // The parts are appended in reverse index order, so messageParts[1] comes first in the
        // message.
        sb.append(messageParts[1]);
        sb.append(messageParts[0]);
        sb.append(m_szEnumValue);
    	return sb.toString();
    }

    private static char[] toXorChars(String string)
    {
        // Builds a new char array; only a single-char string has its char XORed with a fixed key.
        char chars[] = string.toCharArray();
        
        if(chars.length== 1)
            chars[0] = (char)(chars[0]^(char)0x20);
        
        return chars;
    }
    private static String xorDecode(char string[])
    {
        int len = string.length;
        char dest[] = string;
        String sDest;

        int i = 0;
        // Changes the array in place, XORing each char with a key picked by index modulo 5, then
        // interns the result.
        for(int count = len; i < count; i++)
        {
            char originalChar = dest[i];
            char xyzChar;
            switch((int)(i%(char)5))
            {
            	case 00: 
                {
                    xyzChar=(char)0x0017;
                    break;
                }
            	case 01: 
                {
                    xyzChar=(char)0x0040;
                    break;
                }
            	case 02: 
                {
                    xyzChar=(char)0x0037;
                    break;
                }
            	case 03:
                {
                    xyzChar=(char)0x0046;
                    break;
                }
            	default:
                {
                    xyzChar=(char)0x0020;
                    break;
                }            }
            dest[i] = (char)(originalChar ^ xyzChar);
        }
        sDest = new String(dest);
        sDest = sDest.intern();
        return sDest;
    }
	static
	{
	  messageParts = (new String[] {
	        xorDecode(toXorChars("")), xorDecode(toXorChars(""))
	    });
	    
	}
}
