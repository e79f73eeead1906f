/*
 * Maps numeric error statuses to message texts. Codes 0 to 6 are the standard SNMP statuses and
 * 0x100 to 0x10F are ASMP statuses. 0x1000 and 0x1001 are raised inside this package, as
 * AsmpSnmpHelper does with REQUEST_TIMEOUT when a request fails. getErrorStatusMessage picks its
 * text from the messages table, which is built once when the class loads.
 */
package com.valtarex.protocols.asmp;

public class AsmpErrorStatus {
    // Standard SNMP error codes
    public static final int NOERROR = 0;

    public static final int TOOBIG = 1;

    public static final int NOSUCHNAME = 2;

    public static final int BADVALUE = 3;

    public static final int READONLY = 4;

    public static final int GENERR = 5;

    public static final int NOACCESS = 6;

    // ASMP error codes
    public static final int INVALID_REQUEST = 0x100; // 256

    /**
     * The ASMP codes start at 0x100, above the SNMP range, and the internal codes start at 0x1000,
     * so no two constants share a case in the switch.
     */
    public static final int APPLIANCE_ERROR = 0x101; // 257

    public static final int OUT_OF_MEMORY = 0x102; // 258

    public static final int UNKNOWN_USER_PASSWORD = 0x103; // 259

    public static final int MAX_SESSIONS_ACTIVE = 0x104; // 260

    public static final int NO_USER_LOGGED_IN = 0x105; // 261

    public static final int FILE_ALREADY_OPEN_FOR_WRITE = 0x106; // 262

    public static final int FILE_NOT_OPEN_FOR_WRITE = 0x107; // 263

    public static final int FILE_ALREADY_OPEN_FOR_READ = 0x108; // 264

    public static final int FILE_NOT_OPEN_FOR_READ = 0x109; // 265

    public static final int FILE_NOT_OPEN = 0x10A; // 266

    public static final int FILE_NOT_FOUND = 0x10B; // 267

    public static final int LOCKED_USER = 0x10C; // 268

    public static final int USER_ACCESS_DENIED = 0x10D; // 269

    public static final int AUTH_SERVER_ERROR = 0x10E; // 270

    public static final int BAD_CA_CERT = 0x10F; // 271

    // Internal class generated error codes
    public static final int REQUEST_TIMEOUT = 0x1000; // 4096

    public static final int BAD_REPLY = 0x1001; // 4097

    /**
     * Twenty-six entries, filled once at class load. The switch below uses each index exactly
     * once, and the entry order does not follow the code values. Adding a code therefore means
     * adding an entry and a case that points at its new index.
     */
    private static final String[] messages = new String[] {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")) };

    /**
     * Each of the 25 named codes returns its own entry. Any other value, including a negative one,
     * falls to the default at index 11. Example: 0x10B (267, FILE_NOT_FOUND) returns messages[23],
     * 0x1000 returns messages[12], and 0x110 returns messages[11].
     */
    public static String getErrorStatusMessage(int errorCode) {
        switch (errorCode) {
        case NOERROR:
            return messages[21];
        case TOOBIG:
            return messages[16];
        case NOSUCHNAME:
            return messages[2];
        case BADVALUE:
            return messages[14];
        case READONLY:
            return messages[19];
        case GENERR:
            return messages[18];
        case NOACCESS:
            return messages[5];
        case INVALID_REQUEST:
            return messages[25];
        case APPLIANCE_ERROR:
            return messages[7];
        case OUT_OF_MEMORY:
            return messages[8];
        case UNKNOWN_USER_PASSWORD:
            return messages[13];
        case MAX_SESSIONS_ACTIVE:
            return messages[24];
        case NO_USER_LOGGED_IN:
            return messages[3];
        case FILE_ALREADY_OPEN_FOR_WRITE:
            return messages[10];
        case FILE_NOT_OPEN_FOR_WRITE:
            return messages[20];
        case FILE_ALREADY_OPEN_FOR_READ:
            return messages[15];
        case FILE_NOT_OPEN_FOR_READ:
            return messages[0];
        case FILE_NOT_OPEN:
            return messages[4];
        case FILE_NOT_FOUND:
            return messages[23];
        case LOCKED_USER:
            return messages[1];
        case USER_ACCESS_DENIED:
            return messages[22];
        case AUTH_SERVER_ERROR:
            return messages[6];
        case BAD_CA_CERT:
            return messages[9];
        case REQUEST_TIMEOUT:
            return messages[12];
        case BAD_REPLY:
            return messages[17];
        default:
            return messages[11];
        }
    }

    /**
     * A one-character string gets its character XORed with a fixed value here. Other strings are
     * only split into chars.
     */
    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1)
            cs[0] ^= 53;
        return cs;
    }

    /**
     * XORs each character with one of five keys selected by index modulo 5, from the last
     * character down, then interns the text.
     */
    private static String decode(char[] cs) {
        int t = cs.length;
        while (t-- > 0)
            cs[t] ^= t % 5 == 0 ? 127 : (t % 5 == 1 ? 3 : (t % 5 == 2 ? 5
                    : (t % 5 == 3 ? 48 : 53)));
        return new String(cs).intern();
    }
}
