// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble.snmp;

/** The MAX-ACCESS (or ACCESS) clause of an OBJECT-TYPE. */
public class SnmpAccess {
    public static final SnmpAccess NOT_ACCESSIBLE = new SnmpAccess("not-accessible");
    public static final SnmpAccess ACCESSIBLE_FOR_NOTIFY = new SnmpAccess("accessible-for-notify");
    public static final SnmpAccess READ_ONLY = new SnmpAccess("read-only");
    public static final SnmpAccess READ_WRITE = new SnmpAccess("read-write");
    public static final SnmpAccess READ_CREATE = new SnmpAccess("read-create");
    public static final SnmpAccess WRITE_ONLY = new SnmpAccess("write-only");
    private static final SnmpAccess[] ALL = { NOT_ACCESSIBLE, ACCESSIBLE_FOR_NOTIFY, READ_ONLY,
        READ_WRITE, READ_CREATE, WRITE_ONLY };

    private final String description;

    private SnmpAccess(String description) {
        this.description = description;
    }

    /** The access of the given clause text, or null when there is none by that name. */
    public static SnmpAccess forName(String name) {
        for (SnmpAccess a : ALL) {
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
