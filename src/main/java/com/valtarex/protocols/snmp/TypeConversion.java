/*
 * Static converters from loosely typed values to primitives, big numbers, strings, byte arrays and
 * network address types. Each has a fallback that is returned when the input is null or cannot be
 * converted. Numeric targets go through asNumber and text-based ones through asString. asObject
 * dispatches on a requested class to the matching converter, after first converting the fallback
 * to that same type. Strings and byte arrays use one charset name fixed at class load.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.net.IpAddress;
import com.valtarex.lib.net.MacAddress;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class TypeConversion {

    /**
     * Never instantiated; every member is static.
     */
    private TypeConversion() { };

    public static byte asByte(Object value) {
        return asByte(value, (byte) 0);
    }
    
    /**
     * Narrows by Number.byteValue, so out-of-range values wrap. For example, 300 gives 44 (300 -
     * 256).
     */
    public static byte asByte(Object value, byte otherwise) {
        Number num = asNumber(value, null);
        if (num == null) return otherwise;
        
        return num.byteValue();
    }

    public static char asChar(Object value) {
        return asChar(value, '\0');
    }
    
    /**
     * Takes only the first character of the string form. "xyz" gives 'x', and the Integer 65 gives
     * '6', because it is converted to "65" first. An empty string falls back.
     */
    public static char asChar(Object value, char otherwise) {
        String str = asString(value);
        if ((str == null) || (str.length() == 0)) return otherwise;
        
        return str.charAt(0);
    }

    public static short asShort(Object value) {
        return asShort(value, (short) 0);
    }
    
    /**
     * Narrowing wraps: 70000 gives 4464 (70000 - 65536).
     */
    public static short asShort(Object value, short otherwise) {
        Number num = asNumber(value, null);
        if (num == null) return otherwise;
        
        return num.shortValue();
    }

    public static int asInt(Object value) {
        return asInt(value, 0);
    }
    
    /**
     * A decimal parsed from text truncates, so "1.9" gives 1.
     */
    public static int asInt(Object value, int otherwise) {
        Number num = asNumber(value, null);
        if (num == null) return otherwise;
        
        return num.intValue();
    }

    // default for asBoolean is false intead of something like '0'
    public static boolean asBoolean(Object value) {
        return asBoolean(value, false);
    }
    
    /**
     * Looks only at the first character: "true", "T" and "Tx" give true, and "f" gives false.
     * "yes" and "1" return otherwise. Boolean.TRUE works through its toString "true".
     */
    public static boolean asBoolean(Object value, boolean otherwise) {
        String str = asString(value);
        if ((str != null)  &&  (str.length() > 0)) {
            switch (str.charAt(0)) {
            case 't':
            case 'T': return true;
            case 'f':
            case 'F': return false;
            }
        }

        return otherwise;
    }

    public static long asLong(Object value) {
        return asLong(value, 0);
    }
    
    /**
     * Same path as asInt, widened to long.
     */
    public static long asLong(Object value, long otherwise) {
        Number num = asNumber(value, null);
        if (num == null) return otherwise;
        
        return num.longValue();
    }

    public static float asFloat(Object value) {
        return asFloat(value, 0.0F);
    }
    
    /**
     * Same numeric path; a large BigInteger can lose precision as a float.
     */
    public static float asFloat(Object value, float otherwise) {
        Number num = asNumber(value, null);
        if (num == null) return otherwise;
        
        return num.floatValue();
    }

    public static double asDouble(Object value) {
        return asDouble(value, 0.0d);
    }

    /**
     * Same numeric path, read as double.
     */
    public static double asDouble(Object value, double otherwise) {
        Number num = asNumber(value, null);
        if (num == null) return otherwise;
        
        return num.doubleValue();
    }

    
    
    public static BigInteger asBigInteger(Object value) {
        return asBigInteger(value, BigInteger.ZERO);
    }

    /**
     * Goes through BigDecimal of the number's text, so fractions are truncated toward zero: 2.7
     * gives 2 and -2.7 gives -2.
     */
    public static BigInteger asBigInteger(Object value, BigInteger otherwise) {
        Number num = asNumber(value, null);
        if (num == null) return otherwise;
        
        return new BigDecimal(num.toString()).toBigInteger();
    }

    public static BigDecimal asBigDecimal(Object value) {
        return asBigDecimal(value, BigDecimal.valueOf(0L));
    }

    /**
     * Built from the number's toString, so a Double 0.1 yields exactly 0.1 rather than its binary
     * expansion.
     */
    public static BigDecimal asBigDecimal(Object value, BigDecimal otherwise) {
        Number num = asNumber(value, null);
        if (num == null) return otherwise;
        
        return new BigDecimal(num.toString());
    }

    
    
    public static String asString(Object value) {
        return asString(value, null);
    }

    /**
     * Checks in order: a String is returned as is; byte[] is decoded with charsetName, falling
     * back if the charset is unsupported; char[] is wrapped; address types use getString; anything
     * else uses toString.
     */
    public static String asString(Object value, String otherwise) {
        if (value == null)                      return otherwise;
        if (value instanceof String)            return (String) value;
        try {
            if (value instanceof byte[])        return new String((byte[]) value, charsetName);
        } catch (UnsupportedEncodingException e) {
            return otherwise;
        }
        if (value instanceof char[])            return new String((char[]) value);
        if (value instanceof MacAddress)        return ((MacAddress) value).getString();
        if (value instanceof IpAddress)         return ((IpAddress)  value).getString();

        return value.toString();
    }

    
    
    public static IpAddress asIpAddress(Object value) {
        return asIpAddress(value, null);
    }

    /**
     * Any exception from an IpAddress constructor returns otherwise. Numbers are passed as their
     * long value, and other types go through their string form.
     */
    public static IpAddress asIpAddress(Object value, IpAddress otherwise) {
        try {
            if (value == null)                  return otherwise;
            if (value instanceof IpAddress)     return (IpAddress) value;
            if (value instanceof InetAddress)   return new IpAddress(((InetAddress) value).getAddress());
            if (value instanceof byte[])        return new IpAddress((byte[]) value);
            if (value instanceof Number)        return new IpAddress(((Number) value).longValue());
            
            return new IpAddress(asString(value, ""));
        } catch (Exception x) {
            return otherwise;
        }
    }

    
    
    public static MacAddress asMacAddress(Object value) {
        return asMacAddress(value, null);
    }
    
    /**
     * Byte arrays and strings go to the MacAddress constructors; any exception thrown there
     * returns otherwise.
     */
    public static MacAddress asMacAddress(Object value, MacAddress otherwise) {
        try {
            if (value == null)                  return otherwise;
            if (value instanceof MacAddress)    return (MacAddress) value;
            if (value instanceof byte[])        return new MacAddress((byte[]) value);
            
            return new MacAddress(asString(value, ""));
        } catch (Exception x) {
            return otherwise;
        }
    }

    
    
    public static byte[] asByteArray(Object value) {
        return asByteArray(value, null);
    }
    
    /**
     * A byte[] input is returned as the same array, not a copy.
     */
    public static byte[] asByteArray(Object value, byte[] otherwise) {
        
        if (value == null) return otherwise;
        byte[] temp;
        if (value instanceof byte[])
            return (byte[]) value;
        
        // Primitive arrays are written through big-endian ByteBuffer views, so int[]{1} gives
        // {0,0,0,1}. A char[] becomes two bytes per char, not charset-encoded text.
        if (value instanceof char[]) {
            temp = new byte[((char[]) value).length * 2];
            ByteBuffer.wrap(temp).asCharBuffer().put((char[]) value);
            return temp;
        }
        
        if (value instanceof short[]) {
            temp = new byte[((short[]) value).length * 2];
            ByteBuffer.wrap(temp).asShortBuffer().put((short[]) value);
            return temp;
        }
        
        if (value instanceof int[]) {
            temp = new byte[((int[]) value).length * 4];
            ByteBuffer.wrap(temp).asIntBuffer().put((int[]) value);
            return temp;
        }
        
        if (value instanceof long[]) {
            temp = new byte[((long[]) value).length * 8];
            ByteBuffer.wrap(temp).asLongBuffer().put((long[]) value);
            return temp;
        }
        
        if (value instanceof float[]) {
            temp = new byte[((float[]) value).length * 4];
            ByteBuffer.wrap(temp).asFloatBuffer().put((float[]) value);
            return temp;
        }
        
        if (value instanceof double[]) {
            temp = new byte[((double[]) value).length * 8];
            ByteBuffer.wrap(temp).asDoubleBuffer().put((double[]) value);
            return temp;
        }
        
        if (value instanceof InetAddress)       return ((InetAddress) value).getAddress();
        if (value instanceof IpAddress)         return ((IpAddress) value).getBytes(); 
        if (value instanceof MacAddress)        return ((MacAddress) value).getBytes();
        
        // Remaining types are encoded from their string form with charsetName.
        String str = asString(value);
        if (str == null)                        return otherwise;
        
        try {
            return str.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            return otherwise;
        }
    }

    
    
    /**
     * Unlike the two-argument form called internally with null, this one defaults to
     * BigInteger.ZERO.
     */
    public static Number asNumber(Object value) {
        return asNumber(value, BigInteger.ZERO);
    }

    /**
     * A Number is returned unchanged. A byte[] is read as a big-endian two's-complement value, so
     * {0x01,0x00} gives 256 and {(byte)0xFF} gives -1. A Character gives its code, so 'A' gives
     * 65.
     */
    public static Number asNumber(Object value, Number otherwise) {
        if (value == null) return otherwise;
        if (value instanceof Number)
            return (Number) value;
        
        if (value instanceof byte[])
            return new BigInteger((byte[]) value);
        
        if (value instanceof Character) return new Integer(((Character)value).charValue());
        
        String str = asString(value);
        if (str == null) return otherwise;
        
        try {
            // Integer text is tried first: "42" gives a BigInteger, "1.5" falls through to
            // BigDecimal, and "abc" returns otherwise.
            return new BigInteger(str);
        } catch (NumberFormatException x) {
            // a decimal number such as 1.5
            try {
                return new BigDecimal(str);
            } catch (NumberFormatException y) {
                return otherwise;
            }
        }
    }
    
    

    public static Object asObject(Object value, Class cls) {
        return asObject(value, null, cls);
    }
    
    /**
     * A value already of type cls is returned as is. Primitive and wrapper classes are handled
     * alike, with the result boxed. The fallback is converted to the target type first, so
     * asObject("x", "7", Integer.class) gives 7.
     */
    public static Object asObject(Object value, Object otherwise, Class cls) {
        if (cls.isInstance(value))
            return value;
        
        if (cls.equals(BigDecimal.class))   return asBigDecimal (value, asBigDecimal (otherwise));
        if (cls.equals(BigInteger.class))   return asBigInteger (value, asBigInteger (otherwise));
        if (cls.equals(Boolean.class))      return asBoolean    (value, asBoolean    (otherwise));
        if (cls.equals(Boolean.TYPE))       return asBoolean    (value, asBoolean    (otherwise));
        if (cls.equals(Byte.class))         return new Byte     (asByte  (value, asByte  (otherwise)));
        if (cls.equals(Byte.TYPE))          return new Byte     (asByte  (value, asByte  (otherwise)));
        if (cls.equals(byte[].class))       return asByteArray  (value, asByteArray  (otherwise));
        if (cls.equals(Character.class))    return new Character(asChar  (value, asChar  (otherwise)));
        if (cls.equals(Character.TYPE))     return new Character(asChar  (value, asChar  (otherwise)));
        if (cls.equals(Double.class))       return new Double   (asDouble (value, asDouble(otherwise)));
        if (cls.equals(Double.TYPE))        return new Double   (asDouble (value, asDouble(otherwise)));
        if (cls.equals(Float.class))        return new Float    (asFloat (value, asFloat (otherwise)));
        if (cls.equals(Float.TYPE))         return new Float    (asFloat (value, asFloat (otherwise)));
        if (cls.equals(Integer.class))      return new Integer  (asInt   (value, asInt   (otherwise)));
        if (cls.equals(Integer.TYPE))       return new Integer  (asInt   (value, asInt   (otherwise)));
        if (cls.equals(Long.class))         return new Long     (asLong  (value, asLong  (otherwise)));
        if (cls.equals(Long.TYPE))          return new Long     (asLong  (value, asLong  (otherwise)));
        if (cls.equals(IpAddress.class))    return asIpAddress  (value, asIpAddress  (otherwise));
        if (cls.equals(MacAddress.class))   return asMacAddress (value, asMacAddress (otherwise));
        if (cls.equals(Number.class))       return asNumber     (value, asNumber     (otherwise));
        if (cls.equals(Short.class))        return new Short    (asShort (value, asShort (otherwise)));
        if (cls.equals(Short.TYPE))         return new Short    (asShort (value, asShort (otherwise)));
        if (cls.equals(String.class))       return asString     (value, asString     (otherwise));
        
        // For a class not listed above, the recursive call returns otherwise if it is an instance
        // of cls, and null if not.
        if (otherwise == null) return null;
        return asObject(otherwise, cls);
    
    }
    
    /**
     * Charset used by asString and asByteArray, set once at class initialization.
     */
    private static final String charsetName = decodeXor(toXorChars(""));

    /**
     * Only a one-character input is changed, by XOR with 0x4d.
     */
    private static char[] toXorChars(String chars) {
        char[] char_array = chars.toCharArray();
        if (char_array.length == 1) char_array[0] ^= 0x4d; ;
        return char_array;
    }

    /**
     * XORs each character in place with a key chosen by position modulo 5, and returns the
     * interned string.
     */
    private static String decodeXor(char[] char_array) {
        for (int i = 0; i < char_array.length; i++) {
            char c;
            switch (i % 5) {
            case (0): {
                c = (char) (char_array[i] ^ 0x3b);
                break;
            }
            case (1): {
                c = (char) (char_array[i] ^ 0x4e);
                break;
            }
            case (2): {
                c = (char) (char_array[i] ^ 0x16);
                break;
            }
            case (3): {
                c = (char) (char_array[i] ^ 0x1);
                break;
            }
            default: {
                c = (char) (char_array[i] ^ 0x4d);
                break;
            }
            }
            char_array[i] = c;
        }
        return new String(char_array).intern();
    }
}
