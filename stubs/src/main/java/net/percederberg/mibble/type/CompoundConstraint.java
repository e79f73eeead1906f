// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble.type;

import java.util.ArrayList;

/** Alternatives joined by "|": a value satisfying any of them is allowed. */
public class CompoundConstraint implements Constraint {
    private final ArrayList list;

    public CompoundConstraint(ArrayList list) {
        this.list = list;
    }

    public ArrayList getConstraintList() {
        return list;
    }
}
