// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibValueSymbol;

/** An INTEGER-based type (INTEGER, Integer32, Counter32, ...) with its named numbers and constraint. */
public class IntegerType extends MibType {
    private final MibValueSymbol[] symbols;
    private final Constraint constraint;

    public IntegerType(MibValueSymbol[] symbols, Constraint constraint) {
        this.symbols = symbols;
        this.constraint = constraint;
    }

    public MibValueSymbol[] getAllSymbols() {
        return symbols;
    }

    public Constraint getConstraint() {
        return constraint;
    }
}
