package com.valtarex.protocols.snmp;

/**
 * A rule from the MIB that a value of a node must satisfy.
 */
public interface MibConstraint
{
    /**
     * Answers whether one value of any type satisfies this rule.
     */
    boolean isValid(Object val);
}
