package com.valtarex.protocols.snmp;

/**----------------------------------------------------------------------------
 * TimeTicks: hundredths of a second as a non-negative 32-bit value (application tag of ASN_TIMETICKS).
 */
public class AsnTimeTicks extends AsnUnsigned32
{
    /**
     * The value starts at 0, and the tag is AsnObject.ASN_TIMETICKS.
     */
    public AsnTimeTicks()
    {
        super(AsnObject.ASN_TIMETICKS);
    }

    public AsnTimeTicks(long lValue)
    {
        super(AsnObject.ASN_TIMETICKS, lValue);
    }

    /**
     * The string must be a decimal in 0..0xFFFFFFFF, else NumberFormatException.
     */
    public AsnTimeTicks(String szValue)
    {
        super(AsnObject.ASN_TIMETICKS, szValue);
    }
}
