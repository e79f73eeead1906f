// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble;

/** A named definition of a MIB module. */
public abstract class MibSymbol {
    private final Mib mib;
    private final String name;

    MibSymbol(Mib mib, String name) {
        this.mib = mib;
        this.name = name;
    }

    public Mib getMib() {
        return mib;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
