// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** One loaded MIB module: its name and its symbols (type definitions, then values, each in file order). */
public class Mib {
    private final String name;
    final List<MibSymbol> symbols = new ArrayList<MibSymbol>();

    Mib(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Collection getAllSymbols() {
        return Collections.unmodifiableList(symbols);
    }

    /**
     * Package-private in this stub; in Mibble, getSymbol is public.
     */
    MibSymbol getSymbol(String symbolName) {
        for (MibSymbol s : symbols) {
            if (s.getName().equals(symbolName)) {
                return s;
            }
        }
        return null;
    }
}
