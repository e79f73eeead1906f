/*
 * Implements the get, get-next and set operations of AbstractMibAccess by forwarding each
 * VarBindList to SnmpHelper together with the peer given at construction. Loading the class starts
 * the shared ThreadSnmpService; a SocketException there is only logged, so the class still loads.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.net.SocketException;

/**
 * A MIB Access implementation using SNMP
 */
public class SnmpMibAccess extends AbstractMibAccess {

    /**
     * All three operations use this peer's address, communities, timeout and retry count.
     */
    private SnmpPeer peer;

    static {
        try {
            // Runs once when the class is initialized, before any instance exists.
            ThreadSnmpService.startup();
        } catch (SocketException exc) {
            Trace.logError(
        		   decodeText(toXorChars("")),
                   decodeText(toXorChars("")),
            exc);
        }
    }

    /**
     * Constructor
     */
    public SnmpMibAccess(SnmpPeer peer) {
        this.peer = peer;
    }

    @Override
    protected SnmpResponse get(VarBindList nodes) {
        return SnmpHelper.get(nodes, peer);
    }

    @Override
    protected SnmpResponse getNext(VarBindList nodes) {
        return SnmpHelper.getNext(nodes, peer);
    }

    @Override
    protected SnmpResponse set(VarBindList nodes) {
        return SnmpHelper.set(nodes, peer);
    }
    
    // Flips the first character of a single-character string
    private static char[] toXorChars(String str) {
        // Only a one-character input is altered; the copy is then overwritten in place by
        // decodeText.
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            char c = chars[0];
            chars[0] = (char) (c ^ 88);
        }
        return chars;
    }

    // Decodes the characters with a rotating XOR key
    private static String decodeText(char[] chars) {
        // The key depends on i % 5; remainder 4 has no case and keeps the default 88.
        for (int i = 0, n = chars.length; i < n; i++) { 
            int mask = 88;
            switch (i % 5) {
                case 0: {
                    mask = 96;
                    break;
                }
                case 1: {
                    mask = 68;
                    break;
                }
                case 2: {
                    mask = 48;
                    break;
                }
                case 3: {
                    mask = 104;
                    break;
                }
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning returns the canonical String instance for the decoded text.
        return (new String(chars)).intern();
    }
}
