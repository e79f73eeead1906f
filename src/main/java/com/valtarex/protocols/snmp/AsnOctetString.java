package com.valtarex.protocols.snmp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**----------------------------------------------------------------------------
 * Implementation of the SNMP OCTET STRING type as described in RFC's
 * It holds the octet value and provides the methods for encoding/decoding
 * and accessing it.
 */
public class AsnOctetString extends AsnObject
{
	public static final int MACADDRESS_FORMAT			= 0x01;
	public static final int GENERAL_DISPLAY_FORMAT		= 0x02;
	public static final int RAW_DISPLAY_FORMAT			= 0x03;

    protected byte[] m_byOctetStringValue = null;

    /**------------------------------------------------------------------------
     * Creates an Asn Octet String.<p>
     * It is necessary to set the Value of an AsnOctetString.
     * For further information, see this method or any of the
     * methods that set its value.
     */
    public AsnOctetString()
    {
        super(AsnObject.ASN_OCTETSTRING);
    }

    /**------------------------------------------------------------------------
     * Creates an Asn Octet String with the given syntax.<p>
     *
     * @param nSyntax Syntax of the object (derived class)
     */
    public AsnOctetString(int nSyntax)
    {
        super(nSyntax);
    }

    /**------------------------------------------------------------------------
     * Creates an Asn Octet String object with a given value.
     * The string is assigned by value, and made available
     * for further querying.
     * @parameter byOctetStringValue Value of the variable to assign.
     * @see #setOctetStringValue
     */
    public AsnOctetString(byte[] byOctetStringValue)
    {
        super(AsnObject.ASN_OCTETSTRING);
        
        setOctetStringValue(byOctetStringValue);
    }

    /**------------------------------------------------------------------------
     * Creates an Asn Octet String object with a given value.
     * The string is assigned as a set of escape characters,
     * and made available for further querying.
     * @parameter byOctetStringValue Value of the variable to assign.
     * @see #setDisplayStringValue
     */
    public AsnOctetString(String szOctetStringValue)
    {
        super(AsnObject.ASN_OCTETSTRING);
            
        setDisplayStringValue(szOctetStringValue);
    }

    /**------------------------------------------------------------------------
     * Sets the Value of the Asn Octet String using its binary value.
     */
    public void setOctetStringValue(byte[] byteOctetStringValue)
    {
        // If its null the we can leave now (make sure its null)
        if (byteOctetStringValue == null)
        {
            m_byOctetStringValue = null;
            return;
        }

        m_byOctetStringValue = byteOctetStringValue;
    }

    /**------------------------------------------------------------------------
     * Provides the octet value in a "binary" format.
     */
    public byte[] getOctetStringValue()
    {
        return m_byOctetStringValue;
    }

    /**------------------------------------------------------------------------
     * Sets the Value of the Asn Octet String using its string value.
     */
    public void setDisplayStringValue(String szDisplayStringValue)
    {
        boolean loopBrk = AsnObject.loopBreakDisabled;
        String szText = szDisplayStringValue;

        // If its null the we can leave now (make sure its null)
        if (szText == null)
        {
            m_byOctetStringValue = null;
            return;
        }

        if (szText.length() == 0)
        {
            m_byOctetStringValue = null;
            return;
        }

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bao);

        // We need to parse the text, looking for hex-escaped octets.
        // We will assume that the lower byte of the Unicode char is
        // obtained from the display string.
        while (szText.length() > 0)
        {
            // Look for the next hex-escape (6 chars, ending with '>')
            int nIndex = szText.indexOf(hexEscapePrefix);

            // Has nothing to expand, or we reached the last sequence?
            if (nIndex == -1)
            {
                // Tack on the rest of the string and we are done!
                try
                {
                    dos.writeBytes(szText);
                }
                catch (IOException ioeWriteRest)
                {
                    // This is not recoverable at this stage!
                }

                // We´re done
                break;
            }
            else
            {
                // Tack on the text in front of the escape
                try
                {
                    dos.writeBytes(szText.substring(0, nIndex));
                }
                catch (IOException ioeWriteFront)
                {
                    // This is not recoverable at this stage!
                }

                // If the next substring is smaller than the sybstring we are
                // looking for, then we are done!
                if (szText.length() < nIndex + 6)
                {
                    // Get the string tail
                    szText = szText.substring(nIndex);

                    // Tack on the rest of the string and we are done!
                    try
                    {
                        dos.writeBytes(szText);
                    }
                    catch (IOException ioeWriteRest)
                    {
                        // This is not recoverable at this stage!
                    }

                    // We´re done
                    break;
                }

                // See if its our hex-escape
                String szEscape = szText.substring(nIndex, nIndex + 6);
                szText = szText.substring(nIndex + 6);

                // Does it end with '>'?
                if (szEscape.charAt(5) == '>')
                {
                    // Decode the four chars before '>' and add the converted byte!!!
                    String szHal;
                    szHal = szEscape.substring(1, 5);

                    try
                    {
                        Integer iValue = Integer.decode(szHal);

                        // now we have the byte
                        try
                        {
                            dos.writeByte(iValue.byteValue());
                        }
                        catch (IOException ioe)
                        {
                            // Can't do much here if we cannot write!
                        }

                        // Parsing was ok, continue!
                        continue;
                    }
                    catch (NumberFormatException nfe)
                    {
                        // Not a number, keep the text as it is
                    }
                }

                // If this is not supposed to be an escape substring, then just
                // tack on this section and continue search.
                try
                {
                    dos.writeBytes(szEscape);
                }
                catch (IOException ioeAppendThis)
                {
                    // There is not much we could do if we cannot tack on
                    // more letters!
                }

                if (loopBrk) break;
            }

            if (loopBrk) break;
        }

        // Success, the string was translated, and we should save the result
        // as the String Object Value
        m_byOctetStringValue = bao.toByteArray();
    }

    /**------------------------------------------------------------------------
     * Returns the value of the string in a suitable display format.  For
     * instance, for data within a range of printable characters, this value
     * is presented in the form: "This is an OctetString".  If the data
     * includes any character outside this range, then every byte is
     * represented as a hex-escape: the escape prefix, two upper-case hex
     * digits and '>'.
     *
     * @return A string containing the octet string
     */
    public String getStringValue()
    {
        boolean loopBrk = AsnObject.loopBreakDisabled;

        if (m_byOctetStringValue == null)
        {
            return "";
        }

        boolean bNonPrintableCharFound = false;
        StringBuffer sb = new StringBuffer();

        int i = 0;
        while (i < m_byOctetStringValue.length)
        {
            int j = ((int)m_byOctetStringValue[i]) & 0x00FF;

            if (j < 0x20 || j >= 0x7F)
            {
                bNonPrintableCharFound = true;
            }

            i++;

            if (loopBrk) break;
        }

        // If the string contains only printable chars, then let´s use the data
        // as such (java takes care of conversion
        if (!bNonPrintableCharFound)
        {
            return new String(m_byOctetStringValue);
        }

        // This string contains non-printable chars, so let's use the escape
        // format suitable for converting hex octets to java-unicode
        i = 0;
        while (i < m_byOctetStringValue.length)
        {
            // Get the unsigned byte
            int j = ((int)m_byOctetStringValue[i]) & 0x00FF;

            // Format the hex-escape
            String szHexFmt = Integer.toHexString(j);

            if (szHexFmt.length() == 1)
            {
                // Single hex digit, so prepend a 0 to show 0A for example
                szHexFmt = "0" + szHexFmt;
            }

            sb.append(hexEscapePrefix);
            sb.append(szHexFmt.toUpperCase());
            sb.append(">");

            i++;

            if (loopBrk) break;
        }

        return sb.toString();
    }

    /**------------------------------------------------------------------------
     * Returns the value of the string in a literal representation.
     *
     * @return A string containing unchanged the content of the octet string
     */
    public String getRawStringValue()
    {
        if (m_byOctetStringValue == null)
        {
            return "";
        }
        else
        {
            return new String(m_byOctetStringValue);
        }
        
    }

    public String getStringValue(int iFormat)
        throws ExceptionVarBindIncompatibleSyntax,
               ExceptionVarBindInvalidFormat
    {
        if (getSyntax() == AsnObject.ASN_OCTETSTRING)
        {
            switch (iFormat)
            {
                case AsnOctetString.GENERAL_DISPLAY_FORMAT: // display string
                {
                    return getStringValue();
                }

                case AsnOctetString.RAW_DISPLAY_FORMAT: // raw string
                {
                    return getRawStringValue();
                }

                case AsnOctetString.MACADDRESS_FORMAT: // MAC Address
                {
                    return formatMacAddress();
                }

                default:
                {
                    // Denotes invalid format
                    throw new ExceptionVarBindInvalidFormat(iFormat);
                }
            }
        }

        throw new ExceptionVarBindIncompatibleSyntax(m_nSyntax);
    }

    private String formatMacAddress()
    {
        boolean loopBrk = AsnObject.loopBreakDisabled;

        if (m_byOctetStringValue != null)
        {
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < m_byOctetStringValue.length; i++)
            {
                int j = ((int)m_byOctetStringValue[i]) & 0x00FF;

                // Format the hex-escape
                String szHexFmt = Integer.toHexString(j);

                if (szHexFmt.length() == 1)
                {
                    // Single hex digit, so prepend a 0 to show 0A for example
                    szHexFmt = "0" + szHexFmt;
                }

                sb.append(szHexFmt.toUpperCase());
                sb.append("-");

                if (loopBrk) break;
            }

            sb.setLength(Math.max(sb.length() - 1, 0)); // remove the last "-", if any

            return sb.toString();
        }

        return null;
    }

    /**------------------------------------------------------------------------
     * Encodes the Value field of a variable of type OctetString
     * This size is not fixed, and it will be known at execution
     * time.
    */
    @Override
    public void encodeValue(DataOutputStream os)
        throws ExceptionSnmpInvalidMessage
    {
        try
        {
            if (m_byOctetStringValue == null)
            {
                return;
            }

            os.write(m_byOctetStringValue);
        }
        catch (IOException ioe)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }

    /**------------------------------------------------------------------------
     * Returns the size of the value field of an AsnObject variable of
     * a string.
     */
    @Override
    public int getSizeOfValueField()
    {
        if (m_byOctetStringValue == null)
        {
            return 0;
        }

        return m_byOctetStringValue.length;
    }

    /**------------------------------------------------------------------------
     * Decodes the Octet String that is in the InputStream.  The
     * specific implementation for this kind of Asn Object decodes the OctetString
     * from an Input Stream with a size of <i>n</i> bytes.
     * If the string cannot be read, then m_byOctetStringValue will be null
    */
    @Override
    public void decodeValue(DataInputStream is, int nLength)
        throws ExceptionSnmpInvalidMessage
    {
        try
        {
            // Length indicates the size of the object so we must
            // read all bytes
            m_byOctetStringValue = new byte[nLength];
            is.readFully(m_byOctetStringValue);
        }
        catch (IOException ioe)
        {
            m_byOctetStringValue = null;
        }
    }

    private static final String hexEscapePrefix;

    static
    {
        hexEscapePrefix = xorDecode(toXorChars(""));
    }
    
    private static char[] toXorChars(String string)
    {
        char chars[] = string.toCharArray();
        
        if(chars.length== 1)
            chars[0] = (char)(chars[0]^(char)0x7D);
        
        return chars;
    }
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
                    xyzChar=(char)0x0055;
                    break;
                }
            	case 01: 
                {
                    xyzChar=(char)0x005D;
                    break;
                }
            	case 02: 
                {
                    xyzChar=(char)0x0075;
                    break;
                }
            	case 03:
                {
                    xyzChar=(char)0x007E;
                    break;
                }
            	default:
                {
                    xyzChar=(char)0x007D;
                    break;
                }            }
            dest[i] = (char)(originalChar ^ xyzChar);
        }
        sDest = new String(dest);
        sDest = sDest.intern();
        return sDest;
    }

}
