/*
 * Checked exception for a failed SNMP operation, with its message built once, at construction,
 * from a caller text, an optional cause and an optional SNMP response. Each constructor hands its
 * parts to buildMessage. That method joins fixed entries of the messages table with the cause's
 * class name and text, and with the response's error status, error index and the binding that
 * index points at. Any response given is kept, so callers can read the error details back through
 * getSnmpResponse.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionNoValue;

@SuppressWarnings("serial")
public class SnmpOperationException extends Exception {

    /**
     * Stays null when the exception is built with the message-and-cause constructor.
     */
    private SnmpResponse m_response;
    public static int exceptionCount;

    public SnmpOperationException(String message, Throwable t) {
        super(buildMessage(message, null, t), t);
    }

    public SnmpOperationException(String message, SnmpResponse response, Throwable t) {
        super(buildMessage(message, response, t), t);
        m_response = response;
    }

    public SnmpOperationException(String message, SnmpResponse response) {
        super(buildMessage(message, response, null));
        m_response = response;
    }

    /**
     * Returns the response the exception was built with, or null when none was given.
     */
    public SnmpResponse getSnmpResponse() {
        return m_response;
    }

    /*
     * build the message to be displayed for the exception
     * message: custom message
     * t: throwable
     * response: snmp response
     */
    private static String buildMessage(String message, SnmpResponse response, Throwable t) {

        // Read once so that both checks below see the same setting.
        boolean loopBreakDisabled = AsnObject.loopBreakDisabled;

        // get message from throwable
        String throwableMessage = "";
        if (t != null) {
            throwableMessage = messages[2] + t.getClass().getName() + messages[7] + t.getMessage();
        }

        // get message from snmp response
        String responseMessage = "";
        if (response != null) {
            String varBind = messages[6];

            // SNMP error indexes count from 1, so the binding is looked up at errorIndex - 1. For
            // example, error index 3 selects the binding at position 2.
            int errorIndex = response.getErrorIndex();
            VarBindList varBindList = response.getVarBindList();

            if ((varBindList == null) && (!loopBreakDisabled)) {
                varBind = messages[1];
            } else {
                VarBind vb = null;
                
                // An index that makes varbindAt throw ExceptionInvalidIndex (such as error index
                // 0, which asks for position -1) is swallowed here and leaves vb null.
                try { vb = varBindList.varbindAt(errorIndex - 1); } catch (ExceptionInvalidIndex e) { }

                if ((vb == null) && (!loopBreakDisabled)) {
                    varBind = messages[4];
                } else {
                    // Describes the binding as its name followed by its OID text. When the OID has
                    // no value, a fixed table entry is appended instead.
                    varBind = vb.getName();
                    try {
                        AsnObjectIdentifier oid = vb.getOidName();
                        varBind = varBind + "" + oid.getStringValue() + "";
                    } catch (ExceptionNoValue e) {
                        varBind = varBind + messages[5];
                    }
                }
            }

            // Response part, in order: table text, error status, table text, error index, table
            // text, binding description.
            responseMessage = messages[3] +
                    response.getErrorStatus() +
                    messages[0] +
                    errorIndex +
                    messages[10] +
                    varBind;
        }

        // Final text is prefix, caller message, separator, then the cause part and the response
        // part; either part stays blank when its input was null.
        return messages[8] + message +
                messages[9] + throwableMessage + responseMessage;
    }


    /**
     * Text pieces used by buildMessage, each produced at class initialization by decodeXor and
     * picked by fixed position.
     */
    private static final String[] messages = {
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars(""))
    };


    /**
     * Only a one-character input is changed, by XOR with Byte.MAX_VALUE; longer input passes
     * through unchanged.
     */
    private static char[] toXorChars(String chars) {
        char[] char_array = chars.toCharArray();
        if (char_array.length == 1) char_array[0] ^= Byte.MAX_VALUE; ;
        return char_array;
    }

    /**
     * XORs each character in place with one of five keys, chosen by position modulo 5, and returns
     * the interned string. For example, position 7 uses key 7 % 5 = 2, which is 0x29.
     */
    private static String decodeXor(char[] char_array) {
        for (int i = 0; i < char_array.length; i++) {
            char c;
            switch (i % 5) {
            case (0): {
                c = (char) (char_array[i] ^ 0x19);
                break;
            }
            case (1): {
                c = (char) (char_array[i] ^ 0x62);
                break;
            }
            case (2): {
                c = (char) (char_array[i] ^ 0x29);
                break;
            }
            case (3): {
                c = (char) (char_array[i] ^ 0x29);
                break;
            }
            default: {
                c = (char) (char_array[i] ^ 0x7f);
                break;
            }
            }
            char_array[i] = c;
        }
        return new String(char_array).intern();
    }
}
