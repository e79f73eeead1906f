// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble.type;

import java.util.ArrayList;

/** A SIZE constraint: the allowed lengths, each a ValueConstraint or a ValueRangeConstraint. */
public class SizeConstraint implements Constraint {
    private final ArrayList values;

    public SizeConstraint(ArrayList values) {
        this.values = values;
    }

    public ArrayList getValues() {
        return values;
    }
}
