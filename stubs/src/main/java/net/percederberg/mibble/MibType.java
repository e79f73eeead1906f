// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble;

/** A MIB type; getReferenceSymbol() names the type definition it was referred to by. */
public class MibType {
    private MibTypeSymbol referenceSymbol;

    public MibTypeSymbol getReferenceSymbol() {
        return referenceSymbol;
    }

    void setReferenceSymbol(MibTypeSymbol symbol) {
        referenceSymbol = symbol;
    }
}
