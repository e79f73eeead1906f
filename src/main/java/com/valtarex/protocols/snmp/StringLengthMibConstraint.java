package com.valtarex.protocols.snmp;

/**
 * a constraint used to verify that the length of a String value
 * falls within the specified range (inclusive)
 */
public class StringLengthMibConstraint implements MibConstraint
{
    /**
     * Both bounds are inclusive. If minLength is greater than maxLength, no string can pass.
     */
    private int minLength, maxLength;

    public StringLengthMibConstraint(int minLength, int maxLength)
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
        // Anything that is not a String fails, including null. Other values are never converted to
        // text first.
        if (!(val instanceof String))
            return false;
        int length = ((String) val).length();
        return length >= minLength && length <= maxLength;
    }

    @Override
    public int hashCode() {
        // Example: the range 2..5 hashes to 2*31+5 = 67. Equal ranges always give equal hashes,
        // which keeps this consistent with equals.
        return minLength * 31 + maxLength;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof StringLengthMibConstraint)
            return ((StringLengthMibConstraint) other).minLength == minLength &&
                   ((StringLengthMibConstraint) other).maxLength == maxLength;
        return false;
    }
}
