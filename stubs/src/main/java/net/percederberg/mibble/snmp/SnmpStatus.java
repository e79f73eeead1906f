// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble.snmp;

/** The STATUS clause of an OBJECT-TYPE. */
public class SnmpStatus {
    public static final SnmpStatus MANDATORY = new SnmpStatus("mandatory");
    public static final SnmpStatus OPTIONAL = new SnmpStatus("optional");
    public static final SnmpStatus CURRENT = new SnmpStatus("current");
    public static final SnmpStatus DEPRECATED = new SnmpStatus("deprecated");
    public static final SnmpStatus OBSOLETE = new SnmpStatus("obsolete");
    private static final SnmpStatus[] ALL = { MANDATORY, OPTIONAL, CURRENT, DEPRECATED, OBSOLETE };

    private final String description;

    private SnmpStatus(String description) {
        this.description = description;
    }

    /** The status of the given clause text, or null when there is none by that name. */
    public static SnmpStatus forName(String name) {
        for (SnmpStatus a : ALL) {
            if (a.description.equals(name)) {
                return a;
            }
        }
        return null;
    }

    public String toString() {
        return description;
    }
}
