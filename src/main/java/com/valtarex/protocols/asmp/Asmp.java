/*
 * Constants for a framed binary protocol: its default port, framing byte values, the byte lengths
 * of the frame fields, command ids, and per-command field numbers. Each reply id is its request id
 * plus 128, so LOGIN_REQUEST 1 pairs with LOGIN_REPLY 129 and SNMP_GET_REQUEST 16 with
 * SNMP_GET_REPLY 144; BROADCAST 255 has no request. The version string is computed once at class
 * load by the two private helpers.
 */
package com.valtarex.protocols.asmp;

public class Asmp
{
    public static final int ASMP_PORT = 3211;
    public static final String ASMP_VERSION = decodeString(xorChars(""));
    public static final int SOH = 1;
    public static final int TERMINATOR = 13;
    public static final int FIELD_TERM = 255;
    /**
     * 262144 bytes is 256 KiB.
     */
    public static final int MAX_SIZE = 262144;
    /**
     * 65535 is the largest value that fits the unsigned two-byte sequence field.
     */
    public static final int MAX_SEQUENCE = 65535;
    /**
     * The six field lengths add up to 1 + 4 + 2 + 1 + 4 + 1 = 13 bytes of framing around the data.
     */
    public static final int SOH_FIELD_LENGTH = 1;
    public static final int SIGNATURE_FIELD_LENGTH = 4;
    public static final int SEQUENCE_FIELD_LENGTH = 2;
    public static final int COMMAND_ID_FIELD_LENGTH = 1;
    public static final int DATA_LENGTH_FIELD_LENGTH = 4;
    public static final int TERMINATOR_FIELD_LENGTH = 1;
    public static final int LOGIN_REQUEST = 1;
    public static final int LOGIN_REPLY = 129;
    /**
     * Field numbers are scoped to their command and start at 1, so the same number means different
     * fields in different messages.
     */
    public static final int LOGIN_REQUEST_FIELD_USERNAME = 1;
    public static final int LOGIN_REQUEST_FIELD_PASSWORD = 2;
    public static final int LOGIN_REPLY_FIELD_STATUS = 1;
    public static final int LOGOUT_REQUEST = 2;
    public static final int LOGOUT_REPLY = 130;
    public static final int LOGOUT_REPLY_FIELD_STATUS = 1;
    public static final int SNMP_GET_REQUEST = 16;
    public static final int SNMP_GET_REPLY = 144;
    public static final int SNMP_GETNEXT_REQUEST = 17;
    public static final int SNMP_GETNEXT_REPLY = 145;
    public static final int SNMP_SET_REQUEST = 18;
    public static final int SNMP_SET_REPLY = 146;
    public static final int SNMP_REQUEST_FIELD_VARBIND = 1;
    public static final int SNMP_REQUEST_FIELD_USERNAME = 2;
    public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 1;
    public static final int SNMP_REPLY_FIELD_ERROR_INDEX = 2;
    public static final int SNMP_REPLY_FIELD_VARBIND = 3;
    public static final int OPEN_WRITE_REQUEST = 32;
    public static final int OPEN_WRITE_REPLY = 160;
    public static final int OPEN_WRITE_REQUEST_FIELD_FILENAME = 1;
    public static final int OPEN_WRITE_REQUEST_FIELD_FILE_SIZE = 2;
    public static final int OPEN_WRITE_REQUEST_FIELD_FILE_TYPE = 3;
    public static final int OPEN_WRITE_REPLY_FIELD_STATUS = 1;
    public static final int WRITE_REQUEST = 33;
    public static final int WRITE_REPLY = 161;
    public static final int WRITE_REQUEST_FIELD_BLOCK_NUMBER = 1;
    public static final int WRITE_REQUEST_FIELD_BLOCK_DATA = 2;
    public static final int WRITE_REPLY_FIELD_STATUS = 1;
    public static final int WRITE_REPLY_FIELD_BLOCK_NUMBER = 2;
    public static final int CLOSE_WRITE_REQUEST = 34;
    public static final int CLOSE_WRITE_REPLY = 162;
    public static final int CLOSE_WRITE_REPLY_FIELD_STATUS = 1;
    public static final int OPEN_READ_REQUEST = 35;
    public static final int OPEN_READ_REPLY = 163;
    public static final int OPEN_READ_REQUEST_FIELD_FILENAME = 1;
    public static final int OPEN_READ_REPLY_FIELD_STATUS = 1;
    public static final int OPEN_READ_REPLY_FIELD_FILE_SIZE = 2;
    public static final int READ_REQUEST = 36;
    public static final int READ_REPLY = 164;
    public static final int READ_REQUEST_FIELD_BLOCK_NUMBER = 1;
    public static final int READ_REPLY_FIELD_STATUS = 1;
    public static final int READ_REPLY_FIELD_BLOCK_NUMBER = 2;
    public static final int READ_REPLY_FIELD_BLOCK_DATA = 3;
    public static final int CLOSE_READ_REQUEST = 37;
    public static final int CLOSE_READ_REPLY = 165;
    public static final int CLOSE_READ_REPLY_FIELD_STATUS = 1;
    public static final int KEEP_ALIVE_REQUEST = 38;
    public static final int KEEP_ALIVE_REPLY = 166;
    public static final int KEEP_ALIVE_REQUEST_FIELD_INTERVAL = 1;
    public static final int KEEP_ALIVE_REQUEST_FIELD_TIMEOUT = 2;
    public static final int KEEP_ALIVE_REPLY_FIELD_STATUS = 1;
    public static final int SESSION_SETUP_REQUEST = 48;
    public static final int SESSION_SETUP_REPLY = 176;
    public static final int SESSION_SETUP_REQUEST_FIELD_CONN_TYPE = 1;
    public static final int SESSION_SETUP_REPLY_FIELD_STATUS = 1;
    /**
     * Values carried in the connection-type field of a session setup request.
     */
    public static final int SESSION_SETUP_SSL_CONNECTION = 1;
    public static final int SESSION_SETUP_TCP_CONNECTION = 2;
    public static final int VERSION_REQUEST = 49;
    public static final int VERSION_REPLY = 177;
    public static final int VERSION_REQUEST_FIELD_CLIENT_VERSION = 1;
    public static final int VERSION_REPLY_FIELD_STATUS = 1;
    public static final int VERSION_REPLY_FIELD_MA_VERSION = 2;
    public static final int BROADCAST = 255;
    public static final int BROADCAST_FIELD_TYPE = 1;
    public static final int BROADCAST_FIELD_MESSAGE = 2;
    public static final int BROADCAST_FIELD_MESSAGE_CODE = 3;
    /**
     * The value carried in BROADCAST_FIELD_TYPE when a broadcast reports a terminated connection.
     */
    public static final int BROADCAST_TYPE_CONN_TERMINATED = 1;

    /**
     * A one-character string has its character XORed with 0x56; other strings pass through
     * unchanged.
     */
    private static char[] xorChars(String s)
    {
        char[] chars = s.toCharArray();
        if(chars.length == 1)
            chars[0] = (char)(chars[0] ^ 0x56);
        return chars;
    }

    // XORs the characters with a repeating five-value key
    private static String decodeString(char chars[] )
    {
        // Changes the passed array in place, choosing the key value from i % 5, and returns an
        // interned string.
        for(int i = 0; i < (chars = chars).length; i++)
            chars[i] ^= (char)(i % 5 <= 1 ? (i % 5 == 0 ? 12 : 72) : (i % 5 <= 2 ? 126 : i % 5 <= 3 ? 127 : 86));

        return (new String(chars)).intern();
    }
}
