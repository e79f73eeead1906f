/*
 * Per-target SNMP settings: address, timeout, retry count, and read and write community. The
 * defaults are read from system properties once at class load, with fixed fallbacks, and each new
 * instance starts from them. Setters change only that instance. getWriteCommunity falls back to
 * the read community until a write community is set.
 */
package com.valtarex.protocols.snmp;

import java.net.InetAddress;

public class SnmpPeer {
    /** The default timeout value for SNMP requests. */
    private static final int defaultPort = Integer.parseInt(System.getProperty(decodeXor(toXorChars("")), Integer.toString(8000)));

    /** The default number of retries to use for SNMP requests. */
    public static final int DEFAULT_RETRIES = Integer.parseInt(System.getProperty(decodeXor(toXorChars("")), Integer.toString(2)));

    /** The community to use by default for issuing SNMP requests. */
    public static final String DEFAULT_COMMUNITY = System.getProperty(decodeXor(toXorChars("")), decodeXor(toXorChars("")));

    /**
     * Starts at the value held in defaultPort: the system property if set, else 8000. If that
     * property is set to a non-numeric value, Integer.parseInt throws during class initialization.
     */
    private int timeout = defaultPort;
    private int retryCount = DEFAULT_RETRIES;
    private String community = DEFAULT_COMMUNITY;
    /**
     * Null means the read community is used for writes; see getWriteCommunity.
     */
    private String writeCommunity = null;
    private InetAddress address = null;
    
    public SnmpPeer(InetAddress address) {
        this.address = address;
    }
    
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    /**
     * Reads community at call time, so a later setCommunity also changes this result as long as
     * writeCommunity is still null.
     */
    public String getWriteCommunity() {
        if (writeCommunity != null) {
            return writeCommunity;
        } else {
            return community;
        }
    }
    
    public void setWriteCommunity(String writeCommunity) {
        this.writeCommunity = writeCommunity;
    }

    public InetAddress getAddress() {
        return address;
    }
    
    public void setAddress(InetAddress address) {
        this.address = address;
    }
    
    /**
     * Only a one-character input is changed, by XOR with 0x4c, before decodeXor runs.
     */
    private static char[] toXorChars(String chars) {
        char[] char_array = chars.toCharArray();
        if (char_array.length == 1) char_array[0] ^= 0x4c; ;
        return char_array;
    }

    /**
     * Applies a per-position XOR key, cycling every five characters, in place, and returns the
     * interned result.
     */
    private static String decodeXor(char[] char_array) {
        for (int i = 0; i < char_array.length; i++) {
            char c;
            switch (i % 5) {
            case (0): {
                c = (char) (char_array[i] ^ 0x1c);
                break;
            }
            case (1): {
                c = (char) (char_array[i] ^ 0x36);
                break;
            }
            case (2): {
                c = (char) (char_array[i] ^ 0x61);
                break;
            }
            case (3): {
                c = (char) (char_array[i] ^ 0x26);
                break;
            }
            default: {
                c = (char) (char_array[i] ^ 0x4c);
                break;
            }
            }
            char_array[i] = c;
        }
        return new String(char_array).intern();
    }
}
