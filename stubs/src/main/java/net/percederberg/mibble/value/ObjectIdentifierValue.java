// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble.value;

import net.percederberg.mibble.MibValue;

/** One arc of an object identifier; its parent is the arc above it (null at the top). */
public class ObjectIdentifierValue extends MibValue {
    private final ObjectIdentifierValue parent;
    private final int value;

    public ObjectIdentifierValue(ObjectIdentifierValue parent, int value) {
        super(Integer.valueOf(value));
        this.parent = parent;
        this.value = value;
    }

    public ObjectIdentifierValue getParent() {
        return parent;
    }

    public int getValue() {
        return value;
    }

    public String toString() {
        return parent == null ? String.valueOf(value) : parent + "." + value;
    }
}
