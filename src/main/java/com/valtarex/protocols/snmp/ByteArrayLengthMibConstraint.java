package com.valtarex.protocols.snmp;

/**
 * a constraint used to verify that the length of a byte array value
 * falls within the specified range (inclusive)
 */
public class ByteArrayLengthMibConstraint implements MibConstraint
{
    private int minLength, maxLength;

    /**
     * Both bounds are inclusive. If minLength exceeds maxLength, no value passes.
     */
    public ByteArrayLengthMibConstraint(int minLength, int maxLength)
    {
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public int getMinLength()
    {
        return minLength;
    }

    public int getMaxLength()
    {
        return maxLength;
    }

    @Override
    public boolean isValid(Object val)
    {
        // Values that are not byte arrays, including null, fail.
        if (!(val instanceof byte[]))
            return false;
        int length = ((byte[]) val).length;
        return length >= minLength && length <= maxLength;
    }

    @Override
    public int hashCode() {
        // Equal bounds give equal hashes, matching equals.
        return minLength * 31 + maxLength;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ByteArrayLengthMibConstraint)
            return ((ByteArrayLengthMibConstraint) other).minLength == minLength &&
                   ((ByteArrayLengthMibConstraint) other).maxLength == maxLength;
        return false;
    }
}
