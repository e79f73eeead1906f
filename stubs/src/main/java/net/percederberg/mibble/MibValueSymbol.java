// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble;

/** A value definition: a name, its type (e.g. an OBJECT-TYPE) and its value. */
public class MibValueSymbol extends MibSymbol {
    private final MibType type;
    MibValue value;

    public MibValueSymbol(Mib mib, String name, MibType type, MibValue value) {
        super(mib, name);
        this.type = type;
        this.value = value;
    }

    public MibType getType() {
        return type;
    }

    public MibValue getValue() {
        return value;
    }
}
