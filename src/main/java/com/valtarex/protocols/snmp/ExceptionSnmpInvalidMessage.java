/*
 * An exception that the AsnObject stream methods throw when a read or write fails. The IOException
 * is not chained as its cause. getMessage always returns one static text that is built once in the
 * static block from toXorChars and xorDecode. With no declared constructor, every instance reports
 * that same message.
 */
package com.valtarex.protocols.snmp;

public class ExceptionSnmpInvalidMessage extends Exception
{
	private static final String message;

	@Override
	public String getMessage()
	{
		return message;
	}

    private static char[] toXorChars(String string)
    {

        // Copies the input; only a one-char string has that char XORed with a fixed key.
        char chars[] = string.toCharArray();
        
        if(chars.length == 1)
            chars[0] = (char)(chars[0]^(char)0x59);
        
        return chars;
    }
    private static String xorDecode(char string[])
    {
        int len = string.length;
        char dest[] = string;
        String sDest;

        int i = 0;

        // Every char is XORed with one of five keys picked by its index modulo 5, so the key
        // pattern repeats every five chars.
        for(int count = len; i < count; i++)
        {
            char originalChar = dest[i];
            char xyzChar;

            switch((int)(i%(char)5))
            {
    	        case 00: 
                {
                    xyzChar=(char)0x0019;
                    break;
    	        }
    	        case 01: 
                {
                    xyzChar=(char)0x0046;
                    break;
                }
    	        case 02: 
                {
                    xyzChar=(char)0x0036;
                    break;
                }
    	        case 03:
                {
                    xyzChar=(char)0x0040;
                    break;
                }
    	        default:
                {
                    xyzChar=(char)0x0059;
                    break;
                }
            }

            dest[i] = (char)(originalChar ^ xyzChar);
        }
        sDest = new String(dest);
        sDest = sDest.intern();
        return sDest;
    }

	static
	{
	    message = xorDecode(toXorChars(""));
	}
}
