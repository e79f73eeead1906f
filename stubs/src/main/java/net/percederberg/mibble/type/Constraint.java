// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble.type;

/** A subtype constraint of a MIB type. */
public interface Constraint {
}
