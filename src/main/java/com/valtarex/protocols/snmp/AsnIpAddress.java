package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**----------------------------------------------------------------------------
 * Implementation of the SNMP IpAddress type: four octets of an IPv4 address.
 */
public class AsnIpAddress extends AsnObject
{
    private byte[] m_byAddress = new byte[4];

    public AsnIpAddress()
    {
        super(AsnObject.ASN_IPADDRESS);
    }

    public AsnIpAddress(byte[] byAddress)
    {
        super(AsnObject.ASN_IPADDRESS);
        if (byAddress == null || byAddress.length != 4)
            throw new IllegalArgumentException();
        // Copied so later changes to the caller's array cannot alter this value; the getter also
        // returns a copy.
        m_byAddress = byAddress.clone();
    }

    /**
     * @param szAddress dotted decimal form, e.g. 10.0.0.1
     */
    public AsnIpAddress(String szAddress)
    {
        super(AsnObject.ASN_IPADDRESS);
        // Limit -1 keeps trailing empty parts, so "1.2.3.4." yields five parts and is rejected.
        String[] parts = szAddress.trim().split("\\.", -1);
        if (parts.length != 4)
            throw new IllegalArgumentException(szAddress);
        for (int i = 0; i < 4; i++)
        {
            int n = Integer.parseInt(parts[i]);
            if (n < 0 || n > 255)
                throw new IllegalArgumentException(szAddress);
            m_byAddress[i] = (byte) n;
        }
    }

    public byte[] getIpAddressValue()
    {
        return m_byAddress.clone();
    }

    public String getStringValue()
    {
        // Masking turns each signed byte into 0-255, so byte -1 prints as 255.
        return (m_byAddress[0] & 0xff) + "." + (m_byAddress[1] & 0xff) + "."
            + (m_byAddress[2] & 0xff) + "." + (m_byAddress[3] & 0xff);
    }

    @Override
    public void encodeValue(DataOutputStream os) throws ExceptionSnmpInvalidMessage
    {
        try
        {
            os.write(m_byAddress);
        }
        catch (IOException ioe)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }

    @Override
    public int getSizeOfValueField()
    {
        return 4;
    }

    @Override
    public void decodeValue(DataInputStream is, int nLength) throws ExceptionSnmpInvalidMessage
    {
        if (nLength != 4)
            throw new ExceptionSnmpInvalidMessage();
        try
        {
            is.readFully(m_byAddress);
        }
        catch (IOException ioe)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }
}
