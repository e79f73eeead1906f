// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble;

/** A type definition (a textual convention or a type assignment). */
public class MibTypeSymbol extends MibSymbol {
    final MibType type;

    MibTypeSymbol(Mib mib, String name, MibType type) {
        super(mib, name);
        this.type = type;
    }
}
