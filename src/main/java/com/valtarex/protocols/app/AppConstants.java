/*
 * Defines the layout of the app's framed messages, its single request/reply command pair and its
 * listening port. A header is the SOH byte, a four-byte signature, a one-byte command id and a
 * four-byte record length, so the offset constants chain from 0 and HEADER_LEN of 10 equals
 * 1+4+1+4. SIGNATURE is built once at class load by the two private helpers at the end of the
 * class.
 */
package com.valtarex.protocols.app;

public class AppConstants
{
    public static final int APP_PORT = 1078;

    // message field definitions
    public static final int SOH = 0x01;
    public static final int HEADER_LEN = 10;

    public static final int SOH_OFFSET = 0;
    /**
     * Each offset adds the length of the field before it: signature at 1, command id at 5, record
     * length at 6.
     */
    public static final int SIGNATURE_OFFSET = SOH_OFFSET + 1;  // signature = 4 bytes
    public static final int CMD_OFFSET = SIGNATURE_OFFSET + 4;
    public static final int RECORD_LEN_OFFSET = CMD_OFFSET + 1;
    public static final String SIGNATURE = decodeString(decodeToChars(""));

    public static final int TRAILER = 0x0d;
    public static final int TRAILER_LEN = 1;

    public static final int FIELD_TERM = 0x0ff;
    public static final int FIELD_TERM_LEN = 1;

    // messages may NOT be larger than 64k
    public static final int MAX_SIZE = 0xffff;

    // field length definitions
    public static final int SOH_FIELD_LENGTH = 1;
    public static final int SIGNATURE_FIELD_LENGTH = 4;
    public static final int COMMAND_ID_FIELD_LENGTH = 1;
    public static final int RECORD_LENGTH_FIELD_LENGTH = 4;
    public static final int TERMINATOR_FIELD_LENGTH = 1;

    // app has only one message pair!
    public static final int OPEN_TUNNEL_REQUEST = 0x01;
    /**
     * The reply id is the request id with the high bit set: 0x01 | 0x80 = 0x81.
     */
    public static final int OPEN_TUNNEL_REPLY = 0x81;

    // field definitions for OPEN_TUNNEL_REQUEST
    // field 1 is the sessionId
    public static final int OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID = 1;

    // field definitions for OPEN_TUNNEL_REPLY
    // field 1 is the status
    public static final int OPEN_TUNNEL_REPLY_FIELD_STATUS = 1;
    /**
     * Only a string of exactly one character is changed, by XOR with 54; strings of any other
     * length come back as their plain characters.
     */
    private static char[] decodeToChars(String value)
    {
        char[] chars = value.toCharArray();
        if(chars.length== 1)
            chars[0] ^= 54;
        return chars;
    }

    /**
     * XORs each character in place with a mask picked by its index mod 5, so indexes 0 and 5 both
     * use 37 and index 4 uses the default 54, then returns the interned result.
     */
    private static String decodeString(char value[])
    {
        for(int i = 0, l = value.length; i < l; i++)
        {
            int mask = 0;
            switch(i %5)
            {
            default:
                mask = 54;
                break;

            case 0: // '\0'
                mask = 37;
                break;

            case 1: // '\001'
                mask = 88;
                break;

            case 2: // '\002'
                mask = 80;
                break;

            case 3: // '\003'
                mask = 40;
                break;

            }
            value[i] ^= mask;
        }

        return (new String(value)).intern();
    }

}
