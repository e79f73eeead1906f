package com.valtarex.protocols.snmp;

/**
 * Marker type of the package-private OidName constructors; callers pass null.
 */
final class ConstructorTag
{
    /**
     * No instance can be created, so null is the only value a caller can pass.
     */
    private ConstructorTag()
    {
    }
}
