// Stand-in of the Mibble MIB parser library (net.percederberg.mibble), which no registry serves: only the members MibbleLoader calls; see README "Stand-ins".
package net.percederberg.mibble;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/** The errors met while loading a MIB file, each with file and line. */
public class MibLoaderLog {
    private final List<String> entries = new ArrayList<String>();

    void addError(String file, int line, String message) {
        entries.add("Error: in " + file + ": line " + line + ": " + message);
    }

    int errorCount() {
        return entries.size();
    }

    public void printTo(PrintWriter output) {
        for (String entry : entries) {
            output.println(entry);
        }
        output.flush();
    }
}
