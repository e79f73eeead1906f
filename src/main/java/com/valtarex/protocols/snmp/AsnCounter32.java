package com.valtarex.protocols.snmp;

/**----------------------------------------------------------------------------
 * A Counter32: a non-negative 32-bit value (application tag of ASN_COUNTER32).
 */
public class AsnCounter32 extends AsnUnsigned32
{
    /**
     * Only the ASN_COUNTER32 tag is set here; value range and encoding come from AsnUnsigned32.
     */
    public AsnCounter32()
    {
        super(AsnObject.ASN_COUNTER32);
    }

    public AsnCounter32(long lValue)
    {
        super(AsnObject.ASN_COUNTER32, lValue);
    }

    public AsnCounter32(String szValue)
    {
        super(AsnObject.ASN_COUNTER32, szValue);
    }
}
