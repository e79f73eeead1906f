package com.valtarex.protocols.snmp;

/**----------------------------------------------------------------------------
 * A Gauge32: a non-negative 32-bit value (application tag of ASN_GAUGE32).
 */
public class AsnGauge32 extends AsnUnsigned32
{
    /**
     * Only the ASN_GAUGE32 tag is set here; value range and encoding come from AsnUnsigned32.
     */
    public AsnGauge32()
    {
        super(AsnObject.ASN_GAUGE32);
    }

    public AsnGauge32(long lValue)
    {
        super(AsnObject.ASN_GAUGE32, lValue);
    }

    public AsnGauge32(String szValue)
    {
        super(AsnObject.ASN_GAUGE32, szValue);
    }
}
