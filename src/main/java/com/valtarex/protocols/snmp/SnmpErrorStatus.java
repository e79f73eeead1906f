/*
 * Maps SNMP error-status codes to message texts held in a table built at class load. Codes 0 to 6
 * follow the protocol's error statuses, while 100 and 101 are local codes for a timeout and a lack
 * of resources; any other value gets the fallback at strings[5].
 */
package com.valtarex.protocols.snmp;

public class SnmpErrorStatus {
    public final static int NOERROR = 0;
    public final static int TOOBIG = 1;
    public final static int NOSUCHNAME = 2;
    public final static int BADVALUE = 3;
    public final static int READONLY = 4;
    public final static int GENERR = 5;
    public final static int NOACCESS = 6;
    
    /**
     * Local codes, kept outside the 0 to 6 range of the protocol statuses above.
     */
    public final static int TIMEOUT = 100;
    public final static int NORESOURCE = 101;

    /**
     * Indexed by getErrorStatusMessage out of code order: NOACCESS (6) reads index 0, NOERROR (0)
     * reads index 8 and NOSUCHNAME (2) reads index 7.
     */
    private static final String[] strings = {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        };
    
    public static String getErrorStatusMessage(int errorStatus) {

        switch (errorStatus) {
            case NOACCESS:
                return(strings[0]);
            case READONLY:
                return(strings[1]);
            case TIMEOUT:
                return(strings[2]);
            case NORESOURCE:
                return(strings[3]);
            case TOOBIG:
                return(strings[4]);
            case GENERR:
                return(strings[6]);
            case NOERROR:
                return(strings[8]);
            case BADVALUE:
                return(strings[9]);
            case NOSUCHNAME:
                return(strings[7]);
        }
        // Any code not listed, including SNMPv2 statuses above 6, gets this fallback.
        return(strings[5]);
    }
    
    /**
     * Flips the first character of a single-character string.
     * 
     * @param str
     *            input
     * @return char[]
     */
    private static char[] toXorChars(String str)
    {
        // The returned array is the copy from toCharArray, which decodeString overwrites in place.
        char[] chars = str.toCharArray();

        if (chars.length == 1) {
            char c = chars[0];
            chars[0] = (char) (c ^ 52);
        }

        return chars;
    }

    /**
     * Decodes the characters with a rotating XOR key.
     * 
     * @param chars
     *            input
     * @return String
     */
    private static String decodeString(char[] chars)
    {
        // The key depends on i % 5; remainder 4 has no case and keeps the default 52.
        for (int i = 0, n = chars.length; i < n; i++) {
            int mask = 52;
            switch (i % 5) {
                case 0: {
                    mask = 63;
                    break;
                }
                case 1: {
                    mask = 54;
                    break;
                }
                case 2: {
                    mask = 31;
                    break;
                }
                case 3: {
                    mask = 32;
                    break;
                }
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return (new String(chars)).intern();
    }   
}
