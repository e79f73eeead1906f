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

    public static String getErrorStatusMessage(int errorCode) {
        switch (errorCode) {
        case 0:
            return messages[21];
        case 1:
            return messages[16];
        case 2:
            return messages[2];
        case 3:
            return messages[14];
        case 4:
            return messages[19];
        case 5:
            return messages[18];
        case 6:
            return messages[5];
        case 256:
            return messages[25];
        case 257:
            return messages[7];
        case 258:
            return messages[8];
        case 259:
            return messages[13];
        case 260:
            return messages[24];
        case 261:
            return messages[3];
        case 262:
            return messages[10];
        case 263:
            return messages[20];
        case 264:
            return messages[15];
        case 265:
            return messages[0];
        case 266:
            return messages[4];
        case 267:
            return messages[23];
        case 268:
            return messages[1];
        case 269:
            return messages[22];
        case 270:
            return messages[6];
        case 271:
            return messages[9];
        case 4096:
            return messages[12];
        case 4097:
            return messages[17];
        default:
            return messages[11];
        }
    }

    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1)
            cs[0] ^= 53;
        return cs;
    }

    private static String decode(char[] cs) {
        int t = cs.length;
        while (t-- > 0)
            cs[t] ^= t % 5 == 0 ? 127 : (t % 5 == 1 ? 3 : (t % 5 == 2 ? 5
                    : (t % 5 == 3 ? 48 : 53)));
        return new String(cs).intern();
    }
}
