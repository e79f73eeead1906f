// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble.snmp;

import java.util.ArrayList;

import net.percederberg.mibble.MibType;

/** The type of an OBJECT-TYPE definition: its syntax, access, status, description and index. */
public class SnmpObjectType extends MibType {
    private final MibType syntax;
    private final SnmpAccess access;
    private final SnmpStatus status;
    private final String description;
    private final ArrayList index;

    public SnmpObjectType(MibType syntax, SnmpAccess access, SnmpStatus status, String description,
                          ArrayList index) {
        this.syntax = syntax;
        this.access = access;
        this.status = status;
        this.description = description;
        this.index = index;
    }

    public MibType getSyntax() {
        return syntax;
    }

    public SnmpAccess getAccess() {
        return access;
    }

    public SnmpStatus getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    /** The index columns, as the values of their symbols. */
    public ArrayList getIndex() {
        return index;
    }
}
