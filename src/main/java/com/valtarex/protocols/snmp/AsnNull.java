/*
 * Represents the ASN.1 NULL value with tag 5. Its value field is always empty: encoding writes no
 * bytes, the size is reported as 0, and decoding rejects any non-zero length. Its string form is a
 * fixed label, built once at class load.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class AsnNull extends AsnObject {

    private static final String nullLabel = xorDecode(toXorChars(""));

    public AsnNull() {
        super(5);
    }

    public String getStringValue() {
        return nullLabel;
    }

    @Override
    public void encodeValue(DataOutputStream stream) throws ExceptionSnmpInvalidMessage {
    }

    @Override
    public int getSizeOfValueField() {
        return 0;
    }

    @Override
    public void decodeValue(DataInputStream dis, int valueSize) throws ExceptionSnmpInvalidMessage {
        // A NULL must have a zero-length value field; any other length makes the message invalid.
        if (valueSize!=0) {
            throw new ExceptionSnmpInvalidMessage();
        }
    }
 private static char[] toXorChars(String key) {
        char[] chars = key.toCharArray();
        int length = chars.length;
        // Only a one-character input is changed, by XOR with 95; longer or empty inputs return
        // their characters unchanged.
        if (length == 1) {
            chars[0] ^= 95;
        }
        return chars;
    }

    private static String xorDecode(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            int modulo = i % 5;
            // The key cycles through 42, 20, 94, 118 and 95 by position modulo 5, so index 5 wraps
            // back to 42.
            chars[i] ^= modulo == 0 ? 42
                    : modulo == 1 ? 20
                            : modulo == 2 ? 94
                                    : modulo == 3 ? 118 : 95;
        }
        return new String(chars).intern();
    }
}
