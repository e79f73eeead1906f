/*
 * Defines the AIDP port, multicast group addresses, socket read timeout, framing byte values,
 * field sizes, and the command and field codes for discover, test IP, set IP and SNMP get/getnext
 * packets. Field codes restart at 1 within each packet type, so a field number only has meaning
 * next to its command code. The three group addresses are decoded once when the class initialises,
 * using this class's own five-value XOR key.
 */
package com.valtarex.protocols.aidp;

public class Aidp
{
    public final static int AIDP_PORT = 3211;
    public final static String AIDP_MULTICAST_GROUP_LL = decode( toXorChars( "" ) ); // link local
    public final static String AIDP_MULTICAST_GROUP_OL = decode( toXorChars( "" ) ); // org local
    public final static String AIDP_MULTICAST_GROUP_GL = decode( toXorChars( "" ) ); // global

    /**
     * 10000 ms is ten seconds.
     */
    public static final int READ_TIMEOUT = 10000; // read timeout for sockets in msec

    // constants
    public static final int SOH = 1;
    public static final int TERMINATOR = 13;
    public static final int FIELD_TERM = 255;

    // packet constants
    public static final int MAX_SIZE = 8192;
    /**
     * 65535 is the largest value that a two-byte field, the size given by SEQUENCE_FIELD_LENGTH,
     * can hold.
     */
    public static final int MAX_SEQUENCE = 65535;
    /**
     * These fixed field sizes add up to 13 bytes: 1 + 4 + 2 + 1 + 4 + 1.
     */
    public static final int SOH_FIELD_LENGTH = 1;
    public static final int SIGNATURE_FIELD_LENGTH = 4;
    public static final int SEQUENCE_FIELD_LENGTH = 2;
    public static final int COMMAND_ID_FIELD_LENGTH = 1;
    public static final int DATA_LENGTH_FIELD_LENGTH = 4;
    public static final int TERMINATOR_FIELD_LENGTH = 1;

    // discover request packet
    public static final int DISCOVER_REQUEST = 1;
    public static final int DISCOVER_REQUEST_FIELD_PROTOCOL = 1;
    public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX = 2;
    public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX_LENGTH = 3;

    // discover reply packet
    public static final int DISCOVER_REPLY = 129;
    public static final int DISCOVER_REPLY_FIELD_MODEL = 1;
    public static final int DISCOVER_REPLY_FIELD_MAC_ADDRESS = 2;
    public static final int DISCOVER_REPLY_FIELD_IP_ADDRESS = 3;
    public static final int DISCOVER_REPLY_FIELD_SUBNET_MASK = 4;
    public static final int DISCOVER_REPLY_FIELD_GATEWAY = 5;
    public static final int DISCOVER_REPLY_FIELD_HOSTNAME = 6;
    public static final int DISCOVER_REPLY_FIELD_SUPPORTED_MODES = 7;

    // test IP request packet
    public static final int TEST_IP_REQUEST = 2;
    /**
     * Each reply code is its request code plus 128: 2 + 128 = 130 here, just as 1 + 128 = 129 for
     * discover and 3 + 128 = 131 for set IP.
     */
    public static final int TEST_IP_REPLY = 130;
    public static final int TEST_IP_REQUEST_FIELD_MAC_ADDRESS = 1;
    public static final int TEST_IP_REQUEST_FIELD_IP_ADDRESS = 2;
    public static final int TEST_IP_REQUEST_FIELD_SUBNET_MASK = 3;
    public static final int TEST_IP_REQUEST_FIELD_GATEWAY = 4;
    public static final int TEST_IP_REQUEST_FIELD_ASSIGN_MODES = 5;
    public static final int TEST_IP_REPLY_FIELD_STATUS = 1;

    // set IP request packet
    public static final int SET_IP_REQUEST = 3;
    public static final int SET_IP_REPLY = 131;
    public static final int SET_IP_REQUEST_FIELD_MAC_ADDRESS = 1;
    public static final int SET_IP_REQUEST_FIELD_IP_ADDRESS = 2;
    public static final int SET_IP_REQUEST_FIELD_SUBNET_MASK = 3;
    public static final int SET_IP_REQUEST_FIELD_GATEWAY = 4;
    public static final int SET_IP_REQUEST_FIELD_ASSIGN_MODES = 5;
    public static final int SET_IP_REPLY_FIELD_STATUS = 1;

    public static final int SET_IP_REPLY_FIELD_IPADDRESS = 2;
    public static final int SET_IP_REPLY_FIELD_HOSTNAME = 2;

    // snmp get request packet
    public static final int SNMP_GET_REQUEST = 16;
    /**
     * SNMP replies follow the same rule: 16 + 128 = 144 and 17 + 128 = 145.
     */
    public static final int SNMP_GET_REPLY = 144;
    public static final int SNMP_GETNEXT_REQUEST = 17;
    public static final int SNMP_GETNEXT_REPLY = 145;

    /**
     * A request carries only a varbind field, numbered 1, while a reply numbers error status 1 and
     * error index 2 ahead of its varbind at 3.
     */
    public static final int SNMP_REQUEST_FIELD_VARBIND = 1;
    public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 1;
    public static final int SNMP_REPLY_FIELD_ERROR_INDEX = 2;
    public static final int SNMP_REPLY_FIELD_VARBIND = 3;
    
    // first step of the XOR decoding of the string constants
    private static char[] toXorChars( String s )
    {
        // Only a single-character input is XORed here first, with the value that decode applies at
        // every fifth position.
        char[] data = s.toCharArray();
        if( data.length == 1 ) data[ 0 ] ^= (char)0x2e;
        return data;
    }

    // XORs each char with a key cycling over five values
    private static String decode( char[] data )
    {
        for( int i = 0; i < data.length; ++i )
        {
            char xor;
            // Position modulo 5 picks the key value; for example, index 6 gives 1 and takes the
            // second value.
            switch( i % 5 )
            {
                case 0:
                    xor = (char)0x06;
                    break;
                case 1:
                    xor = (char)0x2c;
                    break;
                case 2:
                    xor = (char)0x7e;
                    break;
                case 3:
                    xor = (char)0x32;
                    break;
                default:
                    xor = (char)0x2e;
            }
            data[ i ] ^= xor;
        }

        return new String( data ).intern();
    }

}
