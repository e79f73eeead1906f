// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

/** An OCTET STRING-based type with its constraint. */
public class StringType extends MibType {
    private final Constraint constraint;

    public StringType(Constraint constraint) {
        this.constraint = constraint;
    }

    public Constraint getConstraint() {
        return constraint;
    }
}
