package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**----------------------------------------------------------------------------
 * Implementation of the SNMP INTEGER (Integer32) type: a signed 32-bit value,
 * encoded in the fewest two's-complement octets, big-endian.
 */
public class AsnInteger32 extends AsnObject
{
    private int m_nValue = 0;

    public AsnInteger32()
    {
        super(AsnObject.ASN_INTEGER32);
    }

    public AsnInteger32(int nValue)
    {
        super(AsnObject.ASN_INTEGER32);
        m_nValue = nValue;
    }

    public AsnInteger32(String szValue)
    {
        super(AsnObject.ASN_INTEGER32);
        // Surrounding spaces are ignored. Non-numeric text or text outside int range throws
        // NumberFormatException.
        m_nValue = Integer.parseInt(szValue.trim());
    }

    public int getIntegerValue()
    {
        return m_nValue;
    }

    public String getStringValue()
    {
        return Integer.toString(m_nValue);
    }

    @Override
    public void encodeValue(DataOutputStream os) throws ExceptionSnmpInvalidMessage
    {
        try
        {
            // Writes the low octets most significant first. writeByte keeps only the low 8 bits of
            // each shift.
            for (int i = getSizeOfValueField() - 1; i >= 0; i--)
                os.writeByte(m_nValue >> (8 * i));
        }
        catch (IOException ioe)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }

    @Override
    public int getSizeOfValueField()
    {
        int nLen = 4;
        // drop leading octets that only repeat the sign bit of the next one
        while (nLen > 1 && (m_nValue >> (8 * nLen - 9)) == (m_nValue >> 31))
            nLen--;
        return nLen;
    }

    @Override
    public void decodeValue(DataInputStream is, int nLength) throws ExceptionSnmpInvalidMessage
    {
        if (nLength < 1 || nLength > 4)
            throw new ExceptionSnmpInvalidMessage();
        try
        {
            // More than 4 octets cannot fit an int, so such lengths are rejected. The signed first
            // octet makes 0xFF 0x7F decode to -129.
            int nValue = is.readByte();   // sign-extended first octet
            for (int i = 1; i < nLength; i++)
                nValue = (nValue << 8) | is.readUnsignedByte();
            m_nValue = nValue;
        }
        catch (IOException ioe)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }
}
