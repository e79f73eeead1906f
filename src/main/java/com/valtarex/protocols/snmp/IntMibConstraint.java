package com.valtarex.protocols.snmp;

/**
 * a constraint used to verify that a user supplied or MIB provided
 * value equals one allowed integer value
 */
public class IntMibConstraint implements MibConstraint
{
    private int value;

    public IntMibConstraint(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    @Override
    public boolean isValid(Object val)
    {
        // A string must parse as a decimal int; text that does not parse or overflows int is never
        // valid.
        if (val instanceof String)
            try {
                return Integer.parseInt((String) val) == value;
            } catch (NumberFormatException e) {
                return false;
            }
        // Other numbers are narrowed with intValue first, so 3.7 matches a value of 3.
        if (val instanceof Number)
            return ((Number) val).intValue() == value;
        // null and every other type are rejected.
        return false;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IntMibConstraint && ((IntMibConstraint) other).value == value;
    }
}
