package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**----------------------------------------------------------------------------
 * This class is the base class for all data types supported by this SNMP
 * implementation.  It declares <code>encodeValue()</code>,
 * <code>getSizeOfValueField()</code> and <code>decodeValue()</code>, which
 * <b>must</b> be implemented in all derived classes.
 * It also holds the ASN type (syntax) of the object, which derived classes
 * pass to the constructor.
 */
public abstract class AsnObject
{
    /**
     * Written as the single tag byte by encodeTag, so it holds one of the tag constants below.
     */
    protected int m_nSyntax = 0;

	public static final int ASN_INTEGER32             = 0x02;
	public static final int ASN_BITS                  = 0x03;
	public static final int ASN_OCTETSTRING           = 0x04;
	public static final int ASN_NULL                  = 0x05;
	public static final int ASN_OBJECTIDENTIFIER      = 0x06;
	public static final int ASN_SEQUENCE              = 0x30;
    /**
     * PDU tags are context-specific, constructed BER tags: class bits 10 plus the constructed bit
     * 0x20.
     */
    public static final int SNMP_PDU_GET              = 0xA0;
    public static final int SNMP_PDU_GETNEXT          = 0xA1;
    public static final int SNMP_PDU_RESPONSE         = 0xA2;
    public static final int SNMP_PDU_SET              = 0xA3;
    public static final int SNMP_PDU_V1TRAP           = 0xA4;
    /**
     * Application-class tags (class bits 01) are used for the SNMP-specific types.
     */
    public static final int ASN_IPADDRESS             = 0x40;
    public static final int ASN_COUNTER32             = 0x41;
    public static final int ASN_GAUGE32               = 0x42;
    /**
     * Shares 0x42 with ASN_GAUGE32, so a decoded tag cannot tell the two apart, and one switch
     * cannot use both as case labels.
     */
    public static final int ASN_UNSIGNED32            = 0x42;
    public static final int ASN_TIMETICKS             = 0x43;
    public static final int ASN_OPAQUE                = 0x44;

    // When set, the encoding and decoding loops stop after their first pass
    static public boolean loopBreakDisabled;

    /**
     * Filled by the static initializer at the end of the class; decodeLength logs with entries 1
     * and 0 when it rejects a length.
     */
    private static final String errorMessages[];

    /**------------------------------------------------------------------------
     * [constructor] Package constructor.
     * @param nSyntax Synatax of the object
     */
    AsnObject(int nSyntax)
    {
        m_nSyntax = nSyntax;
    }

    /**------------------------------------------------------------------------
     * Returns the syntax value of the object.
     * @return Syntax value of the object.
     */
    public int getSyntax()
    {
        return m_nSyntax;
    }

    /**------------------------------------------------------------------------
     * Encodes the Tag field of an Asn Object.  Each ASN object
     * is made up of three fields: Tag, Length and Value.  This
     * member function encodes the Tag field of the object.<p>
     * The value of the Tag will be automatically set depending
     * on the type of object.  For decoding the Tag field, refer
     * to <code>decodeTag</code>.
     *
     * @param os Instance of the output stream where the value
     *           must be stored.
     * @throws ExceptionSnmpInvalidMessage
     */
    public void encodeTag(DataOutputStream os) throws ExceptionSnmpInvalidMessage
    {
        try
        {
            // Only the low 8 bits are written, matching the one-byte size from getSizeOfTagField;
            // tag numbers that need multi-byte form are not supported.
            os.writeByte((byte)m_nSyntax);
        }
        catch (IOException ioe)
        {
            // Every I/O failure is reported as an invalid message, and the cause is dropped.
            throw new ExceptionSnmpInvalidMessage();
        }
    }

    /**------------------------------------------------------------------------
     * Returns the length (in bytes) of the tag field for each ASN object.<p>
     * Because of their simple structure, they only occupy one byte.
     * @return Length (in bytes) of the tag field.
     */
    public int getSizeOfTagField()
    {
        return 1;
    }

    /**------------------------------------------------------------------------
     * Decodes the Tag field of a ASN Object.  Each ASN object
     * is made up of three fields: Tag, Length and Value.  This
     * static member function decodes the Tag field of the object.<p>
     * For encoding the Tag field, it is necessary to previously
     * create an instance of the object to encode.  The Tag will
     * be automatically set depending on the syntax of the object.
     * @param is   Instance of a <code>DataInputStream</code> from
     *                 where the field must extracted.
     * @return The tag, or -1 at the end of the stream.
     */
    public static int decodeTag(DataInputStream is)
        throws ExceptionSnmpInvalidMessage
    {
        int iTag = -1;

        try
        {
            // Read unsigned so tags such as 0xA2 come back as 162, never negative, and cannot be
            // confused with the -1 end marker.
            iTag = is.readUnsignedByte();
        }
        catch(EOFException eof)
        {
            // End of stream is not an error here; callers must check for -1 before using the tag.
            iTag = -1;
        }
        catch (IOException ioe)
        {
            throw new ExceptionSnmpInvalidMessage();
        }

        return iTag;
    }

    /**------------------------------------------------------------------------
     * Encodes the Length field of a ASN Object.  Each ASN object
     * is made up of three fields: Tag, Length and Value.  This
     * member function encodes the Length field of the object.
     *
     * @param os Instance of <code>OutputStream</code> where the
     *           to write the Length field
     *
     * @param nLength Length of <code>this</code> object.  This
     *                corresponds to the length of the associated
     *                Value field.  For instance, a variable of 
     *                type <code>Integer32</code> will occupy 4 bytes,
     *                an object of type <code>AsnObjectIdentifier</code>
     *                will occupy <i>n</i> bytes, etc.  A special
     *                case is the <code>AsnOctetString</code> object,
     *                whose length field must be set to the length
     *                of its contained string, <b>not</b> the size
     *                in bytes of the <code>AsnOctetString</code>.
     */
    public static void encodeLength(DataOutputStream os, long nLength)
        throws ExceptionSnmpInvalidMessage
    {
        // The flag is read once, so a change during the call does not alter the loops already
        // running.
        boolean loopBrk = AsnObject.loopBreakDisabled;

        // Make sure than the parameter is positive
        long nLengthNew;

        try
        {
            // Clearing the sign bit means a negative length never fails; -1, for example, becomes
            // Long.MAX_VALUE and is written in long form.
            nLengthNew = nLength & 0x7FFFFFFFFFFFFFFFL;

            // Check the length
            if (nLengthNew < 128)
            {
                // This is a short form encoding.  Write the byte and return
                os.writeByte((byte)nLengthNew);
            }
            else
            {
                // This is a long form encoding.  Compute the number of
                // bytes that follow the first one
                int nBytes = getSizeOfLengthField(nLengthNew) - 1;
    
                byte byLength = (byte)nBytes;
    
                // The high bit marks long form; the low 7 bits carry the count of length bytes
                // that follow.
                byLength |= (byte)0x80;             // Set MSB in first byte
                                                    //  (i.e. Long Form)
                // Write this first byte
                os.writeByte(byLength);
    
                // Now, encode in big-endian the length of the Contents
                byte[] byTemp = new byte[nBytes];
    
                // Fills the array from the last index backwards, so the length is written
                // big-endian.
                while (nBytes-- > 0)
                {
                   byTemp[nBytes] = (byte)(nLengthNew & 0xFF);
                   nLengthNew >>= 8;

                   if (loopBrk)
                   {
                       break;
                   }
                }

                os.write(byTemp);
            }
        }
        catch (IOException ioe)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }

    /**------------------------------------------------------------------------
     * Returns the length (in bytes) of the length field for each ASN object.
     * This length depends on the size of the value field.  This size is
     * obtained by calling <code>getSizeOfValueField()</code>.
     * @param nLength  Value of the Length field
     * @return Length (in bytes) of the length field.
     */
    public static int getSizeOfLengthField(long nLength)
    {
        // Make sure than the parameter is positive
        long nLengthNew = nLength & 0x7FFFFFFFFFFFFFFFL;

        // Check the length
        if (nLengthNew < 128)
            return 1;

        // count the bytes needed for the length, plus the first byte
        int nBytes = 0;

        // Counts the bytes that hold the length. Example: 128 needs one byte, so 2 is returned
        // (0x81 0x80); 300 needs two, so 3.
        do
        {
           nBytes++;
           nLengthNew >>= 8;
        } while (nLengthNew > 0);

        // The extra byte is the leading count byte of the long form.
        return nBytes+1;
    }

    /**------------------------------------------------------------------------
     * Decodes the Length field of a ASN Object.  Each ASN object
     * is made up of three fields: Tag, Length and Value.  This
     * static member function decodes the Length field of the object.<p>
     * This function detects automatically if the response is the Short
     * Form or the Long Form, and decodes the Length accordingly.<p>
     * For encoding the Length field, it is necessary to previously
     * create an instance of the object to encode.  The Length will
     * be automatically computed depending on the syntax of the object.
     *
     * @param is Instance of a <code>DataInputStream</code> from
     *                where the field must extracted.
     * @return Length field.
     */
    public static int decodeLength(DataInputStream is)
        throws ExceptionSnmpInvalidMessage
    {
        // Read once for the whole call, as in encodeLength.
        boolean loopBrk = AsnObject.loopBreakDisabled;

        int iLen;
        byte byLen;

        try
        {
            // Signed read; the high bit is tested with the mask below.
            byLen = is.readByte();

            if ((byLen & 0x80) != 0)
            {
                // This is a long form response.  Retrieve the number
                // of bytes that defines the length
                int nBytes = byLen & 0x7F;
                // A first byte of exactly 0x80 gives a count of zero, so the loop does not run and
                // the length is 0.
                iLen = 0;
        
                // Now, read 'nBytes' bytes
                for (int i = 0; i < nBytes; i++)
                {
                    // Accumulates big-endian. Example: 0x82 0x01 0x2C gives 300.
                    iLen <<= 8;
                    iLen |= ((int)is.readUnsignedByte());
                    if (loopBrk)
                    {
                        break;
                    }
                }

                // Isn't this a correct value of length?  (0..8192)
                if ((iLen < 0) || (iLen > 8192))
                {
                    // The 0..8192 limit applies only to long form. The message is errorMessages[0]
                    // followed by the length, logged under errorMessages[1].
                    Trace.logError(errorMessages[1],
                                   errorMessages[0]
                                   + Integer.toString(iLen));

                    throw new ExceptionSnmpInvalidMessage();
                }

                return iLen;
            }
            else
            {
                // This is a short form response, where byLen has the byte length
                iLen = (int)byLen;

                // The high bit is clear here, so the result is always 0..127.
                return (iLen & 0x7F);
            }
        }
        catch (IOException ioe)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }

    /**------------------------------------------------------------------------
     * Encodes the Value field of the object.
     * The length of the encoded value field (in bytes) is
     * equivalent to the size of the object.  That is:
     * For types <code>Integer, Counter, Gauge and TimeTicks</code>
     * the size in bytes is 4.<br>
     * For the type <code>Null</code>, the size in bytes is 0.<br>
     * For the type <code>OctetString</code>, the size in bytes
     * is equal to the length of the string.<br>
     * For the type <code>ObjectIdentifier</code>,
     * the size in bytes is not fixed, depending
     * on each specific object.
     * @param os Instance of <code>OutputStream</code> where the
     *           to write the Value field
     */
    public abstract void encodeValue(DataOutputStream os)throws ExceptionSnmpInvalidMessage;

    /**------------------------------------------------------------------------
     * Returns the length in bytes of the Value field of the encoded object.
     * The length of the value field is
     * equivalent to the size of the object.  That is:
     * For types <code>Integer, Counter, Gauge and TimeTicks</code>
     * the size in bytes is 4.<br>
     * For the type <code>Null</code>, the size in bytes is 0.<br>
     * For the type <code>OctetString</code>, the size in bytes.<br>
     * For the type <code>ObjectIdentifier</code>, this value
     * is not fixed, depending
     * on each specific object.
     * @return Size of the value field of <code>this</code> object.
     */
    public abstract int getSizeOfValueField();

    /**------------------------------------------------------------------------
     * Decodes the data inside the stream.  The amount of data to decode
     * corresponds exactly to the size of the object.  The received object
     * type has previously determiend using the superclass <code>AsnObject
     *</code>.
     * @param is      Instance of InputStream where the stream of data
     *                to decode starts.
     * @param nLength Length of this object.  This is not the same
     *                as the Length field of the InputStream.  F
     *                or instance, for an object of type
     *                <code>AsnObjectIdentifier</code>, the value of its
     *                length depends on each specific object, while for
     *                an object of type <code>AsnOctetString</code>,
     *                its length is equal to the real length of the
     *                string
     */
    public abstract void decodeValue(DataInputStream is, int nLength) throws ExceptionSnmpInvalidMessage;

    /**
     * Returns the characters of the string; only a one-character input has that character XORed
     * before return.
     */
    private static char[] toXorChars(String string)
    {
        char chars[] = string.toCharArray();
        
        if(chars.length== 1)
            chars[0] = (char)(chars[0]^(char)0x7B);
        
        return chars;
    }

    /**
     * Works in place: dest is the caller's array. Each char is XORed with a key chosen by its
     * position modulo 5.
     */
    private static String xorDecode(char string[])
    {
        int len = string.length;
        char dest[] = string;
        String sDest;

        int i = 0;
        for(int count = len; i < count; i++)
        {
            char originalChar = dest[i];
            char xyzChar;
            switch((int)(i%(char)5))
            {
            	case 00: 
                {
                    xyzChar=(char)0x0005;
                    break;
                }
            	case 01: 
                {
                    xyzChar=(char)0x0026;
                    break;
                }
            	case 02: 
                {
                    xyzChar=(char)0x0037;
                    break;
                }
            	case 03:
                {
                    xyzChar=(char)0x0044;
                    break;
                }
            	default:
                {
                    xyzChar=(char)0x007B;
                    break;
                }            }
            dest[i] = (char)(originalChar ^ xyzChar);
        }
        sDest = new String(dest);
        // Interned, so equal results share one String instance.
        sDest = sDest.intern();
        return sDest;
    }
    /**
     * Runs at class load, so errorMessages is ready before any decodeLength call can log.
     */
    static
    {
      errorMessages = (new String[] {
                  xorDecode(toXorChars("")), xorDecode(toXorChars(""))
              });
        
    }
}
