/*
 * Converts between Java values and ASN objects, guided by a MIB node's numeric type, its type
 * symbol and its symbol table. From Java to ASN, a symbolic string is first replaced by its mapped
 * value. Then null becomes AsnNull, AsnObjects pass through unchanged, the node type picks a
 * converter, and fallbackConvert, which decides by Java class, handles anything left or any
 * converter returning null. From ASN to Java, the ASN class gives a basic Java value. The node
 * type then coerces it, and a reverse symbol lookup can replace it with its symbolic name.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.net.IpAddress;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;

public class AsnMibConversionHelper {

    private static final String[] messages = { decodeText(toXorChars("")),
            decodeText(toXorChars("")),
            decodeText(toXorChars("")),
            decodeText(toXorChars("")),
            decodeText(toXorChars("")),
            decodeText(toXorChars("")),
            decodeText(toXorChars("")),
            decodeText(toXorChars("")),
            decodeText(toXorChars("")),
            decodeText(toXorChars(""))
    };

    private AsnMibConversionHelper() {
    }

    public static AsnObject convertFromJavaToAsn(Object value, MibNode oidNode) {
        // The symbol substitution happens before the null check, so a string that maps to a symbol
        // value is converted from that value by the node type. It is done only when a node is
        // given.
        if (oidNode != null && value instanceof String) {
            Map symbols = oidNode.getSymbols();
            if (symbols.containsKey(value)) {
                value = symbols.get(value);
            }
        }
        if (value == null) {
            return new AsnNull();
        } else if (value instanceof AsnObject) {
            return (AsnObject) value;
        } else if (oidNode == null) {
            return fallbackConvert(value);
        }
        AsnObject obj = null;
        // Node types: 1 integer, 3 raw bytes, 6 and 7 encoded text, 8 IP address, 9 MAC address
        switch (oidNode.getType()) {
            case 1:
                // A type symbol equal to messages[3] (ignoring case) gives a signed 32-bit value.
                // One equal to messages[6] or messages[4] gives an unsigned value. Any other
                // symbol, or none, uses the size-based choice in toIntegerObject.
                if (oidNode.getTypeSymbol() != null) { 
                    if (oidNode.getTypeSymbol().equalsIgnoreCase(messages[3])) {
                        obj = toInteger32(value);
                    } else if (oidNode.getTypeSymbol().equalsIgnoreCase(messages[6])
                            || oidNode.getTypeSymbol()
                                    .equalsIgnoreCase(messages[4])) {
                        obj = toUnsigned32(value);
                    } else {
                        obj = toIntegerObject(value);
                    }
                } else {
                    // No integer type symbol available.
                    obj = toIntegerObject(value);
                }
                break;
            case 3:
                obj = toOctetString(value);
                break;
            case 6:
                obj = toOctetStringWithEncoding(value, messages[5]);
                break;
            case 7:
                obj = toOctetStringWithEncoding(value, messages[0]);
                break;
            case 8:
                obj = toIpAddressObject(value);
                break;
            case 9:
                obj = toOctetStringBytes(value);
                break;
            default:
        }
        // A converter that returns null, or a node type not handled by the switch, falls back to
        // conversion by the value's Java class.
        if (obj!=null)
            return obj;
        return fallbackConvert(value);
    }

    public static Object convertFromAsnToJava(AsnObject obj, MibNode oidNode) {
        boolean enabled = AsnObject.loopBreakDisabled;
        Object value = null;
        if (obj instanceof AsnNull) {
            return null;
        }
        // AsnUnsigned32 is returned as a Long so that unsigned values above the int range keep
        // their size. An IpAddress that cannot be built leaves value null.
        if (obj instanceof AsnInteger32) {
            value = new Integer(((AsnInteger32) obj).getIntegerValue());
        } else if (obj instanceof AsnUnsigned32) {
            value = new Long(((AsnUnsigned32) obj).getUnsignedValue());
        } else if (obj instanceof AsnObjectIdentifier) {
            value = ((AsnObjectIdentifier) obj).getStringValue();
        } else if (obj instanceof AsnOctetString) {
            value = ((AsnOctetString) obj).getOctetStringValue();
        } else if (obj instanceof AsnIpAddress) {
            try {
                AsnIpAddress ip = (AsnIpAddress) obj;
                value = new IpAddress(ip.getIpAddressValue());
            } catch (ExceptionInvalidArgument e) {
            }
        } else {
            value = obj.toString();
        }
        Object ret = value;
        if (oidNode != null) {
            int type = oidNode.getType();
            try {
                // With loopBreakDisabled false, each case stops after its own conversion. When it
                // is true, control falls through into the cases below, so each later conversion is
                // applied in turn.
                switch (type) {
                    case 6:
                        if (value instanceof byte[]) {
                            // A byte array is decoded as text in the messages[5] encoding. An
                            // unsupported encoding is caught below, leaving value as it was.
                            value = new String((byte[]) value, messages[5]);
                            if (!enabled)
                                break;
                        }
                        value = TypeConversion.asString(value);
                        if (!enabled)
                            break;
                    case 7:
                        value = TypeConversion.asString(value);
                        if (!enabled)
                            break;
                    case 3:
                        value = TypeConversion.asByteArray(value);
                        if (!enabled)
                            break;
                    case 2:
                        // A value that is already a Number is kept as it is; anything else is
                        // parsed as a Double from its string form.
                        if (value instanceof Number)
                            break;
                        value = new Double(value.toString());
                        if (!enabled)
                            break;
                    case 1:
                        value = TypeConversion.asNumber(value);
                        if (!enabled)
                            break;
                    case 8:
                        value = TypeConversion.asIpAddress(value);
                        if (!enabled)
                            break;
                    case 9:
                        value = TypeConversion.asMacAddress(value);
                        break;
                    default:
                        break;
                }
            } catch (UnsupportedEncodingException e) {
            }
            // If a TypeConversion call returned null, the value from before coercion is used
            // again.
            if (value == null) {
                value = ret;
            }
            // Reverse symbol lookup: the value is compared as a string with each symbol's value,
            // and the first match returns that symbol's name instead of the value.
            if (oidNode.getSymbols().size() > 0) {
                value = TypeConversion.asString(value);
                Iterator j = oidNode.getSymbols().entrySet().iterator();

                while (j.hasNext()) {
                    Map.Entry entry = (Map.Entry) j.next();
                    if (value.equals(entry.getValue())) {
                        return entry.getKey();
                    }
                    if (enabled)
                        break;
                }
            }
        }
        return value;
    }

    private static AsnOctetString toOctetStringWithEncoding(Object value,
            String encoding) {
        // Byte arrays are used as they are, without any encoding. If the encoding is not
        // supported, the error is logged and null is returned, so the caller falls back to
        // fallbackConvert.
        if (value instanceof byte[]) {
            return new AsnOctetString((byte[]) value);
        }
        try {
            return new AsnOctetString(TypeConversion.asString(value).getBytes(
                    encoding));
        } catch (UnsupportedEncodingException e) {
            Trace.logError(messages[7], messages[8] + encoding, e);
        }
        return null;
    }

    private static AsnOctetString toOctetString(Object value) {
        byte[] byteArray = TypeConversion.asByteArray(value);
        if (byteArray != null) {
            return new AsnOctetString(byteArray);
        }
        return null;
    }

    private static AsnObject toIntegerObject(Object value) {
        AsnObject obj;
        long l = TypeConversion.asLong(value);
        // The comparison is strict, so Integer.MAX_VALUE itself (2147483647) already becomes an
        // AsnUnsigned32 with tag 65, while -5 stays an AsnInteger32.
        if (l < Integer.MAX_VALUE) {
            obj = new AsnInteger32((int) l);
        } else {
            obj = new AsnUnsigned32(65, l);
        }
        return obj;
    }

    private static AsnObject toInteger32(Object value) {
        AsnObject obj;
        long l = TypeConversion.asLong(value);
        // The cast keeps only the low 32 bits, so 4294967295L becomes -1.
        obj = new AsnInteger32((int) l);
        return obj;
    }

    private static AsnObject toUnsigned32(Object value) {
        AsnObject obj;
        long l = TypeConversion.asLong(value);
        // Always builds the unsigned form with tag 66, whatever the size of the value.
        obj = new AsnUnsigned32(66, l);
        return obj;
    }

    private static AsnIpAddress toIpAddressObject(Object value) {
        IpAddress address = TypeConversion.asIpAddress(value);
        if (address == null) {
            // A value that is not an address but reads as empty text becomes 0.0.0.0. Any other
            // value that is not an address raises IllegalArgumentException, with the value at the
            // start of the message.
            String noValue = TypeConversion.asString(value, ""); //$NON-NLS-1$
            if (noValue.equals("")) { //$NON-NLS-1$
                return new AsnIpAddress(new byte[] { 0, 0, 0, 0 });
            }
            throw new IllegalArgumentException(value + messages[9]); 
        }
        return new AsnIpAddress(address.getBytes());
    }

    private static AsnOctetString toOctetStringBytes(Object value) {
        byte[] byteValue = TypeConversion.asByteArray(value);
        if (byteValue != null) {
            return new AsnOctetString(byteValue);
        }
        return null;
    }


    private static AsnObject fallbackConvert(Object value) {
        AsnObject i = null;
        // Checks are made in order: byte[], char[], IpAddress, InetAddress, Number, then anything
        // else as octet-string text. A char[] whose encoding fails is logged and gives null.
        if (value instanceof byte[]) {
            byte[] bs = (byte[]) value;
            return new AsnOctetString(bs);
        } else if (value instanceof char[]) {
            char[] _chars = (char[]) value;
            try {
                byte[] bytes = new String(_chars).getBytes(messages[0]);
                return new AsnOctetString(bytes);
            } catch (UnsupportedEncodingException e) {
                Trace.logError(messages[1], messages[2], e);
            }
        } else if (value instanceof IpAddress) {
            IpAddress ip = (IpAddress) value;
            return new AsnIpAddress(ip.getBytes());
        } else if (value instanceof InetAddress) {
            InetAddress ip = (InetAddress) value;
            return new AsnIpAddress(ip.getAddress());
        } else if (value instanceof java.lang.Number) {
            java.lang.Number n = (java.lang.Number) value;
            long l = n.longValue();
            // Same size threshold as toIntegerObject: below Integer.MAX_VALUE a signed 32-bit
            // value, otherwise an AsnUnsigned32 with tag 65.
            if (l < Integer.MAX_VALUE) {
                i = new AsnInteger32((int) l);
            } else {
                i = new AsnUnsigned32(65, l);
            }
        } else {
            i = new AsnOctetString(TypeConversion.asString(value));
        }
        return i;
    }

         private static char[] toXorChars(String key) {
        char[] chars = key.toCharArray();
        int length = chars.length;
        if (length == 1) {
            chars[0] ^= 70;
        }
        return chars;
    }

    private static String decodeText(char[] chars) {
        int length = chars.length;
        for (int i = 0; length > i; i++) {
            int modulo = i % 5;
            // The key cycles through 106, 76, 35, 21 and 70 by position modulo 5, so index 8 (8 %
            // 5 = 3) is XORed with 21.
            chars[i] ^= modulo == 0 ? 106
                    : modulo == 1 ? 76
                            : modulo == 2 ? 35
                                    : modulo == 3 ? 21 : 70;
        }
        return new String(chars).intern();
    }
}
