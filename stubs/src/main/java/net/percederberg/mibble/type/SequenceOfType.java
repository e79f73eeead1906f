// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;

/** A SEQUENCE OF type (a table) with its constraint. */
public class SequenceOfType extends MibType {
    private final Constraint constraint;

    public SequenceOfType(Constraint constraint) {
        this.constraint = constraint;
    }

    public Constraint getConstraint() {
        return constraint;
    }
}
