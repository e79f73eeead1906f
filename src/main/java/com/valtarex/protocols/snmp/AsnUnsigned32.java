package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**----------------------------------------------------------------------------
 * An unsigned 32-bit SNMP value (Counter32, Gauge32/Unsigned32, TimeTicks); the
 * syntax is given by the creator. Encoded big-endian in the fewest octets, with a
 * leading zero octet when the high bit of the first one is set.
 */
public class AsnUnsigned32 extends AsnObject
{
    /**
     * Always held within 0..0xFFFFFFFF; a long keeps bit 31 from acting as a sign.
     */
    private long m_lValue = 0;

    public AsnUnsigned32(int nSyntax)
    {
        super(nSyntax);
    }

    public AsnUnsigned32(int nSyntax, long lValue)
    {
        super(nSyntax);
        // Keeps the low 32 bits, so -1 becomes 4294967295.
        m_lValue = lValue & 0xFFFFFFFFL;
    }

    public AsnUnsigned32(int nSyntax, String szValue)
    {
        super(nSyntax);
        // Surrounding whitespace is ignored. A non-number or an out-of-range value throws
        // NumberFormatException.
        long lValue = Long.parseLong(szValue.trim());
        if (lValue < 0 || lValue > 0xFFFFFFFFL)
            throw new NumberFormatException(szValue);
        m_lValue = lValue;
    }

    public long getUnsignedValue()
    {
        return m_lValue;
    }

    public String getStringValue()
    {
        return Long.toString(m_lValue);
    }

    @Override
    public void encodeValue(DataOutputStream os) throws ExceptionSnmpInvalidMessage
    {
        try
        {
            // Most significant byte first; writeByte keeps only the low 8 bits of each shift.
            for (int i = getSizeOfValueField() - 1; i >= 0; i--)
                os.writeByte((int) (m_lValue >> (8 * i)));
        }
        catch (IOException ioe)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }

    @Override
    public int getSizeOfValueField()
    {
        // Adds octets while any bit from 8*nLen-1 upward is set, so the first octet's high bit
        // stays clear. Examples: 127 gives 1, 128 gives 2, 0xFFFFFFFF gives 5.
        int nLen = 1;
        while (nLen < 5 && (m_lValue >> (8 * nLen - 1)) != 0)
            nLen++;
        return nLen;
    }

    @Override
    public void decodeValue(DataInputStream is, int nLength) throws ExceptionSnmpInvalidMessage
    {
        // Up to 5 octets allows the leading zero. A 5-octet value above 32 bits is rejected below.
        if (nLength < 1 || nLength > 5)
            throw new ExceptionSnmpInvalidMessage();
        try
        {
            long lValue = 0;
            for (int i = 0; i < nLength; i++)
                lValue = (lValue << 8) | is.readUnsignedByte();
            if (lValue > 0xFFFFFFFFL)
                throw new ExceptionSnmpInvalidMessage();
            m_lValue = lValue;
        }
        catch (IOException ioe)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }
}
