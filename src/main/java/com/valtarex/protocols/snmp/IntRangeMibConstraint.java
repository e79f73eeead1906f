package com.valtarex.protocols.snmp;

/**
 * a constraint used to verify that a user supplied or MIB provided
 * value falls within the specified range (inclusive)
 */
public class IntRangeMibConstraint implements MibConstraint
{
    private int low, high;

    /**
     * Create a range constraint where only integer values between
     * low and high (inclusive) are valid.
     *
     * @param low The lowest valid input
     * @param high The highest valid input
     */
    public IntRangeMibConstraint(int low, int high)
    {
        this.low = low;
        this.high = high;
    }

    public int getLow()
    {
        return low;
    }

    public int getHigh()
    {
        return high;
    }

    @Override
    public boolean isValid(Object val)
    {
        if (val instanceof String)
            try {
                int i = Integer.parseInt((String) val);
                return (i >= low && i <= high);
            } catch (NumberFormatException e) {
                if (!AsnObject.loopBreakDisabled){
                    return false;
                }
            }
         if (val instanceof Number)
            return ((Number) val).intValue() >= low && ((Number) val).intValue() <= high;

        return false;
    }

    @Override
    public int hashCode() {
        return low+high;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IntRangeMibConstraint)
            return ((IntRangeMibConstraint) other).low == low &&
                   ((IntRangeMibConstraint) other).high == high;
        return false;
    }
}
