// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble;

/** Thrown when a MIB file could not be loaded; the log says why. */
public class MibLoaderException extends Exception {
    private final MibLoaderLog log;

    MibLoaderException(MibLoaderLog log) {
        super("found " + log.errorCount() + " MIB loader errors");
        this.log = log;
    }

    public MibLoaderLog getLog() {
        return log;
    }
}
